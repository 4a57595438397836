package com.obrovio.pbike.bluetooth.dfu;

import android.app.Activity;

import com.obrovio.pbike.ui.FirmwareUpdateActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic library's DFU service, which FirmwareUpdateActivity starts to send the firmware to
 * the PBike. The library does the whole update; touching its progress notification opens the
 * firmware update screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FirmwareUpdateActivity.class;
    }
}
