/*
 * Models one scanned BLE device. from() builds it from a BluetoothDevice and its advertisement
 * records, and parseAdvData dispatches each record by type. Manufacturer data fills the
 * manufacturer id, flags, model number, MAC, default passkey and jti, and then parseDeviceConfig
 * resolves model, gen and name from the shared Ble.deviceConfigJson. After connecting,
 * getDeviceDataRequests yields read requests whose completions decode each characteristic by the
 * valueTypes table and store it through addDeviceData into an info or a settings JSON object,
 * split by infoNames. deviceData and toJson serialise that state, and the firmware helpers compare
 * the fwID read from the device with the configured minimum date and a latest version string.
 */
package cloud.elrarex.blelib

import android.bluetooth.BluetoothDevice
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

/**
 * One instance per advertising device; all fields are public vars mutated by the parse methods,
 * the read completions and toJson, so their values depend on the order these ran in.
 */
class BleDevice {

    companion object {
        /**
         * These are bit indexes, not masks: parseFlags tests 1 shl index, so BUZZER_ENABLED (3)
         * tests 0x08 and PAIRING_MODE (4) tests 0x10; index 2 (RPC) is not decoded into any field.
         */
        const val BLE_BITMASK_FLAG_BUZZER_ENABLED  = 0x03
        const val BLE_BITMASK_FLAG_DISCOVERABLE    = 0x00
        const val BLE_BITMASK_FLAG_AUTH_ENABLED    = 0x01
        const val BLE_BITMASK_FLAG_RPC_ENABLED     = 0x02
        const val BLE_BITMASK_FLAG_PAIRING_MODE    = 0x04
        const val SERVICE_UUID_ShellyBleDevice        = "de8a5aac-a99b-c315-0c80-60d4cbb51225"
        const val SERVICE_UUID_ShellyBleOtaReadyDevice= "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0"
        const val SERVICE_UUID_WEATHER_STATION        = "6720fc43-27ed-4c02-ac27-e4ea85b5bcfd"
        const val UUID_START_BUZZING                  = "5b026510-4088-c297-46d8-be6c736a087b"
        const val UUID_BUZZER_CONTROL                 = "dd78bf35-7680-484e-ad86-1bc1e7738e14"
        const val UUID_VERSION_BOOTLOADER             = "25f05c0a-e917-46e9-b2a5-aa2be1245afe"
        const val UUID_OTA_CONTROL                    = "f7bf3564-fb6d-4e53-88a4-5e37e0326063"
        const val UUID_OTA_DATA                       = "984227f3-34fc-4045-a5d0-2c581f81a153"
        const val UUID_ENCRYPTION_KEY                 = "eb0fb41b-af4b-4724-a6f9-974f55aba81a"  //eb:0f:b4:1b:af:4b:47:24:a6:f9:97:4f:55:ab:a8:1a
        const val UUID_DEVICE_INFO_FW_VERSION         = "00002a26-0000-1000-8000-00805f9b34fb"
        const val UUID_FACTORY_RESET                  = "b0a7e40f-2b87-49db-801c-eb3686a24bdb"
        const val UUID_BATTERY_1_VOLTAGE              = "8f8e2438-535d-478d-af0f-c3692c3c1bb1"
        const val UUID_BATTERY_2_VOLTAGE              = "8f8e2438-535d-478d-af0f-c3692c3c1bb2"
        const val UUID_SAMPLE_BT_HOME_DATA            = "d52246df-98ac-4d21-be1b-70d5f66a5ddb"
        const val UUID_BOOTLOADER_ADDRESS             = "00002a03-0000-1000-8000-00805f9b34fb"
        const val UUID_MEASURED_RANGES                = "d61da5aa-5515-46ae-a2b2-f9a5a9ad5f1e"
        const val UUID_MEASURE_INTERVAL               = "342d88e8-88e3-4aa6-8cf8-178ad229a049"
        const val UUID_MEASURE_ON_VIBRATION           = "b65a6119-889b-4275-869e-946a93bd23c4"
        const val UUID_LONG_RANGE_BLE_ENABLED         = "b038c128-eb43-46f8-aa6d-a0485fac5f8d"
        const val UUID_UNIX_TIME                      = "d56a3410-115e-41d1-945b-3a7f189966a1"
        const val UUID_TIME_UTC_OFFSET                = "08b83239-6f5e-4412-892d-81e59224716e"
        const val UUID_POWER_SAVER                    = "ca9d7a88-2ad3-4940-9b8b-75558d08a3b0"
        const val UUID_BEACON_ENABLED                 = "cb9e957e-952d-4761-a7e1-4416494a5bfa"
        const val UUID_TIME_DARK_THRESHOLD            = "c1a32099-32e8-42d8-99bb-b90ce4abe841"
        const val UUID_TIME_BRIGHT_THRESHOLD          = "c1a32099-32e8-42d8-99bb-b90ce4abe842"
        const val UUID_MOTION_SENSITIVITY             = "21b5b57b-da8d-4ea4-baf8-7654a2214650"
        const val UUID_MOTION_BLIND_TIME              = "219a1ecc-2567-4378-9dbd-0c97d10630ad"
        const val UUID_MOTION_PULSE_COUNT             = "22f36e64-e682-4fbc-8dd6-a87f6e7b7d92"
        const val UUID_WEATHER_TEMPERATURE_OFFSET     = "0de178e5-a95d-4988-b042-7145d540a000"
        const val UUID_WEATHER_HUMIDITY_OFFSET        = "0de178e5-a95d-4988-b042-7145d540a002"
        const val UUID_WEATHER_PRESSURE_OFFSET        = "0de178e5-a95d-4988-b042-7145d540a004"
        const val UUID_WEATHER_WIND_DIRECTION_OFFSET  = "0de178e5-a95d-4988-b042-7145d540a006"
        const val UUID_WEATHER_ILLUMINANCE_GAIN       = "0de178e5-a95d-4988-b042-7145d540a008"
        const val UUID_WEATHER_UV_INDEX_GAIN          = "0de178e5-a95d-4988-b042-7145d540a00a"
        const val UUID_WEATHER_WIND_SPEED_GAIN        = "0de178e5-a95d-4988-b042-7145d540a00c"
        const val UUID_WRITE_PASS_KEY                 = "0ffb7104-860c-49ae-8989-1f946d5f6c03"
        const val UUID_MOTION_LED_ENABLED             = "24f52308-6cc6-4065-acf0-1d4574d9ba0f"
        const val UUID_PROVISION_DATA_LO              = "0c31d671-5262-4620-87f3-51851c367cec"
        const val UUID_PROVISION_DATA_HI              = "55bef871-f611-46f5-b498-7b9cc9759927"
        const val UUID_ZIGBEE_ENABLED                 = "68348d04-f62c-435d-b075-cc54b9f049cc"
        const val UUID_INVERT_DISPLAY                 = "611723f5-53dd-4289-888a-7523db56bb59"
        const val UUID_FAHRENHEIT                     = "8645a7a9-6bb6-41fa-a120-4034629c2519"
        const val UUID_CLOCK_MODE                     = "a9e33a3f-0396-41e5-a7c4-30511ffba2ad"
        const val UUID_CLOCK_SYNC                     = "317c7868-5889-4572-b6ef-2c436ee5a92a"

        const val UUID_ANGLE_REPORT_THRESHOLD         = "86e7cc43-19f4-4f38-b5ad-1ae586237e2a"

        const val TAG_CLASS = "BleDevice.kt"
        const val TAG = TAG_CLASS

        val OTA_START_BYTEARRAY = byteArrayOf(0x00)
        val OTA_END_BYTEARRAY = byteArrayOf(0x03)

        /**
         * Readable constant name to UUID string; the reverse direction for logging is getUUIDName,
         * so a UUID added here usually needs a branch there too.
         */
        val uuidNameMap = mapOf(
          "UUID_DEVICE_INFO_FW_VERSION"              to UUID_DEVICE_INFO_FW_VERSION,
          "UUID_BOOTLOADER_ADDRESS"                  to UUID_BOOTLOADER_ADDRESS,
          "UUID_BEACON_ENABLED"                      to UUID_BEACON_ENABLED,
          "UUID_BUZZER_CONTROL"                      to UUID_BUZZER_CONTROL,
          "UUID_ENCRYPTION_KEY"                      to UUID_ENCRYPTION_KEY,
          "UUID_LONG_RANGE_BLE_ENABLED"              to UUID_LONG_RANGE_BLE_ENABLED,
          "UUID_MEASURED_RANGES"                     to UUID_MEASURED_RANGES,
          "UUID_MEASURE_INTERVAL"                    to UUID_MEASURE_INTERVAL,
          "UUID_MEASURE_ON_VIBRATION"                to UUID_MEASURE_ON_VIBRATION,
          "UUID_MOTION_BLIND_TIME"                   to UUID_MOTION_BLIND_TIME,
          "UUID_MOTION_LED_ENABLED"                  to UUID_MOTION_LED_ENABLED,
          "UUID_MOTION_PULSE_COUNT"                  to UUID_MOTION_PULSE_COUNT,
          "UUID_MOTION_SENSITIVITY"                  to UUID_MOTION_SENSITIVITY,
          "UUID_PROVISION_DATA_HI"                   to UUID_PROVISION_DATA_HI,
          "UUID_PROVISION_DATA_LO"                   to UUID_PROVISION_DATA_LO,
          "UUID_UNIX_TIME"                           to UUID_UNIX_TIME,
          "UUID_WEATHER_TEMPERATURE_OFFSET"          to UUID_WEATHER_TEMPERATURE_OFFSET,
          "UUID_WEATHER_HUMIDITY_OFFSET"             to UUID_WEATHER_HUMIDITY_OFFSET,
          "UUID_WEATHER_PRESSURE_OFFSET"             to UUID_WEATHER_PRESSURE_OFFSET,
          "UUID_WEATHER_WIND_DIRECTION_OFFSET"       to UUID_WEATHER_WIND_DIRECTION_OFFSET,
          "UUID_WEATHER_ILLUMINANCE_GAIN"            to UUID_WEATHER_ILLUMINANCE_GAIN,
          "UUID_WEATHER_UV_INDEX_GAIN"               to UUID_WEATHER_UV_INDEX_GAIN,
          "UUID_WEATHER_WIND_SPEED_GAIN"             to UUID_WEATHER_WIND_SPEED_GAIN,
          "UUID_ZIGBEE_ENABLED"                      to UUID_ZIGBEE_ENABLED,
          "UUID_TIME_UTC_OFFSET"                     to UUID_TIME_UTC_OFFSET,
          "UUID_TIME_DARK_THRESHOLD"                 to UUID_TIME_DARK_THRESHOLD,
          "UUID_TIME_BRIGHT_THRESHOLD"               to UUID_TIME_BRIGHT_THRESHOLD,
          "UUID_INVERT_DISPLAY"                      to UUID_INVERT_DISPLAY,
          "UUID_FAHRENHEIT"                          to UUID_FAHRENHEIT,
          "UUID_CLOCK_SYNC"                          to UUID_CLOCK_SYNC,
          "UUID_POWER_SAVER"                         to UUID_POWER_SAVER,
          "UUID_BATTERY_1_VOLTAGE"                   to UUID_BATTERY_1_VOLTAGE,
          "UUID_BATTERY_2_VOLTAGE"                   to UUID_BATTERY_2_VOLTAGE,
          "UUID_CLOCK_MODE"                          to UUID_CLOCK_MODE,
          "UUID_ANGLE_REPORT_THRESHOLD"              to UUID_ANGLE_REPORT_THRESHOLD,
          "UUID_FACTORY_RESET"                       to UUID_FACTORY_RESET,
          "UUID_SAMPLE_BT_HOME_DATA"                 to UUID_SAMPLE_BT_HOME_DATA,
          "UUID_START_BUZZING"                       to UUID_START_BUZZING,
          "UUID_WRITE_PASS_KEY"                      to UUID_WRITE_PASS_KEY,
          "UUID_OTA_CONTROL"                         to UUID_OTA_CONTROL,
          "UUID_OTA_DATA"                            to UUID_OTA_DATA,
          "UUID_VERSION_BOOTLOADER"                  to UUID_VERSION_BOOTLOADER,
          "RPC_CHAR_DATA_UUID"                       to "5f6d4f53-5f52-5043-5f64-6174615f5f5f",
          "RPC_CHAR_TX_CTL_UUID"                     to "5f6d4f53-5f52-5043-5f74-785f63746c5f",
          "RPC_CHAR_RX_CTL_UUID"                     to "5f6d4f53-5f52-5043-5f72-785f63746c5f",
        )

        /**
         * Drives getDeviceDataRequests: each key becomes one read request and its value is the
         * JSON key the decoded result is stored under. Two UUIDs share "provisioningKey" and are
         * joined by the completion into one string.
         */
        val characteristicUuidMap = mapOf(
            UUID_BOOTLOADER_ADDRESS             to "bootloaderMac",
            UUID_DEVICE_INFO_FW_VERSION         to "fwID",
            UUID_ENCRYPTION_KEY                 to "encryptionKey",
            UUID_PROVISION_DATA_LO              to "provisioningKey",
            UUID_PROVISION_DATA_HI              to "provisioningKey",
            UUID_UNIX_TIME                      to "unixtime",
            UUID_LONG_RANGE_BLE_ENABLED         to "longRangeBLEAdvertisingEnabled",
            UUID_MOTION_SENSITIVITY             to "motionSensitivity",
            UUID_MOTION_BLIND_TIME              to "motionBlindTime",
            UUID_MOTION_PULSE_COUNT             to "motionPulseCount",
            UUID_MOTION_LED_ENABLED             to "motionLedEnabled",
            UUID_MEASURED_RANGES                to "distanceRange",
            UUID_MEASURE_INTERVAL               to "measureInterval",
            UUID_MEASURE_ON_VIBRATION           to "measureVibration",
            UUID_WEATHER_TEMPERATURE_OFFSET     to "temperatureOffset",
            UUID_WEATHER_HUMIDITY_OFFSET        to "humidityOffset",
            UUID_WEATHER_PRESSURE_OFFSET        to "pressureOffset",
            UUID_WEATHER_WIND_DIRECTION_OFFSET  to "windDirectionOffset",
            UUID_WEATHER_ILLUMINANCE_GAIN       to "illuminanceGain",
            UUID_WEATHER_UV_INDEX_GAIN          to "UVIndexGain",
            UUID_WEATHER_WIND_SPEED_GAIN        to "windSpeedGain",
            UUID_TIME_UTC_OFFSET                to "utcOffset",
            UUID_TIME_DARK_THRESHOLD            to "darkThreshold",
            UUID_TIME_BRIGHT_THRESHOLD          to "brightThreshold",
            UUID_INVERT_DISPLAY                 to "invertDisplayEnabled",
            UUID_FAHRENHEIT                     to "fahrenheitEnabled",
            UUID_CLOCK_SYNC                     to "clockSyncEnabled",
            UUID_POWER_SAVER                    to "powerSaverEnabled",
            UUID_BATTERY_1_VOLTAGE              to "battery1Voltage",
            UUID_BATTERY_2_VOLTAGE              to "battery2Voltage",
            UUID_ZIGBEE_ENABLED                 to "zigbeeEnabled",
            UUID_BEACON_ENABLED                 to "beaconEnabled",
            UUID_BUZZER_CONTROL                 to "buzzerEnabled",
            UUID_CLOCK_MODE                     to "clockFormat",
            UUID_START_BUZZING                  to "buzzerSupported",
        )

        /**
         * Decoding rule per JSON key from characteristicUuidMap; a key missing here falls through
         * to hex encoding in the completion, and "Boolean" means a little-endian int read that is
         * non-zero.
         */
        val valueTypes = mapOf(
            "bootloaderMac"                 to "String",
            "fwID"                          to "String",
            "encryptionKey"                 to "String",
            "provisioningKey"               to "String",
            "provisioningKey"               to "String",
            "unixtime"                      to "Int",
            "longRangeBLEAdvertisingEnabled" to "Boolean",
            "motionSensitivity"             to "Short",
            "motionBlindTime"               to "Short",
            "motionPulseCount"              to "Short",
            "motionLedEnabled"              to "Boolean",
            "distanceRange"                 to "Short",
            "measureInterval"               to "Short",
            "measureVibration"              to "Boolean",
            "temperatureOffset"             to "Short",
            "humidityOffset"                to "Short",
            "pressureOffset"                to "Short",
            "windDirectionOffset"           to "Short",
            "illuminanceGain"               to "Short",
            "UVIndexGain"                   to "Short",
            "windSpeedGain"                 to "Short",
            "utcOffset"                     to "Short",
            "darkThreshold"                 to "Int",
            "brightThreshold"               to "Int",
            "invertDisplayEnabled"          to "Boolean",
            "fahrenheitEnabled"             to "Boolean",
            "clockSyncEnabled"              to "Boolean",
            "powerSaverEnabled"             to "Boolean",
            "battery1Voltage"               to "Int",
            "battery2Voltage"               to "Int",
            "zigbeeEnabled"                 to "Boolean",
            "beaconEnabled"                 to "Boolean",
            "buzzerEnabled"                 to "Boolean",
            "clockFormat"                   to "Int",
            "buzzerSupported"               to "Boolean",
        )

        /**
         * Keys listed here go to the info object in addDeviceData; every other key goes to
         * settings, so adding a new characteristic name here moves it between the two output
         * objects.
         */
        val infoNames = setOf("id", "mac","fwID", "fwLatest", "gen", "code", "unixtime", "beaconSupported", "buzzerSupported", "defaultPasskey")

        var notSupportedBootloaders = listOf("SBBT-002C:02010001")

        /**
         * Maps a known UUID string back to its constant name for logs; any unmatched value,
         * including null-like or unknown UUIDs, is returned unchanged rather than failing.
         */
        fun getUUIDName(value: String):String {
          return when (value) {
            UUID_BOOTLOADER_ADDRESS -> "UUID_BOOTLOADER_ADDRESS"
            UUID_DEVICE_INFO_FW_VERSION -> "UUID_DEVICE_INFO_FW_VERSION"
            UUID_BATTERY_1_VOLTAGE -> "UUID_BATTERY_1_VOLTAGE"
            UUID_BATTERY_2_VOLTAGE -> "UUID_BATTERY_2_VOLTAGE"
            UUID_OTA_CONTROL -> "UUID_OTA_CONTROL"
            UUID_OTA_DATA -> "UUID_OTA_DATA"
            UUID_VERSION_BOOTLOADER -> "UUID_VERSION_BOOTLOADER"
            UUID_FACTORY_RESET -> "UUID_FACTORY_RESET"

            UUID_START_BUZZING -> "UUID_START_BUZZING"
            UUID_BUZZER_CONTROL -> "UUID_BUZZER_CONTROL"
            UUID_BEACON_ENABLED -> "UUID_BEACON_ENABLED"
            UUID_SAMPLE_BT_HOME_DATA -> "UUID_SAMPLE_BT_HOME_DATA"
            UUID_ENCRYPTION_KEY -> "UUID_ENCRYPTION_KEY"
            UUID_LONG_RANGE_BLE_ENABLED -> "UUID_LONG_RANGE_BLE_ENABLED"
            UUID_MEASURED_RANGES -> "UUID_MEASURED_RANGES"
            UUID_MEASURE_INTERVAL -> "UUID_MEASURE_INTERVAL"
            UUID_MEASURE_ON_VIBRATION -> "UUID_MEASURE_ON_VIBRATION"
            UUID_MOTION_BLIND_TIME -> "UUID_MOTION_BLIND_TIME"
            UUID_MOTION_LED_ENABLED -> "UUID_MOTION_LED_ENABLED"
            UUID_MOTION_PULSE_COUNT -> "UUID_MOTION_PULSE_COUNT"
            UUID_MOTION_SENSITIVITY -> "UUID_MOTION_SENSITIVITY"
            UUID_PROVISION_DATA_HI -> "UUID_PROVISION_DATA_HI"
            UUID_PROVISION_DATA_LO -> "UUID_PROVISION_DATA_LO"
            UUID_UNIX_TIME -> "UUID_UNIX_TIME"
            UUID_WEATHER_TEMPERATURE_OFFSET -> "UUID_WEATHER_TEMPERATURE_OFFSET"
            UUID_WEATHER_HUMIDITY_OFFSET -> "UUID_WEATHER_HUMIDITY_OFFSET"
            UUID_WEATHER_PRESSURE_OFFSET -> "UUID_WEATHER_PRESSURE_OFFSET"
            UUID_WEATHER_WIND_DIRECTION_OFFSET -> "UUID_WEATHER_WIND_DIRECTION_OFFSET"
            UUID_WEATHER_ILLUMINANCE_GAIN -> "UUID_WEATHER_ILLUMINANCE_GAIN"
            UUID_WEATHER_UV_INDEX_GAIN -> "UUID_WEATHER_UV_INDEX_GAIN"
            UUID_WEATHER_WIND_SPEED_GAIN -> "UUID_WEATHER_WIND_SPEED_GAIN"
            UUID_ZIGBEE_ENABLED -> "UUID_ZIGBEE_ENABLED"
            UUID_TIME_UTC_OFFSET -> "UUID_TIME_UTC_OFFSET"
            UUID_TIME_DARK_THRESHOLD -> "UUID_TIME_DARK_THRESHOLD"
            UUID_TIME_BRIGHT_THRESHOLD -> "UUID_TIME_BRIGHT_THRESHOLD"
            UUID_INVERT_DISPLAY -> "UUID_INVERT_DISPLAY"
            UUID_FAHRENHEIT -> "UUID_FAHRENHEIT"
            UUID_CLOCK_SYNC -> "UUID_CLOCK_SYNC"
            UUID_POWER_SAVER -> "UUID_POWER_SAVER"
            UUID_CLOCK_MODE -> "UUID_CLOCK_MODE"
            UUID_ANGLE_REPORT_THRESHOLD -> "UUID_ANGLE_REPORT_THRESHOLD"
            UUID_WRITE_PASS_KEY -> "UUID_WRITE_PASS_KEY"

            "5f6d4f53-5f52-5043-5f53-56435f49445f" -> "SHELLY_GATT_SERVICE_UUID"
            "5f6d4f53-5f52-5043-5f72-785f63746c5f" -> "RPC_CHAR_RX_CTL_UUID"
            "5f6d4f53-5f52-5043-5f74-785f63746c5f" -> "RPC_CHAR_TX_CTL_UUID"
            "5f6d4f53-5f52-5043-5f64-6174615f5f5f" -> "RPC_CHAR_DATA_UUID"
            SERVICE_UUID_ShellyBleDevice -> "SERVICE_UUID_ShellyBleDevice"
            SERVICE_UUID_ShellyBleOtaReadyDevice -> "SERVICE_UUID_ShellyBleOtaReadyDevice"
            SERVICE_UUID_WEATHER_STATION -> "SERVICE_UUID_WEATHER_STATION"
            else ->  value
          }
        }

        /**
         * The bluetoothDevice is set before parsing, and parseAdvData runs every record, so all
         * derived fields are ready when this returns; a null record list leaves defaults.
         */
        fun from(bluetoothDevice: BluetoothDevice, listAdvData: List<AdvData>?): BleDevice {
            val bleDevice = BleDevice()
            bleDevice.bluetoothDevice = bluetoothDevice
            bleDevice.parseAdvData(listAdvData)
            return bleDevice
        }

        /**
         * Returns null when the config JSON is absent or has no entry for modelName, since a
         * missing "devices" object is replaced by an empty one.
         */
        fun deviceConfigDevice(modelName: String): JSONObject? {
            val devices = Ble.deviceConfigJson?.optJSONObject("devices") ?: JSONObject()
            return devices.optJSONObject(modelName)
        }

        /**
         * Returns a value in 0..999999 derived from the MAC bytes; a null MAC hashes an empty
         * array instead of failing.
         */
        fun getDefaultPassKey(macAddress: ByteArray?): Long {
            val arr = ByteArray(4)

            val macAddress = macAddress ?: byteArrayOf()
            // Reverses the caller's array in place, so after this call the array passed in from
            // parseManufacturerData is back in its original byte order.
            macAddress.reverse()

            val hash1 = UtilsBle.sha(macAddress, "SHA-256")

            // Takes the first four digest bytes; reversing them makes the big-endian ByteBuffer
            // read them as a little-endian 32-bit number.
            System.arraycopy(hash1, 0, arr,0, 4)
            arr.reverse()

            // zero-padded so the 4 hash bytes are read as an unsigned value
            val byteBuffer = ByteBuffer.allocate(Long.SIZE_BYTES).put(byteArrayOf(0, 0, 0, 0)).put(arr)
            byteBuffer.position(0)
            // Example: digest bytes 01 00 00 00 are reversed to 00 00 00 01, giving 1; bytes 40 42
            // 0F 00 give 0x000F4240 = 1000000.
            val number = byteBuffer.getLong()
            // Keeps the low six decimal digits, so the 1000000 example above yields passkey 0 and
            // 1 yields 1.
            return number % 1000000
        }

    }

    var error: String? = null
    var bluetoothDevice: BluetoothDevice? = null
    var hasChanged = false
    /**
     * Filled by parseDeviceConfig from the modelIdentifiers table; it stays empty when modelInt
     * has no entry, which also leaves gen empty and the OTA paths without a file stem.
     */
    var model = ""
    var modelInt = 0
    /**
     * Cleared to empty when the parsed digits are all zeros.
     */
    var jti = ""
    /**
     * Set to the MAC without colons from manufacturer data, then rewritten to "XB" plus its
     * decimal value when gen is GBLE.
     */
    var deviceId = ""
    var mac = ""
    var name = ""
    var gen = ""
    var encrypted = false
    /**
     * Mirrors encrypted only as set from the 0x22 record, so it stays false when encryption is
     * known only from the flags.
     */
    var encryptedBtHomeDeviceInformation = false
    var paired = false
    var ota = false
    /**
     * MAC string taken from the 0x1b advertisement record; not part of equals or hashCode.
     */
    var bootloaderMacFromAdv = ""
    var deviceFlags: Short = 0
    /**
     * The four flag fields stay null until parseFlags runs, so null means no flags were
     * advertised, not false.
     */
    var deviceDiscoverable:Boolean? = null
    var deviceAuth: Boolean? = null
    var deviceBuzzerEnabled:Boolean? = null
    var deviceInPairingMode:Boolean? = null
    /**
     * Null until manufacturer data yields a MAC; deviceData then omits defaultPasskey because
     * putOpt skips null values.
     */
    var defaultPassKey: Long? = null
    var manufacturerId: Int? = null
    var deviceDataFromCharacteristics: JSONObject? = null
    /**  "id": "",
     *   "mac": "",
     *   "fwID": "",
     *   "fwLatest": "",
     *   "gen": "",
     *   "code": "",
     *   "unixtime"
     *   "defaultPasskey"
     *   "beaconSupported"
     *   "buzzerSupported"
     */
    var deviceDataFromCharacteristicsInfo: JSONObject? = null
    /** Values keyed by the names in [characteristicUuidMap] that are not in [infoNames]. */
    var deviceDataFromCharacteristicsSettings: JSONObject? = null

    /**
     * True only when manufacturer data was parsed and its first two bytes match
     * ScanBle.MANUFACTURER_ID_SHELLY.
     */
    fun isShelly() = manufacturerId != null && manufacturerId == ScanBle.MANUFACTURER_ID_SHELLY

    /**
     * Requires deviceId to already hold the hex MAC from parseManufacturerData; on a second call
     * the GBLE branch would try to parse the "XB" prefix as hex and throw.
     */
    fun parseDeviceConfig() {
        val modelIdentifiers = Ble.deviceConfigJson?.optJSONObject("modelIdentifiers") ?: JSONObject()
        val devices = Ble.deviceConfigJson?.optJSONObject("devices") ?: JSONObject()

        // The key is the decimal text of modelInt, so modelInt 4097 looks up "4097" in
        // modelIdentifiers.
        model = modelIdentifiers.optJSONObject("$modelInt")?.optString("model") ?: ""
        gen = devices.optJSONObject(model)?.optString("gen") ?: ""
        val friendlyName = devices.optJSONObject(model)?.optString("friendly_name")
        if (friendlyName != null) {
            // optString returns "" for a missing friendly_name, so a device entry without one
            // still produces the bare prefix plus "-id"; the prefix is added only when not already
            // present.
            name = if (friendlyName.startsWith("Shelly")) friendlyName else "Shelly$friendlyName"
            name += "-${deviceId}"
        }
        // Runs after the name is built, so the name keeps the hex id while deviceId becomes
        // decimal, e.g. "1A2B" becomes "XB6699"; a non-hex or empty id throws here.
        if (gen.equals("GBLE", ignoreCase = true)) {
            deviceId = "XB${deviceId.toLong(16)}"
        }
    }

    /**
     * Byte layout walked by offset: bytes 0-1 are the manufacturer id, an optional flags marker
     * and byte follow, then three value lookups in order for model number, MAC and jti. Each
     * lookup reads from offset+1, and the offset advances by the value length plus one when found,
     * else by one.
     */
    fun parseManufacturerData(advData: ByteArray?) {
        if (advData == null) return

        // Little-endian, so bytes A9 0B give 0x0BA9; an array shorter than two bytes makes
        // copyInto throw.
        manufacturerId = UtilsBle.intValue(advData.copyInto(ByteArray(2), 0, 0, 2), ByteOrder.LITTLE_ENDIAN)
        var offset = 2

        // A value of 1 at index 2 marks the flags; the byte at index 3 is copied into the low byte
        // of a two-byte array and the high byte stays zero.
        if (advData.size > 2 && advData[2] == 1.toByte()) {
            parseFlags(advData.copyInto(ByteArray(2), 0, 3, 4))
            offset = 4
        }

        if (advData.size > offset) {
            // When BTHome.getValueArray yields a value for arguments 11 and 2, it becomes modelInt
            // read little-endian and the offset moves by three; otherwise by one.
            val btHomeData1 =  BTHome.getValueArray(advData.copyInto(ByteArray(advData.size - offset), 0, offset + 1), 11, 2)
            if (btHomeData1 != null) {
                offset += 2 + 1
                modelInt = UtilsBle.intValue(btHomeData1, ByteOrder.LITTLE_ENDIAN)
            } else {
                offset += 1
            }
        }

        if (advData.size > offset) {
            // Unlike the other two lookups, this slice is sized one byte shorter, matching exactly
            // the bytes after offset+1.
            val btHomeData2 =  BTHome.getValueArray(advData.copyInto(ByteArray(advData.size - offset - 1), 0, offset + 1), 10, 6)
            if (btHomeData2 != null) {
                offset += 6 + 1
                // The advertised MAC bytes are reversed before formatting; getDefaultPassKey then
                // reverses the same array back, which is why mac and deviceId are computed first.
                btHomeData2.reverse()
                mac = UtilsBle.byteArrayToMacAddress(btHomeData2)
                deviceId = mac.replace(":", "")
                defaultPassKey = getDefaultPassKey(btHomeData2)
            } else {
                offset += 1
            }
        }

        if (advData.size > offset) {
            // The jti lookup does not advance offset since nothing is parsed after it.
            val btHomeData3 =  BTHome.getValueArray(advData.copyInto(ByteArray(advData.size - offset), 0, offset + 1), 9, 6)
            if (btHomeData3 != null) {
                jti = UtilsBle.byteArrayToMacAddress(btHomeData3).replace(":", "")
            }
            // Also runs when the lookup found nothing, so it only ever clears a jti set earlier.
            if (jti.matches(Regex("0+"))) {//check if all 0s
                jti = ""
            }
        }
        // Always runs last so model, gen and name see the modelInt and deviceId just parsed.
        parseDeviceConfig()
    }

    /**
     * Example: flags 0x0B (binary 1011) give discoverable true, auth true, buzzer true and pairing
     * false, and encrypted becomes true from the auth bit.
     */
    fun parseFlags(advData: ByteArray?) {
        if (advData == null) return

        // Requires at least two bytes; parseManufacturerData always passes exactly two.
        deviceFlags = UtilsBle.shortValue(advData, ByteOrder.LITTLE_ENDIAN)
        // the BLE_BITMASK_FLAG_* constants are bit positions
        deviceDiscoverable = (deviceFlags.toInt() and (1 shl BLE_BITMASK_FLAG_DISCOVERABLE)) > 0
        deviceAuth = (deviceFlags.toInt() and (1 shl BLE_BITMASK_FLAG_AUTH_ENABLED)) > 0
        deviceBuzzerEnabled = (deviceFlags.toInt() and (1 shl BLE_BITMASK_FLAG_BUZZER_ENABLED)) > 0
        deviceInPairingMode = (deviceFlags.toInt() and (1 shl BLE_BITMASK_FLAG_PAIRING_MODE)) > 0
        // Overwrites any encrypted value set earlier from a 0x22 record; the later record in the
        // list wins.
        encrypted = deviceAuth ?: false
    }

    /**
     * Records are applied in list order and several branches write the same fields (name,
     * encrypted), so the last matching record decides the final value.
     */
    fun parseAdvData(listData: List<AdvData>?) {
        listData?.forEach { adv ->
            if (adv.type != null && adv.type == 0xFF.toByte()) {
                // 0xFF is manufacturer-specific data; this also runs parseDeviceConfig, which
                // replaces name when the config has a device entry for the model.
                parseManufacturerData(adv.bytes)
            } else if (adv.type != null && adv.type == 9.toByte()) {
                // ota is true only when the complete local name is exactly "OTA"; any other name
                // resets it to false.
                ota = "OTA" == UtilsBle.stringValue(adv.bytes, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8)
                name = UtilsBle.stringValue(adv.bytes, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8)
            } else if (adv.type != null && adv.type == 8.toByte()) {
                // A shortened local name record replaces any name set by earlier records.
                name = UtilsBle.stringValue(adv.bytes, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8)
            } else if (adv.type != null && adv.type == 0x22.toByte()) {
                if (adv.bytes != null) {
                    val hexString = UtilsBle.hexValue(adv.bytes)
                    // The hex text must start with the literal prefix and the record must have at
                    // least three bytes; bit 0 of the third byte is the encryption flag.
                    if (hexString.startsWith("D2FC") && adv.bytes!!.size > 2) {
                        encrypted = (adv.bytes!![2].toInt() and 0x01) > 0
                        encryptedBtHomeDeviceInformation = encrypted
                    }
                }
            } else if (adv.type != null && adv.type == 0x1b.toByte()) {
                if (adv.bytes != null) {
                    // No length check is made here; the whole record is formatted as a MAC string.
                    bootloaderMacFromAdv = UtilsBle.byteArrayToMacAddress(adv.bytes!!)
                }
            }
        }
    }

    override fun toString(): String {
        return "BleDevice(error=$error, bluetoothDevice=$bluetoothDevice, hasChanged=$hasChanged, model='$model', modelInt=$modelInt, jti='$jti', deviceId='$deviceId', mac='$mac', name='$name', gen='$gen', encrypted=$encrypted, paired=$paired, ota=$ota, deviceFlags=$deviceFlags, deviceDiscoverable=$deviceDiscoverable, deviceAuth=$deviceAuth, deviceBuzzerEnabled=$deviceBuzzerEnabled, deviceInPairingMode=$deviceInPairingMode, defaultPassKey=$defaultPassKey, manufacturerId=$manufacturerId, isShelly=${isShelly()})"
    }

    fun toJson(): JSONObject {
        // Refreshed from the live bond state on every call, so paired is only current after
        // toJson; with no bluetoothDevice it becomes false.
        paired = bluetoothDevice?.bondState == BluetoothDevice.BOND_BONDED
        return JSONObject().apply {
            put("model", model)
            put("modelInt", modelInt)
            put("jti", jti)
            put("id", deviceId)
            put("mac", mac)
            put("name", name)
            put("gen", gen)
            put("encrypted", encrypted)
            put("paired", paired)
            put("ota", ota)
        }
    }

    /**
     * Writes through addDeviceData into this device's own info and settings objects, so calling it
     * mutates state and later calls see the values it added.
     */
    fun deviceData() :JSONObject {
      return JSONObject().apply {
        // The id is built from the bluetooth address, not from deviceId, so it may differ from the
        // XB id set in parseDeviceConfig.
        addDeviceData("id", "XB" + UtilsBle.macToXB(bluetoothDevice?.address))
        addDeviceData("code", model)
        addDeviceData("gen", gen)
        addDeviceData("mac", mac.replace(":", ""))
        // encrypted is not in infoNames and lands in settings; a null defaultPassKey is skipped by
        // putOpt.
        addDeviceData("defaultPasskey", defaultPassKey)
        addDeviceData("encrypted", encrypted)
        // assumed supported unless a characteristic read reported otherwise
        if (deviceDataFromCharacteristicsInfo == null || !deviceDataFromCharacteristicsInfo!!.has("beaconSupported")) {
          addDeviceData("beaconSupported", true)
        }
        if (deviceDataFromCharacteristicsInfo == null || !deviceDataFromCharacteristicsInfo!!.has("buzzerSupported")) {
          addDeviceData("buzzerSupported", true)
        }
        // Both objects were created by the addDeviceData calls above, so neither put is skipped as
        // null.
        put("info", deviceDataFromCharacteristicsInfo)
        put("settings", deviceDataFromCharacteristicsSettings)
      }
    }

    /** Stores the value in the info object if its name is in [infoNames], otherwise in the settings object. */
    fun addDeviceData(name: String, data: Any?) {
        // Both objects are created lazily on the first write, so either may be null before any
        // read or deviceData call.
        if (deviceDataFromCharacteristicsInfo == null) deviceDataFromCharacteristicsInfo = JSONObject()
        if (deviceDataFromCharacteristicsSettings == null) deviceDataFromCharacteristicsSettings = JSONObject()
        if (name in infoNames) {
            deviceDataFromCharacteristicsInfo!!.putOpt(name, data)
        } else {
            deviceDataFromCharacteristicsSettings!!.putOpt(name, data)
        }
    }

    /** Read requests for all characteristics in [characteristicUuidMap]; each result is stored via [addDeviceData]. */
    fun getDeviceDataRequests(): List<BleRequest> {
        // Completions hold only a weak reference, so pending reads do not keep this device alive;
        // results arriving after it is collected are dropped.
        val weakRef = WeakReference(this)
        val requests = mutableListOf<BleRequest>()
        // One request per map entry in map order; callers must run them all for info and settings
        // to be complete.
        characteristicUuidMap.forEach { (uuid, name) ->
            val request = BleRequest()
            request.requestType = BleRequest.REQUEST_TYPE_READ
            request.characteristicUUID = uuid
            // r is the finished request passed back; the uuid and name captured from this loop
            // entry select how its value is decoded.
            request.completion = { r ->
                weakRef.get()?.apply {
                    val char = r.characteristic
                    // A missing characteristic means the device lacks it; only the beacon and
                    // start-buzzing UUIDs record that, as false support flags, while all others
                    // are silently skipped.
                    if (char == null) {
                        if (uuid == UUID_BEACON_ENABLED) addDeviceData("beaconSupported", false)
                        if (uuid == UUID_START_BUZZING) addDeviceData("buzzerSupported", false)
                    } else {
                        // Null when the name has no valueTypes entry, which routes the value to
                        // hex encoding below.
                        val type = valueTypes[name]
                        UtilsBle.logD(TAG,"${TAG}:${Thread.currentThread().stackTrace[2].lineNumber}, getDeviceDataRequests, characteristic=${r.characteristicUUID}, name=$name, type=$type")
                        // The two provisioning halves are joined in a fixed order whatever order
                        // the reads finish: HI appends to what is stored, LO prepends. For LO "ab"
                        // and HI "cd", either order stores "abcd".
                        when (name){
                            "bootloaderMac" -> {
                                addDeviceData(name, UtilsBle.byteArrayToMacAddress(request.value?.copyOf()?.also { it.reverse() } ?: ByteArray(0)))
                            }
                            "encryptionKey" -> { addDeviceData(name, UtilsBle.hexValue(r.value)) }
                            "provisioningKey" -> { addDeviceData(name, UtilsBle.stringValue(r.value, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8).let{ if (uuid == UUID_PROVISION_DATA_HI) (this.deviceDataFromCharacteristicsSettings?.optString("provisioningKey") ?: "") + it else it + (this.deviceDataFromCharacteristicsSettings?.optString("provisioningKey") ?: "") }) }
                            else ->
                                when (type) {
                                    "String" ->  addDeviceData(name, UtilsBle.stringValue(r.value, ByteOrder.LITTLE_ENDIAN, Charsets.UTF_8))
                                    "Int" -> addDeviceData(name, UtilsBle.intValue(r.value, ByteOrder.LITTLE_ENDIAN))
                                    "Short" -> addDeviceData(name, UtilsBle.shortValue(r.value, ByteOrder.LITTLE_ENDIAN))
                                    "Boolean" -> addDeviceData(name, UtilsBle.intValue(r.value, ByteOrder.LITTLE_ENDIAN) != 0)
                                    else -> addDeviceData(name, UtilsBle.hexValue(r.value))
                                }
                        }
                    }
                }
            }
            // Request fields are set before adding; the completion runs only when the caller
            // executes the request.
            requests.add(request)
        }
        return requests
    }

    /** Digits of the first "/"-separated part of the firmware ID as a number. */
    fun getFirmwareDateLong(): Long? {
        // Example: fwID "v12-34/abc" gives first part "v12-34" and, with non-digits removed, 1234.
        return deviceDataFromCharacteristicsInfo?.optString("fwID")?.split("/")?.let { it ->
            if (it.isEmpty()) return@let null
            // A part with no digits becomes "" and toLong throws, which is caught and yields null;
            // a missing fwID gives "" from optString and ends the same way.
            it[0].replace("\\D".toRegex(), "").let { try  { it.toLong() } catch (e: Throwable) { e.printStackTrace(); null } }
        }
    }

    /**
     * Null only when no info object exists yet; with an info object but no fwID, optString yields
     * "".
     */
    fun getFirmwareID(): String? = deviceDataFromCharacteristicsInfo?.optString("fwID")

    /**
     * Null when the model has no config entry; an entry without minimum_firmware_date yields 0
     * from optLong, which no parsed date is below.
     */
    fun getMinimumFirmwareDate(): Long? {
        val devices = Ble.deviceConfigJson?.optJSONObject("devices") ?: JSONObject()
        val device = devices.optJSONObject(model)
        return device?.optLong("minimum_firmware_date")
    }

    /** check device's firmware date and compare with minimum_firmware_date  */
    fun shouldForceUpdate(): Boolean {
        val fwDate = getFirmwareDateLong()
        // True only when both the minimum and the device date are known and the device date is
        // strictly lower; any null gives false.
        return getMinimumFirmwareDate()?.let { minFwDate -> fwDate?.let { fwDate < minFwDate } } == true
    }

    /** latestVersion: firmware ID of the latest available firmware, compared with the one read from the device */
    fun hasFirmwareUpdate(latestVersion: String?): Boolean {
        // Returns false when either side is unknown, so a device whose fwID was never read never
        // reports an update.
        val fromDevice = getFirmwareID()
        if (latestVersion == null || fromDevice == null) return false

        //check version numbers
        val availableInternetFwVersion = latestVersion.split("/")
        // Index 1 is the part after the first "/"; a difference there returns true at once.
        val availableDeviceFwVersion = fromDevice.split("/")
        if (availableInternetFwVersion.size > 1 && availableDeviceFwVersion.size > 1 &&
            availableInternetFwVersion[1] != availableDeviceFwVersion[1]) {
            return true
        }

        // Otherwise any textual difference counts as an update, including the latest being older.
        return latestVersion != fromDevice
    }

    /**
     * All three addresses are built from model, so they are only meaningful after
     * parseDeviceConfig resolved it; they differ only in file suffix.
     */
    fun urlOtaFile() = "https://repo.firmware.example/firmware/BLE_DEVICES/${model}.gbl"
    fun urlOtaBootloaderFile() = "https://repo.firmware.example/firmware/BLE_DEVICES/${model}-bootloader.gbl"
    fun urlLatestFirmwareVersion() = "https://repo.firmware.example/firmware/BLE_DEVICES/${model}.txt"

    /**
     * Compares the advertised and parsed fields, including mutable ones such as paired and
     * hasChanged; the characteristic JSON objects, bootloaderMacFromAdv and
     * encryptedBtHomeDeviceInformation are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleDevice

        if (hasChanged != other.hasChanged) return false
        if (modelInt != other.modelInt) return false
        if (encrypted != other.encrypted) return false
        if (paired != other.paired) return false
        if (ota != other.ota) return false
        if (deviceFlags != other.deviceFlags) return false
        if (deviceDiscoverable != other.deviceDiscoverable) return false
        if (deviceAuth != other.deviceAuth) return false
        if (deviceBuzzerEnabled != other.deviceBuzzerEnabled) return false
        if (deviceInPairingMode != other.deviceInPairingMode) return false
        if (defaultPassKey != other.defaultPassKey) return false
        if (manufacturerId != other.manufacturerId) return false
        if (error != other.error) return false
        if (bluetoothDevice != other.bluetoothDevice) return false
        if (model != other.model) return false
        if (jti != other.jti) return false
        if (deviceId != other.deviceId) return false
        if (mac != other.mac) return false
        if (name != other.name) return false
        if (gen != other.gen) return false

        return true
    }

    /**
     * Uses the same fields as equals so equal devices hash alike; since toJson and the parsers
     * change these fields, an instance stored in a hash set or map key can become unreachable
     * after mutation.
     */
    override fun hashCode(): Int {
        var result = hasChanged.hashCode()
        result = 31 * result + modelInt
        result = 31 * result + encrypted.hashCode()
        result = 31 * result + paired.hashCode()
        result = 31 * result + ota.hashCode()
        result = 31 * result + deviceFlags
        result = 31 * result + (deviceDiscoverable?.hashCode() ?: 0)
        result = 31 * result + (deviceAuth?.hashCode() ?: 0)
        result = 31 * result + (deviceBuzzerEnabled?.hashCode() ?: 0)
        result = 31 * result + (deviceInPairingMode?.hashCode() ?: 0)
        result = 31 * result + (defaultPassKey?.hashCode() ?: 0)
        result = 31 * result + (manufacturerId ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + (bluetoothDevice?.hashCode() ?: 0)
        result = 31 * result + model.hashCode()
        result = 31 * result + jti.hashCode()
        result = 31 * result + deviceId.hashCode()
        result = 31 * result + mac.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + gen.hashCode()
        return result
    }
}
