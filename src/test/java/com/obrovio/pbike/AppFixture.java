package com.obrovio.pbike;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.host.AndroidHost;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.stub.BackendStub;
import com.obrovio.pbike.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the backend stand-in, the host's service binding, a new user signed
 * up (and logged in the way LoginActivity does it), another phone, the login screen, the bikes'
 * clean-up and the wait for a screen's dialog.
 */
public final class AppFixture {
    public static final String PASSWORD = "Secret123";

    /**
     * Starts the stand-in and binds the services; Global and its database start as LoginActivity
     * starts them.
     */
    public static Context start() throws Exception {
        BackendStub.start();
        AndroidHost.bindServices();
        Context context = RuntimeEnvironment.getApplication();
        Global.init(context);
        return context;
    }

    /**
     * Signs up a new user on the stand-in with the encrypted password, as SigninActivity does;
     * returns the login.
     */
    public static String newUser() throws Exception {
        start();
        String login = "user" + System.nanoTime() + "@example.com";
        Global.getServiceManager().createUser("Ana", "Ruiz", login, CryptoHelper.encrypt(PASSWORD), "600000000", "600000001", "00000000T", "1990-01-01T00:00:00", null, "ES");
        return login;
    }

    /**
     * Signs up a new user on the stand-in and logs in with the encrypted password, keeping the
     * credentials as LoginActivity does; returns the login.
     */
    public static String loginNewUser() throws Exception {
        String login = newUser();
        String password = CryptoHelper.encrypt(PASSWORD);
        Global.getServiceManager().login("com.obrovio.pbike", Global._DeviceId, "model", 2, "15", "", login, password);
        Global.getDatabaseManager(RuntimeEnvironment.getApplication()).insertCredentials(new Credentials(login, password));
        return login;
    }

    /**
     * A ServiceManager of its own, logged in as the given user on another phone.
     */
    public static ServiceManager otherPhone(String login) throws Exception {
        ServiceManager other = ServiceManager.getInstance(System.getProperty(BackendStub.URL_PROPERTY));
        other.login("com.obrovio.pbike", "other-phone", "model", 2, "15", "", login, CryptoHelper.encrypt(PASSWORD));
        return other;
    }

    /**
     * Opens the login screen with the phone permission it asks for granted.
     */
    public static LoginActivity openLogin() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Deletes the logged-in user's bikes, which frees their PBikes for the next test, since the
     * stand-in lives on through the run.
     */
    public static void deleteBikes() throws Exception {
        ServiceManager service = Global.getServiceManager();
        for (UserBike bike : service.getUserBikes()) {
            service.deleteUserBike(bike.getId());
        }
    }

    /**
     * Waits for the dialog that ends a screen's background call (or for a validation dialog) and
     * returns its message.
     */
    public static String dialogMessage() throws InterruptedException {
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Runs the main looper until the condition holds, while the app's background tasks run.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
