package com.obrovio.pbike.model.pbike;

/**
 * A device mode from the server's list. The app keeps only the mode id that each PBike carries and
 * reads nothing from here, so no field is mapped.
 */
public class PBikeMode {
}
