/*
 * Wraps Android SharedPreferences with typed getters and setters on the app's default preferences.
 * It also keeps a per-WiFi-network blacklist of device BSSIDs in a separate preferences file named
 * "netScanBlacklist". Most getters return the caller's default when reading throws, such as when a
 * key holds a value of another type. JSON values are stored as their string form and parsed back,
 * falling back to an empty object or array. The blacklist for a network is one JSON object whose
 * keys are BSSIDs, stored under a hash of the network name and read, changed and written back
 * whole.
 */
package cloud.elrarex.applibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cloud.elrarex.applibrary.helpers.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedPreferencesHelper {
    public static boolean getBoolean(Context context, String key, boolean def) {
        try {
            // SharedPreferences throws ClassCastException when the key holds another type, and the
            // catch turns that into def.
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(key, def);
        } catch (Exception ex) { return def; }
    }

    public static int getInt(Context context, String key, int def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt(key, def);
        } catch (Exception ex) { return def; }
    }

    public static long getLong(Context context, String key, long def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(key, def);
        } catch (Exception ex) { return def; }
    }

    public static float getFloat(Context context, String key, float def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getFloat(key, def);
        } catch (Exception ex) { return def; }
    }

    public static Set<String> getStringSet(Context context, String key) {
        // This call has no try, so a key holding a non-set value makes it throw; a missing key
        // gives a new empty set.
        Set<String> res = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(key, null);
        return (res == null? new HashSet<>() : res);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(key, def);
        } catch (Exception ex) { return def; }
    }

    public static JSONObject getJSONObject(Context context, String key) {
        // A missing key, like any text that is not a JSON object, fails to parse and leaves the
        // empty object in place.
        String str = getString(context, key);
        JSONObject res = new JSONObject();
        try {
            res = new JSONObject(str);
        } catch (Exception ex) { /* ignore */ }
        return res;
    }

    public static JSONArray getJSONArray(Context context, String key) {
        // Uses the same fallback as getJSONObject: text that is not a JSON array leaves the empty
        // array.
        String str = getString(context, key);
        JSONArray res = new JSONArray();
        try {
            res = new JSONArray(str);
        } catch (Exception ex) { /* ignore */ }
        return res;
    }

    public static void put(Context context, String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong(key, value).apply();
    }

    public static void put(Context context, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putFloat(key, value).apply();
    }

    public static void put(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, JSONObject value) {
        // Stored as a plain string, so getString on the same key returns the JSON text and
        // getJSONObject parses it back.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, value.toString()).apply();
    }

    public static void put(Context context, String key, JSONArray value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, value.toString()).apply();
    }

    public static void put(Context context, String key, Set<String> value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putStringSet(key, value).apply();
    }

    public static void remove(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove(key).apply();
    }

    public static void remove(Context context, String[] keys) {
        // One editor collects all removals so they take effect together in a single apply.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }

    public static boolean has(Context context, String key) {
        // True for a value of any stored type, unlike the typed getters.
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    public static JSONObject getNetScanBlacklist(Context context, String wifiNetwork) {
        // An empty network name yields an empty blacklist without touching storage.
        if (wifiNetwork.isEmpty()) return new JSONObject();

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("netScanBlacklist", 0);
        JSONObject result = new JSONObject();
        try {
            // entries are keyed by the MD5 of the network name
            String key = Utils.md5(wifiNetwork);
            result = new JSONObject(prefs.getString(key, "{}"));
        } catch (Exception e) { /* ignore */ }
        return result;
    }

    public static void clearNetworkNetScanBlacklist(Context context, String wifiNetwork) {
        SharedPreferences prefs = context.getSharedPreferences("netScanBlacklist", 0);
        // Uses the same hash key as the reader and the writer, so the whole entry for that network
        // is dropped.
        String key = Utils.md5(wifiNetwork);
        prefs.edit().remove(key).apply();
    }

    public static void saveNetScanBlacklist(Context context, JSONObject blacklist, String network) {
        // Saving under an empty network name is ignored, matching the reader, which never looks
        // one up.
        if (network.isEmpty()) return;

        SharedPreferences prefs = context.getSharedPreferences("netScanBlacklist", 0);
        String key = Utils.md5(network);
        prefs.edit().putString(key, blacklist.toString()).apply();
    }

    public static void removeDeviceFromNetScanBlacklist(Context context, String bssid,
                                                 String network) {
        JSONObject netBlacklist = getNetScanBlacklist(context, network);
        // Writes back only when the BSSID is present, so a missing entry costs no write.
        if (netBlacklist.has(bssid)) {
            try {
                netBlacklist.remove(bssid);
                saveNetScanBlacklist(context, netBlacklist, network);
            } catch (Exception ignored) { /* ignore */ }
        }
    }

    public static boolean isDeviceBlacklistedFromNetScan(Context context, String bssid,
                                                         String network) {
        JSONObject netBlacklist = getNetScanBlacklist(context, network);
        // Only the presence of the BSSID key matters, and its stored value is not read. An empty
        // network name always gives false, since its blacklist is empty.
        return netBlacklist.has(bssid);
    }
}
