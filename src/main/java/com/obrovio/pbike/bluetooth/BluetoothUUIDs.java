/*
 * Collects the fixed UUIDs used to look up GATT services, characteristics and descriptors, grouped
 * into three nested holder classes. Entries with a 16-bit number in their comment are written out
 * in full on the standard Bluetooth base UUID (0000xxxx-0000-1000-8000-00805f9b34fb). The
 * administration and device entries share one vendor base and differ only in their first group.
 * The UART entries use a separate base of their own.
 */
package com.obrovio.pbike.bluetooth;

import java.util.UUID;

/**
 * UUIDs of the GATT services, characteristics and descriptors used by the device.
*/
public class BluetoothUUIDs {

    /**
     * Descriptors
    */
    public static class Descriptors {

        // Client Characteristic Configuration (0x2902)
        public static final UUID CLIENT_CHARASTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    }

    /**
     * Characteristic Types
    */
    public static class Characteristics {
        // Generic Access Profile (0x1800)
        public static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
        // Battery (0x180F)
        public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        // Administration
        public static final UUID PASSWORD = UUID.fromString("00001001-7147-e766-5c7e-5c7ec5701061");
        /**
         * Every administration characteristic here keeps the vendor base ending
         * -7147-e766-5c7e-5c7ec5701061 and changes only the first group, so a new entry needs a
         * first group that is not already taken within that base.
         */
        public static final UUID VERSION = UUID.fromString("00001002-7147-e766-5c7e-5c7ec5701061");
        public static final UUID SERIAL_NUM = UUID.fromString("00001200-7147-e766-5c7e-5c7ec5701061");
        public static final UUID CLEAR_COUNTERS = UUID.fromString("00001202-7147-e766-5c7e-5c7ec5701061");
        public static final UUID CLEAR_CONFIG = UUID.fromString("00001203-7147-e766-5c7e-5c7ec5701061");
        public static final UUID LIFE_TIME_ON = UUID.fromString("00001400-7147-e766-5c7e-5c7ec5701061");
        public static final UUID LIFE_TIME_ON_TOTAL = UUID.fromString("00001402-7147-e766-5c7e-5c7ec5701061");
        public static final UUID PARAM_ADDR = UUID.fromString("00001300-7147-e766-5c7e-5c7ec5701061");
        public static final UUID PARAM_DATA = UUID.fromString("00001301-7147-e766-5c7e-5c7ec5701061");
        public static final UUID DIAGNOSTIC = UUID.fromString("00001500-7147-e766-5c7e-5c7ec5701061");
        public static final UUID STATUS = UUID.fromString("00001501-7147-e766-5c7e-5c7ec5701061");
        public static final UUID GPS_REQUEST = UUID.fromString("00003000-7147-e766-5c7e-5c7ec5701061");
        public static final UUID GPS_HISTORIC = UUID.fromString("00003001-7147-e766-5c7e-5c7ec5701061");
        public static final UUID ALARMS = UUID.fromString("00003100-7147-e766-5c7e-5c7ec5701061");
        // Devices
        public static final UUID DFU = UUID.fromString("00009000-7147-e766-5c7e-5c7ec5701061");
        // UART
        public static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        /**
         * RX ends its first group in 0002 and TX in 0003, while Services.UART uses 0001 on the
         * same base.
         */
        public static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    }

    /**
     * GATT Services
    */
    public static class Services {

        // Generic Access (0x1800)
        public static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
        // Battery (0x180F)
        public static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        // Administration 
        public static final UUID ADMINISTRATION = UUID.fromString("00001000-7147-e766-5c7e-5c7ec5701061");
        // UART
        public static final UUID UART = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    }

}
