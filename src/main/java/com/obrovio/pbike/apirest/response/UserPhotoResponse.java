/*
 * Response type identical to UserPhoto, with no added fields or methods.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.account.UserPhoto;

public class UserPhotoResponse extends UserPhoto {
}
