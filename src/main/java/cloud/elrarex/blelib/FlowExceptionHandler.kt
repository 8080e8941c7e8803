package cloud.elrarex.blelib

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * This is called when an exception occurs in a flow coroutine.
 */
internal class FlowExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Logs only the throwable's string form, without a stack trace. It is not rethrown.
     */
    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        UtilsBle.logD("BleConnection", "BleConnection.kt:158, exceptionHandleFlow, throwable=$throwable")
    }
}
