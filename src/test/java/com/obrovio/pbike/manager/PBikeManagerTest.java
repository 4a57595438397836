package com.obrovio.pbike.manager;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.model.pbike.PBike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The firmware check against the backend stand-in: the latest version is kept and its file
 * downloaded, and a device is due for it while its own version is older, compared part by part as
 * the hex numbers the device reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PBikeManagerTest {

    @Test
    public void firmwareIsCheckedDownloadedAndDueForADeviceVersionNumericallyOlder() throws Exception {
        AppFixture.loginNewUser();
        PBikeManager manager = PBikeManager.getInstance(RuntimeEnvironment.getApplication());
        PBike pbike = new PBike();
        pbike.setSwVersion("02");
        assertFalse(manager.mustDeviceUpdate(pbike));

        manager.downloadLatestFirmwareVersion();
        assertTrue(manager.mustDeviceUpdate(pbike));
        assertFalse(manager.isFirmwareDownloaded());
        assertEquals("", manager.getFirmwarePath());
        manager.downloadAndStoreLatestFirmware();

        assertEquals("03", manager.getFirmwareSwVersion());
        assertTrue(manager.isFirmwareDownloaded());
        assertTrue(new File(manager.getFirmwarePath()).length() > 0);
        // Compared as text, "2.1" would count as newer than "03".
        pbike.setSwVersion("2.1");
        assertTrue(manager.mustDeviceUpdate(pbike));
        // A missing part counts as 0.
        pbike.setSwVersion("3.0");
        assertFalse(manager.mustDeviceUpdate(pbike));
        // Read as decimal, "0A" would be no number and count as 0.
        pbike.setSwVersion("0A");
        assertFalse(manager.mustDeviceUpdate(pbike));
    }
}
