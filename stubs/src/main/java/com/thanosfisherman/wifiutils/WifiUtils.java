// Replacement for com.thanosfisherman.wifiutils (the app calls a build that no registry serves): scan,
// join a network from its scan result, disconnect and forget, done through WifiManager and
// ConnectivityManager network requests (API 29+). Only the members the app calls.
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;
import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WifiUtils {
    private static final String TAG = "WifiUtils";
    private static final long SCAN_TIMEOUT_MS = 30_000;
    private static boolean log;
    /** Networks joined by SSID, with their request, until removed. */
    private static final Map<String, ConnectivityManager.NetworkCallback> joined = new HashMap<>();
    private static Network joinedNetwork;

    private final Context context;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanResultsListener scanListener;
    private ScanResult connectTo;
    private String password;
    private boolean hidden;
    private long timeoutMs = 30_000;
    private ConnectionSuccessListener connectionListener;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiUtils withContext(@NonNull Context context) {
        return new WifiUtils(context);
    }

    public static void enableLog(boolean enabled) {
        log = enabled;
    }

    private static void log(String message) {
        if (log) Log.d(TAG, message);
    }

    public WifiUtils scanWifi(ScanResultsListener listener) {
        scanListener = listener;
        return this;
    }

    /** Joins the network of the scan result with the password (ignored for open networks). */
    public WifiUtils connectWithScanResult(@NonNull ScanResult scanResult, String password, boolean hidden) {
        connectTo = scanResult;
        this.password = password;
        this.hidden = hidden;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMillis) {
        timeoutMs = timeoutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        connectionListener = listener;
        return this;
    }

    public void start() {
        if (scanListener != null) startScan();
        if (connectTo != null) startConnect();
    }

    private void startScan() {
        final boolean[] done = {false};
        final Runnable[] timeout = new Runnable[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finishScan(this, timeout[0], done);
            }
        };
        timeout[0] = () -> finishScan(receiver, null, done);
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.postDelayed(timeout[0], SCAN_TIMEOUT_MS);
        // A refused (throttled) scan answers with the last results at once.
        if (!wifiManager.startScan()) finishScan(receiver, timeout[0], done);
    }

    private void finishScan(BroadcastReceiver receiver, Runnable timeout, boolean[] done) {
        if (done[0]) return;
        done[0] = true;
        if (timeout != null) handler.removeCallbacks(timeout);
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
        List<ScanResult> results = wifiManager.getScanResults();
        log("scan finished: " + (results == null ? 0 : results.size()));
        scanListener.onScanResults(results == null ? new ArrayList<>() : new ArrayList<>(results));
    }

    private void startConnect() {
        final ScanResult target = connectTo;
        final ConnectionSuccessListener listener = connectionListener;
        if (target.SSID == null || target.SSID.isEmpty()) {
            if (listener != null) listener.failed(ConnectionErrorCode.COULD_NOT_SCAN);
            return;
        }
        WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder().setSsid(target.SSID).setIsHiddenSsid(hidden);
        String caps = target.capabilities == null ? "" : target.capabilities;
        if (password != null && !password.isEmpty()) {
            if (caps.contains("SAE") && !caps.contains("PSK")) spec.setWpa3Passphrase(password);
            else if (caps.contains("WPA") || caps.contains("PSK")) spec.setWpa2Passphrase(password);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec.build())
                .build();
        final boolean[] answered = {false};
        final Runnable[] timeout = new Runnable[1];
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                handler.post(() -> {
                    if (answered[0]) return;
                    answered[0] = true;
                    handler.removeCallbacks(timeout[0]);
                    joinedNetwork = network;
                    connectivityManager.bindProcessToNetwork(network);
                    log("joined " + target.SSID + " on " + network);
                    if (listener != null) listener.success();
                });
            }

            @Override
            public void onUnavailable() {
                handler.post(() -> failConnect(this, target.SSID, answered, timeout[0], listener,
                        ConnectionErrorCode.AUTHENTICATION_ERROR_OCCURRED));
            }

            @Override
            public void onLost(@NonNull Network network) {
                if (network.equals(joinedNetwork)) unbind();
            }
        };
        timeout[0] = () -> failConnect(callback, target.SSID, answered, null, listener, ConnectionErrorCode.TIMEOUT_OCCURRED);
        ConnectivityManager.NetworkCallback previous = joined.put(target.SSID, callback);
        if (previous != null) unregister(previous);
        handler.postDelayed(timeout[0], timeoutMs);
        connectivityManager.requestNetwork(request, callback);
    }

    private void failConnect(ConnectivityManager.NetworkCallback callback, String ssid, boolean[] answered, Runnable timeout,
                             ConnectionSuccessListener listener, ConnectionErrorCode code) {
        if (answered[0]) return;
        answered[0] = true;
        if (timeout != null) handler.removeCallbacks(timeout);
        joined.remove(ssid, callback);
        unregister(callback);
        log("could not join " + ssid + ": " + code);
        if (listener != null) listener.failed(code);
    }

    private void unregister(ConnectivityManager.NetworkCallback callback) {
        try {
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException ignored) {
            // already released
        }
    }

    private void unbind() {
        if (joinedNetwork != null && joinedNetwork.equals(connectivityManager.getBoundNetworkForProcess())) {
            connectivityManager.bindProcessToNetwork(null);
        }
        joinedNetwork = null;
    }

    /** Leaves the network joined last (releasing its request), or the current Wi-Fi network when none. */
    public void disconnect(@NonNull DisconnectionSuccessListener listener) {
        if (joinedNetwork != null) {
            for (ConnectivityManager.NetworkCallback callback : joined.values()) unregister(callback);
            unbind();
            listener.success();
        } else if (wifiManager.disconnect()) {
            listener.success();
        } else {
            listener.failed(DisconnectionErrorCode.COULD_NOT_DISCONNECT);
        }
    }

    /** Forgets the network: its request when it was joined here, else the saved configurations of that SSID. */
    @SuppressWarnings("deprecation")
    public void remove(@NonNull String ssid, @NonNull RemoveSuccessListener listener) {
        ConnectivityManager.NetworkCallback callback = joined.remove(ssid);
        if (callback != null) {
            unregister(callback);
            if (joined.isEmpty()) unbind();
            listener.success();
            return;
        }
        boolean removed = false;
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration config : configured) {
                if (("\"" + ssid + "\"").equals(config.SSID) || ssid.equals(config.SSID)) {
                    removed |= wifiManager.removeNetwork(config.networkId);
                }
            }
        }
        if (removed) listener.success();
        else listener.failed(RemoveErrorCode.COULD_NOT_REMOVE);
    }
}
