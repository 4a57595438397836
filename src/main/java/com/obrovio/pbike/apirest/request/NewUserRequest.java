package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body for creating an account; every value is sent as the string given.
 */
public class NewUserRequest {
    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("LastName")
    private String lastName;

    @SerializedName("Email")
    private String email;

    @SerializedName("Password")
    private String password;

    @SerializedName("Phone")
    private String phone;

    @SerializedName("ContactPhone")
    private String contactPhone;

    @SerializedName("IdentityCard")
    private String identityCard;

    @SerializedName("BirthDate")
    private String birthDate;

    /**
     * Encoded image text, under the same key as the bike requests use.
     */
    @SerializedName("Base64Photo")
    private String photo;

    @SerializedName("Country")
    private String country;

    public NewUserRequest(String firstName, String lastName, String email, String password, String phone,
                          String contactPhone, String identityCard, String birthDate, String photo, String country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.phone = phone;
        this.contactPhone = contactPhone;
        this.identityCard = identityCard;
        this.birthDate = birthDate;
        this.photo = photo;
        this.country = country;
    }
}
