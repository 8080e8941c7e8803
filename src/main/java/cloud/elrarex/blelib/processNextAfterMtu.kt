/*
 * Emits ProcessNext on the connection's queueEvents at once, with no delay first.
 */
package cloud.elrarex.blelib

internal suspend fun processNextAfterMtu(bleConnection: BleConnection) {
    bleConnection.queueEvents.emit(BleConnection.QueueEvent.ProcessNext)
}
