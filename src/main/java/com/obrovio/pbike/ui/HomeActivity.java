/*
 * Main screen after login. It shows one pager page per bike of the user (photo, name, battery level
 * and the state of the fall and theft alarms) and the bikes' last known positions on the map. On
 * create the stored bikes are shown at once, then the bikes with their photos and the alarms are
 * downloaded and stored in DownloadBikesTask and the pages are rebuilt. The linked PBikes are
 * connected over Bluetooth; their battery levels go to the pages and their alarms to the alarm
 * snackbar. Bikes added, changed or deleted in BikeActivity arrive through the BikeGlobal
 * broadcasts. An alarm launch (the "onAlarmFired" extras, also forwarded by login) opens the alarm
 * dialog, and the menu opens the other screens. Each start registers the push token.
 */
package com.obrovio.pbike.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.bluetooth.BluetoothCharacteristicUtil;
import com.obrovio.pbike.bluetooth.BluetoothPBikeDevice;
import com.obrovio.pbike.gcm.RegistrationIntentService;
import com.obrovio.pbike.global.AlarmGlobal;
import com.obrovio.pbike.global.BikeGlobal;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.helper.NotificationHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.PBikeManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.UserPBikePosition;
import com.obrovio.pbike.ui.adapter.DeviceItemPagerAdapter;
import com.obrovio.pbike.ui.item.DeviceLocationItem;
import com.obrovio.pbike.util.ServiceUtil;
import com.obrovio.pbike.util.UIUtil;

import java.io.IOException;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Zoom of the camera when it moves to the bike of the selected page.
     */
    private final float MAP_ZOOM = 15.0f;

    /**
     * The bikes of the pages, in page order, as read from the database.
     */
    UserBike[] mBikes = new UserBike[0];

    ViewPager mViewPager;
    DeviceItemPagerAdapter mAdapter;
    GoogleMap mMap;

    BikeManager mBikeMgr;
    PBikeManager mPBikeMgr;

    DeviceItemPagerAdapter.OnPageClickListener mOnPageClick = new DeviceItemPagerAdapter.OnPageClickListener() {
        @Override
        public void onPageClick(DeviceLocationItem item, int position) {
            openBike(item.getBikeId());
        }
    };

    ViewPager.OnPageChangeListener mOnPageChange = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            moveCamera(position);
        }
    };

    /**
     * Sent by BikeActivity with the id of the bike, which it has already stored or deleted.
     */
    BroadcastReceiver mBikeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new bike comes with its downloaded alarms, so the alarms are read again first.
            AlarmGlobal.loadAlarms();

            if (intent.getAction().equals(BikeGlobal.ACTION_UPDATE_BIKE)) {
                updateBike(intent.getIntExtra(BikeGlobal.EXTRA_BIKE_ID, -1));
            } else {
                // A bike added or deleted changes the number of pages, so all are rebuilt.
                loadBikes();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setSnackBarView(findViewById(R.id.layout_coordinator));

        init();
        initScreen();

        // The stored bikes are shown while the download runs.
        loadBikes();
        downloadBikesAsync();

        registerBikeReceiver();
        registerDeviceConnectionReceiver();
        registerDeviceBatteryReceiver();
        registerDeviceAdministrationReceiver();
        bindBluetoothConnectionService();

        checkAlarmFired(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when the alarm notification, BikeActivity or FirmwareUpdateActivity brings the
        // existing home screen to the front.
        setIntent(intent);
        checkAlarmFired(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBluetoothStateReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterBluetoothStateReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindBluetoothConnectionService();
        unregisterDeviceConnectionReceiver();
        unregisterDeviceBatteryReceiver();
        unregisterDeviceAdministrationReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBikeReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DeviceLocationItem currentItem = getCurrentItem();

        switch (item.getItemId()) {
            case R.id.item_notifications:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case R.id.item_new_bike:
                startActivity(new Intent(this, BikeActivity.class));
                break;
            case R.id.item_edit_bike:
                if (currentItem != null) {
                    openBike(currentItem.getBikeId());
                }
                break;
            case R.id.item_transfer:
                if (currentItem != null) {
                    Intent intent = new Intent(this, TransferDialog.class);
                    intent.putExtra(TransferDialog.EXTRA_BIKE_ID, currentItem.getBikeId());
                    startActivity(intent);
                }
                break;
            case R.id.item_sos:
                startActivity(new Intent(this, SosDialog.class));
                break;
            case R.id.item_config:
                startActivity(new Intent(this, ConfigActivity.class));
                break;
            case R.id.item_intro:
                Intent introIntent = new Intent(this, IntroActivity.class);
                introIntent.putExtra(IntroActivity.EXTRA_VIEW_ON_DEMAND, true);
                startActivity(introIntent);
                break;
            case R.id.item_faq:
                openWebPage(WebViewActivity.PAGE_FAQ);
                break;
            case R.id.item_license:
                openWebPage(WebViewActivity.PAGE_LICENSE_AGREEMENT);
                break;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        showPositions();
    }

    //region Bluetooth hooks

    @Override
    protected void onBluetoothServiceConnectionReady() {
        connect(getPBikes());
    }

    @Override
    protected void onBluetoothStateChange(int state) {
        // A PBike gets no link while Bluetooth is off, so the linked ones are connected when it
        // turns on; BaseActivity then reconnects the links that are down.
        if (state == BluetoothAdapter.STATE_ON) {
            connect(getPBikes());
        }
    }

    @Override
    protected void onDeviceReady(BluetoothPBikeDevice bluetoothPBikeDevice) {
        // BaseActivity subscribes to later changes; the current level is asked for here.
        PBike pbike = mPBikeMgr.getPBike(bluetoothPBikeDevice.getCcid());
        if (pbike != null) {
            getBatteryLevel(pbike);
        }
    }

    @Override
    protected void onBatteryLevel(BluetoothPBikeDevice bluetoothPBikeDevice, int batteryLevel) {
        // The level is stored with the PBike, and the page of its bike reads it from there.
        PBike pbike = mPBikeMgr.getPBike(bluetoothPBikeDevice.getCcid());
        UserBike bike = mBikeMgr.getBikeByPBikeCcid(bluetoothPBikeDevice.getCcid());
        if (pbike != null && bike != null) {
            pbike.setBatteryLevel(batteryLevel);
            mPBikeMgr.savePBike(pbike);
            mAdapter.changeItem(getItem(bike));
        }
    }

    @Override
    protected void onAlarmFired(BluetoothPBikeDevice bluetoothPBikeDevice, int alarm) {
        if (alarm == BluetoothCharacteristicUtil.ALARM_CANCELLATION) {
            hideSnackBar();
        } else if (alarm != BluetoothCharacteristicUtil.ALARM_NONE) {
            // The device sends the number of the alarm type, whose id is the same number with two
            // digits ("01" fall, "06" theft...).
            showAlarmNotificationSnackBar(mBikeMgr.getBikeByPBikeCcid(bluetoothPBikeDevice.getCcid()), String.format("%02d", alarm));
        }
    }

    //endregion

    //region Private Methods

    private void init() {
        mBikeMgr = BikeManager.getInstance(getApplicationContext());
        mPBikeMgr = PBikeManager.getInstance(getApplicationContext());

        NotificationHelper.createSyncNotificationChannel(this);
        NotificationHelper.createAlarmNotificationChannel(this);
        NotificationHelper.createTrackingNotificationChannel(this);

        AlarmGlobal.init(getApplicationContext());
        AlarmGlobal.loadAlarms();

        // A login has been made, so the phone's push token goes to the backend by logging in again.
        startService(new Intent(this, RegistrationIntentService.class));
    }

    private void initScreen() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager_devices);
        mViewPager.addOnPageChangeListener(mOnPageChange);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void registerBikeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BikeGlobal.ACTION_NEW_BIKE);
        intentFilter.addAction(BikeGlobal.ACTION_UPDATE_BIKE);
        intentFilter.addAction(BikeGlobal.ACTION_DELETE_BIKE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBikeReceiver, intentFilter);
    }

    /**
     * Reads the bikes from the database and rebuilds every page, the map and the connections.
     */
    private void loadBikes() {
        mBikes = mBikeMgr.getBikes();

        DeviceLocationItem[] items = new DeviceLocationItem[mBikes.length];
        for (int i = 0; i < mBikes.length; i++) {
            items[i] = getItem(mBikes[i]);
        }

        if (mAdapter == null) {
            mAdapter = new DeviceItemPagerAdapter(getSupportFragmentManager(), items);
            mAdapter.setOnPageClickListener(mOnPageClick);
            mViewPager.setAdapter(mAdapter);
        } else {
            mAdapter.setItems(items);
        }

        showPositions();
        connect(getPBikes());
    }

    /**
     * Keeps the pages and only changes the page of the bike, which may have a new name, photo or
     * PBike.
     */
    private void updateBike(int bikeId) {
        mBikes = mBikeMgr.getBikes();

        for (UserBike bike : mBikes) {
            if (bike.getId() == bikeId) {
                mAdapter.changeItem(getItem(bike));
            }
        }

        showPositions();
        connect(getPBikes());
    }

    private DeviceLocationItem getItem(UserBike bike) {
        int userPBikeId = bike.getUserPBikeId();
        return new DeviceLocationItem(bike.getId(),
                AlarmGlobal.getAlarm(userPBikeId, AlarmManager.ALARM_FALL_ID),
                AlarmGlobal.getAlarm(userPBikeId, AlarmManager.ALARM_THEFT_ID));
    }

    private DeviceLocationItem getCurrentItem() {
        return (mAdapter != null) ? mAdapter.getDeviceLocationItem(mViewPager.getCurrentItem()) : null;
    }

    /**
     * The PBikes linked to the bikes, to connect over Bluetooth.
     */
    private PBike[] getPBikes() {
        ArrayList<PBike> pbikes = new ArrayList<>();
        for (UserBike bike : mBikes) {
            if (bike.getUserPbike() != null && bike.getUserPbike().getPbike() != null) {
                pbikes.add(bike.getUserPbike().getPbike());
            }
        }
        return pbikes.toArray(new PBike[pbikes.size()]);
    }

    private UserPBikePosition getPosition(UserBike bike) {
        return (bike.getUserPbike() != null) ? bike.getUserPbike().getPosition() : null;
    }

    /**
     * Draws a marker, with the accuracy circle, at the last known position of each bike, then
     * moves the camera to the bike of the current page. Waits for the map to be ready.
     */
    private void showPositions() {
        if (mMap == null) {
            return;
        }

        mMap.clear();
        for (UserBike bike : mBikes) {
            UserPBikePosition position = getPosition(bike);
            if (position != null) {
                LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(bike.getName());
                if (!TextUtils.isEmpty(position.getCreationDate())) {
                    markerOptions.snippet(DateHelper.getLocaleStringFromISO8601String(DateHelper.convertUtcISO8601StringToDeviceISO8601String(position.getCreationDate())));
                }
                mMap.addMarker(markerOptions);
                mMap.addCircle(UIHelper.getCircleOptions(this, latLng, position.getHorizontalError()));
            }
        }

        moveCamera(mViewPager.getCurrentItem());
    }

    private void moveCamera(int pagePosition) {
        if (mMap == null || pagePosition >= mBikes.length) {
            return;
        }

        UserPBikePosition position = getPosition(mBikes[pagePosition]);
        if (position != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(MAP_ZOOM)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Opens the alarm dialog for an alarm launch. The extra is then removed, so the dialog is not
     * opened again when the screen is recreated.
     */
    private void checkAlarmFired(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.getBoolean("onAlarmFired", false)) {
            return;
        }
        intent.removeExtra("onAlarmFired");

        String alarmTypeId = extras.getString("alarmTypeId");
        // The "userId" extra carries the PBike IMEI (see UIHelper.showAlarmReceivedNotification).
        String pbikeImei = extras.getString("userId");
        int userPBikeId = extras.getInt("userPBikeId");
        int notificationId = extras.getInt("notificationId");
        String creationDate = extras.getString("notificationCreationDate");

        // -1 when the bike is not stored, as NotificationActivity passes it.
        UserBike bike = mBikeMgr.getBikeByUserPBikeId(userPBikeId);
        int bikeId = (bike != null) ? bike.getId() : -1;

        if (AlarmManager.ALARM_FALL_ID.equals(alarmTypeId)) {
            UIHelper.showFallAlarmDialog(this, pbikeImei, bikeId, userPBikeId, notificationId, creationDate);
        } else if (AlarmManager.ALARM_PANIC_ID.equals(alarmTypeId)) {
            UIHelper.showPanicAlarmDialog(this, pbikeImei, bikeId, userPBikeId, notificationId, creationDate);
        } else if (AlarmManager.ALARM_THEFT_ID.equals(alarmTypeId)) {
            UIHelper.showTheftAlarmDialog(this, bikeId, notificationId);
        }
    }

    private void openBike(int bikeId) {
        Intent intent = new Intent(this, BikeActivity.class);
        intent.putExtra(BikeActivity.EXTRA_BIKE_UPDATE, true);
        intent.putExtra(BikeActivity.EXTRA_BIKE_ID, bikeId);
        startActivity(intent);
    }

    private void openWebPage(int pageId) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_PAGE_ID, pageId);
        startActivity(intent);
    }

    private void downloadBikesAsync() {
        new DownloadBikesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void manageError(Exception ex) {
        if (ex instanceof IOException) {
            UIUtil.showAlertDialog(this, getString(R.string.connectionerror_title), getString(R.string.connectionerror_message), getString(R.string.dialog_ok));
        } else if (ex instanceof RestException) {
            UIUtil.showAlertDialog(this, getString(R.string.error), ServiceUtil.getErrorMessage(getApplicationContext(), (RestException) ex), getString(R.string.dialog_ok));
        }
        Log.d("HomeActivity", "download bikes - " + ex.getMessage());
    }

    //endregion

    //region Async Task

    /**
     * Downloads and stores the bikes with their photos, then the alarms of every linked PBike.
     */
    class DownloadBikesTask extends AsyncTask<Object, Void, Exception> {
        @Override
        protected Exception doInBackground(Object... params) {
            try {
                UserBike[] bikes = mBikeMgr.downloadAndStoreBikesWithPhoto();
                if (bikes != null) {
                    AlarmManager alarmManager = AlarmManager.getInstance(getApplicationContext());
                    for (UserBike bike : bikes) {
                        if (bike.getUserPBikeId() != -1) {
                            alarmManager.downloadAndStoreAlarms(bike.getUserPBikeId());
                        }
                    }
                }
                AlarmGlobal.loadAlarms();
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception ex) {
            if (isFinishing()) {
                return;
            }
            if (ex == null) {
                loadBikes();
            } else {
                manageError(ex);
            }
        }
    }

    //endregion
}
