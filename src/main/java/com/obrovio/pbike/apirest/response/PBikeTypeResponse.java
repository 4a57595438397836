/*
 * PBikeType exposed as a response type; it declares no members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.pbike.PBikeType;

public class PBikeTypeResponse extends PBikeType {
}
