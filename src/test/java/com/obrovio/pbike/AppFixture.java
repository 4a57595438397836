package com.obrovio.pbike;

import android.content.Context;
import android.os.Looper;

import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.host.AndroidHost;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.stub.BackendStub;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the backend stand-in, the host's service binding, and a new user
 * signed up and logged in the way LoginActivity does it.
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
     * Signs up a new user on the stand-in and logs in with the encrypted password, keeping the
     * credentials as LoginActivity does; returns the login.
     */
    public static String loginNewUser() throws Exception {
        Context context = start();
        String login = "user" + System.nanoTime() + "@example.com";
        String password = CryptoHelper.encrypt(PASSWORD);
        ServiceManager service = Global.getServiceManager();
        service.createUser("Ana", "Ruiz", login, password, "600000000", "600000001", "00000000T", "1990-01-01T00:00:00", null, "ES");
        service.login("com.obrovio.pbike", Global._DeviceId, "model", 2, "15", "", login, password);
        Global.getDatabaseManager(context).insertCredentials(new Credentials(login, password));
        return login;
    }

    /**
     * Runs the main looper until the condition holds, while the app's background tasks run.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
