/*
 * Response type that inherits BikePhoto's fields unchanged, adding no members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.bike.BikePhoto;

public class BikePhotoResponse extends BikePhoto {
}
