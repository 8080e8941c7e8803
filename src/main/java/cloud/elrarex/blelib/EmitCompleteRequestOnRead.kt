/*
 * Emits a CompleteRequest with its default delay onto the connection's queue events.
 */
package cloud.elrarex.blelib

internal suspend fun emitCompleteRequestOnRead(owner: BleConnection) {
    owner.queueEvents.emit(BleConnection.QueueEvent.CompleteRequest())
}
