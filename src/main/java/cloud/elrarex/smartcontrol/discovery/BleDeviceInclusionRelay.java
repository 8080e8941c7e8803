/*
 * Runs Bluetooth LE discovery and single-device sessions for a main activity. It scans and lists
 * advertising devices for a listener, then connects to one device and carries out one queued
 * action: read, bond, passkey change, beacon or buzzer toggle, Wi-Fi setup or list, or firmware
 * update. Public request methods set one of the deviceWill… flags and then either reuse the live
 * connection's device processor or call connect. The BleController then calls back into
 * onConnected, onDeviceProcessorFound, onBondStateChanged and onDisconnected, and those read the
 * flags to pick the next step. Results flow out through the IncludeDeviceResult in
 * mConnectToDeviceResult, and the ignoreDisconnects/ignoreConnects counters let planned reconnects
 * pass without the usual failure handling.
 */
package cloud.elrarex.smartcontrol.discovery;

import static cloud.elrarex.smartcontrol.Utils.byteArrayToHex;
import static cloud.elrarex.smartcontrol.Utils.logData;
import static cloud.elrarex.smartcontrol.Utils.stopVibrator;
import static cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator.getTranslationObjectForDevice;
import static cloud.elrarex.smartcontrol.helpers.JsonHelper.logJson;
import static cloud.elrarex.smartcontrol.helpers.JsonHelper.nonNull;
import static java.lang.System.arraycopy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.util.Log;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the BleController's state listener, so every BLE event for the session arrives in the
 * overridden callbacks below. All session state lives in the instance fields, and
 * clearStateVariables resets most of it.
 */
public class BleDeviceInclusionRelay extends AppCompatActivity implements BleController.StateListener {
    /** Where the BLE firmware files (model.txt, model.gbl, model-bootloader.gbl) are fetched from. */
    public static String firmwareRepository = "https://firmware-repo.example/firmware/BLE_DEVICES/";
    /**
     * Devices found in the current scan, keyed by their address string. connectToDevice and
     * encryptDevice look devices up here. Every new scan and every stopBleScanner empties it, so a
     * lookup must happen before the scanner is stopped.
     */
    private final Map<String, DiscoveredBleDevice> mDiscoveredDevices = new HashMap<>();
    private final MainActivity mActivity;
    private final BleController mBleController;
    /**
     * Addresses already reported through deviceDiscovered during this scan, so each address is
     * listed once. It is cleared together with mDiscoveredDevices.
     */
    private final Set<String> ignoredDevices = new HashSet<>();
    /**
     * Firmware image bytes per model name. Only non-empty downloads are stored, so a failed
     * download is retried on the next request. cancelEverything does not clear these caches, so
     * they last as long as the instance.
     */
    private final Map<String, byte[]> downloadedOtaFiles = new HashMap<>();
    private final Map<String, byte[]> downloadedBootloaders = new HashMap<>();
    /**
     * Set by onScanStart and cleared by onScanStop, and also cleared directly when a waited-for
     * device is accepted. New devices are added to the list only while it is true.
     */
    private boolean scannerActive = false;
    /**
     * Set when a scan was requested while the adapter was off. onBluetoothTurnedOn consumes it
     * once to start the deferred scan.
     */
    private boolean startScanWhenBluetoothEnabled = false;
    /**
     * Processor for the current GATT connection, delivered by onDeviceProcessorFound. The request
     * methods call it directly when the live connection's address matches mSelectedDevice. A deep
     * clearStateVariables calls cleanup on it and sets it to null.
     */
    private ShellyGattRpcDevice mDeviceProcessor;
    private IncludeDeviceResult mConnectToDeviceResult;
    private BluetoothDevice mBluetoothDevice;
    /**
     * One-shot callback for scan-and-wait. onFoundDevice calls it for the first matching
     * advertisement and then sets it to null.
     */
    private BleScanAndWaitForDeviceListener mBleScanAndWaitForDeviceListener;
    private DiscoveredBleDevice mSelectedDevice;
    /**
     * Action flags that onDeviceProcessorFound checks in a fixed priority. Passkey change comes
     * first, then bonding, then the read after encryption, then buzzer, then beacon, then factory
     * reset, and a plain read is the default. Request methods call clearStateVariables(false)
     * before setting their own flag, so normally one action is pending at a time.
     */
    private boolean deviceWillBeBonded = false;
    private boolean deviceWillBeRead = false;
    private boolean deviceWillBeEncrypted = false;
    /**
     * Survives a shallow clear and is reset only by a deep clear. After a passkey change, it makes
     * the next disconnect schedule a reconnect, makes the reconnect read the encryption key, and
     * makes deviceTimeWritten finish the read.
     */
    private boolean deviceWasJustEncrypted = false;
    /**
     * deviceWeAreWaitingForMustBeInPairingMode is not reset by clearStateVariables. Only
     * startBleScannerAndWaitForDevice sets it, and onFoundDevice clears it once the device is
     * accepted.
     */
    private boolean deviceWillHaveBeaconEnabled = false,
            deviceWillHaveBeaconDisabled = false,
            deviceWillHaveBuzzerEnabled = false,
            deviceWillHaveBuzzerDisabled = false,
            deviceWillBeOtaUpdated = false,
            deviceWeAreWaitingForMustBeInPairingMode = false, deviceWillBeFactoryReset = false, deviceWillBeAskedForWiFiList = false;
    private OnBleScanDeviceDiscovered onBleScanDeviceDiscovered;
    /**
     * Each positive count swallows exactly one upcoming onDisconnected or onDeviceProcessorFound
     * and is decremented when it does. Example: a value of 2 ignores the next two disconnects and
     * handles the third normally.
     */
    private int ignoreDisconnects = 0, ignoreConnects = 0;
    /**
     * Filled by prepareProgressBar and updateProgressBar. The percentage sent to the listener is
     * computed from these two values.
     */
    private int otaTotalChunks = 0, otaCurrentChunk = 0;
    /**
     * deviceIdToWaitFor is non-empty only while a scan-and-wait is pending. While it is set,
     * onFoundDevice adds no new devices to the list. passwordToEncryptDeviceWith holds the decimal
     * passkey text until the processor is asked to set it.
     */
    private String deviceIdToWaitFor = "", passwordToEncryptDeviceWith = "";
    /**
     * Shared table of model numbers to model data. It is reloaded on each scanBleDevices and
     * looked up with the decimal string of an advertised model number.
     */
    private static JSONObject modelIdentifiers;
    /**
     * Address of the device whose firmware update is running. magicDone uses it to reconnect after
     * the update, since by then the session may have moved to the bootloader address.
     */
    private String devicePerformingOtaUpdateOn = "";

    /**
     * Creates the controller with this object as its listener, then binds the controller's service
     * and registers its receiver against the activity. cancelEverything unregisters and unbinds
     * both, and nothing else in this class binds them again.
     */
    public BleDeviceInclusionRelay(MainActivity activity) {
        mActivity = activity;
        mBleController = new BleController(this, true);
        mBleController.setDebug(true);
        mBleController.bindService(activity);
        mBleController.setLeScanTimeout(0);
        mBleController.registerBtReceiver(activity);
    }


    private final Runnable cancelScanRunnable = this::stopBleScanner;

    /**
     * Clears all filters so that an address filter left from an earlier scan-and-wait does not
     * hide other devices during a general scan.
     */
    private void startLeScan() {
        mBleController.clearScanFilters();
        mBleController.scanLeDevice(true);
    }

    /**
     * Limits the scan to one address and calls unIgnoreDevice for it before scanning. The address
     * is uppercased because Android's ScanFilter.Builder rejects addresses with lowercase hex
     * digits.
     */
    private void startLeScan(String deviceId) {
        mBleController.clearScanFilters();
        mBleController.addScanFilter(
                new ScanFilter.Builder().setDeviceAddress(
                        deviceId.toUpperCase()
                ).build()
        );
        mBleController.unIgnoreDevice(deviceId.toUpperCase());
        mBleController.scanLeDevice(true);
    }

    /**
     * Posted by enqueueScanTimeout. When it fires, it stops the scanner, which also empties the
     * discovered list, and reports "scanTimeout" to the activity.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopBleScanner();
            mActivity.reportBleInclusionError("scanTimeout");
        }
    };

    /**
     * Always removes any pending timeout first, so at most one is queued. A positive delay
     * schedules a new one; zero or a negative value only cancels. Example: onScanStart passes
     * 240000, so the scan ends 4 minutes after the latest scan start unless onScanStop cancels it
     * first.
     */
    private void enqueueScanTimeout(long delay) {
        mActivity.mHandler.removeCallbacks(scanTimeoutRunnable);

        if (delay > 0) {
            debug("BLE SCAN WILL BE CANCELLED IN " + delay + " ms");
            mActivity.mHandler.postDelayed(scanTimeoutRunnable, delay);
        } else {
            debug("BLE SCAN TIMEOUT CLEARED!");
        }
    }

    /**
     * Records the target address, the one-shot listener and whether the advertisement must show
     * pairing mode, then starts an address-filtered scan. onFoundDevice does the matching,
     * comparing addresses without regard to case. The button-press prompt is sent only when a
     * result listener exists, and it names the last connected device object.
     */
    public void startBleScannerAndWaitForDevice(
            String deviceID,
            boolean withButtonPress,
            boolean waitForPairingMode,
            BleScanAndWaitForDeviceListener listener
    ) {

        deviceIdToWaitFor = deviceID;
        mBleScanAndWaitForDeviceListener = listener;
        deviceWeAreWaitingForMustBeInPairingMode = waitForPairingMode;
        Utils.vibrate(mActivity, Constants.vibrator_size_XXS);
        debug("Starting scan and waiting for device " + deviceID);
        startLeScan(deviceID);
        if (withButtonPress && mConnectToDeviceResult != null) {
            mConnectToDeviceResult.requestToPressButton(mBluetoothDevice);
        }
    }

    private void debug(String messageToLog) {
        Utils.logData(messageToLog, Log.DEBUG);
    }

    /**
     * Full teardown: deep state reset, both device maps emptied, any connection dropped, any scan
     * stopped, and the controller's receiver and service released. Exceptions from the unregister
     * or unbind step are swallowed, so the device reference is still cleared and the screen flag
     * still dropped afterwards.
     */
    public void cancelEverything() {
        clearStateVariables(true);
        ignoredDevices.clear();
        mDiscoveredDevices.clear();
        if (mBleController.isConnected()) mBleController.disconnect();
        if (mBleController.isScanningLE()) mBleController.scanLeDevice(false);
        try {
            mBleController.unregisterBtReceiver(mActivity);
            mBleController.unbindService(mActivity);
        } catch (Exception e) {

        }
        mBluetoothDevice = null;
        mActivity.keepScreenOn(false);
        debug(getClass().getSimpleName() + " CLEANED UP!!");
    }

    /**
     * Does nothing without a device or a live connection. It counts one ignored disconnect so the
     * resulting onDisconnected runs no failure handling. During a firmware update the full
     * teardown is skipped, so the update state stays in place for the reconnect.
     */
    public void disconnect() {
        if (mBluetoothDevice == null || !mBleController.isConnected()) return;
        ignoreDisconnects++;
        mBleController.disconnect();
        if (!deviceWillBeOtaUpdated) {
            cancelEverything();
        }
    }

    /**
     * A shallow clear resets only the action flags, the waited-for address and the pending
     * password. A deep clear also cleans up and drops the processor, the result listener and
     * deviceWasJustEncrypted. Neither form touches mSelectedDevice, mBluetoothDevice, the ignore
     * counters, the wait listener or the pairing-mode wait flag.
     */
    public void clearStateVariables(boolean deep) {
        deviceWillBeRead = false;
        deviceWillBeBonded = false;
        deviceWillBeEncrypted = false;
        deviceWillHaveBeaconDisabled = false;
        deviceWillHaveBeaconEnabled = false;
        deviceWillHaveBuzzerDisabled = false;
        deviceWillHaveBuzzerEnabled = false;
        deviceWillBeOtaUpdated = false;
        deviceWillBeFactoryReset = false;
        deviceWillBeAskedForWiFiList = false;
        deviceIdToWaitFor = "";
        passwordToEncryptDeviceWith = "";
        if (deep) {
            if (mDeviceProcessor != null) mDeviceProcessor.cleanup();
            mDeviceProcessor = null;
            mConnectToDeviceResult = null;
            deviceWasJustEncrypted = false;
        }
        Utils.logData("CLEAN UP COMPLETED FROM HERE (FULL:" + deep + ")", Log.DEBUG);
    }

    /**
     * Looks up the selection before calling stopBleScanner, because that call empties the map. It
     * then decides from the model's translation data whether bonding is needed. Finally it either
     * reuses a matching live connection or starts one of three connect flows: direct read, wait
     * for a bonded device, or wait for pairing mode.
     */
    public void connectToDevice(String deviceID, IncludeDeviceResult listener) {
        mConnectToDeviceResult = listener;
        mSelectedDevice = mDiscoveredDevices.get(deviceID);
        stopBleScanner();
        debug("mSelectedDevice is NULL? " + (mSelectedDevice == null));

        final boolean deviceRequiresBonding;

        if (mSelectedDevice != null) {
            debug("mSelectedDevice model: " + mSelectedDevice.getModel());
            // An empty model gives no translation object, so the device is treated as not needing
            // bonding. A missing "bonding_required" key also counts as false.
            JSONObject translationObject = !mSelectedDevice.getModel().isEmpty()
                    ? DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel())
                    : null;
            deviceRequiresBonding = translationObject != null && translationObject.optBoolean("bonding_required");
            Utils.logData("mSelectedDevice requires bonding?" + (deviceRequiresBonding));
        } else {
            deviceRequiresBonding = false;
        }

        // Reuse requires both an address match with the live GATT connection and a stored
        // processor. The reuse path dispatches again with whatever action flags are currently set,
        // so it does not set deviceWillBeRead itself. Any other live connection is dropped before
        // connecting anew.
        if (mSelectedDevice != null && mBleController.isConnected()) {
            if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
                debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                onDeviceProcessorFound(mDeviceProcessor, mSelectedDevice.getBluetoothDevice());
                return;
            } else {
                debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
                mBleController.disconnect();
            }
        }

        if (mSelectedDevice != null) {
            mBluetoothDevice = mSelectedDevice.getBluetoothDevice();
            debug("mBluetoothDevice is already bonded? " + (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED));
            debug("mBluetoothDevice is encrypted? " + mSelectedDevice.isAuthEnabled());

            // Without bonding, the connection starts at once. Setting deviceWillBeRead makes an
            // unexpected disconnect rescan for the device if it is bonded, or ask for pairing mode
            // if it is not.
            if (!deviceRequiresBonding) {
                deviceWillBeRead = true;
                mBleController.connect(mSelectedDevice.getBluetoothDevice());
            } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                clearStateVariables(false);
                deviceWillBeRead = true;
                startBleScannerAndWaitForDevice(deviceID, true, false, (device, advPduList) -> {
                    mConnectToDeviceResult.deviceConnecting(device);
                    mBleController.connect(device);
                });
            } else {
                deviceWillBeBonded = true;
                clearStateVariables(false);
                deviceWillBeBonded = true;
                mConnectToDeviceResult.deviceRequiresPairingMode(mBluetoothDevice);
                startBleScannerAndWaitForDevice(deviceID, false, true, (device, advPduList) -> {
                    mConnectToDeviceResult.deviceConnecting(device);
                    mBleController.connect(device);
                });


            }
        } else {
            // An unknown device is connected by its raw address string. With no selected device,
            // onDeviceProcessorFound only stores the processor and starts no action. An empty id
            // is reported as "deviceNotFound".
            if (!deviceID.isEmpty()) {
                Utils.logData("mSelectedDevice is NULL, connecting to " + deviceID);
                mBleController.connect(deviceID);
            } else if (mConnectToDeviceResult != null) {
                mConnectToDeviceResult.deviceFailedToConnect("deviceNotFound");
            }
        }
    }

    /**
     * The reuse path keeps the previously stored result listener and passes the new password
     * straight to the dispatch. The lookup path stores the listener, and if no connection is live
     * it waits for a button press before connecting, so onDeviceProcessorFound sees
     * deviceWillBeEncrypted and sets the passkey.
     */
    public void encryptDevice(String deviceID, String password, IncludeDeviceResult listener) {
        if (mSelectedDevice != null && mBleController.isConnected()) {
            if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
                debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                clearStateVariables(false);
                deviceWillBeEncrypted = true;
                passwordToEncryptDeviceWith = password;
                onDeviceProcessorFound(mDeviceProcessor, mSelectedDevice.getBluetoothDevice());
                return;
            } else {
                debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
                mBleController.disconnect();
            }
        }
        mSelectedDevice = mDiscoveredDevices.get(deviceID);
        if (mSelectedDevice != null) {
            clearStateVariables(false);
            deviceWillBeEncrypted = true;
            mConnectToDeviceResult = listener;
            passwordToEncryptDeviceWith = password;
            debug("mBleController.isConnected( " + mBleController.isConnected() + " )");
            if (!mBleController.isConnected()) {
                startBleScannerAndWaitForDevice(deviceID, true, false, (foundDevice, pduList) -> mBleController.connect(foundDevice));
            } else if (mDeviceProcessor != null && mDeviceProcessor instanceof ShellyBleDevice) {

                if (mConnectToDeviceResult != null) {
                    mConnectToDeviceResult.deviceEncrypting(mBluetoothDevice);
                }

                // The passkey text is parsed as a decimal int and sent with its least significant
                // byte first. Example: "123456" is 0x1E240, so the bytes begin 40 E2 01. Text that
                // is not a valid int makes Integer.parseInt throw NumberFormatException.
                mDeviceProcessor.setNewPasskey(mBluetoothDevice, BleUtils.intToByte(Integer.parseInt(passwordToEncryptDeviceWith), ByteOrder.LITTLE_ENDIAN), passwordToEncryptDeviceWith);
            }

        } else if (listener != null) {
            listener.deviceFailedToConnect("deviceNotFound");
        }
    }

    /**
     * Proceeds only when a device is selected and the BLE service's connected device has exactly
     * deviceID, compared without regard to case. The SSID, Wi-Fi password and digest password are
     * then set on the processor before doYourMagic starts the setup. Any other state is reported
     * as "deviceLost". If the processor is not a ShellyGattRpcDevice, nothing happens.
     */
    public void includeDeviceIntoWiFi(String deviceID, String ssid, String wifipassword, String ggDigestPassword) {
        Utils.logData("mSelectedDevice is " + (mSelectedDevice != null ? "NOT " : "") + "NULL");
        if (mSelectedDevice != null && mBleController.isConnected()) {
            Utils.logData("We are connected to " + mBleController.getBleService().getBluetoothDevice().getAddress() + " and expecting " + deviceID);
        }
        if (mSelectedDevice != null && mBleController.isConnected() && mBleController.getBleService().getBluetoothDevice().getAddress().equalsIgnoreCase(deviceID)) {
            if (mDeviceProcessor instanceof ShellyGattRpcDevice) {
                mDeviceProcessor.withWiFiSSID(ssid)
                        .withWiFiPassword(wifipassword)
                        .setDeviceDigestPassword(ggDigestPassword)
                        .doYourMagic(mSelectedDevice.getBluetoothDevice());
            }
        } else {
            if (mConnectToDeviceResult != null) {
                mConnectToDeviceResult.deviceFailedToConnect("deviceLost");
            }
        }

    }

    /**
     * When the live connection matches, the beacon command goes straight to the processor.
     * Otherwise one of the two beacon flags is set and a connection is started by address.
     * onDeviceProcessorFound then issues the command, but only if mSelectedDevice is set.
     */
    public void setPeriodicBeaconEnabled(String deviceID, boolean enabled, IncludeDeviceResult listener) {
        mConnectToDeviceResult = listener;
        if (mSelectedDevice != null && mBleController.isConnected()) {
            if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
                debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                mDeviceProcessor.setDeviceBeaconEnabled(enabled);
                return;
            } else {
                debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
                mBleController.disconnect();
            }
        }
        clearStateVariables(false);
        deviceWillHaveBeaconEnabled = enabled;
        deviceWillHaveBeaconDisabled = !enabled;
        mBleController.connect(deviceID);
    }

    /**
     * Same flow as the beacon toggle, but using the buzzer flags and setDeviceBuzzerEnabled. The
     * result comes back through deviceSetBuzzerEnabledCompleted.
     */
    public void setBuzzerEnabled(String deviceID, boolean enabled, IncludeDeviceResult listener) {
        mConnectToDeviceResult = listener;
        if (mSelectedDevice != null && mBleController.isConnected()) {
            if (mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && mDeviceProcessor != null) {
                debug("REUSING CONNECTION TO " + mSelectedDevice.getAddress() + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                mDeviceProcessor.setDeviceBuzzerEnabled(enabled);
                return;
            } else {
                debug("WE ARE CONNECTED TO A DEVICE, BUT IT'S NOT THE DEVICE WE WANT TO CONNECT TO NOW!!!!!!!!!!");
                mBleController.disconnect();
            }
        }
        clearStateVariables(false);
        deviceWillHaveBuzzerEnabled = enabled;
        deviceWillHaveBuzzerDisabled = !enabled;
        mBleController.connect(deviceID);
    }

    /**
     * Requires a live GATT connection to the selected address with a ShellyGattRpcDevice
     * processor; otherwise it reports "deviceLost". The listener must be non-null because it is
     * used on that failure path. The outcome arrives through the bluetoothConfigurationChanged
     * callback.
     */
    public void setBluetoothEnabled(boolean enabled, IncludeDeviceResult listener) {
        if (mSelectedDevice == null ||
                mBleController.getCurrentGattConnection() == null ||
                mBleController.getCurrentGattConnection().getDevice() == null ||
                !mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) ||
                !(mDeviceProcessor instanceof ShellyGattRpcDevice)) {
            listener.deviceFailedToConnect("deviceLost");
            return;
        }

        mConnectToDeviceResult = listener;
        mDeviceProcessor.setBluetoothEnabled(enabled);
    }

    /**
     * Uses the same guard as setBluetoothEnabled before forwarding the access point toggle to the
     * processor.
     */
    public void setAccessPointEnabled(boolean enabled, IncludeDeviceResult listener) {
        if (mSelectedDevice == null ||
                mBleController.getCurrentGattConnection() == null ||
                mBleController.getCurrentGattConnection().getDevice() == null ||
                !mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) ||
                !(mDeviceProcessor instanceof ShellyGattRpcDevice)) {
            listener.deviceFailedToConnect("deviceLost");
            return;
        }

        mConnectToDeviceResult = listener;
        mDeviceProcessor.setAccessPointEnabled(enabled);
    }

    /**
     * Sets the Wi-Fi list flag and starts doYourMagic. deviceReadyForCommands then sends the scan
     * RPC, and deviceRespondedWithData forwards the reply and clears the flag.
     */
    public void scanWiFi(IncludeDeviceResult listener) {
        if (mSelectedDevice == null ||
                mBleController.getCurrentGattConnection() == null ||
                mBleController.getCurrentGattConnection().getDevice() == null ||
                !mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) ||
                !(mDeviceProcessor instanceof ShellyGattRpcDevice)) {
            listener.deviceFailedToConnect("deviceLost");
            return;
        }

        mConnectToDeviceResult = listener;
        clearStateVariables(false);
        deviceWillBeAskedForWiFiList = true;
        mDeviceProcessor.doYourMagic(mSelectedDevice.getBluetoothDevice());
    }

    /**
     * A null listener keeps the previously registered one, which is how onBluetoothTurnedOn
     * resumes a scan. Without an adapter nothing happens. With the adapter off, an enable request
     * is sent and the scan is deferred. Otherwise the model table is reloaded, the lists are
     * emptied and any running scan is restarted.
     */
    public void scanBleDevices(OnBleScanDeviceDiscovered listener) {
        if (listener != null) {
            onBleScanDeviceDiscovered = listener;
        }
        if (mBleController.hasBluetoothAdapter()) {
            if (mBleController.isBluetoothEnabled()) {
                modelIdentifiers = DeviceDataTranslator.getTranslationObjectForDevice("modelIdentifiers");
                mDiscoveredDevices.clear();
                ignoredDevices.clear();
                if (mBleController.isScanningLE()) {
                    mBleController.scanLeDevice(false);
                }
                startLeScan();
            } else {
                startScanWhenBluetoothEnabled = true;
                mBleController.enableBtAdapter(mActivity.mEnableBluetoothRequest);
            }
        }
    }

    /**
     * Besides stopping the scan, this empties the discovered devices and the reported addresses,
     * so any id lookup has to be done before calling it.
     */
    public void stopBleScanner() {
        if (mBleController != null && mBleController.isScanningLE()) {
            mBleController.scanLeDevice(false);
        }
        mDiscoveredDevices.clear();
        ignoredDevices.clear();
    }

    /**
     * Returns a new JSON array made from each discovered device's toJson output. The order follows
     * HashMap iteration and is not fixed.
     */
    public JSONArray getDiscoveredDevices() {
        JSONArray result = new JSONArray();
        for (DiscoveredBleDevice discoveredDevice : mDiscoveredDevices.values()) {
            result.put(discoveredDevice.toJson());
        }
        return result;
    }

    /**
     * Fetches the model's text file from the repository. The trimmed body is handed on, or an
     * empty string on any error, and an empty string makes the update check find no update.
     */
    private void getLastFirmwareVersion(String modelId, ShellyGattRpcDevice.StringPingPong firmwarePong) {
        MyVolley.requestPlainText(firmwareRepository + modelId + ".txt",
                response -> firmwarePong.pong(response.trim()),
                (error) -> firmwarePong.pong("")
        );
    }

    /**
     * Handles the user's answer to deviceOtaAvailable, and is also called directly when an update
     * is forced. On yes, it records the address, sets the update flag and counts one ignored
     * disconnect for the switch, undoing that count if beginOTAUpdate returns false. It then waits
     * for the bootloader address to advertise and connects to it. On no, it continues by reading
     * the encryption key, just as when no update exists.
     */
    public void otaUpdateResponse(boolean updateDevice) {
        if (mBluetoothDevice == null || !mBleController.isConnected()) return;
        if (updateDevice) {
            devicePerformingOtaUpdateOn = mBluetoothDevice.getAddress();
            clearStateVariables(false);
            deviceWillBeOtaUpdated = true;
            ignoreDisconnects++;
            if (mDeviceProcessor.beginOTAUpdate()) {
                debug("Will wait for device " + mDeviceProcessor.getBootloaderMacAddressAsString());
                startBleScannerAndWaitForDevice(mDeviceProcessor.getBootloaderMacAddressAsString(), false, false, (device, advPduList) -> {
                    debug("OTA DEVICE IS HERE!!");
                    mDeviceProcessor.cleanup();
                    mBleController.connect(device);
                });
            } else {
                ignoreDisconnects--;
            }
        } else {
            deviceWillBeOtaUpdated = false;
            mDeviceProcessor.readDeviceEncryptionKey();
        }
    }

    @Override
    public void onServicesDiscovered() {

    }

    @Override
    public void onBluetoothNotAvailable() {

    }

    @Override
    public void onBluetoothTurnedOn() {
        // The flag is cleared before scanning so that one adapter-on event starts at most one
        // deferred scan. Passing null keeps the listener given to the original request.
        if (startScanWhenBluetoothEnabled) {
            startScanWhenBluetoothEnabled = false;
            scanBleDevices(null);
        }
    }

    @Override
    public void onBluetoothTurningOn() {

    }

    @Override
    public void onBluetoothTurningOff() {

    }

    @Override
    public void onBluetoothEnableNotAllowed() {

    }

    @Override
    public void onBluetoothTurnedOff() {

    }

    @Override
    public void onBleServiceInitialised() {

    }

    @Override
    public void onFoundDevice(BluetoothDevice device, int rssi, byte[] scanrecord) {

    }

    /**
     * Central dispatch after each connection. It stops the scanner, swallows the delivery if
     * ignoreConnects is pending, and stores the processor. When both a result listener and a
     * selected device exist, it wires the processor with model, context, controller, default
     * passkey, advertisement records and the callback below, then starts the action chosen by the
     * flags.
     */
    @Override
    public void onDeviceProcessorFound(ShellyGattRpcDevice rpcDevice, BluetoothDevice bleDevice) {
        // This also empties mDiscoveredDevices. mSelectedDevice keeps its own reference, so later
        // steps still have the selected device.
        stopBleScanner();
        debug("A device processor was found for " + bleDevice.getAddress() + ": " + rpcDevice.getClass().getSimpleName());
        if (ignoreConnects > 0) {
            debug("Ignoring..");
            ignoreConnects--;
            return;
        }
        debug("READ:" + deviceWillBeRead + ", ENC:" + deviceWillBeEncrypted + ", BOND:" + deviceWillBeBonded + "BCE:" + deviceWillHaveBeaconEnabled + ", BCD:" + deviceWillHaveBeaconDisabled + "BZE:" + deviceWillHaveBuzzerEnabled + ", BZD:" + deviceWillHaveBuzzerDisabled + ", RESULT:" + mConnectToDeviceResult);

        // The processor is stored even when no listener exists, so the request methods can reuse
        // the connection later.
        mDeviceProcessor = rpcDevice;
        //noinspection ConstantConditions
        if (mConnectToDeviceResult != null) {
            //noinspection ConstantConditions
            if (mSelectedDevice != null) {
                //noinspection ConstantConditions
                mDeviceProcessor.withModel(mSelectedDevice.getModel())
                        .withContext(mActivity.getApplicationContext())
                        .withBleController(mBleController)
                        .withDefaultPassKey(mSelectedDevice.getDefaultPasskey())
                        .withAdvPduList(mSelectedDevice.getAdvPduList())
                        .withCallback(new ShellyGattRpcDevice.ShellyGattDeviceCallback() {
                            @Override
                            public void readingDeviceSettings() {
                                mConnectToDeviceResult.readingDeviceSettings(mSelectedDevice.getBluetoothDevice());
                            }

                            @Override
                            public void readingDeviceStatus() {
                                mConnectToDeviceResult.readingDeviceStatus(mSelectedDevice.getBluetoothDevice());
                            }

                            @Override
                            public boolean deviceReadyForCommands() {
                                // While a Wi-Fi list is pending, it sends the "WiFi.Scan" RPC with
                                // empty parameters and returns false. Otherwise it returns the
                                // interface default.
                                if (deviceWillBeAskedForWiFiList) {
                                    mDeviceProcessor.sendDataToDevice(ShellyGattRpcDevice.getGenericRpcCallPayload("WiFi.Scan", new JSONObject(), null));
                                    return false;
                                }
                                return ShellyGattRpcDevice.ShellyGattDeviceCallback.super.deviceReadyForCommands();
                            }

                            // Example: with "supports_unix_timestamp" set and a device clock 3601
                            // s off, the current time is written and false is returned. With a
                            // difference of exactly 3600 s the default is kept, because the check
                            // is strictly greater.
                            @Override
                            public boolean deviceTimeRead(int epochTime) {
                                // Resync the device clock when it drifts by more than an hour
                                if (
                                        nonNull(getTranslationObjectForDevice(mSelectedDevice.getModel()))
                                                .optBoolean("supports_unix_timestamp") &&
                                                Math.abs(epochTime - (int) (System.currentTimeMillis() / 1000)) > 60 * 60
                                ) {
                                    mDeviceProcessor.writeDeviceTime((int) (System.currentTimeMillis() / 1000));
                                    return false;
                                }
                                return ShellyGattRpcDevice.ShellyGattDeviceCallback.super.deviceTimeRead(epochTime);
                            }

                            @Override
                            public boolean deviceTimeWritten(int epochTime) {
                                // After a passkey change, the time write is the last step of the
                                // re-read, so the processor's collected device data is reported as
                                // the finished read.
                                if (deviceWasJustEncrypted) {
                                    mConnectToDeviceResult.deviceReadFinished(mDeviceProcessor.getDeviceData());
                                    return false;
                                }
                                return ShellyGattRpcDevice.ShellyGattDeviceCallback.super.deviceTimeWritten(epochTime);
                            }

                            @Override
                            public boolean deviceRespondedWithData(JSONObject response) {
                                // The RPC reply is forwarded only while a Wi-Fi list is pending.
                                // The shallow clear that follows means later replies take the
                                // default path and return true.
                                if (deviceWillBeAskedForWiFiList) {
                                    mConnectToDeviceResult.deviceRespondedWithData(mBluetoothDevice, response);
                                    clearStateVariables(false);
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            public boolean deviceFirmwareVersionDetermined(String firmwareVersion) {
                                getLastFirmwareVersion(mSelectedDevice.getModel(), latestFirmware -> {
                                    // Only the first line of the response names the latest
                                    // version. The full text is still passed to deviceOtaAvailable
                                    // as its last argument. An error response is "", which splits
                                    // to one empty element.
                                    final String[] latestFirmwareResponse = latestFirmware.trim().split("\\n");
                                    final boolean hasUpdate;
                                    final boolean forceUpdate;
                                    final String actualFirmwareVersion = latestFirmwareResponse[0];
                                    debug("Device FW: " + firmwareVersion);
                                    debug("Latest FW: " + actualFirmwareVersion);

                                    // The parts after the first "/" are compared without regard to
                                    // case. Example: latest "1/B7" and device "1/A3" give "B7" and
                                    // "A3", so an update is offered. Matching parts, or no "/" in
                                    // the latest version, mean no update.
                                    String[] latestParts = actualFirmwareVersion.split("/");
                                    String[] alreadyParts = firmwareVersion.split("/");
                                    String tsLatest = latestParts.length > 1 ? latestParts[1] : "";
                                    String tsAlready = alreadyParts.length > 1 ? alreadyParts[1] : "";

                                    Utils.logData("CMP1: " + tsLatest);
                                    Utils.logData("CMP2: " + tsAlready);

                                    hasUpdate = !tsLatest.isEmpty() && !tsLatest.equalsIgnoreCase(tsAlready);

                                    final long alreadyMTS, minimumFwMTS;

                                    // The part before "/" keeps only its digits. Example:
                                    // "v120-x/A3" gives 120. No digits, or more digits than a long
                                    // can hold, make parsing fail, and the value falls back to 0.
                                    if (firmwareVersion.contains("/")) {
                                        String alreadyMTSStr = firmwareVersion.split("/")[0].replaceAll("\\D", "");
                                        BleUtils.logData("BLE FW DATE: " + alreadyMTSStr);
                                        long tmpAlreadyMTS;
                                        try {
                                            tmpAlreadyMTS = Long.parseLong(alreadyMTSStr);
                                        } catch (Exception e) {
                                            tmpAlreadyMTS = 0;
                                        }
                                        alreadyMTS = tmpAlreadyMTS;
                                    } else {
                                        alreadyMTS = 0;
                                    }

                                    JSONObject mObjInfo = nonNull(getTranslationObjectForDevice(mSelectedDevice.getModel()));
                                    // A missing "minimum_firmware_date" key reads as 0, and then
                                    // no update is ever forced.
                                    minimumFwMTS = mObjInfo.optLong("minimum_firmware_date");

                                    Utils.logData("MIN FW: " + minimumFwMTS);

                                    // Example: a prefix value of 120 with a minimum of 200 forces
                                    // the update. A prefix of 0 (unknown) never forces one.
                                    forceUpdate = alreadyMTS > 0 && alreadyMTS < minimumFwMTS;

                                    Utils.logData("HAS UPDATE: " + hasUpdate + ", FORCE: " + forceUpdate);

                                    // A forced update starts without asking the user. Otherwise an
                                    // available update is offered, and with none the session goes
                                    // on to read the encryption key.
                                    if (forceUpdate) {
                                        otaUpdateResponse(true);
                                    } else if (hasUpdate) {
                                        mConnectToDeviceResult.deviceOtaAvailable(mBluetoothDevice, firmwareVersion, latestFirmware);
                                    } else {
                                        mDeviceProcessor.readDeviceEncryptionKey();
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean wifiConfigurationChanged() {
                                // Passes the listener's return value back to the processor
                                // unchanged.
                                return mConnectToDeviceResult.wifiConfigurationChanged(mBluetoothDevice);
                            }

                            @Override
                            public boolean wifiInclusionComplete() {
                                return false;
                            }

                            @Override
                            public boolean bluetoothConfigurationChanged() {
                                return mConnectToDeviceResult.bluetoothConfigurationChanged(mBluetoothDevice);
                            }

                            @Override
                            public void showBleLoading(String title, String message) {
                                Utils.logData(title + " | " + message);
                            }

                            @Override
                            public void fetchDeviceLastFirmwareVersion(ShellyGattRpcDevice.StringPingPong pong) {
                                MyVolley.requestPlainText(firmwareRepository + mSelectedDevice.getModel() + ".txt", response -> pong.pong(response.trim()), error -> pong.pong("")
                                );
                            }

                            @Override
                            public void updateProgressBar(int progress, String status) {
                                // The percentage is computed from the chunk just reported and the
                                // total set by prepareProgressBar.
                                otaCurrentChunk = progress;
                                mConnectToDeviceResult.deviceOtaProgressChanged(mBluetoothDevice, Utils.calculatePercentage(otaCurrentChunk, otaTotalChunks));
                            }

                            @Override
                            public void prepareProgressBar(int max, int progress, String title, String description) {
                                otaTotalChunks = max;
                                otaCurrentChunk = progress;
                            }

                            @Override
                            public void inputDataRequested(int type) {
                                // The type argument is ignored; every input request asks the
                                // listener for the digest password.
                                mConnectToDeviceResult.requestDigestPassword(mBluetoothDevice);
                            }

                            @Override
                            public void tokenVerificationFailed() {
                                mConnectToDeviceResult.deviceFailedToConnect("invalidJWTToken");
                            }

                            @Override
                            public void prepareOtaFileForBootloader(ShellyGattRpcDevice.DataPingPong listener) {
                                // The cache is keyed by model name. A cached non-empty image is
                                // reused; otherwise "<model>-bootloader.gbl" is downloaded. An
                                // empty body or an error gives null to the listener and leaves the
                                // cache unchanged.
                                final byte[] bootloader = downloadedBootloaders.get(mSelectedDevice.getModel());
                                if (bootloader != null && bootloader.length != 0) {
                                    debug("OTA for " + mSelectedDevice.getModel() + " already downloaded, " + bootloader.length + "b..");
                                    listener.onDataReceived(bootloader);
                                } else {
                                    String fileURL = firmwareRepository + mSelectedDevice.getModel() + "-bootloader.gbl";
                                    debug("Download OTA from " + fileURL);
                                    MyVolley.requestBytes(fileURL, bytesDownloaded -> {
                                        if (bytesDownloaded != null && bytesDownloaded.length > 0) {
                                            downloadedBootloaders.put(mSelectedDevice.getModel(), bytesDownloaded);
                                            listener.onDataReceived(bytesDownloaded);
                                        } else {
                                            listener.onDataReceived(null);
                                        }
                                    }, error -> listener.onDataReceived(null));
                                }
                            }

                            @Override
                            public void prepareOtaFile(ShellyGattRpcDevice.DataPingPong dataPongResponse) {
                                // Same caching as the bootloader, but for "<model>.gbl" stored in
                                // downloadedOtaFiles.
                                final byte[] otaFileBytes = downloadedOtaFiles.get(mSelectedDevice.getModel());
                                if (otaFileBytes != null && otaFileBytes.length != 0) {
                                    debug("OTA for " + mSelectedDevice.getModel() + " already downloaded, " + otaFileBytes.length + "b..");
                                    dataPongResponse.onDataReceived(otaFileBytes);
                                } else {
                                    String fileURL = firmwareRepository + mSelectedDevice.getModel() + ".gbl";
                                    debug("Download OTA from " + fileURL);
                                    MyVolley.requestBytes(fileURL, bytesDownloaded -> {
                                        if (bytesDownloaded != null && bytesDownloaded.length > 0) {
                                            downloadedOtaFiles.put(mSelectedDevice.getModel(), bytesDownloaded);
                                            dataPongResponse.onDataReceived(bytesDownloaded);
                                        } else {
                                            dataPongResponse.onDataReceived(null);
                                        }
                                    }, error -> dataPongResponse.onDataReceived(null));
                                }
                            }

                            @Override
                            public void deviceSetBeaconEnabledCompleted(boolean enable) {
                                debug("Device beacon " + (enable ? "en" : "dis") + "abled");
                                mConnectToDeviceResult.deviceBeaconStateChanged(mBluetoothDevice, enable);
                            }

                            @Override
                            public void deviceSetBuzzerEnabledCompleted(boolean enable) {
                                debug("Device beacon " + (enable ? "en" : "dis") + "abled");
                                mConnectToDeviceResult.deviceBuzzerStateChanged(mBluetoothDevice, enable);
                            }

                            @Override
                            public void ignoreNextReconnectionWithDevice(String deviceid) {
                                ignoreDisconnects++;
                                ignoreConnects++;
                            }

                            @Override
                            public void magicDone(JSONObject deviceJSON) {
                                // During an update, disconnect runs before the shallow clear while
                                // the update flag is still set, so it skips cancelEverything. The
                                // flags are then reset to a plain read, the processor is dropped,
                                // and a reconnect to the recorded address is queued after 1234 ms
                                // so a fresh processor reads the updated device. Otherwise the
                                // data is reported as the finished read.
                                debug("Magic done on " + mBluetoothDevice.getAddress() + ", ota? " + deviceWillBeOtaUpdated + ", org: " + mBluetoothDevice.getAddress());
                                if (deviceWillBeOtaUpdated) {
                                    disconnect();
                                    clearStateVariables(false);
                                    deviceWillBeRead = true;
                                    if (mDeviceProcessor != null) mDeviceProcessor.cleanup();
                                    mDeviceProcessor = null;
                                    // Reconnect to the updated device once it has rebooted
                                    mActivity.mHandler.postDelayed(() -> mBleController.connect(devicePerformingOtaUpdateOn), 1234);
                                } else {
                                    //noinspection ConstantConditions
                                    mConnectToDeviceResult.deviceReadFinished(deviceJSON);
                                }
                            }

                            @Override
                            public void inclusionEnded(boolean succeeded, String reason, JSONObject data) {
                                // A successful inclusion is routed through magicDone, so an update
                                // in progress still triggers the reconnect there.
                                if (succeeded) {
                                    magicDone(data);
                                } else {
                                    mConnectToDeviceResult.deviceFailedToInclude(mSelectedDevice.getBluetoothDevice(), reason);
                                }
                            }

                            @Override
                            public void magicFailed(String reason) {
                                // Only cleans up the processor; the listener is not notified here.
                                mDeviceProcessor.cleanup();
                            }

                            @Override
                            public boolean deviceInformationObtained(JSONObject dataObtained) {
                                JsonHelper.logJson(dataObtained, mSelectedDevice.getAddress() + " DEVICE INFORMATION:");
                                return true;
                            }

                            @Override
                            public void devicePasskeyChanged() {
                                //noinspection ConstantConditions
                                mConnectToDeviceResult.deviceEncrypted(mBluetoothDevice, passwordToEncryptDeviceWith);

                                //noinspection ConstantConditions
                                mConnectToDeviceResult.deviceConnecting(mBluetoothDevice);
                                if (mSelectedDevice != null) {
                                    mSelectedDevice.setAuthEnabled(true);
                                }
                                deviceWasJustEncrypted = true;
                            }
                        });
                // When the processor is not a ShellyBleDevice, only a log line is written and no
                // action starts. Otherwise the first flag that is set, in the order of the
                // branches below, selects the single command sent.
                if (mSelectedDevice != null && !(mDeviceProcessor instanceof ShellyBleDevice)) {
                    Utils.logData("THIS IS SHIT");
                } else if (deviceWillBeEncrypted) {
                    mConnectToDeviceResult.deviceEncrypting(mBluetoothDevice);
                    mDeviceProcessor.setNewPasskey(mBluetoothDevice, BleUtils.intToByte(Integer.parseInt(passwordToEncryptDeviceWith), ByteOrder.LITTLE_ENDIAN), passwordToEncryptDeviceWith);
                } else if (deviceWillBeBonded) {
                    mConnectToDeviceResult.deviceBonding(mBluetoothDevice);
                    mDeviceProcessor.bondWithDevice(mBluetoothDevice);
                } else if (mSelectedDevice != null && deviceWasJustEncrypted) {

                    // This is the reconnect after a passkey change: reading the encryption key
                    // leads to the time callbacks, and deviceTimeWritten reports the finished
                    // read.
                    mDeviceProcessor.readDeviceEncryptionKey();

                } else if (deviceWillHaveBuzzerEnabled || deviceWillHaveBuzzerDisabled) {
                    mDeviceProcessor.setDeviceBuzzerEnabled(deviceWillHaveBuzzerEnabled);
                } else if (deviceWillHaveBeaconEnabled || deviceWillHaveBeaconDisabled) {
                    // When the processor returns false for the beacon command, the listener is
                    // told the beacon is disabled.
                    if (!mDeviceProcessor.setDeviceBeaconEnabled(deviceWillHaveBeaconEnabled)) {
                        mConnectToDeviceResult.deviceBeaconStateChanged(mBluetoothDevice, false);
                    }
                } else {
                    // With no other flag set, the default is a full read: the listener is told and
                    // doYourMagic runs.
                    if (deviceWillBeFactoryReset) {
                        Utils.logData("ASKING mDeviceProcessor (" + mDeviceProcessor.getClass().getSimpleName() + ") to factory reset device..");
                        mDeviceProcessor.factoryResetDevice();
                    } else {
                        mConnectToDeviceResult.readingDevice(mBluetoothDevice);
                        mDeviceProcessor.doYourMagic(mBluetoothDevice);
                    }
                }
            }
        }
    }

    @Override
    public void onBondStateChanged(BluetoothDevice device, int oldState, int newState) {
        // When bonding completes, the listener is told and the flags are reset to a plain read.
        // Without a processor or a live connection the device is reconnected; otherwise the read
        // starts on the current connection. Example flow: deviceBonding, then deviceBonded, then
        // readingDevice, then deviceReadFinished from magicDone.
        if (newState == BluetoothDevice.BOND_BONDED) {
            if (mConnectToDeviceResult != null) {
                mConnectToDeviceResult.deviceBonded(device);
            }
            clearStateVariables(false);
            deviceWillBeRead = true;
            if (mDeviceProcessor == null || !mBleController.isConnected()) {
                mBleController.connect(device);
            } else {
                if (mConnectToDeviceResult != null) {
                    mConnectToDeviceResult.readingDevice(device);
                }
                mDeviceProcessor.doYourMagic(mBluetoothDevice);
            }
        } else if (deviceWillBeBonded && newState == BluetoothDevice.BOND_NONE) {
            //noinspection ConstantConditions
            mConnectToDeviceResult.deviceBondingFailed(device);
            // The failure is reported before the deep clear, because that clear drops the
            // listener. The disconnect that usually follows a failed bond is swallowed.
            ignoreDisconnects += 1;
            clearStateVariables(true);
            stopBleScanner();
        }
    }

    @Override
    public void onFoundDevice(DiscoveredBleDevice deviceFound) {
        // Advertisement records are keyed by integer. The record under -1 is parsed into flags,
        // and a missing record gives an empty object, which reads as not in pairing mode.
        final BleUtils.AdRecord ad0 = deviceFound.getAdvPduList().get(-1);
        final BleUtils.AdRecord ad22 = deviceFound.getAdvPduList().get(22);
        final JSONObject mfd0 = ad0 != null ? Utils.parseBleMfdFlags(ad0.getDataBytes()) : new JSONObject();

        // Three paths follow: the address being waited for, an already listed device whose records
        // may have changed, and a new device to list.
        if (mBleScanAndWaitForDeviceListener != null && deviceFound.getAddress().equalsIgnoreCase(deviceIdToWaitFor)) {

            // The processor receives the newest records even when this advertisement is not yet
            // accepted.
            if (mDeviceProcessor != null) mDeviceProcessor.withAdvPduList(deviceFound.getAdvPduList());

            // The device is accepted unless pairing mode is required and the flags lack
            // "inPairingMode".
            if (!deviceWeAreWaitingForMustBeInPairingMode || mfd0.optBoolean("inPairingMode")) {
                debug("We were waiting for this device: " + deviceFound.getAddress() + " (" + deviceFound.getName() + ")");
                deviceWeAreWaitingForMustBeInPairingMode = false;

                if (mSelectedDevice != null && mSelectedDevice.getAddress().equals(deviceFound.getAddress())) {
                    mSelectedDevice.setAdvPduList(deviceFound.getAdvPduList());
                }
                // Stops the scan and clears the waited-for address before calling the listener, so
                // later advertisements of the same device cannot fire it again. The listener is
                // set to null after it returns.
                scannerActive = false;
                mBleController.scanLeDevice(false);
                deviceIdToWaitFor = "";
                stopVibrator(mActivity);
                mBleScanAndWaitForDeviceListener.onDeviceFound(deviceFound.getBluetoothDevice(), deviceFound.getAdvPduList());
                mBleScanAndWaitForDeviceListener = null;
            } else {

                // While waiting for pairing mode, the readings in record 22 are parsed only to
                // detect a held button, which is then reported to the listener. The sensor table
                // is loaded once, on first use.
                if (!ShellyBleDevice.sensorDataLoaded()) {
                    ShellyBleDevice.loadSensorData(DeviceDataTranslator.getTranslationObjectForDevice("bleSensorReadings"));
                }
                debug("Its ad22 is " + (ad22 != null ? byteArrayToHex(ad22.getDataBytes()) : "NULL"));
                if (ad22 != null) {
                    // Sensor readings start after the first 3 bytes of the service data
                    final byte[] readings = new byte[ad22.getDataBytes().length - 3];
                    arraycopy(ad22.getDataBytes(), 3, readings, 0, readings.length);
                    final JSONObject kek = ShellyBleDevice.parseSensorReadings(readings);
                    logJson(kek, "READINGS:");
                    if (kek.optString("button").equalsIgnoreCase("button_hold")) {
                        mConnectToDeviceResult.deviceButtonBeingHeld(deviceFound.getBluetoothDevice());
                    }
                }
            }
            // A device that was waited for is never added to the discovery list.
            return;
        } else if (mDiscoveredDevices.containsKey(deviceFound.getAddress())) {

            DiscoveredBleDevice alreadyDiscovered = mDiscoveredDevices.get(deviceFound.getAddress());
            if (alreadyDiscovered != null && alreadyDiscovered.getAdvPduList() != null && deviceFound.getAdvPduList() != null) {

                boolean notChanged = true;

                // Report the device only if any of its advertised records differs from the known ones
                //noinspection ConstantConditions
                for (Integer keyInt : deviceFound.getAdvPduList().keySet()) {
                    BleUtils.AdRecord alreadyDiscoveredRecord = alreadyDiscovered.getAdvPduList().get(keyInt);
                    BleUtils.AdRecord deviceFoundRecord = deviceFound.getAdvPduList().get(keyInt);
                    if (notChanged && (alreadyDiscoveredRecord == null || deviceFoundRecord == null || !Arrays.equals(alreadyDiscoveredRecord.getDataBytes(), deviceFoundRecord.getDataBytes())))
                        notChanged = false;
                }

                if (notChanged) return;


                //noinspection ConstantConditions
                alreadyDiscovered.setAdvPduList(deviceFound.getAdvPduList());
                if (onBleScanDeviceDiscovered != null) {
                    onBleScanDeviceDiscovered.deviceAdvDataChanged(alreadyDiscovered);
                }
            }
        }

        // A new device is listed only when no wait is pending, the scanner is active, and the
        // address has not been reported in this scan.
        if (deviceIdToWaitFor.isEmpty() && scannerActive && !ignoredDevices.contains(deviceFound.getBluetoothDevice().getAddress())) {
            // The model number is looked up by its decimal text, so model 7 uses key "7". A
            // missing entry becomes an empty object and leaves the device unchanged.
            if (deviceFound.getModelInt() > 0 && modelIdentifiers.length() > 0) {
                JSONObject modelIdentifier = nonNull(modelIdentifiers.optJSONObject(String.valueOf(deviceFound.getModelInt())));
                if (modelIdentifier.has("model")) {
                    deviceFound.setModel(modelIdentifier.optString("model"));
                    JSONObject translated = nonNull(getTranslationObjectForDevice(modelIdentifier.optString("model")));
                    if (translated.has("gen")) {
                        deviceFound.setGeneration(translated.optString("gen"));
                    }
                    if (translated.has("friendly_name")) {
                        // Spaces are removed from the friendly name, the fixed prefix is added
                        // unless the name already starts with it, and the MAC follows in lowercase
                        // without colons. Example: "Door Window" with "AA:BB:CC:11:22:33" gives
                        // the prefix, then "DoorWindow-aabbcc112233". The broadcast MAC is
                        // preferred over the connection address.
                        String friendlyName = translated.optString("friendly_name", deviceFound.getName()).replaceAll(" ", "");
                        String MAC = !deviceFound.getBroadcastedMacAddress().isEmpty() ? deviceFound.getBroadcastedMacAddress() : deviceFound.getAddress();
                        deviceFound.setName((friendlyName.startsWith("Shelly") ? "" : "Shelly") + friendlyName + "-" + MAC.replaceAll(":", "").toLowerCase());
                    }
                    logData("Device " + deviceFound.getName() + "'s model determined as " + deviceFound.getModel() + " and GEN:" + deviceFound.getGeneration());
                }
                // Example: MAC "00:00:00:00:01:0A" becomes hex "00000000010A", which is decimal
                // 266, giving "XB266".
                if ("GBLE".equals(deviceFound.getGeneration())) {
                    // Device ID is derived from the decimal value of the MAC address
                    deviceFound.setDeviceID("XB" + Long.parseLong(deviceFound.getMacAddress().replaceAll(":", "").toUpperCase(), 16));
                    logData("---------- " + deviceFound.getAddress() + " DEVICE ID IS NOW " + deviceFound.getDeviceID() + " -------------- ");
                }
            }
            // The device is stored and its address marked as reported, so each address triggers
            // deviceDiscovered once per scan.
            mDiscoveredDevices.put(deviceFound.getAddress(), deviceFound);
            ignoredDevices.add(deviceFound.getBluetoothDevice().getAddress());
            if (onBleScanDeviceDiscovered != null) {
                onBleScanDeviceDiscovered.deviceDiscovered(deviceFound);
            }
        }
    }


    @Override
    public void onConnected(BluetoothDevice device) {
        // Remembers the connected device and keeps the screen on for the session. onDisconnected
        // and cancelEverything turn the screen flag off again.
        if (device == null) return;
        debug("CONNECTED TO " + device.getAddress());
        mBluetoothDevice = device;
        mActivity.keepScreenOn(true);
        //noinspection ConstantConditions
        if (mConnectToDeviceResult != null) {
            //noinspection ConstantConditions
            mConnectToDeviceResult.deviceConnected(mBluetoothDevice);
        }
    }

    @Override
    public void onConnectTimeout(BluetoothDevice device) {
        if (device == null) return;
        debug("CONNECT TIMEOUT TO " + device.getAddress());

        // For ShellyBleDevice processors, the connection is retried once the device advertises
        // again, with a button-press prompt, and the fresh records are stored on the selected
        // device. Other processors report the device as disconnected. Without a listener,
        // everything is deep cleared.
        if (mConnectToDeviceResult != null) {
            if (mDeviceProcessor instanceof ShellyBleDevice) {
                startBleScannerAndWaitForDevice(device.getAddress(), true, false, (device1, advPduList) -> {
                    mSelectedDevice.setAdvPduList(advPduList);
                    mBleController.connect(device1);
                });
            } else {
                //noinspection ConstantConditions
                mConnectToDeviceResult.deviceDisconnected(device);
            }
        } else {
            clearStateVariables(true);
        }
    }

    @Override
    public void onMtuChanged(int mtu) {

    }

    @Override
    public void onDisconnected(int reason) {
        // Swallows a disconnect when a count is pending. Otherwise the pending flag decides: a
        // read of a bonded device rescans and reconnects; a read of an unbonded device asks for
        // pairing mode; a just-finished passkey change reconnects after 3000 ms; pending bonding
        // waits for pairing mode. Any path that does not return ends in a deep clear with the
        // screen flag turned off.
        debug("BLE_DISCONNECT(read:" + deviceWillBeRead + ",bond:" + deviceWillBeBonded + ",enc:" + deviceWillBeEncrypted + ")");
        if (ignoreDisconnects > 0) {
            ignoreDisconnects--;
            debug("Ignoring this disconnect. " + ignoreDisconnects + " remaining..");
            return;
        }

        if (mConnectToDeviceResult != null) {
            if (deviceWillBeRead) {
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // The advertisement found here only refreshes the processor's records. The
                    // connection is made to the remembered device object.
                    startBleScannerAndWaitForDevice(mBluetoothDevice.getAddress(), true, false, (device, advPduList) -> {
                        if (mDeviceProcessor != null)
                            mDeviceProcessor.withAdvPduList(advPduList);
                        debug("DEVICE FOUND!!!: " + device.getName() + ", PDU: " + advPduList);
                        mBleController.connect(mBluetoothDevice);
                    });
                    return;
                } else {
                    mConnectToDeviceResult.deviceRequiresPairingMode(mBluetoothDevice);
                }
            } else if (deviceWillBeEncrypted) {
                // An encryption that was pending but never completed is not reported; it falls
                // through to the deep clear.
                if (deviceWasJustEncrypted) {
                    logData("Device was just encrypted. Ignoring this disconnect..");
                    clearStateVariables(false);
                    deviceWillBeRead = true;
                    // The delayed task resets the flags again, since other calls may have changed
                    // them during the 3 s wait, and then reconnects for the post-encryption read.
                    mActivity.mHandler.postDelayed(() -> {
                        clearStateVariables(false);
                        deviceWillBeRead = true;
                        if (mConnectToDeviceResult != null) {
                            mConnectToDeviceResult.deviceConnecting(mBluetoothDevice);
                        }
                        mBleController.connect(mBluetoothDevice);
                    }, 3000);
                    return;
                }
            } else if (deviceWillBeBonded) {
                debug("Device " + mBluetoothDevice.getAddress() + " requires bonding but is not in bonding mode. Telling to the frontend and waiting for device...");
                mConnectToDeviceResult.deviceRequiresPairingMode(mBluetoothDevice);
                // Only an advertisement that shows pairing mode ends this wait; until then, a held
                // button is reported through deviceButtonBeingHeld.
                startBleScannerAndWaitForDevice(mBluetoothDevice.getAddress(), false, true, (device, advPduList) -> {
                    debug("DEVICE FOUND!!!: " + device.getName() + ", PDU: " + advPduList);
                    if (mConnectToDeviceResult != null) {
                        //noinspection ConstantConditions
                        mConnectToDeviceResult.deviceConnecting(mBluetoothDevice);
                    }
                    mBleController.connect(device);
                });
                return;
            } else {
                mConnectToDeviceResult.deviceDisconnected(mBluetoothDevice);
            }
        }
        clearStateVariables(true);
        if (mDeviceProcessor != null) mDeviceProcessor.cleanup();
        mActivity.keepScreenOn(false);
    }

    @Override
    public void onNoServicesAvailable() {
        // For "GBLE" devices, the link is dropped with its disconnect swallowed, and the app waits
        // for the device to advertise again, in pairing mode if bonding is pending, then
        // reconnects with the updated records. The listener is told in every case when a device is
        // selected.
        final boolean waitForGbleDevice = mSelectedDevice != null && mSelectedDevice.getGeneration().equals("GBLE");
        if (waitForGbleDevice) {
            ignoreDisconnects++;
            mBleController.disconnect();
            startBleScannerAndWaitForDevice(mSelectedDevice.getAddress(), true, deviceWillBeBonded, (device, advPduList) -> {
                mSelectedDevice.updateAdvPduList(advPduList);
                mBleController.connect(device);
            });
        }
        if (mConnectToDeviceResult != null) {
            if (mSelectedDevice != null) {
                mConnectToDeviceResult.deviceDidNotReportShellyServices(mSelectedDevice.getBluetoothDevice());
            }
        }
        // GBLE devices return here so the pending reconnect survives. Other devices are
        // disconnected, which does a full teardown unless an update is running.
        if (waitForGbleDevice) return;
        disconnect();
        clearStateVariables(false);
    }

    @Override
    public void onScanStartFailed(String reason) {

    }

    @Override
    public void onScanStop() {
        // Marks the scanner inactive so no more devices are listed, and cancels the scan timeout.
        scannerActive = false;
        mActivity.mHandler.removeCallbacks(cancelScanRunnable);
        enqueueScanTimeout(0);
        debug("BLE scanner is now INACTIVE D:" + deviceIdToWaitFor.length());
    }

    @Override
    public void onScanStart() {
        // Each scan start replaces any pending timeout: 4 * 60 * 1000 = 240000 ms, counted from
        // this start.
        scannerActive = true;
        debug("BLE scanner is now ACTIVE");
        enqueueScanTimeout(4 * 60 * 1000);
    }

    private interface OnNewPasskeyListener {
        void onPasskeyProvidedByUser(byte[] newPasskeyBytes, String newPasskeyFormatted);

        void onPasskeyCancel();
    }

    /**
     * Progress and outcome callbacks for the current session. Which one fires depends on the
     * pending action flag, and each flow ends with deviceReadFinished, deviceFailedToInclude,
     * deviceDisconnected or deviceBondingFailed.
     */
    public interface IncludeDeviceResult {
        void readingDeviceSettings(BluetoothDevice device);

        void readingDeviceStatus(BluetoothDevice device);

        void deviceRespondedWithData(BluetoothDevice device, JSONObject response);

        void deviceRequiresPairingMode(BluetoothDevice device);

        void requestPasskey(BluetoothDevice device);

        void requestToPressButton(BluetoothDevice device);

        void requestDigestPassword(BluetoothDevice device);

        void deviceButtonBeingHeld(BluetoothDevice device);


        void deviceConnecting(BluetoothDevice device);

        void deviceConnected(BluetoothDevice device);

        void deviceEncrypting(BluetoothDevice device);

        void deviceEncrypted(BluetoothDevice device, String encryptingPassword);

        void readingDevice(BluetoothDevice device);

        void deviceReadFinished(JSONObject deviceObtained);

        boolean wifiConfigurationChanged(BluetoothDevice device);

        boolean bluetoothConfigurationChanged(BluetoothDevice device);

        void deviceOtaAvailable(BluetoothDevice device, String firmware, String resolved);

        void deviceOtaProgressChanged(BluetoothDevice device, int progress);

        void deviceAdvDataChanged(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advPduList);

        void deviceDisconnected(BluetoothDevice device);

        void deviceFailedToConnect(String reason);

        void deviceFailedToInclude(BluetoothDevice device, String reason);

        void deviceDidNotReportShellyServices(BluetoothDevice mSelectedDevice);

        void deviceBonded(BluetoothDevice device);

        void deviceBonding(BluetoothDevice device);

        void deviceBondingFailed(BluetoothDevice device);

        void deviceBeaconStateChanged(BluetoothDevice device, boolean enabled);

        void deviceBuzzerStateChanged(BluetoothDevice device, boolean enabled);
    }

    /**
     * Called once for the first acceptable advertisement from the waited-for address, with that
     * advertisement's records.
     */
    public interface BleScanAndWaitForDeviceListener {
        void onDeviceFound(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advPduList);
    }

    public interface OnBleScanCompletedListener {
        void devicesDiscovered(Map<String, DiscoveredBleDevice> devicesMap);
    }

    /**
     * deviceDiscovered fires once per address per scan. deviceAdvDataChanged fires when a listed
     * device advertises records that differ from the stored ones.
     */
    public interface OnBleScanDeviceDiscovered {
        void deviceDiscovered(DiscoveredBleDevice mDevice);

        void deviceAdvDataChanged(DiscoveredBleDevice mDevice);
    }
}
