package com.obrovio.pbike.apirest;

import com.obrovio.pbike.apirest.request.CreateBikeLinkRequest;
import com.obrovio.pbike.apirest.request.NewUserBikeRequest;
import com.obrovio.pbike.apirest.request.UpdateUserBikeRequest;
import com.obrovio.pbike.apirest.response.BikePhotoResponse;
import com.obrovio.pbike.apirest.response.UserBikeResponse;
import com.obrovio.pbike.model.bike.BikePhoto;
import com.obrovio.pbike.model.bike.UserBike;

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
 * Blocking client for the user's bike endpoints; every method runs its request on the calling
 * thread, so callers must stay off the main thread.
 */
public class UserBikeService extends RestServiceBase {

    /**
     * Relative path with no leading slash, so Retrofit resolves it under the base URL's path; a
     * leading slash would replace that path.
     */
    private static final String BASE_URL = "api/UserBikes/";

    public UserBikeService(String url) {
        super(url);
    }

    /**
     * Success returns the server's bike as a UserBike; any non-2xx status becomes the exception
     * built by getException.
     */
    public UserBike createUserBike(String accessToken, NewUserBikeRequest newUserBikeRequest) throws IOException, RestException {
        // Get bike service instance
        IUserBikeService service = this.getService(IUserBikeService.class);

        // Get the call and execute it
        Call<UserBikeResponse> call = service.createUserBike(accessToken, newUserBikeRequest);
        // execute() blocks until the response arrives and throws IOException when there is no HTTP
        // response at all, such as a network failure or timeout.
        Response<UserBikeResponse> response = call.execute();

        // Return the result
        if (response.isSuccessful()) {
            // Return response
            return response.body();
        }
        // The request was not successful
        else {
            // The thrown exception is built from the error response, so callers see the HTTP error
            // here rather than a null result.
            throw getException(response);
        }
    }

    /**
     * Uses the same "Bike" path as createUserBike, told apart only by PUT versus POST.
     */
    public UserBike updateUserBike(String accessToken, UpdateUserBikeRequest updateUserBikeRequest) throws IOException, RestException {
        // Get bike service instance
        IUserBikeService service = this.getService(IUserBikeService.class);

        // Get the call and execute it
        Call<UserBikeResponse> call = service.updateUserBike(accessToken, updateUserBikeRequest);
        // A non-2xx status does not throw here; it is handled by the isSuccessful check below.
        Response<UserBikeResponse> response = call.execute();

        // Return the result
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
     * The array comes straight from the response body and is not copied.
     */
    public UserBike[] getUserBikes(String accessToken) throws IOException, RestException {
        // Get bike service instance
        IUserBikeService service = this.getService(IUserBikeService.class);

        // Get the call and execute it
        Call<UserBikeResponse[]> call = service.getUserBikes(accessToken);
        Response<UserBikeResponse[]> response = call.execute();

        // Return the user's bikes
        if (response.isSuccessful()) {
            // Retrofit gives a null body for a successful empty response, such as 204, so callers
            // should handle null as well as an empty array.
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    /**
     * The bike id is sent as the "bikeId" query parameter, unlike the delete calls, which use
     * "userBikeId".
     */
    public BikePhoto getBikePhoto(String accessToken, int userBikeId) throws IOException, RestException {
        // Get bike service instance
        IUserBikeService service = this.getService(IUserBikeService.class);

        // Get the call and execute it
        Call<BikePhotoResponse> call = service.getBikePhoto(accessToken, userBikeId);
        Response<BikePhotoResponse> response = call.execute();

        // Return the bike photo
        if (response.isSuccessful()) {
            // Returns null if the server answers success with no body.
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    /**
     * No body is expected, so success is only the absence of an exception.
     */
    public void deleteUserBike(String accessToken, int userBikeId) throws IOException, RestException {
        // Get bike service instance
        IUserBikeService service = this.getService(IUserBikeService.class);

        // Get the call and execute it
        Call<Void> call = service.deleteUserBike(accessToken, userBikeId);
        Response<Void> response = call.execute();

        // Return the result
        if (!response.isSuccessful()) {
            // The request was not successful
            throw getException(response);
        }
    }

    /**
     * Removes the link at the "Link" path, separate from deleting the bike itself with
     * deleteUserBike.
     */
    public void deleteBikeLink(String accessToken, int userBikeId) throws IOException, RestException {
        // Get bike service instance
        IUserBikeService service = this.getService(IUserBikeService.class);

        // Get the call and execute it
        Call<Void> call = service.deleteBikeLink(accessToken, userBikeId);
        Response<Void> response = call.execute();

        // Return the result
        if (!response.isSuccessful()) {
            // The request was not successful
            throw getException(response);
        }
    }

    /**
     * The link is created with PUT on "Link", matching the DELETE on the same path.
     */
    public UserBike createBikeLink(String accessToken, CreateBikeLinkRequest createBikeLinkRequest) throws IOException, RestException {
        // Get bike service instance
        IUserBikeService service = this.getService(IUserBikeService.class);

        // Get the call and execute it
        Call<UserBikeResponse> call = service.createBikeLink(accessToken, createBikeLinkRequest);
        Response<UserBikeResponse> response = call.execute();

        // Return the linked bike
        if (response.isSuccessful()) {
            return response.body();
        }
        // The request was not successful
        else {
            throw getException(response);
        }
    }

    // STATIC CLASSES //
    interface IUserBikeService {
        /**
         * Each request carries the access token in the "obrovio-token" header; a null token
         * leaves the header out.
         */
        @POST(BASE_URL + "Bike")
        Call<UserBikeResponse> createUserBike(
                @Header("obrovio-token") String accessToken,
                @Body NewUserBikeRequest requestData);

        @PUT(BASE_URL + "Bike")
        Call<UserBikeResponse> updateUserBike(
                @Header("obrovio-token") String accessToken,
                @Body UpdateUserBikeRequest requestData);

        /**
         * Declared as UserBikeResponse[] so the converter builds the concrete response type, which
         * the service returns as UserBike[].
         */
        @GET(BASE_URL + "Bikes")
        Call<UserBikeResponse[]> getUserBikes(
                @Header("obrovio-token") String accessToken);

        @GET(BASE_URL + "Photo")
        Call<BikePhotoResponse> getBikePhoto(
                @Header("obrovio-token") String accessToken,
                @Query("bikeId") int userBikeId);

        @DELETE(BASE_URL + "Bike")
        Call<Void> deleteUserBike(
                @Header("obrovio-token") String accessToken,
                @Query("userBikeId") int userBikeId);

        @DELETE(BASE_URL + "Link")
        Call<Void> deleteBikeLink(
                @Header("obrovio-token") String accessToken,
                @Query("userBikeId") int userBikeId);

        @PUT(BASE_URL + "Link")
        Call<UserBikeResponse> createBikeLink(
                @Header("obrovio-token") String accessToken,
                @Body CreateBikeLinkRequest requestData);
    }
}
