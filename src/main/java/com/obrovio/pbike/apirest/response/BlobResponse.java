/*
 * Response type reusing Blob as is; it declares no members.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.common.Blob;

public class BlobResponse extends Blob {

}
