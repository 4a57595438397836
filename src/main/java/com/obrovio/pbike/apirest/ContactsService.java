/*
 * Wraps the server's contact endpoints: a contact's photo, the last position for a userPBikeId,
 * and user lookups by request body or by phone. Each method builds a Retrofit proxy through
 * RestServiceBase and runs it synchronously. On success it returns the parsed body; otherwise it
 * hands the response to getException. Every call sends the caller's token in the obrovio-token
 * header.
 */
package com.obrovio.pbike.apirest;

import com.obrovio.pbike.apirest.request.GetUsersByPhoneRequest;
import com.obrovio.pbike.apirest.request.GetUsersRequest;
import com.obrovio.pbike.apirest.response.ContactPhotoResponse;
import com.obrovio.pbike.apirest.response.UserPBikePositionResponse;
import com.obrovio.pbike.apirest.response.UserResponse;
import com.obrovio.pbike.model.account.ContactPhoto;
import com.obrovio.pbike.model.account.User;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ContactsService extends RestServiceBase {
    private static final String BASE_URL = "api/Contacts/";

    /**
     * The two user lookups are POSTs carrying JSON bodies; photo and position send their id only
     * as a query parameter.
     */
    interface IContactsService {
        @GET("api/Contacts/Photo")
        Call<ContactPhotoResponse> getContactPhoto(@Header("obrovio-token") String token, @Query("userId") String userId);

        @GET("api/Contacts/LastUserPBikePosition")
        Call<UserPBikePositionResponse> getLastUserPBikePosition(@Header("obrovio-token") String token, @Query("userPBikeId") int userPBikeId);

        @POST("api/Contacts/Users")
        Call<UserResponse[]> getUsers(@Header("obrovio-token") String token, @Body GetUsersRequest request);

        @POST("api/Contacts/UsersByPhone")
        Call<UserResponse[]> getUsersByPhone(@Header("obrovio-token") String token, @Body GetUsersByPhoneRequest request);
    }

    public ContactsService(String url) {
        super(url);
    }

    /**
     * Unlike getUsers, this returns the raw UserResponse[] type, so callers see the response class
     * rather than User.
     */
    public UserResponse[] getUsersByPhone(String token, GetUsersByPhoneRequest request) throws IOException, RestException {
        Response<UserResponse[]> response = getService(IContactsService.class).getUsersByPhone(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    public ContactPhoto getContactPhoto(String token, String userId) throws IOException, RestException {
        Response<ContactPhotoResponse> response = getService(IContactsService.class).getContactPhoto(token, userId).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * The UserResponse[] is handed back as User[] through array covariance; its runtime type is
     * still UserResponse[].
     */
    public User[] getUsers(String token, GetUsersRequest request) throws IOException, RestException {
        Response<UserResponse[]> response = getService(IContactsService.class).getUsers(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * userPBikeId is an int, so it is written into the query as decimal text, e.g. 42 becomes
     * ?userPBikeId=42.
     */
    public UserPBikePosition getLastUserPBikePosition(String token, int userPBikeId) throws IOException, RestException {
        Response<UserPBikePositionResponse> positionResponse = getService(IContactsService.class).getLastUserPBikePosition(token, userPBikeId).execute();
        if (!positionResponse.isSuccessful()) {
            throw getException(positionResponse);
        }
        return positionResponse.body();
    }
}
