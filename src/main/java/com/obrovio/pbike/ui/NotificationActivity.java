/*
 * Shows the user's alarm notifications in a vertical list and lets the user refresh them from the
 * server or delete them. On creation, LoadNotificationsTask reads stored notifications from the
 * local database off the main thread, and loadList turns them into items paired with locally
 * stored bikes for NotificationAdapter. When the options menu is created,
 * DownloadNotificationsTask asks UserNotificationManager to fetch and store new notifications,
 * then reloads the local list if that succeeds. Deletion goes from the row's delete icon through a
 * confirmation dialog to DeleteNotificationTask, which removes the row only if the manager call
 * did not throw. Row images are built on worker threads and posted back to each view, guarded by
 * the view's tag.
 */
package com.obrovio.pbike.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.pbike.R;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.apirest.response.UserPBikeAlarmResponse;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.DateHelper;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.helper.ImageHelper;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.manager.ServiceManager;
import com.obrovio.pbike.manager.UserManager;
import com.obrovio.pbike.manager.UserNotificationManager;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;
import com.obrovio.pbike.ui.item.NotificationItem;
import com.obrovio.pbike.util.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Pantalla en la que se visualizan las notificaciones de alarma recibidas
public class NotificationActivity extends AppCompatActivity {
	/**
	 * Assigned only in onCreateOptionsMenu. The action bar progress helpers use it, so the first
	 * download is started there rather than in onCreate.
	 */
	MenuItem mItemSync;
	TextView mTextNoNotifications;
	/**
	 * Set once in createList. loadList swaps its adapter, and DeleteNotificationTask reads that
	 * adapter back to remove a row.
	 */
	RecyclerView mNotificationList;

	/**
	 * Shared by DownloadNotificationsTask and DeleteNotificationTask, which both call it from pool
	 * threads.
	 */
	UserNotificationManager mNotificationMgr;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		// Modificamos la action bar

		UIHelper.setActionBar(this, R.string.notification_title);

		// Inicializamos los componentes

		init();
		// Must run before loadNotificationsAsync, because that task's onPostExecute calls
		// loadList, which uses mNotificationList.
		initScreen();

		// Stored notifications are shown straight away; the server refresh starts later, from
		// onCreateOptionsMenu.
		loadNotificationsAsync();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_notification, menu);

		mItemSync = menu.findItem(R.id.item_sync);

		// Cada vez que se acceda a esta pantalla se solicita el envío de nuevas notificaciones

		downloadNotificationsAsync();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.item_sync:
				downloadNotificationsAsync();
				break;
		}

		// Both handled cases fall through to the superclass, and its result is returned instead of
		// true.
		return super.onOptionsItemSelected(item);
	}

	private void init() {
		// Passes the application context rather than the activity to the singleton accessor.
		mNotificationMgr = UserNotificationManager.getInstance(getApplicationContext());
	}

	private void initScreen() {
		mTextNoNotifications = findViewById(R.id.text_nonotifications);

		createList();
	}

	private void createList() {
		// Lista vertical para mostrar las distintas notificaciones

		mNotificationList = findViewById(R.id.recycler_notifications);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		mNotificationList.setLayoutManager(layoutManager);
	}

	/**
	 * Each non-empty load builds a new adapter that replaces the previous one. An empty or null
	 * result goes to the else branch: getItems(null) returns an empty array, so the list is
	 * cleared and hidden.
	 */
	private void loadList(UserNotification[] notifications) {
		NotificationItem[] items = getItems(notifications);
		if (items != null && items.length > 0) {
			NotificationAdapter adapter = new NotificationAdapter(items);
			// The delete callback only opens a confirmation dialog; nothing is removed until the
			// user accepts it.
			adapter.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onClickDelete(int notificationId, int adapterPosition) {
					askForDeleteNotification(notificationId, adapterPosition);
				}
			});
			mNotificationList.setAdapter(adapter);

			mNotificationList.setVisibility(View.VISIBLE);
		} else {
			if (mNotificationList != null) {
				// Nos aseguramos de que no hay nada (limpieza por si acaso)

				mNotificationList.setAdapter(null);

				// Ocultamos la lista

				mNotificationList.setVisibility(View.INVISIBLE);
			}
		}
	}

	// Carga de las últimas notificaciones guardadas en la bd local en un hilo de ejecución independiente
	private void loadNotificationsAsync() {
		LoadNotificationsTask task = new LoadNotificationsTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs on a pool thread from LoadNotificationsTask.doInBackground and queries the local
	 * database with fixed arguments; the result goes unchanged to loadList.
	 */
	private UserNotification[] loadNotifications() {
		return Global.getDatabaseManager(getApplicationContext()).getUserNotificationsOrderedById(false, 0, 10);
	}

	// Recepción de las últimas notificaciones enviadas por el servidor en un hilo de ejecución independiente
	private void downloadNotificationsAsync() {
		DownloadNotificationsTask task = new DownloadNotificationsTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Requests all notifications from a fixed start timestamp up to the current UTC time, 50 per
	 * page, starting at page 0 and moving to the next page until one comes back empty. For
	 * example, 120 notifications take four calls: pages 0 and 1 return 50 each, page 2 returns 20,
	 * and page 3 returns none, which ends the loop. The 120 are returned in the order received.
	 */
	private UserNotification[] downloadNotifications() throws IOException, RestException {
		// 1 - Se obtiene la fecha o hora actual del sistema

		String nowDate = DateHelper.getISO8601StringNowUtc();

		// 2 - Responde con la lista de notificaciones del usuario entre dichas fechas

		ServiceManager srvMgr = Global.getServiceManager();
		List<UserNotification> dataList = new ArrayList<>();
		int pageIndex = 0;		// La primera página empieza en 0
		int pageSize = 50;

		while (true) {
			// The same nowDate is reused for every page, so notifications created during paging do
			// not shift the window.
			UserNotification[] pageData = srvMgr.getUserNotifications("1970-01-01T00:00:00", nowDate, pageSize, pageIndex);

			// 3 - Si no hay datos se termina el bucle

			dataList.addAll(Arrays.asList(pageData));
			if (pageData != null && pageData.length > 0) {
				pageIndex++;
			} else {
				break;
			}
		}

		return dataList.toArray(new UserNotification[dataList.size()]);
	}


    /**
     * For each bike in the local database, requests its alarms by user bike id and flattens all
     * responses into one array. For example, two bikes answering with 3 and 0 responses give 3
     * alarms. With no stored bikes, no request is made and an empty array is returned.
     */
    private UserPBikeAlarm[] downloadAlarms() throws IOException, RestException {
        UserBike[] userBikes = getBikes();
        if(userBikes != null && userBikes.length>0){
            ServiceManager serviceManager = Global.getServiceManager();
            List<UserPBikeAlarm> dataList = new ArrayList<>();
            for(UserBike userBike : userBikes){
                UserPBikeAlarmResponse[] response = serviceManager.getUserAlarms(userBike.getUserPBikeId());
                if(response != null && response.length>0){
                    for(UserPBikeAlarmResponse res : response){
                        UserPBikeAlarm userPBikeAlarm = res.getUserPBikeAlarm();
                        dataList.add(userPBikeAlarm);
                    }
                }
            }

            return dataList.toArray(new UserPBikeAlarm[dataList.size()]);
        } else {
            return new UserPBikeAlarm[0];
        }
    }

	/**
	 * Hands the array as is to the local database; nothing is filtered or merged here.
	 */
	private void saveNotifications(UserNotification[] notifications) {
        Global.getDatabaseManager(getApplicationContext()).insertUserNotifications(notifications);
    }

    private void saveAlarms(UserPBikeAlarm[] userPBikeAlarms){
        Global.getDatabaseManager(getApplicationContext()).insertUserPBikeAlarms(userPBikeAlarms);
    }

    // Cancelación de la notificación seleccionada en un hilo de ejecución independiente
	private void cancelNotificationAsync(int notificationId) {
		CancelNotificationTask task = new CancelNotificationTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notificationId);
	}

	/**
	 * The cancel time comes from getISO8601StringNow, not the UTC variant that
	 * downloadNotifications uses for its range.
	 */
	private void cancelNotification(int notificationId) throws IOException, RestException {
		// Se envía al servidor la fecha ISO 8601 en la que se cancela la notificación

		ServiceManager srvMgr = Global.getServiceManager();
		srvMgr.setUserNotificationCancel(notificationId, DateHelper.getISO8601StringNow());
	}

	/**
	 * Called from the worker thread in onBindViewHolder after that thread has set the bike's photo
	 * path, so the drawable is decoded off the main thread.
	 */
	private void loadBikeImage(ImageView imageView, UserBike bike, int notificationId) {
		// Cargamos la imagen de perfil

		String photoPath = bike.getPhotoPath();
		// The same dimension is used for width and height, so bike and user images are requested
		// at one square size.
		int imageSize = getResources().getDimensionPixelSize(R.dimen.home_map_item_image);
		final Drawable drawable = ImageHelper.getRoundedDrawable(this, photoPath, imageSize, imageSize, R.drawable.ic_circle_bike);
		// Drawables are built on the calling worker thread and only applied through post(),
		// because views may be touched only on the main thread; a row recycled for another
		// notification meanwhile keeps its own image.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				// The tag holds the boxed notification id set in onBindViewHolder. A mismatch
				// means the row was rebound to another notification, so this image is dropped.
				if (imageView.getTag().equals(notificationId)) imageView.setImageDrawable(drawable);
			}
		});
	}

	/**
	 * Unlike loadBikeImage, this can run on the main thread when the user photo is already on
	 * disk. From the download thread it may receive a null path if the download threw.
	 */
	private void loadUserImage(ImageView imageView, String photoPath, int notificationId) {
		// Cargamos la imagen del usuario

		int imageSize = getResources().getDimensionPixelSize(R.dimen.home_map_item_image);
		final Drawable drawable = ImageHelper.getRoundedDrawable(this, photoPath, imageSize, imageSize, R.drawable.ic_circle_user);
		imageView.post(new Runnable() {
			@Override
			public void run() {
				if (imageView.getTag().equals(notificationId)) imageView.setImageDrawable(drawable);
			}
		});
	}

	/**
	 * Pairs each notification with the first local bike whose user bike id matches, keeping the
	 * input order. For example, a notification with user bike id 7 and bikes with ids 7 and 9 gets
	 * bike 7. A notification with no match keeps a null bike, so its row shows the notification's
	 * user id. Runs on the main thread from loadList and reads the bikes from the database once
	 * per call.
	 */
	private NotificationItem[] getItems(UserNotification[] notifications) {
		if (notifications == null || notifications.length <= 0) {
			return new NotificationItem[0];
		}

		List<NotificationItem> dataList = new ArrayList<>();

		// Para cada notificación se busca su bicicleta asociada

		UserBike[] bikes = getBikes();
		for (UserNotification notification : notifications) {
			NotificationItem item = new NotificationItem();
			item.setNotification(notification);

			if (bikes != null && bikes.length > 0) {
				for (UserBike bike : bikes) {
					if (bike.getUserPBikeId() == notification.getUserPBikeId()) {
						item.setBike(bike);
						break;
					}
				}
			}

			dataList.add(item);
		}

		return dataList.toArray(new NotificationItem[dataList.size()]);
	}

	/**
	 * Read from the local database, so getItems and downloadAlarms see only bikes stored on the
	 * device.
	 */
	private UserBike[] getBikes() {
		return Global.getDatabaseManager(getApplicationContext()).getUserBikes();
	}

	private UserPBikeAlarm getAlarm(int alarmId) {
		return Global.getDatabaseManager(getApplicationContext()).getUserPBikeAlarm(alarmId);
	}

	private void showActionBarProgress() {
		// Puts the progress indicator on the sync menu item, which must already be inflated.
		UIHelper.showActionBarProgress(this, mItemSync);
	}

	private void hideActionBarProgress() {
		UIHelper.hideActionBarProgress(mItemSync);
	}

	private void showAlertDialog(String title, String message) {
		UIUtil.showAlertDialog(this, title, message, getString(R.string.dialog_ok));
	}

	private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
		UIUtil.showAlertDialog(this, title, message, getString(R.string.dialog_ok), listener, getString(R.string.dialog_cancel), null);
	}

	private void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener) {
		UIUtil.showProgressDialog(this, message, cancelListener);
	}

	private void dismissProgressDialog() {
		UIUtil.dismissProgressDialog();
	}

	/**
	 * On confirmation, opens TrackingActivity with the local bike id and the notification id as
	 * the extras "bikeId" and "notificationId".
	 */
	private void askForFollowDevice(final UserBike bike, final UserNotification notification) {
		showConfirmDialog("Seguir dispositivo", "¿Quiere realizar el seguimiento del dispositivo?", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Se realiza el seguimiento del dispositivo

				Intent intent = new Intent(getApplicationContext(), TrackingActivity.class);
				intent.putExtra("bikeId", bike.getId());
				intent.putExtra("notificationId", notification.getId());
				startActivity(intent);
			}
		});
	}

	private void askForDeleteNotification(final int notificationId, final int adapterPosition) {
		showConfirmDialog(getString(R.string.notification_delete), getString(R.string.notification_delete_question), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The adapter position is captured in the task's constructor, and the notification
				// id is passed as the execute parameter, so both survive until onPostExecute.
				DeleteNotificationTask task = new DeleteNotificationTask(adapterPosition);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notificationId);
			}
		});
	}

	/**
	 * Keeps its items in an array that deleteItem replaces with a shorter copy; getItemCount
	 * treats a null array as empty.
	 */
	class NotificationAdapter extends RecyclerView.Adapter<NotificationItemHolder> {
		private NotificationItem[] mItems;
		OnItemClickListener mOnItemClickListener;

		public NotificationAdapter(NotificationItem[] items) {
			mItems = items;
		}

		@Override
		public NotificationItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = getApplicationContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflates against the parent without attaching; RecyclerView adds the view itself.
			View viewRoot = inflater.inflate(R.layout.item_notification, parent, false);
			return new NotificationItemHolder(viewRoot);
		}

		@Override
		public void onBindViewHolder(final NotificationItemHolder holder, final int position) {
			NotificationItem item = mItems[position];
			final UserBike bike = item.getBike();
			final UserNotification notification = item.getNotification();
			// Rows without a matched bike fall back to the notification's user id as their name.
			if (bike != null) {
				holder.textName.setText(bike.getName());
			} else {
				holder.textName.setText(notification.getNotificationUserId());
			}

            final String alarmTypeId = notification.getUserPBikeAlarmTypeId();
            // The icon and the description are both looked up from the same alarm type id.
            int alarmIconResourceId = AlarmManager.getAlarmIconResourceId(getApplicationContext(), alarmTypeId);
            holder.imageAlarm.setImageResource(alarmIconResourceId);

            String alarmText = AlarmManager.getAlarmDescriptionText(getApplicationContext(), alarmTypeId);
            holder.textDescription.setText(alarmText);
            holder.textDescription.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is passed to the dialogs when the notification has no matched local bike.
                    int bikeId = -1;
                    if(bike != null){
                        bikeId = bike.getId();
                    }
                    // Only fall, panic and theft types open a dialog; a click on any other type
                    // does nothing.
                    if(alarmTypeId.equals(AlarmManager.ALARM_FALL_ID)){
                        UIHelper.showFallAlarmDialog(getApplicationContext(), notification.getNotificationUserId(),
                                bikeId,notification.getUserPBikeId(), notification.getId(), notification.getCreationDate());
                    }else if(alarmTypeId.equals(AlarmManager.ALARM_PANIC_ID)){
                        UIHelper.showPanicAlarmDialog(getApplicationContext(), notification.getNotificationUserId(),
                                bikeId,notification.getUserPBikeId(), notification.getId(), notification.getCreationDate());
                    }else if(alarmTypeId.equals(AlarmManager.ALARM_THEFT_ID)){
                        // The theft dialog receives only the bike id and the notification id, not
                        // the user or the creation date.
                        UIHelper.showTheftAlarmDialog(getApplicationContext(),bikeId,notification.getId());
                    }
                }
            });

			holder.imageDelete.setImageResource(R.drawable.ic_clear_gray_24dp);
			holder.imageDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						RecyclerView rv = mNotificationList;
						// The position is looked up at click time from the icon's parent row
						// rather than taken from the bound position, so earlier removals do not
						// make it stale. If the row is not found, getChildAdapterPosition returns
						// -1, which DeleteNotificationTask ignores.
						View vItem = (View)v.getParent();
						int childIndex = rv.getChildAdapterPosition(vItem);
						mOnItemClickListener.onClickDelete(notification.getId(), childIndex);
					}
				}
			});

			// El texto del evento se muestra formateado para el idioma del usuario

			String dateText = notification.getCreationDate();
            // Stored dates are UTC ISO 8601. They are shifted to the device time zone first and
            // then formatted for the user's locale.
            dateText = DateHelper.convertUtcISO8601StringToDeviceISO8601String(dateText);
            dateText = DateHelper.getLocaleStringFromISO8601String(dateText);
			holder.textDate.setText(dateText);

			// The image loads below set it only while the row still shows this notification.
			holder.imageDevice.setTag(notification.getId());

			// Rows with a bike always load on a new thread. The cached file named after the bike
			// id is tried first, then a server download. If the download throws, the bike keeps
			// its previous photo path, which loadBikeImage then uses.
			if (bike != null) {
				// Si la notificación está asociada a una bicicleta se obtiene la ruta de su foto o miniatura de perfil

				new Thread(new Runnable() {
					@Override
					public void run() {
						String photoPath;
						String photoFileName = String.valueOf(bike.getId());
						File photoFile = new File(FileHelper.getAppDataDir(getApplicationContext()), photoFileName);
						if (photoFile.exists()) {
							photoPath = photoFile.getAbsolutePath();
							// Stores the path on the bike object, because loadBikeImage reads it
							// from there rather than taking it as an argument.
							bike.setPhotoPath(photoPath);
						} else {
							// Si no existe la imagen se obtiene del servidor

							try {
								photoPath = BikeManager.getInstance(getApplicationContext()).downloadAndStoreBikePhoto(bike.getId());

								// Se actualiza la ruta de la foto o miniatura en la bicicleta

								bike.setPhotoPath(photoPath);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						// Cargamos la foto o miniatura de la bicicleta en el ImageView de la notificación

						loadBikeImage(holder.imageDevice, bike, notification.getId());
					}
				}).start();
			} else {
				// Si no, se obtiene la ruta de su foto o miniatura de perfil

				final String userId = notification.getNotificationUserId();
				// With an empty user id, no image load is started for this row.
				if (!TextUtils.isEmpty(userId)) {
					File photoFile = new File(FileHelper.getAppDataDir(getApplicationContext()), userId);
					// A cached user photo is decoded right here on the main thread; only a missing
					// one starts a download thread.
					if (photoFile.exists()) {
						String photoPath = photoFile.getAbsolutePath();

						// Cargamos la foto o miniatura del usuario en el ImageView de la notificación

						loadUserImage(holder.imageDevice, photoPath, notification.getId());
					} else {
						// Si no existe la imagen se obtiene del servidor

						new Thread(new Runnable() {
							@Override
							public void run() {
								String photoPath;
								try {
									photoPath = UserManager.getInstance(getApplicationContext()).downloadAndStoreContactPhoto(userId);
								} catch (Exception ex) {
									ex.printStackTrace();
									// Clears the path so loadUserImage still runs and posts a
									// drawable for the row.
									photoPath = null;
								}

								// Cargamos la foto o miniatura del usuario en el ImageView de la notificación

								loadUserImage(holder.imageDevice, photoPath, notification.getId());
							}
						}).start();
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			return mItems != null ? mItems.length : 0;
		}

		public NotificationItem[] getItems() {
			return mItems;
		}

		/**
		 * Only the upper bound is checked here; negative positions are filtered out by
		 * DeleteNotificationTask. For example, deleting position 1 from three items leaves the
		 * former items 0 and 2, and notifyItemRemoved(1) animates just that row.
		 */
		public void deleteItem(int position) {
			if (mItems != null && mItems.length > position) {
				List<NotificationItem> dataList = new ArrayList<>(Arrays.asList(mItems));
				dataList.remove(position);
				mItems = new NotificationItem[dataList.size()];
				mItems = dataList.toArray(mItems);
				notifyItemRemoved(position);
			}
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mOnItemClickListener = listener;
		}
	}

	/**
	 * Looks up the row's views once, when the holder is created, so binding does not repeat
	 * findViewById.
	 */
	class NotificationItemHolder extends RecyclerView.ViewHolder {
		ImageView imageDevice;
		TextView textName;
		TextView textDescription;
		TextView textDate;
		ImageView imageAlarm;
		ImageView imageDelete;

		public NotificationItemHolder(View itemView) {
			super(itemView);

			textName = itemView.findViewById(R.id.text_name);
			textDescription = itemView.findViewById(R.id.text_description);
			textDate = itemView.findViewById(R.id.text_date);
			imageDevice = itemView.findViewById(R.id.image_device);
			imageDelete = itemView.findViewById(R.id.image_delete);
            imageAlarm = itemView.findViewById(R.id.image_alarm);
		}
	}

	/**
	 * Carries both the server id used for deletion and the adapter position used to remove the
	 * row.
	 */
	interface OnItemClickListener {
		void onClickDelete(int notificationId, int adapterPosition);
	}

	/**
	 * Reads the database on a pool thread and builds the list in onPostExecute on the main thread.
	 * onPreExecute does nothing.
	 */
	class LoadNotificationsTask extends AsyncTask<Void, Void, UserNotification[]> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected UserNotification[] doInBackground(Void... params) {
			return loadNotifications();
		}

		@Override
		protected void onPostExecute(UserNotification[] result) {
			loadList(result);
		}
	}

	/**
	 * Any exception is returned as the result instead of thrown, so onPostExecute on the main
	 * thread can check it. On success the local list is reloaded from the database; on failure the
	 * list stays as it is and only the progress indicator is hidden.
	 */
	class DownloadNotificationsTask extends AsyncTask<Void, Void, Exception> {
		@Override
		protected void onPreExecute() {
			showActionBarProgress();
		}

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				mNotificationMgr.downloadAndStoreNotifications();
			} catch (Exception ex) {
				return ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			if (result == null) {
                loadNotificationsAsync();
			}

			hideActionBarProgress();
		}
	}

	class CancelNotificationTask extends AsyncTask<Integer, Void, Exception> {
		@Override
		protected Exception doInBackground(Integer... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Shows a progress dialog while the manager deletes the notification. The list is only updated
	 * afterwards, on the main thread.
	 */
	class DeleteNotificationTask extends AsyncTask<Object, Void, Exception> {
		int mAdapterPosition = -1;

		public DeleteNotificationTask(int adapterPosition) {
			mAdapterPosition = adapterPosition;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.notification_delete_progress), null);
		}

		@Override
		protected Exception doInBackground(Object... params) {
			try {
				// params[0] is the Integer boxed from the int that askForDeleteNotification passed
				// to executeOnExecutor.
				int notificationId = (Integer)params[0];
				mNotificationMgr.deleteNotification(notificationId);
			} catch (Exception ex) {
				return ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			dismissProgressDialog();

			// On success the row at the captured position is removed if an adapter is still set.
			// On failure a toast is shown and the list is left unchanged.
			if (result == null) {
				if (mAdapterPosition >= 0) {
					NotificationAdapter adapter = (NotificationAdapter)mNotificationList.getAdapter();
					if (adapter != null) {
						adapter.deleteItem(mAdapterPosition);
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.notification_delete_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
