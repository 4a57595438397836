/*
 * Shows one alarm as a dialog-style activity. If no notification id arrives, it either waits for
 * SendNotificationService to finish or starts it; otherwise it builds the screen at once.
 * mSendNotificationReceiver turns the service's local broadcasts into either initScreen or a retry
 * prompt. initScreen picks a layout by alarm type. A cancellable fall or panic alarm gets a
 * countdown, kept by ShowTimeLeftThread, and a cancel button, handled by CancelNotificationTask.
 * Other users' alarms and theft alarms get buttons that open FallPositionActivity or
 * TrackingActivity. Bike and user photos come from the app data directory, or are downloaded on a
 * worker thread.
 */
package com.obrovio.pbike.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.async.SendNotificationService;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.helper.ImageHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.UserManager;
import com.obrovio.pbike.manager.UserNotificationManager;
import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;
import com.obrovio.pbike.util.DeviceUtil;
import com.obrovio.pbike.util.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class AlarmDialog extends AppCompatActivity {
    /**
     * Keys the launching intent must use for its extras. loadData reads the int ones with getInt,
     * so a missing int key reads as 0.
     */
    public static final String EXTRA_USER_PBIKE_ID = "userPBikeId";
    public static final String EXTRA_ALARM_TYPE_ID = "alarmTypeId";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_BIKE_ID = "bikeId";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_NOTIFICATION_CREATION_DATE = "notificationCreationDate";

    int mUserPBikeId;
    String mAlarmTypeId;
    String mUserId;
    int mBikeId;
    /**
     * A value of 0 means no notification has been sent yet. onCreate uses this to decide whether
     * to send one.
     */
    int mNotificationId;
    String mNotificationCreationDate;

    Button mActionButton;
    TextView mTimeLeft;

    /**
     * True only while mSendNotificationReceiver is registered. Registration and unregistration
     * keep it in step, so onDestroy unregisters only when needed.
     */
    boolean mSendNotificationReceiverEnabled = false;
    /**
     * The running countdown thread, or null when no countdown is running.
     */
    ShowTimeLeftThread mShowTimeLeftThread;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_alarm);

        this.loadData();

        // Content stays hidden until initScreen shows it, so only the progress dialog is visible
        // while the send is under way.
        this.hideLayoutContent();

        if (this.mNotificationId == 0) {
            // The service is already sending, so this waits for its broadcast rather than queueing
            // a second send.
            if (DeviceUtil.isServiceRunning(this, SendNotificationService.class)) {
                this.showSendingMessageProgress();

                this.registerSendNotificationReceiver();
            } else {
                // A non-zero Global._LastNotificationId is used as the id of an already sent
                // notification. It is reset to 0 after use, so a later dialog does not pick it up
                // again.
                if (Global._LastNotificationId == 0) {
                    this.showSendingMessageProgress();

                    this.sendNotificationAsync(this.mUserPBikeId, this.mAlarmTypeId);
                } else {
                    this.mNotificationId = Global._LastNotificationId;

                    this.initScreen();

                    Global._LastNotificationId = 0;
                }
            }
        } else {
            this.initScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only if the receiver is still registered. The progress cancel listener or an
        // error broadcast may already have unregistered it.
        if (this.mSendNotificationReceiverEnabled) this.unregisterSendNotificationReceiver();

        this.stopShowtimeLeft();
    }

    private void loadData() {
        // With no extras, every field keeps its default (ints 0, strings null). initScreen needs
        // the alarm type id, because it calls equals on it.
        Bundle bd = this.getIntent().getExtras();
        if (bd != null) {
            this.mAlarmTypeId = bd.getString(AlarmDialog.EXTRA_ALARM_TYPE_ID);
            this.mUserId = bd.getString(AlarmDialog.EXTRA_USER_ID);
            this.mUserPBikeId = bd.getInt(AlarmDialog.EXTRA_USER_PBIKE_ID);
            this.mBikeId = bd.getInt(AlarmDialog.EXTRA_BIKE_ID);
            this.mNotificationId = bd.getInt(AlarmDialog.EXTRA_NOTIFICATION_ID);
            this.mNotificationCreationDate = bd.getString(AlarmDialog.EXTRA_NOTIFICATION_CREATION_DATE);
        }
    }

    private void showLayoutContent() {
        this.findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
    }

    private void hideLayoutContent() {
        this.findViewById(R.id.layout_content).setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread, either from onCreate or from the broadcast receiver. Cancellable
     * fall or panic alarms use the bike's name, so getBike must find the bike; a theft alarm shows
     * it when the bike is stored, which a contact's is not.
     */
    private void initScreen() {
        this.showLayoutContent();

        TextView title = (TextView) this.findViewById(R.id.text_title);
        final TextView subtitle = (TextView) this.findViewById(R.id.text_subtitle);
        this.mActionButton = (Button) this.findViewById(R.id.button_action);
        final ImageView imageView = (ImageView) this.findViewById(R.id.image_image);
        this.mTimeLeft = (TextView) this.findViewById(R.id.text_timeleft);

        final UserBike bike = this.getBike(this.mBikeId);

        // Types "01" and "02" share one layout and differ only in title. Type "06" is theft. Any
        // other type leaves the content with its layout defaults.
        if (this.mAlarmTypeId.equals(AlarmManager.ALARM_FALL_ID) || this.mAlarmTypeId.equals(AlarmManager.ALARM_PANIC_ID)) {
            if (this.mAlarmTypeId.equals(AlarmManager.ALARM_FALL_ID)) {
                title.setText(this.getString(R.string.keyalarm_fall));

            } else if (this.mAlarmTypeId.equals(AlarmManager.ALARM_PANIC_ID)) {
                title.setText(this.getString(R.string.keyalarm_panic));
            }

            // With no user id, the alarm gets the bike photo and cancel handling. With a user id,
            // it shows that user's id and photo and a View button.
            if (TextUtils.isEmpty(this.mUserId)) {
                this.loadBikeImage(imageView, this.mBikeId);

                final UserNotification notification = this.getNotification(this.mNotificationId);

                // A non-empty cancel date means the notification was already cancelled. In that
                // case the button is hidden and no countdown starts.
                if (notification != null && notification.getCancelDate() != null && !notification.getCancelDate().equals("")) {
                    this.mActionButton.setVisibility(View.INVISIBLE);

                    this.mTimeLeft.setText(this.getString(R.string.alarm_canceled));

                } else {
                    subtitle.setText(bike.getName());

                    this.mActionButton.setText(this.getString(R.string.notification_cancel));

                    // A notification this screen has just sent comes without its creation date,
                    // which the stored notification holds.
                    if (this.mNotificationCreationDate == null && notification != null) {
                        this.mNotificationCreationDate = notification.getCreationDate();
                    }

                    // The countdown ends at the notification creation date plus the alarm's
                    // warning time. See showTimeLeft.
                    this.showTimeLeft(this.mUserPBikeId, this.mAlarmTypeId, this.mNotificationCreationDate);

                    this.mActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askForCancelNotification(mNotificationId);
                        }
                    });
                }
            } else {
                this.mTimeLeft.setVisibility(View.VISIBLE);

                subtitle.setText(this.mUserId);

                this.mActionButton.setText(this.getString(R.string.view));

                this.mActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFallPosition(mUserId, mUserPBikeId);
                    }
                });

                this.loadUserImage(imageView, this.mUserId);
            }
        } else if (this.mAlarmTypeId.equals(AlarmManager.ALARM_THEFT_ID)) {
            this.mTimeLeft.setVisibility(View.VISIBLE);

            title.setText(this.getString(R.string.keyalarm_theft));

            subtitle.setText(bike != null ? bike.getName() : null);

            this.mActionButton.setText(this.getString(R.string.tracking_follow_device));

            this.mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTracking(mBikeId, mNotificationId);
                }
            });

            this.loadBikeImage(imageView, this.mBikeId);
        }
    }

    /**
     * Listens for both outcomes of SendNotificationService on the local broadcast manager.
     */
    private void registerSendNotificationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("notificationSendSuccess");
        intentFilter.addAction("notificationSendError");
        LocalBroadcastManager.getInstance(AlarmDialog.this).registerReceiver(AlarmDialog.this.mSendNotificationReceiver, intentFilter);

        this.mSendNotificationReceiverEnabled = true;
    }

    private void unregisterSendNotificationReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mSendNotificationReceiver);

        this.mSendNotificationReceiverEnabled = false;
    }

    BroadcastReceiver mSendNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is dismissed for either outcome, before the screen or the retry
            // prompt appears.
            AlarmDialog.this.dismissProgressDialog();

            String action = intent.getAction();

            if (action.equals("notificationSendSuccess")) {
                // The new notification id comes in the "notificationId" extra and reads as 0 if
                // that extra is absent. initScreen then uses it for cancel and tracking. The id
                // is used here, so a later dialog does not take it from Global again.
                AlarmDialog.this.mNotificationId = intent.getIntExtra("notificationId", 0);
                Global._LastNotificationId = 0;

                AlarmDialog.this.initScreen();
            } else if (action.equals("notificationSendError")) {
                // Retry registers the receiver again, so it is removed here.
                AlarmDialog.this.unregisterSendNotificationReceiver();

                AlarmDialog.this.showNotificationNotSent(AlarmDialog.this.mUserPBikeId, AlarmDialog.this.mAlarmTypeId);
            }
        }
    };

    private void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener) {
        UIUtil.showProgressDialog(this, message, cancelListener);
    }

    private void dismissProgressDialog() {
        UIUtil.dismissProgressDialog();
    }

    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        UIUtil.showAlertDialog(this, title, message, this.getString(R.string.dialog_ok), okListener, this.getString(R.string.dialog_cancel), null);
    }

    private void showConfirmDialog(String title, String message, String okLabel, DialogInterface.OnClickListener okListener, String cancelLabel, DialogInterface.OnClickListener cancelListener) {
        UIUtil.showAlertDialog(this, title, message, okLabel, okListener, cancelLabel, cancelListener);
    }

    public void showAlertDialog(String title, String message) {
        UIUtil.showAlertDialog(this, title, message, this.getString(R.string.dialog_ok));
    }

    /**
     * Posted with runOnUiThread so this can be called from any thread.
     */
    private void showSendingMessageProgress() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlarmDialog.this.showProgressDialog(AlarmDialog.this.getString(R.string.alarm_sending_message), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons the send. The service is stopped
                        // and the receiver removed, so a late broadcast is ignored, and then a
                        // retry is offered.
                        Intent intent = new Intent(AlarmDialog.this, SendNotificationService.class);
                        AlarmDialog.this.stopService(intent);

                        AlarmDialog.this.unregisterSendNotificationReceiver();

                        AlarmDialog.this.showNotificationNotSent(AlarmDialog.this.mUserPBikeId, AlarmDialog.this.mAlarmTypeId);
                    }
                });
            }
        });
    }

    private void loadBikeImage(final ImageView imageView, final int bikeId) {
        // The cached bike photo is a file in the app data directory named by the bike id, e.g.
        // "42" for bike 42.
        String filePath = String.valueOf(bikeId);

        File file = new File(FileHelper.getAppDataDir(this.getApplicationContext()), filePath);

        if (file.exists()) {
            this.showBikeImage(imageView, file.getAbsolutePath());
        } else {
            // The download runs off the main thread. If it throws, the path stays null and
            // showBikeImage still runs, with ic_circle_bike passed as the fallback resource.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String resultFilePath = null;

                    try {
                        BikeManager manager = BikeManager.getInstance(AlarmDialog.this.getApplicationContext());
                        resultFilePath = manager.downloadAndStoreBikePhoto(bikeId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        //Error loading bike image
                    }

                    AlarmDialog.this.showBikeImage(imageView, resultFilePath);
                }
            });

            thread.start();
        }
    }

    /**
     * May be called from the download thread. The drawable is built on the calling thread, and
     * only the final setImageDrawable is posted to the view's UI thread.
     */
    private void showBikeImage(final ImageView imageView, final String imageFilePath) {
        final int imageSize = this.getResources().getDimensionPixelSize(R.dimen.home_map_item_image);

        final Drawable roundDrawable = ImageHelper.getRoundedDrawable(AlarmDialog.this, imageFilePath, imageSize, imageSize, R.drawable.ic_circle_bike);

        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageDrawable(roundDrawable);
            }
        });
    }

    private void loadUserImage(final ImageView imageView, final String userId) {
        // The cached contact photo is a file named by the user id itself. A failed download passes
        // a null path on to showUserImage.
        File file = new File(FileHelper.getAppDataDir(this.getApplicationContext()), userId);

        if (file.exists()) {
            this.showUserImage(imageView, file.getAbsolutePath());
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String resultFilePath = null;

                    try {
                        UserManager manager = UserManager.getInstance(AlarmDialog.this.getApplicationContext());
                        resultFilePath = manager.downloadAndStoreContactPhoto(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        //Error loading user image
                    }

                    AlarmDialog.this.showUserImage(imageView, resultFilePath);
                }
            });

            thread.start();
        }
    }

    /**
     * Same threading as showBikeImage, with ic_circle_user as the fallback resource.
     */
    private void showUserImage(final ImageView imageView, final String imageFilePath) {
        final int imageSize = this.getResources().getDimensionPixelSize(R.dimen.home_map_item_image);

        final Drawable roundDrawable = ImageHelper.getRoundedDrawable(AlarmDialog.this, imageFilePath, imageSize, imageSize, R.drawable.ic_circle_user);

        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageDrawable(roundDrawable);
            }
        });
    }

    private UserBike getBike(final int bikeId) {
        BikeManager manager = BikeManager.getInstance(this.getApplicationContext());

        return manager.getBike(bikeId);
    }

    /**
     * True only when stored credentials exist and their login equals userId exactly. Returns false
     * when there are no credentials.
     */
    private boolean isCurrentUser(final String userId) {
        Credentials credentials = Global.getDatabaseManager(this.getApplicationContext()).getCredentials();

        if (credentials != null) {
            return credentials.getLogin().equals(userId);
        } else {
            return false;
        }
    }

    private UserPBikeAlarm getAlarm(int userPBikeId, String alarmTypeId) {
        AlarmManager manager = AlarmManager.getInstance(this.getApplicationContext());

        return manager.getAlarm(userPBikeId, alarmTypeId);
    }

    private UserNotification getNotification(int notificationId) {
        UserNotificationManager manager = UserNotificationManager.getInstance(this.getApplicationContext());

        return manager.getNotification(notificationId);
    }

    /**
     * The deadline is the creation date, read as ISO 8601, plus the alarm's warning time in
     * minutes. For example, created at 10:00:00 with a warning time of 3 gives 10:03:00. The alarm
     * for this bike and type must exist.
     */
    private void showTimeLeft(final int userPBikeId, final String alarmTypeId, final String notificationCreationDate) {
        UserPBikeAlarm alarm = this.getAlarm(userPBikeId, alarmTypeId);

        final int minutes = alarm.getWarningTime();

        Date creationDate = DateHelper.getDateFromISO8601String(notificationCreationDate);
        // A date in another form gives no deadline, so no countdown starts.
        if (creationDate == null) return;

        Calendar time = Calendar.getInstance();
        time.setTime(creationDate);
        time.add(Calendar.MINUTE, minutes);

        // Passed as epoch milliseconds, which the countdown thread compares with the current UTC
        // time.
        this.startShowTimeLeft(time.getTime().getTime(), alarmTypeId);
    }

    private void startShowTimeLeft(long deliverTime, String alarmTypeId) {
        // Stops any earlier countdown first, so only one thread ever writes to mTimeLeft.
        this.stopShowtimeLeft();

        this.mShowTimeLeftThread = new ShowTimeLeftThread(deliverTime, alarmTypeId);
        this.mShowTimeLeftThread.start();
    }

    private void stopShowtimeLeft() {
        if (this.mShowTimeLeftThread != null) {
            // The interrupt breaks the thread out of its one-second sleep, which ends its loop.
            this.mShowTimeLeftThread.interrupt();

            this.mShowTimeLeftThread = null;
        }
    }

    private String getTimeFormatted(Date date) {
        // The date holds the remaining time in milliseconds, shown as whole minutes and seconds.
        long seconds = date.getTime() / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private void openTracking(int bikeId, int notificationId) {
        Intent intent = new Intent(this, TrackingActivity.class);
        intent.putExtra("bikeId", bikeId);
        intent.putExtra("notificationId", notificationId);
        this.startActivity(intent);

        // Closes this dialog once the next screen has been started.
        this.finish();
    }

    private void openFallPosition(String userId, int userPBikeId) {
        Intent intent = new Intent(this, FallPositionActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userPBikeId", userPBikeId);
        this.startActivity(intent);

        this.finish();
    }

    private void showNotificationNotSent(final int userPBikeId, final String alarmTypeId) {
        // The fall title is the default for any type not listed here.
        String title = this.getString(R.string.keyalarm_fall);

        if (alarmTypeId.equals(AlarmManager.ALARM_FALL_ID)) {
            title = this.getString(R.string.keyalarm_fall);
        } else if (alarmTypeId.equals(AlarmManager.ALARM_PANIC_ID)) {
            title = this.getString(R.string.keyalarm_panic);
        } else if (alarmTypeId.equals(AlarmManager.ALARM_THEFT_ID)) {
            title = this.getString(R.string.keyalarm_theft);
        } else if (alarmTypeId.equals(AlarmManager.ALARM_LOW_BATTERY_ID)) {
            title = this.getString(R.string.keyalarm_lowbattery);
        } else if (alarmTypeId.equals(AlarmManager.ALARM_CRITICAL_BATTERY_ID)) {
            title = this.getString(R.string.keyalarm_criticalbattery);
        }

        // Retry sends the notification again and re-registers the receiver. Cancel closes the
        // dialog.
        this.showConfirmDialog(title, this.getString(R.string.alarm_not_sent_message), this.getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlarmDialog.this.sendNotificationAsync(userPBikeId, alarmTypeId);
            }
        }, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlarmDialog.this.finish();
            }
        });
    }

    private void askForCancelNotification(final int notificationId) {
        this.showConfirmDialog(this.getString(R.string.alarm_cancel), this.getString(R.string.alarm_cancel_question), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlarmDialog.this.cancelNotificationAsync(notificationId);
            }
        });
    }

    /**
     * The type sent to the service is taken from mAlarmTypeId. The receiver is registered right
     * after queueing, to hear the result.
     */
    private void sendNotificationAsync(final int userPBikeId, String alarmTypeId) {
        Intent intent = new Intent(this, SendNotificationService.class);
        intent.putExtra("userPBikeId", userPBikeId);
        intent.putExtra("alarmTypeId", this.mAlarmTypeId);

        SendNotificationService.enqueueWork(this, intent);

        this.registerSendNotificationReceiver();
    }

    private void cancelNotificationAsync(final int notificationId) {
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        new CancelNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notificationId);
    }

    /**
     * Throws IOException or RestException to CancelNotificationTask, which turns them into
     * messages.
     */
    private void cancelNotification(int notificationId) throws IOException, RestException {
        UserNotificationManager manager = UserNotificationManager.getInstance(this.getApplicationContext());

        manager.cancelNotification(notificationId);
    }

    /**
     * Every second, subtracts the current UTC time from the deadline and writes the remaining
     * minutes and seconds into mTimeLeft on the UI thread. Once the deadline is reached it shows
     * the sent text, hides the action button and ends. An interrupt while sleeping also ends it,
     * with no final update.
     */
    class ShowTimeLeftThread extends Thread {
        long mDeliverTime = 0;
        String mAlarmTypeId = AlarmManager.ALARM_FALL_ID;

        public ShowTimeLeftThread(long deliverTime, String alarmTypeId) {
            this.mDeliverTime = deliverTime;
            this.mAlarmTypeId = alarmTypeId;
        }

        @Override
        public void run() {
            // One Calendar is reused on every tick, and only this thread touches it.
            Calendar timeLeftCalendar = Calendar.getInstance();

            while (true) {
                Date utcNow = DateHelper.getDateNowUtc();

                long timeNowMilis = utcNow.getTime();

                long timeLeft = this.mDeliverTime - timeNowMilis;

                if (timeLeft > 0) {
                    timeLeftCalendar.setTimeInMillis(timeLeft);

                    Date timeLeftDate = timeLeftCalendar.getTime();

                    String timeLeftFormatted = AlarmDialog.this.getTimeFormatted(timeLeftDate);

                    // Type "01" uses the fall prefix and any other type uses the panic prefix.
                    // Each prefix is a format string with one %s for the time.
                    String msgPrefix = this.mAlarmTypeId.equals(AlarmManager.ALARM_FALL_ID) ? AlarmDialog.this.getString(R.string.alarm_fall_timeleft) : AlarmDialog.this.getString(R.string.alarm_panic_timeleft);

                    final String msg = String.format(msgPrefix, timeLeftFormatted);

                    AlarmDialog.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A cancel or a later countdown that came first keeps its text.
                            if (AlarmDialog.this.mShowTimeLeftThread == ShowTimeLeftThread.this) AlarmDialog.this.mTimeLeft.setText(msg);
                        }
                    });
                } else {
                    // At or past the deadline, the notification counts as sent and can no longer
                    // be cancelled, so the button is hidden.
                    AlarmDialog.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AlarmDialog.this.mShowTimeLeftThread != ShowTimeLeftThread.this) return;

                            AlarmDialog.this.mActionButton.setVisibility(View.INVISIBLE);

                            AlarmDialog.this.mTimeLeft.setText(AlarmDialog.this.getString(R.string.alarm_sent));
                        }
                    });

                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Cancels a notification off the main thread. The background step returns any exception
     * instead of throwing it, so onPostExecute on the main thread can choose what to show.
     */
    class CancelNotificationTask extends AsyncTask<Object, Void, Exception> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AlarmDialog.this.showProgressDialog(AlarmDialog.this.getString(R.string.alarm_canceling_progress), null);
        }

        @Override
        protected Exception doInBackground(Object... params) {
            try {
                // The id arrives boxed as an Integer and is unboxed here.
                int notificationId = (int) params[0];
                AlarmDialog.this.cancelNotification(notificationId);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            AlarmDialog.this.dismissProgressDialog();

            if (e == null) {
                // Stops the countdown, so it cannot later overwrite the cancelled text with the
                // sent text.
                AlarmDialog.this.stopShowtimeLeft();

                AlarmDialog.this.mActionButton.setVisibility(View.INVISIBLE);
                AlarmDialog.this.mTimeLeft.setText(AlarmDialog.this.getString(R.string.alarm_canceled));
            } else if (e instanceof IOException) {
                AlarmDialog.this.showAlertDialog(AlarmDialog.this.getString(R.string.connectionerror_title), AlarmDialog.this.getString(R.string.connectionerror_message));
            } else {
                AlarmDialog.this.showAlertDialog(AlarmDialog.this.getString(R.string.error), AlarmDialog.this.getString(R.string.operation_errormessage));
            }
        }
    }
}
