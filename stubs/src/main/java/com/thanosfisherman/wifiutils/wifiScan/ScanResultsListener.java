// Replacement for the unpublished WifiUtils build the app was written against.
package com.thanosfisherman.wifiutils.wifiScan;

import android.net.wifi.ScanResult;

import androidx.annotation.NonNull;

import java.util.List;

public interface ScanResultsListener {
    void onScanResults(@NonNull List<ScanResult> scanResults);
}
