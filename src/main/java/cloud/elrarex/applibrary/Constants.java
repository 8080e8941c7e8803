/*
 * Holds the fixed values that other code compares against or passes along. These are network and
 * Bluetooth timeouts and retry counts, string keys for settings and notification payloads, and
 * status, error and command names for a Bluetooth device flow. It also holds activity result
 * codes, HTTP status pairs and vibration timing arrays. Nothing here runs or keeps state beyond
 * these values, and every field is public, static and final, so callers read them through the
 * class name. The String, int and boolean fields are compile-time constants, so Java copies their
 * values into each class that uses them, and changing one means rebuilding those classes too.
 */
package cloud.elrarex.applibrary;

/**
 * Several fields below share one string value, as noted at their lines. A receiver that matches on
 * the string alone cannot tell those fields apart, so a new value should be checked against the
 * existing ones before it is added.
 */
public class Constants {

    /**
     * The underscore is only a digit separator, so the value is 20000. If passed to
     * URLConnection.setConnectTimeout, which counts milliseconds, that is 20 seconds, and a 0
     * there would mean waiting without limit.
     */
    public static final int URL_CONNECTION_CONNECT_TIMEOUT = 20_000;
    /**
     * Same 20000 as the connect timeout. URLConnection.setReadTimeout also counts milliseconds,
     * and a read that waits longer ends in a SocketTimeoutException.
     */
    public static final int URL_CONNECTION_READ_TIMEOUT = 20_000;

    public static final String NET_SCAN_BLACKLIST = "netScanBlacklist";

    /**
     * Key strings for the token and its details. The seven values here are all different, so
     * entries stored under them never overwrite one another, and API_URL's value carries a user
     * prefix that its field name lacks.
     */
    public static final String TOKEN = "authToken";
    public static final String TOKEN_REQUESTING = "tokenRequesting";
    public static final String TOKEN_TYPE = "tokenType";
    public static final String TOKEN_USER = "tokenUser";
    public static final String TOKEN_EXPIRED = "tokenExpired";
    public static final String TOKEN_EXPIRES = "tokenExpires";
    public static final String API_URL = "userApiUrl";

    /**
     * USERNAME holds the same string as NTF_KEY_USERNAME, so a lookup with either constant finds
     * the same entry.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ORIENTATION = "orientation";

    /**
     * Lookups by string are case-sensitive, so the stored key must match the exact mixed casing of
     * the value, which ends in SSid rather than the field name's SSID.
     */
    public static final String PREF_LAST_KNOWN_WIFI_SSID = "lastKnownWiFiSSid";
    public static final String PREF_RELOAD_WEB_FILES = "reloadWebFiles";
    public static final String PREF_FIRST_LOADING = "firstLoading";

    /**
     * Android's Vibrator reads such an array as alternating wait and vibrate times in
     * milliseconds, starting with a wait. Here that is 0 wait, 250 on, 100 off, 500 on, 100 off,
     * or 950 in all. The final keyword fixes only the array reference, so writing into an element
     * changes the pattern for every reader.
     */
    public static final long[] vibrator_message = {0, 250, 100, 500, 100};
    /**
     * Same shape as the message pattern but with longer pauses and a shorter second pulse: 250 on,
     * 200 off, 350 on, 200 off, or 1000 in total.
     */
    public static final long[] vibrator_call =    {0, 250, 200, 350, 200};
    /**
     * Three 50 pulses, each followed by a 150 pause, then a closing 200 pulse. The array has an
     * even length, so it ends on a vibrate entry, and the total is 800.
     */
    public static final long[] vibrator_error =   {0, 50, 150, 50, 150, 50, 150, 200};

    /**
     * Three 250 pulses with 100 pauses, then one 1000 pulse and a 100 pause, adding up to 2150.
     * The fully operational pattern below differs only in its last pulse, which is 500, for a
     * total of 1650.
     */
    public static final long[] vibrator_battery_low =     {0, 250, 100, 250, 100, 250, 100, 1000, 100};
    public static final long[] vibrator_battery_fully_operational = {0, 250, 100, 250, 100, 250, 100, 500, 100};

    /**
     * Keys for fields of a notification payload, each value distinct within this group.
     * NTF_KEY_USERNAME repeats the USERNAME string above, so both name the same field.
     */
    public static final String NTF_KEY_NTF_ID = "notificationID";
    public static final String NTF_KEY_DEVICE_ID = "deviceID";
    public static final String NTF_KEY_USERNAME = "username";
    public static final String NTF_KEY_TYPE = "type";
    public static final String NTF_KEY_DEVICE_CHANNEL = "channel";
    public static final String NTF_KEY_TURN_DEVICE = "turn";
    public static final String NTF_KEY_MINIMISE_ON_START = "minimiseOnStart";

    public static final String DELETE_ALL_USER_IMAGES = "deleteAllUserImages";

    /**
     * Progress names for the inclusion steps. The values are camelCase words that differ from
     * their field names, for example includingInWiFi for the Wi-Fi settings step. Matching must
     * therefore use the constant, never a string rebuilt from the name.
     */
    public final static String INCLUSION_STATUS_ENABLING_CLOUD = "turningCloudOn";
    public final static String INCLUSION_STATUS_SETTING_WIFI_SETTINGS = "includingInWiFi";
    public final static String INCLUSION_STATUS_GETTING_SETTINGS = "gettingSettings";
    public final static String INCLUSION_STATUS_GETTING_STATUS = "gettingStatus";
    public final static String INCLUSION_STATUS_GETTING_DEVICE_INFORMATION = "gettingDeviceInformation";
    public final static String INCLUSION_STATUS_DEVICE_PROCESSED = "deviceProcessed";

    /**
     * INCLUSION_ERROR_USER_DENIED carries the same string as BLE_ERROR_USER_DENIED further down,
     * so a denial reported by either flow equals both constants.
     */
    public final static String INCLUSION_ERROR_ENABLE_CLOUD = "cantTurnCloudOn";
    public final static String INCLUSION_ERROR_CONNECT_TO_WIFI_FAILED = "cantConnectToWiFi";
    public final static String INCLUSION_ERROR_AUTHENTICATION_ERROR = "authenticationError";
    public final static String INCLUSION_ERROR_USER_DENIED = "userDenied";
    public final static String INCLUSION_ERROR_GET_DEVICE_SETTINGS = "cantGetDeviceSettings";
    public final static String INCLUSION_ERROR_GET_DEVICE_STATUS = "cantGetDeviceStatus";
    public final static String INCLUSION_ERROR_GET_DEVICE_INFO = "cantGetDeviceInfo";

    /**
     * ordinal() follows declaration order, so ADDON is 0 and WEARABLE is 6. Inserting or
     * reordering values shifts every ordinal after the change. valueOf accepts only these exact
     * upper-case names and throws IllegalArgumentException for any other text.
     */
    public enum DeviceItemType {
        ADDON,
        DEVICE,
        ROOM,
        GROUP,
        SCENE,
        ALARM,
        WEARABLE
    }

    /**
     * Each size pattern is a zero wait, one pulse and a 100 pause. Only the pulse changes, rising
     * from 50 here to 1000 in XL.
     */
    public static final long[] vibrator_size_XXS = {0, 50, 100};   // Short single vibration
    public static final long[] vibrator_size_XS = {0, 250, 100};   // Medium vibration
    public static final long[] vibrator_size_S = {0, 375, 100};    // Longer vibration
    public static final long[] vibrator_size_M = {0, 500, 100};
    public static final long[] vibrator_size_XL = {0, 1000, 100};

    /**
     * Holds the same numbers as vibrator_message, but it is a separate array object. So == between
     * the two is false, while Arrays.equals is true.
     */
    public static final long[] vibrator_massage = {0, 250, 100, 500, 100};
    /**
     * One 1000 pulse followed by three 500 pulses, each pulse trailed by a 100 pause, for 2900 in
     * total.
     */
    public static final long[] vibrator_orgasm =  {0, 1000, 100, 500, 100, 500, 100, 500, 100};
    /**
     * Only two entries: a zero wait followed by a zero-length pulse.
     */
    public static final long[] vibrator_off = {0 ,0};

    /**
     * Five adapter state names. The two power values are written in camelCase, as poweredOff and
     * poweredOn, unlike their upper-case field names.
     */
    public static final String BLUETOOTH_STATE_UNKNOWN = "unknown";
    public static final String BLUETOOTH_STATE_UNSUPPORTED = "unsupported";
    public static final String BLUETOOTH_STATE_UNAUTHORISED = "unauthorised";
    public static final String BLUETOOTH_STATE_POWERED_OFF = "poweredOff";
    public static final String BLUETOOTH_STATE_POWERED_ON = "poweredOn";

    /**
     * Status names travel as plain strings. For several of them the field name and the value do
     * not match word for word, so code must compare against the constant.
     */
    public static final String BLE_STATUS_PHONE_BLUETOOTH_DISABLED = "phoneBluetoothDisabled";
    public static final String BLE_STATUS_BLUETOOTH_DISABLED = "bluetoothDisabled";
    public static final String BLE_STATUS_SCANNING_WIFI = "scanningWiFi";
    public static final String BLE_STATUS_WIFI_LIST_RECEIVED = "wifiListReceived";
    public static final String BLE_STATUS_DISCOVERING_DEVICES = "discoveringDevices";
    public static final String BLE_STATUS_CONFIGURING_DEVICE = "configuringDevice";
    public static final String BLE_STATUS_SEARCHING_FOR_DEVICE = "searchingShellyDevice";
    public static final String BLE_STATUS_CONNECTING_TO_DEVICE = "connectingToDevice";
    public static final String BLE_STATUS_CONNECTED_TO_DEVICE = "connectedToDevice";
    public static final String BLE_STATUS_DISCONNECTED_FROM_DEVICE = "disconnectedFromDevice";
    public static final String BLE_STATUS_ENCRYPTING_DEVICE = "encryptingDevice";
    public static final String BLE_STATUS_DECRYPTING_DEVICE = "decryptingDevice";
    public static final String BLE_STATUS_DEVICE_ALREADY_ENCRYPTED = "deviceAlreadyEncrypted";
    public static final String BLE_STATUS_DEVICE_ENCRYPTED = "deviceEncrypted";
    public static final String BLE_STATUS_DEVICE_DECRYPTED = "deviceDecrypted";
    public static final String BLE_STATUS_BUTTON_PRESS_REQUIRED = "buttonPressRequired";
    public static final String BLE_STATUS_BUTTON_BEING_HELD = "userHoldingButton";
    public static final String BLE_STATUS_DEVICE_DISCOVERED = "deviceDiscovered";
    public static final String BLE_STATUS_DEVICE_ACQUIRED = "deviceAcquired";
    public static final String BLE_STATUS_PAIRING_WITH_DEVICE = "pairingWithDevice";
    public static final String BLE_STATUS_PAIRING_WITH_DEVICE_COMPLETED = "pairingWithDeviceCompleted";
    public static final String BLE_STATUS_PAIRING_MODE_REQUIRED = "pairingModeRequired";
    public static final String BLE_STATUS_REQUEST_PASSKEY_FROM_USER = "requestPasskeyFromUser";
    public static final String BLE_STATUS_PASSWORD_SET = "passwordSet";
    public static final String BLE_STATUS_REQUEST_DIGEST_PASSWORD_FROM_USER = "requestDigestPasswordFromUser";
    public static final String BLE_STATUS_DIGEST_PASSWORD_SET = "digestPasswordSet";
    public static final String BLE_STATUS_CHECKING_FW_VERSION = "checkFWVersion";
    public static final String BLE_STATUS_AP_DISABLED = "accessPointDisabled";
    public static final String BLE_STATUS_OTA_REQUIRED = "deviceOtaRequired";
    public static final String BLE_STATUS_OTA_AVAILABLE = "deviceOtaAvailable";
    /**
     * The value is updateForced and has no ota part, unlike the field name and its neighbours.
     */
    public static final String BLE_STATUS_OTA_FORCED = "updateForced";
    public static final String BLE_STATUS_OTA_PROGRESS = "otaProgress";
    public static final String BLE_STATUS_DEVICE_OTA_COMPLETED = "deviceOtaCompleted";
    public static final String BLE_STATUS_LOCATING_DEVICE = "locatingDevice";
    /**
     * Despite the field names, both values report the buzzer: buzzerTurnedOn for LOCATED and
     * buzzerTurnedOff for DISLOCATED. Their wording mirrors the turnBuzzerOn and turnBuzzerOff
     * commands.
     */
    public static final String BLE_STATUS_DEVICE_LOCATED = "buzzerTurnedOn";
    public static final String BLE_STATUS_DEVICE_DISLOCATED = "buzzerTurnedOff";
    public static final String BLE_STATUS_DEVICE_BEACON_STATE_CHANGED = "beaconStateChanged";
    public static final String BLE_STATUS_BEACON_ENABLED = "beaconEnabled";
    public static final String BLE_STATUS_BEACON_DISABLED = "beaconDisabled";
    public static final String BLE_STATUS_DEVICE_BUZZER_STATE_CHANGED = "buzzerStateChanged";
    public static final String BLE_STATUS_BUZZER_ENABLED = "buzzerEnabled";
    public static final String BLE_STATUS_BUZZER_DISABLED = "buzzerDisabled";
    public static final String BLE_STATUS_DEVICE_MOTION_LED_ENABLED = "motionLedEnabled";
    public static final String BLE_STATUS_DEVICE_MOTION_LED_DISABLED = "motionLedDisabled";
    public static final String BLE_STATUS_DEVICE_CLOCK_MODE_SET = "clockModeSet";
    public static final String BLE_STATUS_DEVICE_ZIGBEE_ENABLED = "zigbeeEnabled";
    public static final String BLE_STATUS_DEVICE_ZIGBEE_DISABLED = "zigbeeDisabled";
    public static final String BLE_STATUS_DEVICE_INVERT_DISPLAY_ENABLED = "invertDisplayEnabled";
    public static final String BLE_STATUS_DEVICE_INVERT_DISPLAY_DISABLED = "invertDisplayDisabled";
    public static final String BLE_STATUS_DEVICE_LONG_RANGE_BLE_ENABLED = "longRangeBLEAdvertisingEnabled";
    public static final String BLE_STATUS_DEVICE_LONG_RANGE_BLE_DISABLED = "longRangeBLEAdvertisingDisabled";
    public static final String BLE_STATUS_DEVICE_POWER_SAVER_ENABLED = "powerSaverEnabled";
    public static final String BLE_STATUS_DEVICE_POWER_SAVER_DISABLED = "powerSaverDisabled";
    public static final String BLE_STATUS_DEVICE_FAHRENHEIT_ENABLED = "fahrenheitEnabled";
    public static final String BLE_STATUS_DEVICE_FAHRENHEIT_DISABLED = "fahrenheitDisabled";
    public static final String BLE_STATUS_DEVICE_CLOCK_SYNC_ENABLED = "clockSyncEnabled";
    public static final String BLE_STATUS_DEVICE_CLOCK_SYNC_DISABLED = "clockSyncDisabled";
    /**
     * The TIME part of these three field names does not appear in the values, which are
     * darkThresholdSet, brightThresholdSet and utcOffsetSet.
     */
    public static final String BLE_STATUS_DEVICE_TIME_DARK_THRESHOLD_SET = "darkThresholdSet";
    public static final String BLE_STATUS_DEVICE_TIME_BRIGHT_THRESHOLD_SET = "brightThresholdSet";
    public static final String BLE_STATUS_DEVICE_TIME_UTC_OFFSET_SET = "utcOffsetSet";
    public static final String BLE_STATUS_DEVICE_TEMPERATURE_THRESHOLD_SET = "temperatureThresholdSet";
    public static final String BLE_STATUS_DEVICE_SMOKE_THRESHOLD_SET = "smokeThresholdSet";
    public static final String BLE_STATUS_DEVICE_FIRE_GROUP_SET = "fireGroupSet";
    public static final String BLE_STATUS_DEVICE_WEATHER_TEMPERATURE_OFFSET_SET = "temperatureOffsetSet";
    public static final String BLE_STATUS_DEVICE_WEATHER_HUMIDITY_OFFSET_SET = "humidityOffsetSet";
    public static final String BLE_STATUS_DEVICE_WEATHER_PRESSURE_OFFSET_SET = "pressureOffsetSet";
    public static final String BLE_STATUS_DEVICE_WEATHER_ILLUMINANCE_GAIN_SET = "illuminanceGainSet";
    public static final String BLE_STATUS_DEVICE_WEATHER_WIND_SPEED_GAIN_SET = "windSpeedGainSet";
    public static final String BLE_STATUS_DEVICE_WEATHER_UV_INDEX_GAIN_SET = "UVIndexGainSet";
    public static final String BLE_STATUS_DEVICE_WEATHER_WIND_DIRECTION_OFFSET_SET = "windDirectionOffsetSet";
    /**
     * The value is only sensitivitySet, with no motion prefix, and the blind time status below is
     * likewise just blindTimeSet.
     */
    public static final String BLE_STATUS_DEVICE_MOTION_SENSITIVITY_SET = "sensitivitySet";
    public static final String BLE_STATUS_DEVICE_MOTION_BLIND_TIME_SET = "blindTimeSet";
    public static final String BLE_STATUS_DEVICE_DISTANCE_RANGE_SET = "distanceRangeSet";
    public static final String BLE_STATUS_DEVICE_DISTANCE_INTERVAL_MEASURE_SET = "intervalMeasureSet";
    public static final String BLE_STATUS_DEVICE_DISTANCE_MEASURE_VIBRATION_ENABLED = "measureVibrationEnabled";
    public static final String BLE_STATUS_DEVICE_DISTANCE_MEASURE_VIBRATION_DISABLED = "measureVibrationDisabled";
    public static final String BLE_STATUS_DEVICE_MIN_ANGLE_THRESHOLD_SET = "minAngleThresholdSet";
    /**
     * The FIELD constants name keys inside a status payload, not statuses. BLE_STATUS_FIELD_ERROR
     * shares the string error with JSON_KEY_ERROR, so a lookup with either finds the same entry.
     */
    public static final String BLE_STATUS_FIELD_DEVICE = "device";
    public static final String BLE_STATUS_FIELD_LIST = "list";
    public static final String BLE_STATUS_FIELD_STATE = "state";
    public static final String BLE_STATUS_FIELD_VERSION = "version";
    public static final String BLE_STATUS_FIELD_ENABLED = "enabled";
    public static final String BLE_STATUS_FIELD_PROGRESS = "progress";
    public static final String BLE_STATUS_FIELD_CURRENT = "current";
    public static final String BLE_STATUS_FIELD_PASSKEY = "passkey";
    public static final String BLE_STATUS_FIELD_ERROR = "error";
    public static final String BLE_STATUS_FIELD_REASON = "reason";

    /**
     * Fifteen retries spaced 2_000 apart add up to 30_000. If the spacing is in milliseconds, that
     * is 30 seconds.
     */
    public static final int BLE_VERIFY_INCLUSION_RETRY_LIMIT = 15;
    public static final int BLE_VERIFY_INCLUSION_RETRY_TIMEOUT = 2_000;
    public static final int BLE_LOCATE_DEVICE_RETRY_LIMIT = 16;
    public static final int BLE_MAGIC_NUMBER = 1498;
    /**
     * A compile-time true constant, so code guarded by if (BLE_DEBUG) is always compiled in.
     * Setting it to false lets the compiler drop such blocks from every class rebuilt against it.
     */
    public static final boolean BLE_DEBUG = true;
    /**
     * Same 20000 as the URL connection timeouts. The scan timeout on the next line is half of it.
     */
    public static final int BLE_CONNECTION_TIMEOUT = 20_000;
    public static final int BLE_SCAN_TIMEOUT = 10_000;

    public static final String BLE_ERROR_USER_DENIED = "userDenied";
    public static final String BLE_ERROR_NO_DEVICES_FOUND = "noDevicesFound";
    public static final String BLE_ERROR_SCAN_TIMEOUT = "scanTimeout";
    public static final String BLE_ERROR_POWERED_OFF = "bluetoothPoweredOff";
    public static final String BLE_ERROR_UNAUTHORISED = "bluetoothUnauthorised";
    public static final String BLE_ERROR_CONNECT_TIMEOUT = "connectionTimeout";
    public static final String BLE_ERROR_PAIRING_DENIED = "pairingDenied";
    public static final String BLE_ERROR_CONNECT_TO_BLUETOOTH_FAILED = "cantConnectToBluetooth";
    public static final String BLE_ERROR_SET_PASSWORD = "cantSetPassword";
    public static final String BLE_ERROR_INCLUSION_FAILED = "inclusionFailed";
    public static final String BLE_ERROR_BEACON_STATE_FAILED = "cantChangeBeaconState";
    public static final String BLE_ERROR_CHANGE_LONG_RANGE_BLE_STATE_FAILED = "cantChangeLongRangeBLEAdvertisingState";
    public static final String BLE_ERROR_CHANGE_ZIGBEE_STATE_FAILED = "cantChangeZigbeeState";
    public static final String BLE_ERROR_BUZZER_STATE_FAILED = "cantChangeBuzzerState";
    public static final String BLE_ERROR_COMMAND_MOTION_SET_LED_FAILED = "cantChangeMotionLedState";
    public static final String BLE_ERROR_UNKNOWN_COMMAND = "unknownCommand";
    public static final String BLE_ERROR_CLOCK_MODE_SET_FAILED = "cantChangeClockMode";
    public static final String BLE_ERROR_DEVICE_NOT_FOUND = "deviceNotFound";
    public static final String BLE_ERROR_DEVICE_NOT_SHELLY = "deviceNotShelly";
    public static final String BLE_ERROR_DEVICE_LOST = "deviceLost";
    public static final String BLE_ERROR_FW_UPDATE = "fwUpdateFailed";
    public static final String BLE_ERROR_UNPAIR_DEVICE_REQUIRED = "unpairDeviceRequired";
    /**
     * Placed among the error names but without an ERROR prefix, and its value deviceAdvDataChanged
     * contains no failure wording.
     */
    public static final String BLE_DEVICE_ADV_DATA_CHANGED = "deviceAdvDataChanged";
    /**
     * Each enable and disable pair from here to the clock sync pair shares one value, such as
     * cantChangeInvertDisplayState for both invert display fields. A receiver can therefore learn
     * which setting failed, but not whether turning it on or turning it off failed.
     */
    public static final String BLE_ERROR_DISABLE_INVERT_DISPLAY_FAILED = "cantChangeInvertDisplayState";
    public static final String BLE_ERROR_ENABLE_INVERT_DISPLAY_FAILED = "cantChangeInvertDisplayState";
    public static final String BLE_ERROR_ENABLE_POWER_SAVER_FAILED = "cantChangePowerSaverState";
    public static final String BLE_ERROR_DISABLE_POWER_SAVER_FAILED = "cantChangePowerSaverState";
    public static final String BLE_ERROR_ENABLE_FAHRENHEIT_FAILED = "cantChangeFahrenheitState";
    public static final String BLE_ERROR_DISABLE_FAHRENHEIT_FAILED = "cantChangeFahrenheitState";
    public static final String BLE_ERROR_DISABLE_CLOCK_SYNC_FAILED = "cantChangeClockSyncState";
    public static final String BLE_ERROR_ENABLE_CLOCK_SYNC_FAILED = "cantChangeClockSyncState";
    public static final String BLE_ERROR_TIME_SET_DARK_THRESHOLD_FAILED = "failedToSetDarkThreshold";
    public static final String BLE_ERROR_TIME_SET_BRIGHT_THRESHOLD_FAILED = "failedToSetBrightThreshold";
    public static final String BLE_ERROR_TIME_SET_UTC_OFFSET_FAILED = "failedToSetUtcOffset";
    public static final String BLE_ERROR_SET_TEMPERATURE_THRESHOLD_FAILED = "failedToSetTemperatureThreshold";
    public static final String BLE_ERROR_SET_SMOKE_THRESHOLD_FAILED = "failedToSetSmokeThreshold";
    public static final String BLE_ERROR_SET_FIRE_GROUP_FAILED = "failedToSetFireGroup";
    public static final String BLE_ERROR_WEATHER_SET_TEMPERATURE_OFFSET_FAILED = "failedToSetTemperatureOffset";
    public static final String BLE_ERROR_WEATHER_SET_HUMIDITY_OFFSET_FAILED = "failedToSetHumidityOffset";
    public static final String BLE_ERROR_WEATHER_SET_PRESSURE_OFFSET_FAILED = "failedToSetPressureOffset";
    public static final String BLE_ERROR_WEATHER_SET_ILLUMINANCE_GAIN_FAILED = "failedToSetIlluminanceGain";
    public static final String BLE_ERROR_WEATHER_SET_WIND_SPEED_GAIN_FAILED = "failedToSetWindSpeedGain";
    public static final String BLE_ERROR_WEATHER_SET_UV_INDEX_GAIN_FAILED = "failedToSetUVIndexGain";
    public static final String BLE_ERROR_WEATHER_SET_WIND_DIRECTION_OFFSET_FAILED = "failedToSetWindDirectionOffset";
    /**
     * Measure vibration has a single error name covering both directions, unlike the separate
     * enable and disable status values it pairs with.
     */
    public static final String BLE_ERROR_DISTANCE_SET_MEASURE_VIBRATION_FAILED = "cantChangeMeasureVibrationState";
    public static final String BLE_ERROR_COMMAND_MOTION_SET_SENSITIVITY_FAILED = "failedToSetSensitivity";
    public static final String BLE_ERROR_MOTION_SET_BLIND_TIME_FAILED = "failedToSetBlindTime";
    public static final String BLE_ERROR_DISTANCE_SET_RANGE_FAILED = "failedToSetDistanceRange";
    public static final String BLE_ERROR_DISTANCE_SET_MEASURE_INTERVAL_FAILED = "failedToSetMeasureInterval";
    public static final String BLE_ERROR_SET_MIN_ANGLE_THRESHOLD_FAILED = "failedToSetMinAngleThreshold";
    public static final String BLE_ERROR_INVALID_JWT = "invalidJWTToken";
    public static final String BLE_ERROR_INVALID_INCLUSION_URL = "invalidInclusionURLError";

    public static final String BLE_CONNECTING_ABORTED = "connectingAborted";
    public static final String BLE_CONTROL_COMMAND_ERROR_INVALID_DEVICE_ID = "invalidDeviceID";

    /**
     * Command names travel as plain strings. Every enable and disable pair below gets two distinct
     * command values, even where the matching failure values above collapse into one.
     */
    public static final String BLE_CONTROL_COMMAND_CONNECT = "connect";
    public static final String BLE_CONTROL_COMMAND_DISCONNECT = "disconnect";
    public static final String BLE_CONTROL_COMMAND_UPDATE_DENIED = "updateDenied";
    public static final String BLE_CONTROL_COMMAND_UPDATE = "update";
    /**
     * LOCATE and DISLOCATE carry turnBuzzerOn and turnBuzzerOff. These are distinct from
     * enableBuzzer and disableBuzzer, so the two buzzer command pairs never match each other.
     */
    public static final String BLE_CONTROL_COMMAND_LOCATE_DEVICE = "turnBuzzerOn";
    public static final String BLE_CONTROL_COMMAND_DISLOCATE_DEVICE = "turnBuzzerOff";
    public static final String BLE_CONTROL_COMMAND_BRPC = "brpc";
    public static final String BLE_CONTROL_COMMAND_ENCRYPT = "encrypt";
    public static final String BLE_CONTROL_COMMAND_DECRYPT = "decrypt";
    public static final String BLE_CONTROL_COMMAND_ENABLE_BEACON = "enableBeacon";
    public static final String BLE_CONTROL_COMMAND_DISABLE_BEACON = "disableBeacon";
    public static final String BLE_CONTROL_COMMAND_DISABLE_BUZZER = "disableBuzzer";
    public static final String BLE_CONTROL_COMMAND_ENABLE_BUZZER = "enableBuzzer";
    public static final String BLE_CONTROL_COMMAND_MOTION_SET_LED_ENABLED = "enableMotionLed";
    public static final String BLE_CONTROL_COMMAND_MOTION_SET_LED_DISABLED = "disableMotionLed";
    /**
     * Clock mode has two commands but only one status, clockModeSet, and one error value,
     * cantChangeClockMode. The chosen mode is not carried in either of them.
     */
    public static final String BLE_CONTROL_COMMAND_CLOCK_MODE_12 = "clockMode12";
    public static final String BLE_CONTROL_COMMAND_CLOCK_MODE_24 = "clockMode24";
    public static final String BLE_CONTROL_COMMAND_DISABLE_ZIGBEE = "disableZigbee";
    public static final String BLE_CONTROL_COMMAND_ENABLE_ZIGBEE = "enableZigbee";
    public static final String BLE_CONTROL_COMMAND_ENABLE_INVERT_DISPLAY = "enableInvertDisplay";
    public static final String BLE_CONTROL_COMMAND_DISABLE_INVERT_DISPLAY = "disableInvertDisplay";
    public static final String BLE_CONTROL_COMMAND_ENABLE_POWER_SAVER = "enablePowerSaver";
    public static final String BLE_CONTROL_COMMAND_DISABLE_POWER_SAVER = "disablePowerSaver";
    public static final String BLE_CONTROL_COMMAND_ENABLE_FAHRENHEIT = "enableFahrenheit";
    public static final String BLE_CONTROL_COMMAND_DISABLE_FAHRENHEIT = "disableFahrenheit";
    public static final String BLE_CONTROL_COMMAND_ENABLE_CLOCK_SYNC = "enableClockSync";
    public static final String BLE_CONTROL_COMMAND_DISABLE_CLOCK_SYNC = "disableClockSync";
    public static final String BLE_CONTROL_COMMAND_DISABLE_LONG_RANGE_BLE = "disableLongRangeBLEAdvertising";
    public static final String BLE_CONTROL_COMMAND_ENABLE_LONG_RANGE_BLE = "enableLongRangeBLEAdvertising";
    public static final String BLE_CONTROL_COMMAND_TIME_SET_DARK_THRESHOLD = "setDarkThreshold";
    public static final String BLE_CONTROL_COMMAND_TIME_SET_BRIGHT_THRESHOLD = "setBrightThreshold";
    public static final String BLE_CONTROL_COMMAND_TIME_SET_UTC_OFFSET = "setUtcOffset";
    public static final String BLE_CONTROL_COMMAND_WEATHER_SET_TEMPERATURE_OFFSET = "setTemperatureOffset";
    public static final String BLE_CONTROL_COMMAND_WEATHER_SET_HUMIDITY_OFFSET = "setHumidityOffset";
    public static final String BLE_CONTROL_COMMAND_WEATHER_SET_PRESSURE_OFFSET = "setPressureOffset";
    public static final String BLE_CONTROL_COMMAND_WEATHER_SET_ILLUMINANCE_GAIN = "setIlluminanceGain";
    public static final String BLE_CONTROL_COMMAND_WEATHER_SET_WIND_SPEED_GAIN = "setWindSpeedGain";
    public static final String BLE_CONTROL_COMMAND_WEATHER_SET_UV_INDEX_GAIN = "setUVIndexGain";
    public static final String BLE_CONTROL_COMMAND_WEATHER_SET_WIND_DIRECTION_OFFSET = "setWindDirectionOffset";
    public static final String BLE_CONTROL_COMMAND_SET_SMOKE_THRESHOLD = "setSmokeThreshold";
    public static final String BLE_CONTROL_COMMAND_SET_TEMPERATURE_THRESHOLD = "setTemperatureThreshold";
    public static final String BLE_CONTROL_COMMAND_SET_FIRE_GROUP = "setFireGroup";
    public static final String BLE_CONTROL_COMMAND_MOTION_SET_SENSITIVITY = "setSensitivity";
    public static final String BLE_CONTROL_COMMAND_MOTION_SET_BLIND_TIME = "setBlindTime";
    public static final String BLE_CONTROL_COMMAND_DISTANCE_SET_DISTANCE_RANGE = "setDistanceRange";
    public static final String BLE_CONTROL_COMMAND_DISTANCE_SET_MEASURE_INTERVAL = "setMeasureInterval";
    public static final String BLE_CONTROL_COMMAND_DW_SET_MIN_ANGLE_THRESHOLD = "setMinAngleThreshold";
    public static final String BLE_CONTROL_COMMAND_DISTANCE_ENABLE_MEASURE_VIBRATION = "enableMeasureVibration";
    public static final String BLE_CONTROL_COMMAND_DISTANCE_DISABLE_MEASURE_VIBRATION = "disableMeasureVibration";
    public static final String BLE_CONTROL_COMMAND_FACTORY_RESET = "factoryReset";


    /**
     * Every value in the BLE and WIFI groups differs from all the others, REQUEST_BLE_INCLUSION
     * included, so one handler can switch on them without overlap. The BLE group lies between 6660
     * and 6690 and the WIFI group between 7681 and 7692. Neither range touches the HTTP codes
     * below.
     */
    public static final int BLE_RESULT_DEVICES_INCLUDED = 6680;
    public static final int BLE_RESULT_NO_DEVICES_INCLUDED = 6690;
    public static final int BLE_RESULT_NO_ADAPTER_AVAILABLE = 6670;
    public static final int REQUEST_BLE_INCLUSION = 6660;

    public static final int WIFI_RESULT_DEVICES_INCLUDED = 7681;
    public static final int WIFI_RESULT_LOCATION_SERVICES_DISABLED = 7685;
    public static final int WIFI_RESULT_NO_BLUETOOTH_PERMISSIONS = 7690;
    public static final int WIFI_RESULT_NO_DEVICES_INCLUDED = 7691;
    public static final int WIFI_RESULT_NO_LOCATION_PERMISSIONS = 7692;
    /**
     * Twenty retries spaced 1_000 apart cover 20_000, a third of the 60_000 connect timeout. The
     * 5_000 scan interval fits twelve times into that 60_000.
     */
    public static final int WIFI_VERIFY_INCLUSION_RETRY_LIMIT = 20;
    public static final int WIFI_VERIFY_INCLUSION_RETRY_INTERVAL = 1_000;
    public static final int WIFI_VERIFY_INCLUSION_SCAN_INTERVAL = 5_000;
    public static final int WIFI_VERIFY_INCLUSION_CONNECT_TIMEOUT = 60_000;

    /**
     * Numeric HTTP status codes, each paired with a reason text declared right after it. Keep each
     * number and its text together when adding more.
     */
    public static final int HTTP_RESPONSE_NOT_FOUND = 404;
    public static final String HTTP_RESPONSE_NOT_FOUND_TEXT = "Not Found";

    public static final int HTTP_RESPONSE_NOT_IMPLEMENTED = 501;
    public static final String HTTP_RESPONSE_NOT_IMPLEMENTED_TEXT = "Not Implemented";

    public static final int HTTP_RESPONSE_INTERNAL_ERROR = 500;
    public static final String HTTP_RESPONSE_INTERNAL_ERROR_TEXT = "Internal Error";

    /**
     * Keys for a JSON reply holding a status and an error. JSON_KEY_ERROR has the same string as
     * BLE_STATUS_FIELD_ERROR.
     */
    public static final String JSON_KEY_STATUS = "status";
    public static final String JSON_KEY_ERROR = "error";

}
