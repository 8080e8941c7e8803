/*
 * Writes reach write(), which starts a new request when TX gets a 4-byte length and appends DATA
 * bytes until that length is reached, then builds the whole reply at once through answer().
 * answer() checks busyRequests first, then the digest response against the nonce fixed at
 * construction, then dispatches to call(), where the Set methods change the public fields that
 * later Get answers are computed from. read() on RX reports the bytes still unread and on DATA
 * hands out the next chunk; after the last chunk of a reboot request's reply it counts the reboot
 * and drops the link.
 */
package stubs.ble;

import android.bluetooth.BluetoothGatt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a Wi-Fi device that takes JSON-RPC over GATT (not the real firmware): the app writes the 4-byte
 * big-endian request length to TX and the request to DATA; the device then shows the reply length on RX and
 * hands the reply out on DATA in reads of at most MTU-3 bytes. Every answer is computed from this object's
 * state: its configuration (Wi-Fi station and access point, cloud, Bluetooth), the Wi-Fi networks in its range
 * and an optional digest password (SHA-256, user admin) that every method but Shelly.GetDeviceInfo then needs;
 * while busyRequests is above zero it refuses requests with 503 and a retry-after.
 */
public class RpcGattDevice extends GattPeer {
    public static final String SERVICE = "5f6d4f53-5f52-5043-5f53-56435f49445f";
    public static final String RX = "5f6d4f53-5f52-5043-5f72-785f63746c5f";
    public static final String TX = "5f6d4f53-5f52-5043-5f74-785f63746c5f";
    public static final String DATA = "5f6d4f53-5f52-5043-5f64-6174615f5f5f";

    public final String id, model, app;
    public String firmware = "1.0.0", staSsid = "", staPass = "", staIp = "127.0.0.2", password;
    public boolean staEnabled, apEnabled = true, cloudEnabled, bleEnabled = true;
    public int reboots;
    /** While above zero, each request is refused with 503 and retry-after (seconds), one fewer each time. */
    public int busyRequests, retryAfter = 1;
    /** Networks in the device's range: SSID to password ("" for an open one). */
    public final Map<String, String> networks = new LinkedHashMap<>();

    private int expected = -1;
    private ByteArrayOutputStream request;
    private byte[] reply = new byte[0];
    private int replyOffset;
    private boolean rebootAfterReply;
    private final String nonce = String.valueOf(System.currentTimeMillis() / 1000);

    public RpcGattDevice(String address, String id, String model, String app) {
        super(address, id);
        this.id = id;
        this.model = model;
        this.app = app;
        addService(SERVICE, RX, TX, DATA);
    }

    @Override
    protected int write(UUID ch, byte[] value) {
        if (ch.equals(UUID.fromString(TX)) && value.length == 4) {
            expected = ByteBuffer.wrap(value).getInt();
            request = new ByteArrayOutputStream();
        } else if (ch.equals(UUID.fromString(DATA)) && expected >= 0) {
            request.write(value, 0, value.length);
            if (request.size() >= expected) {
                reply = answer(new String(request.toByteArray(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                replyOffset = 0;
                expected = -1;
            }
        } else {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    protected byte[] read(UUID ch) {
        if (ch.equals(UUID.fromString(RX))) return ByteBuffer.allocate(4).putInt(reply.length - replyOffset).array();
        if (!ch.equals(UUID.fromString(DATA))) return null;
        int n = Math.min(mtu - 3, reply.length - replyOffset);
        byte[] chunk = Arrays.copyOfRange(reply, replyOffset, replyOffset + n);
        replyOffset += n;
        if (replyOffset >= reply.length) {
            reply = new byte[0];
            replyOffset = 0;
            if (rebootAfterReply) {
                rebootAfterReply = false;
                reboots++;
                advertising = bleEnabled;
                dropLink();
            }
        }
        return chunk;
    }

    /** One JSON-RPC frame in, one out. */
    String answer(String frame) {
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(frame);
            String method = in.optString("method");
            out.put("id", in.opt("id")).put("src", id).put("dst", in.optString("src"));
            if (busyRequests > 0) {
                busyRequests--;
                return out.put("error", new JSONObject().put("code", 503).put("message", "Busy").put("retry-after", retryAfter)).toString();
            }
            if (password != null && !method.equals("Shelly.GetDeviceInfo") && !authorised(in.optJSONObject("auth"))) {
                JSONObject challenge = new JSONObject().put("auth_type", "digest").put("nonce", Long.parseLong(nonce))
                        .put("nc", 1).put("realm", id).put("algorithm", "SHA-256");
                return out.put("error", new JSONObject().put("code", 401).put("message", challenge.toString())).toString();
            }
            JSONObject result = call(method, in.optJSONObject("params") != null ? in.optJSONObject("params") : new JSONObject());
            if (result == null) {
                out.put("error", new JSONObject().put("code", 404).put("message", "No handler for " + method));
            } else {
                out.put("result", result);
            }
        } catch (JSONException e) {
            try {
                out.put("error", new JSONObject().put("code", 400).put("message", "Bad request"));
            } catch (JSONException ignored) {
            }
        }
        return out.toString();
    }

    private JSONObject call(String method, JSONObject params) throws JSONException {
        JSONObject config = params.optJSONObject("config") != null ? params.optJSONObject("config") : new JSONObject();
        switch (method) {
            case "Shelly.GetDeviceInfo":
                return new JSONObject().put("name", JSONObject.NULL).put("id", id).put("mac", address.replace(":", ""))
                        .put("model", model).put("gen", 2).put("fw_id", firmware).put("ver", firmware).put("app", app)
                        .put("auth_en", password != null).put("auth_domain", password != null ? id : JSONObject.NULL);
            case "Shelly.GetConfig":
                return new JSONObject().put("wifi", wifiConfig()).put("cloud", new JSONObject().put("enable", cloudEnabled))
                        .put("ble", new JSONObject().put("enable", bleEnabled));
            case "Shelly.GetStatus":
                return new JSONObject().put("wifi", wifiStatus()).put("cloud", new JSONObject().put("connected", cloudEnabled && joined()))
                        .put("ble", new JSONObject()).put("sys", new JSONObject().put("mac", address.replace(":", "")).put("restart_required", false));
            case "WiFi.SetConfig":
                JSONObject sta = config.optJSONObject("sta"), ap = config.optJSONObject("ap");
                if (sta != null) {
                    staEnabled = sta.optBoolean("enable", staEnabled);
                    staSsid = sta.optString("ssid", staSsid);
                    staPass = sta.optString("pass", staPass);
                }
                if (ap != null) apEnabled = ap.optBoolean("enable", apEnabled);
                return new JSONObject().put("restart_required", false);
            case "WiFi.GetStatus":
                return wifiStatus();
            case "WiFi.GetConfig":
                return wifiConfig();
            case "WiFi.Scan":
                JSONArray results = new JSONArray();
                for (Map.Entry<String, String> network : networks.entrySet()) {
                    // A real device reports each network's measured channel and signal strength;
                    // here every network in range shows channel 6 and RSSI -55, and auth takes
                    // only two values, 0 when the stored password is empty.
                    results.put(new JSONObject().put("ssid", network.getKey()).put("auth", network.getValue().isEmpty() ? 0 : 3)
                            .put("channel", 6).put("rssi", -55));
                }
                return new JSONObject().put("results", results);
            case "Cloud.SetConfig":
                cloudEnabled = config.optBoolean("enable", cloudEnabled);
                return new JSONObject().put("restart_required", false);
            case "BLE.SetConfig":
                boolean changed = config.has("enable") && config.optBoolean("enable") != bleEnabled;
                bleEnabled = config.optBoolean("enable", bleEnabled);
                return new JSONObject().put("restart_required", changed);
            case "Shelly.Reboot":
                rebootAfterReply = true;
                return new JSONObject();
            default:
                return null;
        }
    }

    private JSONObject wifiConfig() throws JSONException {
        return new JSONObject().put("sta", new JSONObject().put("enable", staEnabled).put("ssid", staSsid.isEmpty() ? JSONObject.NULL : staSsid)
                .put("is_open", staPass.isEmpty())).put("ap", new JSONObject().put("enable", apEnabled).put("ssid", id));
    }

    /** On the station's network when it is enabled, in range and the password matches. */
    public boolean joined() {
        return staEnabled && networks.containsKey(staSsid) && networks.get(staSsid).equals(staPass);
    }

    private JSONObject wifiStatus() throws JSONException {
        // When joined, the signal strength is always -55 here rather than a measured value.
        return new JSONObject().put("sta_ip", joined() ? staIp : JSONObject.NULL).put("status", joined() ? "got ip" : "disconnected")
                .put("ssid", joined() ? staSsid : JSONObject.NULL).put("rssi", joined() ? -55 : 0);
    }

    private boolean authorised(JSONObject auth) {
        if (auth == null || !nonce.equals(auth.optString("nonce"))) return false;
        String ha1 = sha256("admin:" + id + ":" + password);
        String ha2 = sha256("dummy_method:dummy_uri");
        String expected = sha256(ha1 + ":" + nonce + ":" + auth.optString("nc") + ":" + auth.optString("cnonce") + ":auth:" + ha2);
        return expected.equals(auth.optString("response"));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
