/*
 * Shared base of the REST services: it holds the base URL, builds a Gson-converting Retrofit proxy
 * with set timeouts per request, and turns a failed response into a RestException or IOException.
 */
package com.obrovio.pbike.apirest;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestServiceBase {
    protected static final String HEADER_TOKEN = "obrovio-token";
    String mUrl;

    public RestServiceBase(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * Returns the Retrofit implementation of the given interface, typed as that interface.
     */
    protected <T> T getService(Class<T> service) {
        // A new Retrofit and OkHttpClient are built per call, so setUrl applies to the next
        // request; the URL's path must end in / or Retrofit throws IllegalArgumentException.
        return new Retrofit.Builder().baseUrl(this.mUrl).addConverterFactory(GsonConverterFactory.create()).client(getClient()).build().create(service);
    }

    // Only HTTP 500 responses carry a parsable error body; anything else is thrown as an IOException.
    protected RestException getException(Response response) throws IOException {
        if (response.code() == 500) {
            ResponseBody body = response.errorBody();
            Gson gson = new Gson();
            // string() reads and closes the error body; malformed JSON throws Gson's unchecked
            // JsonSyntaxException instead.
            RestServiceError error = gson.fromJson(body.string(), RestServiceError.class);
            return new RestException(response.code(), error);
        }
        throw new IOException(response.message());
    }

    private OkHttpClient getClient() {
        // Reads may wait 120 s and connects 60 s; other timeouts keep OkHttp defaults.
        return new OkHttpClient.Builder().readTimeout(120L, TimeUnit.SECONDS).connectTimeout(60L, TimeUnit.SECONDS).build();
    }
}
