/*
 * Emits ProcessNext on the connection's queueEvents at once, with no delay first.
 */
package cloud.elrarex.blelib

internal suspend fun processNextAfterServices(bleConnection: BleConnection) {
    bleConnection.queueEvents.emit(BleConnection.QueueEvent.ProcessNext)
}
