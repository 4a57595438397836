/*
 * Checks IntroActivity's first-run flag, which PreferenceHelper stores. With the flag cleared, the
 * pager runs to its last page, whose button stores the flag and starts LoginActivity. A new
 * IntroActivity then forwards to LoginActivity at once. When opened with EXTRA_VIEW_ON_DEMAND, the
 * screen hides the button and stays open even though the flag is set.
 */
package com.obrovio.pbike.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void lastPageStartsLoginAndLaterLaunchesSkipTheIntro() {
        // Clears the flag an earlier test may have left, so the intro shows its pages.
        PreferenceHelper.removeIntroValue(RuntimeEnvironment.getApplication());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewpager_intro);
        Button button = intro.findViewById(R.id.button_discard);

        // Index 4 is the fifth and last page: its dot is on, the first dot is off and the button
        // shows the start text.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_pager_circle_on, shadowOf(((ImageView) intro.findViewById(R.id.image_pager_circle5)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_pager_circle_off, shadowOf(((ImageView) intro.findViewById(R.id.image_pager_circle1)).getDrawable()).getCreatedFromResId());
        assertEquals(intro.getString(R.string.intro_start), button.getText().toString());

        button.performClick();
        // The click stores the flag, starts login and finishes the intro.
        assertTrue(PreferenceHelper.getIntroValue(intro));
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // A second launch sees the stored flag and forwards to login without staying.
        IntroActivity next = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void onDemandHidesTheButtonAndStays() {
        // The flag is set as after a finished intro, so only the extra keeps the screen open.
        PreferenceHelper.setIntroValue(RuntimeEnvironment.getApplication(), true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra(IntroActivity.EXTRA_VIEW_ON_DEMAND, true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();

        assertEquals(View.GONE, intro.findViewById(R.id.button_discard).getVisibility());
        assertFalse(intro.isFinishing());
    }
}
