/*
 * Converts raw Bluetooth LE byte payloads into numbers, strings, hex and bit text, and converts
 * MAC addresses between colon form and a decimal "XB" number. Every helper is a stateless function
 * on the companion object, so calls may come in any order and from any thread. The numeric readers
 * copy input into a fixed zero-filled buffer, which pads short input on the right before
 * `ByteBuffer` applies the requested byte order. It also provides hashing with `MessageDigest` and
 * a coroutine launcher for delayed or repeating work.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.io.Buffer
import kotlinx.io.readString

@Suppress("MemberVisibilityCanBePrivate", "SpellCheckingInspection", "unused")
class UtilsBle {
    /**
     * The helpers keep no state between calls, so they are called as `UtilsBle.name(...)` without
     * an instance.
     */
    companion object {
        const val TAG_CLASS = "UtilsBle.kt"
        const val TAG = "UtilsBle"

        /**
         * Both arguments are ignored, so calls can stay in place with no effect.
         */
        fun logD(tag: String, message:String) {
            // logging is disabled
        }

        fun getBluetoothAdapter(context:Context):BluetoothAdapter? {
            // This gives null if the system has no `BluetoothManager` service or the manager has
            // no adapter.
            return context.getSystemService(
                BluetoothManager::class.java)?.adapter
        }

        fun macToXB(macAddress:String?):Long {
            // parses the MAC address digits as one hexadecimal number
            if (macAddress == null) {
                // A null address maps to 0, the same value that "00:00:00:00:00:00" gives. Any
                // non-hex character throws `NumberFormatException`; for example,
                // "00:00:00:00:01:0A" gives 266.
                return 0
            }
            return macAddress.replace(":","").toLong(16)
        }

        fun xbToMac(xb:String?):String {
            // turns the decimal "XB" number back into six colon-separated hex bytes
            if (xb != null) {
                // The digits after the prefix are read as decimal, so "XB266" gives 266 and
                // non-digits throw `NumberFormatException`.
                val long = xb.removePrefix("XB").toLong()
                // Shifts of 40, 32, ... 0 bits take the top byte first, so 266 gives
                // "00:00:00:00:01:0A".
                return (5 downTo 0).joinToString(":") {
                        i -> String.format("%02X", (long shr (i * 8)) and 0xFF) // create hex string
                }
            }
            return ""
        }

        fun byteArrayToMacAddress(bytes: ByteArray): String {
            val stringBuilder = StringBuilder()
            for (byte in bytes) {
                // `%02X` on a `Byte` prints negative values unsigned, so -1 gives "FF".
                stringBuilder.append(String.format("%02X:", byte))
            }
            if (stringBuilder.isNotEmpty()) {
                // Dropping the trailing separator gives "AA:01" for two bytes, and an empty array
                // gives "".
                stringBuilder.deleteCharAt(stringBuilder.lastIndex) // Remove last ":"
            }
            return stringBuilder.toString()
        }

        fun byteValue(value:ByteArray?) : String {
            var result = ""
            val actualValue = value ?: ByteArray(0)
            for (byte in actualValue) {
                // `toUByte` avoids a minus sign, and padding turns 5 into "00000101". Each byte is
                // followed by a space, including the last one.
                result += String.format(
                    "%8s",
                    byte.toUByte().toString(2)
                ).replace(' ', '0')
                result += " "
            }
            return result
        }

        fun hexValue(value:ByteArray?) : String {
            var result = ""
            val actualValue = value ?: ByteArray(0)
            for (byte in actualValue) {
                result += String.format("%02X", byte)
            }
            return result
        }

        fun shortValue(value:ByteArray?, byteOrder: ByteOrder):Short {
            if (value == null) {
                return 0
            }

            // Input longer than two bytes gives 0 instead of being cut down.
            if (value.size > 2) {
                return 0
            }
            val byteToConvert = byteArrayOf(0, 0)

            // Shorter input sits at the front of the zero buffer. Big-endian [0x01] reads as 256,
            // and little-endian reads as 1.
            value.copyInto(byteToConvert,0,0,value.size )
            val wrapped = ByteBuffer.wrap(byteToConvert)

            wrapped.order(byteOrder)
            return wrapped.short
        }

        fun intValue(value:ByteArray?, byteOrder: ByteOrder):Int {
            if (value == null) {
                return 0
            }

            // only the first four bytes are used
            val length = if (value.size > 4) 4 else value.size
            val byteToConvert = byteArrayOf(0, 0, 0, 0)

            // Only the first four bytes are read, with padding on the right. Big-endian [0x12,
            // 0x34] gives 0x12340000, which is 305397760.
            value.copyInto(byteToConvert,0,0,length )
            val wrapped = ByteBuffer.wrap(byteToConvert)

            wrapped.order(byteOrder)
            return wrapped.int
        }

        fun intValue(value:Int, byteOrder: ByteOrder) : ByteArray {
            //create new byte array (value as bytes)
            val byteArray = ByteBuffer.allocate(4).putInt(value).array()

            //convert byte array to int
            val int = intValue(byteArray, byteOrder)

            //convert again to byte array
            val byteReturn = ByteBuffer.allocate(4).putInt(int).array()

            return byteReturn
        }

        fun stringValue(value:ByteArray?, byteOrder: ByteOrder, charset: Charset):String {
            if (value == null) {
                return ""
            }

            val byteToConvert = ByteArray(value.size)
            value.copyInto(byteToConvert,0,0,value.size )

            val wrapped = ByteBuffer.wrap(byteToConvert)

            wrapped.order(byteOrder)

            // After `clear` the position is 0, so the bulk `get` copies all bytes in their stored
            // order. `order` affects only multi-byte reads, not the byte sequence that is decoded.
            wrapped.clear()
            val sBytes = ByteArray(wrapped.capacity())
            wrapped.get(sBytes)

            return String(sBytes,charset)

        }

        fun <T> valueWithType (
            value:ByteArray?,
            type:T,
            byteOrder: ByteOrder):Any {

            if (value == null) {
                // With null input, a String sample gives "" and any other sample gives the Int 0.
                return if (type is String) {
                    ""
                } else {
                    0
                }
            } else {
                val byteToConvert = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)

                // At most eight bytes are copied and any remaining space stays zero. Each numeric
                // read therefore uses the leading bytes, and big-endian Int [0x01] gives 16777216.
                value.copyInto(byteToConvert, 0, 0, minOf(value.size, byteToConvert.size))
                val wrapped = ByteBuffer.wrap(byteToConvert)

                wrapped.order(byteOrder)
                // Only the runtime type of the `type` argument is checked, never its value, so
                // passing `0L` selects a Long read.
                return when (type) {
                    is Short -> {
                        wrapped.short
                    }
                    is Int -> {
                        wrapped.int
                    }
                    is Long -> {
                        wrapped.long
                    }
                    is Float -> {
                        wrapped.float
                    }
                    is Double -> {
                        wrapped.double
                    }
                    is String -> {
                        // The String branch decodes the full original input, not the eight-byte
                        // copy.
                        stringValue(value, byteOrder, Charsets.UTF_8)
                    }
                    else -> {
                        // Any other sample type gives the Int 0.
                        0
                    }

                }
            }
        }

        fun hexToByte(hexString:String) :ByteArray {
            val len = hexString.length
            // converting every two elements into one byte
            val data = ByteArray(len / 2)

            var i = 0
            while (i < len) {
                // The high nibble is shifted left four bits and the low nibble is added, so "1F"
                // gives 31. `digitToInt(16)` accepts either letter case and throws on a non-hex
                // character.
                data[i / 2] = ((hexString[i].digitToInt(16) shl 4)
                        + hexString[i+1].digitToInt(16)).toByte()

                i += 2
            }
            return data
        }

        fun toBits(value:Byte?):String {
            var result = ""

            // A null byte becomes 0, so the output is "00000000 ".
            val actualValue: Byte = value ?: 0

            result += String.format(
                "%8s",
                actualValue.toUByte().toString(2)
            ).replace(' ', '0')

            result += " "

            return result
        }


        fun stringValue(value:ByteArray?, byteOrder: ByteOrder):String {
            if (value == null) {
                return ""
            }

            val byteToConvert = ByteArray(value.size)
            value.copyInto(byteToConvert,0,0,value.size )

            val buffer = Buffer()

            buffer.write(value, 0, value.size)

            // `readString` decodes all buffered bytes as UTF-8.
            return when (byteOrder) {
                ByteOrder.BIG_ENDIAN -> {
                    buffer.readString()
                }
                else -> {
                    // little endian: read the bytes in reverse order
                    val secondBuffer = Buffer()
                    // Any order other than BIG_ENDIAN reverses the bytes before decoding, so
                    // [0x41, 0x42] gives "BA".
                    for (byte in 0..<value.size) {
                        secondBuffer.writeByte(value[value.size - 1 - byte])
                    }
                    secondBuffer.readString()
                }
            }
        }

        fun sha(stringToHash:String, algorithm: String):String {
            try {
                val digest = MessageDigest.getInstance(algorithm)
                val hashedBytes = digest.digest(stringToHash.toByteArray(StandardCharsets.UTF_8))

                val stringBuilder = StringBuilder()
                // Each digest byte becomes two lowercase hex digits, so a SHA-256 result is 64
                // characters long.
                for (b in hashedBytes!!) stringBuilder.append(String.format("%02x", b))
                return stringBuilder.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Any failure, such as an unknown algorithm name, throws instead of returning a
            // digest.
            throw IllegalArgumentException("Digest failed for algorithm $algorithm")
        }

        fun sha(toHash:ByteArray, level:String) :ByteArray {
            val messageDigest:MessageDigest
            try {
                messageDigest = MessageDigest.getInstance(level)
                // The raw digest bytes are returned without hex encoding, and `level` is the
                // algorithm name.
                return messageDigest.digest(toHash)
            } catch (_: Exception) {
            }

            // On failure an exception is thrown instead of returning a digest.
            throw IllegalArgumentException("Digest failed for level $level")

        }

        fun launchDelayed(
            delayMillis: Long = 0, repeatMillis: Long = 0, scope: CoroutineScope, action: (() -> Unit)?
        ) = scope.launch {
            delay(delayMillis)
            if (repeatMillis > 0) {
                // Cancelling the job ends the loop at the next `isActive` check or at a suspended
                // `delay`.
                while (isActive) {
                    try {
                        action?.invoke()
                    }catch (ex: Throwable){
                        // An exception from one run is printed and the loop continues, so a
                        // failing action keeps being retried.
                        ex.printStackTrace()
                    }
                    // The pause begins after the action returns, so the time between starts equals
                    // `repeatMillis` plus the action's run time.
                    delay(repeatMillis)
                }
            } else {
                try {
                    // A null action still waits out `delayMillis` and then does nothing.
                    action?.invoke()
                }catch (ex: Throwable){
                    ex.printStackTrace()
                }
            }
        }

    }
}
