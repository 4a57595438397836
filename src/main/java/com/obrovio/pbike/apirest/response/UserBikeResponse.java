/*
 * UserBike reused as a response type, declaring no members itself.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.bike.UserBike;

public class UserBikeResponse extends UserBike {
}
