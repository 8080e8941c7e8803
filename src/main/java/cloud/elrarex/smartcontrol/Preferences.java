/*
 * Stores and reads the app's settings in two layers. Static helpers work on the default
 * SharedPreferences: typed getters fall back to the given default on any error, and JSON objects
 * and arrays are saved as strings and parsed again on read. The device list under "deviceList" is
 * a JSON object keyed by device ID, and changing it means reading the whole string, editing it and
 * writing it back. Per-network scan blacklists live in a separate SharedPreferences file. The
 * nested PerUserPreferences keeps the same kinds of data per username inside the shared
 * fullSettings object, and migrate moves existing default preferences into the current user's
 * entry.
 */
package cloud.elrarex.smartcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cloud.elrarex.smartcontrol.helpers.JsonHelper;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyRoom;
import cloud.elrarex.smartcontrol.shelly.ShellyScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static cloud.elrarex.smartcontrol.helpers.JsonHelper.nonNull;

@SuppressWarnings("WeakerAccess")
public class Preferences
{
    /**
     * Key in the default preferences for a JSON array of saved device IPs held as ints; migrate
     * also skips this key.
     */
    public static final String P_SD_VALUES = "ips";

    /**
     * Used in two ways: as the name of the separate SharedPreferences file that holds scan
     * blacklists, and as a key that migrate skips.
     */
    public static final String NET_SCAN_BLACKLIST = "netScanBlacklist";

    /**
     * Stores the string exactly as put(ctx, name, String) does; defaultValue is the value written,
     * not a fallback. apply() updates the in-memory copy at once, so a read right after in the
     * same process already sees the value.
     */
    public static void setValue(Context ctx, String name, String defaultValue)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferences.edit().putString(name, defaultValue).apply();
    }

    public static boolean getBoolean(Context ctx, String name, boolean defaultValue)
    {
        boolean value = defaultValue;
        // A value stored under name with another type makes the getter throw ClassCastException;
        // the catch keeps defaultValue. For example, a key holding "true" as a string reads as
        // defaultValue here.
        try
        {
            //noinspection ConstantConditions
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            value = defaultSharedPreferences.getBoolean(name, defaultValue);
        }
        catch (Exception ignored)
        {
        }

        return value;
    }

    /**
     * Same fallback as getBoolean: a missing key or a value of another type gives defaultValue.
     */
    public static int getInt(Context ctx, String name, int defaultValue)
    {
        try
        {
            return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(name, defaultValue);
        }
        catch (Exception ignored)
        {
        }

        return defaultValue;
    }

    /**
     * Falls back to defaultValue the same way; a key saved as an int is not widened and also ends
     * up as defaultValue.
     */
    public static long getLong(Context ctx, String name, long defaultValue)
    {
        try
        {
            return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(name, defaultValue);
        }
        catch (Exception ignored)
        {
        }

        return defaultValue;
    }

    /**
     * A value saved with put(..., int) or put(..., long) is a different type here and also gives
     * defaultValue.
     */
    public static float getFloat(Context ctx, String name, float defaultValue)
    {
        try
        {
            return PreferenceManager.getDefaultSharedPreferences(ctx).getFloat(name, defaultValue);
        }
        catch (Exception ignored)
        {
        }

        return defaultValue;
    }

    /**
     * Never returns null. A missing key reads as "", which fails to parse, so the result is an
     * empty object; malformed text gives an empty object too.
     */
    public static JSONObject getJSONObject(Context ctx, String name)
    {
        String jsonStr = getString(ctx, name);

        JSONObject json = new JSONObject();
        try
        {
            json = new JSONObject(jsonStr);
        }
        catch (Exception ignored)
        {
        }

        return json;
    }

    /**
     * Same as getJSONObject but for arrays: missing, empty or non-array text gives an empty
     * JSONArray.
     */
    public static JSONArray getJSONArray(Context ctx, String key)
    {
        String jsonStr = getString(ctx, key);

        JSONArray json = new JSONArray();
        try
        {
            json = new JSONArray(jsonStr);
        }
        catch (Exception ignored)
        {
        }

        return json;
    }

    /**
     * Keeps wearable selections in one string under "devSendToWear", shaped as {username:
     * {prefsName: [device IDs]}}, so that each user's selections are kept apart. The whole object
     * is read, one entry is changed and the whole object is written back.
     */
    public static void saveSentDevicesToWearable(Context ctx, String prefsName, JSONArray devices)
    {
        String currentUserName = getString(ctx, "username");

        JSONObject p = getJSONObject(ctx, "devSendToWear");

        JSONObject currentUserObj = nonNull(p.optJSONObject(currentUserName));
        // A null or empty array is passed as null instead of an empty array.
        JsonHelper.addToJson(currentUserObj, prefsName, (devices == null || devices.length() <= 0) ? null : devices);
        JsonHelper.addToJson(p, currentUserName, currentUserObj);
        Preferences.put(ctx, "devSendToWear", p.toString());
    }

    /**
     * Reads the same {username: {key: [...]}} structure that saveSentDevicesToWearable writes; if
     * the user or key is missing, or the value isn't an array, the result is an empty list.
     */
    public static List<String> getDevicesSentToWearable(Context ctx, String key)
    {
        String username = getString(ctx, "username");
        JSONObject p = getJSONObject(ctx, "devSendToWear");
        JSONObject currentUserObj = nonNull(p.optJSONObject(username));

        JSONArray devices = currentUserObj.optJSONArray(key);

        List<String> devicesList = new ArrayList<>();
        if (devices != null)
        {
            for (int i = 0; i < devices.length(); i++)
            {
                // optString turns each element to text, so numeric IDs come back as strings.
                devicesList.add(devices.optString(i));
            }
        }

        return devicesList;
    }

    /**
     * Put boolean into app's preferences
     *
     * @param ctx          Application context
     * @param prefKeyName  Property key
     * @param propertyData boolean data
     */
    public static void put(Context ctx, String prefKeyName, boolean propertyData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putBoolean(prefKeyName, propertyData).apply();
    }

    public static void put(Context ctx, String prefKeyName, int propertyData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putInt(prefKeyName, propertyData).apply();
    }

    public static void put(Context ctx, String prefKeyName, long propertyData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putLong(prefKeyName, propertyData).apply();
    }

    public static void put(Context ctx, String prefKeyName, float propertyData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putFloat(prefKeyName, propertyData).apply();
    }

    public static void put(Context ctx, String prefKeyName, String propertyData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(prefKeyName, propertyData).apply();
    }

    /**
     * JSON values are saved as their text form, which getJSONObject and getJSONArray parse again
     * on read.
     */
    public static void put(Context ctx, String prefKeyName, JSONObject propertyData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(prefKeyName, propertyData.toString()).apply();
    }

    public static void put(Context ctx, String prefKeyName, JSONArray propertyData)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(prefKeyName, propertyData.toString()).apply();
    }

    public static void remove(Context ctx, String prefKeyName)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().remove(prefKeyName).apply();
    }

    /**
     * All removals go through one editor, so a single apply() covers every key in the array.
     */
    public static void remove(Context ctx, String[] prefKeyNames)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : prefKeyNames)
        {
            editor.remove(key);
        }

        editor.apply();
    }

    /**
     * Takes the key set from a getAll() snapshot and removes each key that matches through a
     * single editor and one apply().
     */
    public static void removeWithPrefix(Context ctx, String prefixKey)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> all = prefs.getAll();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        List<String> removedKeys = new ArrayList<>();
        for (String key : all.keySet())
        {
            // A plain prefix test: prefix "WIDGET_5" also matches "WIDGET_50_LAST_DATA".
            if (key.startsWith(prefixKey))
            {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    /**
     * Checks only the default preferences, not the per-user settings or the blacklist file.
     */
    public static boolean has(Context ctx, String prefKeyName)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(prefKeyName);
    }

    public static String getString(Context ctx, String name)
    {
        return getString(ctx, name, "");
    }

    /**
     * A value stored with another type makes getString throw; the catch then returns defaultValue.
     */
    public static String getString(Context ctx, String name, String defaultValue)
    {
        String strValue = defaultValue;

        try
        {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            strValue = defaultSharedPreferences.getString(name, defaultValue);
        }
        catch (Exception ignored)
        {
        }

        return strValue;
    }

    /**
     * Reads the array under P_SD_VALUES; a missing key gives "", which does not parse, so an empty
     * array comes back.
     */
    public static JSONArray getSavedDeviceIPs(Context ctx)
    {
        JSONArray arr = new JSONArray();

        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            arr = new JSONArray(prefs.getString(P_SD_VALUES, ""));
        }
        catch (Exception ignored)
        {
        }

        return arr;
    }

    public static void saveDeviceIPs(Context ctx, JSONArray arr)
    {
        Preferences.put(ctx, P_SD_VALUES, arr.toString());
    }

    /**
     * Adds the IP only if it is not already in the array, so repeated calls leave a single entry.
     */
    public static void saveDeviceIP(Context ctx, int deviceIp)
    {
        JSONArray arr = Preferences.getSavedDeviceIPs(ctx);

        for (int i = 0; i < arr.length(); i++)
        {
            // optInt gives 0 for elements that are not numbers, so those never match a real IP
            // value other than 0.
            if (arr.optInt(i) == deviceIp)
            {
                return;
            }
        }

        arr.put(deviceIp);
        Preferences.saveDeviceIPs(ctx, arr);
    }

    /**
     * Rebuilds the array without every element equal to deviceIP; the kept elements are written
     * back through optInt, so any non-numeric element is saved as 0.
     */
    public static void removeDeviceIP(Context ctx, int deviceIP)
    {
        JSONArray arr = Preferences.getSavedDeviceIPs(ctx);
        JSONArray newArr = new JSONArray();

        for (int i = 0; i < arr.length(); i++)
        {
            if (arr.optInt(i) == deviceIP)
            {
                continue;
            }

            newArr.put(arr.optInt(i));
        }

        Preferences.saveDeviceIPs(ctx, newArr);
    }

    /**
     * Removes the whole device list from the default preferences; the per-user clearSavedDevices
     * writes an empty object instead.
     */
    public static void clearSavedDevices(Context ctx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().remove("deviceList").apply();
    }

    public static ShellyDevice getSavedShellyDevice(Context ctx, String deviceID)
    {
        ShellyDevice dev = getSavedShellyDevice(ctx, deviceID, "DUMMY-Y");

        // The "DUMMY-Y" category marks a device that isn't saved
        return dev.getCategory().equals("DUMMY-Y") ? null : dev;
    }

    /**
     * Room IDs are stored as string keys, so the int is turned into text, e.g. 4 looks up "4".
     */
    public static ShellyRoom getSavedRoom(Context ctx, int roomID)
    {
        return getSavedRoom(ctx, String.valueOf(roomID));
    }

    /**
     * getCollection keeps only the entries that are JSON objects. An unknown roomID gives null
     * from optJSONObject, and that null is passed to ShellyRoom.
     */
    public static ShellyRoom getSavedRoom(Context ctx, String roomID)
    {
        JSONObject rooms = Preferences.getCollection(ctx, "rooms");

        return new ShellyRoom(rooms.optJSONObject(roomID));
    }

    /**
     * Looks the ID up in the stored device list and builds a ShellyDevice from the matching entry.
     * On a miss it returns a dummy device that carries the requested ID and category, so callers
     * can spot the miss through the category or isDummy().
     */
    public static ShellyDevice getSavedShellyDevice(Context ctx, String deviceID, String category)
    {
        try
        {
            JSONObject devicesList = getJSONObject(ctx, "deviceList");

            if (devicesList.length() > 0)
            {
                Iterator<String> iterator = devicesList.keys();
                while (iterator.hasNext())
                {
                    String devID = iterator.next();
                    // Keys are compared ignoring case, so "ABC_0" finds a device saved as "abc_0";
                    // the first match in key order is returned.
                    if (devID.equalsIgnoreCase(deviceID))
                    {
                        JSONObject devObject = devicesList.optJSONObject(devID);
                        if (devObject != null)
                        {
                            return new ShellyDevice(devObject);
                        }
                    }
                }
            }

            // Miss path: the dummy takes its channel from the ID through getChannelFromID, the
            // same way a saved device would.
            JSONObject json = new JSONObject();
            json.put("id", deviceID);
            json.put("category", category);
            ShellyDevice shellyDevice = new ShellyDevice(json);
            shellyDevice.setChannel(shellyDevice.getChannelFromID());
            shellyDevice.setDummy(true);

            return shellyDevice;
        }
        catch (Exception ignored)
        {
        }

        // Reached only if building the JSON or the device throws; the device then has no ID or
        // category set here.
        return new ShellyDevice();
    }

    /**
     * Merges the incoming device with its saved copy and then stores it under its ID, replacing
     * any earlier entry.
     */
    public static void updateShellyDevice(Context ctx, ShellyDevice shellyDevice, boolean ignoreStatusIP)
    {
        // Devices with an empty name are never stored.
        if (shellyDevice.getName().isEmpty()) return;

        try
        {
            JSONObject devicesList = getJSONObject(ctx, "deviceList");

            JSONObject savedDev = devicesList.optJSONObject(shellyDevice.getId());
            if (savedDev != null)
            {
                if (!ignoreStatusIP && !savedDev.optString("ip").equals(shellyDevice.getLocalIp()))
                {
                    shellyDevice.setLocalIp(savedDev.optString("ip"));
                }

                JSONObject status = savedDev.optJSONObject("status");
                // A saved status is carried over only when the incoming one is empty, so a fresh
                // status is never overwritten by an older one.
                if (shellyDevice.getStatus().length() == 0 && status != null && status.length() > 0)
                {
                    shellyDevice.setStatus(status);
                }
            }

            // Saved under the exact getId() key; this lookup is case-sensitive, unlike
            // getSavedShellyDevice.
            devicesList.put(shellyDevice.getId(), shellyDevice.toJson());

            Preferences.setValue(ctx, "deviceList", devicesList.toString());
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
        }
    }

    /**
     * Removes only the key that matches exactly, including case.
     */
    public static void removeShellyDevice(Context ctx, String deviceID)
    {
        JSONObject devicesList = getJSONObject(ctx, "deviceList");
        devicesList.remove(deviceID);

        Preferences.setValue(ctx, "deviceList", devicesList.toString());
    }

    /**
     * Builds a map keyed by each stored ID; entries that are not JSON objects are skipped, and a
     * parse failure gives an empty or partial map.
     */
    public static Map<String, ShellyDevice> getSavedShellyDevices(Context ctx)
    {
        Map<String, ShellyDevice> devices = new HashMap<>();

        try
        {
            JSONObject devicesList = getJSONObject(ctx, "deviceList");

            Iterator<String> iterator = devicesList.keys();
            while (iterator.hasNext())
            {
                String id = iterator.next();

                // Lookup goes through the key as stored, and the map is keyed by that same key.
                JSONObject deviceJson = devicesList.optJSONObject(id);
                if (deviceJson != null)
                {
                    ShellyDevice shellyDevice = new ShellyDevice(deviceJson);
                    devices.put(id, shellyDevice);
                }
            }
        }
        catch (Exception ignored)
        {
        }

        return devices;
    }

    /**
     * Each widget has its own key, e.g. widget 7 uses "WIDGET_7_LAST_DATA"; a missing or
     * unreadable value gives an empty object.
     */
    public static JSONObject getDeviceWidgetLastData(Context ctx, int widgetID)
    {
        JSONObject lastData;

        try
        {
            String str = getString(ctx, "WIDGET_" + widgetID + "_LAST_DATA", "{}");
            lastData = new JSONObject(str);
        }
        catch (Exception ignored)
        {
            lastData = new JSONObject();
        }

        return lastData;
    }

    /**
     * Reads a JSON object whose keys are numeric indexes and turns each object value into a
     * ShellyRoom keyed by the int.
     */
    public static Map<Integer, ShellyRoom> getIndexedCollection(Context ctx, String key)
    {
        Map<Integer, ShellyRoom> collection = new HashMap<>();

        try
        {
            JSONObject json = new JSONObject(getString(ctx, key, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); )
            {
                String index = it.next();
                // A key that is not a number throws NumberFormatException; the catch is outside
                // the loop, so the keys after it are not read and the map holds only what was
                // collected so far.
                int idx = Integer.parseInt(index);

                // Index 0 and negative keys such as "-1" are left out.
                if (idx > 0)
                {
                    JSONObject roomJson = json.optJSONObject(index);
                    if (roomJson != null)
                    {
                        ShellyRoom room = new ShellyRoom(roomJson);
                        collection.put(idx, room);
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }

        return collection;
    }

    /**
     * Copies each top-level entry of the stored object into a new one.
     */
    public static JSONObject getCollection(Context ctx, String key)
    {
        JSONObject collection = new JSONObject();

        try
        {
            JSONObject json = getJSONObject(ctx, key);
            for (Iterator<String> it = json.keys(); it.hasNext(); )
            {
                String index = it.next();
                JSONObject tempData = json.optJSONObject(index);
                // optJSONObject gives null for entries that are not objects, and put with a null
                // value removes the name, so such entries are dropped.
                collection.put(index, tempData);
            }
        }
        catch (Exception ignored)
        {
        }

        return collection;
    }

    /**
     * Groups the entries stored under key by their "room_id" into {roomID: {deviceKey: device}},
     * with one bucket for every saved room.
     */
    public static JSONObject getCollectionByRoom(Context ctx, String key)
    {
        JSONObject devicesRef = new JSONObject();

        try
        {
            JSONObject devices = getJSONObject(ctx, key);
            JSONObject rooms = getJSONObject(ctx, "rooms");
            // Adds the "-1" bucket, so devices with room_id "-1" are kept even though no saved
            // room has that ID.
            rooms.put("-1", new JSONObject());

            for (Iterator<String> it = rooms.keys(); it.hasNext(); )
            {
                String roomKey = it.next();
                devicesRef.put(roomKey, new JSONObject());
            }

            for (Iterator<String> it = devices.keys(); it.hasNext(); )
            {
                String deviceKey = it.next();
                JSONObject deviceData = devices.optJSONObject(deviceKey);
                if (deviceData != null)
                {
                    String roomID = deviceData.optString("room_id");
                    // Devices whose room_id matches no bucket, including a missing room_id that
                    // reads as "", appear in no group.
                    if (devicesRef.has(roomID))
                    {
                        JSONObject roomDevices = devicesRef.optJSONObject(roomID);
                        if (roomDevices != null)
                        {
                            roomDevices.put(deviceKey, devices.optJSONObject(deviceKey));
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Utils.logData("Error parsing JSON!!: " + ex.getMessage());
            ex.printStackTrace();
        }

        return devicesRef;
    }

    /**
     * Picks the devices whose "room_id" text equals roomID exactly; a device with no room_id
     * matches only an empty roomID.
     */
    public static List<ShellyDevice> getDevicesInRoom(Context ctx, String roomID)
    {
        JSONObject devicesList = getCollection(ctx, "deviceList");
        List<ShellyDevice> devicesInRoom = new ArrayList<>();

        Iterator<String> iterator = devicesList.keys();
        while (iterator.hasNext())
        {
            String id = iterator.next();
            JSONObject deviceData = nonNull(devicesList.optJSONObject(id));
            if (deviceData != null)
            {
                if (deviceData.optString("room_id").equals(roomID))
                {
                    devicesInRoom.add(new ShellyDevice(deviceData));
                }
            }
        }

        return devicesInRoom;
    }

    /**
     * Returns the blacklist of one network as {IP: device name}. An empty SSID, a missing entry or
     * unreadable JSON gives an empty object.
     */
    public static JSONObject getNetScanBlacklist(Context ctx, String ssid)
    {
        if (ssid.isEmpty()) return new JSONObject();

        // The blacklist file is kept apart from the default preferences, so removeWithPrefix and
        // migrate do not touch it.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(NET_SCAN_BLACKLIST, Context.MODE_PRIVATE);
        JSONObject obj = new JSONObject();

        try
        {
            // Each network's entry is keyed by Utils.md5 of the SSID, not by the SSID itself.
            obj = new JSONObject(sharedPreferences.getString(Utils.md5(ssid), "{}"));
        }
        catch (Exception ignored)
        {
        }

        return obj;
    }

    /**
     * Removes the entry for that SSID's key; unlike the getter and saver, there is no empty-SSID
     * check here.
     */
    public static void clearNetworkNetScanBlacklist(Context ctx, String ssid)
    {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(NET_SCAN_BLACKLIST, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove(Utils.md5(ssid)).apply();
    }

    /**
     * Nothing is written for an empty SSID.
     */
    public static void saveNetScanBlacklist(Context ctx, JSONObject blacklist, String ssid)
    {
        if (ssid.isEmpty()) return;

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(NET_SCAN_BLACKLIST, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(Utils.md5(ssid), blacklist.toString()).apply();
    }

    /**
     * Adds the device's IP with the given name to the network's blacklist. It returns false when
     * the IP was already listed, leaving the stored name as it was, and false if the put throws.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean blacklistFromNetScan(Context ctx, ShellyDevice device, String deviceName, String ssid)
    {
        boolean blackListed = false;
        if (!isDeviceBlacklistedFromNetScan(ctx, device.getLocalIp(), ssid))
        {
            try
            {
                JSONObject obj = getNetScanBlacklist(ctx, ssid);

                obj.put(device.getLocalIp(), deviceName);

                saveNetScanBlacklist(ctx, obj, ssid);
                blackListed = true;
            }
            catch (Exception ignored)
            {
            }
        }

        return blackListed;
    }

    /**
     * Writes back only when the IP is present, so removing an IP that is not listed leaves the
     * file untouched.
     */
    public static void removeDeviceFromNetScanBlacklist(Context ctx, String deviceIP, String ssid)
    {
        JSONObject obj = getNetScanBlacklist(ctx, ssid);
        if (obj.has(deviceIP))
        {
            try
            {
                obj.remove(deviceIP);
                saveNetScanBlacklist(ctx, obj, ssid);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public static boolean isDeviceBlacklistedFromNetScan(Context ctx, String deviceIP, String ssid)
    {
        JSONObject obj = getNetScanBlacklist(ctx, ssid);

        return obj.has(deviceIP);
    }

    /**
     * Returns the part of each device-list key before the first "_", e.g. "abc123_0" gives
     * "abc123". Keys that share a prefix give repeated IDs, since nothing is de-duplicated.
     */
    public static JSONArray getSentDeviceIDs(Context ctx)
    {
        JSONObject deviceList = getJSONObject(ctx, "deviceList");
        JSONArray deviceIDs = new JSONArray();
        for (Iterator<String> it = deviceList.keys(); it.hasNext(); )
        {
            String key = it.next();
            deviceIDs.put(key.split("_")[0]);
        }

        return deviceIDs;
    }

    /**
     * Settings kept in one JSON file whose top-level keys are usernames. Each key holds that
     * user's settings object. fullSettings is the in-memory copy, shared with FilePreferencesHelper
     * and the top-level PerUserPreferences, and every write rewrites the whole file. setPuFile must
     * run before any other method, because they all read fullSettings.
     */
    public static class PerUserPreferences extends cloud.elrarex.smartcontrol.PerUserPreferences
    {

        /**
         * Moves every default preference except the skipped ones into the current user's settings
         * object. Each moved key is then removed from the default preferences. preferencesVersion
         * is recorded and save() runs once at the end.
         */
        public synchronized static void migrate(Context ctx)
        {
            // Additional list for only app/device-level settings
            List<String> skipKeys = new ArrayList<String>()
            {{
                add("lastWiFiPass");
                add("lastWiFiName");
                add("lastKnownWiFiSSid");
                add("fbToken");
                add("notificationUUID");
                add("update_timestamp");
                add("username");
                add("preferencesVersion");

                add(Preferences.P_SD_VALUES);
                add(Preferences.NET_SCAN_BLACKLIST);
            }};

            JSONObject principalPreferences = PerUserPreferences.getUserSettings();
            Map<String, ?> allValues = PreferenceManager.getDefaultSharedPreferences(ctx).getAll();
            // Iterates over a getAll() snapshot, so the removals inside the loop do not affect the
            // iteration.
            for (String key : allValues.keySet())
            {
                // Device-level keys and every widget key ("WIDGET_...") stay in the default
                // preferences.
                if (skipKeys.contains(key) || key.startsWith("WIDGET_"))
                {
                    Utils.logData("--MIGRATE_PREFERENCES_SKIPPING[" + key + "]");
                    continue;
                }

                Object value = allValues.get(key);

                Utils.logData("--MIGRATE_PREFERENCES_PROCESSING[" + key + "] " + value);
                // devSendToWear already holds data for several users, so it is split per user
                // instead of being copied as one value; the loop continues before the removal step
                // below.
                if ("devSendToWear".equals(key))
                {
                    Utils.logData("--MIGRATE_PREFERENCES_WEARABLE_DEVICES");

                    // Wearable devices
                    JSONObject wearableUsers = JsonHelper.stringToJsonObject(value.toString());
                    for (Iterator<String> it = wearableUsers.keys(); it.hasNext(); )
                    {
                        String wearUsername = it.next();
                        JSONObject wearablePrefs = wearableUsers.optJSONObject(wearUsername);

                        JSONObject userSettings = nonNull(fullSettings.optJSONObject(wearUsername));
                        Utils.logData("--MIGRATE_PREFERENCES_WEARABLE_USER[" + wearUsername + "]" + wearablePrefs);

                        // User who creates it should have it
                        JsonHelper.addToJson(userSettings, key, wearablePrefs);
                        // The current user's entry goes into principalPreferences, which is stored
                        // under that username after the loop. Entries for other users are written
                        // into fullSettings right away.
                        if (wearUsername.equals(Utils.getUsername()))
                        {
                            JsonHelper.addToJson(principalPreferences, key, wearablePrefs);
                        }
                        else
                        {
                            JsonHelper.addToJson(fullSettings, wearUsername, userSettings);
                        }
                    }
                    continue;
                }
                else
                {
                    // Special parsing for json objects and arrays.
                    if (value instanceof String)
                    {
                        String strValue = value.toString();
                        // Strings that look like JSON are stored as parsed objects or arrays, e.g.
                        // "[1,2]" becomes a JSONArray; both tests use the original string, so at
                        // most one of them applies.
                        if (strValue.startsWith("{")) value = JsonHelper.stringToJsonObject(strValue);
                        if (strValue.startsWith("[")) value = JsonHelper.stringToJsonArray(strValue);
                    }

                    // In any other case add this in preferences.
                    JsonHelper.addToJson(principalPreferences, key, value);

                    // Remove after migration
                    Preferences.remove(ctx, key);
                }
            }

            // Stores the collected settings under the current username; until this point the moved
            // values live only in principalPreferences.
            JsonHelper.addToJson(fullSettings, Utils.getUsername(), principalPreferences);
            Utils.logData("--MIGRATE_PREFERENCES_SAVED[" + Utils.getUsername() + "]");
            // Recorded in the default preferences, which is where this key is kept, since migrate
            // skips it.
            Preferences.put(ctx, "preferencesVersion", Constants.PREFERENCES_VERSION);
            save();
        }

        public synchronized static boolean has(String prefKeyName)
        {
            // Checks the current user's settings, and treats a JSON null value as absent.
            JSONObject p = getUserSettings();
            return p.has(prefKeyName) && !p.isNull(prefKeyName);
        }

        /**
         * Writes one key into the current user's object, puts that object back under the username
         * in fullSettings and saves.
         */
        @SuppressWarnings("UnusedReturnValue")
        public synchronized static void put(String prefKeyName, Object propertyData)
        {
            // Nothing is stored when no user is logged in.
            if (!Utils.hasUsername()) return;

            JSONObject p = getUserSettings();
            JsonHelper.addToJson(p, prefKeyName, propertyData);
            JsonHelper.addToJson(fullSettings, Utils.getUsername(), p);

            save();
        }

        public synchronized static JSONObject getUserSettings()
        {
            return getUserSettings(Utils.getUsername());
        }

        /**
         * Reads from the in-memory fullSettings; getUserSettings() uses the current username.
         */
        public synchronized static JSONObject getUserSettings(String username)
        {
            return nonNull(fullSettings.optJSONObject(username));
        }

        public synchronized static boolean getBoolean(String name, boolean defaultValue)
        {
            return PerUserPreferences.getUserSettings().optBoolean(name, defaultValue);
        }

        public synchronized static String getString(String name)
        {
            return getString(name, "");
        }

        public synchronized static String getString(String name, String defaultValue)
        {
            return PerUserPreferences.getUserSettings().optString(name, defaultValue);
        }

        public synchronized static String getStringForUser(String username, String name, String defaultValue)
        {
            return PerUserPreferences.getUserSettings(username).optString(name, defaultValue);
        }

        public synchronized static int getInt(String name, int defaultValue)
        {
            return PerUserPreferences.getUserSettings().optInt(name, defaultValue);
        }

        public synchronized static long getLong(String name, long defaultValue)
        {
            return PerUserPreferences.getUserSettings().optLong(name, defaultValue);
        }

        /**
         * JSON keeps numbers as doubles, so the float is read through optDouble and narrowed.
         */
        public synchronized static float getFloat(String name, float defaultValue)
        {
            return (float) PerUserPreferences.getUserSettings().optDouble(name, defaultValue);
        }

        /**
         * Without a logged-in user this gives an empty object and does not look at fullSettings.
         */
        public synchronized static JSONObject getJSONObject(String key)
        {
            if (!Utils.hasUsername()) return new JSONObject();

            return getJSONObject(key, Utils.getUsername());
        }

        public synchronized static JSONObject getJSONObject(String key, String username)
        {
            // An unknown username gives an empty object instead of reading another user's data.
            if (!fullSettings.has(username)) return new JSONObject();

            return nonNull(PerUserPreferences.getUserSettings(username).optJSONObject(key));
        }

        public synchronized static JSONArray getJSONArray(String key)
        {
            if (!Utils.hasUsername()) return new JSONArray();

            return nonNull(getUserSettings().optJSONArray(key));
        }

        /**
         * Lists the top-level keys of fullSettings, one per stored user, in iteration order.
         */
        public synchronized static ArrayList<String> getAllLoggedUsers()
        {
            String rawUsername;
            ArrayList<String> users = new ArrayList<>();

            for (Iterator<String> it = fullSettings.keys(); it.hasNext(); )
            {
                rawUsername = it.next();
                if (!users.contains(rawUsername))
                {
                    users.add(rawUsername);
                }
            }

            return users;
        }

        /**
         * Replaces the current user's deviceList with an empty object instead of removing the key.
         */
        public synchronized static void clearSavedDevices()
        {
            if (!Utils.hasUsername()) return;

            JSONObject p = getUserSettings();

            JsonHelper.addToJson(p, "deviceList", new JSONObject());
            JsonHelper.addToJson(fullSettings, Utils.getUsername(), p);

            save();
        }

        /**
         * Same merge as updateShellyDevice, but on the user's "devicesWithStatus" list, with an
         * optional online check before the device is stored.
         */
        public synchronized static void updateDeviceWithStatus(ShellyDevice shellyDevice, String username, boolean ignoreStatusIP, boolean markOffline)
        {
            if (username == null && !Utils.hasUsername()) return;

            // A null username means the current user; the line above returns early when there is
            // none.
            if (username == null) username = Utils.getUsername();
            JSONObject devicesList = getJSONObject("devicesWithStatus", username);

            // Update device data with local stored device information
            JSONObject savedDev = devicesList.optJSONObject(shellyDevice.getId());
            if (savedDev != null)
            {
                if (!ignoreStatusIP && !savedDev.optString("ip").equals(shellyDevice.getLocalIp()))
                {
                    shellyDevice.setLocalIp(savedDev.optString("ip"));
                }

                JSONObject status = savedDev.optJSONObject("status");

                if ((shellyDevice.getStatus() == null || shellyDevice.getStatus().length() == 0) && status != null && status.length() > 0)
                {
                    shellyDevice.setStatus(status);
                }
            }

            // For example, status {} marks the device offline, {"power":1} without an "online" key
            // marks it online, and a status that has "online" keeps what isOnline() returns.
            if (markOffline)
            {
                // With markOffline, the device counts as online when it has a non-empty status
                // that does not say it is offline.
                shellyDevice.setOnline(shellyDevice.getStatus() != null && shellyDevice.getStatus().length() > 0
                        && (!shellyDevice.getStatus().has("online") || shellyDevice.isOnline()));
            }

            // Stored under the exact ID key, replacing the previous entry, and then the user's
            // object is put back into fullSettings.
            JsonHelper.addToJson(devicesList, shellyDevice.getId(), shellyDevice.toJson());

            JSONObject userData = getUserSettings(username);
            JsonHelper.addToJson(userData, "devicesWithStatus", devicesList);

            JsonHelper.addToJson(fullSettings, username, userData);
            save();
        }

        public synchronized static JSONObject getDevicesFromDeviceListAsJSON()
        {
            return getJSONObject("deviceList");
        }

        /**
         * Replaces the current user's whole deviceList with the given object.
         */
        public synchronized static void setDevicesToDeviceList(JSONObject devices)
        {
            JSONObject p = getUserSettings();

            JsonHelper.addToJson(p, "deviceList", devices);
            JsonHelper.addToJson(fullSettings, Utils.getUsername(), p);

            save();
        }

        /**
         * Returns an empty map when no user is logged in.
         */
        public synchronized static Map<String, ShellyDevice> getDevicesFromDeviceList()
        {
            Map<String, ShellyDevice> devices = new HashMap<>();
            if (!Utils.hasUsername()) return devices;

            JSONObject devicesList = getJSONObject("deviceList");

            Iterator<String> iterator = devicesList.keys();
            while (iterator.hasNext())
            {
                String id = iterator.next();

                // Same lookup as in the shared-preferences version: an entry is found through its
                // key as stored, and the result map keeps that key.
                JSONObject deviceJson = devicesList.optJSONObject(id);
                if (deviceJson != null)
                {
                    ShellyDevice shellyDevice = new ShellyDevice(deviceJson);
                    devices.put(id, shellyDevice);
                }
            }

            return devices;
        }

        /**
         * Null means no user has the device in devicesWithStatus, found through the placeholder
         * category.
         */
        public synchronized static ShellyDevice getDeviceWithStatusAnyUser(String deviceID)
        {
            ShellyDevice shellyDevice = getDeviceWithStatusAnyUser(deviceID, "DUMMY-Y");
            return (shellyDevice.getCategory().equals("DUMMY-Y")) ? null : shellyDevice;
        }

        /**
         * Searches users in fullSettings key order, and the first one whose devicesWithStatus
         * holds the ID becomes the owner.
         */
        public synchronized static ShellyDevice getDeviceWithStatusAnyUser(String deviceID, String category)
        {
            Iterator<String> iterator = fullSettings.keys();
            // Returned only when fullSettings has no users; otherwise a miss returns the dummy
            // built for the last user checked.
            ShellyDevice shellyDevice = new ShellyDevice(null).setId(deviceID).setCategory(category);
            while (iterator.hasNext())
            {
                String username = iterator.next();
                shellyDevice = getSavedDevice(deviceID, category, username, true);
                if (!shellyDevice.isDummy())
                {
                    shellyDevice.setOwner(username);
                    return shellyDevice;
                }
            }

            return shellyDevice;
        }

        public synchronized static ShellyDevice getDeviceFromDeviceListAnyUser(String deviceID)
        {
            ShellyDevice shellyDevice = getDeviceFromDeviceListAnyUser(deviceID, "DUMMY-Y");
            return (shellyDevice.getCategory().equals("DUMMY-Y")) ? null : shellyDevice;
        }

        /**
         * Same search as getDeviceWithStatusAnyUser, but over each user's deviceList.
         */
        public synchronized static ShellyDevice getDeviceFromDeviceListAnyUser(String deviceID, String category)
        {
            Iterator<String> iterator = fullSettings.keys();
            ShellyDevice shellyDevice = new ShellyDevice(null).setId(deviceID).setCategory(category);
            while (iterator.hasNext())
            {
                String username = iterator.next();
                shellyDevice = getSavedDevice(deviceID, category, username, false);
                if (!shellyDevice.isDummy())
                {
                    shellyDevice.setOwner(username);
                    return shellyDevice;
                }
            }

            return shellyDevice;
        }

        public synchronized static ShellyDevice getDeviceFromDeviceList(String deviceID)
        {
            ShellyDevice shellyDevice = getDeviceFromDeviceList(deviceID, "DUMMY-Y");
            return (shellyDevice.getCategory().equals("DUMMY-Y")) ? null : shellyDevice;
        }

        /**
         * Looks only in the current user's deviceList.
         */
        public synchronized static ShellyDevice getDeviceFromDeviceList(String deviceID, String category)
        {
            return getSavedDevice(deviceID, category, Utils.getUsername(), false);
        }

        /**
         * Shared lookup for the methods above; withStatus picks "devicesWithStatus" over
         * "deviceList".
         */
        public synchronized static ShellyDevice getSavedDevice(String deviceID, String category, String username, boolean withStatus)
        {
            JSONObject devicesList;
            if (withStatus)
            {
                devicesList = getJSONObject("devicesWithStatus", username);
            }
            else
            {
                devicesList = getJSONObject("deviceList", username);
            }

            if (devicesList.length() > 0)
            {
                Iterator<String> iterator = devicesList.keys();
                while (iterator.hasNext())
                {
                    String devID = iterator.next();
                    // Matches ignoring case, the first match wins, and entries that are not
                    // objects are passed over.
                    if (devID.equalsIgnoreCase(deviceID))
                    {
                        JSONObject devObject = devicesList.optJSONObject(devID);
                        if (devObject != null)
                        {
                            return new ShellyDevice(devObject);
                        }
                    }
                }
            }

            // Miss path: a dummy device with the requested ID and category and a channel taken
            // from the ID; callers test isDummy() or the category.
            JSONObject json = new JSONObject();
            JsonHelper.addToJson(json, "id", deviceID);
            JsonHelper.addToJson(json, "category", category);
            ShellyDevice shellyDevice = new ShellyDevice(json);
            shellyDevice.setChannel(shellyDevice.getChannelFromID());
            shellyDevice.setDummy(true);

            return shellyDevice;
        }

        public synchronized static ShellyRoom getSavedRoom(int roomID)
        {
            return getSavedRoom(roomID, Utils.getUsername());
        }

        public synchronized static ShellyRoom getSavedRoom(int roomID, String username)
        {
            JSONObject rooms = getJSONObject("rooms", username);

            return new ShellyRoom(rooms.optJSONObject(String.valueOf(roomID)));
        }

        /**
         * Returns the room from the first user, in key order, whose copy is not a dummy; otherwise
         * the last room built, or a room built from null when there are no users.
         */
        public synchronized static ShellyRoom getSavedRoomFromAnyUser(int roomID)
        {
            Iterator<String> iterator = fullSettings.keys();
            ShellyRoom shellyRoom = new ShellyRoom(null);
            while (iterator.hasNext())
            {
                String username = iterator.next();
                shellyRoom = getSavedRoom(roomID, username);
                if (!shellyRoom.isDummy())
                {
                    return shellyRoom;
                }
            }

            return shellyRoom;
        }

        /**
         * Reads from the current user; with no user logged in, scenes is empty and ShellyScene
         * gets null.
         */
        public synchronized static ShellyScene getSavedScene(String sceneID)
        {
            JSONObject scenes = getJSONObject("scenes");

            return new ShellyScene(scenes.optJSONObject(sceneID));
        }

        public synchronized static ShellyScene getSavedScene(String sceneID, String username)
        {
            JSONObject scenes = getJSONObject("scenes", username);

            return new ShellyScene(scenes.optJSONObject(sceneID));
        }

        /**
         * Same first-non-dummy search over users as getSavedRoomFromAnyUser.
         */
        public synchronized static ShellyScene getSavedSceneFromAnyUser(String sceneID)
        {
            Iterator<String> iterator = fullSettings.keys();
            ShellyScene shellyScene = new ShellyScene(null);
            while (iterator.hasNext())
            {
                String username = iterator.next();
                shellyScene = getSavedScene(sceneID, username);
                if (!shellyScene.isDummy())
                {
                    return shellyScene;
                }
            }

            return shellyScene;
        }

        /**
         * Removes the keys from the current user's object and then saves once for all of them.
         */
        public synchronized static void remove(String[] prefKeyNames)
        {
            JSONObject p = getUserSettings();
            for (String key : prefKeyNames)
            {
                p.remove(key);
            }

            JsonHelper.addToJson(fullSettings, Utils.getUsername(), p);
            save();
        }

        /**
         * Drops every setting of that user from the file on the next save.
         */
        public synchronized static void removeUser(String username)
        {
            fullSettings.remove(username);
            save();
        }

        /**
         * Matches "room_id" by exact text, like the default-preferences version.
         */
        public synchronized static List<ShellyDevice> getDevicesInRoom(String roomID)
        {
            JSONObject deviceList = getJSONObject("deviceList");
            List<ShellyDevice> devicesInRoom = new ArrayList<>();

            Iterator<String> iterator = deviceList.keys();
            while (iterator.hasNext())
            {
                String id = iterator.next();
                JSONObject deviceData = deviceList.optJSONObject(id);
                if (deviceData != null)
                {
                    if (deviceData.optString("room_id").equals(roomID))
                    {
                        devicesInRoom.add(new ShellyDevice(deviceData));
                    }
                }
            }

            return devicesInRoom;
        }

        /**
         * Reads the current user's devSendToWear object, which migrate fills from the shared
         * {username: {...}} structure.
         */
        public synchronized static List<String> getDeviceIDsSentToWearable(String wearableID)
        {
            JSONObject wearableObj = getJSONObject("devSendToWear");
            JSONArray devices = wearableObj.optJSONArray(wearableID);

            List<String> devicesList = new ArrayList<>();
            if (devices != null)
            {
                for (int i = 0; i < devices.length(); i++)
                {
                    devicesList.add(devices.optString(i));
                }
            }

            return devicesList;
        }

        /**
         * Room keys that do not parse as ints are skipped one by one, so a bad key does not stop
         * the rest, unlike getIndexedCollection.
         */
        public synchronized static Map<Integer, ShellyRoom> getSavedRooms()
        {
            Map<Integer, ShellyRoom> roomsList = new HashMap<>();

            JSONObject rooms = getJSONObject("rooms");
            Iterator<String> iterator = rooms.keys();
            while (iterator.hasNext())
            {
                String sRoomID = iterator.next();
                ShellyRoom shellyRoom = new ShellyRoom(rooms.optJSONObject(sRoomID));

                try
                {
                    roomsList.put(Integer.parseInt(sRoomID), shellyRoom);
                }
                catch (Exception ignored)
                {
                }
            }

            return roomsList;
        }

        /**
         * Returns "address|token" for the first user whose deviceList holds the device, or "|"
         * when no user has it.
         */
        public synchronized static String getDeviceServerAddressAndToken(String deviceID)
        {
            fullSettings.keys();
            ShellyDevice shellyDevice = getDeviceFromDeviceListAnyUser(deviceID, "DMM_Y");

            // A device found with any user keeps its real category instead of the placeholder one
            if (!shellyDevice.getCategory().equals("DMM_Y"))
            {
                // The token always comes from the owner found by the search, not from the current
                // user.
                JSONObject userSettings = getUserSettings(shellyDevice.getOwner());

                // A device with no server of its own falls back to the owner's "userApiUrl" value.
                if (shellyDevice != null && !shellyDevice.isDummy() && shellyDevice.getServer().isEmpty())
                {
                    return userSettings.optString("userApiUrl") + "|" + userSettings.optString("authToken");
                }

                return shellyDevice.getServerAddress() + "|" + userSettings.optString("authToken");
            }

            Utils.logData("Device found: " + shellyDevice);
            Utils.logData("DEVICE " + deviceID + " NOT FOUND IN ANY USER!!?");

            // Both parts are empty, so splitting on "|" still gives an address and a token, both
            // blank.
            return "|";
        }
    }
}
