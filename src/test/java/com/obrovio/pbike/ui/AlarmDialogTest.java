package com.obrovio.pbike.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm screen against the backend stand-in: the owner's fall alarm sent to its contact,
 * its countdown and cancel, the retry of a failed send, and the screens other alarms open.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmDialogTest {
    private static final String PHOTO = Base64.encodeToString("photo".getBytes(), Base64.NO_WRAP);

    private Context mContext;
    private String mContact;
    private String mOwner;
    private UserBike mBike;

    /**
     * A contact with a photo, and the logged-in owner of a stored bike whose fall alarm tells
     * that contact (warning time 2 minutes).
     */
    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        mContext = RuntimeEnvironment.getApplication();
        mContact = "contact" + System.nanoTime() + "@example.com";
        Global.getServiceManager().createUser("Luis", "Gil", mContact, CryptoHelper.encrypt(AppFixture.PASSWORD), "600000002", "600000003", "00000001R", "1990-01-01T00:00:00", PHOTO, "ES");
        mOwner = AppFixture.loginNewUser();
        mBike = Global.getServiceManager().createUserBike("Roja", PHOTO, "roja.jpg", "26", "Mountain", 1, "8934071100000000001", "C0:FF:EE:00:00:01");
        AlarmManager.getInstance(mContext).createAlarm(mBike.getUserPBikeId(), AlarmManager.ALARM_FALL_ID, 3, 2, true, new String[]{mContact});
        // Stored as home stores them after the login.
        BikeManager.getInstance(mContext).downloadAnStoreBikes();
        AlarmManager.getInstance(mContext).downloadAndStoreAlarms(mBike.getUserPBikeId());
        Global._LastNotificationId = 0;
    }

    @After
    public void tearDown() throws Exception {
        AppFixture.deleteBikes();
        TimeZone.setDefault(null);
    }

    /**
     * Opens the dialog that UIHelper has just started, as Android does, and waits for its content.
     */
    private static AlarmDialog open() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class, intent).setup().get();
        AppFixture.waitFor(() -> dialog.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static String text(AlarmDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean photoShown(AlarmDialog dialog) {
        return ((ImageView) dialog.findViewById(R.id.image_image)).getDrawable() instanceof RoundedBitmapDrawable;
    }

    @Test
    public void ownFallAlarmIsSentToTheContactsCountsDownAndIsCancelled() throws Exception {
        // A fall of the user's own bike with no notification yet, as home opens it for a push.
        UIHelper.showFallAlarmDialog(mContext, null, mBike.getId(), mBike.getUserPBikeId(), 0, null);
        AlarmDialog dialog = open();
        AppFixture.waitFor(() -> text(dialog, R.id.text_timeleft).length() > 0 && photoShown(dialog));
        assertTrue(photoShown(dialog));

        assertEquals("Alarma de caída", text(dialog, R.id.text_title));
        assertEquals("Roja", text(dialog, R.id.text_subtitle));
        assertTrue(text(dialog, R.id.text_timeleft), text(dialog, R.id.text_timeleft).matches("Se avisará a tus contactos de la caída en 0[12]:\\d\\d"));

        dialog.findViewById(R.id.button_action).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Quieres cancelar el aviso a tus contactos?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitFor(() -> text(dialog, R.id.text_timeleft).equals("Alarma cancelada"));
        assertEquals("Alarma cancelada", text(dialog, R.id.text_timeleft));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.button_action).getVisibility());

        // A later fall is sent again.
        UIHelper.showFallAlarmDialog(mContext, null, mBike.getId(), mBike.getUserPBikeId(), 0, null);
        AlarmDialog later = open();
        AppFixture.waitFor(() -> text(later, R.id.text_timeleft).length() > 0);
        later.mShowTimeLeftThread.interrupt();

        // The contact got both from the owner, and the cancel reached the first (listed last).
        UserNotification[] received = AppFixture.otherPhone(mContact).getUserNotifications("1970-01-01T00:00:00", DateHelper.getISO8601StringNowUtc(), 50, 0);
        assertEquals(2, received.length);
        assertEquals(mOwner, received[1].getNotificationUserId());
        assertNotNull(received[1].getCancelDate());
        assertNull(received[0].getCancelDate());
    }

    @Test
    public void failedSendOffersRetry() throws Exception {
        // No UserPBike of the user has this id, so the stand-in refuses the alarm.
        UIHelper.showFallAlarmDialog(mContext, null, mBike.getId(), -5, 0, null);
        Robolectric.buildActivity(AlarmDialog.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

        assertEquals("No se ha podido enviar el aviso.", AppFixture.dialogMessage());
        AlertDialog notSent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alarma de caída", shadowOf(notSent).getTitle().toString());
        assertEquals("Reintentar", notSent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        int shown = ShadowDialog.getShownDialogs().size();
        notSent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notSent);
        assertEquals("No se ha podido enviar el aviso.", AppFixture.dialogMessage());
        assertNotSame(notSent, ShadowAlertDialog.getLatestAlertDialog());
        // The second failure is offered once.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A countdown ends at the creation date (UTC) plus the alarm's warning time, also in a zone
     * of half hours; past it the notice counts as sent, and a cancelled notification shows as
     * such, both without the button.
     */
    @Test
    public void countdownRunsFromTheCreationDateUntilSentOrCancelled() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        long created = DateHelper.getDateNowUtc().getTime() - 60000;
        UIHelper.showFallAlarmDialog(mContext, null, mBike.getId(), mBike.getUserPBikeId(), 1, DateHelper.getISO8601StringFromDate(new Date(created)));
        AlarmDialog running = open();
        AppFixture.waitFor(() -> text(running, R.id.text_timeleft).length() > 0);
        String shown = text(running, R.id.text_timeleft);
        assertTrue(shown, shown.startsWith("Se avisará a tus contactos de la caída en "));
        String[] minutesSeconds = shown.substring(shown.length() - 5).split(":");
        long left = Integer.parseInt(minutesSeconds[0]) * 60 + Integer.parseInt(minutesSeconds[1]);
        assertEquals((created + 120000 - DateHelper.getDateNowUtc().getTime()) / 1000.0, left, 2);
        // The screen stays open here, so its countdown is stopped as its cancel does.
        running.mShowTimeLeftThread.interrupt();

        String fiveMinutesAgo = DateHelper.getISO8601StringFromDate(new Date(DateHelper.getDateNowUtc().getTime() - 300000));
        UIHelper.showFallAlarmDialog(mContext, null, mBike.getId(), mBike.getUserPBikeId(), 1, fiveMinutesAgo);
        AlarmDialog sent = open();
        AppFixture.waitFor(() -> text(sent, R.id.text_timeleft).length() > 0);
        assertEquals("Aviso enviado a tus contactos", text(sent, R.id.text_timeleft));
        assertEquals(View.INVISIBLE, sent.findViewById(R.id.button_action).getVisibility());

        UserNotification cancelled = new UserNotification();
        cancelled.setId(2);
        cancelled.setCancelDate("2026-01-01T00:01:00");
        Global.getDatabaseManager(mContext).insertUserNotifications(new UserNotification[]{cancelled});
        UIHelper.showPanicAlarmDialog(mContext, null, mBike.getId(), mBike.getUserPBikeId(), 2, "2026-01-01T00:00:00");
        AlarmDialog panic = open();
        assertEquals("Alarma de pánico", text(panic, R.id.text_title));
        assertEquals("Alarma cancelada", text(panic, R.id.text_timeleft));
        assertEquals(View.INVISIBLE, panic.findViewById(R.id.button_action).getVisibility());
    }

    /**
     * Another user's fall names that user, with the user's photo, and its button views the fall
     * position (FallPositionActivityTest); a theft opens the tracking of the bike.
     */
    @Test
    public void alarmShowsAnotherUsersFallOrOpensTheTrackingOfATheft() throws Exception {
        UIHelper.showFallAlarmDialog(mContext, mContact, -1, mBike.getUserPBikeId(), 9, "2026-01-01T00:00:00");
        AlarmDialog fall = open();
        AppFixture.waitFor(() -> photoShown(fall));
        assertEquals(mContact, text(fall, R.id.text_subtitle));
        assertEquals("Ver", text(fall, R.id.button_action));

        UIHelper.showTheftAlarmDialog(mContext, mBike.getId(), 9);
        AlarmDialog theft = open();
        assertEquals("Alarma de robo", text(theft, R.id.text_title));
        assertEquals("Roja", text(theft, R.id.text_subtitle));
        theft.findViewById(R.id.button_action).performClick();
        Intent tracking = shadowOf(theft).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(mBike.getId(), tracking.getIntExtra(TrackingActivity.EXTRA_BIKE_ID, 0));
        assertEquals(9, tracking.getIntExtra("notificationId", 0));

        // A contact's theft alarm names a bike that is not stored here.
        UIHelper.showTheftAlarmDialog(mContext, -1, 10);
        AlarmDialog contactsTheft = open();
        assertEquals("Alarma de robo", text(contactsTheft, R.id.text_title));
        assertEquals("", text(contactsTheft, R.id.text_subtitle));
    }
}
