/*
 * Lifts a pause by removing the first wait request from pendingRequests.
 */
package cloud.elrarex.blelib

internal fun resumeRequests(owner: BleConnection) {
    UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, resumeRequests, job")

    for (i in owner.pendingRequests.indices) {
        val request = owner.pendingRequests[i]

        // remove the first "pause requests" request
        if (request.requestType == BleRequest.REQUEST_TYPE_WAIT) {
            owner.pendingRequests.removeAt(i)
            // The loop must stop here, because its index range was fixed before the removal and
            // continuing could run past the end of the shortened list.
            break
        }
    }
}
