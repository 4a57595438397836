/*
 * Shows a five-page swipe introduction, then hands control to LoginActivity. onCreate reads the
 * launch extras and may jump straight to login if the intro was already dismissed. It then wires
 * the pager, whose page changes update the indicator dots and the discard button label. Dismissing
 * stores a preference flag so later launches skip the intro. Alarm-related extras are passed on to
 * login.
 */
package com.obrovio.pbike.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.PreferenceHelper;
import com.obrovio.pbike.ui.adapter.IntroPagerAdapter;

public class IntroActivity extends AppCompatActivity {

    //region Constants

    public static String EXTRA_VIEW_ON_DEMAND = "viewOnDemand";

    //endregion

    //region Variables

    boolean mIsViewOnDemand = false;
    /**
     * Set only from the launch extras, so when it is true those extras exist and
     * getAlarmFiredBundle can read them.
     */
    boolean mIsAlarmFired = false;

    /**
     * Bound in initScreen; changeButtonText relies on it, so page callbacks must not arrive before
     * initScreen has run.
     */
    Button mButtonDiscard;

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Selecting page 2 (index 2) lights the third dot and leaves the button text unchanged;
        // only index 4 changes it.
        @Override
        public void onPageSelected(int position) {
            enableCircle(position);
            changeButtonText(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // Only the discard button uses this listener, and it is attached only when the intro
            // is not opened on demand.
            if (id == R.id.button_discard) {
                // The flag is stored before navigating so that checkIntro skips the intro on every
                // later launch.
                PreferenceHelper.setIntroValue(getApplicationContext(), true);
                openLogin();
            }
        }
    };

    //endregion

    //region Events

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Must run before checkIntro and initScreen, because both branch on the flags it sets.
        loadData();
        // Even when this opens login and finishes the activity, onCreate goes on into initScreen
        // for the closing instance.
        checkIntro();
        initScreen();
    }

    //endregion

    //region Private Methods

    private void loadData() {
        // A launch with no extras leaves both flags false, so the intro behaves as a first-run
        // screen.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mIsViewOnDemand = bundle.getBoolean(EXTRA_VIEW_ON_DEMAND, false);
            mIsAlarmFired = bundle.getBoolean("onAlarmFired", false);
        }
    }

    private void checkIntro() {
        // An on-demand view always shows the intro, even after it has been dismissed before.
        if (!mIsViewOnDemand) {
            if (PreferenceHelper.getIntroValue(getApplicationContext())) {
                openLogin();
            }
        }
    }

    private void initScreen() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_intro);
        mButtonDiscard = (Button) findViewById(R.id.button_discard);

        initPagerAdapter(viewPager);

        if (!mIsViewOnDemand) {
            mButtonDiscard.setOnClickListener(mOnClick);
        } else {
            // On demand there is no way forward from the button, so it is hidden and the user
            // leaves with back navigation.
            mButtonDiscard.setVisibility(View.GONE);
        }
    }

    private void initPagerAdapter(ViewPager viewPager) {
        viewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);

        // The alarm details are copied key by key into a fresh bundle rather than passing on all
        // the original extras.
        if (mIsAlarmFired) {
            intent.putExtras(getAlarmFiredBundle());
        }

        startActivity(intent);
        // The intro is finished so that back from login does not return here.
        finish();
    }

    private Bundle getAlarmFiredBundle() {
        // Non-null here, because this is reached only when mIsAlarmFired was read from these same
        // extras.
        Bundle extras = getIntent().getExtras();

        Bundle bundle = new Bundle();
        bundle.putBoolean("onAlarmFired", true);
        bundle.putString("alarmTypeId", extras.getString("alarmTypeId"));
        bundle.putInt("userPBikeId", extras.getInt("userPBikeId"));
        bundle.putString("userId", extras.getString("userId"));
        bundle.putInt("notificationId", extras.getInt("notificationId"));
        bundle.putString("notificationCreationDate", extras.getString("notificationCreationDate"));

        return bundle;
    }

    private void enableCircle(int index) {
        // The ids are in page order, so dot i matches pager position i; five entries match the
        // five intro pages.
        int[] ids = new int[] { R.id.image_pager_circle1, R.id.image_pager_circle2, R.id.image_pager_circle3, R.id.image_pager_circle4, R.id.image_pager_circle5 };
        ImageView[] imageViews = new ImageView[ids.length];

        for (int i = 0; i < ids.length; i++) {
            imageViews[i] = (ImageView) findViewById(ids[i]);

            if (i == index) {
                imageViews[i].setImageResource(R.drawable.ic_pager_circle_on);
            } else {
                imageViews[i].setImageResource(R.drawable.ic_pager_circle_off);
            }
        }
    }

    private void changeButtonText(int position) {
        // With five pages, only the last position (4) passes this test. The text is set once and
        // is not restored when paging back.
        if (position > 3) {
            mButtonDiscard.setText(getString(R.string.intro_start));
        }
    }

    //endregion
}
