/*
 * Checks how StravaActivity uploads a bike's saved GPX activities to StravaStub, started in each
 * test with a client id and secret and stopped in stopStrava. saveActivity writes a GPX file and a
 * PBikeActivity row, where activityId 0 marks it unsent. authorise opens the screen and completes
 * the login by handing its WebView client the redirect the stub returns. The tests then check the
 * id stored on each row and the message dialog, whose dismissal must finish the screen.
 */
package com.obrovio.pbike.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obrovio.pbike.BuildConfig;
import com.obrovio.pbike.R;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.manager.DatabaseManager;
import com.obrovio.pbike.model.activity.PBikeActivity;
import com.obrovio.pbike.stub.StravaStub;
import com.obrovio.pbike.util.gpx.GPXBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StravaActivityTest {
    /**
     * Every saved activity uses this bike, so getActivitiesByBikeId returns each of them.
     */
    private static final int BIKE_ID = 5;

    private StravaStub mStrava;

    @After
    public void stopStrava() {
        if (mStrava != null) {
            mStrava.stop();
        }
    }

    @Test
    public void unsentActivityIsUploadedAndMarkedSent() throws Exception {
        mStrava = StravaStub.start(BuildConfig.StravaClientId, BuildConfig.StravaClientSecret);
        // activityId 0 leaves route 3 unsent; route 4 already has 77 and must keep it, so only
        // route 3 is uploaded.
        DatabaseManager db = saveActivity(3, 0);
        saveActivity(4, 77);

        StravaActivity strava = authorise();

        PBikeActivity[] activities = db.getActivitiesByBikeId(BIKE_ID);
        assertTrue(activities[0].getActivityId() > 0);
        assertEquals(77, (int) activities[1].getActivityId());
        assertMessage(strava, R.string.strava_sent);
    }

    @Test
    public void refusedAuthorisationAndNothingToSendShowTheirMessages() throws Exception {
        // With a client id and secret other than the app's, the stub refuses authorisation and
        // nothing is uploaded.
        mStrava = StravaStub.start(BuildConfig.StravaClientId + 1, "other secret");
        DatabaseManager db = saveActivity(3, 0);

        StravaActivity strava = authorise();

        assertEquals(0, (int) db.getActivitiesByBikeId(BIKE_ID)[0].getActivityId());
        assertMessage(strava, R.string.strava_refused);

        // Saving route 3 again with id 9 replaces the unsent row, so a fresh screen finds nothing
        // to send.
        saveActivity(3, 9);
        assertMessage(open(), R.string.strava_none);
    }

    /**
     * Saves a route of the bike as TransferDialog does, with its GPX file.
     */
    private DatabaseManager saveActivity(int route, int activityId) throws Exception {
        GPXBuilder gpx = new GPXBuilder().setMetadata("2024-05-01T10:00:00Z").setLink("tracks.example", "PBike").setTrack("Pbike route", "ride");
        gpx.addTrackPoint(40.4, -3.7, 650, "2024-05-01T10:00:00Z");
        PBikeActivity activity = new PBikeActivity();
        activity.setId(route);
        activity.setBikeId(BIKE_ID);
        activity.setCreationDate(new Date());
        activity.setActivityId(activityId);
        // The file is named bike id, underscore, route: 5_3.gpx for route 3.
        activity.setFilePath(gpx.buildFile(FileHelper.getGPXDir(RuntimeEnvironment.getApplication()), BIKE_ID + "_" + route + ".gpx").getAbsolutePath());
        DatabaseManager db = Global.getDatabaseManager(RuntimeEnvironment.getApplication());
        db.insertActivity(activity);
        return db;
    }

    private StravaActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StravaActivity.class).putExtra("bikeId", BIKE_ID);
        return Robolectric.buildActivity(StravaActivity.class, intent).setup().get();
    }

    /**
     * Opens the screen and hands its WebView client the redirect that the stand-in answers to the
     * authorize page it loads (a WebView loads nothing here); the upload then runs at once.
     */
    private StravaActivity authorise() throws Exception {
        StravaActivity strava = open();
        WebView webView = strava.findViewById(R.id.webview_strava);
        // The authorize URL the screen loaded is fetched with redirects off, so its Location
        // header is read rather than followed.
        Request authorize = new Request.Builder().url(shadowOf(webView).getLastLoadedUrl()).build();
        String redirect;
        try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(authorize).execute()) {
            redirect = response.header("Location");
        }
        // AsyncTask work now runs on the calling thread, so the upload has finished by the idle
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A result of true means the screen's client handled the redirect itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        shadowOf(Looper.getMainLooper()).idle();
        return strava;
    }

    private static void assertMessage(StravaActivity strava, int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(strava.getString(messageId), shadowOf(dialog).getMessage().toString());
        // Dismissing the dialog must finish the screen; idling first runs what the dismissal
        // queued.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(strava.isFinishing());
    }
}
