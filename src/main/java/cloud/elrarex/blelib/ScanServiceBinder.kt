/*
 * Binder carrying a ScanService reference, which ScanBle reads when its connection arrives.
 */
package cloud.elrarex.blelib

import android.os.Binder

class ScanServiceBinder : Binder() {
    var scanService: ScanService? = null
}
