package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import java.io.File;
import java.io.PrintStream;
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

import stubs.cloud.CloudStandIn;

/**
 * The app as the start command runs it: the cloud stand-in from stubs/ on loopback, the app's server addresses
 * pointed at it, the application Robolectric creates from the manifest (ShellyApplication), MainActivity built
 * from the package's launcher intent, and the main looper run until the app is quiet. Each line is handled by
 * the kind its first word names (kinds()); what the app shows is printed and kept in {@link #out}:
 * LOAD url, PAGE url + ANSWER status type body, SCRIPT js, CLOUD request-the-stand-in-got, BROADCAST and LOCAL
 * (local broadcast) with their extras, INTENT extras.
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
            return status + " " + type + " " + (text && body.length <= 2000 ? text() : "<" + body.length + " bytes>");
        }
    }

    static final String[] LOCAL_ACTIONS = {"cloud.elrarex.action.USER_LOGGED_OUT_AUTO", "cloud.elrarex.action.USER_LOGGED_IN_AUTO",
            "cloud.elrarex.action.USER_SWITCHED", "cloud.elrarex.action.DEVICE_LIST_ARRIVED", "cloud.elrarex.action.SELECTED_DEVICES_FOR_AUTO"};

    static volatile Session current;
    public final Map<String, LineKind> kinds = new LinkedHashMap<>();
    public final CloudStandIn cloud;
    public final List<String> out = new CopyOnWriteArrayList<>();
    private final PrintStream print;
    public Application app;
    public ActivityController<? extends Activity> controller;
    public WebView webView;
    public CarHost car;
    private int broadcastsSeen, outSeen;

    public Session(File cloudFolder, PrintStream print) {
        this.cloud = new CloudStandIn(cloudFolder);
        cloud.listener = call -> emit("CLOUD " + call);
        this.print = print;
        current = this;
        kinds();
    }

    /** The line kinds: later hosts (widgets, push, car, watch) add theirs here. */
    private void kinds() {
        kinds.put("page", (s, rest) -> s.page(rest.trim()));
        kinds.put("intent", (s, rest) -> s.intent(rest.trim()));
        kinds.put("wait", (s, rest) -> Thread.sleep(Long.parseLong(rest.trim())));
        kinds.put("car", (s, rest) -> (s.car != null ? s.car : (s.car = new CarHost(s))).line(rest));
    }

    /** Every server address the app holds, pointed at the stand-in. */
    public static void pointAt(String url) {
        Utils.baseUrl = url;
        Utils.oauthUrl = url;
        ApiProxy.FCM_REGISTRATION_URL = url + "/app/user/register/";
        ApiProxy.FCM_UNREGISTER_URL = url + "/app/user/unregister/";
        ApiProxy.OAUTH_SERVER_URL = url;
    }

    public Session start() throws Exception {
        pointAt(cloud.start(Integer.getInteger("start.port", 0)));
        emit("CLOUD at " + cloud.url());
        app = RuntimeEnvironment.getApplication();
        BroadcastReceiver local = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                emit("LOCAL " + describe(intent));
            }
        };
        for (String action : LOCAL_ACTIONS)
            LocalBroadcastManager.getInstance(app).registerReceiver(local, new IntentFilter(action));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        webView = find(controller.get().getWindow().getDecorView());
        settle();
        return this;
    }

    public void stop() {
        if (car != null) car.stop();
        cloud.stop();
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
        k.run(this, space < 0 ? "" : trimmed.substring(space + 1));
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
        Answer a = r == null ? null : new Answer(r.getStatusCode(), r.getMimeType(), r.getData() == null ? new byte[0] : r.getData().readAllBytes());
        emit(a == null ? "ANSWER none (the WebView loads it itself)" : "ANSWER " + a);
        settle();
        return a;
    }

    /** An intent to MainActivity as a notification's tap sends it: key=value extras, key:int=value for an int. */
    public void intent(String extras) throws Exception {
        Intent intent = new Intent(app, controller.get().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (String kv : extras.split("\\s+")) {
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (k.endsWith(":int")) intent.putExtra(k.substring(0, k.length() - 4), Integer.parseInt(v));
            else intent.putExtra(k, v);
        }
        emit("INTENT " + describe(intent));
        controller.newIntent(intent);
        settle();
    }

    /** Runs the main looper, its clock kept in step with real time, until nothing has happened for half a second. */
    public void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long begin = System.currentTimeMillis(), quietSince = begin;
        while (System.currentTimeMillis() - begin < 60000) {
            boolean busy = !looper.isIdle();
            looper.idleFor(Duration.ofMillis(20));
            busy |= drain();
            long next = looper.getNextScheduledTaskTime().toMillis();
            busy |= next > 0 && next - SystemClock.uptimeMillis() < 3000;
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            else if (now - quietSince > 500) return;
            Thread.sleep(20);
        }
    }

    private boolean drain() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        while (broadcastsSeen < broadcasts.size()) emit("BROADCAST " + describe(broadcasts.get(broadcastsSeen++)));
        boolean any = outSeen < out.size();
        outSeen = out.size();
        return any;
    }

    static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.getAction() == null ? "" : intent.getAction());
        if (intent.getComponent() != null) sb.append(" to ").append(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) for (String k : extras.keySet()) sb.append(' ').append(k).append('=').append(extras.get(k));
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
