/*
 * Tests LoginActivity against BackendStub: a login, the auto-login of a later launch, the progress
 * dialog after a rotation, and each failure message. Some tests clear Global's private static
 * field mServiceMgr through reflection, as a fresh process would. newProcess keeps the old
 * ServiceManager in mServiceManager, and tearDown writes it back after calling BackendStub.start()
 * again. login() fills and submits the form, and results are read from the started activity, the
 * stored credentials and the latest dialog.
 */
package com.obrovio.pbike.ui;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.gcm.RegistrationIntentService;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.stub.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen against the backend stand-in: the login, the auto-login of the next launch
 * with the push token that home then registers, and the message of each failure.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set only by newProcess. When it is null, tearDown leaves Global's field as it is.
     */
    private ServiceManager mServiceManager;

    /**
     * Gives Global back the ServiceManager that a test dropped, and the stand-in's URL.
     */
    @After
    public void tearDown() throws Exception {
        // Calling start again makes the URL property, which the failure test points elsewhere,
        // lead back to BackendStub.
        BackendStub.start();
        if (mServiceManager != null) {
            serviceManagerField().set(null, mServiceManager);
        }
    }

    private static Field serviceManagerField() throws Exception {
        // mServiceMgr is static, so callers pass null as the instance to get and set.
        Field field = Global.class.getDeclaredField("mServiceMgr");
        field.setAccessible(true);
        return field;
    }

    /**
     * Drops Global's ServiceManager, as a new process starts without one; Global builds the next
     * one with the URL property.
     */
    private void newProcess() throws Exception {
        mServiceManager = (ServiceManager) serviceManagerField().get(null);
        serviceManagerField().set(null, null);
    }

    private static void login(LoginActivity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.edit_username)).setText(user);
        ((TextView) activity.findViewById(R.id.edit_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void loginAfterThePermissionIsGrantedKeepsTheCredentialsAndOpensHomeWithTheLaunchExtras() throws Exception {
        // The user exists on BackendStub but is not logged in.
        String user = AppFixture.newUser();
        Intent launch = new Intent(mApp, LoginActivity.class).putExtra("onAlarmFired", true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        EditText userName = activity.findViewById(R.id.edit_username);
        // The form stays disabled until READ_PHONE_STATE is granted.
        assertFalse(userName.isEnabled());
        // An interrupted request answers with empty arrays.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(userName.isEnabled());

        // The permission is granted in the shadow application first, so any check of it agrees
        // with the result delivered next.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(userName.isEnabled());
        login(activity, user, AppFixture.PASSWORD);
        AppFixture.waitFor(activity::isFinishing);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The launch extras pass through to home, and the login is kept in the database.
        assertTrue(home.getBooleanExtra("onAlarmFired", false));
        assertEquals(user, Global.getDatabaseManager(mApp).getCredentials().getLogin());
    }

    @Test
    public void nextLaunchSkipsTheFormAndHomeLoadsWithTheKeptCredentials() throws Exception {
        String user = AppFixture.loginNewUser();
        Global.getServiceManager().createUserBike("Roja", null, null, "26", "Mountain", 1, null, null);
        // The user has logged in and owns a bike; Global's ServiceManager is then dropped.
        newProcess();

        // The screen opened by openLogin logs in with the kept credentials and finishes without
        // the form being used.
        LoginActivity activity = AppFixture.openLogin();
        AppFixture.waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Home is built from the intent that login started.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AppFixture.waitFor(() -> home.findViewById(R.id.text_name) != null);

        assertEquals("Roja", ((TextView) home.findViewById(R.id.text_name)).getText().toString());

        // Home registers the phone's push token for the user.
        Intent registration = shadowOf(mApp).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Robolectric only records the start, so the service is created and run here, then awaited
        // until it stops itself.
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1).get();
        AppFixture.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The token read through the same InstanceID call must equal the token BackendStub
        // recorded for the user.
        String token = InstanceID.getInstance(mApp).getToken(Global.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, BackendStub.start().getPushToken(user));
    }

    /**
     * The phone turns while the login waits for the stand-in (which answers nothing while held),
     * and the login tapped again shows its progress on the new screen.
     */
    @Test
    public void aLoginAfterThePhoneTurnsShowsItsProgressOnTheNewScreen() throws Exception {
        String user = AppFixture.newUser();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // Both taps and the rotation happen while the first login request is still pending.
        synchronized (BackendStub.start()) {
            login(screen.get(), user, AppFixture.PASSWORD);
            screen.recreate();
            login(screen.get(), user, AppFixture.PASSWORD);
            // The latest dialog's base context must be the recreated activity, not the destroyed
            // one.
            assertSame(screen.get(), ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        }
        // Once the monitor is released the login completes, and the new screen finishes.
        AppFixture.waitFor(screen.get()::isFinishing);
    }

    @Test
    public void loginShowsTheMessageOfEachFailure() throws Exception {
        String user = AppFixture.newUser();
        LoginActivity activity = AppFixture.openLogin();

        // Each message is read from the latest dialog right after its tap: empty user, empty
        // password, then a wrong password.
        login(activity, "", AppFixture.PASSWORD);
        assertEquals(activity.getString(R.string.login_empty_username), AppFixture.dialogMessage());
        login(activity, user, "");
        assertEquals(activity.getString(R.string.login_empty_password), AppFixture.dialogMessage());
        login(activity, user, "Wrong1234");
        assertEquals(activity.getString(R.string.login_invalidlogin), AppFixture.dialogMessage());

        // No server: a fresh ServiceManager pointed at a loopback port that nothing listens on.
        int port;
        // Port 0 lets the system pick a free port, which is read before try-with-resources closes
        // the socket.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The new URL takes effect only through a new ServiceManager, which newProcess makes
        // Global build.
        System.setProperty(BackendStub.URL_PROPERTY, "http://127.0.0.1:" + port + "/");
        newProcess();
        login(activity, user, AppFixture.PASSWORD);
        assertEquals(activity.getString(R.string.connectionerror_message), AppFixture.dialogMessage());
        // A connection error leaves the user on the login screen.
        assertFalse(activity.isFinishing());
    }
}
