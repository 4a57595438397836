/*
 * Signs a user in with a username and password, or restores a saved session, then opens
 * HomeActivity with the launch extras. On create, the form is built and READ_PHONE_STATE is
 * checked. Only once that permission is held does a background thread initialise Global and try
 * auto-login from stored credentials. A manual login runs in LoginAsyncTask, which encrypts the
 * password, calls the service and stores the credentials. Its result, including a cancelled run,
 * goes through postExecute to either home or an error dialog.
 */
package com.obrovio.pbike.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.util.UIUtil;

import java.io.IOException;

public class LoginActivity extends AppCompatActivity {

    //region Constants

    private final int CODE_REQUEST_PERMISSION_READ_PHONE_STATE = 1;

    //endregion

    //region Variables

    EditText mEditUserName;
    EditText mEditPassword;
    TextView mTextRememberPassword;

    /**
     * Holds the task in flight; postExecute and cancelLogin reset it to null, so a non-null value
     * means a login may be running.
     */
    LoginAsyncTask mLoginTask = null;

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
                case R.id.button_signin:
                    openSignin();
                    break;

                case R.id.button_login:
                    login();
                    break;

                case R.id.text_remember_password:
                    openRecoverPassword();
                    break;
            }
        }
    };

    //endregion

    //region Events

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initScreen();
        // Runs after initScreen because disableForm needs the edit fields already bound.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseLogin();
    }

    //endregion

    //region Private Methods

    private void initScreen() {
        mEditUserName = (EditText) findViewById(R.id.edit_username);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mTextRememberPassword = (TextView) findViewById(R.id.text_remember_password);
        Button buttonSignin = (Button) findViewById(R.id.button_signin);
        Button buttonLogin = (Button) findViewById(R.id.button_login);

        buttonSignin.setOnClickListener(mOnClick);
        buttonLogin.setOnClickListener(mOnClick);
        mTextRememberPassword.setOnClickListener(mOnClick);

        mEditUserName.setOnFocusChangeListener(UIHelper.getLowerCaseTextOnFocusChangeListener());
    }

    private void initAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread, so Global.init and the credential lookup stay off the UI
                // thread. A successful auto-login also calls goToHome from this thread.
                init();
            }
        }).start();
    }

    private void init() {
        Global.init(getApplicationContext());
        checkAutoLogin();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An interrupted request comes back with empty arrays and is left as a denial.
        if (requestCode == CODE_REQUEST_PERMISSION_READ_PHONE_STATE && grantResults.length > 0) {
            String permission = permissions[0];

            // Only the first entry is checked, since exactly one permission is requested. If it is
            // denied, the form stays disabled and neither init nor auto-login runs.
            if (permission.equals(Manifest.permission.READ_PHONE_STATE) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initAsync();
                enableForm();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermissions() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The fields are disabled until onRequestPermissionsResult reports a grant. The login
            // and sign-in buttons stay clickable.
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, CODE_REQUEST_PERMISSION_READ_PHONE_STATE);
            disableForm();
        } else {
            initAsync();
        }
    }

    private void disableForm() {
        mEditUserName.setEnabled(false);
        mEditPassword.setEnabled(false);
    }

    private void enableForm() {
        mEditUserName.setEnabled(true);
        mEditPassword.setEnabled(true);
    }

    private void openSignin() {
        Intent intent = new Intent(this, SigninActivity.class);
        startActivity(intent);
    }

    private void openRecoverPassword() {
        Intent intent = new Intent(this, RecoverPasswordActivity.class);
        startActivity(intent);
    }

    private void login() {
        if (validateForm()) {
            String userName = mEditUserName.getText().toString().trim();
            // Both values are trimmed here, while validateForm checks the raw text. A field
            // holding only spaces passes validation and is sent as an empty string.
            String password = mEditPassword.getText().toString().trim();

            mLoginTask = new LoginAsyncTask();
            mLoginTask.execute(userName, password);
        }
    }

    /**
     * Every argument apart from the username and password is fixed or read from the device and
     * Global. The password passed in is the encrypted form from doInBackground.
     */
    private void login(String username, String password) throws IOException, RestException {
        Global.getServiceManager().login("com.obrovio.pbike",
                Global._DeviceId,
                android.os.Build.MODEL,
                2,
                android.os.Build.VERSION.RELEASE,
                "",
                username,
                password);
    }

    private void onPauseLogin() {
        if (mLoginTask != null && !mLoginTask.isCancelled()) {
            // A soft cancel lets the background call finish. AsyncTask then calls onCancelled
            // instead of onPostExecute, which still runs postExecute with the result.
            mLoginTask.cancel(false);
        }
    }

    private void cancelLogin() {
        if (mLoginTask != null) {
            // Triggered by cancelling the progress dialog. This interrupts the worker and drops
            // the reference at once, and postExecute later clears it again.
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
    }

    private boolean validateForm() {
        if (isEmpty(mEditUserName)) {
            showAlertDialog(getString(R.string.login_empty_field_title), getString(R.string.login_empty_username));
            return false;
        }

        if (isEmpty(mEditPassword)) {
            showAlertDialog(getString(R.string.login_empty_field_title), getString(R.string.login_empty_password));
            return false;
        }

        return true;
    }

    private boolean isEmpty(EditText editText) {
        String text = editText.getText().toString();
        // Only a zero-length field counts as empty; whitespace is not stripped here.
        return text.length() == 0;
    }

    private void showAlertDialog(String title, String message) {
        UIUtil.showAlertDialog(this, title, message, getString(R.string.dialog_ok));
    }

    private void showProgressDialog(String message, DialogInterface.OnCancelListener onCancelListener) {
        UIUtil.showProgressDialog(this, message, onCancelListener);
    }

    private void dismissProgressDialog() {
        UIUtil.dismissProgressDialog();
    }

    private void checkAutoLogin() {
        Credentials credentials = getCredentials();

        // No stored credentials means the user stays on the form. Otherwise the service is given
        // them and the form is skipped.
        if (credentials != null) {
            Global.getServiceManager().setCredentials(credentials);
            goToHome();
        }
    }

    private Credentials getCredentials() {
        return Global.getDatabaseManager(getApplicationContext()).getCredentials();
    }

    private void saveCredentials(String username, String password) {
        Global.getDatabaseManager(getApplicationContext()).insertCredentials(new Credentials(username, password));
    }

    private void goToHome() {
        openHome();
        // Finishing means back from home does not return to the login form.
        finish();
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);

        // The extras that launched login, such as the alarm bundle from IntroActivity, are
        // forwarded unchanged to home.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }

    private void manageError(Exception ex) {
        // Exceptions of any other type show the generic internal error.
        if (ex instanceof IOException) {
            manageError((IOException) ex);
        } else if (ex instanceof RestException) {
            manageError((RestException) ex);
        } else {
            showAlertDialog(getString(R.string.login_internalerror_title), getString(R.string.login_internalerror_message));
        }
    }

    private void manageError(IOException ex) {
        String title = getString(R.string.connectionerror_title);
        String description = getString(R.string.connectionerror_message);

        showAlertDialog(title, description);

        Log.d("SigninActivity", "login - " + ex.getMessage());
    }

    private void manageError(RestException ex) {
        String title = getString(R.string.login_internalerror_title);
        String description = getString(R.string.login_internalerror_message);
        String code = ex.getErrorResponse().getCode();
        String serverMessage = ex.getErrorResponse().getMessage();

        // The generic internal-error text is replaced by the invalid-login text only when the
        // server message contains this phrase.
        if (!TextUtils.isEmpty(serverMessage) && serverMessage.contains("Usuario o contraseña")) {
            description = getString(R.string.login_invalidlogin);
        }

        showAlertDialog(title, description);

        Log.d("SigninActivity", "login - " + code + " - " + serverMessage);
    }

    //endregion

    //region Async Task

    class LoginAsyncTask extends AsyncTask<String, Void, Exception> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.login_login_message), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelLogin();
                }
            });
        }

        @Override
        protected Exception doInBackground(String... params) {
            String username = params[0];
            String password = params[1];

            try {
                // The encrypted password is what is sent to the service and also what is stored. A
                // later auto-login therefore reuses it without encrypting it again.
                String encodePassword = CryptoHelper.encrypt(password);

                login(username, encodePassword);
                // Credentials are saved only after login returns without throwing. Any exception
                // skips the save and becomes the task result.
                saveCredentials(username, encodePassword);
            } catch (Exception e) {
                // The exception is returned instead of thrown, so the UI thread can show the right
                // error in postExecute.
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception ex) {
            postExecute(ex);
        }

        @Override
        protected void onCancelled(Exception ex) {
            // Also reached after cancel(true) or cancel(false), so a cancelled task can still
            // navigate home if the call had already succeeded.
            postExecute(ex);
        }

        private void postExecute(Exception ex) {
            if (ex == null) {
                goToHome();
            } else {
                manageError(ex);
            }

            // The dialog is dismissed whichever branch ran, so it never outlives the task.
            dismissProgressDialog();

            mLoginTask = null;
        }
    }

    //endregion
}
