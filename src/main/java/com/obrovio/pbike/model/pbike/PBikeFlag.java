package com.obrovio.pbike.model.pbike;

/**
 * A device flag from the server's list. The app keeps only the flag id that each PBike carries and
 * reads nothing from here, so no field is mapped.
 */
public class PBikeFlag {
}
