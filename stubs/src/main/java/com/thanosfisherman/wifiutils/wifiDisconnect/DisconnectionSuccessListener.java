// Replacement for the unpublished WifiUtils build the app was written against.
package com.thanosfisherman.wifiutils.wifiDisconnect;

import androidx.annotation.NonNull;

public interface DisconnectionSuccessListener {
    void success();

    void failed(@NonNull DisconnectionErrorCode errorCode);
}
