/*
 * User exposed as a response type, declaring no members of its own.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.account.User;

public class UserResponse extends User {

}
