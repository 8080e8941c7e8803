/*
 * Describes one Bluetooth GATT request: a type code, a target given either as service and
 * characteristic objects or as UUID strings, a payload, descriptors, and a completion that
 * receives the request itself. The status fields completed and error, together with an internal
 * work lambda, are mutable, so code holding the request can update them. equals compares only the
 * fields that identify the operation, and fromRequest builds a copy whose equality matches the
 * original.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService

import java.nio.ByteOrder

import kotlin.text.Charsets

/**
 * With no arguments the request is a read with every target, payload and callback null.
 */
class BleRequest(
    var requestType: Int = REQUEST_TYPE_READ,
    var service: BluetoothGattService? = null,
    var characteristic: BluetoothGattCharacteristic? = null,
    var serviceUUID: String? = null,
    var characteristicUUID: String? = null,
    var value: ByteArray? = null,
    var descriptors: List<BluetoothGattDescriptor>? = null,
    var completion: ((BleRequest) -> Unit)? = null
) {

    /**
     * id is compared in equals but left out of hashCode; this is still consistent, because equal
     * requests agree on every hashed field.
     */
    var id: String? = null

    var characteristicWriteType: Int? = null
    /**
     * The custom accessor only stores and returns the field, so retry behaves like a plain
     * property.
     */
    var retry: Int = 0
        get() = field
        set(value) {
            field = value
        }

    var completed: Boolean = false

    var error: String? = null
    /**
     * internal limits who can set the lambda to code in the same module.
     */
    internal var work: (() -> Unit)? = null


    /**
     * The payload is printed twice under the same label, first as hex and then decoded as
     * little-endian UTF-8 text.
     */
    override fun toString(): String {
        return "BleRequest(" +
                "id=$id" +
                ", typeName=${typeName}" +
                ", requestType=$requestType" +
                ", service=$service" +
                ", characteristic=$characteristic" +
                ", serviceUUID=$serviceUUID" +
                ", characteristicUUID=$characteristicUUID" +
                ", value=${UtilsBle.hexValue(value)}" +
                ", value=${UtilsBle.stringValue(value, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8)}" +
                ", descriptors=$descriptors" +
                ", completion=$completion" +
                ", isCompleted=$completed" +
                ", error=$error" +
                ", work=$work" +
                ")"
    }


    /**
     * Ignores completion, completed, error, work, retry and characteristicWriteType, so two
     * requests differing only in retry count are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleRequest

        if (id != other.id) return false
        if (requestType != other.requestType) return false
        if (service != other.service) return false
        if (characteristic != other.characteristic) return false
        if (serviceUUID != other.serviceUUID) return false
        if (characteristicUUID != other.characteristicUUID) return false
        // Uses contentEquals because == on arrays compares references; two null payloads count as
        // equal.
        if (!value.contentEquals(other.value)) return false
        if (descriptors != other.descriptors) return false

        return true
    }

    /**
     * With requestType 1 and every other field null, the result goes 1, 31, 961, 29791, 923521,
     * 28629151, 887503681.
     */
    override fun hashCode(): Int {
        var result = requestType
        result = 31 * result + (service?.hashCode() ?: 0)
        result = 31 * result + (characteristic?.hashCode() ?: 0)
        result = 31 * result + (serviceUUID?.hashCode() ?: 0)
        result = 31 * result + (characteristicUUID?.hashCode() ?: 0)
        result = 31 * result + (value?.contentHashCode() ?: 0)
        result = 31 * result + (descriptors?.hashCode() ?: 0)
        return result
    }

    /**
     * REQUEST_TYPE_WAIT (9) has no branch here, so it prints as REQUEST_TYPE_UNKNOWN=9.
     */
    val typeName: String
        get() {
            return when (requestType) {
                REQUEST_TYPE_CONNECT -> "REQUEST_TYPE_CONNECT=$requestType"
                REQUEST_TYPE_WRITE -> "REQUEST_TYPE_WRITE=$requestType"
                REQUEST_TYPE_READ -> "REQUEST_TYPE_READ=$requestType"
                REQUEST_TYPE_DISCOVER_SERVICES -> "REQUEST_TYPE_DISCOVER_SERVICES=$requestType"
                REQUEST_TYPE_EMPTY -> "REQUEST_TYPE_EMPTY=$requestType"
                REQUEST_TYPE_REQUEST_MTU -> "REQUEST_TYPE_REQUEST_MTU=$requestType"
                REQUEST_TYPE_WORK -> "REQUEST_TYPE_WORK=$requestType"
                else -> "REQUEST_TYPE_UNKNOWN=$requestType"
            }
        }

    sealed class RequestType {
        object RequestTypeRead : RequestType()
        object RequestTypeWrite : RequestType()
        object RequestTypeWork : RequestType()
        object RequestTypeEmpty : RequestType()
    }

    /**
     * requestType stores these plain Int codes rather than RequestType objects, so any Int can be
     * assigned.
     */
    companion object {
        const val REQUEST_TYPE_CONNECT: Int = 8
        const val REQUEST_TYPE_EMPTY: Int = 2
        const val REQUEST_TYPE_WAIT: Int = 9
        const val REQUEST_TYPE_WORK: Int = 5
        const val REQUEST_TYPE_WRITE: Int = 1
        const val REQUEST_TYPE_READ: Int = 0
        const val REQUEST_TYPE_DISCOVER_SERVICES: Int = 6
        const val REQUEST_TYPE_REQUEST_MTU: Int = 7

        const val TAG = "DataRequest"

        /**
         * The copy shares the value array and descriptors list with the source, so changing one
         * payload's bytes affects both; completed is not copied and starts false.
         */
        fun fromRequest(bleRequest: BleRequest): BleRequest {
            val newRequest = BleRequest()
            newRequest.requestType = bleRequest.requestType
            newRequest.service = bleRequest.service
            newRequest.characteristic = bleRequest.characteristic
            newRequest.serviceUUID = bleRequest.serviceUUID
            newRequest.characteristicUUID = bleRequest.characteristicUUID
            newRequest.value = bleRequest.value
            newRequest.descriptors = bleRequest.descriptors
            newRequest.completion = bleRequest.completion
            newRequest.error = bleRequest.error
            newRequest.work = bleRequest.work
            newRequest.id = bleRequest.id
            newRequest.characteristicWriteType = bleRequest.characteristicWriteType
            newRequest.retry = bleRequest.retry
            return newRequest
        }
    }
}
