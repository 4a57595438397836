/*
 * Drives the bike screen and its helper screens end to end, then checks each result in three
 * places: the service manager's answers, the local store read through BikeManager, and home's page
 * when home is open. Every test starts with a fresh logged-in user and Bluetooth switched on.
 * Screens are built with Robolectric controllers, and views are tapped through helpers that drain
 * the main looper, so that posted dialogs, toasts and results exist before the assertions read
 * them. Bikes are created straight on the service before a screen opens, and editBike stores them
 * locally first, because the screen reads the bike by id from that store.
 */
package com.obrovio.pbike.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.bluetooth.BluetoothScanner;
import com.obrovio.pbike.bluetooth.BluetoothScannerFactory;
import com.obrovio.pbike.bluetooth.BluetoothUUIDs;
import com.obrovio.pbike.bluetooth.PlayedPBike;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.PBikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.model.bike.UserBike;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bike screen against the backend stand-in: a new bike linked to the PBike read by QR code
 * and found by the Bluetooth scan, the edit with its photo, unlink and delete, and the firmware
 * check and download. The camera frames, the gallery and the PBike's advertisements are played
 * through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeActivityTest {
    /**
     * CCID that the QR code carries and the matching PBike advertises; the other CCIDs below are
     * chosen not to match it.
     */
    private static final String CCID = "8934071100000000001";
    /**
     * Bluetooth address of the PBike that advertises CCID, and the address expected on the linked
     * bike.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    private Context mContext;
    private ServiceManager mServiceManager;
    /**
     * Kept only when a test opens home, so that tearDown can take it down; tests that never open
     * it leave it null.
     */
    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own user, so bikes from other tests cannot appear in the counts
        // asserted below.
        AppFixture.loginNewUser();
        mContext = RuntimeEnvironment.getApplication();
        mServiceManager = Global.getServiceManager();
        // The link flow refuses to scan with Bluetooth off, so it is switched on by default; one
        // test turns it off to see that refusal.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Home leaves the broadcasts once destroyed, and deleting the bikes frees their PBikes for the
     * next test, since the stand-in lives on.
     */
    @After
    public void tearDown() throws Exception {
        // Null when the test opened no home screen.
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        AppFixture.deleteBikes();
    }

    private HomeActivity startHome() throws Exception {
        // setup() runs create, start and resume, so home begins its bike download at once.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = mHome.get();
        // The name view appears only once home has downloaded a bike and shown its page, so this
        // returns with the page in place.
        AppFixture.waitFor(() -> home.findViewById(R.id.text_name) != null);
        return home;
    }

    private BikeActivity startBike(Intent intent) {
        // setup() runs the full lifecycle up to resume, so the screen has already read its extras
        // and filled its views.
        return Robolectric.buildActivity(BikeActivity.class, intent).setup().get();
    }

    /**
     * Opens the bike as home's page does, after home has stored the downloaded bikes.
     */
    private BikeActivity editBike(int bikeId) throws Exception {
        // BikeActivity finds the bike in the local store by EXTRA_BIKE_ID, so the bike must be
        // downloaded and stored before the screen opens.
        BikeManager.getInstance(mContext).downloadAndStoreBikesWithPhoto();
        return startBike(new Intent(mContext, BikeActivity.class).putExtra(BikeActivity.EXTRA_BIKE_UPDATE, true).putExtra(BikeActivity.EXTRA_BIKE_ID, bikeId));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicks often post dialogs, toasts or results to the main looper; idling runs them so the
        // caller can assert at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        // Acts on the most recent dialog, so it must follow the click that opened the dialog being
        // answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int balloon(Activity activity, int id) {
        // Reads which drawable resource the balloon was set from, which is how the tests tell the
        // on and off balloons apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A camera preview frame (NV21) showing the QR code of the text on a light background.
     */
    private static byte[] qrFrame(String text, Camera camera) throws Exception {
        // The frame must match the preview size the decoder set on the camera, or it would read
        // the bytes with the wrong stride.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds one luma byte per pixel followed by half as many interleaved chroma bytes; a
        // 640x480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The code is square with a side equal to the frame height, so it fits the frame
        // vertically and starts at its left edge.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written: dark modules get 10 and light modules get 240.
                // Columns to the right of the code (x at or beyond its width) are light, which
                // gives a quiet zone.
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 10 : 240);
            }
        }
        return frame;
    }

    /**
     * The PBike at the address advertises its service and its CCID as manufacturer data (company
     * 0x5055) to the scans under way whose filters it passes; a null CCID advertises no
     * manufacturer data.
     */
    private static void advertise(String address, String ccid) {
        advertise(address, ccid, BluetoothUUIDs.Services.ADMINISTRATION);
    }

    private static void advertise(String address, String ccid, UUID service) {
        // toByteArray is big-endian two's complement with a sign byte only when needed. CCID
        // (below 2^63) gives 8 bytes, "0" gives one zero byte, and 2^64 gives 9 bytes: 0x01
        // followed by eight zeros.
        byte[] data = ccid == null ? new byte[0] : new BigInteger(ccid).toByteArray();
        // Flags, then the manufacturer data field when there is a CCID.
        byte[] record = Arrays.copyOf(new byte[]{2, 0x01, 0x06, (byte) (3 + data.length), (byte) 0xFF, 0x55, 0x50}, ccid == null ? 3 : 7 + data.length);
        // The CCID bytes fill the tail of the record, after the manufacturer field's length, type
        // and two company bytes. With an 8-byte CCID the length byte is 11 and the record is 15
        // bytes. With no CCID, data is empty and nothing is copied.
        System.arraycopy(data, 0, record, record.length - data.length, data.length);
        // Adds one more field: length 17 (a type byte plus 16 UUID bytes) and type 0x07, a
        // complete list of 128-bit service UUIDs. Advertising data stores these UUIDs
        // little-endian, so the low half goes first and each half is written in little-endian
        // order, which reverses all 16 bytes.
        ByteBuffer advertised = ByteBuffer.allocate(record.length + 18).order(ByteOrder.LITTLE_ENDIAN).put(record)
                .put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // -60 is the signal strength and 0 the timestamp; the scan code under test reads only the
        // device and the record.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertised.array()), -60, 0);
        // Results reach only the scans that are running right now, so an advertisement sent before
        // startScan, or after the scan ends, is lost.
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            // A scan with no filters receives every result; a filtered scan receives the result
            // only if one of its filters accepts it. This mirrors how the platform delivers
            // results.
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    @Test
    public void newBikeIsLinkedToThePBikeWhoseQrCodeAndAdvertisementMatch() throws Exception {
        // With no bike yet home shows no page, and its download may end at any time.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = mHome.get();
        shadowOf(home).clickMenuItem(R.id.item_new_bike);
        // The menu item starts BikeActivity with no bike extras, so it opens as a new bike.
        BikeActivity activity = startBike(shadowOf(home).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.edit_name)).setText("Roja");
        click(activity, R.id.layout_model1);
        click(activity, R.id.layout_diameter4);
        // The fourth diameter slot opens a dialog whose view is a text field for a custom
        // diameter.
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(custom).getView()).setText("28");
        answer(AlertDialog.BUTTON_POSITIVE);
        // After OK, the custom value replaces the fourth slot's label.
        assertEquals("28", text(activity, R.id.text_diameter4));

        // The first tap asks for the camera; granting it opens the QR reader.
        click(activity, R.id.layout_scandevice);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not call back on its own after a permission request, so the grant
        // result is delivered by hand with the request code the screen used.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent reader = shadowOf(activity).getNextStartedActivity();
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class, reader).setup().get();
        // The decoder's camera is read directly so preview frames can be pushed into its callback.
        Camera camera = decoder.mCamera;
        // A blank frame of the right size holds no code, so the decoder must stay open.
        shadowOf(camera).invokePreviewCallback(new byte[qrFrame(CCID, camera).length]);
        assertFalse(decoder.isFinishing());
        shadowOf(camera).invokePreviewCallback(qrFrame(CCID, camera));
        assertTrue(decoder.isFinishing());
        // A successful read finishes the reader and also releases the camera.
        assertTrue(shadowOf(camera).isReleased());
        // Hands the reader's result back to BikeActivity as if it had come back from the reader.
        shadowOf(activity).receiveResult(reader, shadowOf(decoder).getResultCode(), shadowOf(decoder).getResultIntent());
        assertEquals(CCID, text(activity, R.id.edit_imei));

        // Only the PBike whose advertised CCID matches the code is linked.
        advertise("C0:FF:EE:00:00:02", "8934071100000000002");
        advertise("C0:FF:EE:00:00:05", null);
        advertise(MAC, CCID);
        // The third advertisement is the first with a matching CCID; it links the bike and shows
        // the success dialog.
        assertEquals(activity.getString(R.string.newbike_register_success_message), AppFixture.dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        UserBike[] bikes = mServiceManager.getUserBikes();
        assertEquals(1, bikes.length);
        // layout_model1 was tapped, and it is stored as this model name.
        assertEquals("Mountain", bikes[0].getModel());
        assertEquals("28", bikes[0].getWheelDiameter());
        assertEquals(CCID, bikes[0].getUserPbike().getPbike().getId());
        UserBike stored = BikeManager.getInstance(mContext).getFullBike(bikes[0].getId());
        assertEquals("Roja", stored.getName());
        assertEquals(MAC, stored.getUserPbike().getPbike().getAddress());
        // Home, still alive, picks up the new bike and shows exactly one page.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager_devices)).getAdapter().getCount());
        assertEquals("Roja", text(home, R.id.text_name));
    }

    @Test
    public void linkDeviceChecksTheFormTheNetworkAndBluetoothFirst() throws Exception {
        // The camera is allowed up front, so the form and network checks are the only things that
        // can stop the tap.
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.CAMERA);
        BikeActivity activity = startBike(new Intent(mContext, BikeActivity.class));

        click(activity, R.id.layout_scandevice);
        // The checks run in order (name, model, diameter, Bluetooth, network) and each tap stops
        // at the first failure, so each one is fixed before the next tap.
        assertEquals(activity.getString(R.string.bike_empty_name), AppFixture.dialogMessage());
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Roja");
        click(activity, R.id.layout_scandevice);
        assertEquals(activity.getString(R.string.bike_empty_model), AppFixture.dialogMessage());
        click(activity, R.id.layout_model3);
        click(activity, R.id.layout_diameter2);
        // Another model clears the chosen diameter.
        click(activity, R.id.layout_model2);
        click(activity, R.id.layout_scandevice);
        assertEquals(activity.getString(R.string.bike_empty_diameter), AppFixture.dialogMessage());
        click(activity, R.id.layout_diameter1);

        // Bluetooth is checked before the network; with both in order again, only the network
        // fails below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(activity, R.id.layout_scandevice);
        assertEquals(activity.getString(R.string.bike_bluetooth_off), AppFixture.dialogMessage());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, R.id.layout_scandevice);
        assertEquals(activity.getString(R.string.no_internet_connection), AppFixture.dialogMessage());
        // Every tap above stopped at a check, so the QR reader was never started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachModelOffersItsDiametersAndAStoredBikeShowsItsOwn() throws Exception {
        BikeActivity activity = startBike(new Intent(mContext, BikeActivity.class));
        click(activity, R.id.layout_model3);
        // Each model fills the first three slots with its own sizes; the fourth keeps the label
        // for a custom diameter.
        assertEquals(Arrays.asList("650A", "700C", "700B", activity.getString(R.string.bikediameter4)), Arrays.asList(text(activity, R.id.text_diameter1),
                text(activity, R.id.text_diameter2), text(activity, R.id.text_diameter3), text(activity, R.id.text_diameter4)));
        assertEquals(R.drawable.ic_balloon_on, balloon(activity, R.id.image_balloon_model3));
        assertEquals(R.drawable.ic_balloon_off, balloon(activity, R.id.image_balloon_model1));

        // The middle arguments are null or 1 because only the name, diameter and model matter to
        // these screens; with no CCID or address, the bikes are not linked.
        UserBike road = mServiceManager.createUserBike("Gris", null, null, "700C", "Road", 1, null, null);
        UserBike urban = mServiceManager.createUserBike("Azul", null, null, "24", "Urban", 1, null, null);
        BikeActivity edit = editBike(road.getId());
        assertEquals("Gris", text(edit, R.id.edit_name));
        assertEquals(R.drawable.ic_balloon_on, balloon(edit, R.id.image_balloon_model3));
        // The stored "700C" is the second size of model3, so that balloon is lit.
        assertEquals(R.drawable.ic_balloon_on, balloon(edit, R.id.image_balloon_diameter2));
        assertEquals(edit.getString(R.string.bikediameter4), text(edit, R.id.text_diameter4));

        // A custom diameter stands in the fourth slot.
        edit = editBike(urban.getId());
        // The urban model's first slot reads "16", and "24" is not among its offered sizes, so it
        // shows as the custom fourth slot.
        assertEquals("16", text(edit, R.id.text_diameter1));
        assertEquals("24", text(edit, R.id.text_diameter4));
        assertEquals(R.drawable.ic_balloon_on, balloon(edit, R.id.image_balloon_diameter4));
        assertEquals(R.drawable.ic_balloon_off, balloon(edit, R.id.image_balloon_diameter1));

        // A model the screen does not offer highlights nothing.
        edit = editBike(mServiceManager.createUserBike("Verde", null, null, "26", "Tandem", 1, null, null).getId());
        assertEquals("Verde", text(edit, R.id.edit_name));
        // With an unknown model, none of the diameter balloons is lit either.
        assertEquals(R.drawable.ic_balloon_off, balloon(edit, R.id.image_balloon_diameter1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editSavesTheChangesWithTheGalleryPhotoOnTheStandInAndLocally() throws Exception {
        UserBike bike = mServiceManager.createUserBike("Roja", null, null, "26", "Mountain", 1, CCID, MAC);
        HomeActivity home = startHome();
        // Tapping the bike's page opens BikeActivity for that bike.
        click(home, R.id.layout_device_item);
        BikeActivity activity = startBike(shadowOf(home).getNextStartedActivity());
        assertEquals("Roja", text(activity, R.id.edit_name));
        assertEquals(CCID, text(activity, R.id.edit_imei));
        // This is the firmware version the service reports for the linked PBike.
        assertEquals("02", text(activity, R.id.edit_version));
        // A linked bike offers unlinking in place of linking.
        assertEquals(activity.getString(R.string.bike_unlinkdevice), text(activity, R.id.text_scandevice));

        // The gallery holds a 3200x2400 photo; its copy is resized to 1600 and shown round.
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picked = galleryPhoto(3200, 2400);
        click(activity, R.id.button_editphoto);
        // Item 1 of the photo dialog is the gallery; item 0, used in another test, is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the photo's bounds are read: 3200x2400 scaled to a 1600 long side gives 1600x1200.
        assertEquals(1600, bounds(activity.mPhotoPath).outWidth);
        RoundedBitmapDrawable round = (RoundedBitmapDrawable) ((ImageView) activity.findViewById(R.id.image_photo)).getDrawable();
        // The round drawable is square, and its corner radius is half its side, which makes it a
        // circle.
        assertEquals(round.getBitmap().getWidth(), round.getBitmap().getHeight());
        assertEquals(round.getBitmap().getWidth() / 2f, round.getCornerRadius(), 0.01);
        // Sampled no smaller than the round view on either side.
        assertTrue(round.getBitmap().getWidth() >= activity.getResources().getDimensionPixelSize(R.dimen.newbike_image_photo));

        click(activity, R.id.image_photo);
        Intent image = shadowOf(activity).getNextStartedActivity();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, image).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer decodes the photo sampled down to its size.
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_photo)).getDrawable()).getBitmap();
        // A width below 1600 shows that the file was sampled down, not decoded in full.
        assertTrue(shown.getWidth() > 0 && shown.getWidth() < 1600);

        ((EditText) activity.findViewById(R.id.edit_name)).setText("Azul");
        click(activity, R.id.layout_model3);
        click(activity, R.id.layout_diameter2);
        // The bytes are read before saving so that both the uploaded copy and the local copy can
        // be compared with them.
        byte[] photo = Files.readAllBytes(new File(activity.mPhotoPath).toPath());
        click(activity, R.id.button_modifybike);
        // Saving runs off the main thread; the screen finishes only once the service and the local
        // store have been updated.
        AppFixture.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.newbike_updating_success_title), ShadowToast.getTextOfLatestToast());

        UserBike saved = mServiceManager.getUserBikes()[0];
        assertEquals(Arrays.asList("Azul", "Road", "700C"), Arrays.asList(saved.getName(), saved.getModel(), saved.getWheelDiameter()));
        // The photo goes to the service as Base64 text, so decoding it must give back the same
        // bytes.
        assertArrayEquals(photo, Base64.decode(mServiceManager.getBikePhoto(bike.getId()).getPhoto(), Base64.DEFAULT));
        UserBike stored = BikeManager.getInstance(mContext).getFullBike(bike.getId());
        assertEquals("Azul", stored.getName());
        // The local copy is stored under the app data dir, in a file named after the bike id.
        assertEquals(new File(FileHelper.getAppDataDir(mContext), String.valueOf(bike.getId())).getPath(), stored.getPhotoPath());
        assertArrayEquals(photo, Files.readAllBytes(new File(stored.getPhotoPath()).toPath()));
        // Home shows the new name without being restarted.
        assertEquals("Azul", text(home, R.id.text_name));
    }

    @Test
    public void aPickedImageWithNoFileShowsTheError() throws Exception {
        // Storage access is granted, so the only thing that can fail is resolving the picked URI.
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BikeActivity activity = editBike(mServiceManager.createUserBike("Roja", null, null, "26", "Mountain", 1, null, null).getId());
        click(activity, R.id.button_editphoto);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A provider that answers no cursor.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.photos/1")));
        // When the picked URI cannot be turned into a file, the screen shows the pick error
        // instead of a photo.
        assertEquals(activity.getString(R.string.pickimage_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The camera writes a 2000x1200 photo whose EXIF tag turns it by 90 degrees into the file that
     * BikeActivity shared; the photo is resized to 1600 on its long side and turned upright.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsResizedAndTurnedUpright() throws Exception {
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.CAMERA);
        UserBike bike = mServiceManager.createUserBike("Roja", null, null, "26", "Mountain", 1, null, null);
        BikeActivity activity = editBike(bike.getId());
        click(activity, R.id.button_editphoto);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera would write to the shared URI; the test writes the file directly in the app's
        // pictures dir, under the URI's last path segment.
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writeJpeg(file, 2000, 1200);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The camera returns no data, because the photo is already in the shared file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        BitmapFactory.Options bounds = bounds(file.getPath());
        // 2000x1200 scaled to a 1600 long side gives 1600x960; turning it 90 degrees gives 960
        // wide by 1600 tall.
        assertEquals(Arrays.asList(960, 1600), Arrays.asList(bounds.outWidth, bounds.outHeight));
        // The photo is rewritten in place, so the screen keeps pointing at the camera's file.
        assertEquals(file.getPath(), activity.mPhotoPath);
    }

    @Test
    public void unlinkAndDeleteAfterTheirQuestionsGoBackHome() throws Exception {
        UserBike bike = mServiceManager.createUserBike("Roja", null, null, "26", "Mountain", 1, CCID, MAC);
        // Home links the PBike, which stays in range while its bike is unlinked.
        PlayedPBike device = new PlayedPBike(MAC);
        // The PBike answers battery reads with 63.
        device.hold(BluetoothUUIDs.Characteristics.BATTERY_LEVEL, (byte) 63);
        HomeActivity home = startHome();
        // Each wait gates the next step: home must reach the device before it comes into range,
        // and the alarms subscription shows that home has fully connected before the bike screen
        // opens.
        AppFixture.waitFor(device::isReached);
        device.comeInRange();
        AppFixture.waitFor(() -> device.isSubscribed(BluetoothUUIDs.Characteristics.ALARMS));
        click(home, R.id.layout_device_item);
        BikeActivity activity = startBike(shadowOf(home).getNextStartedActivity());

        click(activity, R.id.layout_scandevice);
        assertEquals(activity.getString(R.string.bike_unlinkdevice_question), AppFixture.dialogMessage());
        // Answering no leaves the link as it was on the service.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(bike.getUserPBikeId(), mServiceManager.getUserBikes()[0].getUserPBikeId());
        click(activity, R.id.layout_scandevice);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Unlinking runs off the main thread and ends by starting home, so the test waits for that
        // start.
        AppFixture.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.bike_unlink_device_success_title), ShadowToast.getTextOfLatestToast());
        // -1 marks a bike with no PBike on the service; the local bike and the PBike store are
        // cleared to match.
        assertEquals(-1, mServiceManager.getUserBikes()[0].getUserPBikeId());
        assertNull(BikeManager.getInstance(mContext).getFullBike(bike.getId()).getUserPbike());
        assertNull(PBikeManager.getInstance(mContext).getPBike(CCID));

        // Reopened with the same intent, the screen reads the now unlinked bike and offers linking
        // again.
        BikeActivity unlinked = startBike(activity.getIntent());
        assertEquals(unlinked.getString(R.string.newbike_linkdevice), text(unlinked, R.id.text_scandevice));
        click(unlinked, R.id.button_deletebike);
        assertEquals(unlinked.getString(R.string.bike_deletebike_question), AppFixture.dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting also ends by starting home, after the bike is gone from the service and from
        // the local store.
        AppFixture.waitFor(() -> shadowOf(unlinked).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(unlinked).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, mServiceManager.getUserBikes().length);
        assertNull(BikeManager.getInstance(mContext).getBike(bike.getId()));
    }

    @Test
    public void firmwareCheckDownloadsTheNewerVersionOrTellsItIsTheLatest() throws Exception {
        // The two bikes differ only in their PBike; the service gives the first an older firmware
        // and the second the latest.
        UserBike old = mServiceManager.createUserBike("Roja", null, null, "26", "Mountain", 1, CCID, MAC);
        UserBike current = mServiceManager.createUserBike("Verde", null, null, "26", "Mountain", 1, "8934071100000000002", "C0:FF:EE:00:00:02");

        BikeActivity activity = editBike(old.getId());
        assertEquals(activity.getString(R.string.firmware_check_updates), text(activity, R.id.button_updatefirmware));
        // The button moves through three stages: check, then download when a newer version exists,
        // then update once the file is here.
        click(activity, R.id.button_updatefirmware);
        assertEquals(activity.getString(R.string.firmware_update_available_message), AppFixture.dialogMessage());
        assertEquals(activity.getString(R.string.firmware_download), text(activity, R.id.button_updatefirmware));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.firmware_downloaded_message), AppFixture.dialogMessage());
        assertEquals(activity.getString(R.string.firmware_update), text(activity, R.id.button_updatefirmware));
        // The downloaded file must match, byte for byte, the firmware file the service serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/com/obrovio/pbike/stub/firmware-03.zip").toPath()),
                Files.readAllBytes(new File(PBikeManager.getInstance(mContext).getFirmwarePath()).toPath()));
        // Opened again, the screen starts at "update".
        assertEquals(activity.getString(R.string.firmware_update), text(editBike(old.getId()), R.id.button_updatefirmware));

        activity = editBike(current.getId());
        click(activity, R.id.button_updatefirmware);
        // With the latest firmware already installed, the check ends with a message and the button
        // does not move to download.
        assertEquals(activity.getString(R.string.firmware_no_update_message), AppFixture.dialogMessage());
    }

    @Test
    public void aPBikeNotFoundOrNotOnTheBackendShowsItsMessage() throws Exception {
        shadowOf((Application) mContext).grantPermissions(Manifest.permission.CAMERA);
        BikeActivity activity = startBike(new Intent(mContext, BikeActivity.class));
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Roja");
        click(activity, R.id.layout_model1);
        click(activity, R.id.layout_diameter1);
        String unknown = "8934071100000000099";
        click(activity, R.id.layout_scandevice);
        // The reader's result is delivered directly with the code, so no camera is involved; the
        // scan starts at once.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(DecoderActivity.EXTRA_CODE, unknown));
        // No PBike advertises during these 30 seconds, so the scan times out and shows not found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(activity.getString(R.string.newbike_device_notfound), ShadowToast.getTextOfLatestToast());

        // The code read stays; "use" searches for it again.
        click(activity, R.id.layout_scandevice);
        // With a code already read, the tap asks whether to use it; yes starts a new scan for the
        // same code.
        answer(AlertDialog.BUTTON_POSITIVE);
        advertise("C0:FF:EE:00:00:09", unknown);
        // A PBike advertising the code is found, but the service does not know it, so a different
        // message is shown and no bike is created.
        assertEquals(activity.getString(R.string.newbike_device_notexists_message), AppFixture.dialogMessage());
        assertEquals(0, mServiceManager.getUserBikes().length);
    }

    /**
     * The scan, of PBikes only, reads the CCID as the big-endian number that the manufacturer data
     * holds; none, zero or more than eight bytes give no CCID.
     */
    @Test
    public void scanReadsTheCcidFromTheManufacturerData() {
        List<String> ccids = new ArrayList<>();
        BluetoothScanner scanner = BluetoothScannerFactory.getBluetoothScanner(mContext);
        // Collects the CCID of every result the scanner accepts, in arrival order.
        scanner.setBluetoothScanCallback(device -> ccids.add(device.getCcid()));
        scanner.startScan();
        assertTrue(scanner.isScanning());
        // An advertisement with another service UUID is filtered out, so it adds nothing to the
        // list.
        advertise("C0:FF:EE:00:00:07", null, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
        advertise(MAC, CCID);
        // The same address may advertise again; each accepted advertisement is delivered, and here
        // the ones that follow give no CCID.
        advertise(MAC, null);
        advertise(MAC, "0");
        advertise(MAC, "18446744073709551616");
        // Four entries for the four PBike advertisements: no data, one zero byte and nine bytes
        // each give an empty string.
        assertEquals(Arrays.asList(CCID, "", "", ""), ccids);
    }

    /**
     * A photo already stored under the bike id is not downloaded again.
     */
    @Test
    public void aStoredPhotoIsNotDownloadedAgain() throws Exception {
        UserBike bike = mServiceManager.createUserBike("Roja", Base64.encodeToString("photo".getBytes(), Base64.NO_WRAP), "roja.jpg", "26", "Mountain", 1, null, null);
        BikeManager manager = BikeManager.getInstance(mContext);
        // The first download writes the photo to the file it names.
        File photo = new File(manager.downloadAndStoreBikesWithPhoto()[0].getPhotoPath());
        // The service's photo changes, but the file for this bike id already exists locally.
        mServiceManager.updateUserBike(bike.getId(), "Roja", Base64.encodeToString("other".getBytes(), Base64.NO_WRAP), "roja.jpg", "26", "Mountain", 1);

        assertEquals(photo.getPath(), manager.downloadAndStoreBikesWithPhoto()[0].getPhotoPath());
        // The local file still holds the first photo, so the second download did not overwrite it.
        assertEquals("photo", new String(Files.readAllBytes(photo.toPath())));
    }

    private Uri galleryPhoto(int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "bike.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting a row makes Robolectric's media store assign it a file path, which is read
        // back through the DATA column.
        Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // The JPEG is written at that path so that reading the URI yields a real image of the
            // given size.
            writeJpeg(new File(cursor.getString(0)), width, height);
        }
        return uri;
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        // The pictures and media dirs may not exist yet in the test file system.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough, because the tests check only sizes and bytes.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the width and height, without decoding pixels, so large photos are checked
        // cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
