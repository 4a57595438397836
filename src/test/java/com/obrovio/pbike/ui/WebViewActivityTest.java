/*
 * Checks the screens that open web pages and two plain screens. page() builds WebViewActivity from
 * an intent another screen started and returns the action bar title and the URL its WebView last
 * loaded, read through the Robolectric shadow. The tests reach it from the SOS dialog's guide
 * button and from home's FAQ and licence menu items, and also check the SOS dial intent, the
 * configuration title and that the bare SOS screen stays open.
 */
package com.obrovio.pbike.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SOS screen, the web pages it and home's menu open, and the configuration and bare SOS
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Only the home-menu test sets this; in the other tests it stays null.
     */
    private ActivityController<HomeActivity> mHome;

    /**
     * Home leaves the device broadcasts, which outlive the test, once destroyed.
     */
    @After
    public void tearDown() {
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
    }

    /**
     * Opens the screen the intent names and returns its action bar title and loaded URL.
     */
    private static String[] page(Intent intent) {
        // The title and URL are read right after setup, when the page has been loaded from the
        // intent.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return new String[]{page.getSupportActionBar().getTitle().toString(),
                shadowOf((WebView) page.findViewById(R.id.webview_guide)).getLastLoadedUrl()};
    }

    @Test
    public void sosCallsTheEmergencyNumberAndOpensTheGuidePage() {
        SosDialog sos = Robolectric.buildActivity(SosDialog.class).setup().get();

        sos.findViewById(R.id.layout_call).performClick();
        Intent call = shadowOf(sos).getNextStartedActivity();
        // ACTION_DIAL only fills in the dialer, so the test checks the intent without a call being
        // placed.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:112"), call.getData());

        sos.findViewById(R.id.layout_guide).performClick();
        // The guide page is opened from the intent the SOS dialog started when the guide layout
        // was clicked.
        String[] guide = page(shadowOf(sos).getNextStartedActivity());
        assertEquals(sos.getString(R.string.guide_title), guide[0]);
        assertEquals(sos.getString(R.string.webview_guide_url), guide[1]);
    }

    @Test
    public void homeMenuOpensTheFaqAndLicencePages() throws Exception {
        AppFixture.loginNewUser();
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = mHome.get();
        // Runs home's posted work before its menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(home).clickMenuItem(R.id.item_faq);
        // getNextStartedActivity takes the intent off the queue, so the licence click below reads
        // its own intent and not the FAQ one.
        String[] faq = page(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.menu_item_faq), faq[0]);
        assertEquals(home.getString(R.string.webview_faq_url), faq[1]);

        shadowOf(home).clickMenuItem(R.id.item_license);
        String[] licence = page(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.menu_item_license_agreement), licence[0]);
        assertEquals(home.getString(R.string.webview_terms_url), licence[1]);
    }

    @Test
    public void configurationOpensWithItsTitleAndTheBareSosScreenOpens() {
        AppCompatActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals(config.getString(R.string.config_title), config.getSupportActionBar().getTitle().toString());

        // Built with no intent extras, the SOS screen still stays open after setup.
        assertFalse(Robolectric.buildActivity(SosActivity.class).setup().get().isFinishing());
    }
}
