package com.obrovio.pbike.model.account;

/**
 * One of the user's contacts as the server sends it. The app reads none of its values, so no
 * field is mapped.
 */
public class UserContact {
}
