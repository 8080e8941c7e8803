/*
 * Stores a connected snapshot of connectionState and connectionStatus in connectionDataLast, then
 * emits it on connectionData.
 */
package cloud.elrarex.blelib

internal suspend fun BleConnection.emitConnectedConnectionData() {
    connectionDataLast = ConnectionData(
        connectionState = connectionState,
        connectionStatus = connectionStatus,
        isConnected = true,
    )

    connectionData.emit(connectionDataLast!!)
}
