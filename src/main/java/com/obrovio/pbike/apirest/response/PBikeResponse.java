/*
 * Response type that is PBike with nothing added or overridden.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.pbike.PBike;

public class PBikeResponse extends PBike {
}
