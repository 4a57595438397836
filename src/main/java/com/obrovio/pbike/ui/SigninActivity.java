/*
 * Creates a new account and then returns to the login screen. The form takes the fields of
 * ServiceManager.createUser except the photo. The first name, last name, email, password and phone
 * are required, and the password must follow the sign-in rule. SigninAsyncTask encrypts the
 * password as the login does and creates the account. On success, a dialog confirms it and closes
 * the screen when dismissed. The email is the username used to log in.
 */
package com.obrovio.pbike.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.util.ServiceUtil;
import com.obrovio.pbike.util.UIUtil;

import java.io.IOException;
import java.util.regex.Pattern;

public class SigninActivity extends AppCompatActivity {

    //region Variables

    EditText mEditFirstName;
    EditText mEditLastName;
    EditText mEditEmail;
    EditText mEditPassword;
    EditText mEditPhone;
    EditText mEditContactPhone;
    EditText mEditIdentityCard;
    EditText mEditBirthDate;
    EditText mEditCountry;

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.button_signin) {
                signin();
            }
        }
    };

    //endregion

    //region Events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        UIHelper.setActionBar(this, R.string.login_signin);

        initScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Private Methods

    private void initScreen() {
        mEditFirstName = (EditText) findViewById(R.id.edit_first_name);
        mEditLastName = (EditText) findViewById(R.id.edit_last_name);
        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mEditPhone = (EditText) findViewById(R.id.edit_phone);
        mEditContactPhone = (EditText) findViewById(R.id.edit_contact_phone);
        mEditIdentityCard = (EditText) findViewById(R.id.edit_identity_card);
        mEditBirthDate = (EditText) findViewById(R.id.edit_birth_date);
        mEditCountry = (EditText) findViewById(R.id.edit_country);
        Button buttonSignin = (Button) findViewById(R.id.button_signin);

        buttonSignin.setOnClickListener(mOnClick);

        // The email is the username, which the login form turns to lower case in the same way.
        mEditEmail.setOnFocusChangeListener(UIHelper.getLowerCaseTextOnFocusChangeListener());
    }

    private void signin() {
        if (validateForm()) {
            // The values go to the task in the order of ServiceManager.createUser.
            new SigninAsyncTask().execute(getText(mEditFirstName),
                    getText(mEditLastName),
                    getText(mEditEmail),
                    getText(mEditPassword),
                    getText(mEditPhone),
                    getText(mEditContactPhone),
                    getText(mEditIdentityCard),
                    getText(mEditBirthDate),
                    getText(mEditCountry));
        }
    }

    private String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Checks the required fields in form order and stops at the first failure, so only one dialog
     * appears.
     */
    private boolean validateForm() {
        if (isEmpty(mEditFirstName)) {
            showAlertDialog(getString(R.string.form_empty_field), getString(R.string.signin_empty_first_name));
            return false;
        }

        if (isEmpty(mEditLastName)) {
            showAlertDialog(getString(R.string.form_empty_field), getString(R.string.signin_empty_last_name));
            return false;
        }

        if (isEmpty(mEditEmail)) {
            showAlertDialog(getString(R.string.form_empty_field), getString(R.string.signin_empty_email));
            return false;
        }

        if (isEmpty(mEditPassword)) {
            showAlertDialog(getString(R.string.form_empty_field), getString(R.string.signin_empty_password));
            return false;
        }

        if (!validatePassword(mEditPassword)) {
            showAlertDialog(getString(R.string.signin_password), getString(R.string.signin_invalidpassword_message));
            return false;
        }

        if (isEmpty(mEditPhone)) {
            showAlertDialog(getString(R.string.form_empty_field), getString(R.string.signin_empty_phone));
            return false;
        }

        return true;
    }

    private boolean isEmpty(EditText editText) {
        return getText(editText).length() == 0;
    }

    /**
     * The rule that signin_invalidpassword_message states: at least 8 characters with a digit, a
     * lowercase and an uppercase letter, as the new password of RecoverPasswordActivity.
     */
    private boolean validatePassword(EditText editText) {
        return Pattern.compile("^(?=(.*\\d){1})(?=.*[a-z])(?=.*[A-Z]).{8,}$")
                .matcher(getText(editText)).find();
    }

    private void showAlertDialog(String title, String message) {
        UIUtil.showAlertDialog(this, title, message, getString(R.string.dialog_ok));
    }

    private void showProgressDialog(String message) {
        UIUtil.showProgressDialog(this, message);
    }

    private void dismissProgressDialog() {
        UIUtil.dismissProgressDialog();
    }

    /**
     * Confirms the new account and goes back to the login once the dialog is dismissed.
     */
    private void showAccountCreated() {
        UIUtil.showAlertDialog(this, getString(R.string.signin_created_title),
                getString(R.string.signin_created_message),
                getString(R.string.dialog_ok),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    private void manageError(Exception ex) {
        if (ex instanceof IOException) {
            manageError((IOException) ex);
        } else if (ex instanceof RestException) {
            manageError((RestException) ex);
        }
    }

    private void manageError(IOException ex) {
        showAlertDialog(getString(R.string.connectionerror_title), getString(R.string.connectionerror_message));

        Log.d("SigninActivity", "signin - " + ex.getMessage());
    }

    private void manageError(RestException ex) {
        String message = ex.getErrorResponse().getMessage();
        String description;

        // An account with this email already exists; other keys get the shared error texts.
        if ("UserAlreadyExists".equals(message)) {
            description = getString(R.string.signin_user_exists);
        } else {
            description = ServiceUtil.getErrorMessage(this, ex, getString(R.string.signin_internalerror_message));
        }

        showAlertDialog(getString(R.string.error), description);

        Log.d("SigninActivity", "signin - " + ex.getErrorResponse().getCode() + " - " + message);
    }

    //endregion

    //region Async Task

    class SigninAsyncTask extends AsyncTask<String, Void, Exception> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.signin_progress));
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                // The password is sent encrypted, in the form that the login sends and stores.
                Global.getServiceManager().createUser(params[0], params[1], params[2],
                        CryptoHelper.encrypt(params[3]), params[4], params[5], params[6], params[7],
                        null, params[8]);
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            dismissProgressDialog();

            if (ex == null) {
                showAccountCreated();
            } else {
                manageError(ex);
            }
        }
    }

    //endregion
}
