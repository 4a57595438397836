/*
 * Binds an activity to a Bluetooth connection service, forwards bike commands to it, and turns the
 * service's broadcasts into overridable hook calls. Subclasses call the bind and register methods
 * they need, and each call is paired with its unbind or unregister. When the binder arrives, the
 * service reference is stored, onBluetoothServiceConnectionReady runs, and current device
 * connection states are replayed. The four in-process receivers dispatch by action string to empty
 * protected hooks, and two system receivers track adapter state and network availability. Until
 * the binder arrives, every command wrapper silently does nothing. A single snackbar slot is
 * shared by the Bluetooth warning and alarm notices.
 */
package com.obrovio.pbike.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;

import com.obrovio.pbike.R;
import com.obrovio.pbike.bluetooth.BluetoothConnectionService;
import com.obrovio.pbike.bluetooth.BluetoothPBikeDevice;
import com.obrovio.pbike.bluetooth.BluetoothUtil;
import com.obrovio.pbike.bluetooth.model.UartPosition;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.PBikeVersion;
import com.obrovio.pbike.model.pbike.UserPBikePosition;
import com.obrovio.pbike.util.NetworkUtil;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Anchor view for every snackbar this class creates. It stays null until setSnackBarView is
	 * called, and while it is null no warning or alarm snackbar is built.
	 */
	private View mViewSnackBar;
	/**
	 * Request code that the warning snackbar passes to BluetoothUtil.startBluetoothIntent, so that
	 * onActivityResult can recognise the return from that request.
	 */
	private final int CODE_BLUETOOTH_RESULT = 100;
	/**
	 * The single snackbar slot shared by the Bluetooth warning and alarm notices. Building either
	 * kind replaces this reference, and hiding dismisses whichever one it currently holds.
	 */
	private Snackbar mSnackBar;
	/**
	 * Last recorded adapter state. It starts at 0, which is not one of the BluetoothAdapter STATE_
	 * constants (10 to 13), so the first checkBluetoothState after creation sees a change for any
	 * of those values.
	 */
	private int mBluetoothState = 0;

	/**
	 * Starts true, so isPaused reports true before the first onResume. It is also true again after
	 * each onPause.
	 */
	private boolean mPaused = true;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected. Every wrapper
	 * below checks it, so calls made before binding completes are dropped, not queued.
	 */
	private BluetoothConnectionService mBluetoothConnectionService;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast works only if the service's onBind returns its LocalBinder. The field is
			// set before the ready hook runs, so the hook can already issue commands, and the
			// replay of connection states comes last.
			mBluetoothConnectionService = ((BluetoothConnectionService.LocalBinder) binder).getService();
			onBluetoothServiceConnectionReady();
			checkDevicesConnection();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Runs when the bound connection is lost, not on unbindService. It drops every device
			// connection on the service and then clears the field, so all wrappers become no-ops.
			mBluetoothConnectionService.disconnectAll();
			mBluetoothConnectionService = null;
		}
	};

	/**
	 * Registered through LocalBroadcastManager, so only broadcasts sent through that manager
	 * inside this process reach it.
	 */
	private BroadcastReceiver mConnectiontReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The device is read before the action is tested, because all three actions carry it
			// in EXTRA_DEVICE.
			BluetoothPBikeDevice bluetoothPBikeDevice = intent.getParcelableExtra("com.obrovio.pbike.bluetooth.EXTRA_DEVICE");

			if (action.equals("com.obrovio.pbike.bluetooth.ACTION_CONNECTED")) {
				onDeviceConnectionChange(bluetoothPBikeDevice, true);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_DISCONNECTED")) {
				onDeviceConnectionChange(bluetoothPBikeDevice, false);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_DEVICE_READY")) {
				onDeviceReady(bluetoothPBikeDevice);

				// After onDeviceReady returns, battery level, alarms, status and UART receive are
				// all subscribed for the device's ccid. Any subclass that registers this receiver
				// gets these subscriptions without asking for them.
				subscribeBatteryLevel(bluetoothPBikeDevice.getCcid());
                subscribeAlarms(bluetoothPBikeDevice.getCcid());
				subscribeStatus(bluetoothPBikeDevice.getCcid());
                subscribeUartRx(bluetoothPBikeDevice.getCcid());
			}
		}
	};

	private BroadcastReceiver mBatterytReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothPBikeDevice bluetoothPBikeDevice = intent.getParcelableExtra("com.obrovio.pbike.bluetooth.EXTRA_DEVICE");

			final String action = intent.getAction();
			if (action.equals("com.obrovio.pbike.bluetooth.ACTION_BATTERY_LEVEL")) {
				// A broadcast without the level extra reports 0.
				int batteryLevel = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_BATTERY_LEVEL", 0);
				onBatteryLevel(bluetoothPBikeDevice, batteryLevel);
			}
		}
	};

	private BroadcastReceiver mAdministrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each administration action is mapped to its own hook with its own extra. An action
			// matching none of the branches is ignored.
			BluetoothPBikeDevice bluetoothPBikeDevice = intent.getParcelableExtra("com.obrovio.pbike.bluetooth.EXTRA_DEVICE");

			final String action = intent.getAction();

			if (action.equals("com.obrovio.pbike.bluetooth.ACTION_SERIAL_NUMBER")) {
				String serialNumber = intent.getStringExtra("com.obrovio.pbike.bluetooth.EXTRA_SERIAL_NUMBER");
				onSerialNumber(bluetoothPBikeDevice, serialNumber);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_DEVICE_VERSION")) {
				PBikeVersion pbikeVersion = intent.getParcelableExtra("com.obrovio.pbike.bluetooth.EXTRA_DEVICE_VERSION");
				onDeviceVersion(bluetoothPBikeDevice, pbikeVersion);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_GET_FALL_DETECTION")) {
				int fallDetetionState = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_FALL_DETECTION_STATE", 0);
				onGetFallDetection(bluetoothPBikeDevice, fallDetetionState);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_SET_FALL_DETECTION")) {
				int fallDetetionState = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_FALL_DETECTION_STATE", 0);
				onSetFallDetection(bluetoothPBikeDevice, fallDetetionState);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_GET_FALL_SENSITIVITY")) {
				// Fall sensitivity defaults to 1 when the extra is missing, unlike the other int
				// extras here, which default to 0.
				int fallSensitivity = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_FALL_SENSITIVITY", 1);
				onGetFallSensitivity(bluetoothPBikeDevice, fallSensitivity);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_SET_FALL_SENSITIVITY")) {
				int fallSensitivity = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_FALL_SENSITIVITY", 1);
				onSetFallSensitivity(bluetoothPBikeDevice, fallSensitivity);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_GET_MODE")) {
				int mode = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_MODE", 0);
				onGetDeviceMode(bluetoothPBikeDevice, mode);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_SET_MODE")) {
				int mode = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_MODE", 0);
				onSetDeviceMode(bluetoothPBikeDevice, mode);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_ALARM_FIRED")) {
				int alarm = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_ALARM", 0);
                onAlarmFired(bluetoothPBikeDevice, alarm);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_SET_GPS_REQUEST")) {
				// The request value defaults to 0 when absent and is passed unchanged to the hook.
				int gpsRequestToGSM = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_REQUEST_VALUE", 0);
				onSetGpsRequest(bluetoothPBikeDevice, gpsRequestToGSM);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_GPS_HISTORIC")) {
				UserPBikePosition pbikePosition = intent.getParcelableExtra("com.obrovio.pbike.bluetooth.EXTRA_POSITION");
				onGpsHistoric(bluetoothPBikeDevice, pbikePosition);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_STATUS")) {
                int status = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_STATUS", 0);
				onStatus(bluetoothPBikeDevice, status);

			} else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_SET_BOOTLOADER_MODE")) {
				// The bootloader confirmation carries only the device, with no value extra.
				onSetBootloaderMode(bluetoothPBikeDevice);

            }
		}
	};

	private BroadcastReceiver mUartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothPBikeDevice bluetoothPBikeDevice = intent.getParcelableExtra("com.obrovio.pbike.bluetooth.EXTRA_DEVICE");

			final String action = intent.getAction();
            if (action.equals("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_START")) {
                // Starts a UART position transfer. The count falls back to 0 if the extra is
                // absent, and each position then arrives as a separate READ broadcast.
                int positionCount = intent.getIntExtra("com.obrovio.pbike.bluetooth.EXTRA_UART_POSITION_COUNT", 0);
                onUartPositionStart(bluetoothPBikeDevice, positionCount);

            } else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_END")) {
                onUartPositionEnd(bluetoothPBikeDevice);

            } else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_ERROR")) {
                String uartError = intent.getStringExtra("com.obrovio.pbike.bluetooth.EXTRA_UART_POSITION_ERROR");
                onUartPositionError(bluetoothPBikeDevice, uartError);

            } else if (action.equals("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_READ")) {
                UartPosition uartPosition = intent.getParcelableExtra("com.obrovio.pbike.bluetooth.EXTRA_UART_POSITION");
                onUartPositionRead(bluetoothPBikeDevice, uartPosition);
            }
		}
	};

	private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as STATE_OFF, which leads to the warning being shown.
			final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

			// The hook sees the new state first, and reconnect runs only on STATE_ON. Then the
			// state is recorded and the warning refreshed. For example, STATE_TURNING_ON (11)
			// calls the hook, skips reconnect and keeps the warning shown.
			onBluetoothStateChange(bluetoothState);
			if (bluetoothState == BluetoothAdapter.STATE_ON) {
				reconnect();
			}
			mBluetoothState = bluetoothState;
			checkBluetoothStateWarning();
		}
	};

	private BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Availability is re-read through NetworkUtil rather than from the intent's extras,
			// and the hook gets only that boolean.
			boolean availableNetwork = NetworkUtil.isNetworkAvailable(context);
			onConnectivityChange(availableNetwork);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets AppCompat inflate vector drawables referenced from resources such as drawable
		// containers on older platform versions.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;

		// Adapter state and network availability are re-read on every resume, then the service is
		// asked to reconnect, then device states are replayed. Reconnect and replay do nothing
		// until the service is bound, and onServiceConnected replays states itself once it is.
		checkBluetoothState();
		checkConnectivityState();

		reconnect();

		checkDevicesConnection();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-evaluates the recorded mBluetoothState, not a fresh adapter read. The warning
		// therefore changes here only if the state receiver or checkBluetoothState has already
		// recorded the new state.
		if (requestCode == CODE_BLUETOOTH_RESULT) {
			checkBluetoothStateWarning();
		}
	}

	protected void bindBluetoothConnectionService() {
		Intent intent = new Intent(this, BluetoothConnectionService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The service field is filled
		// later and asynchronously in onServiceConnected, not when this call returns.
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
	}

	protected void unbindBluetoothConnectionService() {
		// unbindService throws IllegalArgumentException if this connection is not currently bound,
		// so each call must follow a matching bindBluetoothConnectionService.
		unbindService(mServiceConnection);
	}

	protected void registerDeviceConnectionReceiver() {
		// The four device receivers use LocalBroadcastManager, so each register must be undone
		// through the same manager with the matching unregister method.
		LocalBroadcastManager.getInstance(this).registerReceiver(mConnectiontReceiver, getConnectionIntentFilter());
	}

	protected void unregisterDeviceConnectionReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectiontReceiver);
	}

	protected void registerDeviceBatteryReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mBatterytReceiver, getBatteryIntentFilter());
	}

	protected void unregisterDeviceBatteryReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBatterytReceiver);
	}

	protected void registerDeviceAdministrationReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mAdministrationReceiver, getAdministrationIntentFilter());
	}

	protected void unregisterDeviceAdministrationReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAdministrationReceiver);
	}

	protected void registerUartReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mUartReceiver, getUartIntentFilter());
	}

	protected void unregisterUartReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUartReceiver);
	}

	protected void registerBluetoothStateReceiver() {
		// The adapter-state and connectivity receivers are registered on the Context itself.
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		registerReceiver(mBluetoothStateReceiver, getBluetoothStateIntentFilter());
	}

	protected void unregisterBluetoothStateReceiver() {
		unregisterReceiver(mBluetoothStateReceiver);
	}

	protected void registerConnectivityChangeReceiver() {
		registerReceiver(mConnectivityChangeReceiver, getConnectivityChangeFilter());
	}

	protected void unregisterConnectivityChangeReceiver() {
		unregisterReceiver(mConnectivityChangeReceiver);
	}

	protected void connect(PBike[] pbikes) {
		// The outer check skips the loop entirely while unbound. Each element then goes through
		// the single-bike overload, which checks again.
		if (mBluetoothConnectionService != null) {
			for (PBike pbike : pbikes) {
				connect(pbike);
			}
		}
	}

	protected void connect(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.connect(pbike);
		}
	}

	protected void disconnect(PBike[] pbikes) {
		if (mBluetoothConnectionService != null) {
			for (PBike pbike : pbikes) {
				disconnect(pbike);
			}
		}
	}

	protected void disconnect(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.disconnect(pbike);
		}
	}

	protected void disconnectAll() {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.disconnectAll();
		}
	}

	protected void getBatteryLevel(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			// Overloads taking a PBike pass pbike.getId() where the String overloads pass a ccid,
			// so the bike id is used as the device ccid.
			mBluetoothConnectionService.getBatteryLevel(pbike.getId());
		}
	}

	protected boolean isConnected(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			// Returns false while unbound, so an unbound service and a disconnected bike look the
			// same to callers.
			return mBluetoothConnectionService.isConnected(pbike.getId());
		}

		return false;
	}
	
	protected boolean isConnected(String ccid) {
		if (mBluetoothConnectionService != null) {
			return mBluetoothConnectionService.isConnected(ccid);
		}

		return false;
	}

    protected boolean isDeviceReady(PBike pbike) {
        if (mBluetoothConnectionService != null) {
            // Like isConnected, this returns false while unbound, not only when the device is not
            // ready.
            return mBluetoothConnectionService.isDeviceReady(pbike.getId());
        }

        return false;
    }

    protected boolean isDeviceReady(String ccid) {
        if (mBluetoothConnectionService != null) {
            return mBluetoothConnectionService.isDeviceReady(ccid);
        }

        return false;
    }

	protected void getSerialNumber(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			// Request methods like this one return nothing. Replies arriving as broadcasts reach
			// hooks such as onSerialNumber only while mAdministrationReceiver is registered.
			mBluetoothConnectionService.getSerialNumber(pbike.getId());
		}
	}

	protected void getDeviceVersion(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.getDeviceVersion(pbike.getId());
		}
	}

	protected void getDeviceStatus(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.getDeviceStatus(pbike.getId());
		}
	}

	protected void setFallDetection(PBike pbike, int fallDetection) {
		if (mBluetoothConnectionService != null) {
			// The value is forwarded unchanged, with no range check on this side.
			mBluetoothConnectionService.setFallDetection(pbike.getId(), fallDetection);
		}
	}

	protected void getFallDetection(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.getFallDetection(pbike.getId());
		}
	}

	protected void setFallSensitivity(PBike pbike, int fallSensitivity) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.setFallSensitivity(pbike.getId(), fallSensitivity);
		}
	}

	protected void getFallSensitivity(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.getFallSensitivity(pbike.getId());
		}
	}

	protected void getDeviceMode(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.getDeviceMode(pbike.getId());
		}
	}

	protected void setDeviceMode(PBike pbike, int mode) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.setDeviceMode(pbike.getId(), mode);
		}
	}

	protected void setGpsRequest(PBike pbike, int request) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.setGpsRequest(pbike.getId(), request);
		}
	}

	protected void getGpsHistoric(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.getGpsHistoric(pbike.getId());
		}
	}

	protected void setBootloaderMode(PBike pbike) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.setBootloaderMode(pbike.getId());
		}
	}

	protected void setBootloaderMode(String ccid) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.setBootloaderMode(ccid);
		}
	}

	protected void subscribeBatteryLevel(String ccid) {
		if (mBluetoothConnectionService != null) {
			// The subscribe methods for battery, alarms, status and UART receive also run
			// automatically when a device becomes ready. The GPS historic subscription and
			// unsubscribePosition are only called when a subclass asks.
			mBluetoothConnectionService.subscribeBatteryLevel(ccid);
		}
	}

    protected void subscribeAlarms(String ccid) {
        if (mBluetoothConnectionService != null) {
            mBluetoothConnectionService.subscribeAlarms(ccid);
        }
    }

	protected void subscribeGpsHistoric(String ccid) {
        if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.subscribeGpsHistoric(ccid);
		}
	}

	protected void unsubscribePosition(String ccid) {
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.unsubscribePosition(ccid);
		}
	}

	/**
	 * Public, unlike the other wrappers, but with the same no-op behaviour while the service is
	 * unbound.
	 */
	public void subscribeStatus(String ccid) {
        if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.subscribeStatus(ccid);
		}

	}

	public void subscribeUartRx(String ccid) {
		if (mBluetoothConnectionService != null) {
            mBluetoothConnectionService.subscribeUartRx(ccid);
        }
	}

	protected void setSnackBarView(View view) {
		// Must be set before a warning or alarm can be shown. Setting it later shows nothing by
		// itself, and the warning appears only on the next checkBluetoothStateWarning.
		this.mViewSnackBar = view;
	}

	protected boolean isPaused() {
		return mPaused;
	}

	private IntentFilter getConnectionIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// These action strings must match the ones tested in mConnectiontReceiver. A new action
		// needs both a filter entry and a branch there.
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_CONNECTED");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_DISCONNECTED");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_DEVICE_READY");
		return intentFilter;
	}

	private IntentFilter getBatteryIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_BATTERY_LEVEL");
		return intentFilter;
	}

	private IntentFilter getAdministrationIntentFilter() {
		// Every action added here has a matching branch in mAdministrationReceiver. An action
		// added here without a branch is received and ignored.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_SERIAL_NUMBER");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_DEVICE_VERSION");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_GET_FALL_DETECTION");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_SET_FALL_DETECTION");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_GET_FALL_SENSITIVITY");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_SET_FALL_SENSITIVITY");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_GET_MODE");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_SET_MODE");
        intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_ALARM_FIRED");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_SET_GPS_REQUEST");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_GPS_HISTORIC");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_STATUS");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_SET_BOOTLOADER_MODE");
		return intentFilter;
	}

	private IntentFilter getUartIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_START");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_END");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_ERROR");
		intentFilter.addAction("com.obrovio.pbike.bluetooth.ACTION_UART_POSITION_READ");
		return intentFilter;
	}

	private IntentFilter getBluetoothStateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// The system adapter broadcast supplies the EXTRA_STATE that mBluetoothStateReceiver
		// reads.
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	private IntentFilter getConnectivityChangeFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		return intentFilter;
	}

	private void checkDevicesConnection() {
		if (mBluetoothConnectionService != null) {
			//Check devices connect
			BluetoothPBikeDevice[] bluetoothPBikeDevices = mBluetoothConnectionService.getDevicesByConnectionState(true);
			if (bluetoothPBikeDevices != null && bluetoothPBikeDevices.length > 0) {
				for (BluetoothPBikeDevice bluetoothPBikeDevice : bluetoothPBikeDevices) {
					onDeviceConnectionChange(bluetoothPBikeDevice, true);
				}
			}
			//Check devices disconnect
			bluetoothPBikeDevices = mBluetoothConnectionService.getDevicesByConnectionState(false);
			if (bluetoothPBikeDevices != null && bluetoothPBikeDevices.length > 0) {
				for (BluetoothPBikeDevice bluetoothPBikeDevice : bluetoothPBikeDevices) {
					onDeviceConnectionChange(bluetoothPBikeDevice, false);
				}
			}
		}
	}

	private void checkBluetoothState() {
		final int bluetoothState = BluetoothUtil.getBluetoothState(this);
		// The hook and the warning refresh run only when the adapter state differs from the
		// recorded one. For example, a resume with STATE_ON already recorded does nothing here.
		if (mBluetoothState != bluetoothState) {
			onBluetoothStateChange(bluetoothState);
			mBluetoothState = bluetoothState;
			checkBluetoothStateWarning();
		}
	}

	private void checkConnectivityState() {
		boolean availableNetwork = NetworkUtil.isNetworkAvailable(this);
		// Unlike the Bluetooth check, this calls the hook on every resume whether or not
		// availability changed.
		onConnectivityChange(availableNetwork);
	}

	private void reconnect() {
		// Delegates to the service's reconnect while bound. It is called on each resume and
		// whenever the adapter turns on.
		if (mBluetoothConnectionService != null) {
			mBluetoothConnectionService.reconnect();
		}
	}

	/**
	 * Called after each recorded Bluetooth state change and after returning from the enable
	 * request: the warning snackbar shows while Bluetooth is not on.
	 */
	protected void checkBluetoothStateWarning() {
		// Every state other than STATE_ON counts as off, including TURNING_ON, TURNING_OFF and the
		// initial 0, so the warning shows for each of them.
		if (mBluetoothState == BluetoothAdapter.STATE_ON) {
			hideBluetoothStateWarning();
		} else {
			showBluetoothStateWarning();
		}
	}

	private void showBluetoothStateWarning() {
		// A new warning is built only when no snackbar is showing. If an alarm snackbar is
		// visible, the warning is not shown over it and waits for a later check.
		if ((mSnackBar == null) || (mSnackBar != null && !mSnackBar.isShown())) {
			if (mViewSnackBar != null) {
				mSnackBar = UIHelper.createBluetoothWarningSnackBar(this, mViewSnackBar, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Tapping the action starts the enable request with CODE_BLUETOOTH_RESULT,
						// and the return is handled in onActivityResult.
						BluetoothUtil.startBluetoothIntent(BaseActivity.this, CODE_BLUETOOTH_RESULT);
					}
				});

				mSnackBar.show();
			}
		}
	}

	private void hideBluetoothStateWarning() {
		// Dismisses whatever snackbar the slot holds, which can be an alarm notice rather than the
		// warning.
		if (mSnackBar != null) {
			mSnackBar.dismiss();
		}
	}

	protected void showAlarmNotificationSnackBar(UserBike userBike, String alarmCode) {
		// The current snackbar is dismissed before the alarm is built, so an alarm replaces a
		// visible Bluetooth warning. The dismissal happens even when no anchor view is set.
		hideSnackBar();
		if (mViewSnackBar != null) {
			View.OnClickListener onViewListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent notificationActivity = new Intent(BaseActivity.this, NotificationActivity.class);
					startActivity(notificationActivity);
				}
			};

			String snackTitleAlarm = "";
			String snackActionAlarm = getString(R.string.view);

			// Known alarm codes are mapped to their title strings, and a code matching none of
			// them keeps the initial title. The action label is always the view string.
			if (alarmCode.equals(AlarmManager.ALARM_FALL_ID)) {
				snackTitleAlarm = getString(R.string.keyalarm_fall);
			} else if (alarmCode.equals(AlarmManager.ALARM_THEFT_ID)) {
				snackTitleAlarm = getString(R.string.keyalarm_theft);
			} else if (alarmCode.equals(AlarmManager.ALARM_PANIC_ID)) {
				snackTitleAlarm = getString(R.string.keyalarm_panic);
			} else if (alarmCode.equals(AlarmManager.ALARM_LOW_BATTERY_ID)) {
				snackTitleAlarm = getString(R.string.keyalarm_lowbattery);
			} else if (alarmCode.equals(AlarmManager.ALARM_CRITICAL_BATTERY_ID)) {
				snackTitleAlarm = getString(R.string.keyalarm_criticalbattery);
			}

			// Storing the alarm snackbar in the shared slot means a later Bluetooth STATE_ON
			// dismisses it through hideBluetoothStateWarning.
			mSnackBar = UIHelper.createAlarmNotificationSnackBar(mViewSnackBar, snackTitleAlarm, snackActionAlarm, onViewListener);
			mSnackBar.show();
		}
	}

	protected void hideSnackBar() {
		if (mSnackBar != null) {
			mSnackBar.dismiss();
		}
	}

	protected boolean isSnackBarVisible() {
		// Reports true only while the slot holds a snackbar that is currently on screen. It is
		// false both before any snackbar exists and after one is dismissed.
		return (mSnackBar != null) && (mSnackBar.isShown());
	}

	/**
	 * Empty default hook, run after the service field is set and before connection states are
	 * replayed, so an override can already send commands.
	 */
	protected void onBluetoothServiceConnectionReady() {

	}

	protected void onBluetoothStateChange(int state) {

	}

	protected void onConnectivityChange(boolean availableConnection) {
	}

	/**
	 * Called both from the connection receiver and from each replay in checkDevicesConnection, so
	 * the same device can arrive with the same flag more than once.
	 */
	protected void onDeviceConnectionChange(BluetoothPBikeDevice bluetoothPBikeDevice, boolean isConnected) {

	}

	protected void onDeviceReady(BluetoothPBikeDevice bluetoothPBikeDevice) {

	}

	protected void onBatteryLevel(BluetoothPBikeDevice bluetoothPBikeDevice, int batteryLevel) {

	}

	protected void onSerialNumber(BluetoothPBikeDevice bluetoothPBikeDevice, String serialNumber) {

	}

	protected void onDeviceVersion(BluetoothPBikeDevice bluetoothPBikeDevice, PBikeVersion pbikeVersion) {

	}

	protected void onGetFallDetection(BluetoothPBikeDevice bluetoothPBikeDevice, int fallDectetion) {

	}

	protected void onSetFallDetection(BluetoothPBikeDevice bluetoothPBikeDevice, int fallDectetion) {

	}

	protected void onSetFallSensitivity(BluetoothPBikeDevice bluetoothPBikeDevice, int fallSensitivity) {

	}

	protected void onGetFallSensitivity(BluetoothPBikeDevice bluetoothPBikeDevice, int fallSensitivity) {

	}

	protected void onGetDeviceMode(BluetoothPBikeDevice bluetoothPBikeDevice, int mode) {

	}

	protected void onSetDeviceMode(BluetoothPBikeDevice bluetoothPBikeDevice, int mode) {

	}

	/**
	 * The alarm value is the raw int extra, or 0 when absent, with no mapping to the string codes
	 * used by showAlarmNotificationSnackBar.
	 */
	protected void onAlarmFired(BluetoothPBikeDevice bluetoothPBikeDevice, int alarm) {

	}

	protected void onSetGpsRequest(BluetoothPBikeDevice bluetoothPBikeDevice, int gpsRequest) {

	}

	protected void onGpsHistoric(BluetoothPBikeDevice bluetoothPBikeDevice, UserPBikePosition userPBikePosition) {
		
	}

	protected void onStatus(BluetoothPBikeDevice bluetoothPBikeDevice, int status) {
		
	}

	protected void onSetBootloaderMode(BluetoothPBikeDevice bluetoothPBikeDevice) {
		
	}

	/**
	 * The position count is 0 when the broadcast lacks the count extra.
	 */
	protected void onUartPositionStart(BluetoothPBikeDevice bluetoothPBikeDevice, int positionCount) {

	}

	protected void onUartPositionEnd(BluetoothPBikeDevice bluetoothPBikeDevice) {

	}

	protected void onUartPositionError(BluetoothPBikeDevice bluetoothPBikeDevice, String error) {

	}

	/**
	 * Called once per READ broadcast, between a START and an END or ERROR broadcast for the same
	 * device.
	 */
	protected void onUartPositionRead(BluetoothPBikeDevice bluetoothPBikeDevice, UartPosition uartPosition) {

	}
}
