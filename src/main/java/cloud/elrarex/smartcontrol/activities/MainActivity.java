package cloud.elrarex.smartcontrol.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.elrarex.applibrary.WifiController;
import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.applibrary.helpers.ManageFiles;
import cloud.elrarex.applibrary.helpers.WebFilesManager;
import cloud.elrarex.applibrary.volley.LibApiProxy;
import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.FCM.FCMUtils;
import cloud.elrarex.smartcontrol.MainActivityViewModel;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.biometryauth.BiometryAuthenticationCallback;
import cloud.elrarex.smartcontrol.biometryauth.BiometryStatus;
import cloud.elrarex.smartcontrol.biometryauth.BiometryUtils;
import cloud.elrarex.smartcontrol.discovery.BleDeviceCommandRelay;
import cloud.elrarex.smartcontrol.discovery.BleDeviceInclusionRelay;
import cloud.elrarex.smartcontrol.discovery.DiscoverMDNS;
import cloud.elrarex.smartcontrol.discovery.DiscoverNetScan;
import cloud.elrarex.smartcontrol.helpers.DeviceData;
import cloud.elrarex.smartcontrol.inclusion.WifiInclusionRelay;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.helpers.DialogCopyFileListener;
import cloud.elrarex.smartcontrol.helpers.VendorSpecificUtils;
import cloud.elrarex.smartcontrol.auto.SyncDevicesToAutoActivity;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.wearable.WearableConnector;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import com.android.volley.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

/**
 * The launcher activity: a WebView showing the web app from filesDir/shelly_files, kept in sync with the server.
 * The page calls native code with requests to https://app.native/&lt;call&gt;?&lt;parameters&gt;, answered in
 * shouldInterceptRequest with {"isok": ..., "data": ...}; results that come later reach the page through
 * {@link #sendToPage}.
 */
public class MainActivity extends AppCompatActivity {

    public static final String NATIVE_HOST = "app.native";

    public interface PageCall {
        WebResourceResponse answer(Uri call);
    }

    /** The LAN sweep raises a smaller subnet prefix to this, which bounds how many addresses it asks. */
    public static int minNetmaskValue = 24;

    public final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PageCall> pageCalls = new HashMap<>();
    private MainActivityViewModel vm;
    private WebView webView;
    private ProgressBar pbMainWeb;
    private BleDeviceInclusionRelay bleInclusion;
    private BleDeviceCommandRelay bleCommand;
    /** The last Bluetooth command of the page, sent again once the phone's Bluetooth is on. */
    private Uri pendingBleCommand;

    /** Checked by the inclusion screen when it opens; set from the view model's permission checks before it is started. */
    public static boolean locationPermissionsGranted, bluetoothPermissionGranted;
    private WifiInclusionRelay wifiInclusion;

    /** The inclusion screen; its result code and the number of devices included go to the page as "inclusionFinished". */
    private final ActivityResultLauncher<Intent> mIncludeDevicesRequest = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
            JSONObject data = JsonHelper.buildGenericJsonObject("resultCode", result.getResultCode());
            sendToPage("inclusionFinished", JsonHelper.addToJson(data, "included",
                result.getData() != null ? result.getData().getIntExtra("included", 0) : 0));
        });

    /** The Bluetooth device service screen; its result code and the number of devices processed go to the page as "bleServiceFinished". */
    private final ActivityResultLauncher<Intent> mBleServiceRequest = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
            JSONObject data = JsonHelper.buildGenericJsonObject("resultCode", result.getResultCode());
            sendToPage("bleServiceFinished", JsonHelper.addToJson(data, "processed",
                result.getData() != null ? result.getData().getIntExtra("processed", 0) : 0));
        });

    /** Asks the user to turn Bluetooth on. */
    public final ActivityResultLauncher<Boolean> mEnableBluetoothRequest = registerForActivityResult(new ActivityResultContract<Boolean, Boolean>() {
        @Override
        public Intent createIntent(Context context, Boolean input) {
            return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        }

        @Override
        public Boolean parseResult(int resultCode, Intent intent) {
            return resultCode == RESULT_OK;
        }
    }, enabled -> {
        if (!enabled) reportBleControlError("phoneBluetoothDisabled");
    });

    private BiometryUtils biometry;
    /** The confirm-device-credential screen of the PIN path: its result reaches the page as authPinCode(true|false). */
    private final ActivityResultLauncher<Intent> mPinCodeRequest = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> sendToPage("authPinCode", result.getResultCode() == RESULT_OK));

    /** The page's calls to native code, by name. */
    private void pageCalls() {
        pageCalls.put("logout", call -> {
            String username = call.getQueryParameter("username");
            vm.logoutUser(username != null ? username : Utils.getUsername(), this);
            return vm.responseFunctionResult(true);
        });
        pageCalls.put("deviceList", call -> {
            JSONObject devices = JsonHelper.stringToJsonObject(call.getQueryParameter("devices"));
            PerUserPreferences.setDevicesToDeviceList(devices);
            WearableConnector.sendDevicesAfterDeviceList(this);
            vm.getUsedImagesPaths(devices, "true".equals(call.getQueryParameter("v3")), true);
            vm.deleteUnusedUserImages();
            vm.deleteAllImagesForOtherUsers();
            vm.saveUserCodesToPreferences(this);
            vm.downloadUserFiles(pbMainWeb);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(Constants.ACTION_DEVICE_LIST_ARRIVED).putExtra("username", Utils.getUsername()));
            FCMUtils.registerFCM(this);
            return vm.responseFunctionResult(true);
        });
        // LAN sweep of the whole subnet, or (netScanSavedIPs) of the addresses devices were found at before;
        // answers the scan ID the results carry.
        pageCalls.put("netScan", call -> startNetScan(new DiscoverNetScan(this), call));
        pageCalls.put("netScanSavedIPs", call -> {
            JSONArray saved = DefaultPreferences.getSavedDeviceIPs(this);
            int[] ips = new int[saved.length()];
            for (int i = 0; i < ips.length; i++) ips[i] = saved.optInt(i);
            return startNetScan(new DiscoverNetScan(this, ips), call);
        });
        // the sweep's blacklist of the current Wi-Fi network: add (answers true when newly added), remove, list {ip: name}
        pageCalls.put("blacklistFromNetScan", call -> vm.responseFunctionResult(true, Preferences.blacklistFromNetScan(this,
            new ShellyDevice().setLocalIp(call.getQueryParameter("ip")), call.getQueryParameter("name"), currentWifi())));
        pageCalls.put("removeFromNetScanBlacklist", call -> {
            Preferences.removeDeviceFromNetScanBlacklist(this, call.getQueryParameter("ip"), currentWifi());
            return vm.responseFunctionResult(true);
        });
        pageCalls.put("getNetScanBlacklist", call -> vm.responseFunctionResult(true, Preferences.getNetScanBlacklist(this, currentWifi())));
        pageCalls.put("mdnsScan", call -> {
            new DiscoverMDNS(this).execute();
            return vm.responseFunctionResult(true);
        });
        cloudPageCalls();
        roomAndGroupPageCalls();
    }

    /** The rooms and groups the page holds, kept per user like the device and scene lists (the widget configurator lists them). */
    private void roomAndGroupPageCalls() {
        pageCalls.put("roomList", call -> {
            PerUserPreferences.put("rooms", JsonHelper.stringToJsonObject(call.getQueryParameter("rooms")));
            return vm.responseFunctionResult(true);
        });
        pageCalls.put("groupList", call -> {
            PerUserPreferences.put("groups", JsonHelper.stringToJsonObject(call.getQueryParameter("groups")));
            return vm.responseFunctionResult(true);
        });
    }

    /** The page's calls to the cloud (ApiProxy, LibApiProxy): answered at once, the result sent later as the call's event. */
    private void cloudPageCalls() {
        pageCalls.put("requestNewToken", call -> {
            // the car screen hears of the log-in, as a switch when another user was logged in
            String action = Utils.hasUsername() && !Utils.getUsername().equals(call.getQueryParameter("username"))
                ? Constants.ACTION_USER_SWITCHED : Constants.ACTION_USER_LOGGED_IN_AUTO;
            // a refused log-in puts back the user (and password) there was before, or none
            String previous = Utils.getUsername(), previousPassword = PerUserPreferences.getString("password");
            Utils.setUsername(call.getQueryParameter("username"));
            DefaultPreferences.put(this, "username", Utils.getUsername());
            PerUserPreferences.put("username", Utils.getUsername());
            PerUserPreferences.put("password", call.getQueryParameter("password"));
            LibApiProxy.requestNewToken(this, ApiProxy.OAUTH_SERVER_URL, ApiProxy.OAUTH_CLIENT_ID,
                () -> {
                    sendToPage("requestNewToken", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
                }, () -> {
                    Utils.setUsername(previous);
                    DefaultPreferences.put(this, "username", previous);
                    PerUserPreferences.put("password", previousPassword);
                    sendToPage("requestNewToken", false);
                });
            return vm.responseFunctionResult(true);
        });
        cloudCall("setDeviceOnOffState", (call, ok, err) -> ApiProxy.setDeviceOnOffState(this, device(call), "true".equals(call.getQueryParameter("on")), ok::accept, err));
        cloudCall("setDeviceControl", (call, ok, err) -> {
            Map<String, String> params = new HashMap<>();
            for (String key : call.getQueryParameterNames()) if (!key.equals("id")) params.put(key, call.getQueryParameter(key));
            ApiProxy.setDeviceControl(this, device(call), params, ok::accept, err);
        });
        cloudCall("getDeviceBulkState", (call, ok, err) -> ApiProxy.getDeviceBulkState(this, UUID.randomUUID().toString(), ids(call),
            result -> {
                for (Map.Entry<String, JSONObject> status : result.first.entrySet())
                    WearableConnector.sendDeviceStatus(this, status.getKey(), status.getValue(), (sent, error) -> Utils.logData("Status of " + status.getKey() + " sent to watches: " + sent));
                ok.accept(new JSONObject(Map.of("statuses", new JSONObject(result.first), "settings", new JSONObject(result.second))));
            }, () -> err.onErrorResponse(null)));
        pageCalls.put("sceneList", call -> {
            PerUserPreferences.put("scenes", JsonHelper.stringToJsonObject(call.getQueryParameter("scenes")));
            return vm.responseFunctionResult(true);
        });
        cloudCall("getSceneBulkState", (call, ok, err) -> ApiProxy.getSceneBulkState(this, ids(call), result -> ok.accept(new JSONObject(result)), () -> err.onErrorResponse(null)));
        cloudCall("getAllDevicesStatus", (call, ok, err) -> ApiProxy.getAllDevicesStatus(this, ok::accept, err));
        cloudCall("getRoomConsumptionForToday", (call, ok, err) -> ApiProxy.getRoomConsumptionForToday(this, Integer.parseInt(call.getQueryParameter("roomId")), ok::accept, err));
        cloudCall("getDeviceStatistics", (call, ok, err) -> ApiProxy.getDeviceStatistics(this, device(call), call.getQueryParameter("measure"), call.getQueryParameter("period"), ok::accept, () -> err.onErrorResponse(null)));
        cloudCall("setAlarmState", (call, ok, err) -> ApiProxy.setAlarmState(this, call.getQueryParameter("id"), "true".equals(call.getQueryParameter("on")), ok::accept, err));
        cloudCall("setDeviceOperationMode", (call, ok, err) -> ApiProxy.setDeviceOperationMode(this, device(call), call.getQueryParameter("mode"), ok::accept, err));
        cloudCall("setDeviceOnOffStateLocally", (call, ok, err) -> ApiProxy.setDeviceOnOffStateLocally(this, device(call), "true".equals(call.getQueryParameter("on")), ok::accept, err));
        cloudCall("registerForNotifications", (call, ok, err) -> ApiProxy.registerForNotifications(this, call.getQueryParameter("deviceId"),
            call.getQueryParameter("simId"), call.getQueryParameter("fcmToken"), call.getQueryParameter("data")));
        cloudCall("unregisterFromNotifications", (call, ok, err) -> ApiProxy.unregisterFromNotifications(this, call.getQueryParameter("deviceId"), () -> ok.accept(true)));
    }

    private interface CloudCall {
        void send(Uri call, Consumer<Object> ok, Response.ErrorListener err) throws Exception;
    }

    private void cloudCall(String name, CloudCall cloudCall) {
        pageCalls.put(name, call -> {
            try {
                cloudCall.send(call, result -> sendToPage(name, result), error -> sendToPage(name, new JSONObject(Map.of("error", String.valueOf(error)))));
                return vm.responseFunctionResult(true);
            } catch (Exception e) {
                return vm.responseFunctionResult(false);
            }
        });
    }

    private static ShellyDevice device(Uri call) {
        return PerUserPreferences.getDeviceFromDeviceListAnyUser(call.getQueryParameter("id"));
    }

    private static Set<String> ids(Uri call) {
        return new HashSet<>(Arrays.asList(call.getQueryParameter("ids").split(",")));
    }

    private WebResourceResponse startNetScan(DiscoverNetScan scan, Uri call) {
        String id = call.getQueryParameter("scanID");
        long scanID = id != null ? Long.parseLong(id) : System.currentTimeMillis();
        currentWifi(); // the sweep's network, read once: startScanningIP looks its blacklist up
        scan.execute(scanID);
        return vm.responseFunctionResult(true, scanID);
    }

    /** The sweep asks every address it is given but those blacklisted for the Wi-Fi network it started on. */
    public boolean startScanningIP(String ip) {
        return !Preferences.isDeviceBlacklistedFromNetScan(this, ip, WifiController.originalWiFiSSID);
    }

    /** The phone's Wi-Fi network, saved as WifiController's current one (which clears the blacklist of the one before). */
    private String currentWifi() {
        WifiController.saveCurrentWifiNetwork(this, null);
        return WifiController.originalWiFiSSID;
    }

    public void addNetScannedDevice(ShellyDevice device, long scanID) {
        runOnUiThread(() -> DefaultPreferences.saveDeviceIP(this, NetworkUtils.ipAddressToInt(device.getLocalIp())));
        sendToPage("netScanDevice", JsonHelper.addToJson(device.toJson(), "scanID", scanID));
    }

    public void netScanDeviceFailed(String ip, long scanID, boolean answeredButNotDevice) {
        sendToPage("netScanFailed", JsonHelper.addToJson(JsonHelper.addToJson(JsonHelper.buildGenericJsonObject("ip", ip),
            "scanID", scanID), "answered", answeredButNotDevice));
    }

    public void fullNetScanFinished() {
        sendToPage("fullNetScanFinished", null);
    }

    public void savedIPsNetScanFinished() {
        sendToPage("savedIPsNetScanFinished", null);
    }

    /** The devices the mDNS browse found, by address. */
    public void sendDevicesFound(ConcurrentMap<String, DeviceData> devices) {
        JSONArray found = new JSONArray();
        for (DeviceData d : devices.values()) {
            JSONObject j = JsonHelper.buildGenericJsonObject("ip", d.getIp());
            JsonHelper.addToJson(j, "id", d.getId());
            JsonHelper.addToJson(j, "type", d.getType());
            JsonHelper.addToJson(j, "fw", d.getFirmwareVersion());
            JsonHelper.addToJson(j, "gen", d.getGeneration());
            found.put(JsonHelper.addToJson(j, "discoverable", d.isDiscoverable()));
        }
        sendToPage("mdnsDevicesFound", found);
    }

    /** The page's Bluetooth calls; results that come later reach the page as nativeEvent(callbackName, [arguments]). */
    private void blePageCalls() {
        pageCalls.put("scanBleDevices", call -> ble(() -> inclusion().scanBleDevices(pageEvents(BleDeviceInclusionRelay.OnBleScanDeviceDiscovered.class))));
        pageCalls.put("getDiscoveredBleDevices", call -> vm.responseFunctionResult(true, inclusion().getDiscoveredDevices()));
        pageCalls.put("connectBleDevice", call -> ble(() -> inclusion().connectToDevice(call.getQueryParameter("id"), pageEvents(BleDeviceInclusionRelay.IncludeDeviceResult.class))));
        pageCalls.put("includeDeviceIntoWiFi", call -> ble(() -> inclusion().includeDeviceIntoWiFi(call.getQueryParameter("id"),
                call.getQueryParameter("ssid"), call.getQueryParameter("password"), call.getQueryParameter("digestPassword"))));
        pageCalls.put("scanWiFi", call -> ble(() -> inclusion().scanWiFi(pageEvents(BleDeviceInclusionRelay.IncludeDeviceResult.class))));
        pageCalls.put("setBluetoothEnabled", call -> ble(() -> inclusion().setBluetoothEnabled("true".equals(call.getQueryParameter("enabled")),
                pageEvents(BleDeviceInclusionRelay.IncludeDeviceResult.class))));
        pageCalls.put("setAccessPointEnabled", call -> ble(() -> inclusion().setAccessPointEnabled("true".equals(call.getQueryParameter("enabled")),
                pageEvents(BleDeviceInclusionRelay.IncludeDeviceResult.class))));
        pageCalls.put("stopBleInclusion", call -> ble(() -> {
            if (bleInclusion != null) bleInclusion.cancelEverything();
            bleInclusion = null;
        }));
        pageCalls.put("updateBleDevice", call -> ble(() -> {
            pendingBleCommand = call;
            sendCommandToBluetoothDevice();
        }));
        pageCalls.put("encryptBleDevice", call -> ble(() -> command().encryptDevice(call.getQueryParameter("id"), call.getQueryParameter("password"), commandEvents())));
        pageCalls.put("decryptBleDevice", call -> ble(() -> command().decryptDevice(call.getQueryParameter("id"), commandEvents())));
        pageCalls.put("otaUpdateBleDevice", call -> ble(() -> command().updateDevice(call.getQueryParameter("id"), commandEvents())));
        pageCalls.put("factoryResetBleDevice", call -> ble(() -> command().factoryResetDevice(call.getQueryParameter("id"))));
        pageCalls.put("locateBleDevice", call -> ble(() -> command().locateDevice(call.getQueryParameter("id"), "true".equals(call.getQueryParameter("locate")), commandEvents())));
        pageCalls.put("setBleDeviceBeaconEnabled", call -> ble(() -> command().setPeriodicBeaconEnabled(call.getQueryParameter("id"), "true".equals(call.getQueryParameter("enabled")), commandEvents())));
        pageCalls.put("setBleDeviceBuzzerEnabled", call -> ble(() -> command().setBuzzerEnabled(call.getQueryParameter("id"), "true".equals(call.getQueryParameter("enabled")), commandEvents())));
        pageCalls.put("setBleDeviceMotionLedEnabled", call -> ble(() -> command().setMotionLedEnabled(call.getQueryParameter("id"), "true".equals(call.getQueryParameter("enabled")), commandEvents())));
        pageCalls.put("setBleDeviceMotionBlindTime", call -> ble(() -> command().setMotionBlindTime(call.getQueryParameter("id"), Short.parseShort(call.getQueryParameter("seconds")), commandEvents())));
        pageCalls.put("setBleDeviceMotionSensitivity", call -> ble(() -> command().setMotionSensitivity(call.getQueryParameter("id"), Short.parseShort(call.getQueryParameter("value")), commandEvents())));
        pageCalls.put("bleDeviceOtaUpdateResponse", call -> ble(() -> command().otaUpdateResponse("true".equals(call.getQueryParameter("update")))));
        pageCalls.put("stopBleDeviceCommand", call -> ble(() -> {
            if (bleCommand != null) bleCommand.cancelEverything();
            bleCommand = null;
        }));
        pageCalls.put("encryptBleInclusionDevice", call -> ble(() -> inclusion().encryptDevice(call.getQueryParameter("id"), call.getQueryParameter("password"),
                pageEvents(BleDeviceInclusionRelay.IncludeDeviceResult.class))));
        pageCalls.put("setBleInclusionBeaconEnabled", call -> ble(() -> inclusion().setPeriodicBeaconEnabled(call.getQueryParameter("id"), "true".equals(call.getQueryParameter("enabled")),
                pageEvents(BleDeviceInclusionRelay.IncludeDeviceResult.class))));
        pageCalls.put("setBleInclusionBuzzerEnabled", call -> ble(() -> inclusion().setBuzzerEnabled(call.getQueryParameter("id"), "true".equals(call.getQueryParameter("enabled")),
                pageEvents(BleDeviceInclusionRelay.IncludeDeviceResult.class))));
        pageCalls.put("bleInclusionOtaUpdateResponse", call -> ble(() -> inclusion().otaUpdateResponse("true".equals(call.getQueryParameter("update")))));
    }

    /** Adding a device over its access point: Wi-Fi scan (events onScanStarted, onScanSucceeded [mode, networks],
     *  onScanFailed), the page's inclusion (events of WifiInclusionResult) and the inclusion screen. */
    private void wifiInclusionPageCalls() {
        pageCalls.put("scanWifiNetworks", call -> {
            String filter = call.getQueryParameter("filter");
            WifiController.scanVisibleWifiNetworks(this, filter != null ? WifiController.FilterWiFiMode.valueOf(filter)
                : WifiController.FilterWiFiMode.ALL_GET_WIFI, pageEvents(WifiController.ScanWifiNetworksInterface.class));
            return vm.responseFunctionResult(true);
        });
        pageCalls.put("connectDeviceToWiFi", call -> {
            WifiController.saveCurrentWifiNetwork(this, null);
            if (wifiInclusion == null) wifiInclusion = new WifiInclusionRelay(this);
            wifiInclusion.connectDeviceToWiFi(call.getQueryParameter("apSsid"), call.getQueryParameter("apPassword"),
                call.getQueryParameter("ssid"), call.getQueryParameter("password"));
            return vm.responseFunctionResult(true);
        });
        pageCalls.put("includeDevices", call -> {
            locationPermissionsGranted = vm.hasLocationPermissions(this);
            bluetoothPermissionGranted = vm.hasBluetoothPermissions(this);
            mIncludeDevicesRequest.launch(new Intent().setClassName(this, "cloud.elrarex.smartcontrol.inclusion.IncludeShellyDevices"));
            return vm.responseFunctionResult(true);
        });
        pageCalls.put("serviceBleDevices", call -> {
            mBleServiceRequest.launch(new Intent().setClassName(this, "cloud.elrarex.smartcontrol.inclusion.DiscoverBleDevice"));
            return vm.responseFunctionResult(true);
        });
        pageCalls.put("syncDevicesToWearable", call -> {
            startActivity(new Intent().setClassName(this, "cloud.elrarex.smartcontrol.wearable.SyncDevicesToWearableActivity"));
            return vm.responseFunctionResult(true);
        });
    }

    /**
     * The page's biometric and PIN lock calls: biometryStatus answers the status list; authBiometry's results reach the
     * page as nativeEvent(callbackName, [arguments]) (BiometryAuthenticationCallback, onCancel); authPinCode's as
     * authPinCode(true|false), or the reason the screen could not be shown.
     */
    private void biometryPageCalls() {
        biometry = new BiometryUtils(this);
        pageCalls.put("biometryStatus", call -> {
            JSONArray status = new JSONArray();
            for (BiometryStatus s : biometry.getStatus()) status.put(s.name());
            return vm.responseFunctionResult(true, status);
        });
        pageCalls.put("authBiometry", call -> ble(() -> biometry.authBiometry(call.getQueryParameter("title"), call.getQueryParameter("subtitle"),
                call.getQueryParameter("description"), call.getQueryParameter("cancel"), pageEvents(BiometryAuthenticationCallback.class),
                pageEvents(CancellationSignal.OnCancelListener.class))));
        pageCalls.put("authPinCode", call -> ble(() -> {
            String error = biometry.authPinCode(mPinCodeRequest, call.getQueryParameter("title"), call.getQueryParameter("description"));
            if (error != null) sendToPage("authPinCode", error);
        }));
    }

    /** BiometryUtils' permission requests (114 fingerprint, 115 biometric): once granted, its pending call runs again. */
    private void biometryPermissionsResult(int requestCode, int[] grantResults) {
        Runnable retry = BiometryUtils.onRequestPermissionsResult;
        if ((requestCode != 114 && requestCode != 115) || retry == null) return;
        BiometryUtils.onRequestPermissionsResult = null;
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) retry.run();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        biometryPermissionsResult(requestCode, grantResults);
        if (requestCode == Constants.REQUEST_SCAN_BARCODE) sendToPage("requestCameraPermissions", vm.hasCameraAndStoragePermissions(this));
    }

    /** The WebView's file chooser waiting for its answer (REQUEST_SELECT_FILE), and the file the page offered to save (REQUEST_SAVE_FILE). */
    private ValueCallback<Uri[]> fileChooserCallback;
    private Uri saveSource;
    private String saveName, saveMime;
    /** Play services' prompt to turn location on (REQUEST_LOCATION_SERVICES) waits for the user's answer. */
    private boolean locationPromptShown;

    /**
     * The other services MainActivity gives the page: the WebView's file chooser; saveFile?source=&name=&mime= (the
     * user picks where, then ManageFiles.CopyFileThread copies; event saveFile true|false); the dialogs of Utils
     * (alert?title=&message=&ok=&cancel=, prompt?title=&message=, selectItem?title=&message=&items=a,b&selected=&ok=&cancel=;
     * the answer as the call's event); phoneState (Bluetooth state, permissions, location services); checkLocationServices
     * (asks to turn location on: Play services' prompt, request 748, or once refused the app's dialog; event checkLocationServices); requestCameraPermissions (QR scan, request 679).
     */
    private void pageServicesCalls() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = callback;
                startActivityForResult(params.createIntent(), Constants.REQUEST_SELECT_FILE);
                return true;
            }
        });
        pageCalls.put("saveFile", call -> ble(() -> {
            saveSource = Uri.parse(call.getQueryParameter("source"));
            saveName = call.getQueryParameter("name");
            saveMime = call.getQueryParameter("mime");
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(saveMime)
                .putExtra(Intent.EXTRA_TITLE, saveName), Constants.REQUEST_SAVE_FILE);
        }));
        pageCalls.put("alert", call -> ble(() -> Utils.showMessageDialog(this, call.getQueryParameter("title"), call.getQueryParameter("message"),
            call.getQueryParameter("ok"), param(call, "cancel", ""),
            () -> sendToPage("alert", true), () -> sendToPage("alert", false))));
        pageCalls.put("prompt", call -> ble(() -> Utils.showPromptDialog(this, call.getQueryParameter("title"), call.getQueryParameter("message"),
            android.text.InputType.TYPE_CLASS_TEXT, false, () -> sendToPage("prompt", null), text -> sendToPage("prompt", text))));
        pageCalls.put("selectItem", call -> ble(() -> Utils.showDialogWithASingleListItemSelector(this, call.getQueryParameter("title"),
            call.getQueryParameter("message"), call.getQueryParameter("items").split(","), Integer.parseInt(param(call, "selected", "-1")),
            R.drawable.power_button_icon, call.getQueryParameter("ok"), call.getQueryParameter("cancel"),
            () -> sendToPage("selectItem", new JSONArray().put(Utils.getSingleListSelectedItemIndex()).put(Utils.getSingleListSelectedItem())), () -> sendToPage("selectItem", null))));
        pageCalls.put("phoneState", call -> vm.responseFunctionResult(true, new JSONObject(Map.of("bluetooth", vm.getBluetoothState(this),
            "bluetoothPermissions", vm.hasBluetoothPermissions(this), "locationPermissions", vm.hasLocationPermissions(this),
            "locationServices", vm.isLocationServicesEnabled(this), "notifications", vm.hasNotificationsPermission(this),
            "cameraAndStorage", vm.hasCameraAndStoragePermissions(this)))));
        pageCalls.put("checkLocationServices", call -> ble(() -> {
            if (!vm.isLocationServicesEnabled(this) && VendorSpecificUtils.promptEnableLocation(this, locationPromptShown, vm.getUserDeniedLocationServices()))
                locationPromptShown = true;
            else if (vm.checkLocationServices(this, () -> {
                vm.setUserDeniedLocationServices(true);
                sendToPage("checkLocationServices", false);
            })) sendToPage("checkLocationServices", true);
        }));
        pageCalls.put("requestCameraPermissions", call -> ble(() -> {
            if (vm.hasCameraAndStoragePermissions(this)) sendToPage("requestCameraPermissions", true);
            else ActivityCompat.requestPermissions(this, vm.getRequiredCameraAndStoragePermissions(), Constants.REQUEST_SCAN_BARCODE);
        }));
    }

    private static String param(Uri call, String name, String otherwise) {
        String value = call.getQueryParameter(name);
        return value != null ? value : otherwise;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_SELECT_FILE && fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null);
            fileChooserCallback = null;
        } else if (requestCode == Constants.REQUEST_SAVE_FILE) {
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                sendToPage("saveFile", false);
                return;
            }
            DialogCopyFileListener dialog = new DialogCopyFileListener(this);
            ManageFiles.CopyFileThread.setDialogListener(new ManageFiles.CopyFileInterface() {
                @Override
                public void onCompletedSuccessfully(Uri destinationUri, String destinationFileName, String destinationMimeType) {
                    dialog.onCompletedSuccessfully(destinationUri, destinationFileName, destinationMimeType);
                    sendToPage("saveFile", true);
                }

                @Override
                public void onCopyingFailed() {
                    dialog.onCopyingFailed();
                    sendToPage("saveFile", false);
                }
            });
            new ManageFiles.CopyFileThread(getApplicationContext(), saveSource, data.getData(), saveName, saveMime).start();
        } else if (requestCode == Constants.REQUEST_LOCATION_SERVICES) {
            locationPromptShown = false;
            if (resultCode != RESULT_OK) vm.setUserDeniedLocationServices(true);
            sendToPage("checkLocationServices", resultCode == RESULT_OK);
        }
    }

    /** At start: old default preferences moved to the per-user file once (preferencesVersion below 1), the device data translations loaded and updated from the server. */
    private void startServices() {
        if (Preferences.getInt(this, Constants.PREF_PREFERENCES_VERSION, 0) < Constants.PREFERENCES_VERSION) {
            PerUserPreferences.migrate(this);
            Preferences.PerUserPreferences.migrate(this);
        }
        DeviceDataTranslator.init(this);
        DeviceDataTranslator.updateTranslationData(this, false, null);
    }

    private WebResourceResponse ble(Runnable work) {
        mHandler.post(work);
        return vm.responseFunctionResult(true);
    }

    private synchronized BleDeviceInclusionRelay inclusion() {
        if (bleInclusion == null) bleInclusion = new BleDeviceInclusionRelay(this);
        return bleInclusion;
    }

    private BleDeviceCommandRelay command() {
        if (bleCommand == null) bleCommand = new BleDeviceCommandRelay(this);
        return bleCommand;
    }

    /** Every callback of a relay's result interface goes to the page; questions (boolean) are answered yes. */
    @SuppressWarnings("unchecked")
    private <T> T pageEvents(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            JSONArray data = new JSONArray();
            for (Object arg : args != null ? args : new Object[0]) {
                data.put(arg instanceof BluetoothDevice ? ((BluetoothDevice) arg).getAddress() : arg instanceof DiscoveredBleDevice ? ((DiscoveredBleDevice) arg).toJson() : arg);
            }
            sendToPage(method.getName(), data);
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    }

    private BleDeviceCommandRelay.DeviceCommandResult commandEvents() {
        return pageEvents(BleDeviceCommandRelay.DeviceCommandResult.class);
    }

    /** Sends the page's last Bluetooth command (again); with the phone's Bluetooth off, asks to turn it on first. */
    public void sendCommandToBluetoothDevice() {
        Uri call = pendingBleCommand;
        if (call == null) return;
        if (!command().isBluetoothEnabled()) {
            command().enableBtAdapter(mEnableBluetoothRequest, true);
            return;
        }
        pendingBleCommand = null;
        String id = call.getQueryParameter("id");
        BleDeviceCommandRelay.DeviceCommandResult result = pageEvents(BleDeviceCommandRelay.DeviceCommandResult.class);
        command().startBleScannerAndWaitForDevice(id, false, false, (device, advPduList) -> command().connectToDevice(id, result), result);
    }

    public void keepScreenOn(boolean on) {
        runOnUiThread(() -> {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    public void reportBleInclusionError(String error) {
        sendToPage("bleInclusionError", error);
    }

    public void reportBleControlError(String error) {
        sendToPage("bleControlError", error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.mainWebView);
        pbMainWeb = findViewById(R.id.pbMainWeb);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new PageClient());

        MainActivityViewModel.internalStorageDirectory = getFilesDir();
        vm = new ViewModelProvider(this, ViewModelProvider.Factory.from(MainActivityViewModel.initializer)).get(MainActivityViewModel.class);
        pageCalls();
        blePageCalls();
        wifiInclusionPageCalls();
        biometryPageCalls();
        pageServicesCalls();
        startServices();
        vm.loadUserCodesFromPreferences(this);
        downloadWebFiles();
        handleNotificationIntent(getIntent());
        handleAutoIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleNotificationIntent(intent);
        handleAutoIntent(intent);
    }

    /** The car screen's requests (AutoRequestReceiver): the page's log-in, or the car's device chooser. */
    private void handleAutoIntent(Intent intent) {
        if (Constants.ACTION_AUTO_SYNCHRONIZE.equals(intent.getAction())) startActivity(new Intent(this, SyncDevicesToAutoActivity.class));
        else if (Constants.ACTION_AUTO_LOGIN.equals(intent.getAction())) sendToPage("autoLogin", null);
    }

    private void downloadWebFiles() {
        if (vm.getWebFilesDownloading()) return;
        vm.setWebFilesDownloading(true);
        vm.downloadWebFiles(this, new WebFilesManager.DownloadWebFilesResultInterface() {
            @Override
            public void onDownloadComplete(boolean success) {
                runOnUiThread(MainActivity.this::webFilesReady);
            }

            @Override
            public void onManifestError() {
                runOnUiThread(MainActivity.this::webFilesReady);
            }

            @Override
            public void onFileDownloaded(WebFilesManager.DownloadProgress progress) {
                runOnUiThread(() -> {
                    pbMainWeb.setMax(progress.getAllFilesCount());
                    pbMainWeb.setProgress(progress.getDownloadedFiles());
                });
            }
        });
    }

    private void webFilesReady() {
        vm.setWebFilesDownloading(false);
        if (vm.indexHtmlExists() && vm.indexJsCssExist()) {
            loadPage();
        } else if (vm.webFilesDownloadRetries < MainActivityViewModel.maxWebFilesDownloadRetries) {
            vm.webFilesDownloadRetries++;
            mHandler.postDelayed(this::downloadWebFiles, 1000);
        } else {
            vm.downloadIndexFile(new WebFilesManager.DownloadIndexFileInterface() {
                @Override
                public void onDownloadSuccess() {
                    runOnUiThread(MainActivity.this::loadPage);
                }

                @Override
                public void onDownloadError() {
                    Utils.logData("index.html could not be downloaded");
                }
            });
        }
    }

    private void loadPage() {
        webView.loadUrl("file://" + vm.getIndexHtmlPath());
        DefaultPreferences.put(this, "firstLoading", false);
    }

    /** Calls window.nativeEvent(event, data) in the page. */
    public void sendToPage(String event, Object data) {
        String args = new JSONArray().put(event).put(data == null ? JSONObject.NULL : data).toString();
        runOnUiThread(() -> webView.evaluateJavascript("window.nativeEvent && window.nativeEvent.apply(null, " + args + ")", null));
    }

    private void handleNotificationIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        String deviceID = intent.getStringExtra("deviceID");
        if (type == null || deviceID == null) return;
        ShellyDevice device = PerUserPreferences.getDeviceFromDeviceListAnyUser(deviceID);
        if (device != null) {
            if (type.equals("notificationTypeTurnDeviceOnOrOff")) vm.handleNotifTurnDeviceOnOff(intent, device);
            else if (type.equals("notificationTypeDisarmCamera")) vm.handleNotifDisarmCamera(intent, device);
        }
        NotificationManagerCompat.from(this).cancel(intent.getIntExtra("notificationID", 0));
    }

    private class PageClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (url.isHierarchical() && url.getQueryParameter("file") != null && url.getQueryParameter("md5") != null)
                return vm.handleLoadAssetRequest(url);
            if (NATIVE_HOST.equals(url.getHost())) {
                PageCall call = pageCalls.get(url.getLastPathSegment());
                return call != null ? call.answer(url)
                    : vm.customResponseFunctionResult(Constants.HTTP_RESPONSE_NOT_IMPLEMENTED, Constants.HTTP_RESPONSE_NOT_IMPLEMENTED_TEXT, false, null);
            }
            if ("file".equals(url.getScheme()) && url.getPath() != null) {
                try {
                    File file = new File(url.getPath());
                    if (file.isFile() && file.getCanonicalPath().startsWith(getFilesDir().getCanonicalPath() + File.separator))
                        return vm.responseAutoMimeType(file);
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }
}
