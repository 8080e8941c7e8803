/*
 * Holds UUID strings and status codes for an RPC exchange, along with helpers that render or
 * decode raw byte arrays and a coroutine timer. The converters keep no state. Null input gives an
 * empty string or zero, and the numeric converters zero-pad short arrays before reading them in
 * the requested byte order. launchDelayed runs a callback once or repeatedly in a given scope, and
 * it prints callback failures instead of throwing them.
 */
package cloud.elrarex.blelib.rpc

import java.nio.ByteOrder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.io.Buffer
import kotlinx.io.readIntLe
import kotlinx.io.readShortLe
import kotlinx.io.readString

class RpcConstants {
    companion object {
        const val RPC_CHAR_DATA_UUID = "5f6d4f53-5f52-5043-5f64-6174615f5f5f"
        const val RPC_CHAR_RX_CTL_UUID = "5f6d4f53-5f52-5043-5f72-785f63746c5f"
        const val RPC_CHAR_TX_CTL_UUID = "5f6d4f53-5f52-5043-5f74-785f63746c5f"

        const val RPC_UNAUTHORISED = 401
        const val RPC_UNAUTHORISED_ACCESS_NOT_ALLOWED_BY_USER = -104
        const val RPC_UNAVAILABLE = 503
        const val RPC_DELAY_MS = 800L

        const val SHELLY_GATT_SERVICE_UUID = "5f6d4f53-5f52-5043-5f53-56435f49445f"

        /**
         * Each byte becomes eight unsigned binary digits followed by a space, so 0x05 gives
         * "00000101 " with a trailing space.
         */
        fun byteValue(value: ByteArray?): String {
            value ?: return ""
            val sb = StringBuilder()
            value.forEach { byte ->
                val binary = byte.toUByte().toString(2)
                    .padStart(8, '0')
                sb.append("$binary ")
            }
            return sb.toString()
        }

        /**
         * Two uppercase hex digits per byte with no separator; Locale.US keeps the output in ASCII
         * digits whatever the device locale.
         */
        fun hexValue(value: ByteArray?): String {
            value ?: return ""
            val sb = StringBuilder()
            value.forEach { byte ->
                sb.append("%02X".format(Locale.US, byte))
            }
            return sb.toString()
        }

        /**
         * Arrays longer than two bytes give 0 instead of an error, and shorter ones are padded
         * with zero bytes at the end.
         */
        fun shortValue(value: ByteArray?, byteOrder: ByteOrder): Short {
            if (value == null) return 0
            else if (value.size > 2) return 0
            else {
                val v = Buffer().apply {
                    write(ByteArray(2).apply { value.copyInto(this, 0, 0, value.size) })
                }
                // Padding goes on the right, so [0x01] reads as 256 big-endian but as 1
                // little-endian.
                return if (byteOrder == ByteOrder.BIG_ENDIAN)
                    v.readShort() else v.readShortLe()
            }
        }

        /**
         * Same scheme as shortValue with a four-byte window: [0x01, 0x02] gives 0x01020000
         * big-endian and 513 little-endian.
         */
        fun intValue(value: ByteArray?, byteOrder: ByteOrder): Int {
            if (value == null) return 0
            else if (value.size > 4) return 0
            else {
                val v = Buffer().apply {
                    write(ByteArray(4).apply { value.copyInto(this, 0, 0, value.size) })
                }
                return if (byteOrder == ByteOrder.BIG_ENDIAN)
                    v.readInt() else v.readIntLe()
            }
        }

        /**
         * The whole array is decoded as UTF-8, and null gives an empty string.
         */
        fun stringValue(value: ByteArray?, byteOrder: ByteOrder): String {
            if (value == null) return ""
            val v = Buffer().apply {
                write(value, 0, value.size)
            }
            // Little endian: decode the bytes in reverse order
            return if (byteOrder == ByteOrder.BIG_ENDIAN) v.readString()
            else with(Buffer()) {
                for (i in (0..<value.size).toList()) {
                    writeByte(value[value.size - 1 - i])
                }
                readString()
            }
        }

        /**
         * Both timings default to zero, so only scope and action are required, and cancelling the
         * returned Job stops the loop.
         */
        fun launchDelayed(
            delayMillis: Long = 0,
            repeatMillis: Long = 0,
            scope: CoroutineScope,
            action: (() -> Unit)?
        ): Job = scope.launch {
            delay(delayMillis)

            // A repeat interval of zero or less means a single run after the initial delay.
            if (repeatMillis <= 0) {
                // Failures in action are printed, not propagated, so they neither cancel the scope
                // nor end the repeating loop.
                kotlin.runCatching { action?.invoke() }
                    .onFailure { it.printStackTrace() }
            } else {
                while (isActive) {
                    kotlin.runCatching { action?.invoke() }
                        .onFailure { it.printStackTrace() }
                    // The interval counts from the end of each run, so the period is the action's
                    // run time plus repeatMillis.
                    delay(repeatMillis)
                }
            }
        }
    }
}
