/*
 * Watches bond-state broadcasts during a bonding attempt and ends the attempt once the watched
 * device is bonded. Broadcasts for any other device are logged and ignored. On BOND_BONDED, the
 * pending bonding timeout runnable is removed from the UI handler, the receiver unregisters itself
 * from the connection and clears its field, and the callback gets (true, true). Other bond states,
 * such as bonding or none, only produce a log line and leave the receiver registered.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

public class BondingReceiver internal constructor(
    private val weakThis: WeakReference<BleConnection>,
    private val bluetoothDevice: BluetoothDevice,
    private val callback: (success: Boolean, bonded: Boolean) -> Unit
) : BroadcastReceiver() {

    @Suppress("deprecation")
    override fun onReceive(context: Context?, intent: Intent) {
        // If the connection has already been garbage collected, the broadcast is dropped without
        // any callback.
        val thiz = weakThis.get() ?: return

        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // -1 is the default when the extra is absent, and it matches no branch of the when below.
        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
        val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
        UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, bondingBroadcastReceiver, onReceive, device.address=${device?.address}, bondState=${BleConnection.getBondState(bondState)}, previousBondState=${BleConnection.getBondState(previousBondState)}")

        if (device?.address != bluetoothDevice.address) {
            UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, bondingBroadcastReceiver, onReceive, return")
            return
        }

        when (bondState) {
            BluetoothDevice.BOND_BONDED -> {
                if (thiz.runnableTimeoutBonding != null) {
                    thiz.handlerUI.removeCallbacks(thiz.runnableTimeoutBonding!!)
                }
                thiz.bondingBroadcastReceiver?.also {
                    thiz.unregisterBroadcastReceiver(thiz.weakContext.get(), it)

                    thiz.bondingBroadcastReceiver = null
                }
                callback.invoke(true, true)
            }
        }
    }
}
