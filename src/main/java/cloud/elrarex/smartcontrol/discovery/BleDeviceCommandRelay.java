/*
 * Relays commands from a MainActivity to BLE devices through a BleController, and acts as that
 * controller's StateListener. Most public commands either act at once on the device processor of a
 * live connection to the chosen device, or set a pending-job flag and start a connection. The
 * listener callbacks onConnected, onDeviceProcessorFound and onDisconnected then read those flags
 * to pick the next step. Scan-and-wait stores an address and a one-shot listener that
 * onFoundDevice fires when that address advertises. Progress and outcomes go to a
 * DeviceCommandResult, library events arrive in mDeviceCallback, clearStateVariables resets the
 * flags between jobs, and two counters make expected disconnects and reconnections be skipped.
 */
package cloud.elrarex.smartcontrol.discovery;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.activities.MainActivity;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.helpers.JsonHelper;
import cloud.elrarex.applibrary.volley.MyVolley;

import com.weldalia.rpcgatt.BleController;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;
import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Although it extends AppCompatActivity, it is built around the MainActivity passed to the
 * constructor, whose mHandler runs the scan timeout and delayed reconnects posted here.
 */
public class BleDeviceCommandRelay extends AppCompatActivity implements BleController.StateListener {
	/** Where the BLE firmware files (model.txt, model.gbl, model-bootloader.gbl) are fetched from. */
	public static String firmwareRepository = "https://repo.elrarex.cloud/firmware/BLE_DEVICES/";
	private DeviceCommandResult mDeviceCommandResult;
	/**
	 * Static, so it is shared by every instance and reloaded by each constructor; onFoundDevice
	 * looks up a device's numeric model as a string key here and reads its "model" entry.
	 */
	private static JSONObject modelIdentifiers;
	private final BleController mBleController;
	private final MainActivity mActivity;
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Set in onDeviceProcessorFound and dropped by clearStateVariables(true); the reuse paths of
	 * the commands need it non-null.
	 */
	private ShellyGattRpcDevice mDeviceProcessor;
	/**
	 * Keyed by the address as the device reports it; onScanStart empties it, so it holds only what
	 * the current scan has seen.
	 */
	private final Map<String, DiscoveredBleDevice> discoveredDevices = new HashMap<>();
	/**
	 * Set only in onFoundDevice when an awaited address shows up, and never cleared here; most
	 * commands and callbacks read its model, address and advertising data.
	 */
	private DiscoveredBleDevice mSelectedDevice;
	/**
	 * Downloaded OTA images keyed by model, kept for the life of this object so a second update of
	 * the same model downloads nothing.
	 */
	private final Map<String, byte[]> downloadedOtaFiles = new HashMap<>();
	private final Map<String, byte[]> downloadedBootloaders = new HashMap<>();
	/**
	 * The deviceWill* flags are pending jobs; onDeviceProcessorFound and onDisconnected check them
	 * in a fixed order, so the first one set wins, and clearStateVariables resets all of them.
	 */
	private boolean deviceWillBeBonded = false;
	private boolean deviceWillBeRead = false;
	private boolean deviceWillBeEncrypted = false;
	private boolean deviceWillBeDecrypted = false;
	/**
	 * Set by devicePasskeyChanged; the disconnect that follows a passkey change uses them to
	 * reconnect and read the device instead of finishing.
	 */
	private boolean deviceWasJustEncrypted = false;
	private boolean deviceWasJustDecrypted = false;
	private boolean deviceWillHaveBeaconEnabled = false;
	private boolean deviceWillHaveBeaconDisabled = false;
	private boolean deviceWillHaveBuzzerEnabled = false;
	private boolean deviceWillHaveBuzzerDisabled = false;
	private boolean deviceWillBeOtaUpdated = false;
	/**
	 * While true, onFoundDevice skips adverts of the awaited device whose manufacturer flags lack
	 * inPairingMode.
	 */
	private boolean deviceWeAreWaitingForMustBeInPairingMode = false;
	private boolean deviceWillBeFactoryReset = false;
	private boolean deviceWillBeLocated = false;
	private boolean deviceWillBeDislocated = false;
	/**
	 * Set by enableBtAdapter and consumed once by onBluetoothTurnedOn, which replays the
	 * activity's last command.
	 */
	private boolean repeatLastCommand = false;
	/**
	 * Number of coming onDisconnected calls to swallow; each swallowed call takes one off, so
	 * every increment must match one expected disconnect.
	 */
	private int ignoreDisconnects = 0;
	/**
	 * Same idea for onDeviceProcessorFound: each positive count makes one call return after
	 * logging.
	 */
	private int ignoreConnects = 0;
	/**
	 * Totals set by prepareProgressBar and advanced by updateProgressBar for OTA progress reports.
	 */
	private int otaTotalChunks = 0;
	private int otaCurrentChunk = 0;
	/**
	 * Only counted and logged by the locate retry paths.
	 */
	private int deviceLocateRetries = 0;
	/**
	 * Empty means no scan-and-wait is in progress; compared to scanned addresses ignoring case.
	 */
	private String deviceIdToWaitFor = "";
	/**
	 * Holds a numeric passkey string; onDeviceProcessorFound parses it with Integer.parseInt, so
	 * it must hold digits only when an encrypt or decrypt job runs.
	 */
	private String passwordToEncryptDeviceWith = "";
	/**
	 * Address that onDisconnected waits for and reconnects to once an OTA update makes the device
	 * drop the link; clearStateVariables does not reset it.
	 */
	private String devicePerformingOtaUpdateOn = "";
	/**
	 * Address reused by the locate retries in onConnectTimeout and onDisconnected.
	 */
	private String locatingDeviceAddress = "";
	/**
	 * One-shot: onFoundDevice calls it once for the awaited address and then sets it to null.
	 */
	private BleScanAndWaitForDeviceListener mBleScanAndWaitForDeviceListener;

	private final Runnable cancelScanRunnable = this::stopBleScanner;

	/**
	 * Posted by enqueueScanTimeout; stops the scan and reports scanTimeout to the activity when
	 * the awaited device has not appeared in time.
	 */
	private final Runnable scanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			stopBleScanner();
			mActivity.reportBleInclusionError("scanTimeout");
		}
	};

	/**
	 * Order matters: the controller is created with this object as its listener before its service
	 * is bound and its Bluetooth receiver registered, so the state callbacks reach this class.
	 */
	public BleDeviceCommandRelay(MainActivity activity) {
		mActivity = activity;
		mBleController = new BleController(this, true);
		mBleController.setDebug(true);
		mBleController.bindService(activity);
		// A zero timeout goes to the controller; the scan limit this class applies is set in
		// onScanStart through enqueueScanTimeout.
		mBleController.setLeScanTimeout(0);
		mBleController.registerBtReceiver(activity);
		// Loaded once here so onFoundDevice can map numeric model IDs without looking them up each
		// time.
		modelIdentifiers = DeviceDataTranslator.getTranslationObjectForDevice("modelIdentifiers");
	}

	/**
	 * General scan: the filter uses manufacturer ID 2985 with an all-zero mask, so any
	 * manufacturer data under that ID matches regardless of its bytes.
	 */
	private void startLeScan() {
		mBleController.clearScanFilters();
		mBleController.addScanFilter(new ScanFilter.Builder().setManufacturerData(2985, new byte[]{0, 0}, new byte[]{0, 0}).build());
		mBleController.scanLeDevice(true);
	}

	/**
	 * Targeted scan for one address; Android's ScanFilter only accepts upper-case MAC strings,
	 * hence toUpperCase before both the filter and the un-ignore call.
	 */
	private void startLeScan(String deviceToWaitFor) {
		mBleController.clearScanFilters();
		mBleController.addScanFilter(new ScanFilter.Builder().setDeviceAddress(deviceToWaitFor.toUpperCase()).build());
		mBleController.unIgnoreDevice(deviceToWaitFor.toUpperCase());
		mBleController.scanLeDevice(true);
	}

	/**
	 * Example: onScanStart passes 240000, which replaces any pending timeout; onScanStop passes 0,
	 * which only removes it.
	 */
	private void enqueueScanTimeout(long delayMillis) {
		// this method only schedules the scanner to stop sooner or later
		// if another call to this method is made or onScanStop() is called,
		// this scanner timeout is cleared by the below call to removeCallbacks():
		mActivity.mHandler.removeCallbacks(scanTimeoutRunnable);
		if (delayMillis > 0) {
			debug("BLE SCAN WILL BE CANCELLED IN " + delayMillis + " ms");
			mActivity.mHandler.postDelayed(scanTimeoutRunnable, delayMillis);
		} else {
			debug("BLE SCAN TIMEOUT CLEARED!");
		}
	}

	/**
	 * Stores the result callback before delegating, because the delegate asks the user to press
	 * the button only when that callback is already set.
	 */
	public void startBleScannerAndWaitForDevice(String deviceMacAddress, boolean askUserToPressButton, boolean requirePairingMode, BleScanAndWaitForDeviceListener listener, DeviceCommandResult deviceCommandResult) {
		mDeviceCommandResult = deviceCommandResult;
		startBleScannerAndWaitForDevice(deviceMacAddress, askUserToPressButton, requirePairingMode, listener);
		Utils.logData("Starting scan and waiting for device " + deviceMacAddress + (deviceWeAreWaitingForMustBeInPairingMode ? " and it must be in pairing mode" : ""), 3);
	}

	/**
	 * Scan for BLE devices and wait for a specific device to be discovered
	 */
	public void startBleScannerAndWaitForDevice(String deviceMacAddress, boolean askUserToPressButton, boolean requirePairingMode, BleScanAndWaitForDeviceListener listener) {
		// Only one address and one listener are kept, so a second call before the first device
		// appears replaces the earlier wait.
		deviceIdToWaitFor = deviceMacAddress;
		mBleScanAndWaitForDeviceListener = listener;
		deviceWeAreWaitingForMustBeInPairingMode = requirePairingMode;
		Utils.vibrate(mActivity, Constants.vibrator_size_XXS);
		Utils.logData("Starting scan and waiting for device " + deviceMacAddress + (deviceWeAreWaitingForMustBeInPairingMode ? " and it must be in pairing mode" : ""), 3);
		// The address filter means onFoundDevice mostly sees the awaited device during this scan.
		startLeScan(deviceMacAddress);
		if (askUserToPressButton && mDeviceCommandResult != null) {
			// mBluetoothDevice is the last device seen by onConnected, so it may be null or a
			// different device than the one awaited.
			mDeviceCommandResult.requestToPressButton(mBluetoothDevice);
		}
	}

	private void debug(String s) {
		Utils.logData(s, 3);
	}

	/**
	 * Full teardown: flags, processor and result callback are dropped, the link and scan stopped,
	 * then the controller's receiver and service released; the constructor is the only place in
	 * this class that binds them, so a new relay is needed afterwards.
	 */
	public void cancelEverything() {
		clearStateVariables(true);
		if (mBleController.isConnected()) {
			mBleController.disconnect();
		}
		if (mBleController.isScanningLE()) {
			mBleController.scanLeDevice(false);
		}
		// Unregistering or unbinding twice can throw on Android, so failures here are swallowed to
		// let the rest of the cleanup run.
		try {
			mBleController.unregisterBtReceiver(mActivity);
			mBleController.unbindService(mActivity);
		} catch (Exception ignored) {

		}
		mBluetoothDevice = null;
		mActivity.keepScreenOn(false);
		debug(getClass().getSimpleName() + " CLEANED UP!!");
	}

	/**
	 * Stops the scan first so a pending wait cannot reconnect during the teardown.
	 */
	public void disconnect() {
		// first, clear the BLE scanner!
		stopBleScanner();
		if (mBluetoothDevice != null && mBleController.isConnected()) {
			if (mDeviceCommandResult != null) {
				mDeviceCommandResult.deviceDisconnected(mBluetoothDevice);
			}
			mBleController.disconnect();
			// With an OTA job pending the state is kept, so onDisconnected can wait for the device
			// to come back after the update.
			if (!deviceWillBeOtaUpdated) {
				cancelEverything();
			}
		} else {
			Utils.logData("NOTHING TO DISCONNECT FROM");
			cancelEverything();
		}
	}

	/**
	 * Resets the pending-job flags, awaited address and passkey; the counters, mSelectedDevice,
	 * the OTA and locate addresses, the pairing-mode requirement and repeatLastCommand are left as
	 * they are. Passing true also cleans up and drops the processor and the result callback.
	 */
	public void clearStateVariables(boolean cleanupEverything) {
		deviceWillBeBonded = false;
		deviceWillBeDecrypted = false;
		deviceWillBeDislocated = false;
		deviceWillBeEncrypted = false;
		deviceWillBeFactoryReset = false;
		deviceWillBeLocated = false;
		deviceWillBeOtaUpdated = false;
		deviceWillBeRead = false;
		deviceWillHaveBeaconDisabled = false;
		deviceWillHaveBeaconEnabled = false;
		deviceWillHaveBuzzerDisabled = false;
		deviceWillHaveBuzzerEnabled = false;
		deviceWasJustDecrypted = false;
		deviceWasJustEncrypted = false;
		deviceIdToWaitFor = "";
		passwordToEncryptDeviceWith = "";
		if (cleanupEverything) {
			if (mDeviceProcessor != null) {
				mDeviceProcessor.cleanup();
			}
			mDeviceProcessor = null;
			mDeviceCommandResult = null;
		}
		Utils.logData("CLEAN UP COMPLETED FROM HERE (FULL:" + cleanupEverything + ")", 3);
	}

	/**
	 * Picks between reusing the live link, connecting directly, or waiting for pairing mode first,
	 * using the "bonding_required" entry of the selected device's model data.
	 */
	public void connectToDevice(String deviceId, DeviceCommandResult deviceCommandResult) {
		mDeviceCommandResult = deviceCommandResult;
		stopBleScanner();
		debug("BLE_CONNECT(dev:" + deviceId + ",read:" + deviceWillBeRead + ",bond:" + deviceWillBeBonded + ",enc:" + deviceWillBeEncrypted + ")");
		debug("mSelectedDevice is NULL? " + (mSelectedDevice == null));
		if (mSelectedDevice != null) {
			debug("mSelectedDevice model: " + mSelectedDevice.getModel());
			boolean deviceWillRequireBonding = false;
			// An empty model skips the lookup, so such devices are treated as not needing bonding.
			if (!mSelectedDevice.getModel().isEmpty()) {
				JSONObject deviceTranslationObject = DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel());
				if (deviceTranslationObject != null) {
					deviceWillRequireBonding = deviceTranslationObject.optBoolean("bonding_required");
				}
			}
			Utils.logData("mSelectedDevice requires bonding? " + deviceWillRequireBonding);
			if (mBleController.isConnected()) {
				// Reuse needs both the same address on the live GATT connection and an existing
				// processor; the job then runs through onDeviceProcessorFound with the current
				// flags.
				if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
					// reuse the already connected device!! :+1:
					debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					onDeviceProcessorFound(mDeviceProcessor, mSelectedDevice.getBluetoothDevice());
					return;
				}
				// if we get here, it means we're connected to a different device -- don't we? :-)
				debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
				// The other device's disconnect reaches onDisconnected with whatever flags are set
				// at that moment, before the new connect below.
				mBleController.disconnect();
			}
			mBluetoothDevice = mSelectedDevice.getBluetoothDevice();
			debug("mBluetoothDevice is already bonded? " + (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED));
			debug("mBluetoothDevice is encrypted? " + (mSelectedDevice.isAuthEnabled()));
			// Devices without a bonding requirement are connected at once with the read flag set,
			// so onDeviceProcessorFound runs the full read.
			if (!deviceWillRequireBonding) {
				// retrieve device settings and just connect!
				deviceWillBeRead = true;
				mBleController.connect(mSelectedDevice.getBluetoothDevice());
			} else {
				// An existing bond is enough: no pairing mode is needed, only a read after
				// connecting.
				if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					// the device is already bonded!
					clearStateVariables(false);
					deviceWillBeRead = true;
					mBleController.connect(mBluetoothDevice);
				} else {
					deviceWillBeBonded = true;
					clearStateVariables(false);
					deviceWillBeBonded = true; // because the function above sets it to false unconditionally
					// the device requires bonding, but is it in bonding mode?
					mDeviceCommandResult.deviceRequiresPairingMode(mBluetoothDevice);
					startBleScannerAndWaitForDevice(deviceId, false, true, (bluetoothDevice, advPduList) -> {
						mDeviceCommandResult.deviceConnecting(bluetoothDevice);
						mBleController.connect(bluetoothDevice);
					});
				}
			}
		} else if (!deviceId.isEmpty()) {
			Utils.logData("mSelectedDevice is NULL, connecting to " + deviceId);
			mBleController.connect(deviceId);
		} else if (deviceCommandResult != null) {
			deviceCommandResult.deviceFailedToConnect("deviceNotFound");
		}
	}

	/**
	 * Works only on a live link to the selected device whose address equals deviceId; the new
	 * passkey is the library's default passkey for that address.
	 */
	public void decryptDevice(String deviceId, DeviceCommandResult deviceCommandResult) {
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mSelectedDevice.getAddress().equalsIgnoreCase(deviceId) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				mDeviceCommandResult = deviceCommandResult;
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				clearStateVariables(false);
				deviceWillBeDecrypted = true;
				// The default passkey is zero-padded to six digits, e.g. 4521 becomes "004521",
				// the form that Integer.parseInt reads back in onDeviceProcessorFound.
				passwordToEncryptDeviceWith = String.format(Locale.ENGLISH, "%06d", ShellyBleDevice.getDefaultPassKey(BleUtils.hexStringToByteArray(mSelectedDevice.getAddressSanitised())));
				onDeviceProcessorFound(mDeviceProcessor, mSelectedDevice.getBluetoothDevice());
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			mBleController.disconnect();
		} else if (deviceCommandResult != null) {
			deviceCommandResult.deviceFailedToConnect("deviceLost");
		}
	}

	/**
	 * Same reuse rule as decryptDevice; the flags are cleared before the encrypt flag and the
	 * password are set, so no older job runs alongside.
	 */
	public void encryptDevice(String deviceId, String password, DeviceCommandResult deviceCommandResult) {
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mSelectedDevice.getAddress().equalsIgnoreCase(deviceId) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				clearStateVariables(false);
				mDeviceCommandResult = deviceCommandResult;
				deviceWillBeEncrypted = true;
				passwordToEncryptDeviceWith = password;
				onDeviceProcessorFound(mDeviceProcessor, mSelectedDevice.getBluetoothDevice());
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			mBleController.disconnect();
		} else if (deviceCommandResult != null) {
			deviceCommandResult.deviceFailedToConnect("deviceLost");
		}
	}

	/**
	 * Stores the OTA address first, because later steps reconnect to it; unlike encrypt and
	 * decrypt, the live link is compared with deviceId directly.
	 */
	public void updateDevice(String deviceId, DeviceCommandResult deviceCommandResult) {
		devicePerformingOtaUpdateOn = deviceId;
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(deviceId) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				mDeviceCommandResult = deviceCommandResult;
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				doBeginBleOTAUpdate();
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			clearStateVariables(false);
			mBleController.disconnect();
		} else if (deviceCommandResult != null) {
			deviceCommandResult.deviceFailedToConnect("deviceLost");
		}
	}

	/**
	 * The reset runs in onDeviceProcessorFound only when a result callback and a selected device
	 * exist, and only after the higher-priority jobs there; a generation "2" device matches an
	 * earlier branch and is not reset.
	 */
	public void factoryResetDevice(String deviceId) {
		deviceWillBeFactoryReset = true;
		mBleController.connect(deviceId);
	}

	/**
	 * Keeps the screen on, then either toggles the buzzer at once on a live ShellyBleDevice link
	 * to the same address, or records the locate direction and connects; failed connects are
	 * retried in onConnectTimeout and onDisconnected.
	 */
	public void locateDevice(String deviceId, boolean locateMe, DeviceCommandResult deviceCommandResult) {
		mActivity.keepScreenOn(true);
		if (mBleController.isConnected() && mBleController.getBleService().getBluetoothDevice().getAddress().equalsIgnoreCase(deviceId) && mDeviceProcessor instanceof ShellyBleDevice) {
			Utils.logData("ALREADY CONNECTED TO " + deviceId + ".. TURNING BUZZER " + (locateMe ? "ON" : "OFF"));
			mDeviceProcessor.setFindMeFunction(locateMe);
		} else {
			// otherwise, connect to the device as no other device is connected right now:
			deviceWillBeLocated = locateMe;
			deviceWillBeDislocated = !locateMe;
			locatingDeviceAddress = deviceId;
			mDeviceCommandResult = deviceCommandResult;
			mBleController.connect(deviceId);
		}
	}

	public boolean hasBluetoothAdapter() {
		return mBleController.hasBluetoothAdapter();
	}

	public boolean isBluetoothEnabled() {
		// Checks for the adapter first, so isBluetoothEnabled is never asked of a phone without
		// one.
		return mBleController.hasBluetoothAdapter() && mBleController.isBluetoothEnabled();
	}

	/**
	 * retry is recorded so onBluetoothTurnedOn can replay the activity's last command once the
	 * user turns Bluetooth on.
	 */
	public void enableBtAdapter(ActivityResultLauncher<Boolean> activityResultLauncher, boolean retry) {
		if (mBleController.hasBluetoothAdapter()) {
			repeatLastCommand = retry;
			mBleController.enableBtAdapter(activityResultLauncher);
		} else {
			mActivity.reportBleControlError("cantConnectToBluetooth");
		}
	}

	/**
	 * Reuses a live link to deviceId; when nothing is connected it sets exactly one of the two
	 * beacon flags and connects, and onDeviceProcessorFound applies it.
	 */
	public void setPeriodicBeaconEnabled(String deviceId, boolean enable, DeviceCommandResult deviceCommandResult) {
		mDeviceCommandResult = deviceCommandResult;
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(deviceId) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				mDeviceProcessor.setDeviceBeaconEnabled(enable);
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			// Here only the other device is dropped; the beacon job is not recorded.
			clearStateVariables(false);
			mBleController.disconnect();
		} else {
			// otherwise, connect to the device as no other device is connected right now:
			clearStateVariables(false);
			deviceWillHaveBeaconDisabled = !enable;
			deviceWillHaveBeaconEnabled = enable;
			mBleController.connect(deviceId);
		}
	}

	/**
	 * Same pattern as setPeriodicBeaconEnabled, with the buzzer flags.
	 */
	public void setBuzzerEnabled(String deviceId, boolean enable, DeviceCommandResult deviceCommandResult) {
		mDeviceCommandResult = deviceCommandResult;
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(deviceId) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				mDeviceProcessor.setDeviceBuzzerEnabled(enable);
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			clearStateVariables(false);
			mBleController.disconnect();
		} else {
			// otherwise, connect to the device as no other device is connected right now:
			clearStateVariables(false);
			deviceWillHaveBuzzerDisabled = !enable;
			deviceWillHaveBuzzerEnabled = enable;
			mBleController.connect(deviceId);
		}
	}

	/**
	 * Only acts on a live link to the selected device (compared with mSelectedDevice, not
	 * deviceId); when it cannot, the result callback gets deviceLost, as it has no pending flag to
	 * apply later.
	 */
	public void setMotionLedEnabled(String deviceId, boolean enable, DeviceCommandResult deviceCommandResult) {
		mDeviceCommandResult = deviceCommandResult;
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				mDeviceProcessor.setMotionLedEnabled(enable);
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			clearStateVariables(false);
			mBleController.disconnect();
		}
		mDeviceCommandResult.deviceFailedToConnect("deviceLost");
	}

	/**
	 * Same reuse-or-report-lost pattern as setMotionLedEnabled, for the blind time in seconds.
	 */
	public void setMotionBlindTime(String deviceId, short seconds, DeviceCommandResult deviceCommandResult) {
		mDeviceCommandResult = deviceCommandResult;
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				mDeviceProcessor.setMotionBlindTime(seconds);
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			clearStateVariables(false);
			mBleController.disconnect();
		}
		mDeviceCommandResult.deviceFailedToConnect("deviceLost");
	}

	/**
	 * Same reuse-or-report-lost pattern as setMotionLedEnabled, for the sensitivity value.
	 */
	public void setMotionSensitivity(String deviceId, short value, DeviceCommandResult deviceCommandResult) {
		mDeviceCommandResult = deviceCommandResult;
		if (mSelectedDevice != null && mBleController.isConnected()) {
			if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
				// reuse the already connected device!! :+1:
				debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				mDeviceProcessor.setMotionSensitivity(value);
				return;
			}
			// if we get here, it means we're connected to a different device -- don't we? :-)
			debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
			clearStateVariables(false);
			mBleController.disconnect();
		}
		mDeviceCommandResult.deviceFailedToConnect("deviceLost");
	}

	public void stopBleScanner() {
		// Stops only a scan that is running, so it can be called whenever a scan might exist.
		if (mBleController != null && mBleController.isScanningLE()) {
			mBleController.scanLeDevice(false);
		}
	}

	/**
	 * Fetches "<model>.txt" from the firmware repository; the trimmed body goes to pingPong, and
	 * any request error gives an empty string, which callers read as no newer firmware.
	 */
	private void getLastFirmwareVersion(String model, ShellyGattRpcDevice.StringPingPong pingPong) {
		String releaseInfoFile = firmwareRepository + model + ".txt";
		MyVolley.requestPlainText(releaseInfoFile, response -> pingPong.pong(response.trim()), error -> pingPong.pong(""));
	}

	/**
	 * Handles the user's answer to an offered update; declining continues the normal read with the
	 * encryption-key step.
	 */
	public void otaUpdateResponse(boolean update) {
		if (mBluetoothDevice != null && mBleController.isConnected()) {
			if (update) {
				devicePerformingOtaUpdateOn = mBluetoothDevice.getAddress();
				clearStateVariables(false);
				deviceWillBeOtaUpdated = true;
				ignoreDisconnects++; // the device disconnects once the update has begun; taken back below if it does not begin
				if (mDeviceProcessor.beginOTAUpdate()) {
					debug("Will wait for device " + mDeviceProcessor.getBootloaderMacAddressAsString());
					// The update makes the device come back under its bootloader address, so the
					// scan waits for that address before reconnecting.
					startBleScannerAndWaitForDevice(mDeviceProcessor.getBootloaderMacAddressAsString(), false, false, (bluetoothDevice, advPduList) -> {
						debug("OTA DEVICE IS HERE!!");
						mDeviceProcessor.cleanup();
						mBleController.connect(bluetoothDevice);
					});
				} else {
					ignoreDisconnects--;
				}
			} else {
				deviceWillBeOtaUpdated = false;
				mDeviceProcessor.readDeviceEncryptionKey();
			}
		}
	}

	//// BLECONTROLLER.STATELISTENER METHODS START HERE

	@Override
	public void onBleServiceInitialised() {

	}

	@Override
	public void onBluetoothTurnedOn() {
		// One-shot: the flag is cleared before the replay so a second power-on event does not send
		// the command again.
		if (repeatLastCommand) {
			repeatLastCommand = false;
			mActivity.sendCommandToBluetoothDevice();
		}
	}

	@Override
	public void onBluetoothTurningOn() {

	}

	@Override
	public void onBluetoothTurnedOff() {

	}

	@Override
	public void onBluetoothTurningOff() {

	}

	@Override
	public void onBluetoothNotAvailable() {
		mActivity.reportBleControlError("phoneBluetoothDisabled");
	}

	@Override
	public void onBluetoothEnableNotAllowed() {

	}

	/**
	 * Starts the update only when the bootloader address is a full colon-separated MAC: six
	 * two-digit pairs plus five colons give 17 characters.
	 */
	private void doBeginBleOTAUpdate() {
		if (mDeviceProcessor != null) {
			String address = mDeviceProcessor.getBootloaderMacAddressAsString();
			if (address.length() == 17) {
				ignoreDisconnects++; // the device disconnects once the update has begun; taken back below if it does not begin
				if (mDeviceProcessor.beginOTAUpdate()) {
					debug("Will scan and wait for device " + address);
					// Callers set devicePerformingOtaUpdateOn first (updateDevice and
					// deviceFirmwareVersionDetermined do), because onDisconnected reconnects to it
					// once the update ends.
					startBleScannerAndWaitForDevice(address, false, false, (bluetoothDevice, advPduList) -> {
						debug("OTA DEVICE IS HERE!!");
						// turn off message ASAP
						Utils.hideMessageDialog();
						mDeviceProcessor.cleanup();
						mBleController.connect(bluetoothDevice);
						// The flags are cleared after connect is called and the OTA flag set
						// again, so the later disconnect is handled as an OTA one.
						clearStateVariables(false);
						deviceWillBeOtaUpdated = true;
					});
				} else {
					ignoreDisconnects--;
				}
			} else {
				Utils.logData("WRONG BOOTLOADER ADDRESS: " + address + "!!");
			}
		}
	}

	@Override
	public void onBondStateChanged(BluetoothDevice bluetoothDevice, int previousBondState, int newBondState) {
		// A new bond always leads to a read: the read runs at once on a live processor, otherwise
		// after reconnecting.
		if (newBondState == BluetoothDevice.BOND_BONDED) {
			if (mDeviceCommandResult != null) {
				mDeviceCommandResult.deviceBonded(bluetoothDevice);
			}
			clearStateVariables(false);
			deviceWillBeRead = true;
			if (mDeviceProcessor != null && mBleController.isConnected()) {
				if (mDeviceCommandResult != null) {
					mDeviceCommandResult.readingDevice(bluetoothDevice);
				}
				mDeviceProcessor.doYourMagic(mBluetoothDevice);
			} else {
				mBleController.connect(bluetoothDevice);
			}
		} else if (deviceWillBeBonded && newBondState == BluetoothDevice.BOND_NONE) {
			mDeviceCommandResult.deviceBondingFailed(bluetoothDevice);
			ignoreDisconnects++;
			clearStateVariables(true);
			stopBleScanner();
		}
	}

	@Override
	public void onFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {

	}

	@Override
	public void onFoundDevice(DiscoveredBleDevice device) {
		// The nanoTime tag groups the log lines of a single advert.
		String logPrefix = String.valueOf(System.nanoTime());
		String logPrefixB = "[" + logPrefix + "] ";
		// The record under key -1 holds the manufacturer data parsed into flags such as
		// inPairingMode; the record under 22 is read for sensor readings below.
		BleUtils.AdRecord ad255 = device.getAdvPduList().get(-1);
		BleUtils.AdRecord ad22 = device.getAdvPduList().get(22);
		JSONObject mfdFlags = new JSONObject();
		if (ad255 != null) {
			mfdFlags = Utils.parseBleMfdFlags(ad255.getDataBytes());
		}
		// Only the awaited address with a listener still set is handled here; every other advert
		// falls to the discovered-devices branch.
		if (mBleScanAndWaitForDeviceListener != null && device.getAddress().equalsIgnoreCase(deviceIdToWaitFor)) {
			if (mDeviceProcessor != null) {
				mDeviceProcessor.withAdvPduList(device.getAdvPduList());
			}
			// An advert without pairing mode is skipped while it is required, but its sensor data
			// is still read to detect a held button.
			if (deviceWeAreWaitingForMustBeInPairingMode && !mfdFlags.optBoolean("inPairingMode")) {
				if (!ShellyBleDevice.sensorDataLoaded()) {
					ShellyBleDevice.loadSensorData(DeviceDataTranslator.getTranslationObjectForDevice("bleSensorReadings"));
				}
				debug(logPrefixB + "Device expected but it's not in pairing mode and that is required. Skipping..");
				debug(logPrefixB + "Its ad22 is " + (ad22 != null ? Utils.byteArrayToHex(ad22.getDataBytes()) : "NULL"));
				// The first three bytes of record 22 are skipped; e.g. a 7-byte record passes its
				// last 4 bytes to parseSensorReadings.
				if (ad22 != null && ad22.getDataBytes() != null && ad22.getDataBytes().length >= 3) {
					int sensorByteCount = ad22.getDataBytes().length - 3;
					byte[] bytes = new byte[sensorByteCount];
					System.arraycopy(ad22.getDataBytes(), 3, bytes, 0, sensorByteCount);
					JSONObject sensorData = ShellyBleDevice.parseSensorReadings(bytes);
					JsonHelper.logJson(sensorData, "READINGS:");
					// A held button is reported so the UI can react while the device is not yet in
					// pairing mode.
					if (sensorData.optString("button").equalsIgnoreCase("button_hold")) {
						if (mDeviceCommandResult != null) {
							mDeviceCommandResult.deviceButtonBeingHeld(device.getBluetoothDevice());
						}
					}
				}
				return;
			}
			// we found such device, stop the scan and assign it to mSelectedDevice or process it right away
			debug(logPrefixB + "We were waiting for this device: " + device.getAddress() + " (" + device.getName() + ")");
			deviceWeAreWaitingForMustBeInPairingMode = false;
			if (mSelectedDevice != null && mSelectedDevice.getAddress().equals(device.getAddress())) {
				mSelectedDevice.setAdvPduList(device.getAdvPduList());
			}
			Utils.stopVibrator(mActivity);
			// Model 0 or an empty table leaves model, generation and name unchanged.
			if (device.getModelInt() > 0 && modelIdentifiers.length() > 0) {
				JSONObject modelData = JsonHelper.nonNull(modelIdentifiers.optJSONObject(String.valueOf(device.getModelInt())));
				if (modelData.has("model")) {
					device.setModel(modelData.optString("model"));
					JSONObject deviceData = JsonHelper.nonNull(DeviceDataTranslator.getTranslationObjectForDevice(modelData.optString("model")));
					if (deviceData.has("gen")) {
						device.setGeneration(deviceData.optString("gen"));
					}
					if (deviceData.has("friendly_name")) {
						// build the device name from its friendly name and MAC address
						String friendlyName = deviceData.optString("friendly_name", device.getName()).replaceAll(" ", "");
						// A friendly name "Door Sensor" becomes "DoorSensor", gets the fixed
						// prefix unless it already starts with it, then "-" and the lower-case MAC
						// without colons, e.g. "00000000010a".
						device.setName((friendlyName.startsWith("Shelly") ? "" : "Shelly") + friendlyName + "-" + device.getMacAddress().replaceAll(":", "").toLowerCase());
					}
					Utils.logData(logPrefixB + "Device " + device.getName() + "'s model determined as " + device.getModel() + " and GEN:" + device.getGeneration());
				}
				if ("GBLE".equals(device.getGeneration())) {
					// The MAC is read as one hexadecimal number and written in decimal:
					// 00:00:00:00:01:0A gives "00000000010A", i.e. 266, so the ID becomes "XB266".
					device.setDeviceID("XB" + Long.parseLong(device.getMacAddress().replaceAll(":", "").toUpperCase(), 16));
					Utils.logData(logPrefixB + "---------- " + device.getAddress() + " DEVICE ID IS NOW " + device.getDeviceID() + " -------------- ");
				}
			}
			// The scan stops and the awaited address is cleared before the listener runs, so the
			// listener can connect without scan traffic.
			mBleController.scanLeDevice(false);
			deviceIdToWaitFor = "";
			mSelectedDevice = device;
			mBleScanAndWaitForDeviceListener.onDeviceFound(device.getBluetoothDevice(), device.getAdvPduList());
			Utils.logData(logPrefixB + device.getAddress() + ", CLEARING mBleScanAndWaitForDeviceListener!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			mBleScanAndWaitForDeviceListener = null;
		} else {
			// otherwise update or add the device to the discovered devices
			if (mSelectedDevice != null && mSelectedDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
				mSelectedDevice.updateAdvPduList(device.getAdvPduList());
			}
			if (discoveredDevices.containsKey(device.getAddress())) {
				discoveredDevices.get(device.getAddress()).updateAdvPduList(device.getAdvPduList());
			} else {
				discoveredDevices.put(device.getAddress(), device);
			}
		}
	}

	@Override
	public void onScanStartFailed(String errorMessage) {

	}

	@Override
	public void onScanStart() {
		debug("BLE scanner is now ACTIVE");
		// Each scan starts from an empty discovered set; the 240000 ms limit is 4 minutes.
		discoveredDevices.clear();
		enqueueScanTimeout(4 * 60 * 1000); // so we can cancel the scanner in 240000 ms:
	}

	@Override
	public void onScanStop() {
		// Stopping the scan also cancels the scan timeout, so a stopped scan cannot later report
		// scanTimeout.
		mActivity.mHandler.removeCallbacks(cancelScanRunnable);
		enqueueScanTimeout(0);
		debug("BLE scanner is now INACTIVE D:" + deviceIdToWaitFor.length());
	}

	@Override
	public void onConnected(BluetoothDevice device) {
		// A null device is ignored, leaving mBluetoothDevice as before.
		if (device == null) {
			return;
		}
		debug("CONNECTED TO " + device.getAddress() + " (read:" + deviceWillBeRead + ",bond:" + deviceWillBeBonded + ",enc:" + deviceWillBeEncrypted + ",loc:" + deviceWillBeLocated + ",dlo:" + deviceWillBeDislocated + ",ota:" + deviceWillBeOtaUpdated + ")");
		// Later callbacks and reports all use this field as the current device.
		mBluetoothDevice = device;
		mActivity.keepScreenOn(true);
		if (mDeviceCommandResult != null) {
			mDeviceCommandResult.deviceConnected(device);
		}
	}

	@Override
	public void onConnectTimeout(BluetoothDevice device) {
		// Timeouts retry rather than fail: locate jobs reconnect by address, a ShellyBleDevice
		// processor waits for the device to advertise again (asking the user to press its button),
		// and anything else is reported as disconnected.
		if (device == null) {
			return;
		}
		debug("CONNECT TIMEOUT TO " + device.getAddress());
		if (mDeviceCommandResult != null) {
			if (deviceWillBeLocated || deviceWillBeDislocated) {
				deviceLocateRetries++;
				Utils.logData("We are (dis)locating device " + locatingDeviceAddress + ". Retry #" + deviceLocateRetries);
				mBleController.connect(locatingDeviceAddress);
				return;
			}
			if (mDeviceProcessor instanceof ShellyBleDevice) {
				// wait for the device to show up again and retry:
				startBleScannerAndWaitForDevice(device.getAddress(), true, false, (bluetoothDevice, advPduList) -> {
					mSelectedDevice.setAdvPduList(advPduList);
					mBleController.connect(bluetoothDevice);
				});
			} else {
				mDeviceCommandResult.deviceDisconnected(device);
			}
		} else {
			// this would require completely resetting the system:
			clearStateVariables(true);
		}
	}

	/**
	 * Handles disconnects by the first matching job in order: swallowed count, locate, read,
	 * encrypt or decrypt, bond, OTA, plain disconnect; branches that return keep the state for the
	 * next connection.
	 */
	@Override
	public void onDisconnected(int status) {
		debug("BLE_DISCONNECT(read:" + deviceWillBeRead + ",bond:" + deviceWillBeBonded + ",enc:" + deviceWillBeEncrypted + ",loc:" + deviceWillBeLocated + ",dlo:" + deviceWillBeDislocated + ",ota:" + deviceWillBeOtaUpdated + ")");
		// Disconnects announced by ignoreDisconnects++ elsewhere end here without touching the
		// flags.
		if (ignoreDisconnects > 0) {
			ignoreDisconnects--;
			debug("Ignoring this disconnect. " + ignoreDisconnects + " remaining..");
			return;
		}
		if (mDeviceCommandResult != null) {
			if (deviceWillBeLocated || deviceWillBeDislocated) {
				deviceLocateRetries++;
				Utils.logData("We are (dis)locating device " + locatingDeviceAddress + ". Retry #" + deviceLocateRetries);
				mBleController.connect(locatingDeviceAddress);
				return;
			}
			// A bonded device is awaited and reconnected for the read; an unbonded one gets a
			// pairing-mode request and then falls through to the full cleanup.
			if (deviceWillBeRead) {
				// client requested retrieving the device status
				if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					// device is already bonded, reconnect without asking for the pairing mode:
					startBleScannerAndWaitForDevice(mBluetoothDevice.getAddress(), true, false, (bluetoothDevice, advPduList) -> {
						if (mDeviceProcessor != null) {
							mDeviceProcessor.withAdvPduList(advPduList);
						}
						debug("DEVICE FOUND!!!: " + bluetoothDevice.getName() + ", PDU: " + advPduList);
						mBleController.connect(mBluetoothDevice);
					});
					return;
				} else {
					// device is not bonded, so tell the frontend that we need pairing:
					mDeviceCommandResult.deviceRequiresPairingMode(mBluetoothDevice);
				}
			} else if (deviceWillBeEncrypted || deviceWillBeDecrypted) {
				// Only the disconnect after a completed passkey change reconnects; one during the
				// change falls through to the cleanup.
				if (deviceWasJustEncrypted || deviceWasJustDecrypted) {
					// reconnect to the device after a short delay:
					Utils.logData("Device was just " + (deviceWasJustEncrypted ? "encrypted" : "decrypted") + ". Ignoring this disconnect..");
					clearStateVariables(false);
					deviceWillBeRead = true;
					// After 3000 ms the flags are cleared and the read flag set again, so anything
					// recorded meanwhile does not change what the reconnect does.
					mActivity.mHandler.postDelayed(() -> {
						clearStateVariables(false);
						deviceWillBeRead = true;
						if (mDeviceCommandResult != null) {
							mDeviceCommandResult.deviceConnecting(mBluetoothDevice);
						}
						mBleController.connect(mBluetoothDevice);
					}, 3000);
					return;
				}
			} else if (deviceWillBeBonded) { // bonding fails so:
				debug("Device " + mBluetoothDevice.getAddress() + " requires bonding but is not in bonding mode. Telling to the frontend and waiting for device...");
				mDeviceCommandResult.deviceRequiresPairingMode(mBluetoothDevice);
				startBleScannerAndWaitForDevice(mBluetoothDevice.getAddress(), false, true, (bluetoothDevice, advPduList) -> {
					debug("DEVICE FOUND!!!: " + bluetoothDevice.getName() + ", PDU: " + advPduList);
					if (mDeviceCommandResult != null) {
						mDeviceCommandResult.deviceConnecting(mBluetoothDevice);
					}
					mBleController.connect(bluetoothDevice);
				});
				return;
			} else if (deviceWillBeOtaUpdated) {
				// the scanner will now be stopped, wait for the new device to come up again!
				startBleScannerAndWaitForDevice(devicePerformingOtaUpdateOn, false, false, (bluetoothDevice, advPduList) -> {
					mSelectedDevice.updateAdvPduList(advPduList);
					clearStateVariables(false);
					deviceWillBeRead = true;
					if (mDeviceProcessor != null) {
						mDeviceProcessor.cleanup();
					}
					mDeviceProcessor = null;
					mBleController.connect(devicePerformingOtaUpdateOn);
				});
				return;
			} else {
				mDeviceCommandResult.deviceDisconnected(mBluetoothDevice);
			}
		}
		// everything is finished by default
		// at the end of it all, release all variables activity-wide:
		clearStateVariables(true);
		if (mDeviceProcessor != null) {
			mDeviceProcessor.cleanup();
		}
		mActivity.keepScreenOn(false);
	}

	@Override
	public void onNoServicesAvailable() {
		// A device with generation "GBLE" and no services is awaited again. Pairing mode is
		// required only if bonding was pending, and the device is then connected again with the
		// pending job kept.
		if (mSelectedDevice != null && mSelectedDevice.getGeneration().equals("GBLE")) {
			// The disconnect below is expected, so it is swallowed instead of running the
			// onDisconnected job logic.
			ignoreDisconnects++;
			mBleController.disconnect();
			startBleScannerAndWaitForDevice(mSelectedDevice.getAddress(), true, deviceWillBeBonded, (bluetoothDevice, advPduList) -> {
				mSelectedDevice.updateAdvPduList(advPduList);
				mBleController.connect(bluetoothDevice);
			});
			return;
		}
		if (mDeviceCommandResult != null && mSelectedDevice != null) {
			mDeviceCommandResult.deviceDidNotReportShellyServices(mSelectedDevice.getBluetoothDevice());
		}
		// disconnect() already ends in cancelEverything, so the partial clear after it only resets
		// the flags once more.
		disconnect();
		clearStateVariables(false);
	}

	@Override
	public void onServicesDiscovered() {

	}

	@Override
	public void onMtuChanged(int mtu) {

	}

	/**
	 * Dispatches the pending job once a connected device has a processor; the first matching flag
	 * in the chain decides what runs.
	 */
	@Override
	public void onDeviceProcessorFound(ShellyGattRpcDevice deviceProcessor, BluetoothDevice bluetoothDevice) {
		debug("A device processor was found for " + bluetoothDevice.getAddress() + ": " + deviceProcessor.getClass().getSimpleName());
		// Swallows the reconnection announced by ignoreNextReconnectionWithDevice, without even
		// storing the new processor.
		if (ignoreConnects > 0) {
			debug("Ignoring..");
			ignoreConnects--;
			return;
		}
		debug("READ:" + deviceWillBeRead + ", ENC:" + deviceWillBeEncrypted + ", BOND:" + deviceWillBeBonded + ", BCE:" + deviceWillHaveBeaconEnabled + ", BCD:" + deviceWillHaveBeaconDisabled + ", BZE:" + deviceWillHaveBuzzerEnabled + ", BZD:" + deviceWillHaveBuzzerDisabled + ", LOC:" + deviceWillBeLocated + ", DLO:" + deviceWillBeDislocated + ", RESULT:" + mDeviceCommandResult + ", DEVICE:" + mSelectedDevice);
		mDeviceProcessor = deviceProcessor;
		// Without a result callback or a selected device only a locate job can run; it is
		// configured without model, passkey or advertising data.
		if (mDeviceCommandResult == null || mSelectedDevice == null) {
			if (deviceWillBeLocated || deviceWillBeDislocated) {
				deviceProcessor.withContext(mActivity.getApplicationContext()).withBleController(mBleController).withCallback(mDeviceCallback).setFindMeFunction(deviceWillBeLocated && !deviceWillBeDislocated);
			}
			return;
		}
		// The processor gets the selected device's model, default passkey and last advertising
		// data before any job starts.
		deviceProcessor.withModel(mSelectedDevice.getModel()).withContext(mActivity.getApplicationContext()).withBleController(mBleController).withDefaultPassKey(mSelectedDevice.getDefaultPasskey()).withAdvPduList(mSelectedDevice.getAdvPduList()).withCallback(mDeviceCallback);
		if (deviceWillBeLocated) {
			Utils.logData("DEVICE LOCATED!!");
			mDeviceProcessor.setFindMeFunction(true);
			return;
		} else if (deviceWillBeDislocated) {
			mDeviceProcessor.setFindMeFunction(false);
			return;
		}
		if (deviceWillBeEncrypted) {
			// The general scan is restarted so the device's adverts keep arriving while the
			// passkey changes.
			startLeScan(); // restart the ble scan!
			mDeviceCommandResult.deviceEncrypting(mBluetoothDevice);
			// The passkey string is sent as text and as an int in little-endian byte order, e.g.
			// "004521" is parsed as 4521 first.
			mDeviceProcessor.setNewPasskey(mBluetoothDevice, BleUtils.intToByte(Integer.parseInt(passwordToEncryptDeviceWith), ByteOrder.LITTLE_ENDIAN), passwordToEncryptDeviceWith);
		} else if (deviceWillBeDecrypted) {
			startLeScan(); // restart the ble scan!
			mDeviceCommandResult.deviceDecrypting(mBluetoothDevice);
			mDeviceProcessor.setNewPasskey(mBluetoothDevice, BleUtils.intToByte(Integer.parseInt(passwordToEncryptDeviceWith), ByteOrder.LITTLE_ENDIAN), passwordToEncryptDeviceWith);
		} else if (deviceWillBeBonded) {
			mDeviceCommandResult.deviceBonding(mBluetoothDevice);
			mDeviceProcessor.bondWithDevice(mBluetoothDevice);
		} else if (mSelectedDevice != null && deviceWasJustEncrypted) {
			mDeviceProcessor.readDeviceEncryptionKey();
		} else if (deviceWillHaveBuzzerEnabled || deviceWillHaveBuzzerDisabled) {
			mDeviceProcessor.setDeviceBuzzerEnabled(deviceWillHaveBuzzerEnabled);
		} else if (deviceWillHaveBeaconEnabled || deviceWillHaveBeaconDisabled) {
			// A false return means the write was not started, so the beacon is reported as
			// disabled at once.
			if (!mDeviceProcessor.setDeviceBeaconEnabled(deviceWillHaveBeaconEnabled)) {
				mDeviceCommandResult.deviceBeaconStateChanged(mBluetoothDevice, false);
			}
		} else if (mSelectedDevice != null && mSelectedDevice.getGeneration().equalsIgnoreCase("2")) {
			// nothing to do for generation 2 devices
			Utils.logData("THIS IS SHIT");
		} else if (deviceWillBeFactoryReset) {
			Utils.logData("ASKING mDeviceProcessor (" + mDeviceProcessor.getClass().getSimpleName() + ") to factory reset device..");
			mDeviceProcessor.factoryResetDevice();
		} else {
			// the actual magic:
			if (mDeviceProcessor instanceof ShellyBleDevice) {
				mDeviceCommandResult.readingDevice(mBluetoothDevice);
			}
			mDeviceProcessor.doYourMagic(mBluetoothDevice);
		}
	}

	//// BLEGATTCONTROLLER.statelistener METHODS END HERE

	// for callbacks while interacting with a device
	private final ShellyGattRpcDevice.ShellyGattDeviceCallback mDeviceCallback = new ShellyGattRpcDevice.ShellyGattDeviceCallback() {
		@Override
		public void magicDone(JSONObject deviceData) {
			debug("Magic done on " + mBluetoothDevice.getAddress() + ", ota? " + deviceWillBeOtaUpdated + ", org: " + mBluetoothDevice.getAddress());
			stopBleScanner();
			if (deviceWillBeOtaUpdated) {
				disconnect();
			} else {
				mDeviceCommandResult.deviceReadFinished(deviceData);
			}
		}

		@Override
		public void magicFailed(String message) {
			mDeviceProcessor.cleanup();
		}

		@Override
		public void devicePasskeyChanged() {
			if (deviceWillBeEncrypted) {
				mDeviceCommandResult.deviceEncrypted(mBluetoothDevice, passwordToEncryptDeviceWith);
				mDeviceCommandResult.deviceConnecting(mBluetoothDevice);
				if (mSelectedDevice != null) {
					mSelectedDevice.setAuthEnabled(true);
				}
				deviceWasJustEncrypted = true;
			} else if (deviceWillBeDecrypted) {
				mDeviceCommandResult.deviceDecrypted(mBluetoothDevice);
				mDeviceCommandResult.deviceConnecting(mBluetoothDevice);
				if (mSelectedDevice != null) {
					mSelectedDevice.setAuthEnabled(false);
				}
				deviceWasJustDecrypted = true;
			}
		}

		@Override
		public void deviceSetBuzzerEnabledCompleted(boolean enabled) {
			debug("Device beacon " + (enabled ? "en" : "dis") + "abled");
			mDeviceCommandResult.deviceBuzzerStateChanged(mBluetoothDevice, enabled);
		}

		@Override
		public void deviceSetBeaconEnabledCompleted(boolean enabled) {
			debug("Device beacon " + (enabled ? "en" : "dis") + "abled");
			mDeviceCommandResult.deviceBeaconStateChanged(mBluetoothDevice, enabled);
		}

		@Override
		public boolean deviceFirmwareVersionDetermined(String deviceFirmwareString) {
			getLastFirmwareVersion(mSelectedDevice.getModel(), latestFirmwareInfo -> {
				// Only the first line of the release file counts; a failed fetch yields "" and
				// therefore no update.
				String[] data = latestFirmwareInfo.trim().split("\\n");
				String latestFwVersion = data[0];
				debug("Device FW: " + deviceFirmwareString);
				debug("Latest FW: " + latestFwVersion);
				// The parts after "/" are compared: latest "x/1.2.0" against device "b42/1.1.0"
				// gives "1.2.0" and "1.1.0", so an update exists; a latest line without "/" never
				// offers one.
				String currentCmp = latestFwVersion.contains("/") ? latestFwVersion.split("/", -1)[1] : "";
				String newerCmp = deviceFirmwareString.contains("/") ? deviceFirmwareString.split("/", -1)[1] : "";
				Utils.logData("CMP1: " + currentCmp);
				Utils.logData("CMP2: " + newerCmp);
				boolean hasUpdate = !currentCmp.isEmpty() && !currentCmp.equalsIgnoreCase(newerCmp);
				long bleFwDate = 0;
				if (deviceFirmwareString.contains("/")) {
					// Digits before "/" form a build number: "b42" gives 42, and a parse failure
					// leaves 0, which never forces an update.
					String intValueString = deviceFirmwareString.split("/")[0].replaceAll("\\D", "");
					BleUtils.logData("BLE FW DATE: " + intValueString);
					bleFwDate = 0;
					try {
						bleFwDate = Long.parseLong(intValueString);
					} catch (Exception ignored) {

					}
				}
				JSONObject params = JsonHelper.nonNull(DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel()));
				long minFirmwareDate = params.optLong("minimum_firmware_date");
				Utils.logData("MIN FW: " + minFirmwareDate);
				// With minimum_firmware_date 50 in the model data, build 42 forces the update; a
				// missing entry reads as 0 and never forces one.
				boolean forceUpdate = bleFwDate > 0 && bleFwDate < minFirmwareDate;
				Utils.logData("HAS UPDATE: " + hasUpdate + ", FORCE: " + forceUpdate);
				if (forceUpdate) {
					Utils.logData("FORCING UPDATE!!");
					mDeviceCommandResult.deviceOtaUpdateForced(mSelectedDevice.getAddress(), latestFwVersion);
					devicePerformingOtaUpdateOn = mSelectedDevice.getAddress();
					doBeginBleOTAUpdate();
					return;
				}
				if (hasUpdate) {
					// A newer version is only passed to the processor here; the read still goes on
					// to the encryption key.
					mDeviceProcessor.setLatestFirmwareVersion(latestFwVersion);
				}
				mDeviceProcessor.readDeviceEncryptionKey();
			});
			return false;
		}

		@Override
		public boolean deviceInformationObtained(JSONObject aboutJson) {
			JsonHelper.logJson(aboutJson, mSelectedDevice.getAddress() + " DEVICE INFORMATION:");
			return true;
		}

		@Override
		public void fetchDeviceLastFirmwareVersion(ShellyGattRpcDevice.StringPingPong pingPong) {
			getLastFirmwareVersion(mSelectedDevice.getModel(), pingPong);
		}

		@Override
		public void ignoreNextReconnectionWithDevice(String deviceId) {
			ignoreDisconnects++;
			ignoreConnects++;
		}

		@Override
		public boolean wifiConfigurationChanged() {
			return mDeviceCommandResult.wifiConfigurationChanged(mBluetoothDevice);
		}

		@Override
		public boolean bluetoothConfigurationChanged() {
			return mDeviceCommandResult.bluetoothConfigurationChanged(mBluetoothDevice);
		}

		@Override
		public void showBleLoading(String title, String message) {
			Utils.logData(title + " | " + message);
		}

		@Override
		public void prepareProgressBar(int total, int startAt, String title, String message) {
			otaTotalChunks = total;
			otaCurrentChunk = startAt;
		}

		@Override
		public void updateProgressBar(int chunk, String message) {
			// Reports the current chunk against the total set in prepareProgressBar.
			otaCurrentChunk = chunk;
			mDeviceCommandResult.deviceOtaProgressChanged(mBluetoothDevice, Utils.calculatePercentage(otaCurrentChunk, otaTotalChunks));
		}

		@Override
		public void tokenVerificationFailed() {
			mDeviceCommandResult.deviceFailedToConnect("invalidJWTToken");
		}

		@Override
		public void deviceOtaUpdateCompleted(String version) {
			mDeviceCommandResult.deviceOtaCompleted(mBluetoothDevice);
		}

		@Override
		public void inputDataRequested(int inputCount) {
			mDeviceCommandResult.requestDigestPassword(mBluetoothDevice);
		}

		@Override
		public void inclusionEnded(boolean wasSuccessful, String errorType, JSONObject mFinalDeviceStatus) {
			// Success reuses magicDone, so the OTA check and result reporting are the same as for
			// a plain read.
			if (wasSuccessful) {
				magicDone(mFinalDeviceStatus);
			} else {
				mDeviceCommandResult.deviceFailedToInclude(mSelectedDevice.getBluetoothDevice(), errorType);
			}
		}

		@Override
		public void prepareOtaFile(ShellyGattRpcDevice.DataPingPong dataPingPong) {
			byte[] downloadedData = downloadedOtaFiles.get(mSelectedDevice.getModel());
			if (downloadedData != null && downloadedData.length != 0) {
				debug("OTA for " + mSelectedDevice.getModel() + " already downloaded, " + downloadedData.length + "b..");
				dataPingPong.onDataReceived(downloadedData);
				return;
			}
			String otaUrl = firmwareRepository + mSelectedDevice.getModel() + ".gbl";
			debug("Download OTA from " + otaUrl);
			MyVolley.requestBytes(otaUrl, dataDownloaded -> {
				if (dataDownloaded != null && dataDownloaded.length > 0) {
					downloadedOtaFiles.put(mSelectedDevice.getModel(), dataDownloaded);
					dataPingPong.onDataReceived(dataDownloaded);
				} else {
					dataPingPong.onDataReceived(null);
				}
			}, error -> dataPingPong.onDataReceived(null));
		}

		@Override
		public void prepareOtaFileForBootloader(ShellyGattRpcDevice.DataPingPong dataPingPong) {
			byte[] downloadedData = downloadedBootloaders.get(mSelectedDevice.getModel());
			if (downloadedData != null && downloadedData.length != 0) {
				debug("OTA for " + mSelectedDevice.getModel() + " already downloaded, " + downloadedData.length + "b..");
				dataPingPong.onDataReceived(downloadedData);
				return;
			}
			String otaUrl = firmwareRepository + mSelectedDevice.getModel() + "-bootloader.gbl";
			debug("Download OTA from " + otaUrl);
			MyVolley.requestBytes(otaUrl, dataDownloaded -> {
				if (dataDownloaded != null && dataDownloaded.length > 0) {
					downloadedBootloaders.put(mSelectedDevice.getModel(), dataDownloaded);
					dataPingPong.onDataReceived(dataDownloaded);
				} else {
					dataPingPong.onDataReceived(null);
				}
			}, error -> dataPingPong.onDataReceived(null));
		}

		@Override
		public boolean deviceTimeRead(int deviceTime) {
			// devices supporting unix timestamps get their time rewritten when it is more than an hour off
			JSONObject deviceSpecs = JsonHelper.nonNull(DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel()));
			// Example: device time 1000 and current time 5000 give a delta of 4000 s, above 3600,
			// so the current time is written and false returned; within an hour the default
			// handling runs.
			if (deviceSpecs.optBoolean("supports_unix_timestamp")) {
				int currentTimestamp = (int) (System.currentTimeMillis() / 1000);
				int aHourAsSeconds = 60 * 60;
				int deviceTimeDelta = Math.abs(deviceTime - currentTimestamp);
				if (deviceTimeDelta > aHourAsSeconds) {
					mDeviceProcessor.writeDeviceTime(currentTimestamp);
					return false;
				}
			}
			return ShellyGattRpcDevice.ShellyGattDeviceCallback.super.deviceTimeRead(deviceTime);
		}

		@Override
		public boolean deviceTimeWritten(int deviceTime) {
			// After an encryption the time write is the last step, so the read is reported
			// finished with the processor's current data.
			if (deviceWasJustEncrypted) {
				mDeviceCommandResult.deviceReadFinished(mDeviceProcessor.getDeviceData());
				return false;
			}
			return ShellyGattRpcDevice.ShellyGattDeviceCallback.super.deviceTimeWritten(deviceTime);
		}

		@Override
		public void readingDeviceSettings() {
			mDeviceCommandResult.readingDeviceSettings(mSelectedDevice.getBluetoothDevice());
		}

		@Override
		public void readingDeviceStatus() {
			mDeviceCommandResult.readingDeviceStatus(mSelectedDevice.getBluetoothDevice());
		}

		@Override
		public void locateMeStarted() {
			mDeviceCommandResult.deviceLocated(mBluetoothDevice);
		}

		@Override
		public void locateMeStopped() {
			mDeviceCommandResult.deviceLocateEnded(mBluetoothDevice);
		}

		@Override
		public void deviceMotionSensitivityWritten(short motion_sensitivity) {
			mDeviceCommandResult.deviceMotionSensitivitySet(mBluetoothDevice, motion_sensitivity);
		}

		@Override
		public void deviceMotionBlindTimeWritten(int motion_blind_time) {
			mDeviceCommandResult.deviceMotionBlindTimeSet(mBluetoothDevice, motion_blind_time);
		}

		@Override
		public void deviceMotionLedEnabledWritten(boolean enabled) {
			mDeviceCommandResult.deviceMotionLedEnabled(mBluetoothDevice, enabled);
		}
	};

	private interface OnNewPasskeyListener {
		void onPasskeyProvidedByUser(byte[] passkeyInBytes, String passkeyAsString);

		void onPasskeyCancel();
	}

	public interface OnBleScanCompletedListener {
		void devicesDiscovered(Map<String, DiscoveredBleDevice> mDiscoveredDevices);
	}

	/**
	 * Implemented by the caller of the commands to receive each stage and result; most methods get
	 * the device the step concerns.
	 */
	public interface DeviceCommandResult {
		void requestToPressButton(BluetoothDevice bluetoothDevice);

		boolean wifiConfigurationChanged(BluetoothDevice device);

		boolean bluetoothConfigurationChanged(BluetoothDevice device);

		void requestDigestPassword(BluetoothDevice bluetoothDevice);

		void requestPasskey(BluetoothDevice bluetoothDevice);

		void deviceDidNotReportShellyServices(BluetoothDevice bluetoothDevice);

		void deviceBonding(BluetoothDevice bluetoothDevice);

		void deviceBonded(BluetoothDevice bluetoothDevice);

		void deviceBondingFailed(BluetoothDevice bluetoothDevice);

		void deviceConnecting(BluetoothDevice bluetoothDevice);

		void deviceEncrypting(BluetoothDevice bluetoothDevice);

		void deviceEncrypted(BluetoothDevice bluetoothDevice, String passkey);

		void deviceDecrypting(BluetoothDevice bluetoothDevice);

		void deviceDecrypted(BluetoothDevice bluetoothDevice);

		void deviceConnected(BluetoothDevice bluetoothDevice);

		void deviceDisconnected(BluetoothDevice bluetoothDevice);

		void readingDeviceSettings(BluetoothDevice device);

		void readingDeviceStatus(BluetoothDevice device);

		void readingDevice(BluetoothDevice device);

		void deviceLocateEnded(BluetoothDevice bluetoothDevice);

		void deviceLocated(BluetoothDevice bluetoothDevice);

		void deviceFailedToConnect(String reason);

		void deviceFailedToInclude(BluetoothDevice bluetoothDevice, String reason);

		void deviceRequiresPairingMode(BluetoothDevice bluetoothDevice);

		void deviceReadFinished(JSONObject deviceJson);

		void deviceButtonBeingHeld(BluetoothDevice bluetoothDevice);

		void deviceBeaconStateChanged(BluetoothDevice bluetoothDevice, boolean enabled);

		void deviceBuzzerStateChanged(BluetoothDevice bluetoothDevice, boolean enabled);

		void deviceAdvDataChanged(BluetoothDevice bluetoothDevice, Map<Integer, BleUtils.AdRecord> advPduList);

		void deviceMotionSensitivitySet(BluetoothDevice bluetoothDevice, int value);

		void deviceMotionBlindTimeSet(BluetoothDevice bluetoothDevice, int value);

		void deviceMotionLedEnabled(BluetoothDevice bluetoothDevice, boolean enabled);

		void deviceOtaAvailable(BluetoothDevice bluetoothDevice, String currentVersion, String latestVersion);

		void deviceOtaUpdateForced(String devAddress, String firmwareVersion);

		void deviceOtaCompleted(BluetoothDevice bluetoothDevice);

		void deviceOtaProgressChanged(BluetoothDevice bluetoothDevice, int percentage0100);

	}

	/**
	 * Called once by onFoundDevice when the awaited address advertises, with its advertising
	 * records keyed by record type.
	 */
	public interface BleScanAndWaitForDeviceListener {
		void onDeviceFound(BluetoothDevice bluetoothDevice, Map<Integer, BleUtils.AdRecord> advPduList);
	}
}
