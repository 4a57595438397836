package com.obrovio.pbike.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.stub.BackendStub;
import com.obrovio.pbike.ui.AlarmDialog;
import com.obrovio.pbike.ui.HomeActivity;
import com.obrovio.pbike.ui.IntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as the push service delivers them (through the gcm stand-in), and the push
 * token registered with the backend stand-in by logging in again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context mContext;
    private String mLogin;
    private UserBike mBike;

    @Before
    public void setUp() throws Exception {
        mLogin = AppFixture.loginNewUser();
        mContext = RuntimeEnvironment.getApplication();
        mBike = Global.getServiceManager().createUserBike("Roja", null, null, "26", "Mountain", 1, "8934071100000000001", "C0:FF:EE:00:00:01");
        BikeManager.getInstance(mContext).downloadAnStoreBikes();
    }

    @After
    public void tearDown() throws Exception {
        // Global is set up again before the bikes are deleted through its service manager, because
        // the tests blank the device id or clear the service manager.
        Global.init(mContext);
        AppFixture.deleteBikes();
    }

    /**
     * Delivers a theft alarm of the bike and returns the notification it shows.
     */
    private Notification push() {
        // AlarmTypeId 06 is the theft type, Title is the text the notification shows, and
        // NotificationId 9 reaches the alarm screen's extras.
        String command = "{\"AlarmTypeId\":\"06\",\"Title\":\"Roja\",\"UserPBikeId\":" + mBike.getUserPBikeId()
                + ",\"PBikeImei\":\"\",\"NotificationId\":9,\"CreationDate\":\"2026-01-01T00:00:00\"}";
        Intent message = new Intent(mContext, MyGcmListenerService.class).putExtra("from", "sender").putExtra("cmds", command);
        // The service is built and its start command runs directly on the message intent, as the
        // system would deliver it.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected; the second push() in the first test still finds
        // one, so the new notification takes the place of the first.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushedAlarmShowsTheNotificationThatOpensItsAlarmScreen() throws Exception {
        Notification notification = push();
        assertEquals("Alarma de robo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Roja", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_theft_white, notification.getSmallIcon().getResId());

        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), content.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, content).setup().get();
        // Started with the notification's intent, HomeActivity at once opens AlarmDialog with the
        // alarm type, the bike's local id and the notification id.
        Intent alarm = shadowOf(home).getNextStartedActivity();
        assertEquals(AlarmDialog.class.getName(), alarm.getComponent().getClassName());
        assertEquals(AlarmManager.ALARM_THEFT_ID, alarm.getStringExtra(AlarmDialog.EXTRA_ALARM_TYPE_ID));
        assertEquals(mBike.getId(), alarm.getIntExtra(AlarmDialog.EXTRA_BIKE_ID, 0));
        assertEquals(9, alarm.getIntExtra(AlarmDialog.EXTRA_NOTIFICATION_ID, 0));

        // With the app closed, Global has not been set up, and the notification goes through the
        // intro and the login first.
        Global._DeviceId = "";
        Intent closed = shadowOf(push().contentIntent).getSavedIntent();
        assertEquals(IntroActivity.class.getName(), closed.getComponent().getClassName());
        assertTrue(closed.getBooleanExtra("onAlarmFired", false));
        assertEquals(mBike.getUserPBikeId(), closed.getIntExtra("userPBikeId", 0));
    }

    @Test
    public void tokenRefreshRegistersTheTokenByLoggingInAgainWithTheKeptCredentials() throws Exception {
        // A new process: no login has run yet, only the stored credentials are kept.
        Field serviceManager = Global.class.getDeclaredField("mServiceMgr");
        // The field is private and static, so it is opened by reflection and set with a null
        // target.
        serviceManager.setAccessible(true);
        serviceManager.set(null, null);

        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // The listener only hands the work to RegistrationIntentService, which the test then
        // builds from that intent and runs itself.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1).get();
        // waitFor keeps the main looper running, up to 1500 rounds of 20 ms, until the service
        // stops itself.
        AppFixture.waitFor(() -> shadowOf(service).isStoppedBySelf());

        String token = InstanceID.getInstance(mContext).getToken(Global.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, BackendStub.start().getPushToken(mLogin));
    }
}
