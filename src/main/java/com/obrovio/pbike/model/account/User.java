package com.obrovio.pbike.model.account;

/**
 * A user's profile as the server sends it. The app reads none of its values, so no field is
 * mapped; Gson skips the keys it does not know.
 */
public class User {
}
