/*
 * Keeps one JSON object in memory whose top-level keys are usernames and whose values are each
 * user's settings object. setPuFile loads it from a file, and save rewrites the file whole.
 * Readers take the current user from Utils.getUsername or an explicit username, and fall back to
 * the given default or an empty JSON value. Every write method changes the in-memory object and
 * then saves at once. setPuFile must run before any other method, since fullSettings stays null
 * until it does.
 */
package cloud.elrarex.applibrary;

import cloud.elrarex.applibrary.helpers.FileHelper;
import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.applibrary.helpers.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// Preferences kept per username in a JSON file.
public class FilePreferencesHelper {
    /**
     * The file that save writes to; only setPuFile sets it.
     */
    private static File puFile;
    protected static JSONObject fullSettings;

    public static void setPuFile(File puFile) {
        FilePreferencesHelper.puFile = puFile;

        // A missing or zero-length file starts an empty settings object, so a first run needs no
        // file on disk.
        if (puFile.exists() && puFile.length() > 0)
            FilePreferencesHelper.fullSettings =
                    JsonHelper.stringToJsonObject(FileHelper.readFile(puFile));
        else
            FilePreferencesHelper.fullSettings = new JSONObject();
    }

    public synchronized static JSONObject getUserSettings() {
        return getUserSettings(Utils.getUsername());
    }

    /**
     * Reads the user's entry from fullSettings through JsonHelper.nonNull; a username with no
     * entry gives optJSONObject nothing to return.
     */
    public synchronized static JSONObject getUserSettings(String username) {
        return JsonHelper.nonNull(fullSettings.optJSONObject(username));
    }

    public synchronized static String getStringForUser(String username, String key, String def) {
        return getUserSettings(username).optString(key, def);
    }

    /**
     * Lists the top-level keys of fullSettings in the order its key iterator gives, which is every
     * username that has a stored entry.
     */
    public synchronized static ArrayList<String> getAllLoggedUsers() {
        ArrayList<String> result = new ArrayList<>();
        Iterator<String> usersIter = fullSettings.keys();
        while (usersIter.hasNext()) {
            String user = usersIter.next();
            if (!result.contains(user)) result.add(user);
        }
        return result;
    }

    public synchronized static void save() {
        FileHelper.writeToFile(puFile, JsonHelper.prettyPrint(fullSettings));
    }

    /**
     * Works on the current user. Writing the edited object back under the username keeps the
     * removal in fullSettings whether or not the object read is the stored one.
     */
    public synchronized static void remove(String[] keys) {
        JSONObject user = getUserSettings();
        for (String key : keys) user.remove(key);
        JsonHelper.addToJson(fullSettings, Utils.getUsername(), user);
        save();
    }

    public synchronized static void removeUser(String username) {
        fullSettings.remove(username);
        save();
    }

    /**
     * Looks the key up inside the current user's settings.
     */
    public synchronized static boolean has(String key) {
        JSONObject user = getUserSettings();
        // A key stored with a JSON null value counts as absent.
        return user.has(key) && !user.isNull(key);
    }

    public synchronized static void put(String key, Object value) {
        // Without a current username nothing is stored or saved.
        if (!Utils.hasUsername()) return;
        JSONObject user = getUserSettings();
        JsonHelper.addToJson(user, key, value);
        JsonHelper.addToJson(fullSettings, Utils.getUsername(), user);
        save();
    }

    public synchronized static boolean getBoolean(String key, boolean def) {
        return getUserSettings().optBoolean(key, def);
    }

    public synchronized static String getString(String key) {
        return getString(key, "");
    }

    public synchronized static String getString(String key, String def) {
        return getUserSettings().optString(key, def);
    }

    public synchronized static int getInt(String key, int def) {
        return getUserSettings().optInt(key, def);
    }

    public synchronized static long getLong(String key, long def) {
        return getUserSettings().optLong(key, def);
    }

    public synchronized static float getFloat(String key, float def) {
        // The value is read as a double and narrowed, so large or very precise values lose
        // precision.
        return (float) getUserSettings().optDouble(key, def);
    }

    public synchronized static JSONObject getJSONObject(String key) {
        if (!Utils.hasUsername()) return new JSONObject();
        return getJSONObject(key, Utils.getUsername());
    }

    public synchronized static JSONObject getJSONObject(String key, String username) {
        // An unknown username gives a fresh empty object without going through getUserSettings.
        if (!fullSettings.has(username)) return new JSONObject();
        return JsonHelper.nonNull(getUserSettings(username).optJSONObject(key));
    }

    public synchronized static JSONArray getJSONArray(String key) {
        if (!Utils.hasUsername()) return new JSONArray();
        return JsonHelper.nonNull(getUserSettings().optJSONArray(key));
    }
}
