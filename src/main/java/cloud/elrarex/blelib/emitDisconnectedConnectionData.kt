/*
 * Stores a disconnected snapshot of connectionState and connectionStatus in connectionDataLast,
 * then emits it on connectionData.
 */
package cloud.elrarex.blelib

internal suspend fun BleConnection.emitDisconnectedConnectionData() {
    connectionDataLast = ConnectionData(
        connectionState = connectionState,
        connectionStatus = connectionStatus,
        isConnected = false,
    )

    connectionData.emit(connectionDataLast!!)
}
