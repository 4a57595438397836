/*
 * Shows on a map the latest UserPBikePosition of the bike with id mUserPBikeId, polling the
 * service every ten seconds until a reading with a horizontal error of at most 20 arrives.
 * onCreate reads the ids from the intent, requests the map and starts a blinking accuracy notice.
 * Once the map is ready, a background task polls and hands each new position to the UI thread,
 * which moves a single marker and accuracy circle and re-centres the camera. When polling ends,
 * the notice is hidden, and onDestroy cancels the task.
 */
package com.obrovio.pbike.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.pbike.UserPBikePosition;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FallPositionActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Created only in onMapReady, so it stays null until the map exists.
     */
    UpdatePositionTask mUpdatePositionTask;

    GoogleMap mMap;

    /**
     * Marker and circle are added on the first update and then reused, so the map never holds more
     * than one of each.
     */
    Marker mMarker;
    Circle mCircle;

    LinearLayout mLayoutAccuracyMessage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fallposition);
        UIHelper.setActionBar(this, R.string.fallposition_title);

        loadData();
        initScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUpdatePositionTask != null) {
            // Passing true interrupts the polling thread, which is usually asleep; the loop then
            // ends on its isCancelled check.
            mUpdatePositionTask.cancel(true);
            mUpdatePositionTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the screen and still lets the superclass handle the item.
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The task starts only here because the progress handlers dereference mMap. The thread
        // pool executor keeps it from waiting behind other AsyncTasks on the default serial
        // executor.
        mUpdatePositionTask = new UpdatePositionTask();
        mUpdatePositionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_USER_PBIKE_ID = "userPBikeId";
    String mUserId;
    int mUserPBikeId;

    private void loadData() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUserId = extras.getString(EXTRA_USER_ID);
            // getInt yields 0 when the key is absent.
            mUserPBikeId = extras.getInt(EXTRA_USER_PBIKE_ID);
        } else {
            // finish only schedules the close, so onCreate still goes on to initScreen.
            finish();
        }
    }

    private void initScreen() {

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back on the main thread once the map is available.
        mapFragment.getMapAsync(this);

        mLayoutAccuracyMessage = (LinearLayout) findViewById(R.id.layout_accuracy_message);
        // The notice blinks from startup until the task finishes normally.
        showAccuracyMessage();
    }

    private void showMarker(LatLng pointLatLng, String title, String snippet) {

        if (mMarker == null) {
            mMarker = mMap.addMarker(new MarkerOptions().position(pointLatLng).title(title).snippet(snippet));
        } else {
            mMarker.setPosition(pointLatLng);
            mMarker.setTitle(title);
            mMarker.setSnippet(snippet);
        }
        // Reopens the info window so the title (user id) and snippet (date) stay visible after
        // each move.
        mMarker.showInfoWindow();

        // Each update animates the camera to the point at zoom 17.
        CameraPosition currentPlace = new CameraPosition.Builder()
                .target(pointLatLng)
                .zoom(17.0f)
                .build();

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(currentPlace);
        mMap.animateCamera(cameraUpdate);
    }

    private void showAccuracyCircle(LatLng pointLatLng, double accuracyRadius) {

        if (mCircle == null) {
            CircleOptions circleOptions = UIHelper.getCircleOptions(this, pointLatLng, accuracyRadius);
            mCircle = mMap.addCircle(circleOptions);
        } else {
            mCircle.setCenter(pointLatLng);
            // The horizontal error is used directly as the circle radius.
            mCircle.setRadius(accuracyRadius);
        }
    }

    private void showAccuracyMessage() {
        startBlinkAnimation(mLayoutAccuracyMessage);
    }

    private void hideAccuracyMessage() {
        stopBlinkAnimation(mLayoutAccuracyMessage);
    }

    private void startBlinkAnimation(View view) {
        Animation blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
        view.startAnimation(blinkAnimation);
    }

    private void stopBlinkAnimation(View view) {
        view.clearAnimation();
        // Stopping also removes the layout, so the notice disappears rather than just freezing.
        mLayoutAccuracyMessage.setVisibility(View.GONE);
    }

    private void startFadeOutAnimation(View view) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        view.startAnimation(fadeOutAnimation);
    }

    class UpdatePositionTask extends AsyncTask<Void, UserPBikePosition, Void> {

        @Override
        protected void onProgressUpdate(UserPBikePosition... values) {
            // Exactly one position is published per call.
            UserPBikePosition userPBikePosition = values[0];

            LatLng pointLatLng = new LatLng(userPBikePosition.getLatitude(), userPBikePosition.getLongitude());
            // Converts the UTC ISO 8601 date to the device zone, then formats it for the locale.
            String creationDate = DateHelper.getLocaleStringFromISO8601String(DateHelper.convertUtcISO8601StringToDeviceISO8601String(userPBikePosition.getCreationDate()));

            showMarker(pointLatLng, mUserId, creationDate);

            double accuracyRadius = userPBikePosition.getHorizontalError();
            showAccuracyCircle(pointLatLng, accuracyRadius);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ServiceManager serviceManager = Global.getServiceManager();
            // Starting at 0 means the first position received is drawn unless its id is 0.
            int lastUserPBikePositionId = 0;
            UserPBikePosition userPBikePosition = null;
            // Poll until a position with an error of at most 20 is received
            while (!isCancelled() && ((userPBikePosition == null) ||
                    (userPBikePosition.getHorizontalError() > 20.0))) {
                try {
                    // An exception here skips the sleep below, so a failing request is retried
                    // immediately.
                    userPBikePosition = serviceManager.getLastUserPBikePosition(mUserPBikeId);
                    if ((userPBikePosition != null) && (userPBikePosition.getId() != lastUserPBikePositionId)) {
                        publishProgress(userPBikePosition);
                        // Remembering the id keeps an unchanged position from being redrawn on
                        // every poll.
                        lastUserPBikePositionId = userPBikePosition.getId();
                        // Breaking skips the sleep. An error of exactly 20.0 instead leaves
                        // through the loop test after sleeping. Example: errors 35, then 35 again
                        // with the same id (skipped), then 12, ends at 12.
                        if (userPBikePosition.getHorizontalError() < 20.0)
                            break;
                    }
                    // Wait 10 seconds
                    Thread.sleep(TimeUnit.SECONDS.toMillis(10L));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RestException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // Raised when cancel(true) interrupts the sleep; the loop condition then sees
                    // the cancellation.
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            // Runs on the UI thread only if the task was not cancelled; a cancelled task never
            // reaches this, so the notice then stays.
            hideAccuracyMessage();
        }
    }
}
