package com.obrovio.pbike.model.account;

/**
 * The user's login and password, kept in the local database for the automatic login and for
 * renewing the token.
 */
public class Credentials {
    private String login;
    private String password;

    public Credentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return this.login;
    }

    public String getPassword() {
        return this.password;
    }
}
