/*
 * PBikeMode reused unchanged as a response type with no members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.pbike.PBikeMode;

public class PBikeModeResponse extends PBikeMode {
}
