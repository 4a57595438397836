/*
 * Follows a bike on the map while the screen is open, as opened from a theft alarm or its
 * notification. onCreate reads the bike id, looks up the bike's UserPBike, marks the screen as
 * running and starts RevertDeviceModeService, which keeps retrying every minute while the screen
 * runs and, once it has closed, puts the device back in theft mode. Once the map is ready, a
 * background task shows the last position of the bike and then polls every ten seconds for the
 * positions after it, moving a single marker and accuracy circle and the camera to each one.
 * onDestroy cancels the task and clears the running flag.
 */
package com.obrovio.pbike.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.async.RevertDeviceModeService;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.UserPBikeManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.UserPBikePosition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TrackingActivity extends AppCompatActivity implements OnMapReadyCallback {

    public static final String EXTRA_BIKE_ID = "bikeId";

    /**
     * True from onCreate until onDestroy. RevertDeviceModeService does not revert the device mode
     * while it is set.
     */
    public static boolean isActivityRunning = false;

    /**
     * Most positions asked for in one poll; any others come with the next poll.
     */
    private static final int NUMBER_OF_LOCATIONS = 10;

    /**
     * Created only in onMapReady, so it stays null until the map exists.
     */
    TrackingTask mTrackingTask;

    GoogleMap mMap;

    /**
     * Added with the first position and then moved, so the map holds one of each.
     */
    Marker mMarker;
    Circle mCircle;

    String mBikeName;
    int mUserPBikeId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);
        UIHelper.setActionBar(this, R.string.tracking_follow_device);

        if (loadData()) {
            isActivityRunning = true;
            // The job finds the screen running and retries each minute until it has closed.
            RevertDeviceModeService.setAlarmNow(getApplicationContext(), mUserPBikeId, AlarmManager.MODE_THEFT);

            initScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityRunning = false;
        if (mTrackingTask != null) {
            // Interrupts the polling thread while it sleeps; the loop then sees the cancellation.
            mTrackingTask.cancel(true);
            mTrackingTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The thread pool executor keeps the endless polling from blocking other AsyncTasks.
        mTrackingTask = new TrackingTask();
        mTrackingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds the bike of the "bikeId" extra. Without it the screen closes and false is returned.
     */
    private boolean loadData() {
        Bundle extras = getIntent().getExtras();
        UserBike bike = null;
        if (extras != null) {
            bike = BikeManager.getInstance(getApplicationContext()).getBike(extras.getInt(EXTRA_BIKE_ID));
        }

        if (bike == null) {
            finish();
            return false;
        }

        mBikeName = bike.getName();
        mUserPBikeId = bike.getUserPBikeId();
        return true;
    }

    private void initScreen() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void showPosition(UserPBikePosition position) {
        LatLng pointLatLng = new LatLng(position.getLatitude(), position.getLongitude());
        String creationDate = DateHelper.getLocaleStringFromISO8601String(DateHelper.convertUtcISO8601StringToDeviceISO8601String(position.getCreationDate()));

        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().position(pointLatLng).title(mBikeName).snippet(creationDate));
            mCircle = mMap.addCircle(UIHelper.getCircleOptions(this, pointLatLng, position.getHorizontalError()));
        } else {
            mMarker.setPosition(pointLatLng);
            mMarker.setSnippet(creationDate);
            mCircle.setCenter(pointLatLng);
            mCircle.setRadius(position.getHorizontalError());
        }
        mMarker.showInfoWindow();

        CameraPosition currentPlace = new CameraPosition.Builder()
                .target(pointLatLng)
                .zoom(17.0f)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
    }

    class TrackingTask extends AsyncTask<Void, UserPBikePosition, Void> {

        @Override
        protected void onProgressUpdate(UserPBikePosition... values) {
            showPosition(values[0]);
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserPBikeManager manager = UserPBikeManager.getInstance(getApplicationContext());
            // 0 until a position is known; the first poll then asks for all positions.
            int lastPositionId = 0;

            try {
                UserPBikePosition lastPosition = manager.downloadLastPosition(mUserPBikeId);
                if (lastPosition != null) {
                    publishProgress(lastPosition);
                    lastPositionId = lastPosition.getId();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RestException e) {
                e.printStackTrace();
            }

            while (!isCancelled()) {
                try {
                    // Wait 10 seconds
                    Thread.sleep(TimeUnit.SECONDS.toMillis(10L));

                    // The positions come oldest first, so the marker ends on the newest.
                    UserPBikePosition[] positions = manager.downloadLastPositions(mUserPBikeId, NUMBER_OF_LOCATIONS, lastPositionId, 0);
                    if (positions != null) {
                        for (UserPBikePosition position : positions) {
                            publishProgress(position);
                            lastPositionId = Math.max(lastPositionId, position.getId());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RestException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // Raised when cancel(true) interrupts the sleep; the loop condition then sees
                    // the cancellation.
                }
            }

            return null;
        }
    }
}
