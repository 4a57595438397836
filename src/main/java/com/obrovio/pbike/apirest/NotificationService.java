/*
 * Wraps the user-notification endpoints: list, send, mark read, cancel and delete. Each method
 * gets a Retrofit proxy from RestServiceBase and executes it synchronously with the caller's token
 * in the obrovio-token header. On success it returns the parsed body, or nothing for Void calls;
 * failed responses go to getException. Public names mirror the interface except
 * setUserNotificationCancel, which calls setUserNotificationCancelled.
 */
package com.obrovio.pbike.apirest;

import com.obrovio.pbike.apirest.request.GetUserNotificationRequest;
import com.obrovio.pbike.apirest.request.SendUserNotificationRequest;
import com.obrovio.pbike.apirest.request.SetUserNotificationCancelRequest;
import com.obrovio.pbike.apirest.request.SetUserNotificationReadedRequest;
import com.obrovio.pbike.apirest.response.UserNotificationResponse;
import com.obrovio.pbike.model.notification.UserNotification;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class NotificationService extends RestServiceBase {
    private static final String BASE_URL = "api/UserNotifications/";

    /**
     * The path UserNotification serves two calls, told apart only by HTTP method: DELETE removes
     * one by id, POST sends a new one.
     */
    interface INotificationService {
        @DELETE("api/UserNotifications/UserNotification")
        Call<Void> deleteUserNotification(@Header("obrovio-token") String token, @Query("userNotificationId") int userNotificationId);

        /**
         * Fetching is a POST because the filter travels as a GetUserNotificationRequest body.
         */
        @POST("api/UserNotifications/UserNotifications")
        Call<UserNotificationResponse[]> getUserNotifications(@Header("obrovio-token") String token, @Body GetUserNotificationRequest request);

        @POST("api/UserNotifications/UserNotification")
        Call<UserNotificationResponse> sendUserNotification(@Header("obrovio-token") String token, @Body SendUserNotificationRequest request);

        /**
         * Cancel and Read are PUTs with request bodies and no response body.
         */
        @PUT("api/UserNotifications/Cancel")
        Call<Void> setUserNotificationCancelled(@Header("obrovio-token") String token, @Body SetUserNotificationCancelRequest request);

        @PUT("api/UserNotifications/Read")
        Call<Void> setUserNotificationReaded(@Header("obrovio-token") String token, @Body SetUserNotificationReadedRequest request);
    }

    public NotificationService(String url) {
        super(url);
    }

    /**
     * The UserNotificationResponse[] comes back typed as UserNotification[], relying on array
     * covariance.
     */
    public UserNotification[] getUserNotifications(String token, GetUserNotificationRequest request) throws IOException, RestException {
        Response<UserNotificationResponse[]> response = getService(INotificationService.class).getUserNotifications(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    public void setUserNotificationReaded(String token, SetUserNotificationReadedRequest request) throws IOException, RestException {
        Response<Void> response = getService(INotificationService.class).setUserNotificationReaded(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    /**
     * Calls the interface's setUserNotificationCancelled; only the names differ.
     */
    public void setUserNotificationCancel(String token, SetUserNotificationCancelRequest request) throws IOException, RestException {
        Response<Void> response = getService(INotificationService.class).setUserNotificationCancelled(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }

    /**
     * Returns the created notification parsed from the POST reply.
     */
    public UserNotification sendUserNotification(String token, SendUserNotificationRequest request) throws IOException, RestException {
        Response<UserNotificationResponse> response = getService(INotificationService.class).sendUserNotification(token, request).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    /**
     * notificationId is sent as the userNotificationId query parameter; success is judged by
     * status code alone.
     */
    public void deleteUserNotification(String token, int notificationId) throws IOException, RestException {
        Response<Void> response = getService(INotificationService.class).deleteUserNotification(token, notificationId).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }
}
