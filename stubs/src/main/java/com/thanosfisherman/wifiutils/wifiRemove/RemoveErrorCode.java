// Replacement for the unpublished WifiUtils build the app was written against.
package com.thanosfisherman.wifiutils.wifiRemove;

public enum RemoveErrorCode {
    COULD_NOT_REMOVE
}
