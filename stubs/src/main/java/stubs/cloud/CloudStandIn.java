/*
 * start() binds the server to the loopback address, and handle() reads each request's query (and,
 * for a form-encoded body, its fields) into one parameter map, records the call and tells the
 * listener. It then tries routes from the last added to the first, so the catch-all file route
 * registered first is tried last; any exception becomes a 500 holding its text. Login swaps a
 * password from users.json for a one-time code, auth swaps that code for a bearer token, and
 * authorised() accepts only tokens issued here and not yet expired. The control, bulk control, RPC
 * and change_mode routes write into devices, which the status routes read back.
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud API the app talks to (a server that commands the user's devices, which cannot be
 * reached here): a plain HTTP server on 127.0.0.1 that computes its answers from the requests and its folder.
 * <pre>
 * folder/web/         the web files, served at /, each listed with its md5 in /manifest_app.json
 * folder/user_files/  the users' own images, served at /shelly_files/
 * folder/firmware/    device firmware files, served at /firmware/
 * folder/users.json   {"email": "password", ...}, the accounts the OAuth login accepts
 * folder/device_config.json  the device data translations, served with their VERSION (getVersion.php)
 * </pre>
 * Device state is kept in memory from the control and RPC requests it is sent. Every request is recorded in
 * {@link #calls()}. Routes are declared in {@link #routes()}; other stand-ins' callers may add their own with
 * {@link #route}.
 */
public class CloudStandIn {

    /** One request as the stand-in received it: query and form parameters merged into params. */
    public static final class Call {
        public final String method, path, body, authorization;
        public final Map<String, String> params;

        Call(String method, String path, Map<String, String> params, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + (params.isEmpty() ? "" : " " + params) + (body.isEmpty() || !params.isEmpty() ? "" : " " + body);
        }
    }

    public static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        public Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Route {
        Answer answer(Call call, Matcher path) throws Exception;
    }

    private final File folder;
    private HttpServer server;
    private final List<Object[]> routes = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** token -> the time (ms) it expires at; a token past it is refused */
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    /** the lifetime (s) of the tokens given from now on (system property cloud.tokenLifetime) */
    public volatile long tokenLifetime = Long.getLong("cloud.tokenLifetime", 86400);
    /** energy used per hour, for the statistics: "yyyy-MM-dd HH:mm:ss" -> Wh */
    public final Map<String, Double> consumption = new ConcurrentHashMap<>();
    /** ids of the scenes run, in order */
    public final List<String> scenesRun = new CopyOnWriteArrayList<>();
    /** scenes and alarms switched on or off: id -> enabled */
    public final Map<String, Boolean> scenes = new ConcurrentHashMap<>();
    /** device id -> {"channel": {...state...}, "config": {...}} */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** notification registrations: device_id -> register_id */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Told of each request as it arrives. */
    public volatile java.util.function.Consumer<Call> listener = c -> { };

    public CloudStandIn(File folder) {
        this.folder = folder;
        routes();
        apiRoutes();
    }

    /** Adds a route: method ("*" for any) and a path pattern matched against the whole path; the last added wins. */
    public CloudStandIn route(String method, String pathRegex, Route route) {
        routes.add(0, new Object[]{method, Pattern.compile(pathRegex), route});
        return this;
    }

    private void routes() {
        route("GET", "/(.*)", (c, m) -> file(new File(folder, "web"), m.group(1).isEmpty() ? "index.html" : m.group(1)));
        route("GET", "/shelly_files/(.+)", (c, m) -> file(new File(folder, "user_files"), m.group(1)));
        route("GET", "/firmware/(.+)", (c, m) -> file(new File(folder, "firmware"), m.group(1)));
        route("GET", "/manifest_app\\.json", (c, m) -> Answer.json(200, manifest()));
        // the device data translations: folder/device_config.json and its VERSION
        route("GET", "/device_files/deviceConfig/v3/getVersion\\.php", (c, m) -> {
            File f = new File(folder, "device_config.json");
            return f.isFile() ? Answer.json(200, new JSONObject().put("version", new JSONObject(Files.readString(f.toPath())).optString("VERSION")))
                : new Answer(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        });
        route("GET", "/device_files/deviceConfig/v3/device_config\\.json", (c, m) -> file(folder, "device_config.json"));
        route("POST", "/oauth/login/?", (c, m) -> login(c));
        route("GET", "/oauth/auth/?", (c, m) -> auth(c));
        route("POST", "/device/(.+)/control/?", (c, m) -> authorised(c) ? control(m.group(1), c) : unauthorised());
        route("POST", "/v2/devices/jrpc/?", (c, m) -> authorised(c) ? rpc(new JSONArray(c.body)) : unauthorised());
        route("POST", "/app/user/register/?", (c, m) -> {
            registrations.put(c.params.get("device_id"), c.params.getOrDefault("register_id", ""));
            return ok(new JSONObject().put("registered", true));
        });
        route("POST", "/app/user/unregister/?", (c, m) -> ok(new JSONObject().put("registered", false)
                .put("was_registered", registrations.remove(c.params.getOrDefault("device_id", "")) != null)));
    }

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public List<Call> calls() {
        return calls;
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(body, params);
            params.remove("_");
            Call call = new Call(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, body,
                    ex.getRequestHeaders().getFirst("Authorization"));
            calls.add(call);
            listener.accept(call);
            answer = new Answer(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            for (Object[] r : routes) {
                Matcher m = ((Pattern) r[1]).matcher(call.path);
                if (("*".equals(r[0]) || r[0].equals(call.method)) && m.matches()) {
                    answer = ((Route) r[2]).answer(call, m);
                    break;
                }
            }
        } catch (Exception e) {
            answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer.body);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static Answer ok(Object data) throws Exception {
        return Answer.json(200, new JSONObject().put("isok", true).put("data", data));
    }

    /** A missing, unknown or expired token: 401 (Volley's AuthFailureError) naming invalid_token, as the widgets read it. */
    public static Answer unauthorised() throws Exception {
        return Answer.json(401, new JSONObject().put("isok", false).put("errors", new JSONObject().put("invalid_token", "The access token is invalid or has expired")));
    }

    public boolean authorised(Call c) {
        return c.authorization != null && c.authorization.startsWith("Bearer ") && tokens.containsKey(c.authorization.substring(7))
                && tokenExpiry.getOrDefault(c.authorization.substring(7), 0L) > System.currentTimeMillis();
    }

    /** The web files under folder/web, each path with the md5 of its content (lower-case hex). */
    public JSONObject manifest() throws Exception {
        JSONObject manifest = new JSONObject();
        File web = new File(folder, "web");
        Map<String, String> sorted = new TreeMap<>();
        List<File> todo = new ArrayList<>(List.of(web));
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            File[] children = f.listFiles();
            if (children != null) todo.addAll(List.of(children));
            else if (f.isFile()) sorted.put(web.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), md5(Files.readAllBytes(f.toPath())));
        }
        for (Map.Entry<String, String> e : sorted.entrySet()) manifest.put(e.getKey(), e.getValue());
        return manifest;
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Answer file(File base, String relative) throws IOException {
        File f = new File(base, relative);
        if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) || !f.isFile())
            return new Answer(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        String type = Files.probeContentType(f.toPath());
        if (relative.endsWith(".js")) type = "text/javascript";
        return new Answer(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    private JSONObject users() throws Exception {
        File f = new File(folder, "users.json");
        return f.isFile() ? new JSONObject(Files.readString(f.toPath())) : new JSONObject();
    }

    private Answer login(Call c) throws Exception {
        String email = c.params.getOrDefault("email", "");
        if (!users().has(email) || !users().optString(email).equals(c.params.get("password")))
            return Answer.json(200, new JSONObject().put("isok", false).put("errors", new JSONObject().put("wrong_credentials", "Wrong email or password")));
        String code = Long.toHexString(random.nextLong());
        codes.put(code, email);
        return ok(new JSONObject().put("code", code));
    }

    private Answer auth(Call c) throws Exception {
        String email = codes.remove(c.params.getOrDefault("code", ""));
        if (email == null)
            return Answer.json(400, new JSONObject().put("error", "invalid_grant"));
        return Answer.json(200, new JSONObject().put("access_token", issueToken(email)).put("token_type", "Bearer")
                .put("expires_in", tokenLifetime).put("refresh_token", Long.toHexString(random.nextLong())));
    }

    /** A new access token for the account: a JWT whose payload names the user API address (this server). */
    public String issueToken(String email) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder(); // a JWT's parts are base64url, as the app decodes them
        String payload = new JSONObject().put("email", email).put("user_api_url", url())
                .put("exp", System.currentTimeMillis() / 1000 + tokenLifetime).toString();
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + Long.toHexString(random.nextLong());
        tokens.put(token, email);
        tokenExpiry.put(token, System.currentTimeMillis() + tokenLifetime * 1000);
        return token;
    }

    /** Stores the parameters sent for the device's channel as its new state and answers that state. */
    private Answer control(String category, Call c) throws Exception {
        String id = c.params.getOrDefault("id", "");
        if (id.isEmpty()) return Answer.json(400, new JSONObject().put("isok", false).put("errors", new JSONObject().put("id", "missing")));
        String channel = c.params.getOrDefault("channel", "0");
        JSONObject device = devices.computeIfAbsent(id, k -> new JSONObject());
        JSONObject state = device.optJSONObject(channel) != null ? device.optJSONObject(channel) : new JSONObject();
        for (Map.Entry<String, String> p : c.params.entrySet())
            if (!p.getKey().equals("id") && !p.getKey().equals("channel")) state.put(p.getKey(), p.getValue());
        if (state.has("turn")) state.put("ison", "on".equals(state.optString("turn")));
        state.put("category", category);
        device.put(channel, state);
        return ok(new JSONObject().put("id", id).put("channel", Integer.parseInt(channel)).put("state", state));
    }

    /** Each call {deviceId, method, params}: a *.SetConfig merges params.config into the device's config. */
    private Answer rpc(JSONArray requests) throws Exception {
        JSONArray results = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject rq = requests.getJSONObject(i);
            JSONObject device = devices.computeIfAbsent(rq.optString("deviceId"), k -> new JSONObject());
            JSONObject result = new JSONObject().put("deviceId", rq.optString("deviceId")).put("method", rq.optString("method"));
            JSONObject params = rq.optJSONObject("params");
            if (rq.optString("method").endsWith(".SetConfig") && params != null && params.optJSONObject("config") != null) {
                JSONObject config = device.optJSONObject("config") != null ? device.optJSONObject("config") : new JSONObject();
                for (java.util.Iterator<String> k = params.getJSONObject("config").keys(); k.hasNext(); ) {
                    String key = k.next();
                    config.put(key, params.getJSONObject("config").get(key));
                }
                device.put("config", config);
                result.put("result", new JSONObject().put("restart_required", false));
            } else {
                result.put("error", new JSONObject().put("code", 404).put("message", "No handler for " + rq.optString("method")));
            }
            results.put(result);
        }
        return Answer.json(200, results);
    }

    /** Routes for the status, statistics and settings calls, and a device's own HTTP API (the app reaches a
     * local device at its ip and http_port, pointed here). */
    private void apiRoutes() {
        route("POST", "/device/(relay|light|relay/roller)/bulk_control/?", (c, m) -> authorised(c) ? bulkControl(m.group(1), c) : unauthorised());
        route("POST", "/scene/manual_run/?", (c, m) -> {
            if (!authorised(c)) return unauthorised();
            scenesRun.add(c.params.getOrDefault("id", ""));
            return ok(new JSONObject());
        });
        route("GET", "/statistics/relay/overall_consumption/?", (c, m) -> {
            if (!authorised(c)) return unauthorised();
            return ok(new JSONObject().put("history", history(c)));
        });
        route("POST", "/v2/devices/get/?", (c, m) -> authorised(c) ? Answer.json(200, bulkStatus(new JSONObject(c.body))) : unauthorised());
        route("POST", "/v2/scenes/get/?", (c, m) -> {
            if (!authorised(c)) return unauthorised();
            JSONArray ids = new JSONObject(c.body).optJSONArray("ids"), answer = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++)
                answer.put(new JSONObject().put("_id", ids.getString(i)).put("_enabled", scenes.getOrDefault(ids.getString(i), true)));
            return Answer.json(200, answer);
        });
        route("POST", "/device/all_status/?", (c, m) -> {
            if (!authorised(c)) return unauthorised();
            JSONObject all = new JSONObject();
            for (String id : devices.keySet()) all.put(id, status(id));
            return ok(new JSONObject().put("devices_status", all));
        });
        route("POST", "/scene/enable/?", (c, m) -> {
            if (!authorised(c)) return unauthorised();
            scenes.put(c.params.getOrDefault("id", ""), "true".equals(c.params.get("enabled")));
            return ok(new JSONObject().put("id", c.params.getOrDefault("id", "")).put("enabled", scenes.get(c.params.getOrDefault("id", ""))));
        });
        route("POST", "/device/([^/]+)/settings/change_mode/?", (c, m) -> {
            if (!authorised(c)) return unauthorised();
            JSONObject device = devices.computeIfAbsent(c.params.getOrDefault("id", ""), k -> new JSONObject());
            JSONObject config = device.optJSONObject("config") != null ? device.optJSONObject("config") : new JSONObject();
            device.put("config", config.put("mode", c.params.getOrDefault("mode", "")));
            return ok(new JSONObject().put("id", c.params.getOrDefault("id", "")).put("settings", config));
        });
        route("POST", "/statistics/relay/overall_consumption/?", (c, m) -> authorised(c)
                ? ok(new JSONObject(c.params).put("history", history(c))) : unauthorised());
        route("GET", "/statistics/([^/]+)/values/?", (c, m) -> authorised(c)
                ? ok(new JSONObject(c.params).put("measure", m.group(1)).put("history", history(c))) : unauthorised());
        route("GET", "/(relay|light|roller)/(\\d+)/?", (c, m) -> {
            // Every device the app reaches at its local address shares this one entry keyed local,
            // and no token is asked for; real devices each keep their own outputs' state.
            JSONObject local = devices.computeIfAbsent("local", k -> new JSONObject());
            JSONObject state = local.optJSONObject(m.group(2)) != null ? local.optJSONObject(m.group(2)) : new JSONObject();
            if (c.params.containsKey("turn")) state.put("ison", "on".equals(c.params.get("turn")));
            if (c.params.containsKey("mode")) state.put("mode", c.params.get("mode"));
            local.put(m.group(2), state);
            return Answer.json(200, state);
        });
    }

    /** The meter readings held ({@link #consumption}), from the call's date_from on: [{datetime, consumption}]. */
    private JSONArray history(Call c) throws Exception {
        JSONArray history = new JSONArray();
        for (Map.Entry<String, Double> e : new TreeMap<>(consumption).tailMap(c.params.getOrDefault("date_from", "")).entrySet())
            history.put(new JSONObject().put("datetime", e.getKey()).put("consumption", e.getValue()));
        return history;
    }

    /** A device's status as the control requests left it: output (one per channel) and online. */
    private JSONObject status(String id) throws Exception {
        // Online is 1 for any id that some request has stored, not a live connection as the real
        // service reports; an id no request has touched gets 0.
        JSONObject device = devices.get(id), status = new JSONObject().put("online", device == null ? 0 : 1);
        if (device == null) return status;
        JSONArray output = new JSONArray();
        for (String channel : device.keySet())
            if (channel.matches("\\d+") && device.getJSONObject(channel).has("direction")) status.put("roller", device.getJSONObject(channel).getString("direction"));
        for (String channel : device.keySet())
            if (channel.matches("\\d+")) output.put(Integer.parseInt(channel), device.getJSONObject(channel).optBoolean("ison"));
        return output.length() == 0 ? status : status.put("output", output.length() == 1 ? output.get(0) : output);
    }

    /** Applies turn (or direction) to each {id, channel} listed in the devices parameter. */
    private Answer bulkControl(String category, Call c) throws Exception {
        JSONArray targets = new JSONArray(c.params.getOrDefault("devices", "[]")), results = new JSONArray();
        for (int i = 0; i < targets.length(); i++) {
            String id = targets.getJSONObject(i).optString("id").split("_")[0];
            String channel = String.valueOf(targets.getJSONObject(i).optInt("channel"));
            JSONObject device = devices.computeIfAbsent(id, k -> new JSONObject());
            JSONObject state = device.optJSONObject(channel) != null ? device.optJSONObject(channel) : new JSONObject();
            if (c.params.containsKey("turn")) state.put("turn", c.params.get("turn")).put("ison", "on".equals(c.params.get("turn")));
            if (c.params.containsKey("direction")) state.put("direction", c.params.get("direction"));
            device.put(channel, state.put("category", category));
            results.put(new JSONObject().put("id", id).put("channel", Integer.parseInt(channel)).put("state", state));
        }
        return ok(results);
    }

    /** Each device asked for: {id, online, status, settings}, the parts named in select; offline ones only if shown. */
    private JSONArray bulkStatus(JSONObject request) throws Exception {
        JSONArray ids = request.optJSONArray("ids"), answer = new JSONArray();
        String select = String.valueOf(request.optJSONArray("select")), show = String.valueOf(request.optJSONArray("show"));
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getString(i);
            JSONObject device = devices.get(id);
            if (device == null && !show.contains("offline")) continue;
            JSONObject entry = new JSONObject().put("id", id).put("online", device == null ? 0 : 1);
            if (select.contains("status")) entry.put("status", status(id));
            if (select.contains("settings")) entry.put("settings", device != null && device.optJSONObject("config") != null ? device.getJSONObject("config") : new JSONObject());
            answer.put(entry);
        }
        return answer;
    }
}
