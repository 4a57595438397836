/*
 * Maintains a Bluetooth LE GATT link to one bike device and turns app requests into GATT
 * operations that run one at a time. After a connect, the callback starts service discovery.
 * Discovery triggers a password write, and that write's success marks the device ready. Requests
 * made before their characteristic is discovered, or before the password is set, are stored as
 * UUIDs and replayed after discovery or after the password write. Each read, write or subscribe
 * becomes a command on a single-thread executor. A one-permit semaphore holds each command until
 * its GATT callback arrives; a failed callback or a 5000 ms timeout tears the link down and
 * reconnects after 5000 ms. Decoded results go to the battery, administration and UART callbacks,
 * and connection changes are sent as local broadcasts.
 */
package com.obrovio.pbike.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obrovio.pbike.bluetooth.commands.BluetoothCommand;
import com.obrovio.pbike.bluetooth.commands.BluetoothReadCommand;
import com.obrovio.pbike.bluetooth.commands.BluetoothSubscribeCommand;
import com.obrovio.pbike.bluetooth.commands.BluetoothUnsubscribeCommand;
import com.obrovio.pbike.bluetooth.commands.BluetoothWriteCommand;
import com.obrovio.pbike.bluetooth.model.UartPosition;
import com.obrovio.pbike.global.MyLogger;
import com.obrovio.pbike.model.pbike.PBikeVersion;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class PBikeConnection {
    /**
     * Each of these actions is sent through LocalBroadcastManager, so only receivers in this app
     * see it; the bike device travels under EXTRA_DEVICE.
     */
    public static final String ACTION_CONNECTED = "com.obrovio.pbike.bluetooth.ACTION_CONNECTED";
    public static final String ACTION_DISCONNECTED = "com.obrovio.pbike.bluetooth.ACTION_DISCONNECTED";
    public static final String ACTION_DEVICE_READY = "com.obrovio.pbike.bluetooth.ACTION_DEVICE_READY";
    public static final String EXTRA_DEVICE = "com.obrovio.pbike.bluetooth.EXTRA_DEVICE";

    Context mContext;
    BluetoothGatt mBluetoothGatt;
    BluetoothPBikeDevice mDevice;
    /**
     * Set when the GATT reports STATE_CONNECTED and cleared by disconnect; it says nothing about
     * whether services are discovered or the password is written.
     */
    boolean mConnected = false;
    /**
     * True only after the PASSWORD write succeeds on the current connection; it gates parameter,
     * GPS request and bootloader operations and is reset by disconnect.
     */
    boolean mIsPasswordSet = false;
    BatteryCallback mBatteryCallback;
    AdministrationCallback mAdministrationCallback;
    UartCallback mUartCallback;
    /**
     * Created lazily by enqueue; it may hold the same UUID more than once, and each entry is
     * replayed at most once per processQueue pass.
     */
    LinkedList<UUID> mCharacteristicsQueue;
    /**
     * Holds the first half of a UART position until its second packet arrives; set to null by the
     * end and error markers.
     */
    UartPosition mUartPosition;
    // The last GPS request value, which a queued GPS_REQUEST entry replays
    int mGpsRequest;
    /**
     * Main-looper handler, created by the first queueCommand; timeouts and delayed reconnects are
     * posted to it.
     */
    Handler mHandler;

    /**
     * All GATT results enter here; most branches decode through BluetoothCharacteristicUtil, pass
     * the value to a callback, and end the running command on success.
     */
    BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            MyLogger.d("onConnectionStateChange", "CCID: " + mDevice.getCcid() + " Status: " + String.valueOf(status) + " New state: " + String.valueOf(newState));

            // Every other state, including disconnecting, leads to a full disconnect that closes
            // the GATT; this path schedules no reconnect, so the owner has to call connect again.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                // Discovery is started before the connected broadcast; its result arrives in
                // onServicesDiscovered, which sends the password.
                discoverServices();
                sendConnectedBroadcast();
            } else {
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            MyLogger.d("onServicesDiscovered", "CCID: " + mDevice.getCcid() + " Status: " + String.valueOf(status));

            // The password is only sent while not yet set on this connection; a rediscovery on a
            // ready device skips it.
            if (!mIsPasswordSet) {
                setPassword();
            }

            // Replays the requests that were waiting for discovery; those that still need the
            // password put themselves back on the queue and are replayed again when the password
            // write succeeds.
            processQueue();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            MyLogger.d("onCharacteristicRead", "CCID: " + mDevice.getCcid() + " Status: " + String.valueOf(status) + " UUID: " + characteristic.getUuid().toString());

            // On a failed read the command is not dequeued; reconnect's disconnect clears the
            // commands and frees the permit instead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Dispatch is by owning service first, then by characteristic; a read on a service
                // or characteristic with no branch delivers nothing but still ends the command.
                if (characteristic.getService().getUuid().equals(BluetoothUUIDs.Services.BATTERY)) {
                    if (mBatteryCallback != null && characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.BATTERY_LEVEL)) {
                        int battery = BluetoothCharacteristicUtil.getBatteryLevel(characteristic);
                        mBatteryCallback.onGetBatteryLevel(mDevice, battery);
                        MyLogger.d("onGetBatteryLevel", "Battery Level: " + String.valueOf(battery));
                    }
                } else if (characteristic.getService().getUuid().equals(BluetoothUUIDs.Services.ADMINISTRATION)) {
                    if (mAdministrationCallback != null) {
                        if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.SERIAL_NUM)) {
                            String serialNum = BluetoothCharacteristicUtil.getSerialNumber(characteristic);
                            mAdministrationCallback.onGetSerialNumber(mDevice, serialNum);
                            MyLogger.d("onGetSerialNumber", "Serial Number: " + serialNum);
                        } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.VERSION)) {
                            PBikeVersion version = BluetoothCharacteristicUtil.getVersion(characteristic);
                            mAdministrationCallback.onGetDeviceVersion(mDevice, version);
                            MyLogger.d("onGetDeviceVersion", "Version: " + version.toString());
                        } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.STATUS)) {
                            int deviceStatus = BluetoothCharacteristicUtil.getStatus(characteristic);
                            mAdministrationCallback.onStatus(mDevice, deviceStatus);
                            MyLogger.d("onStatus", "Status: " + String.valueOf(deviceStatus));
                        } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.PARAM_DATA)) {
                            // PARAM_DATA has no meaning alone: the value last written to
                            // PARAM_ADDR on this GATT selects which parameter the data belongs to.
                            byte[] addr = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR).getValue();
                            if (addr != null) {
                                // No callback runs when the address matches none of these
                                // branches, but the command is still dequeued below.
                                if (addr.equals(BluetoothCharacteristicUtil.PARAM_ADDR_FALL_DETECTION)) {
                                    int data = BluetoothCharacteristicUtil.getFallDetectionData(characteristic);
                                    mAdministrationCallback.onGetFallDetection(mDevice, data);
                                    MyLogger.d("onGetFallDetection", "State: " + String.valueOf(data));
                                } else if (addr.equals(BluetoothCharacteristicUtil.PARAM_ADDR_SENS_FALL)) {
                                    int data = BluetoothCharacteristicUtil.getFallDetectionData(characteristic);
                                    mAdministrationCallback.onGetFallSensitivity(mDevice, data);
                                    MyLogger.d("onGetFallSensitivity", "Sensitivity: " + String.valueOf(data));
                                } else if (addr.equals(BluetoothCharacteristicUtil.PARAM_ADDR_MODE)) {
                                    int data = BluetoothCharacteristicUtil.getModeData(characteristic);
                                    mAdministrationCallback.onGetMode(mDevice, data);
                                    MyLogger.d("onGetMode", "Value: " + String.valueOf(data));
                                }
                            }
                        } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.GPS_HISTORIC)) {
                            // Historic GPS data reaches onGpsHistoric both from this read response
                            // and from notifications in onCharacteristicChanged; the logged text
                            // is empty when decoding gives null.
                            UserPBikePosition position = BluetoothCharacteristicUtil.getGpsResponse(characteristic);
                            mAdministrationCallback.onGpsHistoric(mDevice, position);
                            MyLogger.d("onGpsHistoric", "Position: " + (position != null ? position.toString() : ""));
                        }
                    }
                }

                // Runs only after the callback has been served, so the next command cannot start
                // while this result is still being handled.
                dequeueCommand();
            } else {
                // Any non-success status is treated as a broken link rather than retried.
                reconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            MyLogger.d("onCharacteristicWrite", "CCID: " + mDevice.getCcid() + " Status: " + String.valueOf(status) + " UUID: " + characteristic.getUuid().toString());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // processQueue runs before dequeueCommand below, so any command it queues waits on
                // the permit that this password write still holds.
                if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.PASSWORD)) {
                    mIsPasswordSet = true;
                    // Receivers of ACTION_DEVICE_READY can rely on isDeviceReady returning true
                    // from now until the next disconnect.
                    sendDeviceReadyBroadcast();
                    processQueue();
                    MyLogger.d("onDeviceReady", "");
                } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.PARAM_ADDR)) {
                    // Address writes only select the parameter; the data write reports the result
                } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.PARAM_DATA)) {
                    // As in the read path, the cached PARAM_ADDR value chooses which set callback
                    // reports the written data.
                    byte[] addr = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR).getValue();
                    if (addr != null) {
                        if (addr.equals(BluetoothCharacteristicUtil.PARAM_ADDR_FALL_DETECTION)) {
                            int data = BluetoothCharacteristicUtil.getFallDetectionData(characteristic);
                            mAdministrationCallback.onSetFallDetection(mDevice, data);
                            MyLogger.d("onSetFallDetection", String.valueOf(data));
                        } else if (addr.equals(BluetoothCharacteristicUtil.PARAM_ADDR_SENS_FALL)) {
                            int data = BluetoothCharacteristicUtil.getFallSensitivityData(characteristic);
                            mAdministrationCallback.onSetFallSensitivity(mDevice, data);
                            MyLogger.d("onSetFallSensitivity", String.valueOf(data));
                        } else if (addr.equals(BluetoothCharacteristicUtil.PARAM_ADDR_MODE)) {
                            int data = BluetoothCharacteristicUtil.getModeData(characteristic);
                            mAdministrationCallback.onSetMode(mDevice, data);
                            MyLogger.d("onSetMode", String.valueOf(data));
                        }
                    }
                } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.GPS_REQUEST)) {
                        // The value passed on is decoded from the characteristic just written, so
                        // it echoes what was sent, not a reply from the device.
                        int cmd = BluetoothCharacteristicUtil.getGpsRequest(characteristic);
                        mAdministrationCallback.onSetGpsRequest(mDevice, cmd);
                        MyLogger.d("onSetGpsRequest", "");
                } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.DFU)) {
                    mAdministrationCallback.onSetBootloaderMode(mDevice);
                    MyLogger.d("onSetBootloaderMode", "");
                }

                // Every successful write ends the running command, including the PARAM_ADDR step,
                // which has no callback of its own.
                dequeueCommand();
            } else {
                reconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            MyLogger.d("onCharacteristicChanged", "CCID: " + mDevice.getCcid() + " UUID: " + characteristic.getUuid().toString());

            // Notifications are not tied to a command, so this method never dequeues and never
            // reconnects; it fires only for characteristics that were subscribed.
            if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.BATTERY_LEVEL)) {
                int value = BluetoothCharacteristicUtil.getBatteryLevel(characteristic);
                mBatteryCallback.onGetBatteryLevel(mDevice, value);
                MyLogger.d("onGetBatteryLevel", "Battery Level: " + String.valueOf(value));
            } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.ALARMS)) {
                int alarm = BluetoothCharacteristicUtil.getAlarm(characteristic);
                mAdministrationCallback.onAlarmFired(mDevice, alarm);
                MyLogger.d("onAlarmFired", "Value: " + String.valueOf(alarm));
            } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.GPS_HISTORIC)) {
                UserPBikePosition position = BluetoothCharacteristicUtil.getGpsResponse(characteristic);
                mAdministrationCallback.onGpsHistoric(mDevice, position);
                MyLogger.d("onGpsHistoric", "Position: " + (position != null ? position.toString() : ""));
            } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.STATUS)) {
                int status = BluetoothCharacteristicUtil.getStatus(characteristic);
                mAdministrationCallback.onStatus(mDevice, status);
                MyLogger.d("onStatus", "Status: " + String.valueOf(status));
            } else if (characteristic.getUuid().equals(BluetoothUUIDs.Characteristics.UART_TX)) {
                if (mUartCallback != null) {
                    // The UART packet is read as text from offset 0 so the control markers can be
                    // recognised; any other packet is treated as binary position data.
                    final String value = characteristic.getStringValue(0);
                    // The header's prefix is matched and the count is decoded from the same
                    // packet; the end and error markers must match exactly.
                    if (value.startsWith("#HIST_>")) {
                        int count = BluetoothCharacteristicUtil.getUartPositionCount(characteristic);
                        mUartCallback.onUartPositionStart(mDevice, count);
                        MyLogger.d("onUartPositionStart", "Count: " + String.valueOf(count));
                    } else if (value.equals("#HIST_END#")) {
                        // Clearing the partial position means a stray short packet after the end
                        // marker is ignored.
                        mUartPosition = null;
                        mUartCallback.onUartPositionEnd(mDevice);
                        MyLogger.d("onUartPositionEnd", "");
                    } else if (value.equals("#HIST_ERROR#")) {
                        mUartPosition = null;
                        mUartCallback.onUartPositionError(mDevice, "");
                        MyLogger.d("onUartPositionError", "");
                    } else if (characteristic.getValue().length == 20) {
                        // A position arrives in two packets; a full 20-byte packet starts a new one
                        mUartPosition = new UartPosition();
                        // Replaces any unfinished earlier position, so a lost second half only
                        // drops that one position.
                        BluetoothCharacteristicUtil.loadUartPositionFirstPart(characteristic, mUartPosition);
                    } else if (mUartPosition != null) {
                        // A second part with no first part before it is dropped
                        BluetoothCharacteristicUtil.loadUartPositionSecondPart(characteristic, mUartPosition);
                        // mUartPosition stays set after delivery, so a further short packet is
                        // applied to the same object and delivered again until a 20-byte packet or
                        // a marker replaces or clears it.
                        mUartCallback.onUartPositionRead(mDevice, mUartPosition);
                        MyLogger.d("onUartPositionRead", mUartPosition.toString());
                    }
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor reads only reach the base class; they neither end a command nor trigger a
            // reconnect.
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            MyLogger.d("onDescriptorWrite", "CCID: " + mDevice.getCcid() + " Status: " + String.valueOf(status) + " UUID: " + descriptor.getUuid().toString());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful descriptor write completes the running command, in the same way as
                // a read or write result.
                dequeueCommand();
            } else {
                reconnect();
            }
        }
    };

    /**
     * Private, so instances come only from getInstance; mHandler and the command executor are
     * shared by nothing outside this instance.
     */
    private PBikeConnection(Context context, BluetoothPBikeDevice device) {
        mContext = context;
        mDevice = device;
    }

    /**
     * A new object is made on every call and nothing is cached, so two calls for one device give
     * two independent connections once each is connected.
     */
    public static PBikeConnection getInstance(Context context, BluetoothPBikeDevice device) {
        return new PBikeConnection(context, device);
    }

    public BluetoothPBikeDevice getDevice() {
        return mDevice;
    }

    /**
     * auto is passed as autoConnect. A null result means the system refused to create a GATT
     * client, and no callbacks will follow. A reconnect still pending is dropped, and the GATT
     * client of an earlier connect is closed.
     */
    public boolean connect(boolean auto) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mReconnectRunnable);
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // Callbacks for this GATT client are routed to mBluetoothGattCallback; a null result
        // leaves mBluetoothGatt null, so later lookups return null and discoverServices does
        // nothing.
        mBluetoothGatt = mDevice.getBtDevice().connectGatt(mContext, auto, mBluetoothGattCallback);
        return (mBluetoothGatt != null);
    }

    /**
     * close() releases the GATT client, so this instance needs connect() again before it can be
     * used. clearCommands runs even when no GATT exists. A reconnect still pending is dropped.
     */
    public void disconnect() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mReconnectRunnable);
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            Log.d("disconnect", mDevice.getCcid());
        }

        // Clearing commands before the flags and the broadcast means that no command is still
        // running or pending by the time receivers react to the disconnect.
        clearCommands();
        mConnected = false;
        mIsPasswordSet = false;
        // The broadcast is sent even if no GATT existed, so receivers can see ACTION_DISCONNECTED
        // without a matching ACTION_CONNECTED.
        sendDisconnectedBroadcast();
    }

    /**
     * Reconnects with autoConnect set to true 5000 ms later, on the main looper, without blocking
     * the thread that reported the failure or timeout.
     */
    private void reconnect() {
        disconnect();
        // Depends on mHandler already existing; the callers in this file are the failure callbacks
        // and the timeout, both of which follow a queueCommand that created it.
        mHandler.postDelayed(mReconnectRunnable, 5000);
    }

    /**
     * One shared instance, so removeCallbacks in connect and disconnect can cancel a pending
     * delayed reconnect.
     */
    Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // With autoConnect true, Android waits for the device to become available instead of
            // giving up after a short attempt.
            connect(true);
        }
    };

    /**
     * True between STATE_CONNECTED and the next disconnect, even while services are still
     * undiscovered and the password is unset.
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Means the password write succeeded on the current connection; gated operations are sent at
     * once only while this is true.
     */
    public boolean isDeviceReady() {
        return mIsPasswordSet;
    }

    /**
     * Callbacks may be replaced at any time; results that arrive later go to the callback set at
     * that moment.
     */
    public void setBatteryCallback(BatteryCallback callback) {
        mBatteryCallback = callback;
    }

    public void setAdministrationCallback(AdministrationCallback callback) {
        mAdministrationCallback = callback;
    }

    public void setUartCallback(UartCallback callback) {
        mUartCallback = callback;
    }

    /**
     * Each getter follows one pattern: if discovery has found the characteristic, a read is
     * queued; otherwise the UUID is stored and discovery is started, and onServicesDiscovered
     * replays it. This read is not gated on the password.
     */
    public void getBatteryLevel() {
        BluetoothGattCharacteristic characteristic = getBatteryCharacteristic(BluetoothUUIDs.Characteristics.BATTERY_LEVEL);
        if (characteristic != null) {
            readCharacteristic(characteristic);
        } else {
            enqueue(BluetoothUUIDs.Characteristics.BATTERY_LEVEL);
            discoverServices();
        }
    }

    /**
     * Same discovery-or-enqueue pattern; the serial number read is not gated on the password.
     */
    public void getSerialNumber() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.SERIAL_NUM);
        if (characteristic != null) {
            readCharacteristic(characteristic);
        } else {
            enqueue(BluetoothUUIDs.Characteristics.SERIAL_NUM);
            discoverServices();
        }
    }

    /**
     * Same pattern; the result reaches onGetDeviceVersion through the VERSION branch of
     * onCharacteristicRead.
     */
    public void getDeviceVersion() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.VERSION);
        if (characteristic != null) {
            readCharacteristic(characteristic);
        } else {
            enqueue(BluetoothUUIDs.Characteristics.VERSION);
            discoverServices();
        }
    }

    /**
     * Same pattern; status also arrives as notifications once subscribeStatus has taken effect.
     */
    public void getDeviceStatus() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.STATUS);
        if (characteristic != null) {
            readCharacteristic(characteristic);
        } else {
            enqueue(BluetoothUUIDs.Characteristics.STATUS);
            discoverServices();
        }
    }

    /**
     * Setting a parameter takes two commands, an address write and then a data write; the single
     * executor and the fair permit keep them in that order, which the write callback needs to
     * report the right parameter.
     */
    public void setFallDetection(int state) {
        setFallDetectionAddr();
        setFallDetectionData(state);
    }

    /**
     * Reading a parameter also starts with an address write, then reads PARAM_DATA; the read
     * result is interpreted through the address already cached on PARAM_ADDR.
     */
    public void getFallDetection() {
        getFallDetectionAddr();
        getFallDetectionData();
    }

    /**
     * Same two-step address-then-data sequence as setFallDetection, for the sensitivity parameter.
     */
    public void setFallSensitivity(int value) {
        setFallSensitivityAddr();
        setFallSensitivityData(value);
    }

    /**
     * Address write followed by a data read; the result is reported through onGetFallSensitivity.
     */
    public void getFallSensitivity() {
        getFallSensitivityAddr();
        getFallSensitivityData();
    }

    /**
     * Address write followed by a data read; the result is reported through onGetMode.
     */
    public void getMode() {
        getModeAddr();
        getModeData();
    }

    /**
     * Address write followed by a data write; the result is reported through onSetMode.
     */
    public void setMode(int value) {
        setModeAddr();
        setModeData(value);
    }

    public void setGpsRequest(int value) {
        // Stored before anything else, so a queued GPS_REQUEST entry replays the latest value;
        // several queued entries all send that same value.
        mGpsRequest = value;
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.GPS_REQUEST);
        if (characteristic != null) {
            // When this call returns false, nothing is written and nothing is queued.
            if (BluetoothCharacteristicUtil.setGpsRequest(characteristic, value)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    // The characteristic is already discovered, so no discovery is started; the
                    // entry is replayed when the password write succeeds.
                    enqueue(BluetoothUUIDs.Characteristics.GPS_REQUEST);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.GPS_REQUEST);
            discoverServices();
        }
    }

    /**
     * Not gated on the password; the result reaches onGpsHistoric through the GPS_HISTORIC read
     * branch.
     */
    public void getGpsHistoric() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.GPS_HISTORIC);
        if (characteristic != null) {
            readCharacteristic(characteristic);
        } else {
            enqueue(BluetoothUUIDs.Characteristics.GPS_HISTORIC);
            discoverServices();
        }
    }

    /**
     * Same gating as setGpsRequest; it only writes once the password is set, and otherwise queues
     * DFU for replay.
     */
    public void setBootloaderMode() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.DFU);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setBootloaderMode(characteristic)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    enqueue(BluetoothUUIDs.Characteristics.DFU);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.DFU);
            discoverServices();
        }
    }

    /**
     * Subscriptions are never enqueued: if the characteristic is not yet discovered, only
     * discovery starts, and the caller has to subscribe again afterwards.
     */
    public void subscribeBatteryLevel() {
        BluetoothGattCharacteristic characteristic =  getBatteryCharacteristic(BluetoothUUIDs.Characteristics.BATTERY_LEVEL);
        if (characteristic != null) {
            subscribe(characteristic, BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
        } else {
            discoverServices();
        }
    }

    /**
     * Alarm notifications reach onAlarmFired through onCharacteristicChanged once the subscription
     * is active.
     */
    public void subscribeAlarms() {
        BluetoothGattCharacteristic characteristic =  getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.ALARMS);
        if (characteristic != null) {
            subscribe(characteristic, BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
        } else {
            discoverServices();
        }
    }

    /**
     * After this takes effect, each historic position notification reaches onGpsHistoric.
     */
    public void subscribeGpsHistoric() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.GPS_HISTORIC);
        if (characteristic != null) {
            subscribe(characteristic, BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
        } else {
            discoverServices();
        }
    }

    /**
     * After this takes effect, status changes reach onStatus without a read.
     */
    public void subscribeStatus() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.STATUS);
        if (characteristic != null) {
            subscribe(characteristic, BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
        } else {
            discoverServices();
        }
    }

    /**
     * Stops notifications for the GPS_HISTORIC characteristic; like the subscribe methods, nothing
     * is replayed if discovery is still needed.
     */
    public void unsubscribePosition() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.GPS_HISTORIC);
        if (characteristic != null) {
            unsubscribe(characteristic, BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
        } else {
            discoverServices();
        }
    }

    /**
     * Subscribes to UART_TX; its notifications feed the UART marker and position handling in
     * onCharacteristicChanged.
     */
    public void subscribeUartRx() {
        BluetoothGattCharacteristic characteristic =  getUartCharacteristic(BluetoothUUIDs.Characteristics.UART_TX);
        if (characteristic != null) {
            subscribe(characteristic, BluetoothUUIDs.Descriptors.CLIENT_CHARASTERISTIC_CONFIGURATION);
        } else {
            discoverServices();
        }
    }

    private void checkBond() throws DeviceNotBondedException {
        if (!isDeviceBonded()) {
            throw new DeviceNotBondedException();
        }
    }

    /**
     * Not gated on mIsPasswordSet, because its own successful write is what sets that flag; a
     * false result from the util call sends nothing.
     */
    private void setPassword() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PASSWORD);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setPassword(characteristic)) {
                writeCharacteristic(characteristic);
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PASSWORD);
            discoverServices();
        }
    }

    /**
     * Does the same as setFallDetectionAddr, because reading a parameter also begins by selecting
     * its address.
     */
    private void getFallDetectionAddr() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setFallDetectionAddr(characteristic)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    // Starts the password write and queues the entry; checkCharacteristic drops
                    // PARAM_ADDR entries, so this request must be made again once isDeviceReady is
                    // true.
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
            discoverServices();
        }
    }

    /**
     * Unlike the plain reads above, this read is gated on the password, matching the address write
     * it depends on.
     */
    private void getFallDetectionData() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_DATA);
        if (characteristic != null) {
            if (mIsPasswordSet) {
                readCharacteristic(characteristic);
            } else {
                setPassword();
                enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            discoverServices();
        }
    }

    private void setFallDetectionAddr() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setFallDetectionAddr(characteristic)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
            discoverServices();
        }
    }

    /**
     * The util call loads state into PARAM_DATA; a false result sends nothing, so the address
     * write queued before it goes out alone.
     */
    private void setFallDetectionData(int state) {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_DATA);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setFallDetectionData(characteristic, state)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            discoverServices();
        }
    }

    /**
     * Writes the sensitivity address as the first step of a sensitivity read.
     */
    private void getFallSensitivityAddr() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setFallSensitivityAddr(characteristic)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
            discoverServices();
        }
    }

    /**
     * Same address write as getFallSensitivityAddr, used as the first step of setting the value.
     */
    private void setFallSensitivityAddr() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setFallSensitivityAddr(characteristic)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
            discoverServices();
        }
    }

    /**
     * Sends the data write only once the password is set; the parameter it targets comes from the
     * address write queued just before it.
     */
    private void setFallSensitivityData(int value) {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_DATA);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setFallSensitivityData(characteristic, value)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            discoverServices();
        }
    }

    /**
     * Reads PARAM_DATA for the sensitivity parameter; if the password is unset, the queued entry
     * is dropped on replay.
     */
    private void getFallSensitivityData() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_DATA);
        if (characteristic != null) {
            if (mIsPasswordSet) {
                readCharacteristic(characteristic);
            } else {
                setPassword();
                enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            discoverServices();
        }
    }

    /**
     * Writes the mode address first; the util call's boolean decides whether the write is queued.
     */
    private void getModeAddr() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.getModeAddr(characteristic)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
            discoverServices();
        }
    }

    /**
     * Reads PARAM_DATA after the mode address write; onGetMode reports the result.
     */
    private void getModeData() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_DATA);
        if (characteristic != null) {
            if (mIsPasswordSet) {
                readCharacteristic(characteristic);
            } else {
                setPassword();
                enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            discoverServices();
        }
    }

    /**
     * First step of setMode; the write is skipped when the util call returns false.
     */
    private void setModeAddr() {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_ADDR);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setModeAddr(characteristic)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_ADDR);
            discoverServices();
        }
    }

    /**
     * Second step of setMode; onSetMode reports the written value once the write succeeds.
     */
    private void setModeData(int value) {
        BluetoothGattCharacteristic characteristic = getAdministrationCharacteristic(BluetoothUUIDs.Characteristics.PARAM_DATA);
        if (characteristic != null) {
            if (BluetoothCharacteristicUtil.setModeData(characteristic, value)) {
                if (mIsPasswordSet) {
                    writeCharacteristic(characteristic);
                } else {
                    setPassword();
                    enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
                }
            }
        } else {
            enqueue(BluetoothUUIDs.Characteristics.PARAM_DATA);
            discoverServices();
        }
    }

    /**
     * Does nothing without a GATT client; results always come back through onServicesDiscovered,
     * which also sends the password and replays the queue.
     */
    private void discoverServices() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    private void enqueue(UUID uuid) {
        if (mCharacteristicsQueue == null) {
            mCharacteristicsQueue = new LinkedList<>();
        }

        // Nothing here removes duplicates, so repeated calls before discovery replay repeatedly.
        mCharacteristicsQueue.add(uuid);
    }

    private void processQueue() {
        if (mCharacteristicsQueue != null) {
            // The size is taken once so that entries put back during the loop are left for a later
            // pass. For example, with [GPS_REQUEST, SERIAL_NUM] queued before the password is set,
            // size is 2: the GPS entry is enqueued again, the serial read is queued, and
            // afterwards the queue holds only [GPS_REQUEST].
            int size = mCharacteristicsQueue.size();
            for (int i = 0; i < size; i++) {
                UUID uuid = mCharacteristicsQueue.remove();
                checkCharacteristic(uuid);
            }
        }
    }

    private boolean isDeviceBonded() {
        return (mDevice.getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED);
    }

    /**
     * Replays each queued request. Queued PARAM_ADDR and PARAM_DATA entries are removed from the
     * queue without any action: the UUID alone tells neither the parameter nor whether its data
     * was to be read or written.
     */
    private void checkCharacteristic(UUID uuid) {
        Log.d("checkCharacteristic", uuid.toString());
        if (uuid.equals(BluetoothUUIDs.Characteristics.PASSWORD)) {
            setPassword();
        } else if (uuid.equals(BluetoothUUIDs.Characteristics.BATTERY_LEVEL)) {
            getBatteryLevel();
        } else if (uuid.equals(BluetoothUUIDs.Characteristics.SERIAL_NUM)) {
            getSerialNumber();
        } else if (uuid.equals(BluetoothUUIDs.Characteristics.PARAM_ADDR)) {

        } else if (uuid.equals(BluetoothUUIDs.Characteristics.PARAM_DATA)) {

        } else if (uuid.equals(BluetoothUUIDs.Characteristics.GPS_REQUEST)) {
            // Replays with the most recent value passed to setGpsRequest, not the value given when
            // the entry was queued.
            setGpsRequest(mGpsRequest);
        } else if (uuid.equals(BluetoothUUIDs.Characteristics.GPS_HISTORIC)) {
            getGpsHistoric();
        } else if (uuid.equals(BluetoothUUIDs.Characteristics.VERSION)) {
            getDeviceVersion();
        } else if (uuid.equals(BluetoothUUIDs.Characteristics.STATUS)) {
            getDeviceStatus();
        } else if (uuid.equals(BluetoothUUIDs.Characteristics.DFU)) {
            setBootloaderMode();
        }
    }

    /**
     * Returns null when there is no GATT or the service is not in the discovered set; callers
     * treat null as a reason to enqueue and rediscover.
     */
    private synchronized BluetoothGattCharacteristic getBatteryCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = null;
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(BluetoothUUIDs.Services.BATTERY);
            if (service != null) {
                characteristic = service.getCharacteristic(uuid);
            }
        }

        return characteristic;
    }

    /**
     * Serves almost every operation and both PARAM_DATA callback branches; it returns null before
     * discovery completes.
     */
    private synchronized BluetoothGattCharacteristic getAdministrationCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = null;
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(BluetoothUUIDs.Services.ADMINISTRATION);
            if (service != null) {
                characteristic = service.getCharacteristic(uuid);
            }
        }

        return characteristic;
    }

    /**
     * Only subscribeUartRx uses it; it returns null if the UART service is not present.
     */
    private synchronized BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = null;
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(BluetoothUUIDs.Services.UART);
            if (service != null) {
                characteristic = service.getCharacteristic(uuid);
            }
        }

        return characteristic;
    }

    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only wraps and queues the read; it runs later on the executor thread, and its result arrives
     * in onCharacteristicRead.
     */
    private synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        queueCommand(new BluetoothReadCommand(characteristic));
    }

    /**
     * The value loaded by the util call is the one on this characteristic object when the command
     * executes.
     */
    private synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        queueCommand(new BluetoothWriteCommand(characteristic));
    }

    private synchronized void writeDescriptor(BluetoothGattDescriptor descriptor) {

    }

    private synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

    }

    private synchronized void subscribe(BluetoothGattCharacteristic characteristic, UUID descriptorUUID) {
        // The descriptor UUID argument is not passed on; the command is given only the
        // characteristic.
        queueCommand(new BluetoothSubscribeCommand(characteristic));
    }

    private synchronized void unsubscribe(BluetoothGattCharacteristic characteristic, UUID descriptorUUID) {
        // Completes through onDescriptorWrite like any other descriptor command.
        queueCommand(new BluetoothUnsubscribeCommand(characteristic));
    }

    private void sendConnectedBroadcast() {
        Intent intent = new Intent(ACTION_CONNECTED);
        // putExtra only compiles here because BluetoothPBikeDevice is Parcelable or Serializable.
        intent.putExtra(EXTRA_DEVICE, mDevice);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendDisconnectedBroadcast() {
        Intent intent = new Intent(ACTION_DISCONNECTED);
        intent.putExtra(EXTRA_DEVICE, mDevice);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendDeviceReadyBroadcast() {
        Intent intent = new Intent(ACTION_DEVICE_READY);
        intent.putExtra(EXTRA_DEVICE, mDevice);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The command list and also the lock that guards mRunningCommand and the timeout; its head is
     * the running command, because commands start strictly in the order they were added.
     */
    LinkedList<BluetoothCommand> mCommandQueue = new LinkedList<>();
    /**
     * The command that holds the permit and waits for its callback; null when none does.
     */
    BluetoothCommand mRunningCommand;
    /**
     * There is one worker thread, and each runnable blocks it on the permit, so a command cannot
     * start before every earlier one has finished or been cleared.
     */
    Executor mCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * One permit, taken when a command starts; it is freed by dequeueCommand on success or by
     * clearCommands on disconnect.
     */
    Semaphore mCommandLock = new Semaphore(1, true);
    private void queueCommand(BluetoothCommand command) {
        synchronized (mCommandQueue) {
            mCommandQueue.add(command);
            Log.d("QUEUE", mDevice.getCcid() + ": " + String.valueOf(mCommandQueue.size()));
            Runnable task = new ExecuteCommandRunnable(command);
            // The runnable is submitted before mHandler may exist, but it reads mHandler only
            // under this same lock, so it cannot run that part until this block has finished.
            mCommandExecutor.execute(task);

            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
        }
    }

    /**
     * Fires on the main looper if no read, write or descriptor callback arrives within 5000 ms of
     * the start of the running command. It tears the link down and reconnects, which also clears
     * the pending command queue.
     */
    Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The disconnect inside reconnect runs clearCommands, which frees the permit the
            // timed-out command held.
            reconnect();
            Log.d("TIMEOUT", mDevice.getCcid() + ": reconnect");
        }
    };

    /**
     * Called from GATT callbacks only after a successful operation. It drops the running command,
     * the head of mCommandQueue, and frees the lock so the next ExecuteCommandRunnable can start.
     * A callback that arrives with no command running (its command was cleared) does nothing.
     */
    private void dequeueCommand() {
        synchronized (mCommandQueue) {
            if (mRunningCommand == null) {
                // Guards against releasing a permit twice when a callback arrives after
                // clearCommands has already freed it.
                return;
            }
            mRunningCommand = null;
            if (mHandler != null) {
                // mTimeoutRunnable is one shared instance, so this cancels the running command's
                // timeout; a new timeout is posted only under this lock, after this block ends.
                mHandler.removeCallbacks(mTimeoutRunnable);
            }
            // Removes the head, which is the command that just completed.
            mCommandQueue.pop();
            mCommandLock.release();
            Log.d("DEQUEUE", mDevice.getCcid() + ": " + String.valueOf(mCommandQueue.size()));
        }
    }

    /**
     * Releasing here lets a worker that is blocked on the lock continue after a disconnect. Only
     * the running command holds the permit, so with none running there is nothing to release.
     * Runnables already handed to the executor skip their cleared commands.
     */
    private void clearCommands() {
        synchronized (mCommandQueue) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimeoutRunnable);
            }
            if (mRunningCommand != null) {
                mRunningCommand = null;
                // Releasing only when a command was running keeps the semaphore at exactly one
                // permit.
                mCommandLock.release();
            }
            // Runnables already in the executor stay there, but they find their commands missing
            // and exit at once.
            mCommandQueue.clear();
        }
    }

    // Runs one command at a time; the lock is released when the command's callback arrives
    class ExecuteCommandRunnable implements Runnable {
        BluetoothCommand mCommand;

        public ExecuteCommandRunnable(BluetoothCommand command) {
            mCommand = command;
        }

        @Override
        public void run() {
            // Waits on the executor thread, not on the caller's thread, so queueing never blocks
            // the app.
            mCommandLock.acquireUninterruptibly();
            synchronized (mCommandQueue) {
                // A command cleared by a disconnect while it waited is skipped
                if (!mCommandQueue.contains(mCommand)) {
                    mCommandLock.release();
                    return;
                }
                // Marking the command running and arming its timeout under one lock means
                // dequeueCommand and clearCommands always see both or neither.
                mRunningCommand = mCommand;
                mHandler.postDelayed(mTimeoutRunnable, 5000);
            }
            // Runs outside the lock so GATT callbacks on another thread can take it in
            // dequeueCommand; it uses whichever GATT client is current now, and if no callback
            // follows, only the timeout ends the wait.
            mCommand.execute(mBluetoothGatt);
        }
    }
}
