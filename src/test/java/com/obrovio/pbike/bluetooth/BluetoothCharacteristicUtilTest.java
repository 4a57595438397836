/*
 * Checks how BluetoothCharacteristicUtil reads the device's UART history: the position count from
 * a text header, and one position built from two packets into a UartPosition. Each case wraps raw
 * bytes with value() and compares the parsed fields with the numbers written.
 */
package com.obrovio.pbike.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import com.obrovio.pbike.bluetooth.model.UartPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;

/**
 * The byte layouts of the device's UART history that the route transfer rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCharacteristicUtilTest {

    /**
     * Wraps the bytes in a UART_TX characteristic with no properties or permissions, since the
     * parser reads only its value.
     */
    private static BluetoothGattCharacteristic value(byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BluetoothUUIDs.Characteristics.UART_TX, 0, 0);
        characteristic.setValue(value);
        return characteristic;
    }

    @Test
    public void positionCountIsTheNumberInTheHeaderOrZero() {
        // The count sits between '>' and the closing '#'; no digits, a number too large for an int
        // (99999999999 is above 2147483647) and the end marker all give 0.
        assertEquals(12, BluetoothCharacteristicUtil.getUartPositionCount(value("#HIST_>12#".getBytes())));
        assertEquals(0, BluetoothCharacteristicUtil.getUartPositionCount(value("#HIST_>#".getBytes())));
        assertEquals(0, BluetoothCharacteristicUtil.getUartPositionCount(value("#HIST_>99999999999#".getBytes())));
        assertEquals(0, BluetoothCharacteristicUtil.getUartPositionCount(value("#HIST_END#".getBytes())));
    }

    /**
     * Signed coordinates and altitude, multi-byte id and route, and a time whose hour and minute
     * come in the first packet and the rest in the second.
     */
    @Test
    public void aPositionIsReadFromItsTwoPackets() throws Exception {
        UartPosition position = new UartPosition();
        // First packet, 20 little-endian bytes: int id, int latitude, int longitude, short
        // altitude, short horizontal and vertical error, then hour and minute bytes.
        BluetoothCharacteristicUtil.loadUartPositionFirstPart(value(ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(70000).putInt(-339000000).putInt(1512000000).putShort((short) -20).putShort((short) 6).putShort((short) 9)
                .put((byte) 23).put((byte) 59).array()), position);
        // Second packet, 8 bytes: second, two-digit year, month and day bytes, then an int route.
        BluetoothCharacteristicUtil.loadUartPositionSecondPart(value(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 58).put((byte) 24).put((byte) 12).put((byte) 31).putInt(300).array()), position);

        assertEquals(70000, position.getId());
        // Coordinates are scaled by ten million: -339000000 reads as -33.9.
        assertEquals(-33.9, position.getLatitude(), 1e-9);
        assertEquals(151.2, position.getLongitude(), 1e-9);
        assertEquals(-20, position.getAltitude());
        assertEquals(6, position.getHorizontalError());
        assertEquals(9, position.getVerticalError());
        assertEquals(300, position.getRoute());
        // 23:59 from the first packet and 58 seconds, year 24, month 12, day 31 from the second
        // give 2024-12-31 23:59:58.
        assertEquals("2024-12-31 23:59:58", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(position.getDateTime()));
    }
}
