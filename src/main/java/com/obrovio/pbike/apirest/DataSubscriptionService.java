/*
 * Redeems a code for a ccid through one POST call and returns the subscription data Gson parses
 * from the reply.
 */
package com.obrovio.pbike.apirest;

import com.obrovio.pbike.model.subscription.PBikeSubscriptionData;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class DataSubscriptionService extends RestServiceBase {
    private static final String BASE_URL = "api/DataSubscription/";

    interface IDataSubscriptionService {
        /**
         * POST with no body: the token goes in the header, while ccid and code both go in the
         * query string.
         */
        @POST("api/DataSubscription/RedeemCode")
        Call<PBikeSubscriptionData> redeemCode(@Header("obrovio-token") String token, @Query("ccid") String ccid, @Query("code") String code);
    }

    public DataSubscriptionService(String url) {
        super(url);
    }

    /**
     * A 500 reply becomes RestException; any other failure becomes IOException.
     */
    public PBikeSubscriptionData redeemCode(String token, String ccid, String code) throws IOException, RestException {
        Response<PBikeSubscriptionData> response = getService(IDataSubscriptionService.class).redeemCode(token, ccid, code).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }
}
