/*
 * Queues RPC requests and runs them one at a time over rpcInterface. handleRequest adds a request
 * to requestList, and next() takes the head of the list once the current request has finished or
 * timed out. execute() then writes the frame in chunks and reads the response. Each started
 * request gets a TIMEOUT_MS timer in coroutineScopeTimeout, which marks the request as timed out
 * and calls next(). next() is @Synchronized on the handler, and the same lock guards additions to
 * requestList; observers see each executed request through sharedFlowOnExecute.
 */
package cloud.elrarex.blelib.rpc

import cloud.elrarex.blelib.UtilsBle
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch

class RpcHandler(aRpcInterface: RpcInterface) {

    companion object {
        const val TAG = "RpcHandler"
        const val TAG_CLASS = "RpcHandler.kt"
        const val TIMEOUT_MS = 30_000L
    }

    /**
     * Assigned once in init. The reads in execute use a safe call, so no read is issued while this
     * is null.
     */
    private var rpcInterface: RpcInterface? = null
    /**
     * The single coroutine that drives the current request's writes and reads. execute cancels the
     * previous one before launching a new one, and next() cancels it when the request ends.
     */
    private var job: Job? = null
    private var jobTimeout: Job? = null
    /**
     * The request in flight. Null means idle, so next() treats it as finished and dequeues the
     * next request.
     */
    private var requestCurrent: RpcRequest? = null
    /**
     * Passed as the size argument to every handleWrite call.
     */
    var mtuSize = 512

    private val requestList: MutableList<RpcRequest> = mutableListOf()
    private val exceptionHandlerTimeout = CoroutineExceptionHandler { _, _ -> }
    /**
     * Kept separate so that next() can drop all pending timers by cancelling and recreating this
     * scope without touching the execute jobs.
     */
    private var coroutineScopeTimeout: CoroutineScope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + exceptionHandlerTimeout
    )
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    private var coroutineScope: CoroutineScope = CoroutineScope(
        Dispatchers.Default + SupervisorJob() + exceptionHandler
    )
    /**
     * With no replay, a new observer misses earlier requests. The spare buffer with DROP_OLDEST
     * means tryEmit never fails; instead the oldest undelivered values are discarded when
     * collectors lag.
     */
    var sharedFlowOnExecute: MutableSharedFlow<RpcRequest?> =
        MutableSharedFlow(
            replay = 0,
            extraBufferCapacity = 100,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    /**
     * Keys are weak references to observers, so the map alone does not keep an observer alive.
     */
    val onExecuteObservers = ConcurrentHashMap<WeakReference<Any>, Job>()
    fun addOnExecuteObserver(observer: Any, callback: (RpcRequest?) -> Any): Job {
        val weakReference = WeakReference(observer)
        val weakReferenceHandler = WeakReference(this)
        val job = coroutineScope.launch {
            val handler = weakReferenceHandler.get() ?: return@launch
            // The collection ends only when its job is cancelled. A collected observer is noticed
            // only when the next value arrives.
            handler.sharedFlowOnExecute.collect { data ->
                // The observer was garbage collected, stop observing
                if (weakReference.get() == null) {
                    // Removing the entry and cancelling its job from inside collect stops this
                    // observer's collection.
                    onExecuteObservers.remove(weakReference)?.cancel()
                    return@collect
                }
                callback(data)
            }
        }
        onExecuteObservers[weakReference] = job
        return job
    }

    fun removeOnExecuteObserver(job: Job?) {
        // Leaves the entry in onExecuteObservers. It is removed only when its observer is
        // collected or when cancel() runs.
        job?.cancel()
    }

    /**
     * Setting isTimeout makes next()'s first condition true, so the current request is completed
     * even though its reads are incomplete.
     */
    private val actionTimeout = {
        requestCurrent?.isTimeout = true
        next()
    }

    init {
        this.rpcInterface = aRpcInterface
    }

    fun handleRequestUrl(url: String, completion: ((RpcRequest?) -> Unit)) {
        val requestFrame = RpcRequest.getRequestFrame(url)
        handleRequest(requestFrame, completion)
    }

    fun handleRequest(requestFrame: String, completion: ((RpcRequest?) -> Unit)) {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, handleRequest, requestFrame=$requestFrame")
        val aRequest = RpcRequest(requestFrame, completion)
        synchronized(this) { requestList.add(aRequest) }
        next()
    }

    fun handleRequest(request: RpcRequest) {
        synchronized(this) { requestList.add(request) }
        next()
    }

    /**
     * Feeds response data that arrives from outside into the current request. With no current
     * request, it just tries to advance the queue.
     */
    fun handleData(uuid: String, data: ByteArray?) {
        if (requestCurrent == null) {
            next()
            return
        }
        data?.let {
            requestCurrent?.handleRead(uuid, data)
            // The check is true when requestCurrent is null or its read has finished. Null data
            // changes nothing.
            if (requestCurrent?.isFinishedRead != false) {
                next()
            }
        }
    }

    private fun execute(request: RpcRequest?) {
        // The emit comes before the null check, so observers also receive null.
        sharedFlowOnExecute.tryEmit(request)
        if (request == null) {
            next()
        } else {
            job?.let {
                if (it == null) {
                    return@let
                }
                it.cancel()
            }
            job = coroutineScope.launch {
                delay(RpcConstants.RPC_DELAY_MS)
                // The first chunk goes to the TX control characteristic; the remaining chunks go
                // to the data characteristic until isFinishedWrite.
                request.handleWrite(rpcInterface, RpcConstants.RPC_CHAR_TX_CTL_UUID, mtuSize)
                while (!request.isFinishedWrite) {
                    delay(RpcConstants.RPC_DELAY_MS)
                    request.handleWrite(rpcInterface, RpcConstants.RPC_CHAR_DATA_UUID, mtuSize)
                }
                var triesRx = 0
                // Polls the RX control characteristic up to retryRx times while no response length
                // is known. If retryRx is 0, this loop is skipped.
                while (request.response.rxLength <= 0  && triesRx < request.retryRx) {
                    val readCompletable = CompletableDeferred<String>()
                    val callback: (String, ByteArray) -> Boolean = { s, byteArray ->
                        request.handleRead(s, byteArray)
                        readCompletable.complete(s)
                        true
                    }
                    delay(RpcConstants.RPC_DELAY_MS)
                    rpcInterface?.read(RpcConstants.RPC_CHAR_RX_CTL_UUID, callback)
                    // Suspends until the read callback fires, or until next() cancels this job
                    // when the request ends.
                    readCompletable.await()
                    triesRx += 1
                }
                if (request.isFinishedRead) {
                    next()
                } else {
                    // These reads go through handleData, which calls next() once isFinishedRead
                    // turns true; next() then cancels this job.
                    while (!request.isFinishedRead) {
                        val readCompletable = CompletableDeferred<String>()
                        val callback: (String, ByteArray) -> Boolean = { s, byteArray ->
                            handleData(s, byteArray)
                            readCompletable.complete(s)
                            true
                        }
                        delay(RpcConstants.RPC_DELAY_MS)
                        rpcInterface?.read(RpcConstants.RPC_CHAR_DATA_UUID, callback)
                        readCompletable.await()
                    }
                }
            }
        }
    }

    @Synchronized
    fun next() {
        // Passes when there is no current request, when it has timed out, or when both its write
        // and read have finished. A request that is still in progress returns here without any
        // change.
        if (requestCurrent?.isTimeout != false
            || (requestCurrent?.isFinishedWrite != false && requestCurrent?.isFinishedRead != false)
        ) {

            jobTimeout?.cancel()
            coroutineScopeTimeout.cancel()
            coroutineScopeTimeout = CoroutineScope(
                Dispatchers.Default + SupervisorJob() + exceptionHandlerTimeout
            )
            requestCurrent?.response?.response?.let {
                if (it.isNotEmpty()) {
                    val unavailable = RpcRequest.isUnavailable(it)
                    // Device is busy: retry the same request after the given number of seconds
                    if (unavailable.first && unavailable.second > 0) {
                        // A fresh request is built from the same JSON and completion, so the old
                        // completion is not called and requestList stays as it is.
                        requestCurrent =
                            RpcRequest(
                                requestCurrent!!.jsonString,
                                requestCurrent!!.completion
                            )
                        // Waits the reported number of seconds, converted to milliseconds. Only
                        // then does it restart the timeout and run the request again.
                        UtilsBle.launchDelayed(
                            unavailable.second * 1000L,
                            0L,
                            coroutineScope
                        ) {
                            jobTimeout = RpcConstants.launchDelayed(
                                TIMEOUT_MS, 0L, coroutineScopeTimeout, actionTimeout
                            )
                            execute(requestCurrent)
                        }
                        return
                    }
                }
            }
            // The completion runs with the finished request, including one that timed out.
            requestCurrent?.completion?.let {
                requestCurrent?.let { completion -> it(completion) }
            }
            job?.cancel()
            requestCurrent = null
            if (requestList.isNotEmpty()) {
                requestCurrent = requestList.removeAt(0)
                execute(requestCurrent)
                // The timer is started right after execute launches its job.
                jobTimeout = RpcConstants.launchDelayed(
                    TIMEOUT_MS, 0L, coroutineScopeTimeout, actionTimeout
                )
            }
        }
    }

    fun cancel() {
        // Drops the current request and all queued requests without calling their completions,
        // then cancels and forgets every observer job.
        job?.cancel()
        requestCurrent = null
        requestList.clear()
        onExecuteObservers.forEach {
            it.value.cancel()
        }
        onExecuteObservers.clear()
    }
}
