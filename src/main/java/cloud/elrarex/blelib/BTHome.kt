/*
 * Interprets BTHome service data, with constants and two lookup tables keyed by object id byte
 * giving each measurement's name and scale factor. decode turns one value's bytes into display
 * text, scaling the integer by btHomeFactorMap when the id has an entry. The getValue and
 * getValueArray helpers find an id as the first byte equal to it, copy the bytes that follow, and
 * return null when too few remain. The last three functions read bit fields of a device info byte
 * passed in as an Int. No mutable state is shared, so the functions can be called in any order.
 */
package cloud.elrarex.blelib

import java.nio.ByteOrder

/**
 * Has no instance state; every member sits in the companion object, so callers use BTHome.decode
 * and the rest without creating an instance.
 */
class BTHome {

    companion object {

        /** BTHome service UUID, full form "0000D2FC-0000-1000-8000-00805F9B34FB" */
        const val UUID_BT_HOME = "D2FC"

        /**
         * These are object id bytes for the lookup helpers; 0x45 is the id btHomeMap names
         * temperature (sint16 0.1), which decode scales by 0.1.
         */
        const val VALUE_TYPE_PACKET_COUNTER: Byte = 0x00
        const val VALUE_TYPE_BATTERY_LEVEL: Byte = 0x01
        const val VALUE_TYPE_HUMIDITY: Byte = 0x2E
        const val VALUE_TYPE_TEMPERATURE: Byte = 0x45
        const val VALUE_TYPE_BUTTON_PRESS: Byte = 0x3A

        const val VALUE_BUTTON_NONE_PRESS: Byte = 0x0
        const val VALUE_BUTTON_SINGLE_PRESS: Byte = 0x1
        const val VALUE_BUTTON_DOUBLE_PRESS: Byte = 0x2
        const val VALUE_BUTTON_TRIPLE_PRESS: Byte = 0x3
        const val VALUE_BUTTON_LONG_PRESS: Byte = 0x4
        /**
         * 0x80 and 0xFE lie above Byte.MAX_VALUE, so toByte wraps them to -128 and -2; comparisons
         * must use these signed bytes, not the Int literals.
         */
        const val VALUE_BUTTON_HOLD: Byte = 0x80.toByte()
        const val VALUE_BUTTON_HOLD_FE: Byte = 0xFE.toByte()

        const val VALUE_DIMMER_NONE: Byte = 0x0
        const val VALUE_DIMMER_ROTATE_LEFT: Byte = 0x1
        const val VALUE_DIMMER_ROTATE_RIGHT: Byte = 0x2

        /** Names of the packet object ids */
        val btHomeMap = mapOf(
            0x51.toByte() to "acceleration",
            0x63.toByte() to "acceleration (signed)",
            0x01.toByte() to "battery",
            0x60.toByte() to "channel",
            0x12.toByte() to "co2",
            0x56.toByte() to "conductivity",
            0x09.toByte() to "count",
            0x3D.toByte() to "count (uint16)",
            0x3E.toByte() to "count (uint32)",
            0x59.toByte() to "count (sint8)",
            0x5A.toByte() to "count (sint16)",
            0x5B.toByte() to "count (sint32)",
            0x43.toByte() to "current",
            0x5D.toByte() to "current (signed)",
            0x08.toByte() to "dew point",
            0x5E.toByte() to "direction",
            0x40.toByte() to "distance (mm)",
            0x41.toByte() to "distance (m)",
            0x42.toByte() to "duration",
            0x4D.toByte() to "energy (uint32)",
            0x0A.toByte() to "energy",
            0x4B.toByte() to "gas (uint24)",
            0x4C.toByte() to "gas (uint32)",
            0x52.toByte() to "gyroscope",
            0x03.toByte() to "humidity",
            0x2E.toByte() to "humidity (uint8)",
            0x05.toByte() to "illuminance",
            0x06.toByte() to "mass (kg)",
            0x07.toByte() to "mass (lb)",
            0x14.toByte() to "moisture (uint16)",
            0x2F.toByte() to "moisture (uint8)",
            0x0D.toByte() to "pm2.5",
            0x0E.toByte() to "pm10",
            0x0B.toByte() to "power",
            0x5C.toByte() to "power (signed)",
            0x5F.toByte() to "precipitation",
            0x04.toByte() to "pressure",
            0x54.toByte() to "raw",
            0x3F.toByte() to "rotation",
            0x61.toByte() to "rotational speed",
            0x44.toByte() to "speed",
            0x62.toByte() to "speed (signed)",
            0x57.toByte() to "temperature (sint8)",
            0x58.toByte() to "temperature (sint8 0.35)",
            0x45.toByte() to "temperature (sint16 0.1)",
            0x02.toByte() to "temperature",
            0x53.toByte() to "text",
            0x50.toByte() to "timestamp",
            0x13.toByte() to "tvoc",
            0x0C.toByte() to "voltage (0.001)",
            0x4A.toByte() to "voltage (0.1)",
            0x4E.toByte() to "volume (uint32)",
            0x47.toByte() to "volume (uint16)",
            0x48.toByte() to "volume (mL)",
            0x55.toByte() to "volume storage",
            0x49.toByte() to "volume flow rate",
            0x46.toByte() to "UV index",
            0x4F.toByte() to "water",
            0x15.toByte() to "battery (binary)",
            0x16.toByte() to "battery charging",
            0x17.toByte() to "carbon monoxide",
            0x18.toByte() to "cold",
            0x19.toByte() to "connectivity",
            0x1A.toByte() to "door",
            0x1B.toByte() to "garage door",
            0x1C.toByte() to "gas (binary)",
            0x0F.toByte() to "generic boolean",
            0x1D.toByte() to "heat",
            0x1E.toByte() to "light",
            0x1F.toByte() to "lock",
            0x20.toByte() to "moisture (binary)",
            0x21.toByte() to "motion",
            0x22.toByte() to "moving",
            0x23.toByte() to "occupancy",
            0x11.toByte() to "opening",
            0x24.toByte() to "plug",
            0x10.toByte() to "power (binary)",
            0x25.toByte() to "presence",
            0x26.toByte() to "problem",
            0x27.toByte() to "running",
            0x28.toByte() to "safety",
            0x29.toByte() to "smoke",
            0x2A.toByte() to "sound",
            0x2B.toByte() to "tamper",
            0x2C.toByte() to "vibration",
            0x2D.toByte() to "window",
            0x3A.toByte() to "button",
            0x3C.toByte() to "dimmer",
            0xF0.toByte() to "device type id",
            0xF1.toByte() to "firmware version (uint32)",
            0xF2.toByte() to "firmware version (uint24)",
            0x00.toByte() to "packet id"
        )

        /** Scale factors applied to the raw integer values */
        val btHomeFactorMap = mapOf(
            0x51.toByte() to 0.001,
            0x63.toByte() to 0.000001,
            0x43.toByte() to 0.001,   // current
            0x5D.toByte() to 0.001,   // current (signed)
            0x08.toByte() to 0.01,    // dew
            0x5E.toByte() to 0.01,    // direction
            0x41.toByte() to 0.1,     // distance (m)
            0x42.toByte() to 0.001,   // duration
            0x4D.toByte() to 0.001,   // energy (uint32)
            0x0A.toByte() to 0.001,   // energy
            0x4B.toByte() to 0.001,   // gas (uint24)
            0x4C.toByte() to 0.001,   // gas (uint32)
            0x52.toByte() to 0.001,   // gyroscope
            0x03.toByte() to 0.01,    // humidity
            0x05.toByte() to 0.01,    // illuminance
            0x06.toByte() to 0.01,    // mass (kg)
            0x07.toByte() to 0.01,    // mass (lb)
            0x14.toByte() to 0.01,    // moisture (uint16)
            0x0B.toByte() to 0.01,    // power
            0x5C.toByte() to 0.01,    // power (signed)
            0x5F.toByte() to 0.1,     // precipitation
            0x04.toByte() to 0.01,    // pressure
            0x3F.toByte() to 0.1,     // rotation
            0x44.toByte() to 0.01,    // speed (m/s)
            0x62.toByte() to 0.000001,//speed(signed)
            0x58.toByte() to 0.35,    // temperature (sint8 0.35)
            0x45.toByte() to 0.1,     // temperature (sint16 0.1)
            0x02.toByte() to 0.01,    // temperature
            0x0C.toByte() to 0.001,   // voltage (0.001)
            0x4A.toByte() to 0.1,     // voltage (0.1)
            0x4E.toByte() to 0.001,   // volume (uint32)
            0x47.toByte() to 0.1,     // volume (uint16)
            0x55.toByte() to 0.001,   // volume storage
            0x49.toByte() to 0.001,   // volume flow rate
            0x46.toByte() to 0.1,     // UV index
            0x4F.toByte() to 0.001    // water
        )

        /**
         * Every id other than 0x54 and 0x53 is read as an integer, and ids absent from
         * btHomeFactorMap give the plain integer text, so battery 0x01 with raw 87 returns "87".
         */
        fun decode(valueType: Byte, data: ByteArray): String {
            // raw and text values are returned as strings
            if (valueType == 0x54.toByte() || valueType == 0x53.toByte()) {
                return UtilsBle.stringValue(data, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8)
            }
            // With little-endian order the low byte comes first, so the bytes 0x29 0x09 stand for
            // 0x0929 = 2345.
            val intValue = UtilsBle.intValue(data, ByteOrder.LITTLE_ENDIAN)
            // Double.toBigDecimal goes through the Double's decimal text, so 0.01 stays exactly
            // 0.01 and the product avoids binary rounding; factor 0.35 with raw 10 yields "3.5".
            return btHomeFactorMap[valueType]?.let {
                // The scaled value keeps its decimals. For temperature 0x02 with raw 2345 and
                // factor 0.01, the result is "23.45"; a whole value such as 23.0 gives "23".
                (intValue.toBigDecimal() * it.toBigDecimal()).stripTrailingZeros().toPlainString()
            } ?: intValue.toString()
        }

        /**
         * The first byte equal to valueType is treated as the id, and the single byte after it is
         * returned sign-extended, so [0x3A, 0xFE] gives -2. The result is null when the id is
         * missing or is the last byte.
         */
        fun getValue(data: ByteArray, valueType: Byte): Int? {
            val index = data.indexOf(valueType)
            if (index > -1 && data.size > index + 1) {
                return data[index + 1].toInt()
            }
            return null
        }

        /**
         * Reads a length-prefixed value in which the byte after the id holds the count. For [0x54,
         * 0x02, 0xAA, 0xBB] the id is at 0 and the length is 2, so bytes 2..3 are returned.
         */
        fun getValueArray(data: ByteArray, valueType: Byte): ByteArray? {
            val index = data.indexOf(valueType)
            if (index > -1 && data.size > index + 1) {
                val length = data[index + 1]
                // length is a signed Byte, so counts of 0x80 and above are negative and rejected.
                // Because size must exceed index + 2, a zero-length value at the very end such as
                // [0x53, 0x00] returns null rather than an empty array.
                if (data.size > index + 2 && length >= 0 && data.size >= index + length + 2) {
                    return data.copyOfRange(index + 2, index + length + 2)
                }
            }
            return null
        }

        /**
         * Returns exactly length bytes after the id with no length byte in the data; the check
         * needs size > index + length, so an id at 0 with length 2 needs at least 3 bytes.
         */
        fun getValueArray(data: ByteArray, valueType: Byte, length: Int): ByteArray? {
            val index = data.indexOf(valueType)
            if (index > -1 && data.size > index + length) {
                return data.copyOfRange(index + 1, index + length + 1)
            }
            return null
        }

        fun getValueArray(startIndex: Int, data: ByteArray, valueType: Byte, length: Int): ByteArray? {
            // the value is searched in a window of up to length + 1 bytes starting at startIndex
            val buffer = ByteArray(minOf(length + 1, data.size - startIndex))
            data.copyInto(buffer, startIndex = startIndex, endIndex = startIndex + buffer.size)
            // The window holds at most length + 1 bytes, so only a match at window index 0 can
            // satisfy the size check. With length 2, a match at index 1 would need more than 3
            // bytes, so the id must sit exactly at startIndex.
            val index = buffer.indexOf(valueType)
            if (index > -1&& buffer.size > index + length) {
                return buffer.copyOfRange(index+1, index + length + 1)
            }
            return null
        }

        /**
         * An index from indexOf is always below data.size, so the result is true whenever any byte
         * equals 0x3A, wherever it appears.
         */
        fun isButtonPress(data: ByteArray): Boolean {
            val index = data.indexOf(VALUE_TYPE_BUTTON_PRESS)
            return index > -1 && data.size > index
        }

        fun isEncrypted(deviceInfoByte: Int): Boolean {
            // [bit0]: Data is encrypted(1)/not encrypted(0)
            val check = deviceInfoByte
            // For 0x41 the lowest bit is 1, so the data counts as encrypted.
            val checkBit = check and 1
            return checkBit == 1
        }

        fun isTriggerBased(deviceInfoByte: Int): Boolean {
            // [bit2]: trigger based(1)
            val check = deviceInfoByte shr 2
            // For 0x44, shifting right by 2 gives 0x11, and its low bit 1 marks the data as
            // trigger based.
            val checkBit = check and 1
            return checkBit == 1
        }

        fun versionBTHome(deviceInfoByte: Int): Int {
            // BTHome version [bit5, bit6, bit7]
            val check = deviceInfoByte shr 5
            // The mask keeps only bits 5 to 7, so 0x40 gives version 2. A sign-extended byte such
            // as -32 (0xE0) still gives 7, because the extra high bits are masked away.
            return check and 7
        }

    }
}
