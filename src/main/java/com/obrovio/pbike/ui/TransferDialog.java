/*
 * Downloads the positions recorded on a PBike device over Bluetooth, splits them into routes,
 * saves each route as a GPX file plus an activity record, then asks the device to erase its data
 * and, once it confirms, opens StravaActivity for the bike. Tapping the button sends read request
 * 2. The overridden BaseActivity callbacks then run in order: onUartPositionStart, one
 * onUartPositionRead per position, and onUartPositionEnd. The route in progress lives in
 * mCurrentPosition, mCurrentActivity and mGPXBuilder, and saveGPXAndActivity writes it out
 * whenever the route number changes or the transfer ends. Reads before onUartPositionStart are
 * ignored, because mPositionCount is still zero.
 */
package com.obrovio.pbike.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.bluetooth.BluetoothPBikeDevice;
import com.obrovio.pbike.bluetooth.model.UartPosition;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.helper.ImageHelper;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.PBikeManager;
import com.obrovio.pbike.model.activity.PBikeActivity;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.util.UIUtil;
import com.obrovio.pbike.util.gpx.GPXBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class TransferDialog extends BaseActivity
{
	/**
	 * Intent extra key that loadData reads; it must hold the bike id as an int.
	 */
	public static String EXTRA_BIKE_ID = "bikeId";

	/**
	 * Total announced by onUartPositionStart; mIndex counts the positions read so far, and their
	 * ratio gives the progress percent.
	 */
	private int mPositionCount = 0;
	private int mIndex = 0;

	private UserBike mBike;
	private PBike mPBike;

	/**
	 * Last accepted point of the route in progress; null means no route is open, so the next point
	 * with coordinates starts a new one.
	 */
	private UartPosition mCurrentPosition = null;
	/**
	 * Built together with mGPXBuilder at a route's first point, and saved together with it in
	 * saveGPXAndActivity.
	 */
	private PBikeActivity mCurrentActivity = null;
	private GPXBuilder mGPXBuilder = null;

	/**
	 * While true, the back key is ignored so the transfer cannot be abandoned halfway. A read error
	 * or a lost link ends the transfer.
	 */
	private boolean mIsTransfering = false;

	/**
	 * Set when a route of this transfer could not be saved, so the device is not asked to erase.
	 */
	private boolean mSaveFailed = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.dialog_transfer);

		this.loadData();
		// finish() does not stop onCreate, so the screen is built only for a bike that was found.
		if(!this.isFinishing())
		{
			this.initScreen();
		}

		// Keeps the dialog-styled activity open when the user touches outside it.
		this.setFinishOnTouchOutside(false);

		this.bindBluetoothConnectionService();

		this.registerDeviceConnectionReceiver();
		this.registerDeviceAdministrationReceiver();
		this.registerUartReceiver();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		this.unbindBluetoothConnectionService();

		this.unregisterDeviceConnectionReceiver();
		this.unregisterDeviceAdministrationReceiver();
		this.unregisterUartReceiver();
	}

	public void onBackPressed()
	{
		if(!mIsTransfering)
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onUartPositionStart(BluetoothPBikeDevice device, int positionCount)
	{
		mPositionCount = positionCount;
		Log.d("ROUTECOUNT", String.valueOf(mPositionCount));

		// Reset so a second transfer in the same dialog, such as a retry after an error, starts its
		// progress from zero and its first route anew.
		mIndex = 0;
		mCurrentPosition = null;
		mSaveFailed = false;

		// Disabled so no second read request starts mid-transfer; it is enabled again after an
		// error, a lost link or a failed save.
		mTransferButton.setEnabled(false);

		this.updateTransferProgress(0);

		mIsTransfering = true;
	}

	@Override
	protected void onUartPositionEnd(BluetoothPBikeDevice device)
	{
		// The last route is only closed here, since a route is otherwise saved only when a point
		// of another route arrives.
		this.updateTransferProgress(100);

		this.saveGPXAndActivity();

		// Cleared so a later saveGPXAndActivity call cannot store the final route twice.
		mCurrentPosition = null;
		mCurrentActivity = null;

		// Erasing is requested only when every route was saved; after a failed save the routes stay
		// on the device, and the transfer can be tried again.
		if(mSaveFailed)
		{
			mIsTransfering = false;
			mTransferButton.setEnabled(true);
			this.showAlertDialog(this.getString(R.string.error), this.getString(R.string.operation_errormessage));
		}
		else
		{
			this.removeActivitiesFromPBike();
		}
	}

	@Override
	protected void onUartPositionError(BluetoothPBikeDevice device, String error)
	{
		// The route in progress is not saved; a retry rebuilds it, because onUartPositionStart
		// clears mCurrentPosition.
		mIsTransfering = false;
		mTransferButton.setEnabled(true);
	}

	@Override
	protected void onDeviceConnectionChange(BluetoothPBikeDevice device, boolean isConnected)
	{
		// A link lost halfway ends the transfer, so the dialog can be left or the transfer retried.
		if(mIsTransfering && !isConnected && mPBike.getId().equals(device.getCcid()))
		{
			mIsTransfering = false;
			mTransferButton.setEnabled(true);
		}
	}

	@Override
	protected void onUartPositionRead(BluetoothPBikeDevice device, UartPosition lastPosition)
	{
		// With a zero position count no position is processed, which also avoids dividing by zero in
		// the percentage.
		if(mPositionCount > 0)
		{
			mIndex++;

			// The float casts avoid integer division, which would give 0 until the end; for
			// example, 3 of 8 positions gives 0.375 * 100 = 37.5, truncated to 37.
			int percent = (int)(((float)mIndex / (float)mPositionCount) * 100);
			Log.d("PROGRESS",String.valueOf(percent));

			this.updateTransferProgress(percent);

			// Esta es la última posición de la pista anterior.
			if(mCurrentPosition != null && mCurrentPosition.getRoute() != lastPosition.getRoute())
			{
				this.saveGPXAndActivity();

				mCurrentPosition = null;
			}

			// Ignoramos los puntos sin coordenadas.
			if(lastPosition.getLatitude() == 0 && lastPosition.getLongitude() == 0)
			{
				return;
			}

			// Es una nueva pista.
			if(mCurrentPosition == null)
			{
				mCurrentActivity = new PBikeActivity();
				// The activity takes the device's route number as its id and the time of its first
				// valid point as its creation date; distance and duration then accumulate from
				// zero.
				mCurrentActivity.setId(lastPosition.getRoute());
				mCurrentActivity.setBikeId(mBike.getId());
				mCurrentActivity.setCreationDate(lastPosition.getDateTime());
				mCurrentActivity.setDistance(0.0);
				mCurrentActivity.setDuration(0);
				mCurrentActivity.setActivityId(Integer.valueOf(0));

				mGPXBuilder = new GPXBuilder()
						.setMetadata(DateHelper.getISO8601StringFromDate(lastPosition.getDateTime()))
						.setLink("tracks.example", "PBike")
						.setTrack("Pbike route", "ride");
			}
			// Es otro punto de la pista.
			else
			{
				// Location.distanceTo gives metres, so the activity distance is the sum of the
				// straight segments between consecutive points.
				float distance = this.getDistance(mCurrentPosition, lastPosition);
				mCurrentActivity.incrementDistance(distance);

				long duration = this.getDuration(mCurrentPosition.getDateTime(), lastPosition.getDateTime());
				// Zero or negative gaps are skipped, so out-of-order timestamps never shrink the
				// duration; 10:00:05 followed by 10:00:03 gives -2000 ms, which is not added.
				if(duration > 0)
				{
					mCurrentActivity.incrementDuration(duration);
				}
			}

			mGPXBuilder.addTrackPoint(lastPosition.getLatitude(), lastPosition.getLongitude(), lastPosition.getAltitude(), DateHelper.getISO8601StringFromDate(lastPosition.getDateTime()));

			// Kept as the start of the next segment and for the route-change test.
			mCurrentPosition = lastPosition;
		}
	}

	@Override
	protected void onSetGpsRequest(BluetoothPBikeDevice device, int response)
	{
		// 17: datos borrados del dispositivo
		if(response == 17)
		{
			// Reached only after the erase request sent by removeActivitiesFromPBike, which
			// follows a transfer in which every route was saved.
			this.openStrava();
			this.finish();
		}
	}

	/**
	 * Finishes the activity when the extras are missing, the id is absent (default -1), or no
	 * PBike is linked to the bike.
	 */
	private void loadData()
	{
		Bundle bundle = this.getIntent().getExtras();

		if(bundle != null)
		{
			int bikeId = bundle.getInt(EXTRA_BIKE_ID, -1);

			if(bikeId > -1)
			{
				mBike = BikeManager.getInstance(this).getBike(bikeId);
				mPBike = PBikeManager.getInstance(this).getPBikeByBikeId(bikeId);

				if(mPBike == null)
				{
					this.finish();
				}
			}
			else
			{
				this.finish();
			}
		}
		else
		{
			this.finish();
		}
	}

	/**
	 * Assigned in initScreen; the transfer callbacks update them.
	 */
	private Button mTransferButton;
	private ProgressBar mTransferProgress;
	private TextView mTextProgressValue;

	private void initScreen()
	{
		ImageView bikeImage = (ImageView)this.findViewById(R.id.image_image);
		TextView bikeName = (TextView)this.findViewById(R.id.text_subtitle);
		mTransferButton = (Button)this.findViewById(R.id.button_transfer);
		mTransferProgress = (ProgressBar)this.findViewById(R.id.progress_transfer);
		mTextProgressValue = (TextView)this.findViewById(R.id.text_progress_value);

		mTransferButton.setOnClickListener(mOnClick);

		bikeName.setText(mBike.getName());

		this.loadBikeImage(bikeImage, mBike.getId());
	}

	/**
	 * Uses a cached file in the app data directory named by the bike id; otherwise it downloads
	 * the photo on a worker thread, and passes null to showBikeImage if the download throws.
	 */
	private void loadBikeImage(final ImageView imageView, final int bikeId)
	{
		String imageName = String.valueOf(bikeId);

		File appDataDir = FileHelper.getAppDataDir(this.getApplicationContext());
		File imageFile = new File(appDataDir, imageName);

		if(imageFile.exists())
		{
			this.showBikeImage(imageView, imageFile.getAbsolutePath());
		}
		else
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String imageFilePath = null;

					try
					{
						imageFilePath = BikeManager.getInstance(TransferDialog.this.getApplicationContext()).downloadAndStoreBikePhoto(bikeId);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					TransferDialog.this.showBikeImage(imageView, imageFilePath);
				}
			});
			t.start();
		}
	}

	/**
	 * May run on the worker thread, so only the drawable is built here, and setImageDrawable is
	 * posted to the view's thread.
	 */
	private void showBikeImage(final ImageView imageView, String imageFilePath)
	{
		int imageSize = this.getResources().getDimensionPixelSize(R.dimen.home_map_item_image);

		final Drawable drawable = ImageHelper.getRoundedDrawable(this, imageFilePath, imageSize, imageSize, R.drawable.ic_circle_bike);

		imageView.post(new Runnable()
		{
			@Override
			public void run()
			{
				imageView.setImageDrawable(drawable);
			}
		});
	}

	private View.OnClickListener mOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.button_transfer)
			{
				TransferDialog.this.onClickTransfer();
			}
		}
	};

	private void showAlertDialog(String title, String message)
	{
		UIUtil.showAlertDialog(this, title, message, this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Expects 0 to 100; for example, 37 sets the bar to 37 and the label to "37%".
	 */
	private void updateTransferProgress(int progress)
	{
		mTransferProgress.setProgress(progress);

		String progressValue = String.valueOf(progress) + "%";
		mTextProgressValue.setText(progressValue);
	}

	private void onClickTransfer()
	{
		// Only the request is sent here; everything after it happens in the UART callbacks.
		if(this.isConnected(mPBike))
		{
			// 2: leer los datos del dispositivo
			this.setGpsRequest(mPBike, 2);
		}
		else
		{
			this.showAlertDialog(this.getString(R.string.dialog_alert), this.getString(R.string.device_not_connected));
		}
	}

	private void saveGPXAndActivity()
	{
		if(mCurrentPosition != null && mCurrentActivity != null)
		{
			File gpxDir = FileHelper.getGPXDir(this.getApplicationContext());
			// Names the file bikeId_route, so bike 5, route 3 gives "5_3.gpx"; the same route from
			// a later transfer gets the same name.
			String fileName = String.format("%d_%d.gpx", mBike.getId(), mCurrentPosition.getRoute());

			try
			{
				// The file is written before the insert, so a write failure leaves no activity row
				// and sets mSaveFailed, which stops the erase.
				File gpxFile = mGPXBuilder.buildFile(gpxDir, fileName);
				mCurrentActivity.setFilePath(gpxFile.getAbsolutePath());

				Global.getDatabaseManager(this.getApplicationContext()).insertActivity(mCurrentActivity);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				mSaveFailed = true;
			}
		}
	}

	private float getDistance(UartPosition position1, UartPosition position2)
	{
		// Only latitude and longitude are set, so altitude does not count toward the distance.
		Location location1 = new Location("");
		location1.setLatitude(position1.getLatitude());
		location1.setLongitude(position1.getLongitude());

		Location location2 = new Location("");
		location2.setLatitude(position2.getLatitude());
		location2.setLongitude(position2.getLongitude());

		return location1.distanceTo(location2);
	}

	/**
	 * Returns date2 minus date1 in milliseconds, which is negative when date2 is earlier.
	 */
	private long getDuration(Date date1, Date date2)
	{
		long ts1 = date1.getTime();
		long ts2 = date2.getTime();

		return ts2 - ts1;
	}

	private void removeActivitiesFromPBike()
	{
		if(this.isConnected(mPBike))
		{
			// 17: borrar los datos del dispositivo
			this.setGpsRequest(mPBike, 17);
		}
		else
		{
			// Without a link the erase is not sent, so the saved routes also stay on the device.
			this.showAlertDialog(this.getString(R.string.dialog_alert), this.getString(R.string.device_not_connected));
		}
	}

	private void openStrava()
	{
		Intent stravaIntent = new Intent(this, StravaActivity.class);
		// Uses the same key string as EXTRA_BIKE_ID.
		stravaIntent.putExtra("bikeId", mBike.getId());
		// If StravaActivity is already in the task, the activities above it are cleared rather
		// than a new copy being stacked.
		stravaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(stravaIntent);
	}
}
