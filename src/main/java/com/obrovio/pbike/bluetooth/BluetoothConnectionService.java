/*
 * Keeps one PBikeConnection per bike, keyed by the ccid of its device, and lets in-process clients
 * bind to it and drive those connections. A client gets the service through LocalBinder and calls
 * connect with a PBike, which creates and registers the connection. After that, each command
 * method takes a ccid, finds the matching connection and forwards the call; a ccid with no
 * connection is silently ignored. Device events come back through three callback objects, which
 * wrap each event in an Intent (ACTION_ name plus EXTRA_ values) and send it as a local broadcast.
 * mConnectionList is created lazily by addConnection and is set to null in onDestroy.
 */
package com.obrovio.pbike.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.obrovio.pbike.bluetooth.model.UartPosition;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.PBikeVersion;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import java.util.ArrayList;

/**
 * Bound service: it holds the connection list and the callback objects, and it turns every device
 * event into a local broadcast rather than a return value.
 */
public class BluetoothConnectionService extends Service{
    //==============================================================================================
    // Constants
    //==============================================================================================
    public static final String ACTION_BATTERY_LEVEL         = "com.obrovio.pbike.bluetooth.ACTION_BATTERY_LEVEL";
    /**
     * Broadcast action names, one per event the connections report. Receivers register for these
     * names, and each broadcast Intent is built with exactly one of them.
     */
    public static final String ACTION_SERIAL_NUMBER         = "com.obrovio.pbike.bluetooth.ACTION_SERIAL_NUMBER";
    public static final String ACTION_DEVICE_VERSION        = "com.obrovio.pbike.bluetooth.ACTION_DEVICE_VERSION";
    public static final String ACTION_GET_FALL_DETECTION    = "com.obrovio.pbike.bluetooth.ACTION_GET_FALL_DETECTION";
    public static final String ACTION_SET_FALL_DETECTION    = "com.obrovio.pbike.bluetooth.ACTION_SET_FALL_DETECTION";
    public static final String ACTION_GET_FALL_SENSITIVITY  = "com.obrovio.pbike.bluetooth.ACTION_GET_FALL_SENSITIVITY";
    public static final String ACTION_SET_FALL_SENSITIVITY  = "com.obrovio.pbike.bluetooth.ACTION_SET_FALL_SENSITIVITY";
    public static final String ACTION_GET_MODE              = "com.obrovio.pbike.bluetooth.ACTION_GET_MODE";
    public static final String ACTION_SET_MODE              = "com.obrovio.pbike.bluetooth.ACTION_SET_MODE";
    public static final String ACTION_ALARM_FIRED           = "com.obrovio.pbike.bluetooth.ACTION_ALARM_FIRED";
    public static final String ACTION_SET_GPS_REQUEST       = "com.obrovio.pbike.bluetooth.ACTION_SET_GPS_REQUEST";
    public static final String ACTION_GPS_HISTORIC          = "com.obrovio.pbike.bluetooth.ACTION_GPS_HISTORIC";
    public static final String ACTION_STATUS                = "com.obrovio.pbike.bluetooth.ACTION_STATUS";
    public static final String ACTION_SET_BOOTLOADER_MODE   = "com.obrovio.pbike.bluetooth.ACTION_SET_BOOTLOADER_MODE";
    public static final String ACTION_UART_POSITION_START   = "com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_START";
    public static final String ACTION_UART_POSITION_END     = "com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_END";
    public static final String ACTION_UART_POSITION_ERROR   = "com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_ERROR";
    public static final String ACTION_UART_POSITION_READ    = "com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_READ";
    //==============================================================================================

    //==============================================================================================
    // Intent Extras
    //==============================================================================================
    public static final String EXTRA_DEVICE                 = "com.obrovio.pbike.bluetooth.EXTRA_DEVICE";
    /**
     * Extra keys for the broadcast payloads. EXTRA_DEVICE is put on every broadcast; each of the
     * others belongs to only some actions, and several actions share the same key.
     */
    public static final String EXTRA_BATTERY_LEVEL          = "com.obrovio.pbike.bluetooth.EXTRA_BATTERY_LEVEL";
    public static final String EXTRA_SERIAL_NUMBER          = "com.obrovio.pbike.bluetooth.EXTRA_SERIAL_NUMBER";
    public static final String EXTRA_DEVICE_VERSION         = "com.obrovio.pbike.bluetooth.EXTRA_DEVICE_VERSION";
    public static final String EXTRA_FALL_DETECTION_STATE   = "com.obrovio.pbike.bluetooth.EXTRA_FALL_DETECTION_STATE";
    public static final String EXTRA_FALL_SENSITIVITY       = "com.obrovio.pbike.bluetooth.EXTRA_FALL_SENSITIVITY";
    public static final String EXTRA_MODE                   = "com.obrovio.pbike.bluetooth.EXTRA_MODE";
    public static final String EXTRA_REQUEST_VALUE          = "com.obrovio.pbike.bluetooth.EXTRA_REQUEST_VALUE";
    public static final String EXTRA_ALARM                  = "com.obrovio.pbike.bluetooth.EXTRA_ALARM";
    public static final String EXTRA_POSITION               = "com.obrovio.pbike.bluetooth.EXTRA_POSITION";
    public static final String EXTRA_STATUS                 = "com.obrovio.pbike.bluetooth.EXTRA_STATUS";
    public static final String EXTRA_UART_POSITION_COUNT    = "com.obrovio.pbike.bluetooth.EXTRA_UART_POSITION_COUNT";
    public static final String EXTRA_UART_POSITION          = "com.obrovio.pbike.bluetooth.EXTRA_UART_POSITION";
    public static final String EXTRA_UART_POSITION_ERROR    = "com.obrovio.pbike.bluetooth.EXTRA_UART_POSITION_ERROR";
    //==============================================================================================

    //==============================================================================================
    // Variables
    //==============================================================================================
    ArrayList<PBikeConnection> mConnectionList;
    /**
     * The same binder instance is returned to every client, and its getService hands back this
     * service object, so clients call its methods directly in the same process.
     */
    private LocalBinder mBinder = new LocalBinder();
    //==============================================================================================

    //==============================================================================================
    // Callbacks
    //==============================================================================================
    private BatteryCallback mBatteryCallback = new BatteryCallback() {
        // Battery events become ACTION_BATTERY_LEVEL broadcasts that carry the device and the
        // level unchanged. The same BatteryCallback instance is attached to every connection the
        // service creates.
        @Override
        public void onGetBatteryLevel(BluetoothPBikeDevice device, int batteryLevel) {
            sendLocalBroadcast(getBatteryLevelIntent(device, batteryLevel));
        }
    };

    /**
     * Maps each administration event to its own broadcast action. The device that raised the event
     * is always passed along, so receivers can tell which bike it came from.
     */
    private AdministrationCallback mAdministrationCallback = new AdministrationCallback() {
        @Override
        public void onSetPassword() {
        }

        @Override
        public void onGetSerialNumber(BluetoothPBikeDevice device, String serialNumber) {
            sendLocalBroadcast(getSerialNumberIntent(device, serialNumber));
        }

        @Override
        public void onGetDeviceVersion(BluetoothPBikeDevice device, PBikeVersion version) {
            sendLocalBroadcast(getDeviceVersionIntent(device, version));
        }

        // The get and set variants for fall detection both put the value under
        // EXTRA_FALL_DETECTION_STATE. Only the action tells a read reply apart from a write
        // confirmation.
        @Override
        public void onGetFallDetection(BluetoothPBikeDevice device, int fallDetection) {
            sendLocalBroadcast(intentGetFallDetection(device, fallDetection));
        }

        @Override
        public void onSetFallDetection(BluetoothPBikeDevice device, int fallDetection) {
            sendLocalBroadcast(intentSetFallDetection(device, fallDetection));
        }

        @Override
        public void onSetFallSensitivity(BluetoothPBikeDevice device, int fallSensitivity) {
            sendLocalBroadcast(intentSetFallSensitivity(device, fallSensitivity));
        }

        @Override
        public void onGetFallSensitivity(BluetoothPBikeDevice device, int fallSensitivity) {
            sendLocalBroadcast(intentGetFallSensitivity(device, fallSensitivity));
        }

        // The same pattern applies to mode: ACTION_GET_MODE and ACTION_SET_MODE share the
        // EXTRA_MODE key.
        @Override
        public void onGetMode(BluetoothPBikeDevice device, int deviceMode) {
            sendLocalBroadcast(intentGetMode(device, deviceMode));
        }

        @Override
        public void onSetMode(BluetoothPBikeDevice device, int deviceMode) {
            sendLocalBroadcast(intentSetMode(device, deviceMode));
        }

        @Override
        public void onAlarmFired(BluetoothPBikeDevice device, int alarmStatus) {
            sendLocalBroadcast(intentAlarmFired(device, alarmStatus));
        }

        @Override
        public void onSetGpsRequest(BluetoothPBikeDevice device, int requestValue) {
            sendLocalBroadcast(intentSetGpsRequest(device, requestValue));
        }

        // The position object is placed in the Intent as an extra, so UserPBikePosition must be a
        // type that an Intent.putExtra overload accepts.
        @Override
        public void onGpsHistoric(BluetoothPBikeDevice device, UserPBikePosition position) {
            sendLocalBroadcast(intentGpsHistoric(device, position));
        }

        @Override
        public void onStatus(BluetoothPBikeDevice device, int status) {
            sendLocalBroadcast(intentStatus(device, status));
        }

        // This event carries no payload, so its broadcast holds only EXTRA_DEVICE.
        @Override
        public void onSetBootloaderMode(BluetoothPBikeDevice device) {
            sendLocalBroadcast(intentSetBootloaderMode(device));
        }
    };

    /**
     * Maps the four UART position events one to one onto the ACTION_UART_POSITION_* broadcasts.
     * Only the start event carries a count, and only the error event carries a message string.
     */
    private UartCallback mUartCallback = new UartCallback() {
        @Override
        public void onUartPositionStart(BluetoothPBikeDevice device, int totalPositions) {
            sendLocalBroadcast(intentUartPositionStart(device, totalPositions));
        }

        @Override
        public void onUartPositionEnd(BluetoothPBikeDevice device) {
            sendLocalBroadcast(intentUartPositionEnd(device));
        }

        @Override
        public void onUartPositionError(BluetoothPBikeDevice device, String error) {
            sendLocalBroadcast(intentUartPositionError(device, error));
        }

        @Override
        public void onUartPositionRead(BluetoothPBikeDevice device, UartPosition position) {
            sendLocalBroadcast(intentUartPositionRead(device, position));
        }
    };
    //==============================================================================================

    //==============================================================================================
    // Lifecycle
    //==============================================================================================
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Intent extras are not read here; every bind receives the same LocalBinder.
        return mBinder;
    }
    //==============================================================================================


    //==============================================================================================
    // Custom Methods
    //==============================================================================================
    public void connect(PBike pbike){
        // The PBike id becomes the key for this connection, and lookups later compare it with
        // getDevice().getCcid(). Connection lookups therefore rely on those two values matching.
        String ccid = pbike.getId();
        // With no entry for this ccid, a new connection is created. If one exists, it is reused
        // and only reconnected when it is not connected, so calling connect repeatedly never adds
        // duplicate entries.
        if(!existsConnection(ccid)){
            PBikeConnection connection = addConnection(ccid, pbike.getAddress());
            // addConnection returns null when the address is empty, the adapter is disabled, or
            // getRemoteDevice throws. In that case nothing is stored and the caller gets no
            // signal.
            if(connection != null){
                // Callbacks are attached only in this creation branch. The reuse branch below
                // depends on the callbacks that were set when the entry was first created.
                connection.connect(true);
                connection.setBatteryCallback(mBatteryCallback);
                connection.setAdministrationCallback(mAdministrationCallback);
                connection.setUartCallback(mUartCallback);
            }
        }else{
            PBikeConnection connection = getConnection(ccid);
            if(!connection.isConnected()){
                connection.connect(true);
            }
        }
    }

    /**
     * The entry is taken out of the list before it is disconnected, so later ccid lookups no
     * longer find it. An unknown ccid makes removeConnection return null, and the call does
     * nothing.
     */
    public void disconnect(PBike pbike){
        PBikeConnection connection = removeConnection(pbike.getId());
        if(connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Every stored connection is disconnected and then the list is emptied. The list object is
     * kept, not set to null, so a later connect adds to the same list.
     */
    public void disconnectAll(){
        if(mConnectionList != null) {
            for (PBikeConnection connection : mConnectionList) {
                connection.disconnect();
            }
            mConnectionList.clear();
        }
    }

    /**
     * Retries connect(true) on each stored connection that reports itself not connected. Entries
     * stay in the list while disconnected, which is why this can find them again.
     */
    public void reconnect(){
        if(mConnectionList != null && mConnectionList.size() > 0){
            for(PBikeConnection connection : mConnectionList){
                if(!connection.isConnected()) {
                    connection.connect(true);
                }
            }
        }
    }

    /**
     * Returns false both for an unknown ccid and for a known but disconnected one, so callers
     * cannot tell those two cases apart.
     */
    public boolean isConnected(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            return connection.isConnected();
        }
        return false;
    }

    /**
     * Readiness is read from the connection itself; an unknown ccid again gives false.
     */
    public boolean isDeviceReady(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            return connection.isDeviceReady();
        }
        return false;
    }

    /**
     * Filters stored devices by their current state. For example, with three connections of which
     * two are connected, passing true returns those two devices and false returns the other one. A
     * null or empty list gives an empty array, never null.
     */
    public BluetoothPBikeDevice[] getDevicesByConnectionState(boolean connected){
        if(mConnectionList != null && mConnectionList.size() > 0){
            ArrayList<BluetoothPBikeDevice> deviceList = new ArrayList<>();
            for(PBikeConnection connection : mConnectionList){
                if(connected && connection.isConnected()) {
                    deviceList.add(connection.getDevice());
                } else if(!connected && !connection.isConnected()){
                    deviceList.add(connection.getDevice());
                }
            }
            // The array passed in is sized to the list, so toArray fills it and returns it.
            return deviceList.toArray(new BluetoothPBikeDevice[deviceList.size()]);
        }
        return new BluetoothPBikeDevice[0];
    }

    /**
     * Each of the command forwarders below follows the same shape: look up the connection by ccid,
     * call it if found, otherwise do nothing. None returns a value; any reply reaches the
     * callbacks above and leaves as a broadcast.
     */
    public void getBatteryLevel(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getBatteryLevel();
        }
    }

    public void getSerialNumber(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getSerialNumber();
        }
    }

    /**
     * A version reply arrives as a PBikeVersion in ACTION_DEVICE_VERSION.
     */
    public void getDeviceVersion(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getDeviceVersion();
        }
    }

    public void getDeviceStatus(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getDeviceStatus();
        }
    }

    /**
     * The state value is passed through as given; its allowed range is not checked here.
     */
    public void setFallDetection(String ccid, int state){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.setFallDetection(state);
        }
    }

    public void getFallDetection(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getFallDetection();
        }
    }

    /**
     * The sensitivity is passed through without any range check.
     */
    public void setFallSensitivity(String ccid, int sensitivity){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.setFallSensitivity(sensitivity);
        }
    }

    public void getFallSensitivity(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getFallSensitivity();
        }
    }

    /**
     * This forwards to connection.getMode; the reply is broadcast as ACTION_GET_MODE.
     */
    public void getDeviceMode(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getMode();
        }
    }

    /**
     * The mode value reaches the connection unchanged, and the set confirmation arrives as
     * ACTION_SET_MODE.
     */
    public void setDeviceMode(String ccid, int mode){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.setMode(mode);
        }
    }

    /**
     * The request value is forwarded unchecked and is later echoed back in EXTRA_REQUEST_VALUE.
     */
    public void setGpsRequest(String ccid, int requestValue){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.setGpsRequest(requestValue);
        }
    }

    public void getGpsHistoric(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.getGpsHistoric();
        }
    }

    /**
     * Only a device identifier is needed; the confirmation broadcast carries nothing but
     * EXTRA_DEVICE.
     */
    public void setBootloaderMode(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.setBootloaderMode();
        }
    }

    /**
     * The subscribe and unsubscribe methods below follow the same silent-ignore rule for an
     * unknown ccid. They only tell the connection to start or stop reporting; delivery still goes
     * through the shared callbacks.
     */
    public void subscribeBatteryLevel(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.subscribeBatteryLevel();
        }
    }

    public void subscribeAlarms(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.subscribeAlarms();
        }
    }

    public void subscribeGpsHistoric(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.subscribeGpsHistoric();
        }
    }

    public void unsubscribePosition(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.unsubscribePosition();
        }
    }

    public void subscribeStatus(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.subscribeStatus();
        }
    }

    /**
     * Unlike the other subscriptions, this one is for UART data; the mUartCallback events are what
     * is broadcast from this connection.
     */
    public void subscribeUartRx(String ccid){
        PBikeConnection connection = getConnection(ccid);
        if(connection != null){
            connection.subscribeUartRx();
        }
    }
    //==============================================================================================


    //==============================================================================================
    // Connection Methods
    //==============================================================================================
    @Override
    public void onDestroy() {
        // After disconnectAll, the list is set to null. Lookups then return false or null until
        // addConnection creates a new list.
        super.onDestroy();
        disconnectAll();
        mConnectionList = null;
    }
    
    /**
     * The four list helpers are synchronized on the service instance, so they do not run at the
     * same time as each other. A null list is treated as empty.
     */
    private synchronized boolean existsConnection(String id){
        if(mConnectionList != null){
            for(PBikeConnection connection : mConnectionList){
                // The first entry whose device ccid equals the id counts as a match.
                if(connection.getDevice().getCcid().equals(id)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Pairs the ccid with the adapter's BluetoothDevice and gets the connection through
     * PBikeConnection.getInstance with the application context rather than the service context.
     * The list is created here the first time it is needed.
     */
    private synchronized PBikeConnection addConnection(String id, String address){
        BluetoothDevice bluetoothDevice = getDevice(address);
        if(bluetoothDevice != null){
            BluetoothPBikeDevice device = new BluetoothPBikeDevice(id, bluetoothDevice);
            PBikeConnection connection = PBikeConnection.getInstance(getApplicationContext(), device);
            if(mConnectionList == null){
                mConnectionList = new ArrayList<>();
            }
            mConnectionList.add(connection);
            return connection;
        }
        return null;
    }
    
    /**
     * Scans the whole list and removes at most one entry, returning it, or null when nothing
     * matches or the list is null or empty.
     */
    private synchronized PBikeConnection removeConnection(String id){
        if(mConnectionList != null && mConnectionList.size() > 0){
            int index = 0;
            int position = 0;
            PBikeConnection _connection = null;
            for(PBikeConnection connection : mConnectionList){
                if(connection.getDevice().getCcid().equals(id)){
                    // The loop does not stop at a match, so the last match wins. For example, with
                    // [A, B, A2] where A and A2 share a ccid, index 2 is removed and A stays.
                    index = position;
                    _connection = connection;
                }
                position++;
            }
            if(_connection != null){
                // index is an int, so the remove(int) overload is used, which removes by position
                // rather than by object.
                mConnectionList.remove(index);
            }
            return _connection;
        }
        return null;
    }
    
    /**
     * Linear search that returns the first matching entry, or null. Every command method depends
     * on this lookup.
     */
    private synchronized PBikeConnection getConnection(String id){
        if(mConnectionList != null){
            for(PBikeConnection connection : mConnectionList){
                if(connection.getDevice().getCcid().equals(id)){
                    return connection;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns null for a null or empty address, when Bluetooth is switched off, or when
     * getRemoteDevice rejects the address. getRemoteDevice throws IllegalArgumentException for a
     * malformed hardware address.
     */
    private BluetoothDevice getDevice(String address){
        if(!TextUtils.isEmpty(address)){
            BluetoothAdapter adapter = getBluetoothAdapter();
            if(adapter.isEnabled()){
                try{
                    return adapter.getRemoteDevice(address);
                }catch (Exception e){
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The adapter comes from the system BluetoothManager each time this is called; nothing is
     * cached.
     */
    private BluetoothAdapter getBluetoothAdapter(){
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }
    //==============================================================================================


    //==============================================================================================
    // Send Broadcast Methods
    //==============================================================================================
    private void sendLocalBroadcast(Intent intent){
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Every Intent builder below creates a new Intent with a single action, puts the device under
     * EXTRA_DEVICE, and adds at most one payload extra.
     */
    private Intent getBatteryLevelIntent(BluetoothPBikeDevice device, int batteryLevel){
        Intent intent = new Intent(ACTION_BATTERY_LEVEL);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_BATTERY_LEVEL, batteryLevel);
        return intent;
    }

    /**
     * The serial number string is added as it arrives, and a null value would be stored as a null
     * extra.
     */
    private Intent getSerialNumberIntent(BluetoothPBikeDevice device, String serialNumber){
        Intent intent = new Intent(ACTION_SERIAL_NUMBER);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_SERIAL_NUMBER, serialNumber);
        return intent;
    }

    private Intent getDeviceVersionIntent(BluetoothPBikeDevice device, PBikeVersion version){
        Intent intent = new Intent(ACTION_DEVICE_VERSION);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_DEVICE_VERSION, version);
        return intent;
    }

    /**
     * This builder and intentSetFallDetection differ only in their action.
     */
    private Intent intentGetFallDetection(BluetoothPBikeDevice device, int fallDetection){
        Intent intent = new Intent(ACTION_GET_FALL_DETECTION);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_FALL_DETECTION_STATE, fallDetection);
        return intent;
    }

    private Intent intentSetFallDetection(BluetoothPBikeDevice device, int fallDetection){
        Intent intent = new Intent(ACTION_SET_FALL_DETECTION);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_FALL_DETECTION_STATE, fallDetection);
        return intent;
    }

    private Intent intentGetFallSensitivity(BluetoothPBikeDevice device, int fallSensitivity){
        Intent intent = new Intent(ACTION_GET_FALL_SENSITIVITY);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_FALL_SENSITIVITY, fallSensitivity);
        return intent;
    }

    private Intent intentSetFallSensitivity(BluetoothPBikeDevice device, int fallSensitivity){
        Intent intent = new Intent(ACTION_SET_FALL_SENSITIVITY);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_FALL_SENSITIVITY, fallSensitivity);
        return intent;
    }

    private Intent intentGetMode(BluetoothPBikeDevice device, int mode){
        Intent intent = new Intent(ACTION_GET_MODE);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    private Intent intentSetMode(BluetoothPBikeDevice device, int mode){
        Intent intent = new Intent(ACTION_SET_MODE);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    /**
     * The alarm status integer is passed on without interpretation.
     */
    private Intent intentAlarmFired(BluetoothPBikeDevice device, int alarm){
        Intent intent = new Intent(ACTION_ALARM_FIRED);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_ALARM, alarm);
        return intent;
    }

    private Intent intentSetGpsRequest(BluetoothPBikeDevice device, int requestValue){
        Intent intent = new Intent(ACTION_SET_GPS_REQUEST);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_REQUEST_VALUE, requestValue);
        return intent;
    }

    private Intent intentGpsHistoric(BluetoothPBikeDevice device, UserPBikePosition position){
        Intent intent = new Intent(ACTION_GPS_HISTORIC);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    /**
     * The raw status integer goes under EXTRA_STATUS.
     */
    private Intent intentStatus(BluetoothPBikeDevice device, int status){
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_STATUS, status);
        return intent;
    }

    private Intent intentSetBootloaderMode(BluetoothPBikeDevice device){
        Intent intent = new Intent(ACTION_SET_BOOTLOADER_MODE);
        intent.putExtra(EXTRA_DEVICE, device);
        return intent;
    }

    /**
     * totalPositions is the count given by the start event; the read and end broadcasts do not
     * repeat it.
     */
    private Intent intentUartPositionStart(BluetoothPBikeDevice device, int totalPositions){
        Intent intent = new Intent(ACTION_UART_POSITION_START);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_UART_POSITION_COUNT, totalPositions);
        return intent;
    }

    private Intent intentUartPositionEnd(BluetoothPBikeDevice device){
        Intent intent = new Intent(ACTION_UART_POSITION_END);
        intent.putExtra(EXTRA_DEVICE, device);
        return intent;
    }

    /**
     * The error text from the connection goes under EXTRA_UART_POSITION_ERROR.
     */
    private Intent intentUartPositionError(BluetoothPBikeDevice device, String error){
        Intent intent = new Intent(ACTION_UART_POSITION_ERROR);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_UART_POSITION_ERROR, error);
        return intent;
    }

    /**
     * The UartPosition object is put in as an extra, so its type must fit one of the putExtra
     * overloads.
     */
    private Intent intentUartPositionRead(BluetoothPBikeDevice device, UartPosition position){
        Intent intent = new Intent(ACTION_UART_POSITION_READ);
        intent.putExtra(EXTRA_DEVICE, device);
        intent.putExtra(EXTRA_UART_POSITION, position);
        return intent;
    }
    //==============================================================================================
    

    //==============================================================================================
    // LocalBinder
    //==============================================================================================
    public class LocalBinder extends Binder {
        /**
         * Returns the outer service instance, which gives bound clients direct access to the
         * public command methods.
         */
        public BluetoothConnectionService getService() {
            return BluetoothConnectionService.this;
        }
    }
    //==============================================================================================
    
    
}
