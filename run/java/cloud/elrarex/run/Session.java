package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.applibrary.volley.LibApiProxy;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.discovery.BleDeviceCommandRelay;
import cloud.elrarex.smartcontrol.discovery.BleDeviceInclusionRelay;
import cloud.elrarex.smartcontrol.discovery.DiscoverNetScan;
import cloud.elrarex.smartcontrol.helpers.DeviceDataTranslator;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import cloud.elrarex.smartcontrol.inclusion.DiscoverBleDevice;
import cloud.elrarex.smartcontrol.inclusion.IncludeShellyDevices;
import stubs.cloud.CloudStandIn;
import stubs.device.StandInDevice;
import stubs.push.PushStandIn;

/**
 * The app as the start command runs it: the cloud stand-in from stubs/ on loopback, the app's server addresses
 * pointed at it, the application Robolectric creates from the manifest (ShellyApplication), MainActivity built
 * from the package's launcher intent, and the main looper run until the app is quiet. Each line is handled by
 * the kind its first word names (kinds()); what the app shows is printed and kept in {@link #out}:
 * LOAD url, PAGE url + ANSWER status type body, SCRIPT js, CLOUD request-the-stand-in-got, BROADCAST and LOCAL
 * (local broadcast) with their extras, INTENT extras, DEVICE address request-a-stand-in-device-got, BLE
 * the stand-in Bluetooth devices' state ({@link BleRange}).
 * The phone is on Wi-Fi at 127.0.0.1: the LAN sweep asks the subnet of system property start.lan (default
 * 127.0.0.1/29) on port start.devicePort (default 8080), where "device" lines start stand-in devices.
 */
public class Session {

    public interface LineKind {
        void run(Session session, String rest) throws Exception;
    }

    /** An answer of the app to a page request. */
    public static final class Answer {
        public final int status;
        public final String type;
        public final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            boolean text = type != null && (type.startsWith("text/") || type.contains("json") || type.contains("javascript"));
            return status + " " + type + " " + (text && body.length <= 2000 ? text().trim() : "<" + body.length + " bytes>");
        }
    }

    static final String[] LOCAL_ACTIONS = {"cloud.elrarex.action.USER_LOGGED_OUT_AUTO", "cloud.elrarex.action.USER_LOGGED_IN_AUTO",
            "cloud.elrarex.action.USER_SWITCHED", "cloud.elrarex.action.DEVICE_LIST_ARRIVED", "cloud.elrarex.action.SELECTED_DEVICES_FOR_AUTO"};

    /** Threads found here are waiting for work, not doing it. */
    private static final java.util.regex.Pattern IDLE_TOPS = java.util.regex.Pattern.compile("EPoll|KQueue|Poll|accept|Dispatcher|Reference|Signal|FileInputStream.read|DatagramChannelImpl.receive");
    static volatile Session current;
    public final Map<String, LineKind> kinds = new LinkedHashMap<>();
    /** Run on every turn of {@link #settle()}: what the outside world does by itself while the app runs (adverts). */
    public final List<Runnable> ticks = new CopyOnWriteArrayList<>();
    /** When the outside world last reached the app by itself (an advert): the app's answer in the next 300 ms is not work that settle waits for. */
    public volatile long outsideAt;
    public final CloudStandIn cloud;
    public final List<String> out = new CopyOnWriteArrayList<>();
    public final List<StandInDevice> devices = new CopyOnWriteArrayList<>();
    private final PrintStream print;
    public Application app;
    public ActivityController<? extends Activity> controller;
    public WebView webView;
    public BleRange ble;
    private final Map<StandInDevice, Integer> deviceRequestsSeen = new LinkedHashMap<>();
    public PushStandIn push;
    public CarHost car;
    private int broadcastsSeen, outSeen;

    public Session(File cloudFolder, PrintStream print) {
        this.cloud = new CloudStandIn(cloudFolder);
        cloud.listener = call -> emit("CLOUD " + call);
        this.print = print;
        current = this;
        kinds();
    }

    /** The line kinds: later hosts (widgets, push, car, watch, the Bluetooth library) add theirs here. */
    private void kinds() {
        kinds.put("page", (s, rest) -> s.page(rest.trim()));
        kinds.put("intent", (s, rest) -> s.intent(rest.trim()));
        kinds.put("wait", (s, rest) -> Thread.sleep(Long.parseLong(rest.trim())));
        kinds.put("clock", (s, rest) -> s.clock(Long.parseLong(rest.trim())));
        kinds.put("device", (s, rest) -> s.device(rest.trim().split("\\s+")));
        kinds.put("login", (s, rest) -> s.login(rest.trim().split("\\s+")[0], rest.trim().split("\\s+")[1]));
        Phone.kinds(kinds);
        kinds.put("home", new HomeScreen());
        PushLines.add(this);
        kinds.put("car", (s, rest) -> (s.car != null ? s.car : (s.car = new CarHost(s))).line(rest));
        WatchLines.add(this);
        Screen.add(this);
        WifiLines.add(this);
        BleLibLines.add(this);
    }

    /** Every server address the app holds, pointed at the stand-in. */
    public static void pointAt(String url) {
        Utils.baseUrl = url;
        Utils.oauthUrl = url;
        ApiProxy.FCM_REGISTRATION_URL = url + "/app/user/register/";
        ApiProxy.FCM_UNREGISTER_URL = url + "/app/user/unregister/";
        ApiProxy.OAUTH_SERVER_URL = url;
        DeviceDataTranslator.configUrl = url + "/device_files/deviceConfig/v3";
        BleDeviceInclusionRelay.firmwareRepository = url + "/firmware/BLE_DEVICES/";
        BleDeviceCommandRelay.firmwareRepository = url + "/firmware/BLE_DEVICES/";
        IncludeShellyDevices.firmwareRepository = url + "/firmware/BLE_DEVICES/";
        DiscoverBleDevice.firmwareRepository = url + "/firmware/BLE_DEVICES/";
        IncludeShellyDevices.modelIdentifiersUrl = url + "/files/deviceConfig/deviceModelIdentifiers.json";
    }

    public Session start() throws Exception {
        return startCloud().launch();
    }

    /** Starts the stand-ins and points the app at them (tests may then set up what a user left before launch()). */
    public Session startCloud() throws Exception {
        pointAt(cloud.start(Integer.getInteger("start.port", 0)));
        emit("CLOUD at " + cloud.url());
        app = RuntimeEnvironment.getApplication();
        NetworkUtils.localIPv4Address = System.getProperty("start.lan", "127.0.0.1/29");
        DiscoverNetScan.devicePort = Integer.getInteger("start.devicePort", 8080);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PushLines.started(this);
        return this;
    }

    /** MainActivity from the package's launcher intent, as the home screen starts it. */
    public Session launch() throws Exception {
        BroadcastReceiver local = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                emit("LOCAL " + describe(intent));
            }
        };
        for (String action : LOCAL_ACTIONS)
            LocalBroadcastManager.getInstance(app).registerReceiver(local, new IntentFilter(action));
        ble = BleRange.install(this);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        webView = find(controller.get().getWindow().getDecorView());
        settle();
        return this;
    }

    /** A stand-in device on the LAN: address generation model mac firmware, announced over mDNS. */
    public StandInDevice device(String... a) throws Exception {
        StandInDevice d = new StandInDevice(a[0], DiscoverNetScan.devicePort, Integer.parseInt(a[1]), a[2], a[3], a[4], 1).start(true);
        devices.add(d);
        emit("DEVICE " + d.address + " up as " + d.hostname);
        return d;
    }

    public void stop() {
        if (car != null) car.stop();
        cloud.stop();
        for (StandInDevice d : devices) {
            try {
                d.close();
            } catch (Exception ignored) {
            }
        }
        current = null;
    }

    public void line(String line) throws Exception {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        int space = trimmed.indexOf(' ');
        String kind = space < 0 ? trimmed : trimmed.substring(0, space);
        LineKind k = kinds.get(kind);
        if (k == null) {
            emit("ERROR unknown line kind: " + kind + " (known: " + kinds.keySet() + ")");
            return;
        }
        k.run(this, space < 0 ? "" : trimmed.substring(space + 1).replace("${cloud}", cloud.url()));
        settle();
    }

    /** A request of the page, passed through MainActivity's WebViewClient. */
    public Answer page(String url) throws Exception {
        emit("PAGE " + url);
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse r = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
        // a response made without a status is answered 200 by the WebView
        Answer a = r == null ? null : new Answer(r.getStatusCode() == 0 ? 200 : r.getStatusCode(), r.getMimeType(), r.getData() == null ? new byte[0] : r.getData().readAllBytes());
        emit(a == null ? "ANSWER none (the WebView loads it itself)" : "ANSWER " + a);
        settle();
        return a;
    }

    /** Signs the account in as the app does (LibApiProxy.requestNewToken against the stand-in's OAuth pair). */
    public void login(String email, String password) {
        DefaultPreferences.put(app, "username", email);
        Utils.setUsername(email);
        FilePreferencesHelper.put("username", email);
        FilePreferencesHelper.put("password", password);
        LibApiProxy.requestNewToken(app, Utils.oauthUrl, "app", () -> emit("LOGIN ok " + email), () -> emit("LOGIN failed " + email));
    }

    /** An intent to MainActivity as a notification's tap sends it: key=value extras, key:int=value for an int. */
    public void intent(String extras) throws Exception {
        Intent intent = new Intent(app, controller.get().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (String kv : extras.split("\\s+")) {
            if (kv.isEmpty()) continue;
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (k.endsWith(":int")) intent.putExtra(k.substring(0, k.length() - 4), Integer.parseInt(v));
            else intent.putExtra(k, v);
        }
        emit("INTENT " + describe(intent));
        controller.newIntent(intent);
        settle();
    }

    /** The app's clock runs on by that many seconds at once (its timers fire), as when the phone is left alone. */
    public void clock(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper, its clock kept in step with real time, until nothing has happened for half a second. */
    public void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long begin = System.currentTimeMillis(), quietSince = begin;
        while (System.currentTimeMillis() - begin < 60000) {
            for (Runnable tick : ticks) tick.run();
            boolean busy = !looper.isIdle();
            looper.idleFor(Duration.ofMillis(20));
            busy |= drain();
            long next = looper.getNextScheduledTaskTime().toMillis();
            busy |= next > 0 && next - SystemClock.uptimeMillis() < 3000;
            busy |= working();
            long now = System.currentTimeMillis();
            if (busy && now - outsideAt > 300) quietSince = now;
            else if (!busy && now - quietSince > 500) return;
            Thread.sleep(20);
        }
    }

    /** Whether a thread of the app (a download, a request queue, an executor) is running rather than waiting. */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE || t.getValue().length == 0) continue;
            String top = t.getValue()[0].getClassName() + "." + t.getValue()[0].getMethodName();
            if (!IDLE_TOPS.matcher(top).find() && t.getKey().getThreadGroup() != null && !"system".equals(t.getKey().getThreadGroup().getName())) return true;
        }
        return false;
    }

    private boolean drain() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        while (broadcastsSeen < broadcasts.size()) emit("BROADCAST " + describe(broadcasts.get(broadcastsSeen++)));
        for (StandInDevice d : devices) {
            int seen = deviceRequestsSeen.getOrDefault(d, 0);
            while (seen < d.requests.size()) emit("DEVICE " + d.address + " " + d.requests.get(seen++));
            deviceRequestsSeen.put(d, seen);
        }
        boolean any = outSeen < out.size();
        outSeen = out.size();
        return any;
    }

    static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.getAction() == null ? "" : intent.getAction());
        if (intent.getComponent() != null) sb.append(" to ").append(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) for (String k : extras.keySet()) {
            Object v = extras.get(k);
            sb.append(' ').append(k).append('=').append(v instanceof byte[] ? Utils.byteArrayToHex((byte[]) v) : v);
        }
        return sb.toString().trim();
    }

    public synchronized void emit(String line) {
        out.add(line);
        print.println(line);
        print.flush();
    }

    static void emitCurrent(String line) {
        if (current != null) current.emit(line);
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
