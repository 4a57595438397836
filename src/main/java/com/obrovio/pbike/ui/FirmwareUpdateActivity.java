/*
 * Runs a firmware update of one paired bike over Bluetooth and shows its progress. The screen
 * loads the bike and its device record from the user-bike id extra. It waits for the device to be
 * ready and asks it to switch to bootloader mode. When the bike disconnects while in that mode, a
 * short scan runs and the DFU service is started against the derived bootloader address. A
 * progress listener registered in onCreate and removed in onDestroy drives the status text, bar
 * and warning. On completion the new software version is stored on a worker thread before the user
 * is sent to the home screen.
 */
package com.obrovio.pbike.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.bluetooth.BluetoothPBikeDevice;
import com.obrovio.pbike.bluetooth.BluetoothScanner;
import com.obrovio.pbike.bluetooth.BluetoothScannerFactory;
import com.obrovio.pbike.bluetooth.dfu.DfuService;
import com.obrovio.pbike.helper.ImageHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.PBikeManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.util.UIUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateActivity extends BaseActivity {

    /**
     * Device record for the bike: its id and address drive the Bluetooth side, and saveNewVersion
     * writes the new software version into it.
     */
    PBike mPBike;

    /**
     * User bike record, read only for its display name and photo path.
     */
    UserBike mBike;

    /**
     * Address of the bike in normal mode, taken from mPBike; beginUpdate derives the bootloader
     * address from it.
     */
    String mAddress = "";

    /**
     * Device id compared with each callback's device, so events from other bikes are ignored.
     */
    String mCcid = "";

    String mBikeName = "";

    String mBikePhotoPath = "";

    /**
     * Returned when the DFU service starts and null until beginUpdate runs; beginCancelUpdate and
     * cancelUpdate test it to know whether an update is under way.
     */
    DfuServiceController mDfuController;

    public static String EXTRA_USER_PBIKE_ID = "userPBikeId";

    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.button_cancel_update) {
                beginCancelUpdate();
            }
        }
    };

    /**
     * Last percentage reported by the DFU service, shown by updateProgress and set back to 0 on
     * disconnect, abort and error.
     */
    int mProgress = 0;
    /**
     * Set once the device confirms bootloader mode, so a later disconnect of this bike is taken as
     * the switch into the bootloader and starts the update.
     */
    boolean mIsInBootloaderMode = false;

    /**
     * Held only during the two-second scan before the update starts, then set back to null.
     */
    BluetoothScanner mBluetoothScanner;
    Handler mHandler;


    ImageView mImagePhoto;
    ProgressBar mProgressUpdate;
    TextView mTextProgress;
    TextView mTextUpdateInfo;
    TextView mTextBtWarning;


    /**
     * Maps each DFU service stage to a status message and to the visibility of the progress bar,
     * percentage text and Bluetooth warning. The bar and percentage appear only once the process
     * has started and are hidden again on disconnect, abort or error.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d("DFU", "onDeviceConnecting: " + deviceAddress);
            mTextUpdateInfo.setText(getString(R.string.dfu_status_connecting));
            mTextBtWarning.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
            Log.d("DFU", "onDeviceConnected: " + deviceAddress);
            mTextUpdateInfo.setText(getString(R.string.dfu_status_connected));
            mTextBtWarning.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d("DFU", "onDfuProcessStarting: " + deviceAddress);
            mTextUpdateInfo.setText(getString(R.string.dfu_status_starting_msg));
            mTextBtWarning.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            Log.d("DFU", "onDfuProcessStarted: " + deviceAddress);
            mTextUpdateInfo.setText(getString(R.string.dfu_status_started));
            mProgressUpdate.setVisibility(View.VISIBLE);
            mTextProgress.setVisibility(View.VISIBLE);
            mTextBtWarning.setVisibility(View.VISIBLE);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d("DFU", "onEnablingDfuMode: " + deviceAddress);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d("DFU", "onProgressChanged: " + deviceAddress + " percent " + String.valueOf(percent) + "%");
            // The message is refreshed on every progress event, with the bike name filled in.
            mTextUpdateInfo.setText(getString(R.string.dfu_status_uploading_msg, mBikeName));

            mProgress = percent;
            updateProgress();
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d("DFU", "onFirmwareValidating: " + deviceAddress);
            mTextUpdateInfo.setText(getString(R.string.dfu_status_validating_msg));
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d("DFU", "onDeviceDisconnecting: " + deviceAddress);
            mTextUpdateInfo.setText(String.format(getString(R.string.dfu_status_disconnecting_msg), mBikeName));
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            Log.d("DFU", "onDeviceDisconnected: " + deviceAddress);
            // Every disconnect hides and zeroes the progress views, whatever stage the update
            // reached.
            mTextUpdateInfo.setText(getString(R.string.dfu_status_disconnected));
            mProgressUpdate.setVisibility(View.INVISIBLE);
            mTextProgress.setVisibility(View.INVISIBLE);
            mTextBtWarning.setVisibility(View.INVISIBLE);
            resetProgress();
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.d("DFU", "onDfuCompleted: " + deviceAddress);
            mTextUpdateInfo.setText(getString(R.string.dfu_status_completed_msg));
            // Only successful completion records the new version and leads on to the home screen.
            saveNewVersionAsync();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.d("DFU", "onDfuAborted: " + deviceAddress);
            mTextUpdateInfo.setText(getString(R.string.dfu_status_aborted_msg));
            mProgressUpdate.setVisibility(View.INVISIBLE);
            mTextProgress.setVisibility(View.INVISIBLE);
            mTextBtWarning.setVisibility(View.INVISIBLE);
            resetProgress();
            // Only the abort path cancels the notification; see removeNotification.
            removeNotification();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.d("DFU", "onError: " + deviceAddress + " error: " + String.valueOf(error)
                    + " errorType: " + String.valueOf(errorType) + " message: " + message);
            // The error codes go only to the log; the user sees one generic message.
            mTextUpdateInfo.setText(getString(R.string.dfu_status_error_msg));
            mProgressUpdate.setVisibility(View.INVISIBLE);
            mTextProgress.setVisibility(View.INVISIBLE);
            mTextBtWarning.setVisibility(View.INVISIBLE);
            resetProgress();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        UIHelper.setActionBar(this, R.string.firmware_title);
        loadData();
        initScreen();

        bindBluetoothConnectionService();
        registerDeviceConnectionReceiver();
        registerDeviceAdministrationReceiver();
        registerBluetoothStateReceiver();
        // Registered after initScreen, so every view the listener touches has already been looked
        // up.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending start of the update and its scan, aborts a running update before the
        // screen goes away, then releases everything onCreate bound or registered.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mBluetoothScanner != null) {
            mBluetoothScanner.stopScan();
            mBluetoothScanner = null;
        }
        cancelUpdate();
        unbindBluetoothConnectionService();
        unregisterDeviceConnectionReceiver();
        unregisterDeviceAdministrationReceiver();
        unregisterBluetoothStateReceiver();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, not only Up.
        return true;
    }

    @Override
    protected void onDeviceConnectionChange(BluetoothPBikeDevice device, boolean connected) {
        // First branch: this bike reconnected and is ready, so the flag is cleared and bootloader
        // mode is requested.
        if (device.getCcid().equals(mCcid) && isDeviceReady(mCcid) && connected) {
            mIsInBootloaderMode = false;
            setBootloaderMode(mCcid);
        } else if(device.getCcid().equals(mCcid) && !connected && mIsInBootloaderMode) {
            mBluetoothScanner = BluetoothScannerFactory.getBluetoothScanner(getApplicationContext());
            mBluetoothScanner.startScan();
            // A Handler made this way posts to the looper of the calling thread, so the delayed
            // task runs on that thread.
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothScanner != null) {
                        mBluetoothScanner.stopScan();
                        mBluetoothScanner = null;
                    }
                    // Passes the normal-mode address, which beginUpdate converts; the bond is not
                    // kept for the bootloader connection.
                    beginUpdate(mAddress, mBikeName, false);
                }
            }, TimeUnit.SECONDS.toMillis(2));
        }
    }

    @Override
    protected void onDeviceReady(BluetoothPBikeDevice device) {
        // Requests bootloader mode as soon as this bike reports ready, which begins the whole
        // update flow.
        if (device.getCcid().equals(mCcid)) {
            setBootloaderMode(mCcid);
        }
    }

    @Override
    protected void onSetBootloaderMode(BluetoothPBikeDevice device) {
        // The flag makes the next disconnect of this bike in onDeviceConnectionChange start the
        // scan and the update.
        super.onSetBootloaderMode(device);
        mIsInBootloaderMode = true;
    }

    /**
     * Reads the user-bike id extra, 0 when absent, and resolves both the bike and its device
     * record. If either is missing, or there are no extras at all, a not-found toast is shown and
     * finish is called. The name, photo path, id and address then keep their empty defaults.
     */
    private void loadData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int userPBikeId = extras.getInt(EXTRA_USER_PBIKE_ID, 0);
            mBike = BikeManager.getInstance(getApplicationContext()).getBikeByUserPBikeId(userPBikeId);
            if (mBike == null) {
                Toast.makeText(this, getString(R.string.device_not_found), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                mBikeName = mBike.getName();
                mBikePhotoPath = mBike.getPhotoPath();
            }

            mPBike = PBikeManager.getInstance(getApplicationContext()).getPBikeByUserPBikeId(userPBikeId);

            if (mPBike == null ) {
                Toast.makeText(this, getString(R.string.device_not_found), Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                mCcid = mPBike.getId();
                mAddress = mPBike.getAddress();
            }
        } else {
            Toast.makeText(this, getString(R.string.device_not_found), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Looks up the views the DFU listener uses and hides the progress and warning until the DFU
     * process starts.
     */
    private void initScreen() {
        TextView textBikeName = (TextView) findViewById(R.id.text_bikename);
        textBikeName.setText(mBikeName);
        Button btnUpdate = (Button) findViewById(R.id.button_cancel_update);
        btnUpdate.setOnClickListener(mOnClick);
        mProgressUpdate = (ProgressBar) findViewById(R.id.progress_update);
        mTextProgress = (TextView) findViewById(R.id.text_progress);
        mTextUpdateInfo = (TextView) findViewById(R.id.text_update_info);
        mTextBtWarning = (TextView) findViewById(R.id.text_btwarning);
        mImagePhoto = (ImageView) findViewById(R.id.image_photo);
        loadImage(mBikePhotoPath);
        mProgressUpdate.setVisibility(View.INVISIBLE);
        mTextProgress.setVisibility(View.INVISIBLE);
        mTextBtWarning.setVisibility(View.INVISIBLE);
    }

    private void loadImage(String photoPath) {
        // The photo is requested as a square with the firmware_image_photo dimension on each side,
        // with ic_circle_bike passed as the default drawable.
        int imageSize = getResources().getDimensionPixelSize(R.dimen.firmware_image_photo);
        Drawable roundedDrawable = ImageHelper.getRoundedDrawable(this, photoPath, imageSize, imageSize, R.drawable.ic_circle_bike);
        mImagePhoto.setImageDrawable(roundedDrawable);
    }

    private void updateProgress() {
        // The same value feeds bar and text, so a report of 42 sets the bar to 42 and shows "42%".
        mProgressUpdate.setProgress(mProgress);
        mTextProgress.setText(String.valueOf(mProgress) + "%");
    }

    private void resetProgress() {
        mProgress = 0;
        updateProgress();
    }

    /**
     * OK runs listener and Cancel runs listenerNeutro; used by the cancel confirmation.
     */
    private void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listenerNeutro) {
        UIUtil.showAlertDialog(this, title, msg, getString(R.string.dialog_ok), listener, getString(R.string.dialog_cancel), listenerNeutro);
    }

    private void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener) {
        UIUtil.showAlertDialog(this, title, msg, getString(R.string.dialog_ok), listener);
    }


    private void showProgressDialog(String msg, DialogInterface.OnCancelListener listener) {
        UIUtil.showProgressDialog(this, msg, listener);
    }

    /**
     * Selected by the completion dialog so that closing it in any way can also lead home.
     */
    private void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        UIUtil.showAlertDialog(this, title, msg, getString(R.string.dialog_ok), listener, dismissListener);
    }

    private void dismissProgressDialog() {
        UIUtil.dismissProgressDialog();
    }

    // The bootloader advertises with the device address whose last byte is incremented by one
    private String getBootloaderAddress(String address) {
        // Expects the form XX:XX:XX:XX:XX:XX. The first 15 characters keep the prefix with its
        // colon, and the last two hex digits are raised by one and wrapped with & 0xff. So
        // AA:BB:CC:DD:EE:0F becomes AA:BB:CC:DD:EE:10, and ...:FF becomes ...:00 with no carry
        // into the previous byte. The result is uppercase.
        String firstAddress = address.substring(0, 15);
        String lastAddress = address.substring(15);
        return firstAddress + String.format("%02X", (Integer.valueOf(lastAddress, 16) + 1) & 0xff);
    }

    /**
     * Starts the DFU service on the bootloader address with the firmware zip from PBikeManager;
     * without a firmware path it shows a toast and finishes instead.
     */
    private void beginUpdate(String address, String bikeName, boolean keepBond) {
        String bootloaderAddress = getBootloaderAddress(address);
        String path = PBikeManager.getInstance(getApplicationContext()).getFirmwarePath();
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, getString(R.string.firmware_update_file_not_found), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Packet receipt notifications are requested every 2 packets, so the device acknowledges
        // the data as it is written.
        final DfuServiceInitiator starter = new DfuServiceInitiator(bootloaderAddress)
                .setDeviceName(bikeName)
                .setKeepBond(keepBond)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(2);

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // The firmware is passed as a file path, not as a Uri.
        starter.setZip(null, path);
        // From Android 8 the service's foreground notification needs the library's channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        // The controller is kept for abort and for the checks before cancelling.
        mDfuController = starter.start(this, DfuService.class);
    }

    private void beginCancelUpdate() {
        // Before the update starts, or after an abort, there is nothing to cancel, so only a toast
        // is shown.
        if (mDfuController != null && !mDfuController.isAborted()) {
            askForCancelUpdate();
        } else {
            Toast.makeText(this, getString(R.string.firmware_no_current_update), Toast.LENGTH_SHORT).show();
        }
    }

    private void askForCancelUpdate() {
        // Confirming aborts through cancelUpdate; the listener's abort callback then resets the
        // screen.
        showAlertDialog(getString(R.string.firmware_update_cancel), getString(R.string.firmware_update_cancel_question), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cancelUpdate();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    private void cancelUpdate() {
        // The guard means repeated calls, including the one from onDestroy, request an abort only
        // while one is not already recorded.
        if (mDfuController != null && !mDfuController.isAborted()) {
            mDfuController.abort();
        }
    }

    private void removeNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the DFU progress notification through the system notification manager.
        manager.cancel(DfuService.NOTIFICATION_ID);
    }

    private void saveNewVersionAsync() {
        showProgressDialog(getString(R.string.firmware_version_updating), null);

       // Saving includes updatePBike, which can throw IOException, so it runs off the UI thread;
       // the dialogs are touched only through runOnUiThread.
       Thread thread = new Thread(new Runnable() {
           @Override
           public void run() {
               saveNewVersion();
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       dismissProgressDialog();
                       showAlertDialog(
                               getString(R.string.dfu_status_completed),
                               getString(R.string.dfu_status_completed_msg),
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialogInterface, int i) {
                                       // OK dismisses the dialog, and any dismissal leads home.
                                       dialogInterface.dismiss();
                                   }
                               }, new DialogInterface.OnDismissListener() {
                                   @Override
                                   public void onDismiss(DialogInterface dialog) {
                                       goToHome();
                                   }
                               });
                   }
               });
           }
       });
       thread.start();
    }

    private void saveNewVersion() {
        if (mPBike == null) {
            return;
        }

        PBikeManager pBikeManager = PBikeManager.getInstance(getApplicationContext());
        // The new version is taken from PBikeManager's firmware information, not read back from
        // the device.
        String swVersion = pBikeManager.getFirmwareSwVersion();
        mPBike.setSwVersion(swVersion);

        // Saved locally before the remote update, so if updatePBike fails the local record already
        // holds the new version; both exceptions are only printed.
        pBikeManager.savePBike(mPBike);

        try {
            pBikeManager.updatePBike(mPBike);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RestException e) {
            e.printStackTrace();
        }
    }

    private void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP closes the activities above an existing HomeActivity, this one included,
        // instead of stacking a new home screen on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
