/*
 * Opens an LE-transport GATT connection to the device with the connection's context and GATT
 * callback, and stores the returned handle in bluetoothGatt.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothDevice
import java.lang.ref.WeakReference

@Suppress("deprecation")
internal fun connectBluetoothGatt(
    weakThis: WeakReference<BleConnection>,
    bluetoothDevice: BluetoothDevice?,
    autoConnect: Boolean,
    owner: BleConnection
) {
    val thiz = weakThis.get() ?: return
    // A null device throws NullPointerException here, before any connection is attempted.
    thiz.bluetoothGatt = bluetoothDevice!!.connectGatt(
        thiz.weakContext.get(),
        autoConnect,
        thiz.bluetoothGattCallback,
        BluetoothDevice.TRANSPORT_LE
    )
    UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, bluetoothGatt=${owner.bluetoothGatt}")
}
