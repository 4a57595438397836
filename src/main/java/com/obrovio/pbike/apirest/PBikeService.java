/*
 * Wraps the bike endpoints: updating a bike, reading the lists of modes, types and flags, and
 * fetching firmware version info and a firmware blob by version. Each method gets a Retrofit proxy
 * from RestServiceBase and runs it synchronously with the token in the obrovio-token header. It
 * returns the parsed body, or passes a failed response to getException. The two firmware methods
 * return response classes themselves, while the others return model types.
 */
package com.obrovio.pbike.apirest;

import com.obrovio.pbike.apirest.request.UpdatePBikeRequest;
import com.obrovio.pbike.apirest.response.BlobResponse;
import com.obrovio.pbike.apirest.response.FirmwareVersionResponse;
import com.obrovio.pbike.apirest.response.PBikeFlagResponse;
import com.obrovio.pbike.apirest.response.PBikeModeResponse;
import com.obrovio.pbike.apirest.response.PBikeResponse;
import com.obrovio.pbike.apirest.response.PBikeTypeResponse;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.PBikeFlag;
import com.obrovio.pbike.model.pbike.PBikeMode;
import com.obrovio.pbike.model.pbike.PBikeType;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class PBikeService extends RestServiceBase {
    private static final String BASE_URL = "api/PBikes/";

    /**
     * Every call here is a GET except updatePBike, a PUT and the only call with a JSON body.
     */
    interface IPBikeService {
        @GET("api/PBikes/PBikeFirmware")
        Call<BlobResponse> getPBikeFirmware(@Header("obrovio-token") String token, @Query("swVersion") String swVersion);

        @GET("api/PBikes/PBikeFlags")
        Call<PBikeFlagResponse[]> getPBikeFlags(@Header("obrovio-token") String token);

        /**
         * language is passed through unchanged as a query parameter.
         */
        @GET("api/PBikes/PBikeLatestFirmwareInfo")
        Call<FirmwareVersionResponse> getPBikeLatestFirmwareVersion(@Header("obrovio-token") String token, @Query("language") String language);

        @GET("api/PBikes/PBikeModes")
        Call<PBikeModeResponse[]> getPBikeModes(@Header("obrovio-token") String token);

        @GET("api/PBikes/PBikeTypes")
        Call<PBikeTypeResponse[]> getPBikeTypes(@Header("obrovio-token") String token);

        @PUT("api/PBikes/PBike")
        Call<PBikeResponse> updatePBike(@Header("obrovio-token") String token, @Body UpdatePBikeRequest updatePBikeRequest);
    }

    public PBikeService(String url) {
        super(url);
    }

    /**
     * Returns the PBikeResponse parsed from the PUT reply, typed as PBike.
     */
    public PBike updatePBike(String token, UpdatePBikeRequest request) throws IOException, RestException {
        Response<PBikeResponse> response = getService(IPBikeService.class).updatePBike(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * PBikeModeResponse[] is returned as PBikeMode[] by array covariance; getPBikeTypes and
     * getPBikeFlags below follow the same pattern.
     */
    public PBikeMode[] getPBikeModes(String token) throws IOException, RestException {
        Response<PBikeModeResponse[]> response = getService(IPBikeService.class).getPBikeModes(token).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    public PBikeType[] getPBikeTypes(String token) throws IOException, RestException {
        Response<PBikeTypeResponse[]> response = getService(IPBikeService.class).getPBikeTypes(token).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    public PBikeFlag[] getPBikeFlags(String token) throws IOException, RestException {
        Response<PBikeFlagResponse[]> response = getService(IPBikeService.class).getPBikeFlags(token).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * Unlike the model-typed methods, this returns FirmwareVersionResponse directly.
     */
    public FirmwareVersionResponse getPBikeLatestFirmwareVersion(String token, String language) throws IOException, RestException {
        Response<FirmwareVersionResponse> response = getService(IPBikeService.class).getPBikeLatestFirmwareVersion(token, language).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * BlobResponse is parsed by the Gson converter like every other body here, so the firmware
     * arrives inside a JSON object rather than as a raw byte stream.
     */
    public BlobResponse getPBikeFirmware(String token, String swVersion) throws IOException, RestException {
        Response<BlobResponse> response = getService(IPBikeService.class).getPBikeFirmware(token, swVersion).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }
}
