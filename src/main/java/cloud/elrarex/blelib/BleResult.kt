/*
 * Carries one outcome: optional connection data, device, message and map; isError is true exactly
 * when error is non-null.
 */
package cloud.elrarex.blelib

import java.util.LinkedHashMap

class BleResult(
    var connectionData: ConnectionData? = null,
    var bleDevice: BleDevice? = null,
    var error: String? = null,
    var message: String? = null,
    var dataMap: Map<Any, Any> = LinkedHashMap()
) {
    val isError: Boolean
        get() = this.error != null
}
