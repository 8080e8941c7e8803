/*
 * Manages one BLE GATT connection and runs its operations one at a time through a request queue.
 * Callers hand BleRequest objects to enqueueRequest or connect. Each call emits an event on
 * queueEvents, and the collector started by setup handles those events in order on the
 * single-threaded queueScope. handleProcessNext takes the next request, serving connection work
 * before ordinary requests, and executeRequest starts it. The matching BluetoothGattCallback
 * method, a timeout or resumeRequests then emits CompleteRequest, which runs the request's
 * completion, publishes it on sharedFlowRequestCompleted and schedules the next request. setup
 * must run before connect, and bonding runs separately through a broadcast receiver and a
 * main-thread timeout.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.nio.ByteOrder
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * All classes and functions in this file are responsible for managing BLE connections, requests, and responses.
 */
public class BleConnection(context: Context) : Any() {

    /**
     * Held weakly. Once the context has been collected, get() returns null, connectGatt receives a
     * null context, and registering or unregistering the bond receiver is skipped.
     */
    public var weakContext: WeakReference<Context> = WeakReference(context)
    /**
     * When true, a disconnect puts a wait request at the head of pendingRequests, which holds the
     * queue until resumeRequests is called. When false, enqueueConnectionWaitRequest returns early
     * and leaves currentRequest and the queue untouched.
     */
    public var onDisconnectWaitForConnection: Boolean = true

    /**
     * Assigned inside connect's queueScope coroutine, so it is still null for a short time after
     * connect returns. The previous instance is closed before each reconnect and again in
     * disconnect.
     */
    public var bluetoothGatt: BluetoothGatt? = null
    public var bluetoothGattCallback: BluetoothGattCallback? = null
    /**
     * Every request passed through handleCompleteRequest is emitted here from coroutineScopeFlow.
     * This includes failed and timed-out requests, which carry a non-empty error. Emissions made
     * while nobody collects are dropped.
     */
    public var sharedFlowRequestCompleted: MutableSharedFlow<BleRequest> = MutableSharedFlow(extraBufferCapacity = 100)
    /**
     * Connection changes are published here, and connectionDataLast keeps the most recent one. The
     * connect timeout uses tryEmit, which drops the value when all 10 extra buffer slots are full.
     */
    public var connectionData: MutableSharedFlow<ConnectionData> = MutableSharedFlow(extraBufferCapacity = 10)
    public var connectionDataLast: ConnectionData? = null
    /**
     * Passed to requestMtu by the MTU request that connect queues, then overwritten by
     * onMtuChanged with the negotiated value. A later connect therefore asks for the last
     * negotiated size.
     */
    public var mtuSize: Int = 512
    /**
     * Holds the raw newState from onConnectionStateChange, so it carries BluetoothProfile state
     * values.
     */
    public var connectionState: Int = CONNECTION_STATE_DISCONNECTED
    /**
     * Stays -1 until the first connection callback. After that it holds the GATT status, or -7
     * when the status was 5 or 8.
     */
    public var connectionStatus: Int = -1
    /**
     * Keyed by the UUID's string form. disconnect clears characteristicMap but not serviceMap.
     */
    public var serviceMap: MutableMap<String, BluetoothGattService> = mutableMapOf()
    /**
     * Read and write requests look up their characteristic here by characteristicUUID when no
     * characteristic object was set on them.
     */
    public var characteristicMap: MutableMap<String, BluetoothGattCharacteristic> = mutableMapOf()
    private var isConnected: Boolean = false
    /**
     * While this is true, handleProcessNext starts nothing. connect sets it before any request
     * exists, so queued requests wait until the STATE_CONNECTED callback emits CompleteRequest,
     * which clears it.
     */
    private var isProcessing: Boolean = false
    /**
     * Holds either the 5 s request timeout or the 50 s connection timeout, never both. Starting or
     * cancelling one also cancels the other.
     */
    private var jobTimeout: Job? = null
    internal var bondingBroadcastReceiver: BroadcastReceiver? = null
    internal var runnableTimeoutBonding: Runnable? = null
    /**
     * The request now in flight. GATT callbacks compare the incoming characteristic and type
     * against it before completing anything.
     */
    internal var currentRequest: BleRequest? = null
    /**
     * Bound to the main looper. bondCancel removes every pending callback on this handler, not
     * only the bonding timeout.
     */
    internal val handlerUI: Handler = Handler(Looper.getMainLooper())
    /**
     * Logs uncaught exceptions from queueScope coroutines. Because the scope has a SupervisorJob,
     * one failing child does not cancel its siblings.
     */
    private val exceptionHandlerQueue: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e(TAG, "$TAG_CLASS, exceptionHandlerQueue, throwable=$throwable")
    }
    // One coroutine at a time, so the collector and the queue changes launched here never run
    // concurrently.
    private val queueScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1) + exceptionHandlerQueue)

    // Events processed by the request queue
    internal sealed class QueueEvent {
        // Handled by handleEnqueueRequest, which files the request into one of the two lists.
        public data class EnqueueRequest(val request: BleRequest) : QueueEvent()
        // Asks the collector to start the next request if none is running.
        public object ProcessNext : QueueEvent()
        // delay is the number of milliseconds to wait after completion before ProcessNext is
        // emitted. For example, 0 is used for requests that fail before reaching the radio.
        public data class CompleteRequest(val delay: Long = REQUEST_DELAY_MS) : QueueEvent()
        // Carries a lazily created job. Because the collector starts it, its body runs after the
        // events emitted before it were handled.
        public data class EnqueueJob(val job: Job) : QueueEvent()
        // Empties both lists and resets the current request without running any completion.
        public object ClearQueue : QueueEvent()
    }

    /**
     * Because the buffer is unbounded, emit never suspends while a collector exists. There is no
     * replay, so events emitted before setup starts collecting are lost.
     */
    internal val queueEvents: MutableSharedFlow<QueueEvent> = MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)
    /**
     * Ordinary requests in FIFO order. Retries go in at index 0 or 1, and a connection wait
     * request goes in at index 0.
     */
    internal val pendingRequests: MutableList<BleRequest> = mutableListOf()
    /**
     * Holds discovery, MTU and connect-type requests. handleProcessNext drains this list before it
     * touches pendingRequests.
     */
    internal val connectionWorkRequests: MutableList<BleRequest> = mutableListOf()
    private val exceptionHandlerFlow: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e(TAG, "$TAG_CLASS, exceptionHandlerFlow, throwable=$throwable")
    }

    /**
     * Emissions to the public flows completed on this scope suspend here when a subscriber is
     * slow, rather than on the queue dispatcher.
     */
    private var coroutineScopeFlow: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob() + exceptionHandlerFlow)

    public companion object {
        private const val TAG: String = "BleConnection"
        // Used both as the connect timeout and as the bonding timeout: 50 000 ms, or 50 s.
        public const val CONNECTION_TIMEOUT_MS: Long = 50000L
        // The time a read or write may wait for its GATT callback before it is completed with an
        // error.
        private const val REQUEST_TIMEOUT_MS: Long = 5000L
        // The pause between a completion and the next ProcessNext unless the event says otherwise.
        public const val REQUEST_DELAY_MS: Long = 10L
        // Values 0 to 3 equal BluetoothProfile's STATE_ constants, so they can be compared
        // directly with connectionState.
        public const val CONNECTION_STATE_DISCONNECTED: Int = 0
        public const val CONNECTION_STATE_CONNECTING: Int = 1
        public const val CONNECTION_STATE_CONNECTED: Int = 2
        public const val CONNECTION_STATE_DISCONNECTING: Int = 3
        // The negative values lie outside the BluetoothProfile range and never collide with a real
        // profile state.
        public const val CONNECTION_STATE_FAILED: Int = -5
        public const val CONNECTION_STATE_FAILED_TIMEOUT: Int = -6
        public const val CONNECTION_STATE_BONDING_REQUIRED: Int = -7
        public const val CONNECTION_STATE_BONDING: Int = -8
        public const val CONNECTION_STATE_BONDED: Int = -9
        public const val CONNECTION_STATE_GETTING_DEVICE_INFORMATION: Int = -11
        public const val CONNECTION_STATE_BOND_NONE: Int = -10
        public const val CONNECTION_STATE_DEVICE_PROCESSED: Int = -12
        // The GATT status value 133, the only status with its own named constant here.
        public const val CONNECTION_STATUS_GATT_ERROR: Int = 133
        private const val TAG_CLASS: String = "BleConnection.kt"

        // Builds a log label for a state. For example, 2 gives
        // "BluetoothProfile.STATE_CONNECTED=2". Unlisted values such as -9 (BONDED) or -10 come
        // back as the bare number "-9".
        public fun getBluetoothProfileStateLabel(state: Int): String {
            return when (state) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    "BluetoothProfile.STATE_DISCONNECTED=$state"
                }

                BluetoothProfile.STATE_CONNECTING -> {
                    "BluetoothProfile.STATE_CONNECTING=$state"
                }

                BluetoothProfile.STATE_CONNECTED -> {
                    "BluetoothProfile.STATE_CONNECTED=$state"
                }

                BluetoothProfile.STATE_DISCONNECTING -> {
                    "BluetoothProfile.STATE_DISCONNECTING=$state"
                }

                CONNECTION_STATE_DEVICE_PROCESSED -> {
                    "CONNECTION_STATE_DEVICE_PROCESSED=$state"
                }

                CONNECTION_STATE_GETTING_DEVICE_INFORMATION -> {
                    "CONNECTION_STATE_GETTING_DEVICE_INFORMATION=$state"
                }

                CONNECTION_STATE_BONDING -> {
                    "CONNECTION_STATE_BONDING=$state"
                }

                CONNECTION_STATE_BONDING_REQUIRED -> {
                    "CONNECTION_STATE_BONDING_REQUIRED=$state"
                }

                CONNECTION_STATE_FAILED_TIMEOUT -> {
                    "CONNECTION_STATE_FAILED_TIMEOUT=$state"
                }

                CONNECTION_STATE_FAILED -> {
                    "CONNECTION_STATE_FAILED=$state"
                }

                else -> state.toString()
            }
        }

        // Builds a log label for a GATT status. For example, 5 gives
        // "BluetoothGattProfile.GATT_INSUFFICIENT_AUTHENTICATION=5", while an unlisted value such
        // as 1 returns "1".
        public fun getBluetoothGattStatusLabel(value: Int): String {
            return when (value) {
                CONNECTION_STATUS_GATT_ERROR -> {
                    "GATT_ERROR=$value"
                }

                0 -> {
                    "BluetoothGattProfile.GATT_SUCCESS=$value"
                }

                13 -> {
                    "BluetoothGattProfile.GATT_INVALID_ATTRIBUTE_LENGTH=$value"
                }

                15 -> {
                    "BluetoothGattProfile.GATT_INSUFFICIENT_ENCRYPTION=$value"
                }

                143 -> {
                    "BluetoothGattProfile.GATT_CONNECTION_CONGESTED=$value"
                }

                147 -> {
                    "BluetoothGattProfile.GATT_CONNECTION_TIMEOUT=$value"
                }

                257 -> {
                    "BluetoothGattProfile.GATT_FAILURE=$value"
                }

                2 -> {
                    "BluetoothGattProfile.GATT_READ_NOT_PERMITTED=$value"
                }

                3 -> {
                    "BluetoothGattProfile.GATT_WRITE_NOT_PERMITTED=$value"
                }

                5 -> {
                    "BluetoothGattProfile.GATT_INSUFFICIENT_AUTHENTICATION=$value"
                }

                6 -> {
                    "BluetoothGattProfile.GATT_REQUEST_NOT_SUPPORTED=$value"
                }

                7 -> {
                    "BluetoothGattProfile.GATT_INVALID_OFFSET=$value"
                }

                8 -> {
                    "BluetoothGattProfile.GATT_INSUFFICIENT_AUTHORIZATION=$value"
                }

                else -> value.toString()
            }
        }

        // Builds a log label for a bond state. For example, BluetoothDevice.BOND_BONDED gives
        // "BluetoothDevice.BOND_BONDED=12". Any other value is returned as its number.
        public fun getBondState(value: Int): String {
            return if (value == BluetoothDevice.BOND_NONE) {
                "BluetoothDevice.BOND_NONE=$value"
            } else if (value == BluetoothDevice.BOND_BONDING) {
                "BluetoothDevice.BOND_BONDING=$value"
            } else if (value == BluetoothDevice.BOND_BONDED) {
                "BluetoothDevice.BOND_BONDED=$value"
            } else {
                value.toString()
            }
        }
    }

    /**
     * Must be called once before connect. Until the callback exists, connect's coroutine returns
     * without opening GATT, and events have no collector. A second call would start another
     * collector, and each event would then be handled once per collector.
     */
    public fun setup() {
        // Start the queue event handler
        queueScope.launch {
            // Never returns on its own and ends only when cleanup cancels queueScope. With
            // parallelism 1, each handler finishes before the next event is taken.
            queueEvents.collect { event ->
                when (event) {
                    is QueueEvent.EnqueueRequest -> {
                        handleEnqueueRequest(event.request)
                    }

                    is QueueEvent.ProcessNext -> {
                        handleProcessNext()
                    }

                    is QueueEvent.CompleteRequest -> {
                        handleCompleteRequest(event.delay)
                    }

                    is QueueEvent.EnqueueJob -> {
                        // Starting the job dispatches it onto the same single-threaded scope, so
                        // it runs once this collector suspends.
                        event.job.start()
                    }

                    is QueueEvent.ClearQueue -> {
                        handleClearQueue()
                    }
                }
            }
        }

        // Gatt event handlers
        bluetoothGattCallback = object : BluetoothGattCallback() {

            @Deprecated(message = "Deprecated in Java")
            override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
                super.onCharacteristicChanged(gatt, characteristic)
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                super.onCharacteristicChanged(gatt, characteristic, value)
            }

            // Only logs the value. Request matching and completion live in the three-argument
            // overload below.
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                super.onCharacteristicRead(gatt, characteristic, value, status)
                UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onCharacteristicRead, characteristic=${characteristic.uuid}, value.size=${value.size}, value=${UtilsBle.hexValue(value)}, value=${UtilsBle.stringValue(value, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8)}")
            }

            @Deprecated(message = "Deprecated in Java")
            override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                super.onCharacteristicRead(gatt, characteristic, status)
                // Reads the value through the deprecated characteristic getter, which is where the
                // request's result is taken from.
                UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onCharacteristicRead, characteristic=${characteristic?.uuid}, value.size=${characteristic?.value?.size}, value=${UtilsBle.hexValue(characteristic?.value)}")
                val request = currentRequest
                // A callback for another UUID or request type is ignored. The current request then
                // finishes only through its 5 s timeout.
                if (request != null && request.characteristicUUID == characteristic?.uuid.toString() && request.requestType == BleRequest.REQUEST_TYPE_READ) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // A failed read with retries left puts the same request object back. With
                        // an empty list it goes at index 0; otherwise at index 1, just behind the
                        // head. For example, [A, B] becomes [A, R, B]. The failed attempt is still
                        // completed below, so its completion and flow emission run once per
                        // attempt.
                        if (request.retry > 0) {
                            request.retry = request.retry - 1
                            queueScope.launch {
                                pendingRequests.add(minOf(1, pendingRequests.size), request)
                            }
                        }
                    }
                    // Stored before completion so the completion lambda and flow subscribers see
                    // the bytes, including on a failed status.
                    request.value = characteristic?.value
                    // Stops the request timeout so it cannot also fire and complete whichever
                    // request follows.
                    cancelTimeout()
                    queueScope.launch {
                        queueEvents.emit(QueueEvent.CompleteRequest())
                    }
                }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                super.onCharacteristicWrite(gatt, characteristic, status)
                UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onCharacteristicWrite, characteristic=${characteristic?.uuid}, value.size=${characteristic?.value?.size}, value=${UtilsBle.hexValue(characteristic?.value)}, value=${UtilsBle.stringValue(characteristic?.value, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8)}")
                val request = currentRequest
                // Same matching and retry rules as the read callback. On a failed status the
                // request keeps the value that was written.
                if (request != null && request.characteristicUUID == characteristic?.uuid.toString() && request.requestType == BleRequest.REQUEST_TYPE_WRITE) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        if (request.retry > 0) {
                            request.retry = request.retry - 1
                            queueScope.launch {
                                pendingRequests.add(minOf(1, pendingRequests.size), request)
                            }
                        }
                    }
                    request.value = characteristic?.value
                    cancelTimeout()
                    queueScope.launch {
                        queueEvents.emit(QueueEvent.CompleteRequest())
                    }
                }
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                super.onConnectionStateChange(gatt, status, newState)
                UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onConnectionStateChange, status=${getBluetoothGattStatusLabel(status)}, newState=${getBluetoothProfileStateLabel(newState)}")
                // Stored first because the ConnectionData built below copies both fields.
                connectionState = newState
                connectionStatus = status
                when (status) {
                    // Statuses 5 and 8 are authentication and authorization failures in the label
                    // table. They are reported as -7 so listeners can start bonding.
                    5, 8 -> {
                        connectionStatus = CONNECTION_STATE_BONDING_REQUIRED
                    }
                }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onConnectionStateChange, BluetoothProfile.STATE_CONNECTED")
                        isConnected = true
                        coroutineScopeFlow.launch {
                            connectionDataLast = ConnectionData(
                                state = connectionState,
                                status = connectionStatus,
                                isConnected = true,
                                error = false,
                                errorMsg = ""
                            )
                            connectionDataLast?.let { connectionData.emit(it) }
                        }
                        // Releases the queue that connect blocked. With no current request,
                        // handleCompleteRequest cancels the connect timeout, clears isProcessing
                        // and schedules the queued discovery request.
                        queueScope.launch {
                            queueEvents.emit(QueueEvent.CompleteRequest())
                        }
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onConnectionStateChange, BluetoothProfile.STATE_DISCONNECTED")
                        isConnected = false
                        // Re-queueing runs before the event is published, so a subscriber that
                        // reacts sees the wait request already at the head of the queue.
                        queueScope.launch {
                            enqueueConnectionWaitRequest()
                            connectionDataLast = ConnectionData(
                                state = connectionState,
                                status = connectionStatus,
                                isConnected = false,
                                error = false,
                                errorMsg = ""
                            )
                            connectionDataLast?.let { connectionData.emit(it) }
                        }
                    }
                }
            }

            @Deprecated(message = "Deprecated in Java")
            override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
                super.onDescriptorRead(gatt, descriptor, status)
            }

            override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
                super.onDescriptorRead(gatt, descriptor, status, value)
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
                super.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
                super.onMtuChanged(gatt, mtu, status)
                UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onMtuChanged, mtu=$mtu, status=$status")
                // Records the negotiated value even when no MTU request is current.
                mtuSize = mtu
                // If we have a pending MTU request, process it
                val request = currentRequest
                // Completing the MTU request lets the queue move on to pending requests. An MTU
                // change without one only nudges the queue, and that does nothing while another
                // request runs.
                if (request != null && request.requestType == BleRequest.REQUEST_TYPE_REQUEST_MTU) {
                    queueScope.launch {
                        queueEvents.emit(QueueEvent.CompleteRequest())
                    }
                } else {
                    // If no pending MTU request, just process the next in queue
                    queueScope.launch {
                        queueEvents.emit(QueueEvent.ProcessNext)
                    }
                }
            }

            override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
                super.onPhyRead(gatt, txPhy, rxPhy, status)
            }

            override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status)
            }

            override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
                super.onReadRemoteRssi(gatt, rssi, status)
            }

            override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
                super.onReliableWriteCompleted(gatt, status)
            }

            override fun onServiceChanged(gatt: BluetoothGatt) {
                super.onServiceChanged(gatt)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                super.onServicesDiscovered(gatt, status)
                UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onServicesDiscovered, status=${getBluetoothGattStatusLabel(status)}")
                // On a failed status the maps are left as they are, but a pending discovery
                // request is still completed below.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val gattServices = gatt?.services ?: return
                    for (service: BluetoothGattService in gattServices) {
                        serviceMap[service.uuid.toString()] = service
                        for (characteristic in service.characteristics) {
                            val strId = characteristic.uuid.toString()
                            // When the same characteristic UUID appears in two services, the first
                            // one found is kept.
                            if (!characteristicMap.containsKey(strId)) {
                                characteristicMap[strId] = characteristic
                                UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, onServicesDiscovered, strId=$strId, characteristicMap.size=${characteristicMap.size}, service=${service.uuid}")
                            }
                        }
                    }
                }
                // If we have a pending service discovery request, process it
                val request = currentRequest
                // A running wait request gets no event here, so it still needs resumeRequests to
                // finish.
                if (request != null && request.requestType == BleRequest.REQUEST_TYPE_DISCOVER_SERVICES) {
                    queueScope.launch {
                        queueEvents.emit(QueueEvent.CompleteRequest())
                    }
                } else if (currentRequest?.requestType == BleRequest.REQUEST_TYPE_WAIT) {
                    // A paused queue stays paused
                } else {
                    // Otherwise just process the next in queue
                    queueScope.launch {
                        queueEvents.emit(QueueEvent.ProcessNext)
                    }
                }
            }
        }
    }

    /**
     * callback receives (device, true) on BOND_BONDED and (device, false) on BOND_NONE.
     * BOND_BONDING is ignored. On the 50 s timeout it receives (null, false). A null device or
     * bluetoothDevice returns without calling it.
     */
    public fun bond(bleDevice: BleDevice?, pin: String?, callback: (Any?, Any?) -> Any?) {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, bond, bleDevice=$bleDevice")
        val bluetoothDevice = bleDevice?.bluetoothDevice ?: return
        if (bleDevice.encryptedBtHomeDeviceInformation) {
            var pinTmp = pin
            // Left-pads with zeros to six characters. For example, "1234" becomes "001234". A null
            // pin is sent to setPin as an empty array.
            if (pinTmp != null) {
                while (pinTmp!!.length < 6) {
                    pinTmp = "0$pinTmp"
                }
            }
            bluetoothDevice.setPin(pinTmp?.toByteArray() ?: byteArrayOf())
        }
        val weakRef = WeakReference(this)
        // Holds only a weak reference, so the pending runnable does not keep this connection
        // reachable.
        runnableTimeoutBonding = object : Runnable {
            override fun run() {
                val bleConnection = weakRef.get() ?: return
                bleConnection.bondCancel()
                callback(null, false)
            }
        }
        // The timeout is posted before the receiver exists, and bondCancel removes it along with
        // the receiver.
        handlerUI.postDelayed(runnableTimeoutBonding!!, CONNECTION_TIMEOUT_MS)
        handlerUI.post {
            val bleConnection = weakRef.get() ?: return@post
            val context = bleConnection.weakContext.get()
            // Any receiver left from an earlier bond call is unregistered first, so at most one is
            // registered at a time.
            bleConnection.bondingBroadcastReceiver?.let {
                bleConnection.unregisterBroadcastReceiver(context, it)
                bleConnection.bondingBroadcastReceiver = null
            }
            bleConnection.bondingBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val connection = weakRef.get() ?: return
                    val device: BluetoothDevice? = intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // ACTION_BOND_STATE_CHANGED is broadcast for every device, so other addresses
                    // are ignored.
                    if (device?.address != bluetoothDevice.address) return
                    // A missing extra yields BluetoothDevice.ERROR, which matches no branch and is
                    // ignored.
                    val state = intent?.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR) ?: return
                    when (state) {
                        BluetoothDevice.BOND_BONDED -> {
                            connection.bondCancel()
                            callback(bluetoothDevice, true)
                        }

                        BluetoothDevice.BOND_NONE -> {
                            connection.bondCancel()
                            callback(bluetoothDevice, false)
                        }
                    }
                }
            }
            val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            // From API 33 an export flag is passed at registration, and RECEIVER_EXPORTED is
            // chosen here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context?.registerReceiver(bleConnection.bondingBroadcastReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context?.registerReceiver(bleConnection.bondingBroadcastReceiver, filter)
            }
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, bond, bluetoothDevice=$bluetoothDevice")
            // Called only after the receiver is registered, so the state changes that createBond
            // triggers are received.
            bluetoothDevice.createBond()
        }
    }

    /**
     * removeBond is looked up by reflection. The result is false when the device is null, the
     * method is missing, or the call throws.
     */
    public fun bondRemove(bleDevice: BleDevice?): Boolean {
        val device: BluetoothDevice? = bleDevice?.bluetoothDevice
        var success = false
        if (device != null) {
            try {
                val m: Method = device.javaClass.getMethod("removeBond")
                success = m.invoke(device) as Boolean
            } catch (_: Exception) {
                // Ignore
            }
        }
        return success
    }

    /**
     * Used for success, failure, timeout and disconnect alike. Removing every handler message also
     * drops the bonding timeout and any bond setup still waiting to be posted.
     */
    public fun bondCancel() {
        bondingBroadcastReceiver?.let {
            unregisterBroadcastReceiver(weakContext.get(), it)
            bondingBroadcastReceiver = null
        }
        handlerUI.removeCallbacksAndMessages(null)
        // Clears the bonding flag only on the last published data. Nothing is emitted for this
        // change.
        connectionDataLast?.isBonding = false
    }

    /**
     * Returns immediately. The request joins a list only when the collector handles the event, and
     * only if setup has run.
     */
    public fun enqueueRequest(request: BleRequest) {
        queueScope.launch {
            queueEvents.emit(QueueEvent.EnqueueRequest(request))
        }
    }

    /**
     * Appended at the tail, so it takes effect after requests already pending. Its work only logs
     * and emits no completion, so once it starts, isProcessing stays true until resumeRequests
     * completes it. The random suffix gives each pause its own id.
     */
    public fun enqueuePause() {
        val request = BleRequest()
        request.id = "request_pause_id" + Random.nextInt()
        request.requestType = BleRequest.REQUEST_TYPE_WAIT
        request.work = {
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, start request pause")
        }
        request.completion = {
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, finish request pause")
        }
        pendingRequests.add(request)
    }

    public fun pauseRequests() {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, pauseRequests")
        queueScope.launch {
            // Run as a lazy job started through EnqueueJob, so the pause lands after every enqueue
            // event emitted before this call.
            val job = queueScope.launch(start = CoroutineStart.LAZY) {
                enqueuePause()
            }
            queueEvents.emit(QueueEvent.EnqueueJob(job))
        }
    }

    public fun resumeRequests() {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, resumeRequests")
        val request: BleRequest? = currentRequest
        // If a wait request is running, completing it with zero delay lets the queue continue at
        // once.
        if (request != null && request.requestType == BleRequest.REQUEST_TYPE_WAIT) {
            emitCompleteRequest(delay = 0)
        } else {
            queueScope.launch {
                val job = queueScope.launch(start = CoroutineStart.LAZY) {
                    // Otherwise, wait requests still in the list are removed before they are
                    // reached, and processing is triggered.
                    pendingRequests.removeAll { it.requestType == BleRequest.REQUEST_TYPE_WAIT }
                    queueEvents.emit(QueueEvent.ProcessNext)
                }
                queueEvents.emit(QueueEvent.EnqueueJob(job))
            }
        }
    }

    /**
     * Enqueue request to wait for connection.
     * @return True if waiting for connection is enabled, otherwise false.
     */
    private fun enqueueConnectionWaitRequest(): Boolean {
        if (!onDisconnectWaitForConnection) {
            return false
        }
        val request = BleRequest()
        request.id = "request_wait"
        request.requestType = BleRequest.REQUEST_TYPE_WAIT
        request.work = {
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, enqueueConnectionWaitRequest, start request that waits for connection")
        }
        request.completion = {
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, enqueueConnectionWaitRequest, finish request that waits for connection")
        }
        // Equality depends on BleRequest. If an equal request is already pending, nothing is
        // inserted, but currentRequest is still dropped below.
        if (!pendingRequests.contains(request)) {
            if (pendingRequests.isEmpty()) {
                pendingRequests.add(request)
            } else {
                // For example, with current request R and pending [A, B], the list becomes [wait,
                // R', A, B]. With an empty list it becomes [wait, R'].
                pendingRequests.add(0, request)
            }
            currentRequest?.let {
                // The interrupted request is copied with error cleared and completed reset so it
                // runs again after the wait. The original is never passed to
                // handleCompleteRequest.
                val requestCurrentTmp = BleRequest.fromRequest(it)
                requestCurrentTmp.error = ""
                requestCurrentTmp.completed = false
                pendingRequests.add(1, requestCurrentTmp)
            }
        }
        currentRequest = null
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, enqueueConnectionWaitRequest, end")
        return true
    }

    /**
     * Discovery, MTU and connect types go to connectionWorkRequests. Every other type goes to
     * pendingRequests.
     */
    internal fun handleEnqueueRequest(request: BleRequest) {
        when (request.requestType) {
            BleRequest.REQUEST_TYPE_DISCOVER_SERVICES, BleRequest.REQUEST_TYPE_REQUEST_MTU, BleRequest.REQUEST_TYPE_CONNECT,
                -> {
                connectionWorkRequests.add(request)
            }

            else -> {
                pendingRequests.add(request)
            }
        }
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, handleEnqueueRequest, isProcessing=$isProcessing")
        // While a request is running, nothing is emitted. The new request is picked up by the
        // ProcessNext that follows the current completion.
        if (!isProcessing) {
            queueScope.launch {
                queueEvents.emit(QueueEvent.ProcessNext)
            }
        }
    }

    /**
     * Starts at most one request and does nothing when both lists are empty. It sets isProcessing
     * before executing, so events handled during execution cannot start a second request.
     */
    internal fun handleProcessNext() {
        if (isProcessing) {
            return
        }
        if (connectionWorkRequests.isNotEmpty()) {
            val request = connectionWorkRequests.removeAt(0)
            currentRequest = request
            isProcessing = true
            executeRequest(request)
            return
        }
        if (pendingRequests.isNotEmpty()) {
            val request = pendingRequests.removeAt(0)
            currentRequest = request
            isProcessing = true
            executeRequest(request)
            return
        }
    }

    private fun executeRequest(request: BleRequest) {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeRequest, request=$request")
        when (request.requestType) {
            BleRequest.REQUEST_TYPE_READ -> {
                executeReadRequest(request)
            }

            BleRequest.REQUEST_TYPE_WRITE -> {
                executeWriteRequest(request)
            }

            BleRequest.REQUEST_TYPE_WORK, BleRequest.REQUEST_TYPE_WAIT,
                -> {
                executeWorkRequest(request)
            }

            BleRequest.REQUEST_TYPE_DISCOVER_SERVICES, BleRequest.REQUEST_TYPE_REQUEST_MTU,
                -> {
                executeConnectionWorkRequest(request)
            }

            else -> {
                // An unknown type completes at once with zero delay, so the queue does not stall
                // on it.
                request.error = "Unknown request type: ${request.requestType}"
                queueScope.launch {
                    queueEvents.emit(QueueEvent.CompleteRequest(0))
                }
            }
        }
    }

    private fun executeReadRequest(request: BleRequest) {
        // The characteristic is resolved when the request runs, not when it is queued. Reads
        // queued before connecting therefore find entries once the earlier discovery request has
        // filled the map.
        if (request.characteristic == null && characteristicMap.containsKey(request.characteristicUUID)) {
            // Get characteristic
            request.characteristic = characteristicMap[request.characteristicUUID]
        }
        val characteristic = request.characteristic
        if (characteristic == null) {
            Log.e(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeReadRequest, Characteristic is null for read request")
            // With no characteristic, the request completes at once with zero delay and never
            // reaches GATT.
            emitCompleteRequest(delay = 0)
            return
        }
        // false means the read was not started, including when bluetoothGatt is null. In that case
        // the request completes with an error after the usual delay. On success the result arrives
        // in onCharacteristicRead, and the 5 s timeout is the backstop.
        val success = bluetoothGatt?.readCharacteristic(characteristic) ?: false
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeReadRequest, success=$success, request=$request")
        if (success) {
            startTimeout()
        } else {
            request.error = "\nFailed to initiate read for ${characteristic.uuid}"
            emitCompleteRequest()
        }
    }

    private fun executeWriteRequest(request: BleRequest) {
        if (request.characteristic == null && characteristicMap.containsKey(request.characteristicUUID)) {
            request.characteristic = characteristicMap[request.characteristicUUID]
        }
        val characteristic = request.characteristic
        if (characteristic == null) {
            request.error = "Characteristic is null for write request, UUID=${request.characteristicUUID}"
            emitCompleteRequest(delay = 0)
            return
        }
        val value = request.value
        if (value == null) {
            request.error = "\nDataRequest.value property is null\nisConnected=$isConnected"
            emitCompleteRequest(delay = 0)
            return
        }
        // The write type on the shared characteristic object is changed only when the request sets
        // one, and it keeps that value for later writes.
        request.characteristicWriteType?.apply {
            characteristic.writeType = this
        }
        // The bytes are placed on the characteristic through the deprecated setter before
        // writeCharacteristic sends them.
        characteristic.value = value
        val success = bluetoothGatt?.writeCharacteristic(characteristic) ?: false
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeWriteRequest, success=$success, request=$request")
        if (success) {
            startTimeout()
        } else {
            request.error = "\nFailed to initiate write for ${characteristic.uuid}\nisConnected=$isConnected"
            emitCompleteRequest()
        }
    }

    /**
     * The work runs synchronously on the queue dispatcher. No timeout is started, so the request
     * stays current until the work itself, a GATT callback or resumeRequests emits
     * CompleteRequest.
     */
    private fun executeWorkRequest(request: BleRequest) {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeWorkRequest, request=$request")
        if (request.work == null) {
            request.error = "No work item in REQUEST_TYPE_WORK"
            emitCompleteRequest(delay = 0)
        } else {
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeWorkRequest")
            request.work?.invoke()
        }
    }

    /**
     * Discovery work calls discoverServices, finished by onServicesDiscovered, and MTU work calls
     * requestMtu, finished by onMtuChanged. No request timeout is started for either.
     */
    private fun executeConnectionWorkRequest(request: BleRequest) {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeWorkRequest, request=$request")
        if (request.work == null) {
            request.error = "No work item in REQUEST_TYPE_WORK"
            emitCompleteRequest(delay = 0)
        } else {
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, executeWorkRequest")
            request.work?.invoke()
        }
    }

    private fun emitCompleteRequest(delay: Long = REQUEST_DELAY_MS) {
        queueScope.launch {
            queueEvents.emit(QueueEvent.CompleteRequest(delay))
        }
    }

    /**
     * Runs the completion lambda synchronously on the queue dispatcher, before isProcessing is
     * cleared. With no current request, as after connect, it only resets state. If both lists are
     * empty it stops, and the next enqueue triggers processing itself. Otherwise it emits
     * ProcessNext after the delay, which is 10 ms by default.
     */
    internal fun handleCompleteRequest(delay: Long = REQUEST_DELAY_MS) {
        cancelTimeout()
        currentRequest?.apply {
            // Mark as completed
            completed = true
            // Process post completion
            completion?.invoke(this)
            coroutineScopeFlow.launch {
                sharedFlowRequestCompleted.emit(this@apply)
            }
        }
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, handleCompleteRequest, pendingRequests.size=${pendingRequests.size}, connectionWorkRequests.size=${connectionWorkRequests.size}, currentRequest=$currentRequest")
        currentRequest = null
        isProcessing = false
        // Fast path: if no requests pending, don't poll
        if (pendingRequests.isEmpty() && connectionWorkRequests.isEmpty()) {
            return
        }
        // Apply delay asynchronously to avoid blocking the queue
        queueScope.launch {
            delay(delay)
            queueEvents.emit(QueueEvent.ProcessNext)
        }
    }

    /**
     * After 5 s, the error is set on whatever request is current at that moment and completion is
     * emitted.
     */
    private fun startTimeout() {
        cancelTimeout()
        jobTimeout = queueScope.launch {
            delay(REQUEST_TIMEOUT_MS)
            // Rechecks cancellation after the delay. A timeout cancelled just as the delay ended
            // then does nothing.
            if (isActive) {
                currentRequest?.error = "Request timeout for ${currentRequest?.characteristicUUID}"
                queueScope.launch {
                    queueEvents.emit(QueueEvent.CompleteRequest())
                }
            }
        }
    }

    /**
     * Because jobTimeout is shared, this also cancels connect's 50 s timeout.
     */
    internal fun cancelTimeout() {
        jobTimeout?.cancel()
        jobTimeout = null
    }

    /**
     * Dropped requests get no completion call and no flow emission. disconnect calls this
     * directly, outside the queue dispatcher.
     */
    internal fun handleClearQueue() {
        cancelTimeout()
        connectionWorkRequests.clear()
        pendingRequests.clear()
        currentRequest = null
        isProcessing = false
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, which happens when
     * registration was skipped for a null context. That exception is only printed.
     */
    internal fun unregisterBroadcastReceiver(context: Context?, broadcastReceiver: BroadcastReceiver) {
        try {
            context?.unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asynchronous. Requests enqueued before this call are removed only once the collector reaches
     * the event.
     */
    public fun clearQueue() {
        queueScope.launch {
            queueEvents.emit(QueueEvent.ClearQueue)
        }
    }

    /**
     * Counts pending requests plus the one running. For example, 3 pending while a read runs gives
     * 4. connectionWorkRequests are not counted.
     */
    public fun getQueueSize(): Int = pendingRequests.size + if (isProcessing) 1 else 0

    public fun getPendingRequestCount(): Int = pendingRequests.size

    /**
     * Blocks the queue at once, opens GATT on queueScope and arms a 50 s timeout. It then queues
     * service discovery followed by an MTU request, which run in that order once STATE_CONNECTED
     * releases the queue.
     */
    public fun connect(bluetoothDevice: BluetoothDevice?, autoConnect: Boolean) {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, connect, autoConnect=$autoConnect")
        isProcessing = true
        val weakRef = WeakReference(this)
        queueScope.launch {
            val bleConnection = weakRef.get() ?: return@launch
            val callback = bleConnection.bluetoothGattCallback ?: return@launch
            // Any earlier GATT client is closed before a new one is opened.
            bleConnection.bluetoothGatt?.close()
            bleConnection.bluetoothGatt = bluetoothDevice?.connectGatt(bleConnection.weakContext.get(), autoConnect, callback)
        }
        // Cancel previous timeout job
        cancelTimeout()
        // Cancelled by the cancelTimeout in handleCompleteRequest when STATE_CONNECTED arrives. If
        // it fires first, it disconnects and publishes an error.
        jobTimeout = queueScope.launch {
            delay(CONNECTION_TIMEOUT_MS)
            UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, connect timeout, isActive=$isActive")
            if (isActive) {
                // Captured before disconnect, which clears currentRequest, so its UUID can still
                // appear in the error text.
                val requestCurrentTmp = currentRequest
                disconnect()
                connectionDataLast = ConnectionData(
                    state = connectionState,
                    status = connectionStatus,
                    isConnected = false,
                    error = true,
                    errorMsg = "Request timeout for ${requestCurrentTmp?.characteristicUUID}"
                )
                connectionData.tryEmit(connectionDataLast!!)
            }
        }

        enqueueRequest(
            BleRequest().apply {
                requestType = BleRequest.REQUEST_TYPE_DISCOVER_SERVICES
                work = {
                    weakRef.get()?.bluetoothGatt?.discoverServices()
                }
            }
        )

        enqueueRequest(
            BleRequest().apply {
                requestType = BleRequest.REQUEST_TYPE_REQUEST_MTU
                // Requests the size held in mtuSize, which is 512 unless an earlier negotiation
                // changed it.
                work = {
                    weakRef.get()?.let {
                        it.bluetoothGatt?.requestMtu(it.mtuSize)
                    }
                }
            }
        )
    }

    /**
     * Clears the queue, disconnects and closes GATT, empties characteristicMap and stops bonding.
     * serviceMap and onDisconnectWaitForConnection are left as they are.
     */
    public fun disconnect() {
        UtilsBle.logD(TAG, "$TAG_CLASS:${Thread.currentThread().stackTrace[2].lineNumber}, disconnect")
        handleClearQueue()
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        characteristicMap.clear()
        // Cancel the connection timeout job
        jobTimeout?.cancel()
        jobTimeout = null
        bondCancel()
        connectionDataLast = null
        isConnected = false
    }

    /**
     * Cancels the queue scope and with it all queued coroutines.
     * Should be called before discarding this BleConnection instance.
     */
    public fun cleanup() {
        // After this, launches on queueScope no longer run, so enqueue, pause, resume and queue
        // events are no-ops. coroutineScopeFlow is not cancelled here.
        queueScope.cancel()
    }
}
