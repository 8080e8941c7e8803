/*
 * Starts ScanService, binds to it and publishes the bound instance both in a plain field and in an
 * ObservableField for data binding. setup must run first: it stores the context weakly,
 * startService creates the ServiceConnection, and bindService then uses it. When the connection
 * arrives, the ScanService taken from the binder is set up with the constructor's adapter and then
 * published. On disconnect, both references are cleared. Companion helpers build ScanFilters and
 * test a scan result against a filter list.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.databinding.ObservableField
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class ScanBle(var bluetoothAdapter: BluetoothAdapter?) {
    companion object {
        const val MANUFACTURER_ID_SHELLY = 2985
        const val TAG = "ScanBle"
        const val TAG_CLASS = "ScanBle.kt"

        fun scanFilterByManufacturer(manufacturerId: Int): ScanFilter {
            // Empty data and mask arrays leave nothing to compare, so the filter accepts any
            // advertisement that carries manufacturer data under this ID.
            return ScanFilter.Builder().setManufacturerData(manufacturerId, ByteArray(0), ByteArray(0))
                .build()
        }

        fun scanFilterByDevice(deviceAddress: String): ScanFilter {
            return try {
                // Uppercasing matters because setDeviceAddress throws on addresses that are not in
                // uppercase colon-separated form.
                ScanFilter.Builder().setDeviceAddress(deviceAddress.uppercase(Locale.getDefault()))
                    .build()
            } catch (throwable: Throwable) {
                // Any failure yields an empty filter, which matches every scan result.
                ScanFilter.Builder().build()
            }
        }

        /**
         * The result is true as soon as one filter matches, and false for a null result or an
         * empty list.
         */
        fun matches(scanFilters: List<ScanFilter>, scanResult: ScanResult?): Boolean {
            if (scanResult == null) {
                return false
            }

            for (scanFilter in scanFilters) {
                if (scanFilter.matches(scanResult)) {
                    return true
                }
            }

            return false
        }
    }

    var service: ScanService? = null
    var observableService: ObservableField<ScanService?> = ObservableField()

    var scanFilters: CopyOnWriteArrayList<ScanFilter> = CopyOnWriteArrayList()

    private var mWeakContext: WeakReference<Context>? = null
    private var mServiceConnection: ServiceConnection? = null

    /**
     * The unbind here only happens if the stored context is still reachable.
     */
    protected fun finalize() {
        unbindService()
    }

    /**
     * The order matters: bindService dereferences mServiceConnection with !!, and that connection
     * is created only by startService.
     */
    fun setup(context: Context?) {
        if (context == null) {
            throw RuntimeException("Context is null")
        }

        // When the context has been collected, later start, bind, unbind and stop calls return
        // without doing anything.
        mWeakContext = WeakReference(context)

        startService()
        bindService()
    }

    private fun startService() {
        val ctx = mWeakContext?.get()
        if (ctx == null) {
            return
        }

        // The callbacks reach this instance through weakThis and do nothing further once it has
        // been collected.
        val weakThis = WeakReference(this)
        mServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
                val line = Thread.currentThread().stackTrace[2].lineNumber

                val scanServiceBinder: ScanServiceBinder? =
                    if (binder is ScanServiceBinder) (binder as ScanServiceBinder?) else null
                UtilsBle.logD(
                    TAG,
                    "$TAG_CLASS:$line, startService, onServiceConnected, service.scanService=${scanServiceBinder?.scanService.toString()}"
                )

                val ble = weakThis.get() ?: return

                // A binder of any other type leaves service null, and that null is still
                // published.
                val scanService: ScanService? =
                    if (binder is ScanServiceBinder) (binder as ScanServiceBinder).scanService else null
                ble.service = scanService

                // setup runs before publishing, so observers of observableService receive an
                // already configured service.
                ble.service?.setup(bluetoothAdapter)

                ble.observableService.set(ble.service)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                val line = Thread.currentThread().stackTrace[2].lineNumber
                UtilsBle.logD(TAG, "$TAG_CLASS:$line, startService, onServiceDisconnected")

                val ble = weakThis.get() ?: return

                ble.service = null
                ble.observableService.set(null)
            }
        }
        // A started service keeps running after unbind until stopService is called.
        ctx.startService(Intent(ctx, ScanService::class.java))
    }

    fun stopService() {
        // Unbinding first matters because a stopped service is not destroyed while a binding
        // remains.
        unbindService()

        val ctx = mWeakContext?.get()
        if (ctx == null) {
            return
        }

        ctx.stopService(Intent(ctx, ScanService::class.java))
    }

    private fun bindService() {
        val ctx = mWeakContext?.get()
        if (ctx == null) {
            return
        }

        val intent = Intent(ctx, ScanService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        ctx.bindService(intent, mServiceConnection!!, Context.BIND_AUTO_CREATE)
    }

    fun unbindService() {
        val ctx = mWeakContext?.get()
        if (ctx == null) {
            return
        }

        // Nulling the field prevents a second unbind of an unregistered connection. An explicit
        // unbind does not trigger onServiceDisconnected, so service and observableService keep
        // their last value.
        if (mServiceConnection != null) {
            ctx.unbindService(mServiceConnection!!)
            mServiceConnection = null
        }
    }
}
