/*
 * Response type inheriting every PBikeFlag member and declaring none itself.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.pbike.PBikeFlag;

public class PBikeFlagResponse extends PBikeFlag {
}
