/*
 * Checks the route-transfer dialog end to end against a PBike played through the Bluetooth
 * shadows. setUp logs in a fresh user and creates a bike bound to ADDRESS, the MAC the played
 * PBike answers on. open() records every screen it builds so tearDown can destroy them.
 * transferring() links the PBike through home, opens the dialog from home's menu and presses the
 * transfer button. The tests then feed UART packets made by first() and second() and check the
 * files, database rows, bytes written to the device and messages that follow.
 */
package com.obrovio.pbike.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.bluetooth.BluetoothUUIDs;
import com.obrovio.pbike.bluetooth.PlayedPBike;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.activity.PBikeActivity;
import com.obrovio.pbike.model.bike.UserBike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Route transfer: the routes a PBike, played through the Bluetooth shadows, sends over UART become
 * GPX files and activity rows, then the PBike is asked to erase them and Strava opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferDialogTest {
    /**
     * The played PBike in each test uses this address, and so does the bike created in setUp, so
     * home links that device to this bike.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private Context mContext;
    private ServiceManager mServiceManager;
    private UserBike mBike;
    /**
     * Controllers in the order they were opened: index 0 is home and index 1 the transfer dialog
     * whenever transferring() ran.
     */
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppFixture.loginNewUser();
        mContext = RuntimeEnvironment.getApplication();
        mServiceManager = Global.getServiceManager();
        // The bike is created fresh for each test and its id names the GPX files, so expected file
        // names are built from mBike.getId().
        mBike = mServiceManager.createUserBike("Roja", null, null, "26", "Mountain", 1, "8934071100000000001", ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> screen : mScreens) {
            // Every screen still in the list is driven through pause, stop and destroy, so none
            // outlives its test.
            screen.pause().stop().destroy();
        }
        // Removes the bikes setUp created, so the next test's fresh user starts with none.
        AppFixture.deleteBikes();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the returned activity has its views laid out
        // and ready for clicks.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /**
     * The first UART packet of a stored position: id, coordinates, altitude, errors, hour, minute.
     */
    private static byte[] first(int id, double latitude, double longitude, int altitude, int hour, int minute) {
        // Twenty little-endian bytes: id, latitude and longitude in 1e-7 degrees, altitude, two
        // error shorts, hour and minute; for example 40.4 becomes 404000000 and -3.7 becomes
        // -37000000.
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt((int) Math.round(latitude * 1e7))
                .putInt((int) Math.round(longitude * 1e7)).putShort((short) altitude).putShort((short) 5).putShort((short) 8)
                .put((byte) hour).put((byte) minute).array();
    }

    /**
     * The second packet: second, year, month, day and route.
     */
    private static byte[] second(int second, int day, int route) {
        // Eight bytes; the year byte 24 and month byte 5 are fixed, so every point is timestamped
        // in May 2024, as the GPX assertions expect.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put((byte) second).put((byte) 24).put((byte) 5).put((byte) day)
                .putInt(route).array();
    }

    /**
     * Home links the PBike and its menu opens the dialog on its bike, whose button asks the PBike
     * for its routes.
     */
    private TransferDialog transferring(PlayedPBike device) throws Exception {
        // Sets the value the played PBike holds for its battery-level characteristic before home
        // starts linking it.
        device.hold(BluetoothUUIDs.Characteristics.BATTERY_LEVEL, (byte) 63);
        PlayedPBike.setBluetooth(true);
        HomeActivity home = open(HomeActivity.class, new Intent(mContext, HomeActivity.class));
        AppFixture.waitFor(device::isReached);
        device.comeInRange();
        // The link is ready only once home has subscribed to UART_TX, the characteristic the
        // routes arrive on, and has shown the bike's name.
        AppFixture.waitFor(() -> device.isSubscribed(BluetoothUUIDs.Characteristics.UART_TX) && home.findViewById(R.id.text_name) != null);
        shadowOf(home).clickMenuItem(R.id.item_transfer);
        // The dialog is built from the intent home's menu started, so it receives home's bike
        // rather than one chosen here.
        TransferDialog transfer = open(TransferDialog.class, shadowOf(home).getNextStartedActivity());
        // Runs work the dialog posted to the main looper before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        transfer.findViewById(R.id.button_transfer).performClick();
        // Returns only after the request byte 2 reaches the PBike, so callers can send route
        // packets straight away.
        AppFixture.waitFor(() -> Arrays.equals(new byte[] {2}, device.written()));
        return transfer;
    }

    @Test
    public void storedRoutesBecomeGpxFilesAndActivitiesThenStravaOpens() throws Exception {
        PlayedPBike device = new PlayedPBike(ADDRESS);
        TransferDialog transfer = transferring(device);
        assertArrayEquals(new byte[] {2}, device.written());

        // After the count, a second part whose first part was lost, which is dropped.
        // Route 7: a point, one 0.01° north 5'30" later, one with no fix, one 0.01° east but earlier;
        // route 8: two points 0.001° apart, ten minutes apart, on the next day.
        byte[][] packets = {"#HIST_>6#".getBytes(), second(0, 1, 6),
                first(1, 40.4, -3.7, 650, 10, 0), second(0, 1, 7), first(2, 40.41, -3.7, 660, 10, 5), second(30, 1, 7),
                first(3, 0, 0, 0, 10, 6), second(0, 1, 7), first(4, 40.41, -3.69, 660, 10, 5), second(0, 1, 7),
                first(5, 41.0, 2.0, 10, 12, 0), second(0, 2, 8), first(6, 41.001, 2.0, 10, 12, 10), second(0, 2, 8)};
        for (byte[] packet : packets) {
            device.send(BluetoothUUIDs.Characteristics.UART_TX, packet);
        }
        // Progress updates are posted to the main looper, so it must run before the percentage is
        // read; six positions follow the count of 6, which gives 100%.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", ((TextView) transfer.findViewById(R.id.text_progress_value)).getText().toString());
        device.send(BluetoothUUIDs.Characteristics.UART_TX, "#HIST_END#".getBytes());
        // The end marker makes the dialog save the routes and finish.
        AppFixture.waitFor(transfer::isFinishing);
        // The dialog closes with the PBike still linked.
        mScreens.remove(1).pause().stop().destroy();
        // Lets the work queued by the destroy run before the bytes written to the device are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // After the files are saved, 17 replaces the request byte as the last write: the erase
        // request.
        assertArrayEquals(new byte[] {17}, device.written());
        Intent strava = shadowOf(transfer).getNextStartedActivity();
        assertEquals(StravaActivity.class.getName(), strava.getComponent().getClassName());
        assertEquals(mBike.getId(), strava.getIntExtra(StravaActivity.EXTRA_BIKE_ID, -1));

        PBikeActivity[] activities = Global.getDatabaseManager(mContext).getActivitiesByBikeId(mBike.getId());
        assertEquals(2, activities.length);
        // The route number becomes the activity id.
        assertEquals(7, activities[0].getId());
        // The no-fix point is skipped, and the earlier-timed point still adds its 0.01° east leg,
        // about 848.5 m at this latitude, to the 1110.4 m north leg.
        assertEquals(1110.4 + 848.5, activities[0].getDistance(), 1.0);
        // Duration runs from 10:00:00 to the latest time, 10:05:30, giving 330000 ms, even though
        // the last point is timed 10:05:00.
        assertEquals(330000, activities[0].getDuration());
        assertEquals(0, (int) activities[0].getActivityId());
        assertEquals(111.0, activities[1].getDistance(), 1.0);
        assertEquals(600000, activities[1].getDuration());

        File gpx = new File(activities[0].getFilePath());
        assertEquals(mBike.getId() + "_7.gpx", gpx.getName());
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
        assertEquals("1.1", document.getDocumentElement().getAttribute("version"));
        assertEquals("2024-05-01T10:00:00Z", ((Element) document.getElementsByTagName("metadata").item(0)).getElementsByTagName("time").item(0).getTextContent());
        NodeList points = document.getElementsByTagName("trkpt");
        // Three points are left: the no-fix point is dropped and the other three of route 7 are
        // kept.
        assertEquals(3, points.getLength());
        Element point = (Element) points.item(1);
        assertEquals("40.41", point.getAttribute("lat"));
        assertEquals("-3.7", point.getAttribute("lon"));
        assertEquals("660", point.getElementsByTagName("ele").item(0).getTextContent());
        assertEquals("2024-05-01T10:05:30Z", point.getElementsByTagName("time").item(0).getTextContent());
    }

    @Test
    public void aPBikeNotConnectedShowsItsMessage() throws Exception {
        // Stores the user's bikes locally so the dialog, opened directly with the bike id, finds
        // its bike; no PBike is played, so it never connects.
        BikeManager.getInstance(mContext).downloadAndStoreBikesWithPhoto();
        TransferDialog transfer = open(TransferDialog.class, new Intent(mContext, TransferDialog.class).putExtra(TransferDialog.EXTRA_BIKE_ID, mBike.getId()));

        transfer.findViewById(R.id.button_transfer).performClick();

        assertEquals(transfer.getString(R.string.device_not_connected), AppFixture.dialogMessage());
        // The dialog stays open after the message, so the user can try again.
        assertFalse(transfer.isFinishing());
    }

    @Test
    public void routesStayOnThePBikeWhenTheirFileCannotBeWritten() throws Exception {
        PlayedPBike device = new PlayedPBike(ADDRESS);
        TransferDialog transfer = transferring(device);
        // A folder where route 7's file goes.
        new File(FileHelper.getGPXDir(mContext), mBike.getId() + "_7.gpx").mkdirs();
        // A single position of route 7 between the count and the end marker.
        for (byte[] packet : new byte[][] {"#HIST_>1#".getBytes(), first(1, 40.4, -3.7, 650, 10, 0), second(0, 1, 7), "#HIST_END#".getBytes()}) {
            device.send(BluetoothUUIDs.Characteristics.UART_TX, packet);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing was written after the request byte, so the erase request never went out and the
        // routes stay on the device.
        assertArrayEquals(new byte[] {2}, device.written());
        assertEquals(transfer.getString(R.string.operation_errormessage), AppFixture.dialogMessage());
        transfer.onBackPressed();
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void aReadErrorOrALostLinkLetsTheDialogBeLeft() throws Exception {
        PlayedPBike device = new PlayedPBike(ADDRESS);
        TransferDialog transfer = transferring(device);
        device.send(BluetoothUUIDs.Characteristics.UART_TX, "#HIST_>2#".getBytes());
        device.send(BluetoothUUIDs.Characteristics.UART_TX, "#HIST_ERROR#".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        // After a read error the button is enabled again, so the transfer can be restarted.
        assertTrue(transfer.findViewById(R.id.button_transfer).isEnabled());

        device.send(BluetoothUUIDs.Characteristics.UART_TX, "#HIST_>2#".getBytes());
        // Drops the link in the middle of a second transfer; the back press below must still close
        // the dialog.
        device.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        transfer.onBackPressed();
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void aDialogWithNoBikeCloses() {
        // Without EXTRA_BIKE_ID the dialog finishes during setup.
        assertTrue(open(TransferDialog.class, new Intent(mContext, TransferDialog.class)).isFinishing());
    }
}
