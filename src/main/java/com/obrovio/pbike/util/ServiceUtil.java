/*
 * Turns a RestException into a message for the user. The error key from the server's error
 * response is mapped to a localized string. An unmapped key, a null key or a missing error body
 * falls back to the caller's default message, or else to the generic operation error string.
 */
package com.obrovio.pbike.util;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.apirest.RestServiceError;

public class ServiceUtil {

    /**
     * Same as the three-argument form with no default, so unmapped errors give the generic
     * operation error string.
     */
    public static String getErrorMessage(Context context, RestException exception) {
        return getErrorMessage(context, exception, null);
    }

    public static String getErrorMessage(Context context, RestException exception, String defaultMessage) {
        String message = null;

        RestServiceError serviceError = exception.getErrorResponse();
        if (serviceError != null) {
            String key = serviceError.getMessage();

            if (key != null) {

                // Keys are compared exactly, case included. Supporting another server error means
                // adding a branch here and a string resource.
                if (key.equals("PBikeLowConsumptionActive"))
                    message = context.getString(R.string.home_low_consumption_alarm);
                else if (key.equals("UnableConnectWithDevice"))
                    message = context.getString(R.string.home_device_unable_to_connect);
                else if (key.equals("DataSubscriptionCodeNotExists"))
                    message = context.getString(R.string.subscription_code_not_exists);
                else if (key.equals("DataSubscriptionCodeActive"))
                    message = context.getString(R.string.subscription_code_already_active);
                else if (key.equals("DataSubscriptionCodeExpired"))
                    message = context.getString(R.string.subscription_code_expired);
                else if (key.equals("PBikeDataSubscriptionExpired"))
                    message = context.getString(R.string.subscription_data_expired);

            }
        }

        // A null or empty defaultMessage counts as absent. For example, key "Unknown" with default
        // "" yields operation_errormessage.
        if (TextUtils.isEmpty(message)) {
            message = !TextUtils.isEmpty(defaultMessage) ? defaultMessage :
                    context.getString(R.string.operation_errormessage);
        }

        return message;
    }
}
