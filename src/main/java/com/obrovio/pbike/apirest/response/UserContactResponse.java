/*
 * Response type identical to UserContact, adding no fields or methods.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.account.UserContact;

public class UserContactResponse extends UserContact {
}
