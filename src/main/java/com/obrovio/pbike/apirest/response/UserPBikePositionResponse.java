/*
 * Response type inheriting UserPBikePosition's members, declaring none of its own.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.pbike.UserPBikePosition;

public class UserPBikePositionResponse extends UserPBikePosition {
}
