/*
 * Checked exception pairing a failed call's HTTP status code with the server's parsed error; only
 * the error has a getter.
 */
package com.obrovio.pbike.apirest;

public class RestException extends Exception {
    RestServiceError mErrorResponse;
    int mCode = 500;

    public RestException(int code, RestServiceError errorResponse) {
        this.mCode = code;
        this.mErrorResponse = errorResponse;
    }

    public RestServiceError getErrorResponse() {
        return this.mErrorResponse;
    }
}
