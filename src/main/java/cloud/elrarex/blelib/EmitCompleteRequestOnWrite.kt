/*
 * Emits a CompleteRequest with delay 0 onto the connection's queue events.
 */
package cloud.elrarex.blelib

internal suspend fun emitCompleteRequestOnWrite(owner: BleConnection) {
    owner.queueEvents.emit(BleConnection.QueueEvent.CompleteRequest(0))
}
