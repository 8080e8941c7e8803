/*
 * Keeps the app's saved state in the default SharedPreferences, mostly as JSON text. It holds
 * per-user scene selections for auto and wear, a list of device IPs, a "deviceList" object keyed
 * by device id, rooms, widget data, a favorites string set and a net-scan blacklist. Each update
 * reads the whole stored value, changes it in memory and writes it back. Nothing coordinates two
 * updates of the same key, so concurrent writers can overwrite each other. Device lookups can
 * return a flagged placeholder device instead of nothing.
 */
package cloud.elrarex.smartcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cloud.elrarex.applibrary.SharedPreferencesHelper;
import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.shelly.ShellyRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "SameParameterValue"})
public class DefaultPreferences extends SharedPreferencesHelper {

    // Stored layout is username -> scene -> device array, e.g. user "ann", scene "home" gives
    // {"ann":{"home":[...]}}. Other users' entries are kept, and the scene's previous array is
    // replaced as a whole.
    public static void saveSentDevicesToAuto(Context context, String scene, JSONArray devices) {
        String username = getString(context, "username");
        JSONObject address = getJSONObject(context, "devSendToAuto");
        JSONObject search_devices = JsonHelper.nonNull(address.optJSONObject(username));
        JsonHelper.addToJson(search_devices, scene, devices);
        JsonHelper.addToJson(address, username, search_devices);
        put(context, "devSendToAuto", address.toString());
    }

    // Reads the same username -> scene layout. It returns an empty list when the user or scene has
    // no array, and each element comes back through optString.
    public static List<String> getItemsSentToAuto(Context context, String scene) {
        String username = getString(context, "username");
        JSONObject address = getJSONObject(context, "devSendToAuto");
        JSONObject selection = JsonHelper.nonNull(address.optJSONObject(username));
        JSONArray devices = selection.optJSONArray(scene);

        List<String> devList = new ArrayList<>();
        if (devices != null)
            for (int i = 0; i < devices.length(); i++)
                devList.add(devices.optString(i));
        return devList;
    }

    /** The watch's choice, kept per user under its node id where WearableConnector reads it (PerUserPreferences devSendToWear). */
    public static void saveSentDevicesToWearable(Context context, String scene, JSONArray devices) {
        JSONObject search_devices = PerUserPreferences.getJSONObject("devSendToWear");
        // An empty array is turned into null before storing, so an empty selection and a null one
        // reach addToJson alike.
        if (devices != null) if (devices.length() <= 0)
            devices = null;
        JsonHelper.addToJson(search_devices, scene, devices);
        PerUserPreferences.put("devSendToWear", search_devices);
    }

    @SuppressWarnings("unused")
    public static List<String> getDevicesSentToWearable(Context context, String scene) {
        // The context and this class's storage are not used; the value comes from
        // PerUserPreferences.
        return PerUserPreferences.getDeviceIDsSentToWearable(scene);
    }

    // The match is a case-sensitive startsWith, so an empty prefix removes every key. Removal goes
    // through apply(), so the disk write happens asynchronously.
    public static void removeWithPrefix(Context context, String key) {
        Map<String, ?> keys = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        List<String> deleteKeys = new ArrayList<>();

        for (String k : keys.keySet()) {
            if (k.startsWith(key)) {
                editor.remove(k);
            }
        }
        editor.apply();
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    public static JSONArray getSavedDeviceIPs(Context context) {
        try {
            // A missing or unparsable value makes the JSONArray constructor throw, and the catch
            // turns that into an empty array.
            return new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString("ips", ""));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // Replaces the whole stored list with this array.
    public static void saveDeviceIPs(Context context, JSONArray array) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("ips", array.toString()).apply();
    }

    public static void saveDeviceIP(Context context, int ip) {
        JSONArray array = getSavedDeviceIPs(context);
        boolean found = false;
        // Duplicates are found through optInt, which yields 0 for a non-numeric entry, so such an
        // entry counts as a match for ip 0.
        for (int i = 0; i < array.length(); i++) {
            int lIp = array.optInt(i);
            if (lIp == ip) {
                found = true;
                break;
            }
        }
        // Writes only when the IP is new, so repeated calls with the same value leave the list
        // unchanged.
        if (!found) {
            array.put(ip);
            saveDeviceIPs(context, array);
        }
    }

    public static void removeDeviceIP(Context context, int ip) {
        JSONArray array = getSavedDeviceIPs(context);
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            int lIp = array.optInt(i);
            // The list is rebuilt from optInt values, so a non-numeric entry is written back as 0
            // unless ip is 0, in which case it is dropped.
            if (lIp != ip) newArray.put(array.optInt(i));
        }
        saveDeviceIPs(context, newArray);
    }

    public static void clearSavedDevices(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("deviceList").apply();
    }

    public static ShellyDevice getSavedShellyDevice(Context context, String key) {
        // "DUMMY-Y" works as a sentinel: only the placeholder built for an unknown key carries it,
        // which is turned into null here.
        ShellyDevice dev = getSavedShellyDevice(context, key, "DUMMY-Y");
        if (dev.getCategory().equals("DUMMY-Y")) {
            return null;
        }
        return dev;
    }

    public static ShellyRoom getSavedRoom(Context context, int roomId) {
        return getSavedRoom(context, String.valueOf(roomId));
    }

    public static ShellyRoom getSavedRoom(Context context, String roomId) {
        // Room ids are string keys. An unknown id hands null to the ShellyRoom constructor.
        JSONObject rooms = DefaultPreferences.getCollection(context, "rooms");
        return new ShellyRoom(rooms.optJSONObject(roomId));
    }

    public static ShellyDevice getSavedShellyDevice(Context context, String key, String category) {
        try {
            JSONObject deviceList = DefaultPreferences.getJSONObject(context, "deviceList");
            if (deviceList.length() > 0) {
                Iterator<String> iterator = deviceList.keys();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    // The key comparison ignores case and the first matching key whose value is an
                    // object wins. A match holding a non-object value is skipped and the search
                    // goes on.
                    if (id.equalsIgnoreCase(key)) {
                        JSONObject devJSON = deviceList.optJSONObject(id);
                        if (devJSON != null) {
                            return new ShellyDevice(devJSON);
                        }
                    }
                }
            }
            // The placeholder uses the requested key as its id. Its channel comes from
            // getChannelFromID, and it is flagged as a dummy so callers can tell it from a stored
            // device.
            JSONObject devObject = new JSONObject();
            devObject.put("id", key);
            devObject.put("category", category);
            ShellyDevice shellyDevice = new ShellyDevice(devObject);
            shellyDevice.setChannel(shellyDevice.getChannelFromID());
            shellyDevice.setDummy(true);
            return shellyDevice;
        } catch (Exception e) {
        }
        // Reached only when building either device threw.
        return new ShellyDevice();
    }


    public static void updateShellyDevice(Context context, ShellyDevice dev, boolean ignoreIP) {
        // Devices with an empty name are never stored.
        if (dev.getName().isEmpty()) {
            return;
        }
        try {
            JSONObject deviceList = DefaultPreferences.getJSONObject(context, "deviceList");
            JSONObject d = deviceList.optJSONObject(dev.getId());
            if (d != null) {
                if (!ignoreIP)
                    if (!d.optString("ip").equals(dev.getLocalIp())) dev.setLocalIp(d.optString("ip"));
                JSONObject status = d.optJSONObject("status");
                // A stored non-empty status is copied only when dev has none, so a fresh status on
                // dev is never replaced by an older one.
                if (dev.getStatus().length() == 0 && status != null)
                    if (status.length() > 0) {
                        dev.setStatus(status);
                    }
            }
            // The entry is then overwritten with dev's full JSON, so any stored field that toJson
            // does not emit is lost.
            deviceList.put(dev.getId(), dev.toJson());
            DefaultPreferences.put(context, "deviceList", deviceList.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void removeShellyDevice(Context context, String id) {
        JSONObject deviceList = DefaultPreferences.getJSONObject(context, "deviceList");
        // The id must match exactly, unlike the case-insensitive lookup above.
        deviceList.remove(id);
        DefaultPreferences.put(context, "deviceList", deviceList.toString());
    }

    public static Map<String, ShellyDevice> getSavedShellyDevices(Context context) {
        Map<String, ShellyDevice> devices = new HashMap<>();
        try {
            JSONObject deviceList = DefaultPreferences.getJSONObject(context, "deviceList");
            Iterator<String> iterator = deviceList.keys();
            while (iterator.hasNext()) {
                String id = iterator.next();
                JSONObject devJSON = deviceList.optJSONObject(id);
                // Entries whose value is not an object are skipped. An exception ends the loop and
                // returns the devices gathered so far.
                if (devJSON != null)
                    devices.put(id, new ShellyDevice(devJSON));
            }
        } catch (Exception e) {
        }
        return devices;
    }

    public static JSONObject getDeviceWidgetLastData(Context context, int widgetId) {
        try {
            // The key is built from the widget id, e.g. widget 7 reads "WIDGET_7_LAST_DATA".
            // Missing or unparsable data gives an empty object.
            return new JSONObject(getString(context, "WIDGET_" + widgetId + "_LAST_DATA", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    public static Map<Integer, ShellyRoom> getIndexedCollection(Context context, String index) {
        Map<Integer, ShellyRoom> collection = new HashMap<>();
        try {
            JSONObject jObject = new JSONObject(getString(context, index, "{}"));
            Iterator<String> iterator = jObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A non-numeric key throws here and ends the whole loop, returning only the rooms
                // read before it. Keys 0 and below are skipped.
                int dbIndex = Integer.parseInt(key);
                if (dbIndex > 0) {
                    JSONObject devJSON = jObject.optJSONObject(key);
                    if (devJSON != null) {
                        collection.put(dbIndex, new ShellyRoom(devJSON));
                    }
                }
            }
        } catch (Exception e) {
        }
        return collection;
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    public static JSONObject getCollection(Context context, String index) {
        JSONObject collection = new JSONObject();
        try {
            JSONObject jObject = DefaultPreferences.getJSONObject(context, index);
            Iterator<String> iterator = jObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optJSONObject gives null for a value that is not an object, and putting null
                // drops the key, so only object entries are copied.
                collection.put(key, jObject.optJSONObject(key));
            }
        } catch (Exception e) {
        }
        return collection;
    }

    public static JSONObject getCollectionByRoom(Context context, String collection) {
        JSONObject returnJSON = new JSONObject();
        try {
            JSONObject deviceList = DefaultPreferences.getJSONObject(context, collection);
            JSONObject rooms = DefaultPreferences.getJSONObject(context, "rooms");
            // Adds a "-1" bucket to the local copy only, for devices without a real room. The
            // stored rooms are not changed.
            rooms.put("-1", new JSONObject());

            Iterator<String> iterator = rooms.keys();
            while (iterator.hasNext()) {
                returnJSON.put(iterator.next(), new JSONObject());
            }
            Iterator<String> itr = deviceList.keys();
            String id, rid;
            JSONObject deviceObject, roomDevices;
            // Each device lands in the bucket named by its room_id string. Devices whose room_id
            // names no bucket are left out. For example, with rooms {"3":{}}, devices with room_id
            // "3", "-1" and "9" give {"3":{A},"-1":{B}}.
            while (itr.hasNext()) {
                id = itr.next();
                deviceObject = deviceList.optJSONObject(id);
                if (deviceObject != null) {
                    rid = deviceObject.optString("room_id");
                    if (returnJSON.has(rid)) {
                        roomDevices = returnJSON.optJSONObject(rid);
                        if (roomDevices != null)
                            roomDevices.put(id, deviceList.optJSONObject(id));
                    }
                }
            }
        } catch (Exception e) {
            Utils.logData("Error parsing JSON!!: " + e.getMessage());
            e.printStackTrace();
        }
        return returnJSON;
    }

    public static List<ShellyDevice> getDevicesInRoom(Context context, String room) {
        JSONObject deviceList = DefaultPreferences.getCollection(context, "deviceList");
        List<ShellyDevice> devices = new ArrayList<>();
        Iterator<String> iterator = deviceList.keys();
        JSONObject device;
        while (iterator.hasNext()) {
            device = deviceList.optJSONObject(iterator.next());
            // A non-object entry becomes an empty object and is compared like the rest.
            device = JsonHelper.nonNull(device);
            // The room match is an exact string comparison against each device's room_id.
            if (device.optString("room_id").equals(room)) {
                devices.add(new ShellyDevice(device));
            }
        }
        return devices;
    }

    public static boolean blacklistFromNetScan(Context context, ShellyDevice device, String reason, String broadcast) {
        // Returns true only when the IP was newly added to the blacklist for this broadcast
        // address. It returns false when the IP was already listed or saving threw.
        if (!isDeviceBlacklistedFromNetScan(context, device.getLocalIp(), broadcast)) {
            try {
                JSONObject blacklist = getNetScanBlacklist(context, broadcast);
                blacklist.put(device.getLocalIp(), reason);
                saveNetScanBlacklist(context, blacklist, broadcast);
                return true;
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    public static JSONArray getSentDeviceIDs(Context context) {

        JSONObject deviceList = DefaultPreferences.getJSONObject(context, "deviceList");
        JSONArray ids = new JSONArray();

        Iterator<String> iterator = deviceList.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keeps the part of each key before the first underscore, e.g. "abc_1" gives "abc".
            // Keys sharing that part produce repeated ids.
            ids.put(key.split("_")[0]);
        }
        return ids;
    }

    public static Set<String> getLocalFavoriteList(Context context) {
        return getStringSet(context, "localFavoriteList");
    }

    public static void clearLocalFavoriteList(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("localFavoriteList").apply();
    }

    public static void removeLocalFavoriteAddress(Context context, String address) {
        // Read-modify-write of the favorites set. Removing an address that is not present still
        // writes the set back.
        Set<String> favAddresses = getStringSet(context, "localFavoriteList");
        favAddresses.remove(address);
        put(context, "localFavoriteList", favAddresses);
    }


    public static void addLocalFavoriteAddress(Context context, String address) {
        // Adding an address already in the set leaves its contents unchanged, but the set is still
        // written back.
        Set<String> favAddresses = getStringSet(context, "localFavoriteList");
        favAddresses.add(address);
        put(context, "localFavoriteList", favAddresses);
    }


}
