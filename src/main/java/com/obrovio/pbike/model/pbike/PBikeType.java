package com.obrovio.pbike.model.pbike;

/**
 * A device type from the server's list. The app keeps only the type id that each PBike carries and
 * reads nothing from here, so no field is mapped.
 */
public class PBikeType {
}
