/*
 * Wraps the Android Bluetooth adapter and a bound BleService to scan for LE devices, connect, and
 * read and write GATT characteristics. Outcomes go to one StateListener and to a set of
 * DataTransferListeners. The expected order of calls is: construct (takes the adapter and builds
 * the scanner), bindService (mBleService is filled in asynchronously), registerBtReceiver, and
 * then scan or connect. Scan results pass through BleUtils.getDiscoveredBleDevice before reaching
 * onFoundDevice. Broadcasts from the service arrive in mGattUpdateReceiver, which keeps
 * mIsConnected up to date and fans events out. On service discovery, initCharacteristic matches
 * service UUIDs against a static map and reports the first processor that accepts one.
 */
package com.weldalia.rpcgatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleOtaReadyDevice;
import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Permission lint is suppressed for the whole class, so callers must already hold the Bluetooth
 * scan and connect permissions before calling scan, connect or adapter methods, or the platform
 * calls will throw at runtime.
 */
@SuppressLint("MissingPermission,LogNotTimber")
public class BleController {

    // Maps a GATT service UUID to the device processor that can handle it
    private static final Map<String, ShellyGattRpcDevice> serviceShellyDummyDeviceMap = new HashMap<String, ShellyGattRpcDevice>() {
        {
            // Keys must be lowercase, because initCharacteristic lowercases the discovered UUID
            // before the lookup. The map is static, so every controller hands out the same
            // processor instance for a given service.
            put("5f6d4f53-5f52-5043-5f53-56435f49445f", new ShellyGattRpcDevice());
            put("de8a5aac-a99b-c315-0c80-60d4cbb51225", new ShellyBleDevice());

            put("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0", new ShellyBleOtaReadyDevice());

            // Logged once, when the class is initialised and this anonymous map subclass is built.
            BleUtils.logData("!!!!!!!!!!!!!!!!!!!!DUMMY DEVICE MAP COMPLETE!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    };

    /**
     * A HashSet, so adding the same listener twice has no effect, and callbacks run in no defined
     * order.
     */
    private final Set<DataTransferListener> mDataTransferListeners = new HashSet<>();
    /**
     * Addresses that the scan callback drops silently. The set is emptied on every scanLeDevice
     * call, whether it starts or stops a scan, so ignores last only for the current scan.
     */
    private final Set<String> ignoredDevices = new HashSet<>();

    /**
     * Per-characteristic events, delivered by the notify helpers below, which are driven by
     * broadcasts from BleService.
     */
    public interface DataTransferListener {

        void onSendData(String uuid);

        void onReceiveDataLength(String uuid, int length);

        void onDataReceived(String uuid, byte[] value);

        void onCharacteristicChanged(String uuid);

        void onCharacteristicNotWritten(String uuid, int reason);

        void onCharacteristicWritten(String uuid, byte[] value);

        void onMtuChanged(int size);

        void onBondStateChanged(String address, int state);
    }

    /**
     * Passed to startScan as given. initScanner clears this list when the adapter switches back
     * on, so filters must be added again after Bluetooth is re-enabled.
     */
    private final List<ScanFilter> mScanFilters = new ArrayList<>();
    /**
     * In milliseconds. A value of zero or below means a started scan never stops by itself.
     */
    private long leScanTimeout = 5000;
    /**
     * Null until onServiceConnected runs. Methods that call it without a check need the service to
     * be bound first.
     */
    private BleService mBleService;
    /**
     * Guards scanLeDevice, so that repeated starts or stops become no-ops.
     */
    private boolean scanningLE = false;
    /**
     * Set only by the connect and disconnect broadcasts, not by connect().
     */
    private boolean mIsConnected = false;

    /**
     * Takes effect for results that arrive after this call, until the next scanLeDevice call
     * clears the set.
     */
    public void ignoreDevice(String address) {
        ignoredDevices.add(address);
    }

    public void unIgnoreDevice(String address) {
        ignoredDevices.remove(address);
    }

    /**
     * Most receivers here call this listener without a null check; only the bond-state case
     * checks. It must be non-null from construction onward.
     */
    public interface StateListener {
        void onBleServiceInitialised();

        void onConnectTimeout(BluetoothDevice gatt);

        void onFoundDevice(DiscoveredBleDevice bleDevice);

        void onFoundDevice(BluetoothDevice device, int rssi, byte[] rawData);

        void onBluetoothEnableNotAllowed();

        void onBluetoothNotAvailable();

        void onBluetoothTurnedOff();

        void onBluetoothTurnedOn();

        void onBluetoothTurningOn();

        void onBluetoothTurningOff();

        void onScanStop();

        void onScanStart();

        void onScanStartFailed(String message);

        // found device, connected, disconnected
        void onDeviceProcessorFound(ShellyGattRpcDevice device, BluetoothDevice bluetoothDevice);

        void onNoServicesAvailable();

        void onConnected(BluetoothDevice bluetoothDevice);

        void onDisconnected(int reason);

        void onServicesDiscovered();

        void onBondStateChanged(BluetoothDevice device, int previousBondState, int newBondState);

        void onMtuChanged(int newMtuSize);
    }

    public StateListener mStateListener;

    /**
     * Replaces the single listener; events are not delivered to earlier listeners.
     */
    public void setStateListener(StateListener mStateListener) {
        this.mStateListener = mStateListener;
    }

    public void addDataTransferListener(DataTransferListener dataTransferListener) {
        mDataTransferListeners.add(dataTransferListener);
    }

    public void removeDataTransferListener(DataTransferListener dataTransferListener) {
        mDataTransferListeners.remove(dataTransferListener);
    }

    private final BluetoothAdapter mBtAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanSettings mScanSettings;

    /**
     * Tracks adapter power. When the adapter turns ON, the scanner is rebuilt, because
     * getBluetoothLeScanner returns null while the adapter is off.
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which reaches the default branch and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mStateListener.onBluetoothTurnedOff();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Runs before onBluetoothTurnedOn, so a listener can start a scan from
                        // that callback.
                        initScanner();
                        mStateListener.onBluetoothTurnedOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        mStateListener.onBluetoothTurningOff();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        mStateListener.onBluetoothTurningOn();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Bound to the main looper, so the scan-timeout stop runs on the main thread.
     */
    private final android.os.Handler mHandler;

    /**
     * setDebug runs first so that the log lines below obey the flag. With no adapter,
     * onBluetoothNotAvailable fires synchronously, before the constructor returns.
     */
    public BleController(StateListener stateListener, boolean debug) {
        mStateListener = stateListener;
        setDebug(debug);
        mHandler = new Handler(Looper.getMainLooper());
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            initScanner();
        } else {
            mStateListener.onBluetoothNotAvailable();
        }
        BleUtils.logData("BLE Controller init. Listener: " + mStateListener.getClass().getSimpleName());
    }

    /**
     * Report delay 0 delivers each result through onScanResult at once instead of in batches.
     * Balanced mode is restored here every time, overriding setBleScanMode.
     */
    @SuppressLint("MissingPermission")
    private void initScanner() {
        mScanFilters.clear();
        bluetoothLeScanner = mBtAdapter.getBluetoothLeScanner();
        mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0).build();
    }

    /**
     * Takes a ScanSettings.SCAN_MODE_* value. It applies from the next scan start, until the
     * adapter is next turned on.
     */
    public void setBleScanMode(int scanMode) {
        mScanSettings = new ScanSettings.Builder().setScanMode(scanMode).setReportDelay(0).build();
    }

    /**
     * Used from the next startScan; a scan already running keeps its old filters.
     */
    public void addScanFilter(ScanFilter scanFilter) {
        mScanFilters.add(scanFilter);
    }

    public void clearScanFilters() {
        mScanFilters.clear();
    }

    /**
     * The new size arrives later through the MTU_CHANGED broadcast, which feeds both kinds of
     * listener.
     */
    public void requestMTU(int mtu) {
        mBleService.requestMTU(mtu);
    }

    public void setLeScanTimeout(long timeout) {
        this.leScanTimeout = timeout;
        BleUtils.logData("LE scan timeout set to " + leScanTimeout + "ms.");
    }

    public boolean hasBluetoothAdapter() {
        return mBtAdapter != null;
    }

    /**
     * From Android 13 (TIRAMISU) an app can no longer switch the adapter on itself, so the system
     * enable dialog is shown instead. FLAG_ACTIVITY_NEW_TASK is needed because it is started from
     * the service's application context rather than from an Activity. That branch uses
     * mBleService, so the service must be bound.
     */
    @SuppressLint("MissingPermission")
    public void enableBtAdapter() {
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            BleUtils.logData("Enabling BT adapter..");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BleUtils.logData("Asking user.. .damn..");
                mBleService.getApplicationContext().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                // On older releases, enable() returning false is reported as the adapter being
                // unavailable.
                if (!mBtAdapter.enable()) {
                    mStateListener.onBluetoothNotAvailable();
                }
            }
        } else {
            BleUtils.logData("... and it looks like it's already ON");
        }
    }

    /**
     * Same as above, but on Android 13+ the caller's launcher shows the request, so its result
     * returns to the caller's Activity; the Boolean input is always true.
     */
    @SuppressLint("MissingPermission")
    public void enableBtAdapter(ActivityResultLauncher<Boolean> launcher) {
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            BleUtils.logData("Enabling BT adapter..");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BleUtils.logData("Asking user.. .damn..");
                launcher.launch(true);
            } else {
                if (!mBtAdapter.enable()) {
                    mStateListener.onBluetoothNotAvailable();
                }
            }
        } else {
            BleUtils.logData("Bluetooth either not available or already enabled..");
        }
    }

    public boolean isBluetoothEnabled() {
        return mBtAdapter != null && mBtAdapter.isEnabled();
    }

    /**
     * Requires both an open GATT object and a received connect broadcast; either one alone reports
     * false.
     */
    public boolean isConnected() {
        return (getCurrentGattConnection() != null) && mIsConnected;
    }

    /**
     * Returns false when the service is not bound yet. Otherwise it returns what
     * BleService.connect returns. The outcome itself arrives later as a broadcast.
     */
    public boolean connect(final BluetoothDevice bluetoothDevice) {
        if (mBleService != null) {
            return mBleService.connect(bluetoothDevice.getAddress());
        } else {
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            return false;
        }
    }

    public boolean connect(final BluetoothDevice bluetoothDevice, int timeout) {
        if (mBleService != null) {
            // Set on the service before connecting, so this attempt uses the given timeout.
            mBleService.setConnectTimeout(timeout);
            return mBleService.connect(bluetoothDevice.getAddress());
        } else {
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            return false;
        }
    }

    public boolean connect(final String address) {
        if (mBleService != null) {
            return mBleService.connect(address);
        } else {
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            return false;
        }
    }

    public void disconnect() {
        mBleService.disconnect();
    }

    public void close() {
        mBleService.close();
    }

    @SuppressLint("MissingPermission")
    public boolean beginReliableWrite() {
        return mBleService.beginReliableWrite();
    }

    @SuppressLint("MissingPermission")
    public boolean executeReliableWrite() {
        return mBleService.executeReliableWrite();
    }

    @SuppressLint("MissingPermission")
    public void abortReliableWrite() {
        mBleService.abortReliableWrite();
    }

    /**
     * Example with leScanTimeout 5000: the first call posts the stop runnable for 5 s and starts
     * the scan. A second start call meanwhile returns early and does not extend the window. When
     * the runnable fires, it calls scanLeDevice(false).
     */
    @SuppressLint("MissingPermission")
    public void scanLeDevice(final boolean enable) {
        ignoredDevices.clear();
        if (enable) {
            if (scanningLE) {
                return;
            }
            try {
                // Removes any stop posted by an earlier scan, so that an old timer cannot cut this
                // scan short.
                mHandler.removeCallbacks(stopLeScanRunnable);
            } catch (Exception ignored) {
            }
            if (leScanTimeout > 0) {
                mHandler.postDelayed(stopLeScanRunnable, leScanTimeout);
            }
            if (bluetoothLeScanner == null) {
                initScanner();
            }
            // If no scanner can be obtained, the posted stop still fires later, but it finds
            // scanningLE false and returns.
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(mScanFilters, mScanSettings, mLeScanCallbackNewVersion);
                scanningLE = true;
                mStateListener.onScanStart();
            } else {
                BleUtils.logData("BLUETOOTH SCANNER IS NULL!!!");
                mStateListener.onScanStartFailed("Failed to obtain LE scanner");
                scanningLE = false;
            }
        } else {
            if (!scanningLE) {
                return;
            }
            try {
                mHandler.removeCallbacks(stopLeScanRunnable);
            } catch (Exception ignored) {
            }
            // stopScan is skipped when the adapter is off, yet the state still resets and
            // onScanStop fires, so listeners always see the scan end.
            if (bluetoothLeScanner != null && isBluetoothEnabled()) {
                bluetoothLeScanner.stopScan(mLeScanCallbackNewVersion);
            }
            scanningLE = false;
            mStateListener.onScanStop();
        }
    }

    public boolean isScanningLE() {
        return scanningLE;
    }

    /**
     * Covers classic discovery, which is separate from the LE scan tracked by scanningLE.
     */
    public boolean isScanningBT() {
        return mBtAdapter != null && mBtAdapter.isDiscovering();
    }

    @SuppressLint("MissingPermission")
    public void stopScanningBT() {
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    /**
     * Each result is dropped when it has no address or its address was ignored. Otherwise it is
     * parsed from the raw scan record. A parsed device gets a last-seen timestamp; when the parser
     * returns null, the raw device, RSSI and bytes go to the other onFoundDevice overload.
     */
    private final ScanCallback mLeScanCallbackNewVersion = new ScanCallback() {
        @SuppressLint({"MissingPermission", "LogNotTimber"})
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result.getDevice() == null || result.getDevice().getAddress() == null) {
                return;
            }
            if (ignoredDevices.contains(result.getDevice().getAddress())) {
                return;
            }
            final BluetoothDevice device = result.getDevice();
            if (device != null) {
                if (device.getAddress().equalsIgnoreCase("54:43:B2:2B:A4:1A")) return;
                final DiscoveredBleDevice bleDevice = BleUtils.getDiscoveredBleDevice(device, result.getRssi(), result.getScanRecord().getBytes());
                if (bleDevice != null) {
                    bleDevice.setLastSeen(System.currentTimeMillis());
                    mStateListener.onFoundDevice(bleDevice);
                } else {
                    mStateListener.onFoundDevice(device, result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        }
    };

    /**
     * Posted by scanLeDevice with leScanTimeout as the delay and removed again on each start or
     * stop.
     */
    private final Runnable stopLeScanRunnable = new Runnable() {
        @Override
        public void run() {
            BleUtils.logData("Stopping LE scan");
            scanLeDevice(false);
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if needed. mBleService is only set when
     * onServiceConnected runs later, so connect calls made right after this return false.
     */
    public void bindService(final Context context) {
        context.bindService(new Intent(context, BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        BleUtils.logData("Service bound: " + context.getClass().getSimpleName());
    }

    /**
     * Must be called with the same context that was passed to bindService.
     */
    public void unbindService(final Context context) {
        context.unbindService(mServiceConnection);
        BleUtils.logData("Service UN-bound: " + context.getClass().getSimpleName());
    }

    /**
     * Returns null when the service is not bound, which isConnected relies on.
     */
    public BluetoothGatt getCurrentGattConnection() {
        return mBleService != null ? mBleService.getBluetoothGattConnection() : null;
    }

    public List<BluetoothGattService> getSupportedServices() {
        return mBleService.getSupportedGattServices();
    }

    /**
     * UUIDs are compared ignoring case. The result is null when the service is unbound, no
     * services are known yet, or nothing matches.
     */
    public BluetoothGattService getService(String service_uuid) {
        if (mBleService != null && mBleService.getSupportedGattServices().size() > 0) {
            for (BluetoothGattService service : mBleService.getSupportedGattServices()) {
                UUID sUuid = service.getUuid();
                if (sUuid.toString().equalsIgnoreCase(service_uuid)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * A failed initialize is only logged; mBleService keeps its reference, so later calls still go
     * to it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BleUtils.logData("onServiceConnected!!");
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                BleUtils.logData("Unable to initialize Bluetooth Service");
            } else {
                BleUtils.logData("mBleService initialised!");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BleUtils.logData("onServiceDisconnected!! " + componentName);
            // Set when the service connection drops; from then on the connect methods return false
            // until the service binds again.
            mBleService = null;
        }
    };

    /**
     * Events without a characteristic UUID are dropped before reaching any listener.
     */
    private void notifyDataWritten(String uuid, byte[] value) {
        if (uuid == null) {
            return;
        }
        for (DataTransferListener dataTransferListener : mDataTransferListeners) {
            dataTransferListener.onCharacteristicWritten(uuid, value);
        }
    }

    /**
     * For each listener, the length callback runs before the data callback.
     */
    private void notifyDataRead(String uuid, byte[] value) {
        if (uuid == null) {
            return;
        }
        for (DataTransferListener dataTransferListener : mDataTransferListeners) {
            dataTransferListener.onReceiveDataLength(uuid, value.length);
            dataTransferListener.onDataReceived(uuid, value);
        }
    }

    private void notifyDataWriteError(String uuid, int status) {
        if (uuid == null) {
            return;
        }
        for (DataTransferListener dataTransferListener : mDataTransferListeners) {
            dataTransferListener.onCharacteristicNotWritten(uuid, status);
        }
    }

    /**
     * Unlike the other helpers, this one needs no UUID, because the MTU applies to the whole
     * connection.
     */
    private void notifyMtuChanged(int size) {
        for (DataTransferListener dataTransferListener : mDataTransferListeners) {
            dataTransferListener.onMtuChanged(size);
        }
    }

    private void notifyCharacteristicChanged(String uuid) {
        if (uuid == null) {
            return;
        }
        for (DataTransferListener dataTransferListener : mDataTransferListeners) {
            dataTransferListener.onCharacteristicChanged(uuid);
        }
    }

    /**
     * Receives the service's status broadcasts, keyed by action strings, and turns them into
     * listener calls.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Absent on connection-level actions, so it is null there; only the characteristic
            // cases use it.
            final String uuid = intent.getStringExtra("cloud.elrarex.bluetooth.le.EXTRA_UUID");
            switch (action) {
                case "cloud.elrarex.bluetooth.le.ACTION_GATT_CONNECTED":
                    // The listener runs before mIsConnected is set, so isConnected() called inside
                    // onConnected still returns false.
                    mStateListener.onConnected(mBleService.getBluetoothDevice());
                    mIsConnected = true;
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    // A missing status extra is reported as 0.
                    mStateListener.onDisconnected(intent.getIntExtra("cloud.elrarex.bluetooth.le.EXTRA_STATUS", 0));
                    mIsConnected = false;
                    break;

                case "cloud.elrarex.bluetooth.le.MTU_CHANGED":
                    mStateListener.onMtuChanged(intent.getIntExtra("cloud.elrarex.bluetooth.le.EXTRA_SIZE", 0));
                    notifyMtuChanged(intent.getIntExtra("cloud.elrarex.bluetooth.le.EXTRA_SIZE", 0));
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITTEN":
                    notifyDataWritten(uuid, intent.getByteArrayExtra("cloud.elrarex.bluetooth.le.EXTRA_RAW_DATA"));
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGED":
                    notifyCharacteristicChanged(uuid);
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_READ":
                    notifyDataRead(uuid, intent.getByteArrayExtra("cloud.elrarex.bluetooth.le.EXTRA_RAW_DATA"));
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_CONNECT_TIMEOUT":
                    mStateListener.onConnectTimeout(mBleService.getBluetoothDevice());
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED":
                    // Choosing a device processor happens here, in response to the discovery
                    // broadcast.
                    initCharacteristic();
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT":
                    mStateListener.onNoServicesAvailable();
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_ERROR":
                    // -666 is passed on when the broadcast carries no status.
                    notifyDataWriteError(uuid, intent.getIntExtra("cloud.elrarex.bluetooth.le.EXTRA_STATUS", -666));
                    break;

                case "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT":
                    // A write timeout reaches listeners as a write error with status 999.
                    notifyDataWriteError(uuid, 999);
                    break;

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BleUtils.logData("New bond state: " + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
                    if (mStateListener != null) {
                        // Both bond states default to -1 when the extras are missing.
                        mStateListener.onBondStateChanged(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                                intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1),
                                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
                    }
                    break;

                // ACTION_DATA_AVAILABLE is in the filter but has no case, so it ends up here and
                // is only logged.
                default:
                    BleUtils.logData("Unknown data packet");
                    BleUtils.logData("mGattUpdateReceiver::onReceive( " + action + " )");
                    BleUtils.logIntentExtras(intent, "mGattUpdateReceiver");
                    break;
            }
        }
    };

    /**
     * Handles classic discovery. Found devices are passed on with null raw data because no scan
     * record is available. On DISCOVERY_FINISHED the receiver unregisters itself, so it needs
     * registering again before each discovery.
     */
    private final BroadcastReceiver mNormalScanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        mStateListener.onFoundDevice(device, intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0), null);
                    }
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {
                    }
                    mStateListener.onScanStop();
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    mStateListener.onScanStart();
                    break;
            }
        }
    };

    /**
     * Every action string handled in mGattUpdateReceiver must also be added here, or the receiver
     * never sees it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_CONNECT_TIMEOUT");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGED");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_READ");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_ERROR");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITTEN");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.MTU_CHANGED");

        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("cloud.elrarex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT");
        return intentFilter;
    }

    /**
     * On Android 13+ the GATT receiver is registered as not exported, so it only gets broadcasts
     * sent from inside this app. The adapter-state receiver is registered without that flag.
     */
    public void registerBtReceiver(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        IntentFilter bluetoothStateFilter = new IntentFilter();
        bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mBluetoothStateReceiver, bluetoothStateFilter);
        BleUtils.logData("BT Receiver registered: " + context.getClass().getSimpleName());
    }

    /**
     * Each unregister swallows its own exception, so calling this twice, or before registering,
     * does nothing and still lets the second receiver be removed.
     */
    public void unregisterBtReceiver(final Context context) {
        try {
            context.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception ignored) {
        }
        try {
            context.unregisterReceiver(mBluetoothStateReceiver);
        } catch (Exception ignored) {
        }
        BleUtils.logData("BT Receiver UN-registered: " + context.getClass().getSimpleName());
    }

    /**
     * The first service in discovery order that is both in the map and accepted by
     * canYouManageThisService wins. Example: services [A not mapped, B mapped but refused, C
     * mapped and accepted] reports C's processor. If none qualifies, onNoServicesAvailable fires
     * once after the loop.
     */
    public void initCharacteristic() {
        List<BluetoothGattService> supportedServices = mBleService.getSupportedGattServices();
        BleUtils.logData("Supported GATT services: " + supportedServices.size());
        if (supportedServices.size() == 0) {
            BleUtils.logData("No available GATT services");
            mStateListener.onNoServicesAvailable();
            return;
        }

        for (BluetoothGattService service : supportedServices) {
            BleUtils.logData("Checking service " + service.getUuid());
            if (serviceShellyDummyDeviceMap.containsKey(service.getUuid().toString().toLowerCase())) {
                ShellyGattRpcDevice device = serviceShellyDummyDeviceMap.get(service.getUuid().toString().toLowerCase());
                if (device != null && device.canYouManageThisService(service)) {
                    BleUtils.logData(device.getClass().getSimpleName() + " CAN MANAGE THIS SERVICE!!");
                    mStateListener.onDeviceProcessorFound(device, mBleService.getBluetoothDevice());
                    return;
                }
            }
        }
        mStateListener.onNoServicesAvailable();
    }

    @SuppressLint("MissingPermission")
    public void writeData(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Any write result comes back later through the WRITTEN, WRITE_ERROR or WRITE_TIMEOUT
        // broadcasts.
        mBleService.write(characteristic, value);
    }

    @SuppressLint("MissingPermission")
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A null characteristic is ignored; no read is started.
        if (characteristic != null) {
            mBleService.readCharacteristic(characteristic);
        }
    }

    /**
     * Sends exactly 4 bytes, little-endian. Example: 258 (0x102) is written as 02 01 00 00.
     */
    public void writeData(BluetoothGattCharacteristic characteristic, int value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(value);
        writeData(characteristic, byteBuffer.array());
    }

    /**
     * The flag lives in a static field of BleUtils, so it affects every controller instance.
     */
    public void setDebug(boolean debug) {
        BleUtils.debugEnabled = debug;
    }

    public void setDebugCallback(BleUtils.DebugCallback debugCallback) {
        BleUtils.setDebugCallback(debugCallback);
    }

    /**
     * Null until the service binds and again after it disconnects.
     */
    public BleService getBleService() {
        return mBleService;
    }
}
