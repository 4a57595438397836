/*
 * Lets a user reset a forgotten password in two steps. First the user requests a code for a
 * username. Then they turn on the switch that reveals the send section and submit the username,
 * code and new password. Each button click runs form validation and a network check before
 * starting a background thread that calls UserManager. A progress dialog shows while that thread
 * runs, and results and errors are posted back to the UI thread as alert dialogs. A successful
 * renewal closes the screen once its confirmation dialog is dismissed.
 */
package com.obrovio.pbike.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.UserManager;
import com.obrovio.pbike.util.NetworkUtil;
import com.obrovio.pbike.util.UIUtil;

import java.io.IOException;
import java.util.regex.Pattern;

public class RecoverPasswordActivity extends AppCompatActivity {

    /**
     * View references filled in by initScreen; they are null until onCreate has run it, and the
     * listeners depend on that order.
     */
    TextInputEditText mEditUserName;
    TextInputEditText mEditCode;
    TextInputEditText mEditPassword;
    Button mButtonRequest;
    Button mButtonSend;
    View mLayoutSend;

    /**
     * One click listener is shared by both buttons and the question-mark text, and it dispatches
     * on the clicked view's id; any other id is ignored.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_request_code:
                    onClickRequestCode();
                    break;
                case R.id.button_send:
                    onClickSend();
                    break;
                case R.id.text_questionmark_password:
                    showPasswordInfoDialog();
                    break;
            }
        }
    };

    /**
     * The switch state only toggles the send section's visibility; it neither clears nor validates
     * the fields inside it.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            onCheckedChangeCode(isChecked);
        }
    };

    /**
     * One watcher is attached to all three fields, so it cannot tell from its arguments which
     * field changed and uses focus instead.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Typing in the username toggles only the request button. Typing in the code or
            // password enables send only when both are non-empty; the username is left to
            // validateFormSend. A change made while none of these fields has focus updates neither
            // button.
            if( mEditUserName.isFocused() == true ){
                boolean enabled = !TextUtils.isEmpty(mEditUserName.getText().toString());
                mButtonRequest.setEnabled(enabled);
            } else if( mEditCode.isFocused() == true || mEditPassword.isFocused() == true ){
                boolean enabled = !TextUtils.isEmpty(mEditCode.getText().toString()) &&
                        !TextUtils.isEmpty(mEditPassword.getText().toString());
                mButtonSend.setEnabled(enabled);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initScreen, because findViewById searches it.
        setContentView(R.layout.activity_recover_password);
        UIHelper.setActionBar(this, R.string.recover_title);

        initScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemMenu) {

        // The action bar's up arrow finishes the activity, but the event is still passed to the
        // superclass and its result is returned.
        if( itemMenu.getItemId() == android.R.id.home ){
            finish();
        }

        return super.onOptionsItemSelected(itemMenu);
    }

    private void initScreen(){

        // Get views
        mEditUserName = (TextInputEditText) findViewById(R.id.edit_username);
        mEditCode = (TextInputEditText) findViewById(R.id.edit_code);
        mEditPassword = (TextInputEditText) findViewById(R.id.edit_password);
        Switch switchCode = (Switch) findViewById(R.id.switch_code);
        mButtonRequest = (Button) findViewById(R.id.button_request_code);
        mButtonSend = (Button) findViewById(R.id.button_send);
        mLayoutSend = findViewById(R.id.layout_send);
        TextView textPassword = (TextView) findViewById(R.id.text_questionmark_password);

        // Set listeners
        mEditUserName.addTextChangedListener(mTextWatcher);
        mEditCode.addTextChangedListener(mTextWatcher);
        mEditPassword.addTextChangedListener(mTextWatcher);

        switchCode.setOnCheckedChangeListener(mOnCheckedChange);

        mButtonRequest.setOnClickListener(mOnClick);
        mButtonSend.setOnClickListener(mOnClick);

        textPassword.setOnClickListener(mOnClick);

        // Other config
        setLayoutSendVisibility(View.GONE);
    }

    private void onClickRequestCode(){

        // Validation shows its own dialog on failure, so a false result just stops here.
        if( validateFormRequest() == false ){
            return;
        }

        String username = mEditUserName.getText().toString();

        // This is checked on the UI thread before any thread starts, so an offline user gets an
        // alert and never sees a progress dialog.
        if( NetworkUtil.isNetworkAvailable(this) == true ){
            requestPasswordCodeAsync(username);
        } else {
            showAlertDialog(getString(R.string.dialog_alert),
                    getString(R.string.no_internet_connection));
        }
    }

    private void onClickSend(){

        if( validateFormSend() == false ){
            return;
        }

        // Values are read here on the UI thread and passed to the worker thread, which never
        // touches the views.
        String username = mEditUserName.getText().toString();
        String code = mEditCode.getText().toString();
        String password = mEditPassword.getText().toString();

        if( NetworkUtil.isNetworkAvailable(this) == true ) {
            renewPasswordAsync(username, code, password);
        } else {
            showAlertDialog(getString(R.string.dialog_alert),
                    getString(R.string.no_internet_connection));
        }
    }

    private void onCheckedChangeCode(boolean status){

        setLayoutSendVisibility((status == true) ? View.VISIBLE : View.GONE);
    }

    private boolean validateFormRequest(){

        if( isEmpty(mEditUserName) ){
            showAlertDialog(getString(R.string.form_empty_field),
                    getString(R.string.recover_empty_username));
            return false;
        }

        return true;
    }

    /**
     * Checks run in field order and stop at the first failure, so only one dialog appears; for
     * example, an empty code with an empty password reports only the code.
     */
    private boolean validateFormSend(){

        if( isEmpty(mEditUserName) ){
            showAlertDialog(getString(R.string.form_empty_field),
                    getString(R.string.recover_empty_username));
            return false;
        }

        if( isEmpty(mEditCode) ){
            showAlertDialog(getString(R.string.form_empty_field),
                    getString(R.string.recover_empty_code));
            return false;
        }

        if( isEmpty(mEditPassword) ){
            showAlertDialog(getString(R.string.form_empty_field),
                    getString(R.string.recover_empty_password));
            return false;
        }

        // The rule check runs only after the emptiness checks, so an empty password gets the
        // empty-field message rather than the rule message.
        if( validatePassword(mEditPassword) == false ){
            showAlertDialog(getString(R.string.dialog_alert),
                    getString(R.string.recover_invalidpassword_message));
            return false;
        }

        return true;
    }

    private boolean isEmpty(TextInputEditText edit){
        // This counts raw characters, so a field holding only spaces is not empty here, although
        // validatePassword trims it.
        return (edit.getText().toString().length() == 0);
    }

    private boolean validatePassword(EditText edit) {
        // Surrounding spaces are trimmed before matching. The lookaheads require at least one
        // digit, one lowercase and one uppercase ASCII letter, plus a length of 8 or more.
        // "Abcdefg1" passes, "abcdefg1" fails for lack of an uppercase letter, and " Abcde1 "
        // fails because trimming leaves 6 characters.
        String value = edit.getText().toString().trim();
        return Pattern.compile("^(?=(.*\\d){1})(?=.*[a-z])(?=.*[A-Z]).{8,}$")
                .matcher(value).find();
    }

    private void setLayoutSendVisibility(int visibility){

        mLayoutSend.setVisibility(visibility);
    }

    private void requestPasswordCodeAsync(final String user){

        // The progress dialog is shown on the UI thread before the worker starts, and the worker's
        // last posted task dismisses it.
        showProgressDialog(getString(R.string.recover_request_code_progress));

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // This blocking call runs off the UI thread; any exception it throws skips the
                    // success dialog.
                    requestPasswordCode(user);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertDialog(getString(R.string.dialog_alert),
                                    getString(R.string.recover_code_sent));
                        }
                    });

                } catch (Exception ex){
                    // This runs on the worker thread; showAsyncError posts its own dialog to the
                    // UI thread.
                    showAsyncError(ex, getString(R.string.recover_code_sent_error));
                }

                // This is posted after either outcome, so the progress dialog is always dismissed;
                // on success it is queued after the success alert.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * Network and REST errors propagate to the caller unhandled, so the worker's catch chooses the
     * message shown.
     */
    private void requestPasswordCode(String username) throws IOException, RestException {

        UserManager.getInstance(this).requestPasswordCode(username);
    }

    private void renewPasswordAsync(final String user, final String code, final String password){

        showProgressDialog(getString(R.string.recover_renew_password_progress));

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    renewPassword(user, code, password);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Finishing only on dismiss lets the user read the confirmation before
                            // the screen closes.
                            showAlertDialog(getString(R.string.dialog_alert),
                                    getString(R.string.recover_password_renewed),
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            finish();
                                        }
                                    });
                        }
                    });

                } catch (Exception ex){
                    showAsyncError(ex, getString(R.string.recover_password_renewed_error));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
            }
        }).start();
    }

    private void renewPassword(String username, String code, String password) throws IOException, RestException {

        UserManager.getInstance(this).renewPassword(username, code, password);
    }

    /**
     * REST errors go to the overload that maps server codes; every other exception shows the
     * default message it was given.
     */
    private void showAsyncError(Exception ex, final String message){

        if( ex instanceof RestException ){
            showAsyncError((RestException) ex, message);
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(getString(R.string.dialog_alert),
                            message);
                }
            });
        }
    }

    private void showAsyncError(RestException ex, String message){

        // Two known server error codes replace the default message with a specific one, and any
        // other code keeps the message passed in. The final value is copied into a final local so
        // the posted Runnable can capture it.
        if( ex.getErrorResponse().getMessage().equals("UserNotExists") ){
            message = getString(R.string.error_user_not_exists);
        } else if( ex.getErrorResponse().getMessage().equals("UserRenewPassCodeNotMatch") ){
            message = getString(R.string.error_invalid_code);
        }

        final String errorMessage = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog(getString(R.string.dialog_alert),
                        errorMessage);
            }
        });
    }

    /**
     * Reuses the sign-in password rule text as help for the new-password field.
     */
    private void showPasswordInfoDialog(){

        showAlertDialog(getString(R.string.signin_password),
                getString(R.string.signin_invalidpassword_message));
    }

    private void showProgressDialog(String message){
        UIUtil.showProgressDialog(this, message);
    }

    private void dismissProgressDialog(){
        UIUtil.dismissProgressDialog();
    }

    /**
     * OK only dismisses the dialog; no further action follows.
     */
    private void showAlertDialog(String title, String message){
        UIUtil.showAlertDialog(this,
                title, message,
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Same dialog with a dismiss listener, used when code must run after the user closes it.
     */
    private void showAlertDialog(String title, String message, DialogInterface.OnDismissListener listener){
        UIUtil.showAlertDialog(this,
                title, message,
                getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, listener);
    }
}
