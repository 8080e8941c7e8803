package cloud.elrarex.smartcontrol.helpers;

/**
 * Where the inclusion screen stands: choosing the home Wi-Fi, scanning and showing devices, then the
 * steps of including the selected one.
 */
public enum InclusionStage {
    IDLE,
    SELECTING,
    SCANNING,
    DISCOVERING,
    SHOWING,
    CONNECTING,
    CONNECTED,
    GET_DEVICE_INFO,
    GET_SETTINGS,
    GET_STATUS,
    INCLUDING,
    RESET_WIFI,
    REBOOTING,
    VERIFYING,
    DISABLING_BLE,
    DISABLING_AP,
    COMPLETE
}
