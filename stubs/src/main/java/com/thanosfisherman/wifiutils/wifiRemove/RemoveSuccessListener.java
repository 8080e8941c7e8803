// Replacement for the unpublished WifiUtils build the app was written against.
package com.thanosfisherman.wifiutils.wifiRemove;

import androidx.annotation.NonNull;

public interface RemoveSuccessListener {
    void success();

    void failed(@NonNull RemoveErrorCode errorCode);
}
