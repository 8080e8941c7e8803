// Replacement for the unpublished WifiUtils build the app was written against: why a connect failed.
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    /** The network was not joined in the time given to setTimeout. */
    TIMEOUT_OCCURRED,
    /** The system gave up on the network (onUnavailable): wrong password or refused. */
    AUTHENTICATION_ERROR_OCCURRED,
    /** The scan result holds no SSID to ask for. */
    COULD_NOT_SCAN,
    /** The network was lost right after it was joined. */
    ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION
}
