/*
 * Suspends for the given milliseconds, then emits ProcessNext so the request queue advances.
 */
package cloud.elrarex.blelib

import kotlinx.coroutines.delay

internal suspend fun handleCompleteRequestAfterDelay(delay: Long, owner: BleConnection) {
    delay(delay)
    owner.queueEvents.emit(BleConnection.QueueEvent.ProcessNext)
}
