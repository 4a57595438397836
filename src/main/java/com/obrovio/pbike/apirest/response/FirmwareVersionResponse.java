/*
 * Response type identical to FirmwareVersion, adding no fields or methods.
 */
package com.obrovio.pbike.apirest.response;

import com.obrovio.pbike.model.pbike.FirmwareVersion;

public class FirmwareVersionResponse extends FirmwareVersion {
}
