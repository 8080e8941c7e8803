/*
 * Logs any exception caught in a coroutine whose context carries this handler, and does nothing
 * else with it.
 */
package cloud.elrarex.blelib

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * This is called when an exception occurs in a queue coroutine.
 */
internal class QueueExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        // Logs the whole stack trace, where the flow handler logs only the throwable's string.
        UtilsBle.logD(
            "BleConnection",
            "BleConnection.kt:137, exceptionHandleQueue, throwable.stackTraceToString=${throwable.stackTraceToString()}"
        )
    }
}
