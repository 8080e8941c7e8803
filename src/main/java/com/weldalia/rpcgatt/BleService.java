/*
 * Public calls such as requestMTU, readCharacteristic and write do not touch the link directly:
 * each posts a Runnable onto a main-looper Handler queue, and next() polls and runs one at a time.
 * The matching GattCallback, a timeout runnable or an immediate failure to start calls next()
 * again, so a new operation starts only after the previous one ends. Stack callbacks are re-posted
 * onto the same handler, so the queue, flags and timeouts are handled in posting order on the main
 * looper. initialize() must succeed before connect(). close() drops the link, the queue and every
 * posted callback.
 */
package com.weldalia.rpcgatt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * The GATT connection BleController drives: one device at a time, one GATT operation in flight (the others wait
 * in a queue), services discovered on connect, time limits on connect, discovery and writes. Every result goes
 * out as an in-app broadcast "cloud.elrarex.bluetooth.le.*" with the extras EXTRA_UUID, EXTRA_RAW_DATA, EXTRA_SIZE
 * (the MTU) and EXTRA_STATUS (the GATT status of a failed write or of a disconnect).
 */
@SuppressLint("MissingPermission")
public class BleService extends Service {
    private static final String PREFIX = "cloud.elrarex.bluetooth.le.";
    /**
     * Delays in milliseconds for postDelayed; the connect limit is kept apart in mConnectTimeout
     * so it can be changed.
     */
    private static final long DISCOVERY_TIMEOUT = 10000, WRITE_TIMEOUT = 5000;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Operations wait here in FIFO order until next() polls them.
     */
    private final Queue<Runnable> mOperations = new ArrayDeque<>();
    /**
     * True from when next() starts an operation until next() finds the queue empty; enqueue starts
     * the queue itself only while this is false, so an operation added behind a running one waits
     * for that one's completion to call next().
     */
    private boolean mBusy = false;
    /**
     * Set while a write or a discovery has started and neither its callback nor its timeout has
     * arrived; the callbacks call next() only when the flag was still set, so a callback arriving
     * after the timeout already advanced the queue does not advance it twice.
     */
    private boolean mWritePending = false, mDiscoveryPending = false;
    /**
     * Connect limit in milliseconds, read by connect() when it posts the timeout, so
     * setConnectTimeout affects later connects only.
     */
    private int mConnectTimeout = 15000;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Target and bytes of the latest write, kept so the timeout broadcast and
     * onCharacteristicWrite can report them.
     */
    private BluetoothGattCharacteristic mWriting;
    private byte[] mWritingValue;

    /**
     * Returned from onBind so a client in the same process can call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT link is released once no client stays bound.
        close();
        return super.onUnbind(intent);
    }

    /**
     * connect() returns false while mBluetoothAdapter is null, so this must succeed first; it
     * fails when there is no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
        return mBluetoothAdapter != null;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        // Drops any earlier link, queued operations and timeouts, so only one device is handled at
        // a time.
        close();
        // BluetoothAdapter accepts only upper-case hex digits in an address, so a lower-case
        // address is upper-cased first.
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address.toUpperCase());
        BleUtils.logData("Connecting to " + address);
        // autoConnect false asks for a direct LE connection; results arrive in mGattCallback.
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        // Cancelled on STATE_CONNECTED, by disconnect() or by close(); if none of these comes
        // first it broadcasts CONNECT_TIMEOUT and closes the link.
        mHandler.postDelayed(mConnectTimeoutRunnable, mConnectTimeout);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        // Only the connect timeout is cancelled here; the queue and flags are cleared later, in
        // the STATE_DISCONNECTED callback.
        mHandler.removeCallbacks(mConnectTimeoutRunnable);
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public void close() {
        // With a null token every pending runnable on mHandler goes, including posted enqueue and
        // callback runnables not yet run, not only the timeouts.
        mHandler.removeCallbacksAndMessages(null);
        mOperations.clear();
        mBusy = mWritePending = mDiscoveryPending = false;
        // Once mBluetoothGatt is replaced, connection-state callbacks from the old object fail the
        // gatt != mBluetoothGatt check and are ignored.
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * The reliable-write calls act on the link at once and bypass the operation queue.
     */
    public boolean beginReliableWrite() {
        return mBluetoothGatt != null && mBluetoothGatt.beginReliableWrite();
    }

    public boolean executeReliableWrite() {
        return mBluetoothGatt != null && mBluetoothGatt.executeReliableWrite();
    }

    public void abortReliableWrite() {
        if (mBluetoothGatt != null) mBluetoothGatt.abortReliableWrite();
    }

    public BluetoothGatt getBluetoothGattConnection() {
        return mBluetoothGatt;
    }

    /**
     * Gives a new empty list when there is no link, so callers need no null check.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt != null ? mBluetoothGatt.getServices() : new ArrayList<>();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Completes in onMtuChanged, which calls next(); if the request cannot start, the queue moves
     * on at once with no broadcast.
     */
    public void requestMTU(int mtu) {
        enqueue(() -> {
            if (mBluetoothGatt == null || !mBluetoothGatt.requestMtu(mtu)) next();
        });
    }

    /**
     * Completes in onCharacteristicRead; a read that cannot start is skipped without a broadcast.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        enqueue(() -> {
            if (mBluetoothGatt == null || !mBluetoothGatt.readCharacteristic(characteristic)) next();
        });
    }

    /**
     * From API 33 writeCharacteristic returns a BluetoothStatusCodes value; older releases return
     * only a boolean, mapped here to SUCCESS or GATT_FAILURE so both paths share the check below.
     */
    public void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        enqueue(() -> {
            mWriting = characteristic;
            mWritingValue = value;
            int result;
            if (mBluetoothGatt == null) {
                result = BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result = mBluetoothGatt.writeCharacteristic(characteristic, value, characteristic.getWriteType());
            } else {
                characteristic.setValue(value);
                result = mBluetoothGatt.writeCharacteristic(characteristic) ? BluetoothStatusCodes.SUCCESS : BluetoothGatt.GATT_FAILURE;
            }
            // A started write waits for onCharacteristicWrite or the 5 s timeout; any other result
            // is broadcast at once as a write error carrying that result in EXTRA_STATUS, and the
            // queue advances.
            if (result == BluetoothStatusCodes.SUCCESS) {
                mWritePending = true;
                mHandler.postDelayed(mWriteTimeoutRunnable, WRITE_TIMEOUT);
            } else {
                broadcast(new Intent(PREFIX + "ACTION_GATT_CHARACTERISTIC_WRITE_ERROR")
                        .putExtra(PREFIX + "EXTRA_UUID", characteristic.getUuid().toString()).putExtra(PREFIX + "EXTRA_STATUS", result));
                next();
            }
        });
    }

    /**
     * The post keeps each queue change on the main looper in call order; when nothing is running
     * the new operation starts straight away.
     */
    private void enqueue(Runnable operation) {
        mHandler.post(() -> {
            mOperations.add(operation);
            if (!mBusy) next();
        });
    }

    /**
     * Every completion path calls this; an empty queue clears mBusy, so the next enqueue restarts
     * it.
     */
    private void next() {
        Runnable operation = mOperations.poll();
        mBusy = operation != null;
        if (operation != null) operation.run();
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private final Runnable mConnectTimeoutRunnable = () -> {
        BleUtils.logData("Connect timeout");
        broadcast(new Intent(PREFIX + "ACTION_GATT_CONNECT_TIMEOUT"));
        // Closing also cancels the still-pending connection attempt, clears the queue and discards
        // the gatt object.
        close();
    };

    private final Runnable mDiscoveryTimeoutRunnable = () -> {
        // Also run directly when discoverServices cannot start, after its delayed copy is removed,
        // so the queue advances exactly once either way.
        mDiscoveryPending = false;
        broadcast(new Intent(PREFIX + "ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT"));
        next();
    };

    private final Runnable mWriteTimeoutRunnable = () -> {
        mWritePending = false;
        broadcast(new Intent(PREFIX + "ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT")
                .putExtra(PREFIX + "EXTRA_UUID", mWriting != null ? mWriting.getUuid().toString() : null));
        next();
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                // Ignores callbacks from a gatt that close() or a later connect() has replaced.
                if (gatt != mBluetoothGatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mHandler.removeCallbacks(mConnectTimeoutRunnable);
                    broadcast(new Intent(PREFIX + "ACTION_GATT_CONNECTED"));
                    // Discovery goes through the queue like any operation and ends in
                    // onServicesDiscovered or in the 10 s discovery timeout.
                    enqueue(() -> {
                        mDiscoveryPending = true;
                        mHandler.postDelayed(mDiscoveryTimeoutRunnable, DISCOVERY_TIMEOUT);
                        if (!gatt.discoverServices()) {
                            mHandler.removeCallbacks(mDiscoveryTimeoutRunnable);
                            mDiscoveryTimeoutRunnable.run();
                        }
                    });
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Clears everything close() clears except mBluetoothGatt, which stays open
                    // until close() is called.
                    mHandler.removeCallbacksAndMessages(null);
                    mOperations.clear();
                    mBusy = mWritePending = mDiscoveryPending = false;
                    broadcast(new Intent(PREFIX + "ACTION_GATT_DISCONNECTED").putExtra(PREFIX + "EXTRA_STATUS", status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                mHandler.removeCallbacks(mDiscoveryTimeoutRunnable);
                boolean pending = mDiscoveryPending;
                mDiscoveryPending = false;
                // A failed discovery status is broadcast with the same action as a timeout.
                broadcast(new Intent(PREFIX + (status == BluetoothGatt.GATT_SUCCESS ? "ACTION_GATT_SERVICES_DISCOVERED" : "ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT")));
                // A result arriving after the timeout is still broadcast but does not call next()
                // a second time.
                if (pending) next();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mHandler.post(() -> {
                // The status is not checked; the MTU is broadcast as reported.
                broadcast(new Intent(PREFIX + "MTU_CHANGED").putExtra(PREFIX + "EXTRA_SIZE", mtu));
                next();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            mHandler.post(() -> {
                // A failed read is only logged, with no broadcast; either way the queue advances.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcast(new Intent(PREFIX + "ACTION_GATT_CHARACTERISTIC_READ")
                            .putExtra(PREFIX + "EXTRA_UUID", characteristic.getUuid().toString()).putExtra(PREFIX + "EXTRA_RAW_DATA", value));
                } else {
                    BleUtils.logData("Reading " + characteristic.getUuid() + " failed: " + status);
                }
                next();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // From API 33 the stack calls the value-carrying overload, so this guard keeps a read
            // from being handled twice; older releases route here and pass the characteristic's
            // stored value on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                mHandler.removeCallbacks(mWriteTimeoutRunnable);
                boolean pending = mWritePending;
                mWritePending = false;
                // EXTRA_RAW_DATA is the last value given to write(), not a value read back from
                // the device.
                Intent intent = new Intent(PREFIX + (status == BluetoothGatt.GATT_SUCCESS ? "ACTION_GATT_CHARACTERISTIC_WRITTEN" : "ACTION_GATT_CHARACTERISTIC_WRITE_ERROR"));
                broadcast(intent.putExtra(PREFIX + "EXTRA_UUID", characteristic.getUuid().toString())
                        .putExtra(PREFIX + "EXTRA_RAW_DATA", mWritingValue).putExtra(PREFIX + "EXTRA_STATUS", status));
                if (pending) next();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications are not queue operations, so they never call next().
            mHandler.post(() -> broadcast(new Intent(PREFIX + "ACTION_GATT_CHARACTERISTIC_CHANGED")
                    .putExtra(PREFIX + "EXTRA_UUID", characteristic.getUuid().toString()).putExtra(PREFIX + "EXTRA_RAW_DATA", value)));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Same routing as the read overload above, for notifications before API 33.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };
}
