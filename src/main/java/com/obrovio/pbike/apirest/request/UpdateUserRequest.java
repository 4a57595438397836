package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body for changing the logged-in user's profile; the keys match NewUserRequest.
 */
public class UpdateUserRequest {
    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("LastName")
    private String lastName;

    @SerializedName("Email")
    private String email;

    @SerializedName("Phone")
    private String phone;

    @SerializedName("ContactPhone")
    private String contactPhone;

    @SerializedName("Base64Photo")
    private String photo;

    @SerializedName("BirthDate")
    private String birthDate;

    /**
     * 1 when the photo is to be replaced, 0 to keep the stored one.
     */
    @SerializedName("UsePhoto")
    private int usePhoto;

    @SerializedName("Country")
    private String country;

    public UpdateUserRequest(String firstName, String lastName, String email, String phone, String contactPhone,
                             String photo, String birthDate, int usePhoto, String country) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.contactPhone = contactPhone;
        this.photo = photo;
        this.birthDate = birthDate;
        this.usePhoto = usePhoto;
        this.country = country;
    }
}
