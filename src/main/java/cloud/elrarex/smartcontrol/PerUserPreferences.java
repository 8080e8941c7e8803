package cloud.elrarex.smartcontrol;

import android.content.Context;

import androidx.preference.PreferenceManager;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.applibrary.helpers.JsonHelper;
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

/**
 * PerUserPreferences class stores preferences per user
 *
 */
public class PerUserPreferences extends FilePreferencesHelper {

    /**
     * Migrate preferences from default shared preferences to user preferences
     * @param context Context
     */
    synchronized public static void migrate(final Context context) {
        // Keys in this list, and any key starting with WIDGET_, are never copied into per-user
        // settings and stay in default shared preferences.
        List<String> skip = new ArrayList<String>() {
            {
                add ("lastWiFiPass");
                add ("lastWiFiName");
                add ("lastKnownWiFiSSid");
                add ("fbToken");
                add ("notificationUUID");
                add ("update_timestamp");
                add ("username");
                add ("preferencesVersion");
                add ("ips");
                add ("netScanBlacklist");
                add ("ips");
                add ("netScanBlacklist");
            }
        };
        JSONObject prefs = getUserSettings();

        Map<String, ?> defPrefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (String key : defPrefs.keySet()) {
            if (!skip.contains(key) && !key.startsWith("WIDGET_")) {
                Object val = defPrefs.get(key);
                Utils.logData("--MIGRATE_PREFERENCES_PROCESSING[" + key + "] " + val);
                if ("devSendToWear".equals(key)) {
                    Utils.logData("--MIGRATE_PREFERENCES_WEARABLE_DEVICES");
                    // each user gets its own set of wearable devices
                    JSONObject users = JsonHelper.stringToJsonObject(val.toString());
                    // devSendToWear is stored as a JSON string whose keys are user ids. The
                    // current user's entry goes into prefs. Other users' entries are written
                    // straight into fullSettings, because prefs only reaches fullSettings under
                    // the current username.
                    Iterator<String> it = users.keys();
                    while (it.hasNext()) {
                        String userId = it.next();
                        JSONObject wearableDevices = users.optJSONObject(userId);
                        JSONObject userSettings = JsonHelper.nonNull(PerUserPreferences.fullSettings.optJSONObject(userId));
                        Utils.logData("--MIGRATE_PREFERENCES_WEARABLE_USER[" + userId + "]" + wearableDevices);
                        JsonHelper.addToJson(userSettings, key, wearableDevices);
                        if (userId.equals(Utils.getUsername())) {
                            JsonHelper.addToJson(prefs, key, wearableDevices);
                        } else {
                            JsonHelper.addToJson(PerUserPreferences.fullSettings, userId, userSettings);
                        }
                    }
                } else {
                    if (val instanceof String) {
                        String s = val.toString();
                        // Strings that start with '{' or '[' are stored as parsed JSON so later
                        // getJSONObject reads see objects or arrays. Any other string is stored
                        // unchanged.
                        if (s.startsWith("{")) {
                            val = JsonHelper.stringToJsonObject(s);
                        }
                        if (s.startsWith("[")) {
                            val = JsonHelper.stringToJsonArray(s);
                        }
                    }
                    JsonHelper.addToJson(prefs, key, val);
                    // Only keys copied in this branch are removed from default preferences.
                    // Skipped keys, WIDGET_ keys and devSendToWear stay there.
                    DefaultPreferences.remove(context, key);
                }
            } else {
                Utils.logData("--MIGRATE_PREFERENCES_SKIPPING[" + key + "]");
            }
        }
        JsonHelper.addToJson(PerUserPreferences.fullSettings, Utils.getUsername(), prefs);
        Utils.logData("--MIGRATE_PREFERENCES_SAVED[" + Utils.getUsername() + "]");

        // preferencesVersion is 1 from here on. It is in the skip list, so a later run never
        // copies it into user settings.
        DefaultPreferences.put(context, "preferencesVersion", Constants.PREFERENCES_VERSION);
        PerUserPreferences.save();
    }

    /**
     * Clear previously saved devices and save empty device list
     */
    synchronized public static void clearSavedDevices() {
        if (!Utils.hasUsername()) return;
        JSONObject prefs = getUserSettings();
        // Only deviceList is emptied; devicesWithStatus keeps its entries.
        JsonHelper.addToJson(prefs, "deviceList", new JSONObject());
        JsonHelper.addToJson(PerUserPreferences.fullSettings, Utils.getUsername(), prefs);
        save();
    }

    /**
     * Update device status and settings with a newly acquired one. Status and settings  will be saved as part of the ShellyDevice
     * @param device ShellyDevice; if there is an existing device in saved devices, it's status and settings will be checked if one exists.
     * If one exists, and if new status/settings is missing, it will be copied into the newly saved device
     * @param username String; in which users scope to save the device
     * @param localBroadcast boolean; not used here
     * @param deviceLanIpOverride boolean; should the IP address of the provided device override the saved IP address
     */
    synchronized public static void updateDeviceWithStatusAndSettings(ShellyDevice device, String username, boolean deviceLanIpOverride, boolean localBroadcast) {
        // A null username falls back to the current user. Nothing is saved when there is no
        // current user either.
        if (username == null && !Utils.hasUsername()) return;
        if (username == null) username = Utils.getUsername();
        JSONObject devices = getJSONObject("devicesWithStatus", username);
        JSONObject saved = devices.optJSONObject(device.getId());
        if (saved != null) {
            // Without the override flag the saved IP wins, and the incoming device is changed to
            // carry it.
            if (!deviceLanIpOverride) {
                String curLanIP = saved.optString("ip");
                if (!curLanIP.equals(device.getLocalIp())) {
                    device.setLocalIp(saved.optString("ip"));
                }
            }
            JSONObject savedStatus = saved.optJSONObject("status");
            JSONObject savedSettings = saved.optJSONObject("settings");
            // A saved status is restored only when the incoming one is empty. A non-empty new
            // status replaces the saved one whole, with no merging.
            if (device.getStatus().length()==0) {
                if ((savedStatus != null) && (savedStatus.length()>0)) {
                    device.setStatus(savedStatus);
                }
            }
            if (device.getSettings().length()==0) {
                if ((savedSettings != null) && (savedSettings.length() > 0)) {
                    device.setSettings(savedSettings);
                }
            }
        }
        // The device is written after the restore step, so the stored copy keeps the last
        // non-empty status and settings.
        JsonHelper.addToJson(devices, device.getId(), device.toJson());
        JSONObject prefs = getUserSettings(username);
        JsonHelper.addToJson(prefs, "devicesWithStatus", devices);
        // Every writer follows the same order: read the user's settings, change them, put them
        // back under the username in fullSettings, then save. Skipping the put-back would lose the
        // change when fullSettings is saved.
        JsonHelper.addToJson(fullSettings, username, prefs);
        save();
    }

    /**
     * Updates the alarms and scenes in the current user's saved scenes
     * @param alarmsAndScenes HashMap of alarms and scenes
     */
    synchronized public static void updateAlarmsAndScenes(HashMap<String, JSONObject> alarmsAndScenes) {
        if (!Utils.hasUsername()) return;
        JSONObject prefs = getUserSettings();
        JSONObject scenesJson = prefs.optJSONObject("scenes");
        if (scenesJson == null) scenesJson = new JSONObject();
        // This merges into the stored scenes: given ids are replaced, and scenes not in the map
        // are kept.
        for (Map.Entry<String,JSONObject> devPair : alarmsAndScenes.entrySet()) {
            //overwrite existing values
            JsonHelper.addToJson(scenesJson, devPair.getKey(), devPair.getValue());
        }
        JsonHelper.addToJson(prefs, "scenes", scenesJson);
        JsonHelper.addToJson(fullSettings, Utils.getUsername(), prefs);
        save();
    }

    /* From Device List */

    /**
     * Get all devices from deviceList in user's preferences
     * @return JSONObject containing all devices from deviceList in user's preferences
     */
    synchronized public static JSONObject getDevicesFromDeviceListAsJSON() {
        return getJSONObject("deviceList");
    }

    /**
     * Stores JSON devices to device list for user
     * @param deviceList JSONObject containing devices
     */
    synchronized public static void setDevicesToDeviceList(JSONObject deviceList) {
        JSONObject prefs = getUserSettings();
        JsonHelper.addToJson(prefs, "deviceList", deviceList);
        JsonHelper.addToJson(fullSettings, Utils.getUsername(), prefs);
        save();
    }

    /**
     * Converts devices in user's preferences to Map of ShellyDevices
     * @return Map of ShellyDevices containing all devices from deviceList in user's preferences
     */
    synchronized public static Map<String, ShellyDevice> getDevicesFromDeviceList() {
        Map<String, ShellyDevice> ret = new HashMap<>();
        if (!Utils.hasUsername()) return ret;
        JSONObject devices = getJSONObject("deviceList");
        Iterator<String> it = devices.keys();
        while (it.hasNext()) {
            String id = it.next();
            // The lookup and the map both use the key as stored.
            JSONObject json = devices.optJSONObject(id);
            if (json == null) continue;
            ret.put(id, new ShellyDevice(json));
        }
        return ret;
    }

    /* From Saved Devices */

    /**
     * Retrieves a device with status from any user, provided that its category is not DUMMY-Y
     * @param deviceIdOrName String; device ID or name
     * @return ShellyDevice if found, null if not found
     */
    synchronized public static ShellyDevice getDeviceWithStatusAnyUser(String deviceIdOrName) {
        // DUMMY-Y acts as a marker category. A device that no user has comes back as a placeholder
        // with that category, which is turned into null here.
        ShellyDevice ret = getDeviceWithStatusAnyUser(deviceIdOrName, "DUMMY-Y");
        if (ret.getCategory().equals("DUMMY-Y")) {
            return null;
        }
        return ret;
    }

    /**
     * Retrieves a device with status from any user, provided that its category matches provided one
     * @param deviceIdOrName String; device ID or name to look
     * @param category String; category to look for a device
     * @return ShellyDevice with matching device name/id and providedcategory if found, ShellyDevice that has device name/id and same category passed in as param otherwise
     */
    synchronized public static ShellyDevice getDeviceWithStatusAnyUser(String deviceIdOrName, String category) {
        Iterator<String> users = fullSettings.keys();
        // This placeholder is returned only when fullSettings has no users. Otherwise the result
        // is the dummy from the last user checked, which still carries the passed category.
        ShellyDevice ret = new ShellyDevice(null);
        ret.setId(deviceIdOrName);
        ret.setCategory(category);
        while (users.hasNext()) {
            String user = users.next();
            // Users are checked in fullSettings key order, and the first user with a real
            // (non-dummy) device wins and becomes its owner.
            ret = getSavedDevice(deviceIdOrName, category, user, true);
            if (!ret.isDummy()) {
                ret.setOwner(user);
                return ret;
            }
        }
        return ret;
    }

    /**
     * Retrieves a device from deviceList from any user, provided that its category is not DUMMY-Y
     * @param deviceIdOrName String; device ID or name to look for
     * @return ShellyDevice if found, null if not found
     */
    synchronized public static ShellyDevice getDeviceFromDeviceListAnyUser(String deviceIdOrName) {
        ShellyDevice ret = getDeviceFromDeviceListAnyUser(deviceIdOrName, "DUMMY-Y");
        if (ret.getCategory().equals("DUMMY-Y")) {
            return null;
        }
        return ret;
    }

    /**
     * Retrieves a device from deviceList from any user, provided that its category matches provided one
     * @param deviceIdOrName String; device ID or name to look for
     * @param category String; category to look for a device
     * @return ShellyDevice with matching device name/id and providedcategory if found, ShellyDevice that has device name/id and same category passed in as param otherwise
     */
    synchronized public static ShellyDevice getDeviceFromDeviceListAnyUser(String deviceIdOrName, String category) {
        Iterator<String> users = fullSettings.keys();
        ShellyDevice ret = new ShellyDevice(null);
        ret.setId(deviceIdOrName);
        ret.setCategory(category);
        while (users.hasNext()) {
            String user = users.next();
            ret = getSavedDevice(deviceIdOrName, category, user, false);
            if (!ret.isDummy()) {
                ret.setOwner(user);
                return ret;
            }
        }
        return ret;
    }

    /**
     * Retrieves a device from device list for current user, provided that it's category is not DUMMY-Y
     * @param deviceIdOrName String; ID or name of device to look for
     * @return ShellyDevice if found, null if not found
     */
    synchronized public static ShellyDevice getDeviceFromDeviceList(String deviceIdOrName) {
        ShellyDevice ret = getDeviceFromDeviceList(deviceIdOrName, "DUMMY-Y");
        if (ret.getCategory().equals("DUMMY-Y")) {
            return null;
        }
        return ret;
    }

    /**
     * Retrieves a device from device list for current user, provided that it's category matches category param
     * @param deviceIdOrName String; ID or name of device to look for
     * @param category String; category to look for a device
     * @return ShellyDevice from the current user's device list if available,
     *              ShellyDevice that has device name/id and same category passed in as param otherwise
     */
    synchronized public static ShellyDevice getDeviceFromDeviceList(String deviceIdOrName, String category) {
        return getSavedDevice(deviceIdOrName, category, Utils.getUsername(), false);
    }

    /**
     * Shared method between three methods for getting a device from a devices list, either devicesWithStatus or deviceList
     * @param deviceIdOrName String; ID or name of device to look for
     * @param category String; category to look for a device
     * @param username String; username/owner of the devices list to look in
     * @param withStatus boolean; true - devicesWithStatus, false - deviceList
     * @return ShellyDevice owned by username with id/name matched by deviceIdOrName param and category matched by category param
     *          ShellyDevice that has device name/id set to match params and category set to match category param if not found
     */
    synchronized public static ShellyDevice getSavedDevice(String deviceIdOrName, String category, String username, boolean withStatus) {
        JSONObject devices;
        if (withStatus) {
            devices = getJSONObject("devicesWithStatus", username);
        } else {
            devices = getJSONObject("deviceList", username);
        }
        if (devices.length() > 0) {
            Iterator<String> ids = devices.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                // Only the stored key is compared, ignoring case, and the first match is returned.
                // A key whose value is not a JSON object is passed over.
                if (id.equalsIgnoreCase(deviceIdOrName)) {
                    JSONObject dev = devices.optJSONObject(id);
                    if (dev != null) {
                        return new ShellyDevice(dev);
                    }
                }
            }
        }
        JSONObject defaultPrms = new JSONObject();
        JsonHelper.addToJson(defaultPrms, "id", deviceIdOrName);
        JsonHelper.addToJson(defaultPrms, "category", category);
        ShellyDevice ret = new ShellyDevice(defaultPrms);
        // The placeholder takes its channel from the id it was given. The dummy flag is what the
        // any-user loops test to tell "not found" apart from a real device.
        ret.setChannel(ret.getChannelFromID());
        ret.setDummy(true);
        return ret;
    }

    /**
     * Retrieves saved room for current user
     * @param roomId int; Id of the room to retrieve
     * @return ShellyRoom instance
     */
    synchronized public static ShellyRoom getSavedRoom(int roomId) {
        return getSavedRoom(roomId, Utils.getUsername());
    }

    /**
     * Retrieves saved room for a specified owner
     * @param roomId int; Id of the room to retrieve
     * @param username String; Owner of the room
     * @return ShellyRoom instance
     */
    synchronized public static ShellyRoom getSavedRoom(int roomId, String username) {
        // A missing room id gives ShellyRoom(null) from optJSONObject.
        JSONObject roomJson = getJSONObject("rooms", username).optJSONObject(String.valueOf(roomId));
        return new ShellyRoom(roomJson);
    }

    /**
     * Retrieves the room with given Id from the first user that has it as a non-dummy room
     * @param roomId int; Id of the room to retrieve
     * @return ShellyRoom instance
     */
    synchronized public static ShellyRoom getSavedRoomFromAnyUser(int roomId) {
        Iterator<String> users = fullSettings.keys();
        ShellyRoom ret = new ShellyRoom(null);
        while (users.hasNext()) {
            String user = users.next();
            ret = getSavedRoom(roomId, user);
            // The first user holding a non-dummy room wins. Unlike devices and scenes, no owner is
            // set on the room.
            if (!ret.isDummy()) return ret;
        }
        return ret;
    }

    /**
     * Retrieves specified scene for current user
     * @param sceneId String; Id of the scene to retrieve
     * @return ShellyScene instance
     */
    synchronized public static ShellyScene getSavedScene(String sceneId) {
        JSONObject scenesJson = getJSONObject("scenes");
        JSONObject sceneJson = scenesJson.optJSONObject(sceneId);
        return new ShellyScene(sceneJson);
    }

    /**
     * Retrieves specified scene for specified user
     * @param sceneId String; Id of the scene to retrieve
     * @param username String; User whose scene should be retrieved
     * @return ShellyScene instance
     */
    synchronized public static ShellyScene getSavedScene(String sceneId, String username) {
        JSONObject scenesJson = getJSONObject("scenes", username);
        JSONObject sceneJson = scenesJson.optJSONObject(sceneId);
        return new ShellyScene(sceneJson);
    }

    /**
     * Retrieves specified scene from the first user that has it as a non-dummy scene, with its owner set to that user
     * @param sceneId String; Id of the scene to retrieve
     * @return ShellyScene instance
     */
    synchronized public static ShellyScene getSavedSceneFromAnyUser(String sceneId) {
        Iterator<String> users = fullSettings.keys();
        ShellyScene ret = new ShellyScene(null);
        while (users.hasNext()) {
            String user = users.next();
            ret = getSavedScene(sceneId, user);
            // The owner is set only on a found scene. When no user has it, the last dummy is
            // returned without an owner.
            if (!ret.isDummy()) {
                ret.setOwner(user);
                break;
            }
        }
        return ret;
    }

    /**
     * Retrieves all devices from saved device list that have same room id
     * @param roomId String; Id of the room to look for
     * @return List of devices in shared room id
     */
    synchronized public static List<ShellyDevice> getDevicesInRoom(String roomId) {
        JSONObject devicesJson = getJSONObject("deviceList");
        List<ShellyDevice> ret = new ArrayList<>();
        Iterator<String> idsIterator = devicesJson.keys();
        while(idsIterator.hasNext()) {
            JSONObject deviceJson = devicesJson.optJSONObject(idsIterator.next());
            if (deviceJson != null && deviceJson.optString("room_id").equals(roomId)) {
                ret.add(new ShellyDevice(deviceJson));
            }
        }
        return ret;
    }

    /**
     * Retrieves all scenes in room owned by current owner
     * @param roomId int; Id of the room to look for scenes
     * @return List&lt;ShellyScene&gt; all scenes found in same room
     */
    synchronized public static List<ShellyScene> getScenesForRoom(int roomId) {
        JSONObject scenesJson  = getJSONObject("scenes");
        List<ShellyScene> ret = new ArrayList<>();
        Iterator<String> idsIterator = scenesJson.keys();
        while(idsIterator.hasNext()) {
            JSONObject sceneJson = scenesJson.optJSONObject(idsIterator.next());
            // Entries that are not JSON objects, or have no _meta object, are never returned.
            if (sceneJson == null) continue;
            JSONObject sceneMeta = sceneJson.optJSONObject("_meta");
            if (sceneMeta == null) continue;
            // optInt yields 0 when room is missing or not a number, so roomId 0 also matches
            // scenes without a usable room.
            if (sceneMeta.optInt("room")==roomId) {
                ret.add(new ShellyScene(sceneJson));
            }
        }
        return ret;
    }

    /**
     * Retrieves IDs of devices sent to wearable for the given owner
     * @param owner String; key in the current user's devSendToWear settings
     * @return List of device IDs, empty if none
     */
    synchronized public static List<String> getDeviceIDsSentToWearable(String owner) {
        JSONObject devWear = getJSONObject("devSendToWear");
        // The owner key selects a list inside the current user's devSendToWear. A missing key or a
        // non-array value gives an empty list.
        JSONArray devSendToWearDevices = devWear.optJSONArray(owner);
        List<String> ret = new ArrayList<>();
        if (devSendToWearDevices != null) {
            for (int i=0; i<devSendToWearDevices.length(); i++) {
                ret.add(devSendToWearDevices.optString(i));
            }
        }
        return ret;
    }

    /**
     * Retrieves all saved rooms for current user
     * @return Map&lt;Integer,ShellyRoom&gt;; keys are room IDs, values are ShellyRoom instances
     */
    synchronized public static Map<Integer,ShellyRoom> getSavedRooms() {
        Map<Integer,ShellyRoom> ret = new HashMap<>();
        JSONObject rooms = getJSONObject("rooms");
        Iterator<String> roomsIterator = rooms.keys();
        while (roomsIterator.hasNext()) {
            String id = roomsIterator.next();
            ShellyRoom room = new ShellyRoom(rooms.optJSONObject(id));
            try {
                // Room keys that are not integers, such as "abc", are dropped without notice.
                ret.put(Integer.parseInt(id), room);
            } catch (Exception ignored) {}
        }
        return ret;
    }

    /**
     * Retrieves server address for device with provided Id and access token
     * @param context Context
     * @param devId String; Id of the device to find
     * @return String representation for server address and token separated by '|'
     */
    synchronized public static String getDeviceServerAddressAndToken(Context context, String devId) {
        fullSettings.keys();
        // DMM_Y marks "not found": the placeholder keeps this category, which leads to the "|"
        // result.
        ShellyDevice savedDevice = getDeviceFromDeviceListAnyUser(devId, "DMM_Y");
        if (!savedDevice.getCategory().equals("DMM_Y")) {
            JSONObject user = getUserSettings(savedDevice.getOwner());
            // The device's own server address is used when it is a dummy or has a server set.
            // Otherwise the owner's userApiUrl is used. The token always comes from the owner's
            // settings.
            if (savedDevice.isDummy() || !savedDevice.getServer().isEmpty()) {
                return savedDevice.getServerAddress() + "|" + user.optString("authToken");
            }
            return user.optString("userApiUrl") + "|" + user.optString("authToken");
        } else {
            Utils.logData("Device found: " + savedDevice);
        }
        Utils.logData("DEVICE " + devId + " NOT FOUND IN ANY USER!!?");
        // An empty address and token joined by '|' means no user has the device. Callers split on
        // '|' and get two empty parts.
        return "|";
    }

    /**
     * Retrieves server address for scene with provided Id and access token
     * @param sceneId String; Id of the scene to find
     * @return String representation for server address and token separated by '|'
     */
    synchronized public static String getSceneServerAddressAndToken(String sceneId) {
        ShellyScene savedScene = getSavedSceneFromAnyUser(sceneId);
        // The address comes from the owner's userApiUrl, never from the scene itself.
        if (!savedScene.isDummy()) {
            JSONObject user = getUserSettings(savedScene.getOwner());
            return user.optString("userApiUrl") + "|" + user.optString("authToken");
        }
        return "|";
    }
}
