/*
 * Opens TrackingActivity for a stored bike whose device position is set on the backend through
 * ServiceManager, and reads the marker, circle and map the screen holds in fields. Opening the
 * screen leaves a RevertDeviceModeService alarm pending, which the tests fire by hand with
 * ShadowAlarmManager. fireAlarm waits for the job's next alarm, and deviceMode reads the device
 * mode back from the backend to show whether the revert ran. Each test logs in a new user first,
 * and tearDown deletes that user's bikes.
 */
package com.obrovio.pbike.ui;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.async.RevertDeviceModeService;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.UserPBike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tracking a stored bike against the backend stand-in, and the job that reverts its device mode
 * once the screen has closed, fired by the system's alarm as Android fires it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {
    private Context mContext;
    private ShadowAlarmManager mAlarms;
    private UserBike mBike;

    @Before
    public void setUp() throws Exception {
        AppFixture.loginNewUser();
        mContext = RuntimeEnvironment.getApplication();
        // Cast to the platform class, since the app's own AlarmManager is imported under that
        // name.
        mAlarms = shadowOf((android.app.AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        AppFixture.deleteBikes();
    }

    private void storeBike(String ccid, String mac) throws Exception {
        mBike = Global.getServiceManager().createUserBike("Roja", null, null, "26", "Mountain", 1, ccid, mac);
        BikeManager.getInstance(mContext).downloadAnStoreBikes();
    }

    /**
     * Returns the mode of mBike's device as the backend lists it, or null if it is absent;
     * exceptions are wrapped unchecked so the method can be called inside waitFor lambdas.
     */
    private String deviceMode() {
        try {
            for (UserPBike userPBike : Global.getServiceManager().getUserPBikes()) {
                if (userPBike.getId() == mBike.getUserPBikeId()) {
                    return userPBike.getPbike().getModeId();
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fires the pending alarm and waits for its job to schedule the next one (or send).
     */
    private void fireAlarm() throws Exception {
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        // A fired alarm leaves the list, as the end of the first test shows, so a non-empty list
        // means the job has scheduled again.
        AppFixture.waitFor(() -> !mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void trackingFollowsNewPositionsAndTheClosedScreenRevertsTheDeviceMode() throws Exception {
        storeBike("8934071100000000001", "C0:FF:EE:00:00:01");
        ServiceManager device = Global.getServiceManager();
        device.setDevicePosition(mBike.getUserPBikeId(), 40.4, -3.7, 600, 0, 35, 5);
        ActivityController<TrackingActivity> controller = Robolectric.buildActivity(TrackingActivity.class,
                new Intent(mContext, TrackingActivity.class).putExtra(TrackingActivity.EXTRA_BIKE_ID, mBike.getId()).putExtra("notificationId", 9)).setup();
        TrackingActivity activity = controller.get();
        // The marker appears only once the first position has loaded.
        AppFixture.waitFor(() -> activity.mMarker != null);
        assertEquals("Roja", activity.mMarker.getTitle());
        assertEquals(40.4, activity.mMarker.getPosition().latitude, 1e-6);
        // The radius is the accuracy argument of setDevicePosition: 35 here and 8 later.
        assertEquals(35, activity.mCircle.getRadius(), 1e-6);

        // While the screen is open the job only tries again a minute later.
        fireAlarm();
        // Within a second of now plus one minute; the device mode has not changed.
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(1), mAlarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        assertEquals("01", deviceMode());

        // Of the two new positions only the last must show: the wait needs a latitude past 40.55,
        // which only 40.6 gives, and a single marker means it moved rather than a second one being
        // added.
        device.setDevicePosition(mBike.getUserPBikeId(), 40.5, -3.6, 600, 0, 12, 5);
        device.setDevicePosition(mBike.getUserPBikeId(), 40.6, -3.5, 600, 0, 8, 5);
        // The screen asks every ten seconds.
        AppFixture.waitFor(() -> activity.mMarker.getPosition().latitude > 40.55);
        assertEquals(-3.5, activity.mMarker.getPosition().longitude, 1e-6);
        assertEquals(8, activity.mCircle.getRadius(), 1e-6);
        assertEquals(1, activity.mMap.getMarkers().size());

        // Closing clears isActivityRunning; firing the alarm afterwards sets the mode to "04" and
        // leaves no alarm scheduled.
        controller.pause().stop().destroy();
        assertFalse(TrackingActivity.isActivityRunning);
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        AppFixture.waitFor(() -> "04".equals(deviceMode()));
        assertEquals("04", deviceMode());
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void failedRevertIsTriedAgainAMinuteLater() throws Exception {
        // This device cannot be reached.
        storeBike("8934071100000000004", "C0:FF:EE:00:00:04");
        // Schedules the revert directly, with no tracking screen open, for the theft mode.
        RevertDeviceModeService.setAlarmNow(mContext, mBike.getUserPBikeId(), AlarmManager.MODE_THEFT);

        fireAlarm();

        // The failed attempt leaves a retry a minute after firing, and the mode unchanged.
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(1), mAlarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        assertEquals("01", deviceMode());
    }
}
