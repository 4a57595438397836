package com.obrovio.pbike.bluetooth;

import com.obrovio.pbike.bluetooth.model.UartPosition;

/**
 * UART Callback
 */
public abstract class UartCallback {
    /**
     * Position start transfer
     * @param num Number of positions
     */
    abstract public void onUartPositionStart(BluetoothPBikeDevice device, int num);

    /**
     * Make position transfer end
     */
    abstract public void onUartPositionEnd(BluetoothPBikeDevice device);

    /**
     * Position read
     * @param position Position data
     */
    abstract public void onUartPositionRead(BluetoothPBikeDevice device, UartPosition position);

    /**
     * Position read error
     */
    abstract public void onUartPositionError(BluetoothPBikeDevice device, String msg);
}
