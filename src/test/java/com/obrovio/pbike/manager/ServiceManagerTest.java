package com.obrovio.pbike.manager;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Login and authenticated calls through Global's ServiceManager against the backend stand-in,
 * with the password encrypted as LoginActivity sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    private final BackendStub mStub = BackendStub.start();

    @Test
    public void loginThenAuthenticatedCallRenewsAnExpiredToken() throws Exception {
        String email = AppFixture.newUser();
        ServiceManager serviceManager = Global.getServiceManager();
        serviceManager.login("com.obrovio.pbike", Global._DeviceId, "model", 2, "15", "", email, CryptoHelper.encrypt(AppFixture.PASSWORD));
        String token = serviceManager.mToken;
        // A new user has no bikes, so an empty array marks a successful call both times.
        assertEquals(0, serviceManager.getUserBikes().length);

        mStub.expireTokens();
        UserBike[] bikes = serviceManager.getUserBikes();

        assertEquals(0, bikes.length);
        assertNotEquals(token, serviceManager.mToken);
    }
}
