/*
 * Drives FirmwareUpdateActivity through a firmware update under Robolectric. setUp creates a bike,
 * downloads the bikes and the latest firmware, turns Bluetooth on and binds
 * BluetoothConnectionService so that it connects the PBike. Each test then opens the screen
 * through open() or startUpdate(). DFU progress and errors arrive as local broadcasts on the
 * DfuBaseService actions, addressed to the bootloader address, and the tests read back the
 * screen's texts, visibilities, dialogs and started services. startedDfu() drains the queue of
 * started services, so a later call sees only starts made after the earlier one. tearDown destroys
 * any open screen, then writes the PBike's version back to "02" and deletes the bikes.
 */
package com.obrovio.pbike.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.bluetooth.BluetoothConnectionService;
import com.obrovio.pbike.bluetooth.BluetoothUUIDs;
import com.obrovio.pbike.bluetooth.PlayedPBike;
import com.obrovio.pbike.bluetooth.dfu.DfuService;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.PBikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The firmware update of a linked PBike: the device is played through Robolectric's Bluetooth
 * shadows (its GATT answers the app's writes), the DFU service through the Nordic library's own
 * progress broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {
    /**
     * Passed to createUserBike and then used as the key for every PBikeManager.getPBike lookup in
     * these tests.
     */
    private static final String CCID = "8934071100000000001";
    /**
     * Address of the played device. The DFU intent and the progress broadcasts use
     * "C0:FF:EE:00:00:02", which is this address with its last byte raised by one, as the
     * getBootloaderAddress test below traces.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private Context mContext;
    private ServiceManager mServiceManager;
    private UserBike mBike;
    /**
     * Created in setUp. Tests make it appear with comeInRange and cut its link with dropLink.
     */
    private PlayedPBike mDevice;
    /**
     * Set by open(). tearDown destroys it only when it is non-null, so a test that destroys the
     * screen itself sets this to null to avoid a second destroy.
     */
    private ActivityController<FirmwareUpdateActivity> mScreen;

    /**
     * A user whose bike holds the stand-in's PBike with SW "02", the firmware "03" downloaded as the
     * bike screen does, Bluetooth on and the device connecting as home links it.
     */
    @Before
    public void setUp() throws Exception {
        AppFixture.loginNewUser();
        mContext = RuntimeEnvironment.getApplication();
        mServiceManager = Global.getServiceManager();
        // The bike has no photo and is linked by CCID and ADDRESS, which setUp and the tests use
        // to reach its PBike.
        mBike = mServiceManager.createUserBike("Roja", null, null, "26", "Mountain", 1, CCID, ADDRESS);
        BikeManager.getInstance(mContext).downloadAndStoreBikesWithPhoto();
        // The firmware must be stored before the screen opens. The DFU intent later carries
        // getFirmwarePath() as its file path.
        PBikeManager.getInstance(mContext).downloadAndStoreLatestFirmware();

        // Home links the device: Bluetooth is on and the connection service opens a link to it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mDevice = new PlayedPBike(ADDRESS);
        // The bind completes asynchronously. onServiceConnected runs only when the main looper is
        // idled below, and it connects the PBike looked up by CCID.
        mContext.bindService(new Intent(mContext, BluetoothConnectionService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((BluetoothConnectionService.LocalBinder) binder).getService().connect(PBikeManager.getInstance(mContext).getPBike(CCID));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the pending bind so the connection service is already connecting before any test
        // opens the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen leaves the broadcasts once destroyed, and the stand-in lives on through the run:
     * its PBike gets its version back and is freed.
     */
    @After
    public void tearDown() throws Exception {
        if (mScreen != null) {
            // The screen's lifecycle ends before the bikes it shows are deleted below.
            mScreen.pause().stop().destroy();
        }
        PBike pbike = PBikeManager.getInstance(mContext).getPBike(CCID);
        // The update test stores "03" as the version. Writing "02" back through updatePBike gives
        // the next test the older version that setUp expects.
        pbike.setSwVersion("02");
        mServiceManager.updatePBike(pbike);
        AppFixture.deleteBikes();
    }

    /**
     * Opens the screen as the bike screen does, then the device connects, logs in (ready), takes
     * the bootloader command and drops; two seconds of scanning later the DFU service starts.
     */
    private FirmwareUpdateActivity startUpdate() throws Exception {
        FirmwareUpdateActivity activity = open();
        // Before any DFU has started, tapping cancel only shows a toast saying no update is
        // running, as checked next.
        activity.findViewById(R.id.button_cancel_update).performClick();
        assertEquals(activity.getString(R.string.firmware_no_current_update), ShadowToast.getTextOfLatestToast());

        // The device appears and the screen waits on mIsInBootloaderMode.
        mDevice.comeInRange();
        AppFixture.waitFor(() -> activity.mIsInBootloaderMode);
        // The bootloader command lands as a value on the DFU characteristic. While the device is
        // still linked, no DfuService start may be queued.
        assertNotNull(mDevice.characteristic(BluetoothUUIDs.Characteristics.DFU).getValue());
        assertNull(startedDfu());

        // Dropping the link lets the screen react on the main looper. The following two seconds of
        // looper time cover the scan after which the DFU service is started.
        mDevice.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private FirmwareUpdateActivity open() {
        // The screen is given the bike's userPBike id. setup() runs create through resume, and the
        // idle flushes work posted meanwhile.
        Intent intent = new Intent(mContext, FirmwareUpdateActivity.class).putExtra(FirmwareUpdateActivity.EXTRA_USER_PBIKE_ID, mBike.getUserPBikeId());
        mScreen = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mScreen.get();
    }

    /**
     * The DFU service start the screen asked for, or null.
     */
    private Intent startedDfu() {
        // getNextStartedService removes each intent it returns, so starts of other services, such
        // as the connection service, are consumed and skipped. The loop ends at the first
        // DfuService intent, or returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void progress(int state) {
        // Mirrors a broadcast of the DFU service: the bootloader address plus EXTRA_DATA, which is
        // either a percentage or one of DfuBaseService's PROGRESS_* states.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:FF:EE:00:00:02").putExtra(DfuBaseService.EXTRA_DATA, state));
        // LocalBroadcastManager delivers through the main looper, so this idle makes the screen's
        // receiver run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(FirmwareUpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void updateRunsFromTheConnectedDeviceToHomeAndStoresTheNewVersion() throws Exception {
        FirmwareUpdateActivity activity = startUpdate();

        // startUpdate's null check already drained the earlier starts, so this finds the start
        // made after the link dropped.
        Intent dfu = startedDfu();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        // The DFU targets the bootloader address, not ADDRESS.
        assertEquals("C0:FF:EE:00:00:02", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(PBikeManager.getInstance(mContext).getFirmwarePath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The DFU library's notification channel is registered by the time the service has been
        // started.
        assertNotNull(notifications.getNotificationChannel(DfuBaseService.NOTIFICATION_CHANNEL_DFU));

        progress(DfuBaseService.PROGRESS_CONNECTING);
        // Connecting shows its status text and the Bluetooth warning.
        assertEquals(activity.getString(R.string.dfu_status_connecting), text(activity, R.id.text_update_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_btwarning).getVisibility());
        // Progress 0 and then 42 must give the uploading message with the bike name "Roja", a
        // visible bar at 42 and the label "42%".
        progress(0);
        progress(42);
        assertEquals(activity.getString(R.string.dfu_status_uploading_msg, "Roja"), text(activity, R.id.text_update_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_update).getVisibility());
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progress_update)).getProgress());
        assertEquals("42%", text(activity, R.id.text_progress));

        // Completion shows the completed dialog. The new version "03" must be stored both in the
        // local PBike and in the user bike that ServiceManager returns.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(activity.getString(R.string.dfu_status_completed_msg), AppFixture.dialogMessage());
        assertEquals("03", PBikeManager.getInstance(mContext).getPBike(CCID).getSwVersion());
        assertEquals("03", mServiceManager.getUserBikes()[0].getUserPbike().getPbike().getSwVersion());
        // Confirming the dialog opens HomeActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelAsksFirstThenAbortsAndTheAbortClearsTheProgress() throws Exception {
        FirmwareUpdateActivity activity = startUpdate();
        final List<Integer> actions = new ArrayList<>();
        // Records the EXTRA_ACTION of each BROADCAST_ACTION, the broadcast through which an abort
        // request reaches the DFU service. A missing extra is recorded as 0.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        progress(0);
        progress(42);

        activity.findViewById(R.id.button_cancel_update).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.firmware_update_cancel_question), shadowOf(ask).getMessage().toString());
        // Declining the question must send no action at all.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, actions.size());
        activity.findViewById(R.id.button_cancel_update).performClick();
        // Confirming must send exactly one action, and it must be ACTION_ABORT.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, actions.size());
        assertEquals(DfuBaseService.ACTION_ABORT, (int) actions.get(0));

        // Once the service reports PROGRESS_ABORTED, the aborted message shows, the bar hides and
        // the label resets to "0%". Cancel then only shows the toast again, so no update counts as
        // running.
        progress(DfuBaseService.PROGRESS_ABORTED);
        assertEquals(activity.getString(R.string.dfu_status_aborted_msg), text(activity, R.id.text_update_info));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_update).getVisibility());
        assertEquals("0%", text(activity, R.id.text_progress));
        activity.findViewById(R.id.button_cancel_update).performClick();
        assertEquals(activity.getString(R.string.firmware_no_current_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailureShowsOneMessageAndHidesTheProgress() {
        // No update is started here: the screen only receives progress and then an error from the
        // bootloader address.
        FirmwareUpdateActivity activity = open();
        progress(0);
        progress(42);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:FF:EE:00:00:02").putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_NOT_FOUND)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        shadowOf(Looper.getMainLooper()).idle();

        // A single error message replaces the status. The bar and the Bluetooth warning are hidden
        // and the label resets to "0%".
        assertEquals(activity.getString(R.string.dfu_status_error_msg), text(activity, R.id.text_update_info));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_update).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_btwarning).getVisibility());
        assertEquals("0%", text(activity, R.id.text_progress));
    }

    @Test
    public void leavingWhileTheDeviceEntersTheBootloaderStartsNoUpdate() throws Exception {
        FirmwareUpdateActivity activity = open();
        mDevice.comeInRange();
        AppFixture.waitFor(() -> activity.mIsInBootloaderMode);
        mDevice.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed after the link drops but before the two-second scan delay runs.
        // Clearing mScreen keeps tearDown from destroying it twice, and no DfuService start may
        // follow.
        mScreen.pause().stop().destroy();
        mScreen = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(startedDfu());
    }

    /**
     * The bootloader advertises at the device address with its last byte raised by one, read as
     * hex and wrapped without carry.
     */
    @Test
    public void bootloaderAddressRaisesTheLastByteAsHexWithoutCarry() throws Exception {
        // The method is private, so it is reached by reflection on an activity that is only built,
        // not created.
        Method bootloader = FirmwareUpdateActivity.class.getDeclaredMethod("getBootloaderAddress", String.class);
        bootloader.setAccessible(true);
        FirmwareUpdateActivity activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).get();

        // 0F + 1 = 0x10: the byte is read as hex, so the carry moves within the byte from its low
        // digit to its high digit.
        assertEquals("C0:FF:EE:00:00:10", bootloader.invoke(activity, "C0:FF:EE:00:00:0F"));
        // FF + 1 wraps to 00, and the carry does not reach the fifth byte, which stays 00.
        assertEquals("C0:FF:EE:00:00:00", bootloader.invoke(activity, "C0:FF:EE:00:00:FF"));
    }
}
