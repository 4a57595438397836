/*
 * Drives one screen that both registers a new bike and edits an existing one, chosen by the intent
 * extras read in onCreate. onCreate runs init, loadData, initScreen and loadForm in that order,
 * because filling the form needs the managers, the loaded bike and the bound views. Click
 * listeners keep the chosen model, wheel diameter, photo path and scanned code in fields. Linking
 * a device goes through a Bluetooth scan that matches the scanned code and then CreateBikeTask,
 * which sends the form to the service manager and stores the returned bike locally. Firmware
 * checking and downloading, unlinking and deleting run as AsyncTasks whose onPostExecute updates
 * the buttons, sends local broadcasts and shows errors through manageError.
 */
package com.obrovio.pbike.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.bluetooth.BluetoothPBikeDevice;
import com.obrovio.pbike.bluetooth.BluetoothScanner;
import com.obrovio.pbike.bluetooth.BluetoothScannerFactory;
import com.obrovio.pbike.bluetooth.BluetoothUtil;
import com.obrovio.pbike.global.BikeGlobal;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.helper.ImageHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.PBikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.manager.UserPBikeManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.UserPBike;
import com.obrovio.pbike.util.FileUtil;
import com.obrovio.pbike.util.ImageUtil;
import com.obrovio.pbike.util.NetworkUtil;
import com.obrovio.pbike.util.ServiceUtil;
import com.obrovio.pbike.util.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class BikeActivity extends BaseActivity {
	
	/**
	 * Request codes for startActivityForResult. onActivityResult acts on CODE_SCAN,
	 * CODE_CAPTURE_IMAGE and CODE_GET_IMAGE, and CODE_BLUETOOTH tags the Bluetooth enable request
	 * made from openFirmwareUpdate.
	 */
	private final int CODE_SCAN = 1;
	private final int CODE_GET_DEVICE = 2;
	private final int CODE_CAPTURE_IMAGE = 3;
	private final int CODE_GET_IMAGE = 4;
	private final int CODE_BLUETOOTH = 5;
	
	/**
	 * One code serves every runtime permission request, so onRequestPermissionsResult tells
	 * requests apart by permission name and, for CAMERA, by mCameraPermissionType.
	 */
	private final int CODE_REQUEST_PERMISSION = 1;
	
	/**
	 * States of the firmware button. The click handler picks the next step from the state: NORMAL
	 * checks for an update, NEW_VERSION downloads it and DOWNLOADED opens the updater. loadForm
	 * sets the starting state and each firmware task moves it forward on success.
	 */
	private final int FIRMWARE_STATE_NORMAL = 0;
	private final int FIRMWARE_STATE_NEW_VERSION = 1;
	private final int FIRMWARE_STATE_DOWNLOADED = 2;

	/**
	 * Model names in slot order: index i matches layout_model(i+1). The value is both what gets
	 * saved as the model and the key into wheelDiameters.
	 */
	private final String[] BIKE_MODELS = new String[]{"Mountain" , "Trekking", "Road", "Urban"};
	
	/**
	 * Diameter choices per model. changeDiameterValues labels the first three slots from entries 0
	 * to 2 and labels slot four from mDiameter or a placeholder, never from entry 3. loadForm
	 * compares a stored diameter against all four entries.
	 */
	static final HashMap<String, String[]> wheelDiameters = new HashMap<>();
	static {
		wheelDiameters.put("Mountain", new String[]{"26", "27,5", "29", "custom"});
		wheelDiameters.put("Trekking", new String[]{"26", "27,5", "29", "custom"});
		wheelDiameters.put("Road", new String[]{"650A", "700C", "700B", "custom"});
		wheelDiameters.put("Urban", new String[]{"16", "20", "22", "custom"});
	}
	
	/**
	 * Intent extra keys read by loadData. A true EXTRA_BIKE_UPDATE switches the screen to edit
	 * mode, and EXTRA_BIKE_ID names the bike to load.
	 */
	public static String EXTRA_BIKE_UPDATE = "bikeUpdate";
	public static String EXTRA_BIKE_ID = "bikeId";
	
	/**
	 * mBike stays null until a bike is loaded for editing or created by CreateBikeTask, and
	 * several branches test that null to tell create from update. mCcid holds the code read by the
	 * QR scanner, and mAddress holds the Bluetooth address of the device that matched it.
	 */
	UserBike mBike;
	UserPBike mUserPBike;
	PBike mPBike;
	String mCcid = "";
	String mAddress = "";
	/**
	 * mPhotoPath is the photo shown and later saved. mCapturedImagePath is the file handed to the
	 * camera, and it is copied into mPhotoPath only when the camera returns OK and the file
	 * exists.
	 */
	String mPhotoPath = "";
	String mCapturedImagePath = "";
	String mModel = "";
	String mDiameter = "";
	
	/**
	 * mIsBikeUpdate selects edit mode for loadForm and for what CreateBikeTask does after saving.
	 */
	boolean mIsBikeUpdate = false;
	int mFirmwareState = FIRMWARE_STATE_NORMAL;
	
	ImageView mImagePhoto;
	ImageView mButtonEditPhoto;
	TextInputEditText mEditName;
	LinearLayout mLayoutModel1;
	LinearLayout mLayoutModel2;
	LinearLayout mLayoutModel3;
	LinearLayout mLayoutModel4;
	LinearLayout mLayoutDiameter;
	LinearLayout mLayoutDiameter1;
	LinearLayout mLayoutDiameter2;
	LinearLayout mLayoutDiameter3;
	LinearLayout mLayoutDiameter4;
	TextView mTextDiameter1;
	TextView mTextDiameter2;
	TextView mTextDiameter3;
	TextView mTextDiameter4;
	TextInputEditText mEditImei;
	LinearLayout mLayoutScanDevice;
	LinearLayout mLayoutBikeActions;
	Button mButtonModifyBike;
	Button mButtonDeleteBike;
	TextInputEditText mEditVersion;
	Button mButtonUpdateFirmware;
	TextView mScanDevice;
	/**
	 * Records which flow asked for the camera: 0 for a photo, set by checkCameraPermission, and 1
	 * for the QR reader, set by checkQRCameraPermission. This lets onRequestPermissionsResult open
	 * the right screen once the user grants access.
	 */
	int mCameraPermissionType = 0;
	
	/**
	 * mBluetoothScanner and mHandler are set only while a search runs, and stopScan clears both.
	 * mCreateBikeTask is non-null while a create or update is running, which blocks a second one
	 * from starting.
	 */
	BluetoothScanner mBluetoothScanner;
	Handler mHandler;
	CreateBikeTask mCreateBikeTask;
	
	/**
	 * Manager singletons fetched once in init.
	 */
	BikeManager mBikeMgr;
	PBikeManager mPBikeMgr;
	UserPBikeManager mUserPBikeMgr;
	
	/**
	 * Dispatches the screen's buttons and layouts by view id. The permission checks it reaches
	 * call the API 23 requestPermissions, hence the annotation.
	 */
	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		@RequiresApi(api = Build.VERSION_CODES.M)
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_deletebike:
				askForDeleteBike();
				break;
			case R.id.button_editphoto:
				showPickImageDialog();
				break;
			case R.id.button_modifybike:
				done();
				break;
			case R.id.button_updatefirmware:
				// Each press runs one step only. The task for that step advances mFirmwareState
				// when it succeeds, so the next press runs the following step.
				switch (mFirmwareState) {
				case FIRMWARE_STATE_NORMAL:
					checkFirmwareUpdateAsync();
					break;
				case FIRMWARE_STATE_NEW_VERSION:
					downloadFirmwareAsync();
					break;
				case FIRMWARE_STATE_DOWNLOADED:
					openFirmwareUpdate();
					break;
				}
				break;
			case R.id.image_photo:
				// The viewer opens only when a photo file exists, so pressing the placeholder
				// image does nothing.
				if (FileUtil.exists(mPhotoPath)) {
					openImage();
				}
				break;
			case R.id.layout_scandevice:
				// With no linked device this layout links one, and with a linked device it offers
				// to unlink. Linking first requires network, Bluetooth and a complete form,
				// because a device match goes straight on to creating or updating the bike.
				if (mUserPBike == null) {
					if (validateConnections() && validateForm()) {
						// Reuse a stored CCID or scan a new QR code
						if (TextUtils.isEmpty(mCcid)) {
							// When the permission is missing this requests it and returns false,
							// and onRequestPermissionsResult opens the reader once it is granted.
							if (checkQRCameraPermission()) {
								openQrCodeReader();
							}
						} else {
							showCcidStoredDialog();
						}
					}
				} else {
					askForUnlinkDevice();
				}
				break;
			}
		}
	};
	
	/**
	 * Each model slot highlights itself, stores its name and reveals the diameter row. It also
	 * clears any diameter picked for the previous model and relabels the slots with the new
	 * model's values.
	 */
	View.OnClickListener mOnModelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_model1:
				activateModel(0);
				mModel = BIKE_MODELS[0];
				mLayoutDiameter.setVisibility(View.VISIBLE);
				// resetDiameters clears mDiameter before relabelling, so slot four falls back to
				// its placeholder and validateForm will ask for a new diameter.
				resetDiameters(0);
				break;
			case R.id.layout_model2:
				activateModel(1);
				mModel = BIKE_MODELS[1];
				mLayoutDiameter.setVisibility(View.VISIBLE);
				resetDiameters(1);
				break;
			case R.id.layout_model3:
				activateModel(2);
				mModel = BIKE_MODELS[2];
				mLayoutDiameter.setVisibility(View.VISIBLE);
				resetDiameters(2);
				break;
			case R.id.layout_model4:
				activateModel(3);
				mModel = BIKE_MODELS[3];
				mLayoutDiameter.setVisibility(View.VISIBLE);
				resetDiameters(3);
				break;
			}
		}
	};
	
	/**
	 * The first three slots take their value from their label text, so the stored diameter is
	 * whatever changeDiameterValues wrote there; for example, Trekking slot two gives "27,5".
	 */
	View.OnClickListener mOnDiameterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_diameter1:
				activateDiameter(0);
				mDiameter = mTextDiameter1.getText().toString();
				break;
			case R.id.layout_diameter2:
				activateDiameter(1);
				mDiameter = mTextDiameter2.getText().toString();
				break;
			case R.id.layout_diameter3:
				activateDiameter(2);
				mDiameter = mTextDiameter3.getText().toString();
				break;
			// The fourth slot opens a text prompt; the value read right after is the current
			// label, or empty while it shows the placeholder, and the dialog's OK button sets
			// mDiameter again.
			case R.id.layout_diameter4:
				activateDiameter(3);
				showCustomDiameterDialog();
				mDiameter = mTextDiameter4.getText().toString();
				mDiameter = mDiameter.equals(getString(R.string.bikediameter4)) ? "" : mDiameter;
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_bike);
		
		UIHelper.setActionBar(this, R.string.newbike_title);
		
		// The order matters: loadData needs the managers from init, and loadForm needs both the
		// bike loaded by loadData and the views found by initScreen.
		init();
		loadData();
		initScreen();
		loadForm();
		
		checkBluetoothStateWarning();
		
		// Bound here and unbound in onDestroy, so the binding spans the whole life of the
		// activity.
		bindBluetoothConnectionService();
	}

	/**
	 * Only the up arrow acts, by finishing. Returning true marks every item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/**
	 * Only RESULT_OK results are handled, so a cancelled scan, capture or pick leaves the form
	 * unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CODE_SCAN) {
				// A scanned code replaces any stored one, is shown in mEditImei and immediately
				// starts a device search.
				mCcid = data.getStringExtra("code");
				mEditImei.setText(mCcid);
				beginSearchDevice();
			} else if(requestCode == CODE_CAPTURE_IMAGE) {
				// The camera writes into the file created by openCamera. If that file is missing,
				// the photo stays as before and an error toast is shown.
				File f = new File(mCapturedImagePath);
				if (f.exists()) {
					mPhotoPath = mCapturedImagePath;
					try {
						// processImage rewrites the file in place, resizing and then rotating it,
						// before it is displayed. mPhotoPath is assigned before processing, so it
						// keeps the new path even when processing throws.
						processImage(mPhotoPath);
						loadImage(mPhotoPath);
					} catch (Exception e) {	
						Toast.makeText(getApplicationContext(), getString(R.string.pickimage_error), 
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pickimage_error), 
							Toast.LENGTH_SHORT).show();
				}
			} else if(requestCode == CODE_GET_IMAGE) {
				// The picked content URI is queried for the DATA column; the existing comment
				// below covers how a missing result is handled.
				Uri selectedImageUri = data.getData();
				
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
			    
				// The picked content URI is resolved to a file path through the DATA column; when
				// there is no cursor, no row or no path, the path stays empty and the error toast is
				// shown.
				Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
				
				String selectedImagePath = "";
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
			        selectedImagePath = cursor.getString(0);
			    }
				if (cursor != null) {
					cursor.close();
				}
				
				// The gallery file is copied into a new file in the app's pictures directory, so
				// resizing and rotating change the copy and not the picked original.
				// createImageFile can return null, in which case nothing changes and no toast is
				// shown.
				File imageFile = new File(selectedImagePath);
				if (imageFile.exists()) {
					try {
						File dest = createImageFile();
						if (dest != null) {
							dest.deleteOnExit();
							FileUtils.copyFile(imageFile, dest);
							mPhotoPath = dest.getAbsolutePath();
							processImage(mPhotoPath);
							loadImage(mPhotoPath);
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), getString(R.string.pickimage_error), 
								Toast.LENGTH_SHORT).show();
					} 
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pickimage_error), 
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * The Bluetooth state receiver is registered only between onResume and onPause, while the
	 * activity is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerBluetoothStateReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterBluetoothStateReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindBluetoothConnectionService();
	}
	
	/**
	 * Each granted permission is handled by name. CAMERA opens the camera or the QR reader
	 * according to mCameraPermissionType from the last check, and READ_EXTERNAL_STORAGE opens the
	 * gallery. Denied permissions do nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == CODE_REQUEST_PERMISSION) {
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					if (permissions[i].equals(Manifest.permission.CAMERA)) {
						if (mCameraPermissionType == 0) {
							try {
								openCamera();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						} else if (mCameraPermissionType == 1) {
							openQrCodeReader();
						}
					} else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						openGallery();
					}
				}
			}
		}
	}
	
	/**
	 * Managers are built on the application context, so they do not hold this activity.
	 */
	private void init() {
		mBikeMgr = BikeManager.getInstance(getApplicationContext());
		mUserPBikeMgr = UserPBikeManager.getInstance(getApplicationContext());
		mPBikeMgr = PBikeManager.getInstance(getApplicationContext());
	}
	
	/**
	 * In edit mode this loads the full bike and follows it to its linked user device and then to
	 * that device's record; mUserPBike and mPBike stay null when nothing is linked. Without
	 * extras, or with the flag false, the screen stays in create mode with mBike null.
	 */
	private void loadData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mIsBikeUpdate = extras.getBoolean(EXTRA_BIKE_UPDATE, false);
			if (mIsBikeUpdate) {
				// A missing id falls back to 0, which is passed to getFullBike unchanged.
				int bikeId = extras.getInt(EXTRA_BIKE_ID, 0);
				mBike = mBikeMgr.getFullBike(bikeId);
				mUserPBike = mBike.getUserPbike();
				if (mUserPBike != null) {
					mPBike = mUserPBike.getPbike();
				}
			}
		}
	}
	
	/**
	 * Binds every view used later and attaches the three listeners. It must run before loadForm,
	 * which writes into these views.
	 */
	private void initScreen() {
		mImagePhoto = (ImageView)findViewById(R.id.image_photo);
		mButtonEditPhoto = (ImageView)findViewById(R.id.button_editphoto);
		mEditName = (TextInputEditText)findViewById(R.id.edit_name);
	    mLayoutModel1 = (LinearLayout)findViewById(R.id.layout_model1);
	    mLayoutModel2 = (LinearLayout)findViewById(R.id.layout_model2);
	    mLayoutModel3 = (LinearLayout)findViewById(R.id.layout_model3);
	    mLayoutModel4 = (LinearLayout)findViewById(R.id.layout_model4);
	    mLayoutDiameter = (LinearLayout)findViewById(R.id.layout_diameter);
	    mLayoutDiameter1 = (LinearLayout)findViewById(R.id.layout_diameter1);
	    mLayoutDiameter2 = (LinearLayout)findViewById(R.id.layout_diameter2);
	    mLayoutDiameter3 = (LinearLayout)findViewById(R.id.layout_diameter3);
	    mLayoutDiameter4 = (LinearLayout)findViewById(R.id.layout_diameter4);
	    mTextDiameter1 = (TextView)findViewById(R.id.text_diameter1);
	    mTextDiameter2 = (TextView)findViewById(R.id.text_diameter2);
	    mTextDiameter3 = (TextView)findViewById(R.id.text_diameter3);
	    mTextDiameter4 = (TextView)findViewById(R.id.text_diameter4);
	    mEditImei = (TextInputEditText)findViewById(R.id.edit_imei);
	    mLayoutScanDevice = (LinearLayout)findViewById(R.id.layout_scandevice);
	    mLayoutBikeActions = (LinearLayout)findViewById(R.id.layout_bikeactions);
	    mButtonModifyBike = (Button)findViewById(R.id.button_modifybike);
	    mButtonDeleteBike = (Button)findViewById(R.id.button_deletebike);
	    mEditVersion = (TextInputEditText)findViewById(R.id.edit_version);
	    mButtonUpdateFirmware = (Button)findViewById(R.id.button_updatefirmware);
	    mScanDevice = (TextView)findViewById(R.id.text_scandevice);
		
	    mButtonEditPhoto.setOnClickListener(mOnClick);
		mImagePhoto.setOnClickListener(mOnClick);
		mLayoutModel1.setOnClickListener(mOnModelClick);
		mLayoutModel2.setOnClickListener(mOnModelClick);
		mLayoutModel3.setOnClickListener(mOnModelClick);
		mLayoutModel4.setOnClickListener(mOnModelClick);
		mLayoutDiameter1.setOnClickListener(mOnDiameterClick);
		mLayoutDiameter2.setOnClickListener(mOnDiameterClick);
		mLayoutDiameter3.setOnClickListener(mOnDiameterClick);
		mLayoutDiameter4.setOnClickListener(mOnDiameterClick);
		mButtonModifyBike.setOnClickListener(mOnClick);
		mButtonDeleteBike.setOnClickListener(mOnClick);
		mLayoutScanDevice.setOnClickListener(mOnClick);
		mButtonUpdateFirmware.setOnClickListener(mOnClick);
	}
	
	/**
	 * Builds a rounded drawable whose width and height both equal the newbike_image_photo
	 * dimension, with the bike icon resource also passed to ImageHelper. The drawable is then
	 * posted to the image view, so it is set from the view's message queue.
	 */
	private void loadImage(String photoPath) {
		int targetSize = getResources().getDimensionPixelSize(R.dimen.newbike_image_photo);
		
		final Drawable drawable = ImageHelper.getRoundedDrawable(this, photoPath, targetSize, targetSize, R.drawable.ic_circle_bike);
		
		mImagePhoto.post(new Runnable() {
			public void run() {
				mImagePhoto.setImageDrawable(drawable);
			}
		});
	}
	
	/**
	 * Highlights one model slot and dims the other three. Each of the three arrays starts with the
	 * off value in all four places and only the given index receives the on value; for example,
	 * index 2 lights the balloon, line and text of slot three. An index outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException before any view changes.
	 */
	private void activateModel(int index) {
		// IMAGE BALLOON
		int[] drawables = new int[]{
				R.drawable.ic_balloon_off, 
				R.drawable.ic_balloon_off, 
				R.drawable.ic_balloon_off, 
				R.drawable.ic_balloon_off};
		drawables[index] = R.drawable.ic_balloon_on;
		((ImageView) mLayoutModel1.findViewById(R.id.image_balloon_model1)).setImageResource(drawables[0]);
		((ImageView) mLayoutModel2.findViewById(R.id.image_balloon_model2)).setImageResource(drawables[1]);
		((ImageView) mLayoutModel3.findViewById(R.id.image_balloon_model3)).setImageResource(drawables[2]);
		((ImageView) mLayoutModel4.findViewById(R.id.image_balloon_model4)).setImageResource(drawables[3]);
		
		 //LINE
		int[] colours = new int[]{
				R.color.balloon_off, 
				R.color.balloon_off, 
				R.color.balloon_off, 
				R.color.balloon_off};
		colours[index] = R.color.balloon_on;
		mLayoutModel1.findViewById(R.id.line_model1).setBackgroundResource(colours[0]);
		mLayoutModel2.findViewById(R.id.line_model2).setBackgroundResource(colours[1]);
		mLayoutModel3.findViewById(R.id.line_model3).setBackgroundResource(colours[2]);
		mLayoutModel4.findViewById(R.id.line_model4).setBackgroundResource(colours[3]);
		
		// TEXT
		int[] styles = new int[]{
				R.style.NewBikeModelText_Secondary, 
				R.style.NewBikeModelText_Secondary, 
				R.style.NewBikeModelText_Secondary, 
				R.style.NewBikeModelText_Secondary};
		styles[index] = R.style.NewBikeModelText;
		// setTextAppearance(int) exists only from API 23, so older versions use the overload that
		// takes a Context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			((TextView) mLayoutModel1.findViewById(R.id.text_model1)).setTextAppearance(styles[0]);
			((TextView) mLayoutModel2.findViewById(R.id.text_model2)).setTextAppearance(styles[1]);
			((TextView) mLayoutModel3.findViewById(R.id.text_model3)).setTextAppearance(styles[2]);
			((TextView) mLayoutModel4.findViewById(R.id.text_model4)).setTextAppearance(styles[3]);
		} else {
			((TextView) mLayoutModel1.findViewById(R.id.text_model1)).setTextAppearance(this, styles[0]);
			((TextView) mLayoutModel2.findViewById(R.id.text_model2)).setTextAppearance(this, styles[1]);
			((TextView) mLayoutModel3.findViewById(R.id.text_model3)).setTextAppearance(this, styles[2]);
			((TextView) mLayoutModel4.findViewById(R.id.text_model4)).setTextAppearance(this, styles[3]);
		}
	}
	
	/**
	 * Same three-array pattern as activateModel, applied to the diameter slots. It does not touch
	 * mDiameter, so each caller sets the value itself.
	 */
	private void activateDiameter(int index) {
		// IMAGE BALLOON
		int[] drawables = new int[]{
				R.drawable.ic_balloon_off, 
				R.drawable.ic_balloon_off, 
				R.drawable.ic_balloon_off, 
				R.drawable.ic_balloon_off};
		drawables[index] = R.drawable.ic_balloon_on;
		((ImageView) mLayoutDiameter1.findViewById(R.id.image_balloon_diameter1)).setImageResource(drawables[0]);
		((ImageView) mLayoutDiameter2.findViewById(R.id.image_balloon_diameter2)).setImageResource(drawables[1]);
		((ImageView) mLayoutDiameter3.findViewById(R.id.image_balloon_diameter3)).setImageResource(drawables[2]);
		((ImageView) mLayoutDiameter4.findViewById(R.id.image_balloon_diameter4)).setImageResource(drawables[3]);
		
		// LINE
		int[] colours = new int[]{
				R.color.balloon_off, 
				R.color.balloon_off, 
				R.color.balloon_off, 
				R.color.balloon_off};
		colours[index] = R.color.balloon_on;
		mLayoutDiameter1.findViewById(R.id.line_diameter1).setBackgroundResource(colours[0]);
		mLayoutDiameter2.findViewById(R.id.line_diameter2).setBackgroundResource(colours[1]);
		mLayoutDiameter3.findViewById(R.id.line_diameter3).setBackgroundResource(colours[2]);
		mLayoutDiameter4.findViewById(R.id.line_diameter4).setBackgroundResource(colours[3]);
		
		// TEXT
		int[] styles = new int[]{
				R.style.NewBikeModelText_Secondary, 
				R.style.NewBikeModelText_Secondary, 
				R.style.NewBikeModelText_Secondary, 
				R.style.NewBikeModelText_Secondary};
		styles[index] = R.style.NewBikeModelText;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			((TextView) mLayoutDiameter1.findViewById(R.id.text_diameter1)).setTextAppearance(styles[0]);
			((TextView) mLayoutDiameter2.findViewById(R.id.text_diameter2)).setTextAppearance(styles[1]);
			((TextView) mLayoutDiameter3.findViewById(R.id.text_diameter3)).setTextAppearance(styles[2]);
			((TextView) mLayoutDiameter4.findViewById(R.id.text_diameter4)).setTextAppearance(styles[3]);
		} else {
			((TextView) mLayoutDiameter1.findViewById(R.id.text_diameter1)).setTextAppearance(this, styles[0]);
			((TextView) mLayoutDiameter2.findViewById(R.id.text_diameter2)).setTextAppearance(this, styles[1]);
			((TextView) mLayoutDiameter3.findViewById(R.id.text_diameter3)).setTextAppearance(this, styles[2]);
			((TextView) mLayoutDiameter4.findViewById(R.id.text_diameter4)).setTextAppearance(this, styles[3]);
		}
	}
	
	/**
	 * Turns all four diameter slots off, clears mDiameter and relabels the slots for the model at
	 * index. Clearing mDiameter before changeDiameterValues is what makes slot four show the
	 * placeholder again.
	 */
	private void resetDiameters(int index) {
		// IMAGE BALLOON
		((ImageView) mLayoutDiameter1.findViewById(R.id.image_balloon_diameter1)).setImageResource(R.drawable.ic_balloon_off);
		((ImageView) mLayoutDiameter2.findViewById(R.id.image_balloon_diameter2)).setImageResource(R.drawable.ic_balloon_off);
		((ImageView) mLayoutDiameter3.findViewById(R.id.image_balloon_diameter3)).setImageResource(R.drawable.ic_balloon_off);
		((ImageView) mLayoutDiameter4.findViewById(R.id.image_balloon_diameter4)).setImageResource(R.drawable.ic_balloon_off);
		
		// LINE
		mLayoutDiameter1.findViewById(R.id.line_diameter1).setBackgroundResource(R.color.balloon_off);
		mLayoutDiameter2.findViewById(R.id.line_diameter2).setBackgroundResource(R.color.balloon_off);
		mLayoutDiameter3.findViewById(R.id.line_diameter3).setBackgroundResource(R.color.balloon_off);
		mLayoutDiameter4.findViewById(R.id.line_diameter4).setBackgroundResource(R.color.balloon_off);

		// TEXT
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			((TextView) mLayoutDiameter1.findViewById(R.id.text_diameter1)).setTextAppearance(R.style.NewBikeModelText_Secondary);
			((TextView) mLayoutDiameter2.findViewById(R.id.text_diameter2)).setTextAppearance(R.style.NewBikeModelText_Secondary);
			((TextView) mLayoutDiameter3.findViewById(R.id.text_diameter3)).setTextAppearance(R.style.NewBikeModelText_Secondary);
			((TextView) mLayoutDiameter4.findViewById(R.id.text_diameter4)).setTextAppearance(R.style.NewBikeModelText_Secondary);
		} else {
			((TextView) mLayoutDiameter1.findViewById(R.id.text_diameter1)).setTextAppearance(this, R.style.NewBikeModelText_Secondary);
			((TextView) mLayoutDiameter2.findViewById(R.id.text_diameter2)).setTextAppearance(this, R.style.NewBikeModelText_Secondary);
			((TextView) mLayoutDiameter3.findViewById(R.id.text_diameter3)).setTextAppearance(this, R.style.NewBikeModelText_Secondary);
			((TextView) mLayoutDiameter4.findViewById(R.id.text_diameter4)).setTextAppearance(this, R.style.NewBikeModelText_Secondary);
		}
		
		mDiameter = "";
		changeDiameterValues(index);
	}
	
	/**
	 * In edit mode this fills the form from mBike and shows the modify and delete actions. In
	 * create mode it hides the diameter row until a model is picked, and it hides the actions and
	 * the firmware controls.
	 */
	private void loadForm() {
		if (mIsBikeUpdate) {
			mEditName.setText(mBike.getName());
			mModel = mBike.getModel();			
			// A stored model that is not in BIKE_MODELS highlights nothing and leaves the diameter
			// labels as they are in the layout.
			for (int i = 0; i < BIKE_MODELS.length; i++) {
				if (mModel.equals(BIKE_MODELS[i])) {
					activateModel(i);
					changeDiameterValues(i);
					break;
				}
			}
			
			// mDiameter is set only after changeDiameterValues has run, so slot four still shows
			// the placeholder unless the loop below writes a custom value. For example, Road with
			// a stored "700B" highlights slot three, while Road with "28" reaches i == 3, writes
			// "28" into slot four and highlights it.
			mDiameter = mBike.getWheelDiameter();
		    // A stored diameter that is not one of the model's fixed values is a custom one, shown
		    // and highlighted in the fourth slot; a model not in the list has no slots to highlight.
		    String[] diameterValues = wheelDiameters.get(mBike.getModel());
		    for (int i = 0; diameterValues != null && i < diameterValues.length; i++) {
				if (mDiameter.equals(diameterValues[i])) {
					activateDiameter(i);
					break;
				} else if (i == 3) {
					mTextDiameter4.setText(mDiameter);
					activateDiameter(i);
				}
			}
			
		    // The stored path is kept in mPhotoPath, so createBike sends a photo only if the user
		    // picks a different one.
		    mPhotoPath = mBike.getPhotoPath();
		    
		    mLayoutBikeActions.setVisibility(View.VISIBLE);
			
		    loadImage(mPhotoPath);
			
			// With a linked device, the fields show its id and software version, and the button
			// label and mFirmwareState come from two checks: whether the device needs an update,
			// and whether the firmware is already downloaded. Without a device, the version row
			// (the field's parent) and the firmware button are hidden and the link label is shown.
			if (mPBike != null) {
				mEditImei.setText(mPBike.getId());
				mEditVersion.setText(mPBike.getSwVersion());
				mScanDevice.setText(getString(R.string.bike_unlinkdevice));
				if (mPBikeMgr.mustDeviceUpdate(mPBike)) {
					if (mPBikeMgr.isFirmwareDownloaded()) {
						mButtonUpdateFirmware.setText(getString(R.string.firmware_update));
						mFirmwareState = FIRMWARE_STATE_DOWNLOADED;
					} else {
						mButtonUpdateFirmware.setText(getString(R.string.firmware_download));
						mFirmwareState = FIRMWARE_STATE_NEW_VERSION;
					}
				} else {
					mButtonUpdateFirmware.setText(getString(R.string.firmware_check_updates));
					mFirmwareState = FIRMWARE_STATE_NORMAL;
				}
			} else {
				((View)mEditVersion.getParent()).setVisibility(View.GONE);
				mButtonUpdateFirmware.setVisibility(View.GONE);
				mEditImei.setText("");
				mScanDevice.setText(getString(R.string.newbike_linkdevice));
			}
		} else {
			// In create mode the diameter row stays hidden until a model click makes it visible.
			mLayoutDiameter.setVisibility(View.GONE);
			mLayoutBikeActions.setVisibility(View.GONE);
			((View)mEditVersion.getParent()).setVisibility(View.GONE);
			mButtonUpdateFirmware.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Labels the first three diameter slots with the values of the model at index i, and slot four
	 * with mDiameter or, when mDiameter is empty, the placeholder string. For example, i = 3
	 * (Urban) with an empty mDiameter gives "16", "20", "22" and the placeholder. A null map entry
	 * cannot occur here, because i always indexes BIKE_MODELS.
	 */
	private void changeDiameterValues(int i) {
	    String[] diameterValues = wheelDiameters.get(BIKE_MODELS[i]);
	    mTextDiameter1.setText(diameterValues[0]);
	    mTextDiameter2.setText(diameterValues[1]);
	    mTextDiameter3.setText(diameterValues[2]);
	    String diameter4Value = mDiameter.equals("")? getString(R.string.bikediameter4) : mDiameter;
	    mTextDiameter4.setText(diameter4Value);
	}
	
	/**
	 * Item 0 of the pick-image array takes a photo and item 1 opens the gallery. Each checks its
	 * permission first, and when the permission had to be requested, the opening happens later in
	 * onRequestPermissionsResult.
	 */
	private void showPickImageDialog() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.choose)).
			setItems(R.array.array_pick_image, new DialogInterface.OnClickListener() {
				@TargetApi(23)
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if (checkCameraPermission()) {
							try {
								openCamera();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
						break;
					case 1:
						if (checkStoragePermission()) {
							openGallery();
						}
						break;
					}
				}
			}).show();
	}
	
	/**
	 * Thin wrappers around UIUtil's shared progress and alert dialogs.
	 */
	private void showProgressDialog(String message, DialogInterface.OnCancelListener mOnCancel) {
		UIUtil.showProgressDialog(this, message, mOnCancel);
	}
	
	private void dismissProgressDialog() {
		UIUtil.dismissProgressDialog();
	}
	
	private void showAlertDialog(String title, String message) {
		UIUtil.showAlertDialog(this, title, message, getString(R.string.dialog_ok));
	}
	
	private void showAlertDialog(String title, String message, DialogInterface.OnDismissListener mOnDismiss) {
		UIUtil.showAlertDialog(this, title, message, getString(R.string.dialog_ok), mOnDismiss);
	}
	
	public void showAlertDialog(String title, String message, String positiveButton,
			DialogInterface.OnClickListener mOkClick, String cancelButton, DialogInterface.OnClickListener mCancelClick) {
		UIUtil.showAlertDialog(this, title, message, positiveButton, mOkClick, cancelButton, mCancelClick);
	}
	
	/**
	 * Asks whether to reuse the stored code or scan a new one. Reuse starts the Bluetooth search
	 * with the current mCcid, and scanning goes through the QR camera permission check.
	 */
	private void showCcidStoredDialog() {
		UIUtil.showAlertDialog(this, getString(R.string.bike_qrcode),
				getString(R.string.bike_qrcode_already_defined_question),
				getString(R.string.bike_qrcode_use),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						beginSearchDevice();
					}
				},
				getString(R.string.bike_qrcode_scan),
				new DialogInterface.OnClickListener() {
					@RequiresApi(api = Build.VERSION_CODES.M)
					public void onClick(DialogInterface dialog, int which) {
						if (checkQRCameraPermission()) {
							openQrCodeReader();
						}
					}
				});
	}
	
	/**
	 * Prompts for a free-text diameter. Dismissing the dialog without OK leaves mDiameter as the
	 * slot-four click handler set it.
	 */
	private void showCustomDiameterDialog() {
		final EditText editText = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = getResources().getDimensionPixelSize(R.dimen.dimen5dp);
		lp.setMargins(margin, margin, margin, margin);
		editText.setLayoutParams(lp);
		
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(editText).setTitle(getString(R.string.newbike_diameter)).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// An empty entry restores the placeholder label and leaves mDiameter empty, so
                	// validateForm rejects it. Any other text is shown in slot four and saved as
                	// is.
                	mDiameter = editText.getText().toString();
                	String diameter4 = mDiameter.equals("")? getString(R.string.bikediameter4) : mDiameter;
                	mTextDiameter4.setText(diameter4);
        			UIUtil.hideSoftInputFromWindow(getApplicationContext(), editText);
        		}
            }).show();
	}
	
	/**
	 * Creates the target file first and gives the camera a FileProvider content URI for it under
	 * the app's provider authority, so the camera app can write into this app's pictures
	 * directory. When createImageFile returns null, nothing is launched.
	 */
	private void openCamera() throws IOException {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File photoFile = createImageFile();
		
		if (photoFile != null) {
			Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.obrovio.pbike.fileprovider", photoFile);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			startActivityForResult(takePictureIntent, CODE_CAPTURE_IMAGE);
			// startActivityForResult only queues the launch, so this path is stored before
			// onActivityResult reads it.
			mCapturedImagePath = photoFile.getAbsolutePath();
		}
	}
	
	/**
	 * Limits the picker to JPEG files; the choice returns under CODE_GET_IMAGE.
	 */
	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/jpeg");
		startActivityForResult(intent, CODE_GET_IMAGE);
	}
	
	/**
	 * Passes only the file path to ImageActivity.
	 */
	private void openImage() {
		Intent intent = new Intent(this, ImageActivity.class);
		intent.putExtra("imagePath", mPhotoPath);
		startActivity(intent);
	}
	
	private void openQrCodeReader() {
		Intent intent = new Intent(this, DecoderActivity.class);
		startActivityForResult(intent, CODE_SCAN);
	}
	
	/**
	 * Returns whether CAMERA is already granted. If it is not, this starts the request and returns
	 * false, leaving the follow-up to onRequestPermissionsResult.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean checkCameraPermission() {
		mCameraPermissionType = 0;
		
		boolean hasPermission = 
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CODE_REQUEST_PERMISSION);
		}
		
		return hasPermission;
	}
	
	/**
	 * Same as checkCameraPermission, but marks the request as coming from the QR flow so the
	 * reader opens once access is granted.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean checkQRCameraPermission() {
		mCameraPermissionType = 1;
		
		boolean hasPermission = 
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CODE_REQUEST_PERMISSION);
		}
		
		return hasPermission;
	}
	
	/**
	 * Same pattern for reading storage; a grant opens the gallery from onRequestPermissionsResult.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean checkStoragePermission() {
		boolean hasPermission = 
				(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CODE_REQUEST_PERMISSION);
		}
		
		return hasPermission;
	}
	
	/**
	 * Each call makes a new, empty, uniquely named .jpg in the app's external pictures directory.
	 * createTempFile adds random digits after the timestamp prefix, so two calls in the same
	 * second still get different files.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
		);
				
		return image;
	}
	
	/**
	 * Copies the photo into the app data directory under a file named after the bike id, replacing
	 * any earlier file of that name; for example, bike 42 gets the file named "42". createBike
	 * calls it only after the server has returned the id.
	 */
	private File copyFile(File imageFile, String imageId) throws IOException {
		File file = new File(FileHelper.getAppDataDir(getApplicationContext()), imageId);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		FileUtils.copyFile(imageFile, file);
		return file;
	}
	
	/**
	 * Reads the whole file into memory and Base64-encodes it with the DEFAULT flag, which wraps
	 * the output into lines. The string goes to the service as the photo data.
	 */
	private String getBase64FromFile(File imageFile) throws IOException{
		InputStream is = new FileInputStream(imageFile);
		byte[] bytes = IOUtils.toByteArray(is);
		is.close();
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
	
	/**
	 * The orientation is read from the original file before resizeImage replaces it. When the
	 * orientation is non-zero, the resized image is rotated according to it and saved over the
	 * same path.
	 */
	private void processImage(String imagePath) throws IOException {
		int orientation = ImageUtil.getImageOrientation(imagePath);
		
		resizeImage(imagePath);
		
		if (orientation != 0) {
			File imageFile = new File(imagePath);
			Bitmap bitmap = ImageHelper.getRotatedImage(imagePath, orientation);
			ImageHelper.saveImage(bitmap, imageFile);
		}
	}
	
	/**
	 * The resized bitmap, built with the limit 1600, is saved into a sibling file named "copy",
	 * which is created and truncated first so no leftover content remains. Renaming "copy" onto
	 * the original then puts the resized image at the original path.
	 */
	private void resizeImage(String imagePath) throws IOException {
		File imageFile = new File(imagePath);
		File tempFile = new File(imageFile.getParentFile(), "copy");
		tempFile.createNewFile();
		new FileOutputStream(tempFile).close();
		Bitmap bitmap = ImageHelper.getResizedImage(imagePath, 1600);
		ImageHelper.saveImage(bitmap, tempFile);
		tempFile.renameTo(imageFile);
	}
	
	/**
	 * Does nothing while a scan is running. Otherwise it starts a search that ends in one of three
	 * ways: checkDevice finds the code, the 30-second timer fires, or the user cancels the
	 * progress dialog.
	 */
	private void beginSearchDevice() {
		if (isScanning()) {
			return;
		}
		
		// Clears the address of any earlier match, so only a device found in this search is sent
		// with the bike.
		mAddress = "";
		
		showProgressDialog(getString(R.string.newbike_findingdevice), new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				endSearchDevice();
				Toast.makeText(getApplicationContext(), getString(R.string.newbike_cancel_finding), 
						Toast.LENGTH_SHORT).show();
			}
		});
		
		startScan();
	}
	
	private void endSearchDevice() {
		stopScan();
		dismissProgressDialog();
	}
	
	/**
	 * Creates a new scanner for each search, and every discovered device goes to checkDevice. The
	 * Handler is created on the calling UI thread, and stopScan removes its timeout post if the
	 * device is found first.
	 */
	private void startScan() {
		mBluetoothScanner = BluetoothScannerFactory.getBluetoothScanner(getApplicationContext());
		mBluetoothScanner.setBluetoothScanCallback(new BluetoothScanner.BluetoothScanCallback() {
			@Override
			public void onDeviceDiscovered(BluetoothPBikeDevice device) {
				checkDevice(device);
			}
		});
		mBluetoothScanner.startScan();
		mHandler = new Handler();
		// 30 seconds, converted to 30000 ms.
		mHandler.postDelayed(mHandlerRunnable, TimeUnit.SECONDS.toMillis(30));
	}
	
	/**
	 * Can be called repeatedly: the timeout runnable, the cancel listener and checkDevice all
	 * reach it through endSearchDevice, and the null checks make later calls do nothing.
	 */
	private void stopScan() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mHandlerRunnable);
			mHandler = null;
		}
		if (mBluetoothScanner != null) {
			mBluetoothScanner.stopScan();
		}
		mBluetoothScanner = null;
	}
	
	/**
	 * False when no scanner exists, which is the case after stopScan.
	 */
	private boolean isScanning() {
		return (mBluetoothScanner != null && mBluetoothScanner.isScanning());
	}
	
	/**
	 * Local broadcasts carry the bike id, so other screens in the app can refresh after a create,
	 * update or delete.
	 */
	private void sendNewBikeBroadcast(int bikeId) {
		Intent sendIntent = new Intent(BikeGlobal.ACTION_NEW_BIKE);
		sendIntent.putExtra(BikeGlobal.EXTRA_BIKE_ID, bikeId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
	}
	
	private void sendUpdateBikeBroadcast(int bikeId) {
		Intent sendIntent = new Intent(BikeGlobal.ACTION_UPDATE_BIKE);
		sendIntent.putExtra(BikeGlobal.EXTRA_BIKE_ID, bikeId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
	}
	
	private void sendDeleteBikeBroadcast(int bikeId) {
		Intent sendIntent = new Intent(BikeGlobal.ACTION_DELETE_BIKE);
		sendIntent.putExtra(BikeGlobal.EXTRA_BIKE_ID, bikeId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
	}
	
	/**
	 * Brings an existing HomeActivity to the front, clearing activities above it, instead of
	 * stacking a new one.
	 */
	private void goToHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent); 
	}
	
	/**
	 * Runs 30 seconds after startScan unless stopScan has removed it. It ends the search and
	 * reports that the device was not found.
	 */
	Runnable mHandlerRunnable = new Runnable() {
		public void run() {
			endSearchDevice();
			Toast.makeText(getApplicationContext(), getString(R.string.newbike_device_notfound), 
					Toast.LENGTH_SHORT).show();
			mHandler = null;
		}
	};
	
	/**
	 * Compares each discovered device's code with mCcid and ignores devices that do not match, so
	 * the scan continues. The first match records its Bluetooth address and stops the search
	 * before the bike is created or updated with mCcid and mAddress.
	 */
	private void checkDevice(BluetoothPBikeDevice device) {
		if (device.getCcid().equals(mCcid)) {
			mAddress = device.getBtDevice().getAddress();
			endSearchDevice();
			// Bonding starts only for devices that are not already bonded, and only from API 19,
			// where createBond exists. The bike request does not wait for the bond to complete.
			if (device.getBtDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				    device.getBtDevice().createBond();
				}
			}
			createBikeAsync();
		}
	}
	
	/**
	 * Checks the network first and then Bluetooth; the first failing check shows its alert and
	 * returns false.
	 */
	private boolean validateConnections() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showAlertDialog(getString(R.string.network), getString(R.string.no_internet_connection));
			return false;
		}
		
		if (!BluetoothUtil.isBluetoothEnabled(this)) {
			showAlertDialog(getString(R.string.bluetooth), getString(R.string.bike_bluetooth_off));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Bound to the modify button, which loadForm shows only in edit mode. It saves the form
	 * without any Bluetooth step.
	 */
	private void done() {
		if (validateForm()) {
			createBikeAsync();
		}
	}
	
	/**
	 * Checks in order and stops at the first failure: the name must be non-empty, a model must be
	 * picked and a diameter must be set. A name of only spaces passes, because isEmpty checks only
	 * the length.
	 */
	private boolean validateForm() {
		// Validate name
		if (isEmpty(mEditName)) {
			showAlertDialog(getString(R.string.form_empty_field), getString(R.string.bike_empty_name));
			return false;
		}
		
		// Validate model
		if (TextUtils.isEmpty(mModel)) {
			showAlertDialog(getString(R.string.form_empty_field), getString(R.string.bike_empty_model));
			return false;
		}
		
		// Validate diameter
		if (TextUtils.isEmpty(mDiameter)) {
			showAlertDialog(getString(R.string.form_empty_field), getString(R.string.bike_empty_diameter));
			return false;
		}

		return true;
	}
	
	/**
	 * Counts any character, including whitespace.
	 */
	private boolean isEmpty(TextInputEditText editText) {
		return editText.getText().toString().length() == 0;
	}
	
	/**
	 * Allows only one create or update at a time. onPostExecute clears mCreateBikeTask, so a click
	 * while a task is running does nothing.
	 */
	private void createBikeAsync() {
		if (mCreateBikeTask == null) {
			mCreateBikeTask = new CreateBikeTask();
			mCreateBikeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Runs createBike off the UI thread and returns any exception instead of throwing it, so
	 * onPostExecute can report it on the UI thread.
	 */
	class CreateBikeTask extends AsyncTask<Object, Void, Exception> {
		@Override
		protected void onPreExecute() {
			// Whether mBike is null selects the creating or updating message.
			String message = mBike == null? getString(R.string.newbike_createingbike) :
				getString(R.string.newbike_updatingbike);
			showProgressDialog(message, null);
		}
		
		@Override
		protected Exception doInBackground(Object... params) {
			try {
				// mBike is replaced on the worker thread, and AsyncTask runs onPostExecute after
				// doInBackground, so the id read there belongs to the saved bike.
				mBike = createBike();
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			dismissProgressDialog();
			
			if (ex == null) {
				// In edit mode the screen finishes right after the broadcast and toast. In create
				// mode it waits until the success dialog is dismissed.
				if (mIsBikeUpdate) {
					sendUpdateBikeBroadcast(mBike.getId());
					Toast.makeText(getApplicationContext(), getString(R.string.newbike_updating_success_title), 
							Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					sendNewBikeBroadcast(mBike.getId());
					showAlertDialog(getString(R.string.newbike_register_success_title), 
							getString(R.string.newbike_register_success_message),
							new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									setResult(RESULT_OK);
									finish();
								}
							});
				}
			} else {
				manageError(ex);
			}
			
			// Cleared on both success and failure, so the user can retry after an error.
			mCreateBikeTask = null;
		}
	}
	
	/**
	 * Sends the form to the service and stores the returned bike. The bike is created, or updated
	 * and possibly linked, before the photo is moved, because the stored photo file is named after
	 * the returned id.
	 */
	private UserBike createBike() throws IOException, RestException {
		String name = mEditName.getText().toString();
		String photoData = null, fileName = null;
		File imageFile = null;
		// A photo is sent only when it is new: in create mode any existing file, and in edit mode
		// only a path different from the stored one. If reading fails, the photo is left out but
		// the bike is still saved.
		if (!TextUtils.isEmpty(mPhotoPath)) {
			if (mBike == null || (mBike != null && !mPhotoPath.equals(mBike.getPhotoPath()))) {
				imageFile = new File(mPhotoPath);
				if (imageFile.exists()) {
					try {
						photoData = getBase64FromFile(imageFile);
						fileName = imageFile.getName();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		ServiceManager serviceMgr = Global.getServiceManager();
		UserBike bike;
		// Create mode sends the scanned code and matched address along with the form; both are
		// empty strings when no device was found. Alarms are then fetched for the new user device.
		if (mBike == null) {
			bike = serviceMgr.createUserBike(name, photoData, fileName, mDiameter, mModel, 1, mCcid, mAddress);
			// Download and store alarms
			AlarmManager.getInstance(getApplicationContext()).downloadAndStoreAlarms(bike.getUserPBikeId());
		} else {
			bike = serviceMgr.updateUserBike(mBike.getId(), name, photoData, fileName, mDiameter, mModel, 1);
			// In edit mode a device is linked only when none was linked before and a code was
			// scanned, and the link call's result replaces the updated bike.
			if (mUserPBike == null && !TextUtils.isEmpty(mCcid)) {
				bike = serviceMgr.createBikeLink(mBike.getId(), mCcid, mAddress);
			}
		}
		// A sent photo is copied to the id-named file and the temporary file is deleted.
		// Otherwise, in edit mode, the old path is carried over, because the returned bike object
		// is given a photo path only here.
		if (imageFile != null) {
			try {
				File storedPhotoFile = copyFile(imageFile, String.valueOf(bike.getId()));
				imageFile.delete();
				bike.setPhotoPath(storedPhotoFile.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			if (mBike != null) {
				bike.setPhotoPath(mBike.getPhotoPath());
			}
		}
		
		// Local storage is written last, after the service calls succeed, so a failed request
		// leaves the stored bike unchanged.
		saveUserBike(bike);
		
		return bike;
	}
	
	private void saveUserBike(UserBike bike) {
		mBikeMgr.saveBike(bike);
	}
	
	/**
	 * Starts a new check each time; no guard stops two checks from running together.
	 */
	private void checkFirmwareUpdateAsync() {
		new CheckFirmwareUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Fetches the latest firmware version in the background. onPostExecute then asks
	 * mustDeviceUpdate whether mPBike needs it.
	 */
	class CheckFirmwareUpdateTask extends AsyncTask<Object, Void, Exception> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.firmware_checking_update), null);
		}
		
		@Override
		protected Exception doInBackground(Object... params) {
			try {
				checkFirmwareUpdate();
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			dismissProgressDialog();
			
			if (ex == null) {
				// When an update exists, the state moves to NEW_VERSION even if the user cancels
				// the download question, so the next button press downloads.
				if (mPBikeMgr.mustDeviceUpdate(mPBike)) {
					askFordownloadUpdate();
					mButtonUpdateFirmware.setText(getString(R.string.firmware_download));
					mFirmwareState = FIRMWARE_STATE_NEW_VERSION;
				} else {
					showAlertDialog(getString(R.string.firmware_no_update_title), getString(R.string.firmware_no_update_message));
				}
			} else {
				manageError(ex);
			}
		}
	}
	
	private void checkFirmwareUpdate() throws IOException, RestException {
		mPBikeMgr.downloadLatestFirmwareVersion();
	}
	
	private void downloadFirmwareAsync() {
		new DownloadFirmwareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Downloads and stores the latest firmware. On success the state moves to DOWNLOADED and the
	 * user is offered the updater; cancelling leaves the button ready to open it later.
	 */
	class DownloadFirmwareTask extends AsyncTask<Object, Void, Exception> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.firmware_downloading), null);
		}
		
		@Override
		protected Exception doInBackground(Object... params) {
			try {
				downloadFirmware();
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			dismissProgressDialog();
			
			if (ex == null) {
				mButtonUpdateFirmware.setText(getString(R.string.firmware_update));
				mFirmwareState = FIRMWARE_STATE_DOWNLOADED;
				askForUpdateFirmware();
			} else {
				manageError(ex);
			}
		}
	}
	
	private void downloadFirmware() throws IOException, RestException {
		mPBikeMgr.downloadAndStoreLatestFirmware();
	}
	
	/**
	 * OK starts the download task; Cancel has no listener and only closes the dialog.
	 */
	private void askFordownloadUpdate() {
		showAlertDialog(getString(R.string.firmware_update_available_title), 
				getString(R.string.firmware_update_available_message), 
				getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadFirmwareAsync();
						}
					}, 
				getString(R.string.dialog_cancel), null);
   	}
	
	/**
	 * OK opens the firmware update screen through openFirmwareUpdate, which checks Bluetooth and
	 * the connection again.
	 */
	private void askForUpdateFirmware() {
		showAlertDialog(getString(R.string.firmware_downloaded_title), 
				getString(R.string.firmware_downloaded_message), 
				getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openFirmwareUpdate();
						}
					}, 
				getString(R.string.dialog_cancel), null);
   	}
	
	/**
	 * Opens the updater only when Bluetooth is on and mPBike is connected, passing the user device
	 * id. mUserPBike is read here, so this depends on a linked device, which is the only case in
	 * which loadForm shows the firmware button.
	 */
	private void openFirmwareUpdate() {
		if (BluetoothUtil.isBluetoothEnabled(this)) {
			if (isConnected(mPBike)) {
				Intent intent = new Intent(this, FirmwareUpdateActivity.class);
				intent.putExtra(FirmwareUpdateActivity.EXTRA_USER_PBIKE_ID, mUserPBike.getId());
				startActivity(intent);
			} else {
				showAlertDialog(getString(R.string.firmware_device_not_connected), getString(R.string.firmware_update_connection_needed_message));
			}
		} else {
			showAlertDialog(getString(R.string.bike_bluetooth_off), 
					getString(R.string.firmware_update_bluetooth_needed_message), 
					getString(R.string.turn_on), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Asks the system to turn Bluetooth on under CODE_BLUETOOTH.
							// onActivityResult has no branch for that code, so the user presses
							// the button again afterwards.
							BluetoothUtil.startBluetoothIntent(BikeActivity.this, CODE_BLUETOOTH);
						}
					}, 
					getString(R.string.dialog_cancel), null);
		}
	}
	
	/**
	 * Dispatches by runtime type to the two overloads. Any other exception type shows no alert.
	 */
	private void manageError(Exception ex) {
		if (ex instanceof IOException) {
			manageError((IOException)ex);
		} else if (ex instanceof RestException) {
			manageError((RestException)ex);
		}
	}
	
	/**
	 * Every IOException is reported as a connection error, and its message is logged.
	 */
	private void manageError(IOException ex) {
		showAlertDialog(getString(R.string.connectionerror_title), getString(R.string.connectionerror_message));
		Log.d("NewBikeActivity", "create bike - " + ex.getMessage());
	}

	/**
	 * Starts from the generic internal-error texts. A known server message selects specific texts,
	 * an unknown non-empty message keeps the generic title with the text from ServiceUtil, and an
	 * empty message keeps both generic texts. For example, "InvalidBikeNameValue" shows the
	 * invalid-name title and message.
	 */
	private void manageError(RestException ex) {
		String title = getString(R.string.newbike_internalerror_title);
		String message = getString(R.string.newbike_internalerror_message);

		String code = ex.getErrorResponse().getCode();
		String msgServer = ex.getErrorResponse().getMessage();

		if (!TextUtils.isEmpty(msgServer)) {
			if (msgServer.equals("PBikeNotExists")) {
				title = getString(R.string.newbike_device_notexists_title);
				message = getString(R.string.newbike_device_notexists_message);
			} else if (msgServer.equals("PBikeCCIDAlreadyLinkedOtherUser")) {
				title = getString(R.string.bike_device_alreadylinkeduser_title);
				message = getString(R.string.bike_device_alreadylinkeduser_message);
			} else if (msgServer.equals("UserPBikeLinkedWithOtherBike")) {
				title = getString(R.string.bike_device_alreadylinkedbike_title);
				message = getString(R.string.bike_device_alreadylinkedbike_message);
			} else if (msgServer.equals("InvalidBikeNameValue")) {
				title = getString(R.string.newbike_invalidname_title);
				message = getString(R.string.newbike_invalidname_message);
			} else {
				message = ServiceUtil.getErrorMessage(getApplicationContext(), ex);
			}
		}

		showAlertDialog(title, message);

		Log.d("NewBikeActivity", "create bike - " + code + " - " + msgServer);
	}
	
	private void askForUnlinkDevice() {
		showAlertDialog(getString(R.string.bike_unlinkdevice), 
				getString(R.string.bike_unlinkdevice_question), 
				getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unlinkDeviceAsync();
					}
				}, 
				getString(R.string.dialog_cancel), null);
	}
	
	/**
	 * Passes the current bike id as the task parameter, read on the UI thread before the task
	 * starts.
	 */
	private void unlinkDeviceAsync() {
		new UnlinkDeviceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mBike.getId()});
	}
	
	/**
	 * On success, shows a toast, disconnects the device, broadcasts the update and returns to
	 * HomeActivity.
	 */
	class UnlinkDeviceTask extends AsyncTask<Integer, Void, Exception> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.bike_unlinkdevice_progress), null);
		}
		
		@Override
		protected Exception doInBackground(Integer... params) {
			try {
				int id = params[0];
				unlinkDevice(id);
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			dismissProgressDialog();
			
			if (ex == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.bike_unlink_device_success_title), 
						Toast.LENGTH_SHORT).show();
				
				// Uses the mPBike loaded before the unlink, since unlinkDevice does not clear that
				// field.
				if (mPBike != null) {
					disconnect(mPBike);
				}
				
				sendUpdateBikeBroadcast(mBike.getId());
				goToHome();
			} else {
				manageError(ex);
			}
		}
	}
	
	/**
	 * Removes the link, then the local user-device and device records, and finally the Bluetooth
	 * bond.
	 */
	private void unlinkDevice(int bikeId) throws IOException, RestException {
		// The address is captured before the device record is deleted, so the bond can still be
		// removed at the end.
		String unlinkAddress = "";
		if (mPBike != null) {
			unlinkAddress = mPBike.getAddress();
		}
		
		// The returned bike replaces mBike, and mUserPBike is then re-read from it below.
		mBike = mBikeMgr.deleteBikeLink(bikeId);
		
		if (mUserPBike != null) {
			mUserPBikeMgr.deleteUserPBike(mUserPBike.getId());
		}
		if (mPBike != null) {
			mPBikeMgr.deletePBike(mPBike.getId());
		}
		
		mUserPBike = mBike.getUserPbike();
		
		// An empty address, or no device at all, skips removing the bond.
		if (!TextUtils.isEmpty(unlinkAddress)) {
			BluetoothUtil.removeBond(getApplicationContext(), unlinkAddress);
		}
	}
	
	/**
	 * OK starts the delete task; Cancel has no listener and only closes the dialog.
	 */
	private void askForDeleteBike() {
		showAlertDialog(getString(R.string.bike_deletebike), 
				getString(R.string.bike_deletebike_question), 
				getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteBikeAsync();
					}
				}, 
				getString(R.string.dialog_cancel), null);
	}
	
	private void deleteBikeAsync() {
		new DeleteBikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * On success, shows a toast, disconnects any linked device, broadcasts the deletion with the
	 * bike id and returns to HomeActivity.
	 */
	class DeleteBikeTask extends AsyncTask<Object, Void, Exception> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.bike_deletebike_progress), null);
		}
		
		@Override
		protected Exception doInBackground(Object... params) {
			try {
				deleteBike();
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			dismissProgressDialog();
			
			if (ex == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.bike_delete_success_title), 
						Toast.LENGTH_SHORT).show();
				if (mPBike != null) {
					disconnect(mPBike);
				}

				sendDeleteBikeBroadcast(mBike.getId());
				goToHome();
			} else {
				manageError(ex);
			}
		}
	}
	
	/**
	 * Deletes by the id of the loaded bike, so this runs only in edit mode, where the delete
	 * button is visible.
	 */
	private void deleteBike() throws IOException, RestException {
		mBikeMgr.deleteBike(mBike.getId());
	}
	
	/**
	 * Returns true without inflating any menu, so the action bar shows only up navigation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
