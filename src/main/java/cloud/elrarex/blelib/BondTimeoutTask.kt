/*
 * Ends a bonding attempt when run: if the connection still exists, it unregisters and clears the
 * bonding receiver, then reports failure through the callback as (false, false).
 */
package cloud.elrarex.blelib

import java.lang.ref.WeakReference

public class BondTimeoutTask internal constructor(
    private val weakThis: WeakReference<BleConnection>,
    private val callback: (success: Boolean, bonded: Boolean) -> Unit
) : Runnable {
    override fun run() {
        UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, bond timeout")
        val thiz = weakThis.get() ?: return

        thiz.bondingBroadcastReceiver?.also {
            thiz.unregisterBroadcastReceiver(thiz.weakContext.get(), it)

            thiz.bondingBroadcastReceiver = null
        }
        callback.invoke(false, false)
    }
}
