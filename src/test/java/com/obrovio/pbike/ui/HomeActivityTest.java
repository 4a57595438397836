/*
 * Exercises HomeActivity under Robolectric after a new user logs in with one bike whose PBike has
 * a stored position and an active fall alarm. startHome builds each screen, records its controller
 * in mHomes for tearDown and captures the GoogleMap through getMapAsync. It then waits until a
 * bike page's name view exists. The tests drive the pager, the menu, local BikeGlobal broadcasts,
 * a played Bluetooth device and alarm launch extras, and read back views, map markers and started
 * activities. tearDown destroys every screen startHome built before deleting the bikes.
 */
package com.obrovio.pbike.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.bluetooth.BluetoothCharacteristicUtil;
import com.obrovio.pbike.bluetooth.BluetoothUUIDs;
import com.obrovio.pbike.bluetooth.PlayedPBike;
import com.obrovio.pbike.global.BikeGlobal;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.manager.UserPBikeManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.ui.adapter.DeviceItemPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen after login against the backend stand-in: the downloaded bikes as pages and
 * map markers, the BikeGlobal broadcasts, the menu, the linked PBike and the alarm launch.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Links the first bike's PBike, and is also passed as the "userId" extra in the alarm launch.
     */
    private static final String CCID = "8934071100000000001";
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private Context mContext;
    private ServiceManager mServiceManager;
    private UserBike mBike;
    /**
     * Set by the getMapAsync callback in startHome, so it holds the map of whichever screen's map
     * became ready last.
     */
    private GoogleMap mMap;
    /**
     * Holds every controller startHome built, in order. The rotation test recreates the first one.
     */
    private final List<ActivityController<HomeActivity>> mHomes = new ArrayList<>();

    /**
     * A user logged in as LoginActivity does, with one bike whose PBike has reported a position
     * and has its fall alarm on.
     */
    @Before
    public void setUp() throws Exception {
        AppFixture.loginNewUser();
        mContext = RuntimeEnvironment.getApplication();
        mServiceManager = Global.getServiceManager();
        // The photo is Base64 of a short byte string with a file name, so the download leaves a
        // photo file whose existence the first test checks.
        mBike = mServiceManager.createUserBike("Roja", Base64.encodeToString("photo".getBytes(), Base64.NO_WRAP), "roja.jpg", "26", "Mountain", 1, CCID, ADDRESS);
        // The marker and camera checks compare against the position 40.4, -3.7 given here.
        UserPBikeManager.getInstance(mContext).setDevicePosition(mBike.getUserPBikeId(), 40.4, -3.7, 600, 0, 0, 5);
        // The fall alarm is on for the first bike only, so its page reads as activated and its
        // theft alarm as deactivated.
        AlarmManager.getInstance(mContext).createAlarm(mBike.getUserPBikeId(), AlarmManager.ALARM_FALL_ID, 3, 2, true, new String[0]);
    }

    /**
     * Deleting the bikes frees their PBikes for the next test, since the stand-in lives on.
     */
    @After
    public void tearDown() throws Exception {
        // A screen left open would still get the next test's local broadcasts.
        for (ActivityController<HomeActivity> home : mHomes) {
            home.pause().stop().destroy();
        }
        AppFixture.deleteBikes();
    }

    /**
     * Starts home and waits for its download of the bikes to end.
     */
    private HomeActivity startHome(Intent intent) throws Exception {
        // The controller is recorded right after setup(), so tearDown destroys it even if a later
        // wait fails.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        mHomes.add(home);
        HomeActivity activity = home.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
            }
        });
        // The name view exists only once the pager holds a bike page.
        AppFixture.waitFor(() -> activity.findViewById(R.id.text_name) != null);
        return activity;
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snackbar(HomeActivity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Returns an empty string when no snackbar is showing, so waitFor conditions on its text
        // stay false instead of throwing.
        return (text != null) ? text.getText().toString() : "";
    }

    private static void send(HomeActivity activity, Intent intent) {
        // LocalBroadcastManager delivers through the main looper, so the idle runs home's
        // receivers before the caller asserts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeShowsTheDownloadedBikesAndFollowsTheBikeBroadcasts() throws Exception {
        // A second bike with alarms of its own.
        UserBike second = mServiceManager.createUserBike("Negra", null, null, "26", "Road", 1, "8934071100000000003", "C0:FF:EE:00:00:03");
        // Only the second bike has a theft alarm, so page index 1 must report it.
        AlarmManager.getInstance(mContext).createAlarm(second.getUserPBikeId(), AlarmManager.ALARM_THEFT_ID, 3, 2, true, new String[0]);
        HomeActivity activity = startHome(new Intent(mContext, HomeActivity.class));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager_devices);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(AlarmManager.ALARM_THEFT_ID, ((DeviceItemPagerAdapter) pager.getAdapter()).getDeviceLocationItem(1).getTheftAlarm().getUserPBikeAlarmTypeId());

        assertEquals("Roja", text(activity, R.id.text_name));
        assertEquals("Alarma de caída: activada", text(activity, R.id.text_fall_alarm));
        assertEquals("Alarma de robo: desactivada", text(activity, R.id.text_theft_alarm));
        assertTrue(new File(BikeManager.getInstance(mContext).getBike(mBike.getId()).getPhotoPath()).exists());
        // There is only one marker because only the first bike has a reported position; the camera
        // centres on that position.
        assertEquals(1, mMap.getMarkers().size());
        assertEquals(40.4, mMap.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(-3.7, mMap.getCameraPosition().target.longitude, 1e-6);

        // Tapping the page opens BikeActivity in update mode for that bike's id.
        activity.findViewById(R.id.layout_device_item).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(BikeActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra(BikeActivity.EXTRA_BIKE_UPDATE, false));
        assertEquals(mBike.getId(), edit.getIntExtra(BikeActivity.EXTRA_BIKE_ID, -1));

        // BikeActivity stores the bike, then sends the broadcast with its id.
        BikeManager bikeManager = BikeManager.getInstance(mContext);
        UserBike stored = bikeManager.getBike(mBike.getId());
        stored.setName("Azul");
        bikeManager.saveBike(stored);
        // Home re-reads the stored bike named by the broadcast, so the page shows the new name.
        send(activity, new Intent(BikeGlobal.ACTION_UPDATE_BIKE).putExtra(BikeGlobal.EXTRA_BIKE_ID, mBike.getId()));
        assertEquals("Azul", text(activity, R.id.text_name));

        UserBike added = mServiceManager.createUserBike("Verde", null, null, "26", "Road", 1, "8934071100000000002", "C0:FF:EE:00:00:02");
        bikeManager.saveBike(added);
        // A new bike adds a page, for three in all.
        send(activity, new Intent(BikeGlobal.ACTION_NEW_BIKE).putExtra(BikeGlobal.EXTRA_BIKE_ID, added.getId()));
        assertEquals(3, pager.getAdapter().getCount());

        // Deleting the first bike leaves two pages with "Negra" first. No marker remains because
        // the deleted bike was the only one with a position.
        bikeManager.deleteBike(mBike.getId());
        send(activity, new Intent(BikeGlobal.ACTION_DELETE_BIKE).putExtra(BikeGlobal.EXTRA_BIKE_ID, mBike.getId()));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Negra", text(activity, R.id.text_name));
        assertEquals(0, mMap.getMarkers().size());
    }

    @Test
    public void menuOpensEachScreenItNames() throws Exception {
        HomeActivity activity = startHome(new Intent(mContext, HomeActivity.class));
        int[] items = {R.id.item_notifications, R.id.item_new_bike, R.id.item_edit_bike, R.id.item_transfer, R.id.item_sos,
                R.id.item_config, R.id.item_intro, R.id.item_faq, R.id.item_license};
        Class<?>[] screens = {NotificationActivity.class, BikeActivity.class, BikeActivity.class, TransferDialog.class, SosDialog.class,
                ConfigActivity.class, IntroActivity.class, WebViewActivity.class, WebViewActivity.class};

        // getNextStartedActivity takes the oldest queued start, so an item that started nothing or
        // more than one screen would throw the later checks out of step.
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The linked PBike, played through the Bluetooth shadows: with Bluetooth off home warns; on, it
     * connects the PBike, whose battery reaches the page; the link dropping as Bluetooth turns off
     * warns again, turning it on reconnects, and an alarm from the PBike shows the snackbar.
     */
    @Test
    public void linkedDeviceReconnectsAndReportsToThePageAndTheSnackbar() throws Exception {
        PlayedPBike device = new PlayedPBike(ADDRESS);
        // The battery level is held before home connects, and later reads must report it as a
        // percentage.
        device.hold(BluetoothUUIDs.Characteristics.BATTERY_LEVEL, (byte) 63);
        // Bluetooth is off before home starts, so the first snackbar is the Bluetooth warning.
        PlayedPBike.setBluetooth(false);
        HomeActivity activity = startHome(new Intent(mContext, HomeActivity.class));
        assertEquals(activity.getString(R.string.bike_bluetooth_off), snackbar(activity));

        // Turning Bluetooth on must make home reach for the device. The device then comes in range
        // and its battery reaches the page.
        PlayedPBike.setBluetooth(true);
        AppFixture.waitFor(device::isReached);
        device.comeInRange();
        AppFixture.waitFor(() -> text(activity, R.id.text_battery).equals("Batería: 63 %"));
        assertEquals("Batería: 63 %", text(activity, R.id.text_battery));

        // The link drops before Bluetooth turns off, and the warning shows again.
        device.dropLink();
        PlayedPBike.setBluetooth(false);
        assertEquals(activity.getString(R.string.bike_bluetooth_off), snackbar(activity));
        // The new level 20 proves that the reconnect reads the battery afresh rather than keeping
        // 63.
        device.hold(BluetoothUUIDs.Characteristics.BATTERY_LEVEL, (byte) 20);
        PlayedPBike.setBluetooth(true);
        AppFixture.waitFor(device::isReached);
        device.comeInRange();
        AppFixture.waitFor(() -> text(activity, R.id.text_battery).equals("Batería: 20 %"));
        assertEquals("Batería: 20 %", text(activity, R.id.text_battery));

        // The alarm is sent only once the app has subscribed to the ALARMS characteristic.
        AppFixture.waitFor(() -> device.isSubscribed(BluetoothUUIDs.Characteristics.ALARMS));
        device.send(BluetoothUUIDs.Characteristics.ALARMS, (byte) BluetoothCharacteristicUtil.ALARM_THEFT);
        AppFixture.waitFor(() -> snackbar(activity).equals("Alarma de robo"));
        assertEquals("Alarma de robo", snackbar(activity));
        // The snackbar's action opens the notifications screen.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(NotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmLaunchOpensTheAlarmDialogForTheBike() throws Exception {
        // Home stores the bikes first, as after the login that precedes an alarm launch.
        startHome(new Intent(mContext, HomeActivity.class));
        // The extras are keyed by plain strings. The dialog must receive the alarm type and
        // notification id, and the bike id that belongs to userPBikeId.
        Intent launch = new Intent(mContext, HomeActivity.class)
                .putExtra("onAlarmFired", true).putExtra("alarmTypeId", AlarmManager.ALARM_FALL_ID).putExtra("userId", CCID)
                .putExtra("userPBikeId", mBike.getUserPBikeId()).putExtra("notificationId", 7)
                .putExtra("notificationCreationDate", "2024-01-01T00:00:00");

        HomeActivity activity = startHome(launch);

        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(AlarmManager.ALARM_FALL_ID, dialog.getStringExtra("alarmTypeId"));
        assertEquals(mBike.getId(), dialog.getIntExtra("bikeId", -1));
        assertEquals(7, dialog.getIntExtra("notificationId", -1));
    }

    /**
     * Rotated on its third page, home comes back on it and shows the bikes downloaded again; paged
     * to the first and back, each page shows its own bike and follows its changes.
     */
    @Test
    public void pagesKeepTheirBikesWhenHomeIsTurnedOnALaterPage() throws Exception {
        // These two bikes have no CCID or address, so no device is involved.
        UserBike second = mServiceManager.createUserBike("Negra", null, null, "26", "Road", 1, null, null);
        mServiceManager.createUserBike("Verde", null, null, "26", "Road", 1, null, null);
        HomeActivity activity = startHome(new Intent(mContext, HomeActivity.class));
        ((ViewPager) activity.findViewById(R.id.viewpager_devices)).setCurrentItem(1, false);
        ((ViewPager) activity.findViewById(R.id.viewpager_devices)).setCurrentItem(2, false);
        // recreate stands for the rotation, and the pager is read from the new activity.
        HomeActivity turned = mHomes.get(0).recreate().get();
        ViewPager pager = (ViewPager) turned.findViewById(R.id.viewpager_devices);
        // The pages rebuilt for the downloaded bikes open their bike; the restored ones do not.
        AppFixture.waitFor(() -> pager.getChildAt(0).performClick());
        // Paging away and back makes the pager rebuild and reattach pages around the current one.
        for (int page : new int[] {1, 0, 1, 2}) {
            pager.setCurrentItem(page, false);
        }

        UserBike stored = BikeManager.getInstance(mContext).getBike(second.getId());
        stored.setName("Gris");
        BikeManager.getInstance(mContext).saveBike(stored);
        // The second bike is renamed and its update broadcast sent to the turned screen.
        send(turned, new Intent(BikeGlobal.ACTION_UPDATE_BIKE).putExtra(BikeGlobal.EXTRA_BIKE_ID, second.getId()));
        List<String> names = new ArrayList<>();
        // Only the pages kept as children are read. They must show the renamed second bike and the
        // third, not bikes from before the turn.
        for (int i = 0; i < pager.getChildCount(); i++) {
            names.add(((TextView) pager.getChildAt(i).findViewById(R.id.text_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Gris", "Verde"), names);
    }
}
