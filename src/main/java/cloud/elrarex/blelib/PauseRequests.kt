/*
 * Pauses the queue by putting a wait request first and re-queuing a copy of the interrupted
 * current request so it runs again later. Afterwards the current request slot is empty and its
 * timeout is cancelled.
 */
package cloud.elrarex.blelib

import kotlin.random.Random

/* Inserts a "pause requests" BleRequest at the front of connectionWorkRequests (or of pendingRequests
 * when connectionWorkRequests is empty) and re-queues a copy of the current request right behind it.
 */
internal fun pauseRequests(owner: BleConnection) {
    val requestPause = BleRequest().apply {
        id = "request_pause_id" + Random.nextInt()
        requestType = BleRequest.REQUEST_TYPE_WAIT
        work = {
            UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, start request pause")
        }
        completion = {
            UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, finish request pause")
        }
    }

    if (owner.connectionWorkRequests.isEmpty()) {
        if (owner.pendingRequests.isEmpty()) {
            owner.pendingRequests.add(requestPause)
        } else {
            // On an empty list, add and add(0) give the same result, so both branches put the
            // pause request first.
            owner.pendingRequests.add(0, requestPause)
        }
    } else {
        owner.connectionWorkRequests.add(0, requestPause)
    }

    if (owner.currentRequest != null) {
        // The copy's error and completed flags are reset so that it runs as a fresh request.
        val clonedCurrentRequest = BleRequest.fromRequest(owner.currentRequest!!).also {
            it.error = ""
            it.completed = false
        }

        if (owner.currentRequest?.requestType == BleRequest.REQUEST_TYPE_DISCOVER_SERVICES ||
            owner.currentRequest?.requestType == BleRequest.REQUEST_TYPE_REQUEST_MTU) {
            // Index minOf(1, size) is 0 for an empty list and 1 otherwise. So the copy goes
            // second, right behind the pause request when both are in the same list.
            owner.connectionWorkRequests.add(minOf(1, owner.connectionWorkRequests.size), clonedCurrentRequest)
        } else {
            owner.pendingRequests.add(minOf(1, owner.pendingRequests.size), clonedCurrentRequest)
        }
    }
    owner.currentRequest = null
    owner.cancelTimeout()
}
