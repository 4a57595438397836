/*
 * Opens SigninActivity through LoginActivity's sign-up button, fills its fields with setText and
 * reads each outcome from the latest dialog. One test registers a fresh address and proves it by
 * logging in through ServiceManager. The other presses the button with one more field filled each
 * time, so each message names what the form rejects next, and it ends on an email already
 * registered.
 */
package com.obrovio.pbike.ui;

import android.widget.TextView;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up from the login screen against the backend stand-in, and the form's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

    /**
     * Opens the sign-up screen with the login screen's button.
     */
    private static SigninActivity openSignin() throws Exception {
        LoginActivity login = AppFixture.openLogin();
        login.findViewById(R.id.button_signin).performClick();
        return Robolectric.buildActivity(SigninActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void type(SigninActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpCreatesAnAccountThatLogsIn() throws Exception {
        SigninActivity activity = openSignin();
        // nanoTime gives an address that differs on each run, so it is not already registered.
        String email = "new" + System.nanoTime() + "@example.com";
        type(activity, R.id.edit_first_name, "Ana");
        type(activity, R.id.edit_last_name, "Ruiz");
        type(activity, R.id.edit_email, email);
        type(activity, R.id.edit_password, AppFixture.PASSWORD);
        type(activity, R.id.edit_phone, "600000000");

        activity.findViewById(R.id.button_signin).performClick();
        assertEquals(activity.getString(R.string.signin_created_message), AppFixture.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppFixture.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());

        // Throws if the backend refuses the login, so getting past it proves the new account works
        // with that password.
        Global.getServiceManager().login("com.obrovio.pbike", Global._DeviceId, "model", 2, "15", "", email, CryptoHelper.encrypt(AppFixture.PASSWORD));
    }

    @Test
    public void eachRequiredFieldLeftEmptyOrAWeakPasswordOrATakenEmailShowsItsMessage() throws Exception {
        SigninActivity activity = openSignin();
        // edit_password appears twice: first with a password that fails the strength rule, then
        // with AppFixture.PASSWORD.
        int[] fields = {R.id.edit_first_name, R.id.edit_last_name, R.id.edit_email, R.id.edit_password, R.id.edit_password, R.id.edit_phone};
        String[] values = {"Ana", "Ruiz", AppFixture.newUser(), "secret123", AppFixture.PASSWORD, "600000000"};
        int[] messages = {R.string.signin_empty_first_name, R.string.signin_empty_last_name, R.string.signin_empty_email,
                R.string.signin_empty_password, R.string.signin_invalidpassword_message, R.string.signin_empty_phone};

        for (int i = 0; i < fields.length; i++) {
            // Clicking before typing means message i is for field i still empty, except at i = 4,
            // where it rejects the weak password typed on the pass before.
            activity.findViewById(R.id.button_signin).performClick();
            assertEquals(activity.getString(messages[i]), AppFixture.dialogMessage());
            type(activity, fields[i], values[i]);
        }
        activity.findViewById(R.id.button_signin).performClick();
        // The email came from AppFixture.newUser, an existing account, so a complete form ends on
        // the taken-email message.
        assertEquals(activity.getString(R.string.signin_user_exists), AppFixture.dialogMessage());
    }
}
