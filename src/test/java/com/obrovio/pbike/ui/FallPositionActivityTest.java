/*
 * Sets up two users: the other user's phone creates a linked bike and reports its position, while
 * this user is logged in locally. The test then follows the fall alarm to the position screen and
 * changes the reported accuracy from the other phone. The screen keeps asking for the position
 * until a report is accurate enough; the test waits for that stop and checks that the marker and
 * circle moved to the new position.
 */
package com.obrovio.pbike.ui;

import android.content.Intent;
import android.view.View;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.bike.UserBike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another user's fall position, polled from the backend stand-in until it is accurate enough.
 */
@RunWith(RobolectricTestRunner.class)
public class FallPositionActivityTest {
    private String mOtherLogin;
    private ServiceManager mOther;
    private UserBike mOtherBike;

    /**
     * The other user's bike, on another phone, has reported a position 35 m wide.
     */
    @Before
    public void setUp() throws Exception {
        // The other login is created first, and then this phone logs in as a new user, so the test
        // runs as someone other than the bike's owner.
        mOtherLogin = AppFixture.newUser();
        AppFixture.loginNewUser();
        // A second service manager acts as the other user's phone, sending requests under that
        // login.
        mOther = AppFixture.otherPhone(mOtherLogin);
        mOtherBike = mOther.createUserBike("Azul", null, null, "26", "Road", 1, "8934071100000000002", "C0:FF:EE:00:00:02");
        // 35 is the accuracy in metres; the screen draws it as the circle's radius and treats it
        // as too coarse.
        mOther.setDevicePosition(mOtherBike.getUserPBikeId(), 40.4, -3.7, 600, 0, 35, 5);
    }

    @After
    public void tearDown() throws Exception {
        // The bike is deleted through the other phone, which owns it; this frees its PBike.
        mOther.deleteUserBike(mOtherBike.getId());
    }

    @Test
    public void fallPositionIsPolledUntilAccurateEnough() throws Exception {
        // The alarm screen of the other user's fall opens it.
        UIHelper.showFallAlarmDialog(RuntimeEnvironment.getApplication(), mOtherLogin, -1, mOtherBike.getUserPBikeId(), 9, "2026-01-01T00:00:00");
        AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The alarm's action button opens the fall position screen for the bike in the alarm.
        dialog.findViewById(R.id.button_action).performClick();
        Intent intent = shadowOf(dialog).getNextStartedActivity();
        assertEquals(FallPositionActivity.class.getName(), intent.getComponent().getClassName());
        FallPositionActivity activity = Robolectric.buildActivity(FallPositionActivity.class, intent).setup().get();

        AppFixture.waitFor(() -> activity.mMarker != null);
        assertEquals(40.4, activity.mMarker.getPosition().latitude, 1e-6);
        assertEquals(mOtherLogin, activity.mMarker.getTitle());
        assertEquals(35, activity.mCircle.getRadius(), 1e-6);
        // The message stays visible while the accuracy is too coarse.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_accuracy_message).getVisibility());

        // The next report is 8 m wide, which is accurate enough to end the polling.
        mOther.setDevicePosition(mOtherBike.getUserPBikeId(), 40.41, -3.71, 600, 0, 8, 5);
        // The screen asks every ten seconds and stops at an accurate fix.
        AppFixture.waitFor(() -> activity.mLayoutAccuracyMessage.getVisibility() == View.GONE);
        assertEquals(40.41, activity.mMarker.getPosition().latitude, 1e-6);
        assertEquals(8, activity.mCircle.getRadius(), 1e-6);
        // The existing marker is moved, not duplicated.
        assertEquals(1, activity.mMap.getMarkers().size());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_accuracy_message).getVisibility());
    }
}
