/*
 * Mutable snapshot of a connection's state, status code, progress flags and optional error
 * message.
 */
package cloud.elrarex.blelib

data class ConnectionData(
    var state: Int?,
    var status: Int?,
    var isConnected: Boolean = false,
    var isConnecting: Boolean = false,
    var isBonding: Boolean = false,
    var isTimeout: Boolean = false,
    var error: Boolean = false,
    var errorMsg: String? = null
) {
    /**
     * Passes false for isConnecting, and the remaining flags and errorMsg keep their defaults.
     */
    constructor(connectionState: Int?, connectionStatus: Int?, isConnected: Boolean) : this(connectionState, connectionStatus, isConnected, false)
}
