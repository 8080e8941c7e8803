/*
 * Suspends 500 ms, then emits CompleteRequest(0L) on the connection's queueEvents.
 */
package cloud.elrarex.blelib

import kotlinx.coroutines.delay

internal suspend fun completeRequestAfterServicesDelay(bleConnection: BleConnection) {
    delay(500)
    bleConnection.queueEvents.emit(BleConnection.QueueEvent.CompleteRequest(0L))
}
