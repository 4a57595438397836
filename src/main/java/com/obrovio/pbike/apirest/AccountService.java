/*
 * Wraps the server's account endpoints (sign-up, login, token auth, profile, photo, contacts and
 * password reset) in blocking methods. Each public method asks RestServiceBase.getService for a
 * Retrofit proxy of the nested interface and runs the call synchronously on the caller's thread.
 * It then either returns the parsed body or passes the failed response to getException. login and
 * auth return a token string, which the token-taking methods expect as their first argument.
 */
package com.obrovio.pbike.apirest;

import com.obrovio.pbike.apirest.request.AuthRequest;
import com.obrovio.pbike.apirest.request.LoginRequest;
import com.obrovio.pbike.apirest.request.NewUserRequest;
import com.obrovio.pbike.apirest.request.PasswordChangeRequest;
import com.obrovio.pbike.apirest.request.RenewPasswordRequest;
import com.obrovio.pbike.apirest.request.UpdateUserRequest;
import com.obrovio.pbike.apirest.response.AuthResponse;
import com.obrovio.pbike.apirest.response.LoginResponse;
import com.obrovio.pbike.apirest.response.UserContactResponse;
import com.obrovio.pbike.apirest.response.UserPhotoResponse;
import com.obrovio.pbike.apirest.response.UserResponse;
import com.obrovio.pbike.model.account.User;
import com.obrovio.pbike.model.account.UserContact;
import com.obrovio.pbike.model.account.UserPhoto;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class AccountService extends RestServiceBase {
    private static final String BASE_URL = "api/Account/";

    /**
     * Retrofit implements this interface at run time from the annotations. No path starts with a
     * slash, so each resolves under the base URL's path: with a base ending in /app/, auth posts
     * to .../app/api/Account/Auth.
     */
    interface IAccountService {
        @POST("api/Account/Auth")
        Call<AuthResponse> auth(@Body AuthRequest request);

        @PUT("api/Account/Password")
        Call<Void> changePassword(@Header("obrovio-token") String token, @Body PasswordChangeRequest request);

        @POST("api/Account/Profile")
        Call<UserResponse> createUser(@Body NewUserRequest request);

        @GET("api/Account/Profile")
        Call<UserResponse> getUser(@Header("obrovio-token") String token);

        @GET("api/Account/Contacts")
        Call<UserContactResponse[]> getUserContacts(@Header("obrovio-token") String token);

        @GET("api/Account/Photo")
        Call<UserPhotoResponse> getUserPhoto(@Header("obrovio-token") String token);

        @POST("api/Account/Login")
        Call<LoginResponse> login(@Body LoginRequest request);

        @POST("api/Account/RenewPassword")
        Call<Void> renewPassword(@Body RenewPasswordRequest request);

        /**
         * POST with no body; the user value travels only in the query string as ?user=.
         */
        @POST("api/Account/PasswordCode")
        Call<Void> sendPasswordCode(@Query("user") String user);

        @PUT("api/Account/Profile")
        Call<Void> updateUser(@Header("obrovio-token") String token, @Body UpdateUserRequest request);
    }

    public AccountService(String url) {
        super(url);
    }

    /**
     * Returns the UserResponse body as a User, which compiles because UserResponse is assignable
     * to User.
     */
    public User createUser(NewUserRequest request) throws IOException, RestException {
        // execute() blocks until a response arrives or a client timeout expires; network failures
        // come out as IOException.
        Response<UserResponse> response = getService(IAccountService.class).createUser(request).execute();
        // For a non-2xx status, getException returns a RestException only for 500, and that is
        // thrown here; for any other code getException throws IOException itself before this throw
        // runs.
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        // Retrofit leaves body() null for 204 and 205 statuses, and that null is returned
        // unchanged.
        return response.body();
    }

    public String login(LoginRequest request) throws IOException, RestException {
        Response<LoginResponse> response = getService(IAccountService.class).login(request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        // Only the token is taken from the parsed LoginResponse; body() is dereferenced directly,
        // so a success must carry a body.
        return response.body().getToken();
    }

    public String auth(AuthRequest request) throws IOException, RestException {
        Response<AuthResponse> response = getService(IAccountService.class).auth(request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        // Same flow as login, but the token comes from the Auth endpoint's AuthResponse.
        return response.body().getToken();
    }

    /**
     * The token travels in the obrovio-token header, not the body.
     */
    public User getUser(String token) throws IOException, RestException {
        Response<UserResponse> response = getService(IAccountService.class).getUser(token).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * With a Void response type only the status code decides success; no body is parsed.
     */
    public void updateUser(String token, UpdateUserRequest request) throws IOException, RestException {
        Response<Void> response = getService(IAccountService.class).updateUser(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    /**
     * As in updateUser, success rests on the status alone and nothing is returned.
     */
    public void changePassword(String token, PasswordChangeRequest request) throws IOException, RestException {
        Response<Void> response = getService(IAccountService.class).changePassword(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    public UserPhoto getUserPhoto(String token) throws IOException, RestException {
        Response<UserPhotoResponse> response = getService(IAccountService.class).getUserPhoto(token).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * UserContactResponse[] is returned as UserContact[] through array covariance, so the runtime
     * type stays UserContactResponse[] and storing another UserContact subtype in it throws
     * ArrayStoreException.
     */
    public UserContact[] getUserContacts(String token) throws IOException, RestException {
        Response<UserContactResponse[]> response = getService(IAccountService.class).getUserContacts(token).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * Needs no token, so it can run before any login.
     */
    public void sendPasswordCode(String user) throws IOException, RestException {
        Response<Void> response = getService(IAccountService.class).sendPasswordCode(user).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    /**
     * Also token-free; the whole request goes in the POST body.
     */
    public void renewPassword(RenewPasswordRequest request) throws IOException, RestException {
        Response<Void> response = getService(IAccountService.class).renewPassword(request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }
}
