/*
 * Opens RecoverPasswordActivity through LoginActivity's link and drives its two steps: a code
 * requested by username, then, with the code switch on, that code sent with a new password. Each
 * click's result is read from the latest dialog through AppFixture.dialogMessage. The success test
 * then logs in through ServiceManager to prove the backend took the new password and dropped the
 * old one; the other test walks each error message in turn.
 */
package com.obrovio.pbike.ui;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Password recovery from the login screen against the backend stand-in: the code request, the
 * renewal, and their error messages.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordActivityTest {

    /**
     * Opens the recovery screen with the login screen's link.
     */
    private static RecoverPasswordActivity openRecover() throws Exception {
        LoginActivity login = AppFixture.openLogin();
        login.findViewById(R.id.text_remember_password).performClick();
        // The intent the link started is handed on, so the screen opens with whatever the login
        // screen put in it.
        return Robolectric.buildActivity(RecoverPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Types into the field as the user does, with the focus on it, which the screen's watcher needs.
     */
    private static void type(RecoverPasswordActivity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    private static String click(RecoverPasswordActivity activity, int id) throws Exception {
        View button = activity.findViewById(id);
        // Fails at once if the screen left the button disabled, so no message is checked after a
        // click a user could not make.
        assertTrue(button.isEnabled());
        button.performClick();
        return AppFixture.dialogMessage();
    }

    private static void login(String user, String password) throws Exception {
        // This is the login the app makes, with the password encrypted by CryptoHelper; the
        // backend refusing it surfaces as RestException.
        Global.getServiceManager().login("com.obrovio.pbike", Global._DeviceId, "model", 2, "15", "", user, CryptoHelper.encrypt(password));
    }

    @Test
    public void aRequestedCodeSetsTheNewPasswordWhichThenLogsInInsteadOfTheOld() throws Exception {
        String user = AppFixture.newUser();
        RecoverPasswordActivity activity = openRecover();

        type(activity, R.id.edit_username, user);
        assertEquals(activity.getString(R.string.recover_code_sent), click(activity, R.id.button_request_code));
        ((Switch) activity.findViewById(R.id.switch_code)).setChecked(true);
        // With the code switch on, the code and password section is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_send).getVisibility());
        type(activity, R.id.edit_code, BackendStub.start().getPasswordCode(user));
        type(activity, R.id.edit_password, "Newpass123");
        assertEquals(activity.getString(R.string.recover_password_renewed), click(activity, R.id.button_send));
        // The screen is expected to finish only once the success dialog is gone.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppFixture.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());

        login(user, "Newpass123");
        try {
            login(user, AppFixture.PASSWORD);
            fail("the old password still logs in");
        } catch (RestException expected) {
        }
    }

    @Test
    public void anEmptyFieldAnUnknownUserOrAWrongCodeShowsItsMessage() throws Exception {
        String user = AppFixture.newUser();
        RecoverPasswordActivity activity = openRecover();

        assertEquals(activity.getString(R.string.recover_empty_username), click(activity, R.id.button_request_code));
        // Prefixing the new login makes a name this test never registered.
        type(activity, R.id.edit_username, "nobody" + user);
        assertEquals(activity.getString(R.string.error_user_not_exists), click(activity, R.id.button_request_code));
        type(activity, R.id.edit_username, user);
        // The real user's request is made before the send step's checks below.
        click(activity, R.id.button_request_code);

        ((Switch) activity.findViewById(R.id.switch_code)).setChecked(true);
        assertEquals(activity.getString(R.string.recover_empty_code), click(activity, R.id.button_send));
        // A leading 0 gives a code other than the issued one; the password, first all lowercase
        // and then with its capital, is checked before the code, so the invalid-code message
        // appears only after the password is valid.
        type(activity, R.id.edit_code, "0" + BackendStub.start().getPasswordCode(user));
        type(activity, R.id.edit_password, "newpass123");
        assertEquals(activity.getString(R.string.recover_invalidpassword_message), click(activity, R.id.button_send));
        type(activity, R.id.edit_password, "Newpass123");
        assertEquals(activity.getString(R.string.error_invalid_code), click(activity, R.id.button_send));
    }
}
