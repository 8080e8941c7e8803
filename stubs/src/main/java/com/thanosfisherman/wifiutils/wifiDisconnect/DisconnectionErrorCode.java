// Replacement for the unpublished WifiUtils build the app was written against.
package com.thanosfisherman.wifiutils.wifiDisconnect;

public enum DisconnectionErrorCode {
    COULD_NOT_DISCONNECT
}
