/*
 * Wraps the server's UserPBikes REST endpoints in blocking Java methods for listing linked pbikes,
 * linking and unlinking devices, managing alarms and their contacts, setting the warning time,
 * sending commands and reading or posting positions. Each public method asks the inherited
 * getService for a Retrofit proxy of the nested IUserPBikeService interface, builds one Call from
 * it, executes it synchronously, and then either returns the decoded body or throws the exception
 * that getException builds from the failed response. The access token is passed through unchanged
 * to every call, and this class keeps no state of its own beyond the path constant.
 */
package com.obrovio.pbike.apirest;

import com.obrovio.pbike.apirest.request.CreateUserPBikeAlarmRequest;
import com.obrovio.pbike.apirest.request.LinkUserPbikeRequest;
import com.obrovio.pbike.apirest.request.SetUserPBikePositionRequest;
import com.obrovio.pbike.apirest.request.UpdateUserPBikeAlarmContactsRequest;
import com.obrovio.pbike.apirest.request.UpdateUserPBikeAlarmRequest;
import com.obrovio.pbike.apirest.request.UserPBikeCommandRequest;
import com.obrovio.pbike.apirest.response.UpdateUserPBikeAlarmContactsResponse;
import com.obrovio.pbike.apirest.response.UserPBikeAlarmResponse;
import com.obrovio.pbike.apirest.response.UserPBikePositionResponse;
import com.obrovio.pbike.apirest.response.UserPBikeResponse;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.alarm.UserPBikeAlarmContact;
import com.obrovio.pbike.model.pbike.UserPBike;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Every public method follows the same pattern, so a new endpoint needs a method in
 * IUserPBikeService plus a wrapper here that checks isSuccessful before it touches the body.
 */
public class UserPBikeService extends RestServiceBase {

    /**
     * Used inside the Retrofit annotations, so it must stay a compile-time constant; without a
     * leading slash, Retrofit resolves each path relative to the base URL given to the
     * constructor, e.g. "api/UserPBikes/PBikes".
     */
    private static final String BASE_URL = "api/UserPBikes/";

    public UserPBikeService(String url) {
        // The URL goes to RestServiceBase unchanged; this class keeps no copy of it.
        super(url);
    }

    /**
     * Returns the response array as a UserPBike[], which compiles only because UserPBikeResponse
     * is a subtype of UserPBike; a successful reply can still give a null body, since Retrofit
     * yields null for 204 and 205 responses.
     */
    public UserPBike[] getUserPBikes(String accessToken) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<UserPBikeResponse[]> call = service.getUserPBikes(accessToken);
        // execute blocks the calling thread until the reply arrives and throws IOException on
        // transport failure, so callers need to run these methods off any thread that must stay
        // responsive.
        Response<UserPBikeResponse[]> response = call.execute();

        // Return the user's pbikes
        if (response.isSuccessful()) {
            return response.body();
        }
        // The request was not successful
        else {
            // Any non-2xx status ends here, so the caller gets the exception that getException
            // builds from the response instead of a null result.
            throw getException(response);
        }
    }

    /**
     * Unlike most wrappers here, this returns the response class UserPBikeResponse itself rather
     * than a model type.
     */
    public UserPBikeResponse linkDevice(String accessToken, LinkUserPbikeRequest linkUserPbikeRequest) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        Call<UserPBikeResponse> call = service.linkDevice(accessToken, linkUserPbikeRequest);
        Response<UserPBikeResponse> response = call.execute();

        if (response.isSuccessful()) {
            // Return the user pbike
            return response.body();
        } else {
            // The request was not successful
            throw getException(response);
        }
    }

    /**
     * Success carries no body, so only the status is checked; a quiet return means the server
     * accepted the unlink.
     */
    public void unlinkDevice(String accessToken, int userPBikeId) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        Call<Void> call = service.unlinkDevice(accessToken, userPBikeId);
        Response<Void> response = call.execute();

        if (!response.isSuccessful()) {
            // The request was not successful
            throw getException(response);
        }
    }

    /**
     * Also returns the response array type rather than a model array; the id travels as the
     * userPBikeId query parameter of a GET.
     */
    public UserPBikeAlarmResponse[] getUserAlarms(String accessToken, int userPBikeId) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<UserPBikeAlarmResponse[]> call = service.getUserAlarms(accessToken, userPBikeId);
        Response<UserPBikeAlarmResponse[]> response = call.execute();

        // Return the user's alarms
        if (response.isSuccessful()) {
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    /**
     * The Call is typed with the model class UserPBikeAlarm, so Retrofit's converter decodes the
     * reply straight into the model without a response subclass.
     */
    public UserPBikeAlarm createUserAlarm(String accessToken, CreateUserPBikeAlarmRequest createUserPBikeAlarmRequest) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<UserPBikeAlarm> call = service.createUserAlarm(accessToken, createUserPBikeAlarmRequest);
        Response<UserPBikeAlarm> response = call.execute();

        // Return the user's alarm
        if (response.isSuccessful()) {
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    /**
     * Nothing from the server is returned, so callers wanting the stored alarm have to read it
     * back, for example with getUserAlarms.
     */
    public void updateUserAlarm(String accessToken, UpdateUserPBikeAlarmRequest updateUserPBikeAlarmRequest) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<Void> call = service.updateUserAlarm(accessToken, updateUserPBikeAlarmRequest);
        Response<Void> response = call.execute();

        // The request was not successful
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    /**
     * Sends the whole contacts request in a PUT and returns the decoded list as
     * UserPBikeAlarmContact[], which relies on UpdateUserPBikeAlarmContactsResponse being a
     * subtype of it.
     */
    public UserPBikeAlarmContact[] updateUserAlarmContacts(String accessToken, UpdateUserPBikeAlarmContactsRequest alarmContactsRequest) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<UpdateUserPBikeAlarmContactsResponse[]> call = service.updateUserAlarmContacts(accessToken, alarmContactsRequest);
        Response<UpdateUserPBikeAlarmContactsResponse[]> response = call.execute();

        // Return the alarm's contacts
        if (response.isSuccessful()) {
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    /**
     * newWarningTime is sent as the minutes query parameter; for example, id 7 and 15 minutes give
     * WarningTime?userPBikeId=7&minutes=15. No range check happens here, so the server decides
     * which values it accepts.
     */
    public void updateWarningTime(String accessToken, int userPBikeId, int newWarningTime) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<Void> call = service.updateWarningTime(accessToken, userPBikeId, newWarningTime);
        Response<Void> response = call.execute();

        // The request was not successful
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    /**
     * page and registers go straight into query parameters without validation; for example, page 2
     * with registers 20 asks the server for that page of 20 positions, and how pages are numbered
     * is left to the server.
     */
    public UserPBikePosition[] getPBikePositions(String accessToken, int userPBikeId, int page, int registers) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<UserPBikePositionResponse[]> call = service.getPBikePositions(accessToken, userPBikeId, page, registers);
        Response<UserPBikePositionResponse[]> response = call.execute();

        // Return the positions
        if (response.isSuccessful()) {
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    /**
     * No body is read, so a successful status only means the server accepted the command request.
     */
    public void sendCommand(String accessToken, UserPBikeCommandRequest userPBikeCommandRequest) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<Void> call = service.sendCommand(accessToken, userPBikeCommandRequest);
        Response<Void> response = call.execute();

        // The request was not successful
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    /**
     * Posts a new position and returns the one the server sent back, decoded as
     * UserPBikePositionResponse and returned as UserPBikePosition.
     */
    public UserPBikePosition setDevicePosition(String accessToken, SetUserPBikePositionRequest setUserPBikePositionRequest) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        Call<UserPBikePositionResponse> call = service.setDevicePosition(accessToken, setUserPBikePositionRequest);
        Response<UserPBikePositionResponse> response = call.execute();

        // Return the position
        if (response.isSuccessful()) {
            // Return response
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    /**
     * Works like getPBikePositions but also sends a position id, and the id 0 is treated specially
     * before the call is built.
     */
    public UserPBikePosition[] getPBikePositionsSince(String accessToken, int userPBikeId, int userPBikePositionId, int page, int registers) throws IOException, RestException {
        // Get pbike service instance
        IUserPBikeService service = this.getService(IUserPBikeService.class);

        // Get the call and execute it
        String stringUserPBikePositionId = userPBikePositionId == 0 ? "" : String.valueOf(userPBikePositionId);
        // The id 0 becomes an empty string rather than "0", so the query is sent as
        // userPBikePositionId= with no value, while 42 is sent as userPBikePositionId=42; a null
        // here would instead make Retrofit drop the parameter entirely.
        Call<UserPBikePositionResponse[]> call = service.getPBikePositionsSince(accessToken, userPBikeId, stringUserPBikePositionId, page, registers);
        Response<UserPBikePositionResponse[]> response = call.execute();

        // Return the positions
        if (response.isSuccessful()) {
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    // STATIC CLASSES //
    interface IUserPBikeService {
        /**
         * Each request sends the token in the "obrovio-token" header; a null token leaves the
         * header out.
         */
        @GET(BASE_URL + "PBikes")
        Call<UserPBikeResponse[]> getUserPBikes(
                @Header("obrovio-token") String accessToken);

        /**
         * Linking and unlinking share the UserPBike path and differ only in HTTP method: POST with
         * a JSON body here, DELETE with a query id below.
         */
        @POST(BASE_URL + "UserPBike")
        Call<UserPBikeResponse> linkDevice(
                @Header("obrovio-token") String accessToken,
                @Body LinkUserPbikeRequest requestData);

        @DELETE(BASE_URL + "UserPBike")
        Call<Void> unlinkDevice(
                @Header("obrovio-token") String accessToken,
                @Query("userPBikeId") int userPBikeId);

        @GET(BASE_URL + "UserPBikeAlarms")
        Call<UserPBikeAlarmResponse[]> getUserAlarms(
                @Header("obrovio-token") String accessToken,
                @Query("userPBikeId") int userPBikeId);

        /**
         * Creating and updating an alarm likewise share the UserPBikeAlarm path, POST to create
         * and PUT to update; only the POST declares a response body.
         */
        @POST(BASE_URL + "UserPBikeAlarm")
        Call<UserPBikeAlarm> createUserAlarm(
                @Header("obrovio-token") String accessToken,
                @Body CreateUserPBikeAlarmRequest requestData);

        @PUT(BASE_URL + "UserPBikeAlarm")
        Call<Void> updateUserAlarm(
                @Header("obrovio-token") String accessToken,
                @Body UpdateUserPBikeAlarmRequest requestData);

        @PUT(BASE_URL + "UserPBikeAlarmContacts")
        Call<UpdateUserPBikeAlarmContactsResponse[]> updateUserAlarmContacts(
                @Header("obrovio-token") String accessToken,
                @Body UpdateUserPBikeAlarmContactsRequest requestData);

        /**
         * Both values travel as query parameters of a PUT that has no request body.
         */
        @PUT(BASE_URL + "WarningTime")
        Call<Void> updateWarningTime(
                @Header("obrovio-token") String accessToken,
                @Query("userPBikeId") int userPBikeId,
                @Query("minutes") int minutes);

        /**
         * Paging is done entirely through query parameters, with the caller's values passed
         * through as given.
         */
        @GET(BASE_URL + "UserPBikePositions")
        Call<UserPBikePositionResponse[]> getPBikePositions(
                @Header("obrovio-token") String accessToken,
                @Query("userPBikeId") int userPBikeId,
                @Query("page") int page,
                @Query("registers") int registers);

        @POST(BASE_URL + "UserPBikeCommand")
        Call<Void> sendCommand(
                @Header("obrovio-token") String accessToken,
                @Body UserPBikeCommandRequest requestData);

        @POST(BASE_URL + "UserPBikePosition")
        Call<UserPBikePositionResponse> setDevicePosition(
                @Header("obrovio-token") String accessToken,
                @Body SetUserPBikePositionRequest requestData);

        /**
         * The position id is declared as String, not int, so the wrapper above can send an empty
         * value for the 0 case.
         */
        @GET(BASE_URL + "UserPBikePositionsSince")
        Call<UserPBikePositionResponse[]> getPBikePositionsSince(
                @Header("obrovio-token") String accessToken,
                @Query("userPBikeId") int userPBikeId,
                @Query("userPBikePositionId") String userPBikePositionId,
                @Query("page") int page,
                @Query("registers") int registers);
    }
}
