/*
 * Bonds with one device and, when a PIN was given, answers that device's PIN pairing request
 * itself. bondWithDevice records the target and PIN, registers this receiver for
 * ACTION_PAIRING_REQUEST on its first call and calls createBond; onReceive then matches each
 * request by address. unregister() stops the listening and does nothing when not registered.
 */
package com.weldalia.rpcgatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.nio.charset.StandardCharsets;

/**
 * Bonds with a device and answers its pairing request with the given PIN; without a PIN the system asks the user.
 */
@SuppressLint("MissingPermission")
public class BondingRequestReceiver extends BroadcastReceiver {
    private final Context mContext;
    private BluetoothDevice mDevice;
    private String mPin;
    /**
     * A later bondWithDevice does not register again; it only replaces mDevice and mPin.
     */
    private boolean registered = false;

    public BondingRequestReceiver(Context context) {
        mContext = context;
    }

    public void bondWithDevice(BluetoothDevice device, String pin) {
        mDevice = device;
        mPin = pin;
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a receiver registered at run time must say whether it is exported;
                // pairing requests are sent by the system, so EXPORTED is used.
                mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(this, filter);
            }
            registered = true;
        }
        BleUtils.logData("Bonding with " + device.getAddress() + (pin != null ? " using a PIN" : ""));
        device.createBond();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Without a PIN, or for another device, the request is left alone for the system to show
        // to the user; addresses are compared ignoring case.
        if (mPin == null || device == null || mDevice == null || !device.getAddress().equalsIgnoreCase(mDevice.getAddress())) return;
        int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
        // Only the PIN variant is answered; other variants, such as passkey confirmation, are left
        // to the system.
        if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
            BleUtils.logData("Answering the pairing request of " + device.getAddress());
            device.setPin(mPin.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void unregister() {
        if (!registered) return;
        registered = false;
        // unregisterReceiver throws when the receiver is not registered; any exception is ignored
        // because the flag is already false.
        try {
            mContext.unregisterReceiver(this);
        } catch (Exception ignored) {
        }
    }
}
