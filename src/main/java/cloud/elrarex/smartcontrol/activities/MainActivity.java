package cloud.elrarex.smartcontrol.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.applibrary.helpers.WebFilesManager;
import cloud.elrarex.applibrary.volley.LibApiProxy;
import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.MainActivityViewModel;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.auto.SyncDevicesToAutoActivity;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import com.android.volley.Response;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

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

    public final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PageCall> pageCalls = new HashMap<>();
    private MainActivityViewModel vm;
    private WebView webView;
    private ProgressBar pbMainWeb;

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
            vm.getUsedImagesPaths(devices, "true".equals(call.getQueryParameter("v3")), true);
            vm.deleteUnusedUserImages();
            vm.deleteAllImagesForOtherUsers();
            vm.saveUserCodesToPreferences(this);
            vm.downloadUserFiles(pbMainWeb);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(Constants.ACTION_DEVICE_LIST_ARRIVED).putExtra("username", Utils.getUsername()));
            return vm.responseFunctionResult(true);
        });
        cloudPageCalls();
    }

    /** The page's calls to the cloud (ApiProxy, LibApiProxy): answered at once, the result sent later as the call's event. */
    private void cloudPageCalls() {
        pageCalls.put("requestNewToken", call -> {
            // the car screen hears of the log-in, as a switch when another user was logged in
            String action = Utils.hasUsername() && !Utils.getUsername().equals(call.getQueryParameter("username"))
                ? Constants.ACTION_USER_SWITCHED : Constants.ACTION_USER_LOGGED_IN_AUTO;
            Utils.setUsername(call.getQueryParameter("username"));
            DefaultPreferences.put(this, "username", Utils.getUsername());
            PerUserPreferences.put("username", Utils.getUsername());
            PerUserPreferences.put("password", call.getQueryParameter("password"));
            LibApiProxy.requestNewToken(this, ApiProxy.OAUTH_SERVER_URL, ApiProxy.OAUTH_CLIENT_ID,
                () -> {
                    sendToPage("requestNewToken", true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
                }, () -> sendToPage("requestNewToken", false));
            return vm.responseFunctionResult(true);
        });
        cloudCall("setDeviceOnOffState", (call, ok, err) -> ApiProxy.setDeviceOnOffState(this, device(call), "true".equals(call.getQueryParameter("on")), ok::accept, err));
        cloudCall("setDeviceControl", (call, ok, err) -> {
            Map<String, String> params = new HashMap<>();
            for (String key : call.getQueryParameterNames()) if (!key.equals("id")) params.put(key, call.getQueryParameter(key));
            ApiProxy.setDeviceControl(this, device(call), params, ok::accept, err);
        });
        cloudCall("getDeviceBulkState", (call, ok, err) -> ApiProxy.getDeviceBulkState(this, String.valueOf(System.currentTimeMillis()), ids(call),
            result -> ok.accept(new JSONObject(Map.of("statuses", new JSONObject(result.first), "settings", new JSONObject(result.second)))), () -> err.onErrorResponse(null)));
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
