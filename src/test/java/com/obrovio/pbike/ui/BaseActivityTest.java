/*
 * ScreenActivity registers the connection, battery and administration receivers, binds the
 * service, connects its PBike once the service is ready, and turns each hook call into a text
 * event in mEvents. The tests drive a PlayedPBike that has the same address. They hold values for
 * reads, send unrequested values, and drop or restore the link. await waits for each expected
 * event and consumes it, and idling the main looper for set durations drives the timeouts that
 * restart the link.
 */
package com.obrovio.pbike.ui;

import android.os.Bundle;
import android.os.Looper;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.bluetooth.BluetoothPBikeDevice;
import com.obrovio.pbike.bluetooth.BluetoothUUIDs;
import com.obrovio.pbike.bluetooth.PlayedPBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.PBikeVersion;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device link below the screens, with the PBike played through the Bluetooth shadows: its
 * answers reach a screen's BaseActivity hooks with their values, through BluetoothConnectionService,
 * PBikeConnection and the local broadcasts, and its commands go one at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * A screen that connects the PBike, as home does, and writes down what each hook receives.
     */
    public static class ScreenActivity extends BaseActivity {
        /**
         * The hooks add to this list while await reads from it and removes from it, hence the
         * synchronized list.
         */
        final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
        /**
         * The id and address match the PlayedPBike built in setUp, and the ready event reports
         * this id as the ccid.
         */
        PBike mPBike = new PBike();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPBike.setId("8934071100000000001");
            mPBike.setAddress("C0:FF:EE:00:00:01");
            // The receivers are registered before the service is bound, so the hooks are in place
            // by the time connect runs from onBluetoothServiceConnectionReady.
            registerDeviceConnectionReceiver();
            registerDeviceBatteryReceiver();
            registerDeviceAdministrationReceiver();
            bindBluetoothConnectionService();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Undoes onCreate. tearDown's destroy runs it, so no receiver or binding outlives a
            // test.
            unbindBluetoothConnectionService();
            unregisterDeviceConnectionReceiver();
            unregisterDeviceBatteryReceiver();
            unregisterDeviceAdministrationReceiver();
        }

        @Override
        protected void onBluetoothServiceConnectionReady() {
            // Connecting here, and not in onCreate, waits for the bound service. This connect is
            // what makes the device reached in setUp.
            connect(mPBike);
        }

        @Override
        protected void onDeviceConnectionChange(BluetoothPBikeDevice device, boolean isConnected) {
            mEvents.add("connected " + isConnected);
        }

        @Override
        protected void onDeviceReady(BluetoothPBikeDevice device) {
            mEvents.add("ready " + device.getCcid());
        }

        @Override
        protected void onBatteryLevel(BluetoothPBikeDevice device, int batteryLevel) {
            mEvents.add("battery " + batteryLevel);
        }

        @Override
        protected void onSerialNumber(BluetoothPBikeDevice device, String serialNumber) {
            mEvents.add("serial " + serialNumber);
        }

        @Override
        protected void onDeviceVersion(BluetoothPBikeDevice device, PBikeVersion version) {
            // The four parts are joined with no separator, so "0A030201" in the test reads as sw
            // 0A, hw 03, BT stack 02 and BT substack 01.
            mEvents.add("version " + version.getSwVersion() + version.getHwVersion() + version.getBtStackVersion() + version.getBtSubstackVersion());
        }

        @Override
        protected void onGetFallDetection(BluetoothPBikeDevice device, int fallDetection) {
            mEvents.add("fall detection " + fallDetection);
        }

        @Override
        protected void onSetFallDetection(BluetoothPBikeDevice device, int fallDetection) {
            mEvents.add("fall detection set " + fallDetection);
        }

        @Override
        protected void onGetFallSensitivity(BluetoothPBikeDevice device, int fallSensitivity) {
            mEvents.add("sensitivity " + fallSensitivity);
        }

        @Override
        protected void onSetFallSensitivity(BluetoothPBikeDevice device, int fallSensitivity) {
            mEvents.add("sensitivity set " + fallSensitivity);
        }

        @Override
        protected void onGetDeviceMode(BluetoothPBikeDevice device, int mode) {
            mEvents.add("mode " + mode);
        }

        @Override
        protected void onSetDeviceMode(BluetoothPBikeDevice device, int mode) {
            mEvents.add("mode set " + mode);
        }

        @Override
        protected void onAlarmFired(BluetoothPBikeDevice device, int alarm) {
            mEvents.add("alarm " + alarm);
        }

        @Override
        protected void onStatus(BluetoothPBikeDevice device, int status) {
            mEvents.add("status " + status);
        }

        @Override
        protected void onSetGpsRequest(BluetoothPBikeDevice device, int gpsRequest) {
            mEvents.add("gps request " + gpsRequest);
        }

        @Override
        protected void onGpsHistoric(BluetoothPBikeDevice device, UserPBikePosition position) {
            mEvents.add("gps " + (position != null ? position.getLatitude() + " " + position.getLongitude() + " " + position.getAltitude() : null));
        }

        @Override
        protected void onSetBootloaderMode(BluetoothPBikeDevice device) {
            mEvents.add("bootloader");
        }
    }

    private PlayedPBike mDevice;
    private ActivityController<ScreenActivity> mController;
    private ScreenActivity mScreen;

    /**
     * Bluetooth on, the screen open and the PBike in range and ready.
     */
    @Before
    public void setUp() throws Exception {
        AppFixture.start();
        mDevice = new PlayedPBike("C0:FF:EE:00:00:01");
        // Set before the screen is built, since the screen connects as soon as its service is
        // bound.
        PlayedPBike.setBluetooth(true);
        mController = Robolectric.buildActivity(ScreenActivity.class).setup();
        mScreen = mController.get();
        // Waits until the screen's connect reaches the device, then brings the device in range so
        // the link completes and the ready hook fires.
        AppFixture.waitFor(mDevice::isReached);
        mDevice.comeInRange();
        await("ready 8934071100000000001");
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private void await(String event) throws InterruptedException {
        AppFixture.waitFor(() -> mScreen.mEvents.contains(event));
        // Removing the matched event means a later await for the same text needs a new event. The
        // repeated "serial 1234" and "connected false" waits rely on this.
        assertTrue(event + " in " + mScreen.mEvents, mScreen.mEvents.remove(event));
    }

    @Test
    public void eachAnswerOfTheDeviceReachesItsHook() throws Exception {
        // Each serial byte comes out as two hex digits, in order: 89 34 71 10 gives 89347110, and
        // two bytes give a four-digit serial.
        mDevice.hold(BluetoothUUIDs.Characteristics.SERIAL_NUM, (byte) 0x89, (byte) 0x34, (byte) 0x71, (byte) 0x10);
        mScreen.getSerialNumber(mScreen.mPBike);
        await("serial 89347110");
        mDevice.hold(BluetoothUUIDs.Characteristics.SERIAL_NUM, (byte) 0x89, (byte) 0x07);
        mScreen.getSerialNumber(mScreen.mPBike);
        await("serial 8907");
        // The version bytes are reported in reverse order, so 01 02 03 0A ends up as 0A030201.
        mDevice.hold(BluetoothUUIDs.Characteristics.VERSION, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x0A);
        mScreen.getDeviceVersion(mScreen.mPBike);
        await("version 0A030201");
        mDevice.hold(BluetoothUUIDs.Characteristics.STATUS, (byte) 2);
        mScreen.getDeviceStatus(mScreen.mPBike);
        await("status 2");

        mScreen.setFallDetection(mScreen.mPBike, 1);
        await("fall detection set 1");
        // For each get on PARAM_DATA, the first of the four held bytes is the reported value: 0
        // here, then 2 for sensitivity and 6 for mode.
        mDevice.hold(BluetoothUUIDs.Characteristics.PARAM_DATA, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        mScreen.getFallDetection(mScreen.mPBike);
        await("fall detection 0");
        mScreen.setFallSensitivity(mScreen.mPBike, 3);
        await("sensitivity set 3");
        mDevice.hold(BluetoothUUIDs.Characteristics.PARAM_DATA, (byte) 2, (byte) 0, (byte) 0, (byte) 0);
        mScreen.getFallSensitivity(mScreen.mPBike);
        await("sensitivity 2");
        mScreen.setDeviceMode(mScreen.mPBike, 4);
        await("mode set 4");
        mDevice.hold(BluetoothUUIDs.Characteristics.PARAM_DATA, (byte) 6, (byte) 0, (byte) 0, (byte) 0);
        mScreen.getDeviceMode(mScreen.mPBike);
        await("mode 6");

        // This is a 20-byte little-endian record. The ints 404000000 and -37000000 come back as
        // 40.4 and -3.7, so they are in units of 1e-7 degrees. The short 650 becomes the altitude
        // 650.0, and the remaining bytes stay zero.
        ByteBuffer position = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(404000000).putInt(-37000000).putShort((short) 650);
        mDevice.hold(BluetoothUUIDs.Characteristics.GPS_HISTORIC, position.array());
        mScreen.getGpsHistoric(mScreen.mPBike);
        await("gps 40.4 -3.7 650.0");
        byte[] noFix = new byte[20];
        Arrays.fill(noFix, (byte) 0xFF);
        // This value is sent unasked rather than held for a read. A record with every byte 0xFF
        // reaches the hook as a null position.
        mDevice.send(BluetoothUUIDs.Characteristics.GPS_HISTORIC, noFix);
        await("gps null");
        mScreen.setGpsRequest(mScreen.mPBike, 3);
        await("gps request 3");
        mScreen.setBootloaderMode(mScreen.mPBike);
        await("bootloader");

        // Values the device pushes on its own, with no request, also reach their hooks. Dropping
        // the link reports connected false.
        mDevice.send(BluetoothUUIDs.Characteristics.BATTERY_LEVEL, (byte) 77);
        await("battery 77");
        mDevice.send(BluetoothUUIDs.Characteristics.ALARMS, (byte) 1);
        await("alarm 1");
        mDevice.send(BluetoothUUIDs.Characteristics.STATUS, (byte) 1);
        await("status 1");
        mDevice.dropLink();
        await("connected false");
    }

    /**
     * One GATT operation at a time: a command waits for the device's answer to the one before,
     * also after the link has dropped and come back.
     */
    @Test
    public void aCommandWaitsForTheAnswerToTheOneBefore() throws Exception {
        // Starts from a link that has dropped and come back, once the pause and resume have
        // brought the screen to the device again.
        mDevice.dropLink();
        mController.pause().resume();
        AppFixture.waitFor(mDevice::isReached);
        mDevice.comeInRange();
        await("ready 8934071100000000001");

        mDevice.hold(BluetoothUUIDs.Characteristics.SERIAL_NUM, (byte) 0x12, (byte) 0x34);
        // No value is held for the battery level, so its read stays unanswered. The serial read
        // queued behind it must not run yet.
        mScreen.getBatteryLevel(mScreen.mPBike);
        mScreen.getSerialNumber(mScreen.mPBike);
        // Gives background work time and then runs pending main-thread tasks, so a serial answer
        // sent too early would already show in the events.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mScreen.mEvents.contains("serial 1234"));

        mDevice.answerRead(BluetoothUUIDs.Characteristics.BATTERY_LEVEL, (byte) 50);
        AppFixture.waitFor(() -> mScreen.mEvents.contains("serial 1234"));
        // retainAll keeps the list's order, so this checks that battery 50 arrived before serial
        // 1234.
        List<String> answers = new ArrayList<>(mScreen.mEvents);
        answers.retainAll(Arrays.asList("battery 50", "serial 1234"));
        assertEquals(Arrays.asList("battery 50", "serial 1234"), answers);
    }

    /**
     * A command left unanswered, even behind answered ones, restarts the link 5 s after it began,
     * without holding the main thread; the commands cleared with it do not run, and the commands
     * go on after the restart.
     */
    @Test
    public void anUnansweredCommandRestartsTheLink() throws Exception {
        // Cleared so that earlier events cannot satisfy the awaits below.
        mScreen.mEvents.clear();
        mDevice.hold(BluetoothUUIDs.Characteristics.SERIAL_NUM, (byte) 0x12, (byte) 0x34);
        mScreen.getSerialNumber(mScreen.mPBike);
        // The first serial read is answered from the held value. The battery read then gets no
        // answer, and the second serial read waits behind it.
        mScreen.getBatteryLevel(mScreen.mPBike);
        mScreen.getSerialNumber(mScreen.mPBike);
        await("serial 1234");
        Thread.sleep(300);
        // Advances the main looper by 5 s, so the timeout of the unanswered battery read fires and
        // the link restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("connected false");
        assertFalse(mDevice.isReached());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppFixture.waitFor(mDevice::isReached);
        mDevice.comeInRange();
        await("ready 8934071100000000001");
        // The second serial read was cleared with the restart, so no second "serial 1234"
        // appeared. A new request made after ready does run.
        assertFalse(mScreen.mEvents.contains("serial 1234"));
        mScreen.getSerialNumber(mScreen.mPBike);
        await("serial 1234");
    }

    /**
     * Requests made while the device has not yet answered the password follow its answer.
     */
    @Test
    public void requestsBeforeThePasswordIsAnsweredFollowIt() throws Exception {
        mDevice.dropLink();
        mController.pause().resume();
        AppFixture.waitFor(mDevice::isReached);
        // holdWrites before comeInRange keeps the password write waiting for answerWrite below.
        // Both commands are therefore issued before the device answers the password.
        mDevice.holdWrites();
        mDevice.comeInRange();
        mScreen.setGpsRequest(mScreen.mPBike, 2);
        mScreen.setBootloaderMode(mScreen.mPBike);
        mDevice.answerWrite(BluetoothUUIDs.Characteristics.PASSWORD);
        await("gps request 2");
        await("bootloader");
    }
}
