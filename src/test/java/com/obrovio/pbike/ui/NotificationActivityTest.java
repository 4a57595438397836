/*
 * Drives NotificationActivity under Robolectric against BackendStub after setUp has made three
 * notifications: a second user's fall alarm naming the logged-in user, the user's own fall sent
 * through UserNotificationManager and so stored locally, and a theft one sent only through
 * ServiceManager. The list, rows, row and text helpers read the RecyclerView, and tap clicks a row
 * and returns the AlarmDialog intent it started. Background loads are awaited with
 * AppFixture.waitFor before asserting, and tearDown deletes both users' bikes.
 */
package com.obrovio.pbike.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.manager.UserNotificationManager;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;
import com.obrovio.pbike.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification list against the backend stand-in: the stored notifications, the download
 * of the user's own and a contact's ones, the alarm screen each opens, and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    private Context mContext;
    private ServiceManager mOther;
    private String mOtherLogin;
    private UserBike mOtherBike;
    private UserBike mBike;
    private UserPBikeAlarm mFall;
    /**
     * Returned by sendNotification and so already stored; datesShowWithTheOffsetOfTheirDay later
     * changes its id and date and inserts it again.
     */
    private UserNotification mStored;
    private UserPBikeAlarm mOtherFall;

    /**
     * Another user, on another phone, whose fall alarm tells the logged-in user; then the user's
     * own fall notification, sent and stored here, and a theft one that only the stand-in holds.
     */
    @Before
    public void setUp() throws Exception {
        mOtherLogin = AppFixture.newUser();
        // Captured because the other user's alarm below lists it as its only contact, which is
        // what makes that alarm's notification show here with mOtherLogin as its name.
        String login = AppFixture.loginNewUser();
        mContext = RuntimeEnvironment.getApplication();
        mOther = AppFixture.otherPhone(mOtherLogin);
        mOtherBike = mOther.createUserBike("Azul", null, null, "26", "Road", 1, "8934071100000000002", "C0:FF:EE:00:00:02");
        mOtherFall = mOther.createUserAlarm(mOtherBike.getUserPBikeId(), AlarmManager.ALARM_FALL_ID, 3, 2, true, new String[]{login});
        mOther.sendUserNotification(mOtherBike.getUserPBikeId(), mOtherFall.getId());

        ServiceManager service = Global.getServiceManager();
        mBike = service.createUserBike("Roja", Base64.encodeToString("photo".getBytes(), Base64.NO_WRAP), "roja.jpg", "26", "Mountain", 1, "8934071100000000001", "C0:FF:EE:00:00:01");
        BikeManager.getInstance(mContext).downloadAnStoreBikes();
        AlarmManager alarms = AlarmManager.getInstance(mContext);
        mFall = alarms.createAlarm(mBike.getUserPBikeId(), AlarmManager.ALARM_FALL_ID, 3, 2, true, new String[0]);
        UserPBikeAlarm theft = alarms.createAlarm(mBike.getUserPBikeId(), AlarmManager.ALARM_THEFT_ID, 3, 2, true, new String[0]);
        // Stored here, so it shows on create alone; the theft one, sent through ServiceManager,
        // appears only after the download.
        mStored = UserNotificationManager.getInstance(mContext).sendNotification(mBike.getUserPBikeId(), mFall.getId());
        service.sendUserNotification(mBike.getUserPBikeId(), theft.getId());
    }

    @After
    public void tearDown() throws Exception {
        AppFixture.deleteBikes();
        // The other user's bike is deleted through that user's own ServiceManager.
        mOther.deleteUserBike(mOtherBike.getId());
    }

    private static RecyclerView list(NotificationActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_notifications);
    }

    private static int rows(NotificationActivity activity) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        // No adapter yet counts as no rows, so waitFor can poll before the activity sets one.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static View row(NotificationActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so only rows on
        // screen can be read.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Taps a row and returns the screen it starts.
     */
    private static Intent tap(NotificationActivity activity, int position) {
        row(activity, position).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reads only its own.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void storedNotificationsShowAtOnceNewOnesAreDownloadedAndEachOpensItsAlarmOrIsDeleted() throws Exception {
        // Created, the screen shows the stored notification; its menu then asks for new ones.
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).create();
        NotificationActivity activity = controller.get();
        AppFixture.waitFor(() -> rows(activity) > 0);
        assertEquals(1, rows(activity));

        controller.start().resume().visible();
        AppFixture.waitFor(() -> rows(activity) == 3);
        assertEquals(3, Global.getDatabaseManager(mContext).getUserNotificationsOrderedById(false, 0, 10).length);
        // Rows run newest first: theft (sent last) at 0, the own fall at 1, and the contact's
        // fall, sent first in setUp, at 2.
        assertEquals("Roja", text(row(activity, 0), R.id.text_name));
        assertEquals("Alarma de robo", text(row(activity, 0), R.id.text_description));
        assertEquals("Alarma de caída", text(row(activity, 1), R.id.text_description));
        assertEquals(mOtherLogin, text(row(activity, 2), R.id.text_name));

        Intent theft = tap(activity, 0);
        assertEquals(AlarmDialog.class.getName(), theft.getComponent().getClassName());
        assertEquals(AlarmManager.ALARM_THEFT_ID, theft.getStringExtra(AlarmDialog.EXTRA_ALARM_TYPE_ID));
        // The extra holds the local bike id, not the user PBike id.
        assertEquals(mBike.getId(), theft.getIntExtra(AlarmDialog.EXTRA_BIKE_ID, 0));
        Intent own = tap(activity, 1);
        assertEquals(mStored.getId(), own.getIntExtra(AlarmDialog.EXTRA_NOTIFICATION_ID, 0));
        assertEquals(mStored.getCreationDate(), own.getStringExtra(AlarmDialog.EXTRA_NOTIFICATION_CREATION_DATE));
        assertNull(own.getStringExtra(AlarmDialog.EXTRA_USER_ID));
        assertEquals(mOtherLogin, tap(activity, 2).getStringExtra(AlarmDialog.EXTRA_USER_ID));

        // Deleting row 1 leaves theft at 0 and moves the contact's row up to 1.
        row(activity, 1).findViewById(R.id.image_delete).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Quieres borrar la notificación?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitFor(() -> rows(activity) == 2);
        assertEquals(mOtherLogin, text(row(activity, 1), R.id.text_name));
        assertNull(UserNotificationManager.getInstance(mContext).getNotification(mStored.getId()));
        // From the epoch to now, 50 per page, page 0 returns every remaining backend notification,
        // so 2 shows the delete reached the backend too.
        assertEquals(2, Global.getServiceManager().getUserNotifications("1970-01-01T00:00:00", DateHelper.getISO8601StringNowUtc(), 50, 0).length);
    }

    /**
     * A stored date shows in the phone's zone with the offset of its own day, winter or summer
     * whatever today is; a date in another form shows as it came.
     */
    @Test
    public void datesShowWithTheOffsetOfTheirDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is process-wide, hence the restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            String[] dates = {"2026-01-15T10:00:00", "2026-07-15T10:00:00", "15/07/2026 10:00"};
            for (int i = 0; i < dates.length; i++) {
                // Adding 100 each pass gives three new ids, so six rows show rather than three
                // replaced, and the last one inserted, the non-ISO date, comes first.
                mStored.setId(mStored.getId() + 100);
                mStored.setCreationDate(dates[i]);
                Global.getDatabaseManager(mContext).insertUserNotifications(new UserNotification[]{mStored});
            }
            NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
            AppFixture.waitFor(() -> rows(activity) == 6);

            // Stored dates are read as UTC: the expected text is that instant in a default
            // SimpleDateFormat, which uses the zone just set.
            SimpleDateFormat format = new SimpleDateFormat();
            assertEquals("15/07/2026 10:00", text(row(activity, 0), R.id.text_date));
            assertEquals(format.format(Date.from(Instant.parse("2026-07-15T10:00:00Z"))), text(row(activity, 1), R.id.text_date));
            assertEquals(format.format(Date.from(Instant.parse("2026-01-15T10:00:00Z"))), text(row(activity, 2), R.id.text_date));
            // Its alarm screen opens with no countdown.
            AlarmDialog alarm = Robolectric.buildActivity(AlarmDialog.class, tap(activity, 0)).setup().get();
            assertEquals("", ((TextView) alarm.findViewById(R.id.text_timeleft)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Scrolled while a contact's photo is still downloading, the row then reused for the bike
     * keeps the bike's photo.
     */
    @Test
    public void aReusedRowKeepsItsOwnPhoto() throws Exception {
        // Seven more contact notifications make ten rows, enough that scrolling to the end and
        // back rebinds recycled views.
        for (int i = 0; i < 7; i++) {
            mOther.sendUserNotification(mOtherBike.getUserPBikeId(), mOtherFall.getId());
        }
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        AppFixture.waitFor(() -> rows(activity) == 10);
        // The seven new ones are newest, so the two bike rows sit at the bottom; the wait lets
        // their photos load before the backend is blocked.
        list(activity).scrollBy(0, 10000);
        AppFixture.waitFor(() -> bikePhotosShown(activity));
        // The stand-in answers no request while its lock is held, as on a slow network.
        synchronized (BackendStub.start()) {
            // Scrolling up and down again rebinds the bottom rows while contact photo requests get
            // no answer; the wait inside the block passes only if the bike rows show their photo
            // without a reply.
            list(activity).scrollBy(0, -10000);
            list(activity).scrollBy(0, 10000);
            AppFixture.waitFor(() -> bikePhotosShown(activity));
        }
        // Once the lock is released the held replies come back; the sleep and the main looper idle
        // deliver them, and a late contact photo must not land on a bike row.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bikePhotosShown(activity));
    }

    private static boolean bikePhotosShown(NotificationActivity activity) {
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            View row = list(activity).getChildAt(i);
            // Only bike rows, found by name, are checked; contact rows may show anything.
            if (text(row, R.id.text_name).equals("Roja") && !(((ImageView) row.findViewById(R.id.image_device)).getDrawable() instanceof RoundedBitmapDrawable)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pages of 50 are asked for from page 0 until one comes back empty, so all are stored.
     */
    @Test
    public void downloadStoresEveryPage() throws Exception {
        // With setUp's three this makes 53 on the backend: page 0 returns 50, page 1 returns 3 and
        // page 2 none, which stops the loop.
        for (int i = 0; i < 50; i++) {
            Global.getServiceManager().sendUserNotification(mBike.getUserPBikeId(), mFall.getId());
        }

        UserNotificationManager.getInstance(mContext).downloadAndStoreNotifications();

        // A count of 53 under a limit of 100 also shows that the notification already stored in
        // setUp was not stored twice.
        assertEquals(53, Global.getDatabaseManager(mContext).getUserNotificationsOrderedById(false, 0, 100).length);
    }
}
