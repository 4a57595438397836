package com.obrovio.pbike.manager;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Login and authenticated calls through Global's ServiceManager against the backend stand-in,
 * with the password encrypted as LoginActivity sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private final BackendStub mStub = BackendStub.start();

    private String newUser(String password) throws Exception {
        String email = "user" + System.nanoTime() + "@example.com";
        Global.getServiceManager().createUser("Ana", "Ruiz", email, CryptoHelper.encrypt(password), "600000000",
                "600000001", "00000000T", "1990-01-01T00:00:00", null, "ES");
        return email;
    }

    @Test
    public void loginThenAuthenticatedCallRenewsAnExpiredToken() throws Exception {
        String email = newUser("secret1");
        ServiceManager serviceManager = Global.getServiceManager();
        serviceManager.login("com.obrovio.pbike", Global._DeviceId, "model", 2, "15", "", email, CryptoHelper.encrypt("secret1"));
        String token = serviceManager.mToken;
        assertEquals(0, serviceManager.getUserBikes().length);

        mStub.expireTokens();
        UserBike[] bikes = serviceManager.getUserBikes();

        assertEquals(0, bikes.length);
        assertNotEquals(token, serviceManager.mToken);
    }

    @Test
    public void loginWithWrongPasswordGivesTheMessageLoginActivityLooksFor() throws Exception {
        String email = newUser("secret1");
        try {
            Global.getServiceManager().login("com.obrovio.pbike", Global._DeviceId, "model", 2, "15", "", email, CryptoHelper.encrypt("wrong"));
            fail("login with a wrong password succeeded");
        } catch (RestException ex) {
            assertTrue(ex.getErrorResponse().getMessage().contains("Usuario o contraseña"));
        }
    }
}
