/*
 * Suspends 600 ms, then emits CompleteRequest(0L) on the connection's queueEvents.
 */
package cloud.elrarex.blelib

import kotlinx.coroutines.delay

internal suspend fun completeRequestAfterDelay600(bleConnection: BleConnection) {
    delay(600)
    bleConnection.queueEvents.emit(BleConnection.QueueEvent.CompleteRequest(0L))
}
