/*
 * Takes queue events one at a time and hands each to the matching handler on the connection. For
 * EnqueueJob, joining the job suspends this collector, so later events are handled only after that
 * job finishes.
 */
package cloud.elrarex.blelib

import kotlinx.coroutines.flow.FlowCollector

private class QueueEventCollector(private val owner: BleConnection): FlowCollector<BleConnection.QueueEvent> {
    override suspend fun emit(value: BleConnection.QueueEvent) {
        UtilsBle.logD("BleConnection", "BleConnection.kt:${Thread.currentThread().stackTrace[2].lineNumber}, collect, event=$value")

        when (value) {
            is BleConnection.QueueEvent.EnqueueRequest -> {
                owner.handleEnqueueRequest(value.request)
            }
            is BleConnection.QueueEvent.CompleteRequest -> owner.handleCompleteRequest(value.delay)
            is BleConnection.QueueEvent.ProcessNext -> owner.handleProcessNext()
            is BleConnection.QueueEvent.ClearQueue -> owner.handleClearQueue()
            is BleConnection.QueueEvent.EnqueueJob -> { value.job.join() }
        }
    }
}
