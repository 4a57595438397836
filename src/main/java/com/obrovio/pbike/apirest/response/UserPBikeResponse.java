/*
 * UserPBike reused unchanged as a response type, adding no members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.pbike.UserPBike;

public class UserPBikeResponse extends UserPBike {
}
