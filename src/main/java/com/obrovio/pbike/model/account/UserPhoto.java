package com.obrovio.pbike.model.account;

/**
 * The user's own photo as the server sends it. The app reads none of its values, so no field is
 * mapped.
 */
public class UserPhoto {
}
