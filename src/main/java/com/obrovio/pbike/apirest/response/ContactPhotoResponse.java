/*
 * ContactPhoto exposed as a response type, with no added members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.account.ContactPhoto;

public class ContactPhotoResponse extends ContactPhoto {
}
