/*
 * Holds app-wide constant values: preference key names, intent action and extra strings, request
 * and result codes, device category and icon names, service endpoints and a few build switches. It
 * adds to the constants inherited from the library Constants class, so code can reach both sets
 * through this one class. Nothing here has behavior except WEB_DEV, which is set once from the
 * build flavor when the class loads. Most values are plain strings that are compared or stored by
 * exact value. Changing a value, and not only a field name, can therefore break stored preferences
 * or the matching of intents.
 */
package cloud.elrarex.smartcontrol;

/**
 * Subclasses the library Constants, so its fields can be reached through this class; a field
 * declared here with the same name as one in the parent hides the parent's field for code that
 * names this class.
 */
public class Constants extends cloud.elrarex.applibrary.Constants {
    /**
     * True only when the build flavor is exactly "dev", since String.equals is case-sensitive;
     * because it calls a method it is not a constant expression and is computed once when the
     * class is first initialized.
     */
    public static final boolean WEB_DEV = BuildConfig.FLAVOR.equals("dev");
    public static final String NOTIFICATION_INTENT_TYPE_SHOW_DEVICE = "notificationTypeShowDevice";
    public static final String NOTIFICATION_INTENT_TYPE_DISARM_CAMERA = "notificationTypeDisarmCamera";
    public static final String NOTIFICATION_INTENT_TYPE_TURN_DEVICE_ON_OR_OFF = "notificationTypeTurnDeviceOnOrOff";
    public static final String NOTIFICATION_UUID = "notificationUUID";
    /**
     * PREF_ values are key names, so changing one leaves any value already saved under the old key
     * unreachable by the new name.
     */
    public static final String PREF_DEVICES_SENT_TO_AUTO = "devSendToAuto";
    public static final String PREF_DEVICES_SENT_TO_WEARABLE = "devSendToWear";
    public static final String PREF_GROUP_LIST = "groups";
    /**
     * A single 30 ms pulse: the shortest vibration, given while the phone waits for a device.
     */
    public static final long[] vibrator_size_XXS = {0, 30};
    public static final String PREF_DEVICE_LIST = "deviceList";
    public static final String PREF_DEVICES_WITH_STATUS = "devicesWithStatus";
    public static final String PREF_WIDGET_UPDATE_INTERVAL = "widgetUpdateInterval";
    /**
     * Current preferences version, here 1; it is a number, while PREF_PREFERENCES_VERSION below is
     * the key string under which a version can be stored.
     */
    public static final int PREFERENCES_VERSION = 1;

    /* User Interface events for haptic feedback */
    public static final String HAPTIC_EVENT_GENERAL = "general";
    public static final String HAPTIC_EVENT_SUCCESS = "success";
    public static final String HAPTIC_EVENT_ERROR = "error";
    public static final String HAPTIC_EVENT_WARNING = "warning";
    public static final String HAPTIC_EVENT_SELECTION = "selection";
    public static final String HAPTIC_EVENT_BUTTON_PRESSED = "buttonPressed";


    /**
     * Full reverse-domain action strings; a sender and a receiver match only when both use the
     * identical string, so change these only together.
     */
    public static final String ACTION_DEVICE_LIST_ARRIVED = "cloud.elrarex.action.DEVICE_LIST_ARRIVED";
    public static final String ACTION_DEVICE_INCLUDED = "cloud.elrarex.action.DEVICE_INCLUDED";


    public static final String VENDOR_GOOGLE = "google";
    public static final String VENDOR_HUAWEI = "huawei";
    public static final String AUTH_KEY = "authKey";
    public static final String DEVICE_COUNT = "deviceCount";
    public static final String USER_CODES = "userCodes";

    public static final String LOGGED_IN_USER = "loggedInUser";
    public static final String LOGGED_OUT_USER = "loggedOutUser";
    public static final String SWITCHED_USER = "switchedUser";

    /**
     * Unlike most actions here, this one and ACTION_AUTO_SYNCHRONIZE use the
     * cloud.elrarex.smartcontrol prefix rather than cloud.elrarex.action.
     */
    public static final String ACTION_AUTO_LOGIN = "cloud.elrarex.smartcontrol.AUTO_LOGIN";
    /**
     * Despite its PREF_ prefix this holds the language code value itself, not a preference key
     * name.
     */
    public static final String PREF_DEFAULT_LANGUAGE = "en";

    /* to check results on onActivityResult after scanning barcode */
    public static final int REQUEST_SCAN_BARCODE = 679;
    /**
     * Result codes 663 and 664 go with REQUEST_SCAN_BARCODE (679); together with
     * REQUEST_SELECT_FILE (102), REQUEST_LOCATION_SERVICES (748) and REQUEST_SAVE_FILE (1047),
     * every request code here is distinct, which onActivityResult needs to tell results apart, so
     * keep new codes distinct too.
     */
    public static final int RESULT_BARCODE_SCANNED = 663;
    public static final int RESULT_BARCODE_NOT_SCANNED = 664;
    public static final int REQUEST_SELECT_FILE = 102;

    /* download type constants */
    public static final int DOWNLOAD_TYPE_UNKNOWN = -1;
    public static final int DOWNLOAD_TYPE_PDF = 233;

    /* local shared preferences keys */
    public static final String PREF_WIDGET_ROOM_NAME = "widgetShowRoomName";
    public static final String PREF_WIDGET_BACKGROUND_ALWAYS = "widgetAlwaysShowBackground";
    public static final String PREF_ALWAYS_USE_NOTIFICATION = "alwaysShowNotification";


    public final static String P_SD_VALUES = "ips";
    public final static String LIST_OF_FILES = "currentFiles";
    public final static String WIFI_STATUS_FIELD_DEVICES = "devices";
    public final static String WIFI_STATUS_FIELD_DEVICE = "device";
    public final static String WIFI_STATUS_DEVICES_DISCOVERED = "wifiDevicesDiscovered";
    public final static String LAST_UPDATE = "update_timestamp";
    public final static String PREF_LAST_WIFI_PASSWORD = "lastWiFiPass";
    public final static String PREF_LAST_WIFI_NAME = "lastWiFiName";
    public final static String PREF_LAST_URL = "lastURL";
    public final static String PREF_WEB_DEVELOPER_DEV_SERVER_URL = "webDevServerUrl";
    public final static String PREF_WEB_DEVELOPER_DEV_SERVER_PERSIST_URL = "webDevServerPersistUrl";
    public final static String PREF_WEB_DEVELOPER_CACHING_FILES_ALLOWED = "webDevCachingFilesAllowed";
    public final static String PREF_USER_LANGUAGE = "userLanguage";
    public final static String PREF_LOCAL_FAVORITE_LIST = "localFavoriteList";
    public final static String PREF_PREFERENCES_VERSION = "preferencesVersion";
    public final static String PREF_LAST_POWER_USAGE = "lastPowerUsage";
    public final static String PREF_LAST_POWER_USAGE_UNITS = "lastPowerUsageUnits";
    public final static String PREF_SHOW_ENERGY_CONSUMPTION = "showEnergyConsumption";
    public final static String PREF_SCENE_LIST = "scenes";
    public final static String PREF_ROOM_LIST = "rooms";
    public final static String PREF_USER_FILES_URL = "userFilesURL";
    public final static int REQUEST_SAVE_FILE = 1047;
    public final static String PREF_SHELLY_FILES_COPIED = "shelly_files_copied";
    public final static String APP_LOGGED_OUT = "appLoggedOut";

    /**
     * Kept as a string of seconds rather than an int, so any arithmetic on it needs parsing first.
     */
    public final static String DEFAULT_WIDGET_UPDATE_INTERVAL = "21600"; //in secs : 6 hours
    public final static String SHELLY_FILES_ARCHIVE_NAME = "shelly_files.zip";
    /**
     * This URL and the next share one host and path, one naming a config JSON file and the other a
     * version script, so a move of host or API path must be made in both.
     */
    public static final String SHELLY_DEVICE_CONFIG = "https://api-eu.vendor.example/vendor_files/deviceConfig/v3/device_config.json";
    public static final String SHELLY_DEVICE_CONFIG_VERSION = "https://api-eu.vendor.example/vendor_files/deviceConfig/v3/getVersion.php";

    /**
     * Category values are all lowercase, so an exact String.equals match fails for any other
     * casing of the same word.
     */
    public final static String DEVICE_CATEGORY_RELAY = "relay";
    public final static String DEVICE_CATEGORY_ROLLER = "roller";
    public final static String DEVICE_CATEGORY_GROUP = "group";
    public final static String DEVICE_CATEGORY_THERMOSTAT = "thermostat";
    public final static String DEVICE_CATEGORY_EMETER = "emeter";
    public final static String DEVICE_CATEGORY_LIGHT = "light";
    public final static String DEVICE_CATEGORY_POWER_METER = "power_meter";
    public final static String DEVICE_CATEGORY_SCENE = "scene";
    public final static String DEVICE_CATEGORY_ALARM = "alarm";
    public final static String DEVICE_CATEGORY_SENSOR = "sensor";

    public final static String ICON_ALIAS_DEFAULT = "Default";
    public final static String ICON_ALIAS_CHRISTMAS = "Christmas";

    public final static String PARAM_DEVICE_ID = "deviceId";
    public final static String PARAM_MUST_BE_IN_PAIRING = "mustBeInPairing";
    public final static String PARAM_ASK_FRONTEND_FOR_BUTTON = "askFrontEndForButton";
    public final static String PARAM_PASSKEY = "passkey";
    public final static String PARAM_SENSITIVITY = "sensitivity";
    public final static String PARAM_BLIND_TIME = "blindTime";

    public static final int TOKEN_AUTO_MAX_RETRIES = 2;

    public static final String ACTION_CHOOSE_DEVICE_FOR_WEAR = "cloud.elrarex.action.CHOOSE_DEVICE_FOR_WEAR";
    public static final String ACTION_REFRESH_DEVICES = "cloud.elrarex.action.REFRESH_DEVICES";
    public static final String ACTION_SET_THERMOSTAT = "cloud.elrarex.action.THERMOSTAT_SET";
    /**
     * Base prefix for the seven group actions below. Each one appends a dash and a word, for
     * example "cloud.elrarex.action.BTN_GROUP_CLICKED-on". Changing this prefix changes all seven.
     */
    public static final String ACTION_GROUP_BUTTON_ = "cloud.elrarex.action.BTN_GROUP_CLICKED";
    public static final String ACTION_GROUP_BUTTON_ON = ACTION_GROUP_BUTTON_ + "-on";
    public static final String ACTION_GROUP_BUTTON_OFF = ACTION_GROUP_BUTTON_ + "-off";
    public static final String ACTION_GROUP_BUTTON_PLUS = ACTION_GROUP_BUTTON_ + "-plus";
    public static final String ACTION_GROUP_BUTTON_MINUS = ACTION_GROUP_BUTTON_ + "-minus";
    public static final String ACTION_GROUP_BUTTON_OPEN = ACTION_GROUP_BUTTON_ + "-open";
    public static final String ACTION_GROUP_BUTTON_STOP = ACTION_GROUP_BUTTON_ + "-stop";
    public static final String ACTION_GROUP_BUTTON_CLOSE = ACTION_GROUP_BUTTON_ + "-close";

    /**
     * These button actions share the BTN_ naming pattern with the group actions but are standalone
     * strings, not built from ACTION_GROUP_BUTTON_.
     */
    public static final String ACTION_ON_OFF_BUTTON_CLICKED = "cloud.elrarex.action.BTN_ON_OFF_CLICKED";
    public static final String ACTION_SCENE_RUN_BUTTON_CLICKED = "cloud.elrarex.action.BTN_SCENE_RUN_CLICKED";
    public static final String ACTION_SCENE_ENABLE_BUTTON_CLICKED = "cloud.elrarex.action.BTN_SCENE_ENABLE_CLICKED";
    public static final String ACTION_ALARM_BUTTON_CLICKED = "cloud.elrarex.action.BTN_ALARM_CLICKED";

    public static final String ACTION_BOOT_COMPLETED = "cloud.elrarex.action.BOOT_COMPLETED";
    public static final String ACTION_DEVICE_DISCOVERED = "cloud.elrarex.action.DEVICE_DISCOVERED";
    public static final String ACTION_USER_SWITCHED = "cloud.elrarex.action.USER_SWITCHED";
    public static final String ACTION_MOVE_ROLLER = "cloud.elrarex.action.ROLLER_MOVE";
    public static final String ACTION_REFRESH_WIDGET_DATA = "cloud.elrarex.action.REFRESH_WIDGET_DATA";
    public static final String ACTION_FORCE_UPDATE_DEVICE_WIDGETS = "cloud.elrarex.action.FORCE_UPDATE_DEVICE_WIDGETS";
    public static final String ACTION_FORCE_UPDATE_SCENE_WIDGETS = "cloud.elrarex.action.FORCE_UPDATE_SCENE_WIDGETS";


    public final static String API_BASE_URL = "https://api.vendor.example";
    public final static int REQUEST_LOCATION_SERVICES = 748;
    public final static String AUTOMOTIVE_AUTHORISE_CODE = "https://automotive.vendor.example/v2/secret/grant";
    public final static String OAUTH_CLIENT_ID_AUTOMOTIVE = "YOUR_AUTOMOTIVE_CLIENT_ID";
    public final static String OAUTH_CLIENT_ID_WIDGETS = "YOUR_WIDGETS_CLIENT_ID";
    public static final int ROLLER_REFRESH_DELAY = 2345;
    public static final int WIDGETS_REQUEST_TIMEOUT = 4500;

    /**
     * A constant expression fixed at build time; while false, code guarded by it does not run, and
     * switching it means rebuilding every class that reads it.
     */
    public static final boolean DEVICE_DATA_TRANSLATOR_INSANE_LOG = false;

    public static final String ACTION_WEARABLE_REPORTED_DEVICES = "cloud.elrarex.action.WEARABLE_REPORTED_DEVICES";
    /**
     * Wearable capability name strings; lookups by capability name compare the whole string, so a
     * change here must be matched wherever the same name is declared.
     */
    public static final String WEAR_CAPABILITY_ACCEPT_DEVICES = "cloud.elrarex.capability.ACCEPT_SHELLY_DEVICES";
    public static final String ACTION_AUTO_SYNCHRONIZE = "cloud.elrarex.smartcontrol.AUTO_SYNCHRONIZE";

    public static final String LOCATION_STATE_AUTHORISED = "authorised";
    public static final String LOCATION_STATE_UNAUTHORISED = "unauthorised";

    public static final String DOWNLOAD_ID = "downloadID";
    public static final String DOWNLOAD_TYPE = "downloadType";
    public static final String DOWNLOAD_FILENAME = "downloadFilename";
    public static final String DOWNLOAD_MIME_TYPE = "downloadMimeType";
    /**
     * Declared as a long so it compares directly with long download IDs; its value -286 differs
     * from the -1 used for DOWNLOAD_TYPE_UNKNOWN.
     */
    public static final long DOWNLOAD_INVALID_DOWNLOAD_ID = -286L;
    public static final String DOWNLOAD_PDF_DESTINATION_URI = "downloadPdfDestinationUri";

    public static final String WEAR_CAPABILITY_START_WEAR_ACTIVITY = "cloud.elrarex.capability.START_WEAR_ACTIVITY";
    public static final String WEAR_CAPABILITY_REPORT_DEVICE_STATUS = "cloud.elrarex.capability.REPORT_DEVICE_STATUS";
    public static final String ACTION_FINISH_SYNC_ACTIVITY_TO_AUTO = "cloud.elrarex.action.FINISH_SYNC_ACTIVITY_TO_AUTO";
    public static final String ACTION_USER_LOGGED_IN_AUTO = "cloud.elrarex.action.USER_LOGGED_IN_AUTO";
    public static final String ACTION_USER_LOGGED_OUT_AUTO = "cloud.elrarex.action.USER_LOGGED_OUT_AUTO";
    public static final String ACTION_SELECTED_DEVICES_FOR_AUTO = "cloud.elrarex.action.SELECTED_DEVICES_FOR_AUTO";
    public static final String ACTION_RESTART_WIDGET_MONITOR = "cloud.elrarex.action.RESTART_WIDGET_MONITOR";
    public static final String ACTION_WIDGET_MONITOR_STARTED = "cloud.elrarex.action.WIDGET_MONITOR_STARTED";

    public static final String EXTRA_AUTO_CHANGE_DEVICES = "cloud.elrarex.extra.AUTO_CHANGE_DEVICES";
    public static final String STOP_WIDGET_MONITOR = "stopWidgetMonitor";


    public static final String REARM_ALARM = "rearmAlarm";
    public static final String QUERY_PARAMETER_EVENT_TYPE = "event_type";
    public static final String NOTIFICATION_NEW_DEVICE_ID_USED = "notificationNewDeviceIDUsed";

    public static final String FCM_SERVER_TOKEN = "fbToken";

    //event type for inclusion of new devices
    public static final String INCLUSION_SEARCH_SHELLY_DEVICE = "searchingShellyDevice";

    /**
     * Same kind of build-time switch as DEVICE_DATA_TRANSLATOR_INSANE_LOG, currently false.
     */
    public static final boolean DISABLE_STA_BEFORE_SENDING_NEW_SETTINGS = false;

    public static final String EXTRA_WIDGET_ACTION = "cloud.elrarex.extra.WIDGET_ACTION";
    public static final String EXTRA_WIDGET_ID = "cloud.elrarex.extra.WIDGET_ID";

    public static final String EXTRA_ONLY_IF_NOT_RUNNING = "cloud.elrarex.extra.ONLY_IF_NOT_RUNNING";

    public static final String ACTION_FCM_REGISTRATION_COMPLETE = "cloud.elrarex.action.FCM_REGISTRATION_COMPLETE";

    /**
     * The four UUID strings share their first three groups and differ only in the last two; each
     * keeps the canonical 8-4-4-4-12 hex form that UUID.fromString parses.
     */
    public static final String UUID_SERVICE_DATA = "5f6d4f53-5f52-5043-5f53-56435f49445f";
    public static final String UUID_CHARACTER_DA = "5f6d4f53-5f52-5043-5f64-6174615f5f5f";
    public static final String UUID_CHARACTER_RX = "5f6d4f53-5f52-5043-5f72-785f63746c5f";
    public static final String UUID_CHARACTER_TX = "5f6d4f53-5f52-5043-5f74-785f63746c5f";

}
