/*
 * Loads a JSON device-description document and uses it to turn raw device status into typed values
 * for the app. init reads the bundled asset and keeps a downloaded copy instead only if its
 * version is strictly newer; updateTranslationData later fetches a newer copy from the server,
 * saves it and swaps it in. For each field key, findPathForThisDevice picks a JSONPath expression
 * or rule from the device's entry, the COMMON section or the by-generation tables, and caches that
 * choice per device type. _getTranslation evaluates the chosen expression against
 * ShellyDevice.toJson() through Jayway JsonPath, and the typed getters convert the result. All
 * state is static and shared, so init must run before any lookup.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.content.Context;
import android.util.Log;

import cloud.elrarex.applibrary.helpers.FileHelper;
import cloud.elrarex.applibrary.helpers.JsonHelper;
import cloud.elrarex.applibrary.volley.MyVolley;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;

import com.android.volley.Request;
import com.android.volley.Response;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; every lookup reads fields filled by setTranslationData, so calling one
 * before init fails on a null section.
 */
@SuppressWarnings("ConstantConditions")
public class DeviceDataTranslator {
    /**
     * Version of whichever document is active, bundled or downloaded; updateTranslationData
     * compares server versions against it.
     */
    private static VersionNumber versionNumber;
    /**
     * Sections cut out of the active document by setTranslationData. Each one except
     * weatherResourceValues is swapped for an empty object when missing, so lookups on them never
     * see null; weatherResourceValues can be null when the resources section has no values.
     */
    private static JSONObject translationData,
            byDeviceData,
            addOnTypes,
            weatherPaths,
            weatherResources,
            weatherResourceValues,
            commonPaths,
            avatarObjects,
            sensorReadingsResourceIdentifiers,
            booleanSensors;
    /**
     * Name of the field in a weather reading whose value selects an entry in
     * weatherResourceValues.
     */
    private static String weatherResourcesField;

    /**
     * Directory that holds the downloaded device_config.json, shared by init and
     * updateTranslationData.
     */
    public static File internalStorageDirectory;
    /**
     * Built once in init. SUPPRESS_EXCEPTIONS and DEFAULT_PATH_LEAF_TO_NULL make a missing path
     * read as null instead of throwing, and JsonOrgJsonProvider makes object and array results
     * come back as org.json JSONObject and JSONArray.
     */
    private static Configuration jsonConfiguration;

    /**
     * Device type, then field key, then the raw path entry chosen for it. A null choice is stored
     * as the marker string "isNull".
     */
    private final static Map<String, Map<String, Object>> devicePathCache = new HashMap<>();

    /**
     * The bundled asset is always parsed first, because its version is the baseline a downloaded
     * file must beat.
     */
    public static void init(Context context) {
        internalStorageDirectory = Utils.getFullFilesDirectory(context);

        // Must be set before any JSONPath read, since _doGetTranslation passes it to every parse.
        jsonConfiguration = Configuration.builder()
                .options(Option.SUPPRESS_EXCEPTIONS, Option.DEFAULT_PATH_LEAF_TO_NULL)
                .jsonProvider(new JsonOrgJsonProvider())
                .build();

        JSONObject bundledTranslationData = JsonHelper.stringToJsonObject(Utils.readAssetFile(context, "json/device_config.json"));
        versionNumber = new VersionNumber(bundledTranslationData.optString("VERSION"));

        File externalTranslationFile = new File(internalStorageDirectory, "device_config.json");

        // A downloaded copy replaces the bundled data only when its version is strictly greater;
        // an equal version keeps the bundled one.
        if (externalTranslationFile.exists()) {
            JSONObject externalTranslationData = JsonHelper.stringToJsonObject(FileHelper.readFile(externalTranslationFile));
            VersionNumber externalDataVersionNumber = new VersionNumber(externalTranslationData.optString("VERSION"));
            if (externalDataVersionNumber.isGreaterThan(versionNumber)) {
                versionNumber = externalDataVersionNumber.duplicate();
                translationData = externalTranslationData;
            } else {
                Log.e("DeviceDataTranslator", "External device_config.json version is not newer than bundled: " + externalDataVersionNumber.versionString + " vs " + versionNumber.versionString + ". Deleting..");
                // Removing a stale download means later starts go straight to the bundled asset;
                // an app update that ships newer bundled data therefore wins over an older
                // download.
                externalTranslationFile.delete();
                translationData = bundledTranslationData;
            }
        } else {
            translationData = bundledTranslationData;
        }
        // Derives all the section fields; without this call the section fields stay null even
        // though translationData is set.
        setTranslationData(translationData);
    }

    /** Where the server keeps device_config.json and its version (getVersion.php). */
    public static String configUrl = "https://config-api.example/device_files/deviceConfig/v3";

    /**
     * Two chained GETs: the version endpoint first, then the full document only if forced or
     * newer. runAfter runs after a successful save, or at once when the version is unchanged.
     */
    public static void updateTranslationData(Context context, boolean force, Runnable runAfter) {
        Utils.logData("DEVICE CONFIG UPDATE. Force: " + force + ". Current version " + getVersion());
        // The millisecond timestamp query makes every request URL distinct, so no cached response
        // is reused.
        MyVolley.sendRequest(context, Request.Method.GET, configUrl + "/getVersion.php?_=" + System.currentTimeMillis(), null, response -> {
            VersionNumber newVersionNumber = new VersionNumber(response.optString("version"));
            // force re-downloads even when the server version is equal or older.
            if (force || newVersionNumber.isGreaterThan(versionNumber)) {
                MyVolley.sendRequest(context, Request.Method.GET, configUrl + "/device_config.json?_=" + System.currentTimeMillis(), null, response1 -> {
                    Utils.logData("DEVICE CONFIG ARRIVED VERSION " + newVersionNumber.versionString);
                    try {
                        File f = new File(internalStorageDirectory, "device_config.json");
                        // The file is written pretty-printed before the data is applied, so the
                        // next init finds it; if the write reports failure, the in-memory data,
                        // version and runAfter are left untouched.
                        if (FileHelper.writeToFile(f, response1.toString(2))) {
                            setTranslationData(response1);
                            // The version is updated only after the new sections are in place, so
                            // getVersion never reports data that has not been applied.
                            versionNumber = newVersionNumber.duplicate();
                            Utils.logData("Translation data updated, " + f.length() + "b, V:" + getVersion());
                            if (runAfter != null) runAfter.run();
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }, null, false, "control".equals("wearable"));
            } else {
                Utils.logData("DEVICE CONFIG VERSION UNCHANGED: " + getVersion());
                if (runAfter != null) runAfter.run();
            }
        }, null, false, "control".equals("wearable"));
    }

    /**
     * Used both for the bundled asset and for downloaded documents; it replaces every derived
     * section at once.
     */
    private static void setTranslationData(JSONObject bundledTranslationData)
    {
        DeviceDataTranslator.translationData = bundledTranslationData;
        byDeviceData = JsonHelper.nonNull(DeviceDataTranslator.translationData.optJSONObject("devices"));
        sensorReadingsResourceIdentifiers = JsonHelper.nonNull(DeviceDataTranslator.translationData.optJSONObject("sensorReadingsResourceIdentifiers"));
        addOnTypes = JsonHelper.nonNull(DeviceDataTranslator.translationData.optJSONObject("addOns"));
        commonPaths = JsonHelper.nonNull(DeviceDataTranslator.translationData.optJSONObject("COMMON"));
        avatarObjects = JsonHelper.nonNull(DeviceDataTranslator.translationData.optJSONObject("avatarColours"));
        weatherPaths = JsonHelper.nonNull(DeviceDataTranslator.translationData.optJSONObject("weatherConditions"));
        // Nested inside weatherConditions, so weatherResourcesField and weatherResourceValues come
        // from weatherConditions.resources.
        weatherResources = JsonHelper.nonNull(weatherPaths.optJSONObject("resources"));
        weatherResourcesField = weatherResources.optString("field");
        weatherResourceValues = weatherResources.optJSONObject("values");
        JSONArray booleanSensorKeys = JsonHelper.nonNullJsonArray(DeviceDataTranslator.translationData.optJSONArray("booleanSensors"));
        // Turns the name list into a lookup object. For example, ["a","b"] becomes
        // {"a":true,"b":true}, so isBooleanSensor is a single key test.
        booleanSensors = new JSONObject();
        for (int i = 0; i < booleanSensorKeys.length(); i++) JsonHelper.addToJson(booleanSensors, booleanSensorKeys.optString(i), true);
    }

    /**
     * Unknown colours give an empty object rather than null.
     */
    public static JSONObject getAvatarObject(String colour) {
        return JsonHelper.nonNull(avatarObjects.optJSONObject(colour));
    }

    public static JSONObject getWeatherResources() {
        return weatherResources;
    }

    /**
     * Names absent from the booleanSensors list give false.
     */
    public static boolean isBooleanSensor(String state) {
        return booleanSensors.optBoolean(state);
    }

    /**
     * Reports an empty map right away, on the caller's thread.
     */
    public static void obtainPredefinedImagesInNeedOfDownloading(Context context, Response.Listener<Map<String, String>> success) {
        Map<String, String> output = new HashMap<>();
        success.onResponse(output);
    }

    public static JSONObject getTranslationData() {
        return translationData;
    }

    /**
     * Reports "N/A" before init has set a version.
     */
    public static String getVersion() {
        return versionNumber != null ? versionNumber.versionString : "N/A";
    }

    /**
     * A key counts as present when the device entry (with its include merged) holds it with a
     * value that is neither JSON null nor the string "isNull". Otherwise key + "_by_mode" is tried
     * the same way. For example, with "k" missing and "k_by_mode" set to an object, the result is
     * true. Keys already ending in "_by_mode" get no second lookup.
     */
    public static boolean containsKey(ShellyDevice sd, String key) {
        JSONObject dataObject = getTranslationObjectForDevice(sd.getType());

        boolean ret = dataObject != null && dataObject.has(key) && JSONObject.NULL != dataObject.opt(key) && (!dataObject.optString(key).equals("isNull") || dataObject.optBoolean(key));
        if (!ret && !key.endsWith("_by_mode"))
            ret = dataObject != null && dataObject.has(key + "_by_mode") && JSONObject.NULL != dataObject.opt(key + "_by_mode") && (!dataObject.optString(key + "_by_mode").equals("isNull") || dataObject.optBoolean(key + "_by_mode"));
        return ret;
    }

    /**
     * Returns null for an unknown alias.
     */
    public static JSONObject getSensorReadingsResourceIdentifiers(String sensorAlias) {
        return sensorReadingsResourceIdentifiers.optJSONObject(sensorAlias);
    }

    /**
     * Returns the raw path or rule chosen for the key, not the value it resolves to on the device.
     */
    public static Object getDataFromKey(ShellyDevice sd, String key) {
        return findPathForThisDevice(sd, key);
    }

    // Paths are cached per device type, so the translation data is not searched again and again
    // for the same field
    private static Object getPathFromCache(ShellyDevice sd, String key) {
        // Returns either the stored path or the "isNull" marker. A missing type or key gives null.
        Map<String, Object> paths = devicePathCache.get(sd.getType());
        return paths == null ? null : paths.get(key);
    }

    /**
     * Turns on verbose tracing of every lookup through Utils.logData.
     */
    public static boolean insaneLog = false;

    /**
     * The inner map is put back on every save, which also registers a newly created map for a type
     * seen for the first time.
     */
    private static void savePathToCache(ShellyDevice sd, String key, Object path) {
        if (insaneLog) Utils.logData("Saving path " + path + " for field " + key + " in device " + sd.getType());
        if (path == null) path = "isNull";
        Map<String, Object> paths = devicePathCache.get(sd.getType());

        if (paths == null) {
            paths = new HashMap<>();
        }

        paths.put(key, path);
        devicePathCache.put(sd.getType(), paths);
    }

    /**
     * Evaluates the path against the device type's translation entry, with its include merged, not
     * against the device's live status.
     */
    public static Object getPathFromPath(ShellyDevice sd, String path) {
        return getPathFromPath(sd.getType(), path);
    }

    public static Object getPathFromPath(String deviceType, String path) {
        JSONObject obj = getTranslationObjectForDevice(deviceType);
        return obj != null ? extractDataFromJson(obj.toString(), path) : null;
    }

    /**
     * Reads COMMON.byGeneration[generation][key] directly, without JSONPath; a missing generation
     * or key gives null.
     */
    public static Object getPathByGeneration(String generation, String key) {
        JSONObject generations = JsonHelper.nonNull(commonPaths.optJSONObject("byGeneration"));
        JSONObject generationObject = generations.optJSONObject(generation);
        return generationObject != null ? generationObject.opt(key) : null;
    }

    /**
     * Search order: cache, the device's own entry (include merged), a top-level key in COMMON,
     * then COMMON.byGeneration. The first non-null hit wins and is cached.
     */
    private static Object findPathForThisDevice(ShellyDevice sd, String key) {
        Object path = getPathFromCache(sd, key);

        // A cached "isNull" counts as a miss, so keys that found nothing are searched again on
        // every call.
        if (path != null && !"isNull".equals(path)) {
            if (insaneLog)
                Utils.logData(sd.getShortDescription() + ": field " + key + " fetched from cache!!");
            return path;
        }

        JSONObject obj = getTranslationObjectForDevice(sd.getType());

        // has() is true even for a JSON null or "isNull" value; such a value is taken as the path
        // and later treated as no value.
        if (obj != null && obj.has(key)) {
            path = obj.opt(key);
            if (insaneLog)
                Utils.logData(sd.getShortDescription() + ": field " + key + " found in device's own object: " + path);
        } else {
            // Let's try and find this in COMMON first
            if (commonPaths.has(key)) {
                // Bracket notation lets keys containing dots or spaces be read as a single
                // property name.
                path = _doGetTranslation(commonPaths.toString(), "$['" + key + "']");
            } else {
                // We don't have a key in *THIS* device, and we don't have one in COMMON.
                // Let's try generational
                String[] paths = new String[2];
                // The category-specific entry is tried before the generation-wide one. For
                // generation "2", category "c" and key "k", $['byGeneration']['2']['c']['k'] comes
                // first, then $['byGeneration']['2']['k'].
                paths[0] = "$['byGeneration']['" + sd.getGeneration() + "']['" + sd.getCategory() + "']['" + key + "']";

                paths[1] = "$['byGeneration']['" + sd.getGeneration() + "']['" + key + "']";

                for (String possiblePath : paths) {
                    try {
                        path = _doGetTranslation(commonPaths.toString(), possiblePath);
                        // A missing step yields null because of the configured options, so the
                        // loop moves on to the broader path.
                        if (path != null) {
                            if (insaneLog)
                                Utils.logData(sd.getShortDescription() + ": field " + key + " found by searching COMMON path " + possiblePath + "!");
                            break;
                        }
                    } catch (Exception ex) {
                        // Ignore, you can't guarantee that something will exist in the list :)
                    }
                }

                if (insaneLog)
                    Utils.logData(sd.getShortDescription() + ": Did not find " + key + " in COMMON while searching by paths " + Arrays.toString(paths));
            }
        }

        // Saved even when null, which stores the "isNull" marker for this type and key.
        savePathToCache(sd, key, path);
        return path;
    }

    /**
     * All overloads serialise their input to text and parse it again, so each call works on a
     * snapshot and never changes the caller's object.
     */
    public static Object extractDataFromJson(String json, String path) {
        return _doGetTranslation(json, path);
    }

    public static Object extractDataFromJson(JSONObject json, String path) {
        return _doGetTranslation(json.toString(), path);
    }

    @SuppressWarnings("SameParameterValue")
    public static int extractDataFromJson(JSONObject json, String path, int defaultValue) {
        Object result = _doGetTranslation(json.toString(), path);
        return result instanceof Number ? ((Number) result).intValue() : defaultValue;
    }

    public static Object extractDataFromJson(JSONArray json, String path) {
        return _doGetTranslation(json.toString(), path);
    }

    /**
     * Parses the text on every call. Any exception, such as a malformed path or invalid JSON,
     * gives null, so callers cannot tell an error from a missing value.
     */
    private static Object _doGetTranslation(String json, String path) {
        if (insaneLog)
            Utils.logData("Searching for a " + path + " in a " + json.length() + "-byte long string");
        try {
            DocumentContext ctx = JsonPath.parse(json, jsonConfiguration);
            return ctx.read(path);
        } catch (Exception ex1) {
            return null;
        }
    }

    /**
     * Resolves a field key to a value from the device's own status. A "_by_mode" entry for the
     * device's current mode takes precedence over the plain path found by findPathForThisDevice.
     * Any exception gives null.
     */
    private static Object _getTranslation(ShellyDevice sd, String key) {
        if (insaneLog)
            Utils.logData("Searching for " + key + " in device " + sd.getName() + " (" + sd.getId() + ":" + sd.getType() + ":" + sd.getMode() + ")");
        Object path = findPathForThisDevice(sd, key);

        // The status is captured once, so every sub-path in one call reads the same snapshot.
        JSONObject deviceStatusObject = sd.toJson();
        try {
            // So, we have a path either from local, or common, or by generation! We're good to go.
            Object pathObject = JsonHelper.nonNull(getTranslationObjectForDevice(sd.getType())).opt(key + "_by_mode");
            if ((pathObject instanceof JSONObject) && ((JSONObject) pathObject).has(sd.getMode())) {
                JSONArray result = new JSONArray();
                pathObject = ((JSONObject) pathObject).opt(sd.getMode());
                if (pathObject != null) {
                    // Each string in the mode's array is evaluated as a path, and the results keep
                    // the array's order.
                    if (pathObject instanceof JSONArray) {
                        // This is an array, and we're dealing with arrays
                        JSONArray arr = new JSONArray();
                        for (int i = 0; i < ((JSONArray) pathObject).length(); i++) {
                            String innerPath = ((JSONArray) pathObject).optString(i);
                            Object innerResult = _doGetTranslation(deviceStatusObject.toString(), innerPath);
                            JsonHelper.addToJson(arr, _doGetTranslation(deviceStatusObject.toString(), ((JSONArray) pathObject).optString(i)));
                        }
                        return arr;
                    } else if (pathObject instanceof JSONObject) {
                        JSONObject obj = new JSONObject();
                        // This is an object, and each key contains the path for the inner key
                        Iterator<String> objIterator = ((JSONObject) pathObject).keys();
                        while (objIterator.hasNext()) {
                            String subKey = objIterator.next();
                            String innerPath = ((JSONObject) pathObject).optString(subKey);
                            if (insaneLog) Utils.logData(sd.getId() + " " + key + "_by_mode fetching " + subKey + " (" + innerPath + ")");
                            JsonHelper.addToJson(obj, subKey, _doGetTranslation(deviceStatusObject.toString(), innerPath));
                        }
                        if (insaneLog) Utils.logData(sd.getId() + " " + key + "_by_mode (Object): " + obj);
                        return obj;
                    } else {
                        if (insaneLog)
                            Utils.logData("BY_MODE(" + sd.getId() + ") Will look for " + key + "_by_mode for mode " + sd.getMode() + ":\n" + pathObject);
                        // The mode's value is used as one path. If that path lands on an object,
                        // its values, without keys, are gathered into an array in names() order.
                        pathObject = _doGetTranslation(deviceStatusObject.toString(), pathObject.toString());
                        if (insaneLog)
                            Utils.logData("BY_MODE(" + sd.getId() + ":" + key + ") stage1: " + pathObject + (pathObject != null ? " (" + pathObject.getClass().getSimpleName() + ")" : ""));

                        if (pathObject instanceof JSONObject) {
                            JSONArray pathNames = ((JSONObject) pathObject).names();
                            if (pathNames != null) {
                                for (int i = 0; i < pathNames.length(); i++) {
                                    String subKey = pathNames.optString(i);
                                    result.put(((JSONObject) pathObject).opt(subKey));
                                }
                            }
                            return result;
                        } else {
                            if (insaneLog)
                                Utils.logData("BY_MODE(" + sd.getId() + ":" + key + ") result: " + pathObject);
                            return pathObject;
                        }
                    }
                }
                return null;
            } else if (path != null) {
                // An array of paths gives an array of results in the same order, with a null put
                // wherever a path found nothing.
                if (path instanceof JSONArray) {
                    // An array of paths we need to look at
                    JSONArray pathArray = new JSONArray();
                    for (int i = 0; i < ((JSONArray) path).length(); i++) {
                        Object innerResult = _doGetTranslation(deviceStatusObject.toString(), ((JSONArray) path).optString(i));
                        pathArray.put(innerResult);
                    }
                    return pathArray;
                } else if (path instanceof JSONObject) {
                    if (insaneLog)
                        Utils.logData("pathObject for " + key + ": " + path);
                    // The {"path","value"} form yields a boolean. For example,
                    // {"path":"$.m","value":"x"} is true only when the status has m equal to "x"
                    // under equals(), so the stored value's type has to match the type read from
                    // the status.
                    if (((JSONObject) path).has("path") && ((JSONObject) path).has("value")) {
                        if (insaneLog)
                            Utils.logData("We are searching for a match here: " + ((JSONObject) path).optString("path") + " should be equal to " + ((JSONObject) path).opt("value"));
                        Object matchContents = _doGetTranslation(deviceStatusObject.toString(), ((JSONObject) path).optString("path"));
                        if (insaneLog)
                            Utils.logData("The result to match with is " + matchContents);
                        return matchContents != null && matchContents.equals(((JSONObject) path).opt("value"));
                    } else if (((JSONObject) path).has("function")) {
                        // This is a local function we need to invoke!
                        Object matchContents = sd.getClass().getMethod(((JSONObject) path).optString("function")).invoke(sd);
                        if (insaneLog)
                            Utils.logData("CALLED " + ((JSONObject) path).optString("function") + " on " + sd.getShortDescription() + ", and got " + matchContents);
                        return matchContents;
                    } else if (((JSONObject) path).has("condition") && ((JSONObject) path).has("value")) {
                        // This is a local condition we need to invoke
                        Object invocationResult = sd.getClass().getMethod(((JSONObject) path).optString("condition")).invoke(sd);
                        Object comparator = ((JSONObject) path).opt("value");
                        if (invocationResult != null && comparator != null) {
                            if (insaneLog)
                                Utils.logData(sd.getId() + ": Invocation of " + ((JSONObject) path).optString("condition") + "() returned a " + invocationResult.getClass().getSimpleName() + "(" + invocationResult + ") and we expected a " + comparator.getClass().getSimpleName() + "(" + comparator + ")");
                            return invocationResult.equals(comparator);
                        } else {
                            if (insaneLog)
                                Utils.logData(sd.getId() + ": Invocation of " + ((JSONObject) path).optString("condition") + "() returned null (" + invocationResult + ") or the comparator was null (" + comparator + ")");
                            return false;
                        }
                    } else {
                        // Any other object is read as sub-key-to-path pairs and resolved like the
                        // mode object form.
                        JSONObject obj = new JSONObject();
                        // An object of paths we need to look at
                        JSONArray pathNames = ((JSONObject) path).names();
                        if (pathNames != null) {
                            for (int i = 0; i < pathNames.length(); i++) {
                                String subKey = pathNames.optString(i);
                                JsonHelper.addToJson(obj, subKey, _doGetTranslation(deviceStatusObject.toString(), ((JSONObject) path).optString(subKey)));
                            }
                        }

                        return obj;
                    }
                } else if (path instanceof String) {
                    // Let's see if we have a default value that we need to return!
                    if ("isNull".equals(path)) return null;
                    if ("alwaysTrue".equals(path)) return true;
                    if ("alwaysFalse".equals(path)) return false;

                    String pathToSearchStr = path.toString();
                    Object pathResult = _doGetTranslation(deviceStatusObject.toString(), pathToSearchStr);
                    if (insaneLog)
                        Utils.logData(sd.getShortDescription() + ": The search for " + pathToSearchStr + " returned '" + pathResult + "', " + (pathResult != null ? pathResult.getClass().getSimpleName() : ""));
                    return pathResult;
                } else if ((path instanceof Boolean) || (path instanceof Integer) || (path instanceof Long) || (path instanceof Double)) {
                    return path;
                }
                if (insaneLog)
                    Utils.logData(sd.getShortDescription() + ": Unknown YET object type returned for field " + key + ": " + path.getClass().getName());
            }
        } catch (Exception ex) {
            if (insaneLog) {
                Utils.logData(sd.getShortDescription() + ": Failed to read jsonPath for " + key + ": " + ex.getMessage() + " for device " + sd.getId());
                Utils.logData(sd.getShortDescription() + ": Searched this: " + sd.toJson());
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * When the entry names an include that exists and is not itself, the included entry is
     * resolved recursively and merged with JsonHelper.merge, included object first. An include
     * naming an unknown type is ignored.
     */
    public static JSONObject getTranslationObjectForDevice(String deviceType) {
        JSONObject dataObject = byDeviceData.optJSONObject(deviceType);
        if (dataObject != null && dataObject.has("include") && !dataObject.optString("include").equals(deviceType) && byDeviceData.has(dataObject.optString("include"))) {
            if (insaneLog)
                Utils.logData("Should load include |" + dataObject.optString("include") + "| for deviceType " + deviceType);
            // Let's get the object for the include!
            JSONObject includeObject = getTranslationObjectForDevice(dataObject.optString("include"));
            if (includeObject != null)
                return JsonHelper.merge(includeObject, dataObject);
        }
        return dataObject;
    }

    /**
     * Missing or non-array roots give an empty array.
     */
    public static JSONArray getRootArray(String root) {
        JSONArray arr = translationData.optJSONArray(root);
        return JsonHelper.nonNullJsonArray(arr);
    }

    public static JSONObject getRootObject(String root) {
        JSONObject obj = translationData.optJSONObject(root);
        return JsonHelper.nonNull(obj);
    }

    /**
     * Unlike getTranslationObjectForDevice, this does not resolve the include, and it returns an
     * empty object instead of null.
     */
    public static JSONObject getTranslationObjectForDeviceNonNull(String deviceType) {
        JSONObject response = byDeviceData.optJSONObject(deviceType);
        return response != null ? response : new JSONObject();
    }

    public static JSONArray getTranslationArrayForDeviceNonNull(String deviceType) {
        JSONArray response = byDeviceData.optJSONArray(deviceType);
        return response != null ? response : new JSONArray();
    }

    // Whilst the difference is subtle here, getTranslatedField works on ShellyDevice objects,
    // since it relies on the available fields and classes in those objects to perform the
    // comparisons.
    // getPathFromPath just performs this on JSONObjects.

    public static boolean getTranslatedFieldBoolean(ShellyDevice sd, String key) {
        // Keys that containsKey rejects are false at once, without evaluating anything.
        if (!containsKey(sd, key)) return false;
        Object result = _getTranslation(sd, key);
        if (insaneLog)
            Utils.logData(sd.getShortDescription() + key + ": (" + (result != null ? result.getClass().getSimpleName() : "NULL") + ") " + result);

        if (result == null) return false;
        // Integers are true when positive, so 0 and negatives are false.
        if (result instanceof Integer) return ((int) result) > 0;
        else if (result instanceof JSONArray) {
            boolean retval = true;
            for (int i = 0; i < ((JSONArray) result).length(); i++) {
                // If it's false, it's false, since we're AND-ing
                retval = retval && ((JSONArray) result).optBoolean(i);
            }
            return retval;
        }
        try {
            // Types other than Boolean, such as Long or String, fail this cast and give false.
            return (Boolean) result;
        } catch (Exception ex) {
            Utils.logData(sd.getId() + " failed to cast " + key + " result to boolean: " + ex.getMessage() + ", line " + ex.getStackTrace()[0].getLineNumber());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A missing or unusable value gives 0.
     */
    public static int getTranslatedFieldInt(ShellyDevice sd, String key) {
        return getTranslatedFieldInt(sd, key, 0);
    }

    /**
     * An array result is indexed by the device's channel. For example, [10,20] on channel 1 gives
     * 20, and an index out of range gives defaultResult.
     */
    public static int getTranslatedFieldInt(ShellyDevice sd, String key, int defaultResult) {
        Object result = _getTranslation(sd, key);

        if (result == null) return defaultResult;
        if (result instanceof JSONArray) return ((JSONArray) result).optInt(sd.getChannel(), defaultResult);

        try {
            // Wrapping the value lets org.json's optInt convert it, so "42" gives 42, 7.9 gives 7,
            // and text that is not a number gives defaultResult. put throws on NaN or infinite
            // doubles, which the catch turns into defaultResult.
            return new JSONObject().put("result", result).optInt("result", defaultResult);
        } catch (Exception ex) {
            Utils.logData("Failed to cast result to int: " + ex.getMessage());
            ex.printStackTrace();
            return defaultResult;
        }
    }

    /**
     * There is no per-channel array handling here: an array result, like any non-numeric one,
     * converts to 0.
     */
    public static long getTranslatedFieldLong(ShellyDevice sd, String key) {
        Object result = _getTranslation(sd, key);

        if (result == null) return 0;
        try {
            return new JSONObject().put("result", result).optLong("result", 0);
        } catch (Exception ex) {
            Utils.logData("Failed to cast result to int: " + ex.getMessage());
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * NaN marks a missing value. An array result is indexed by channel, and an index out of range
     * also gives NaN.
     */
    public static double getTranslatedFieldDouble(ShellyDevice sd, String key) {
        Object result = _getTranslation(sd, key);

        if (result == null) return Double.NaN;
        if (result instanceof JSONArray) return ((JSONArray) result).optDouble(sd.getChannel());

        try {
            return new JSONObject().put("result", result).optDouble("result", Double.NaN);
        } catch (Exception ex) {
            Utils.logData("Failed to cast result to double: " + ex.getMessage());
            ex.printStackTrace();
            return Double.NaN;
        }
    }

    /**
     * Object and array results come back as their JSON text, and null gives an empty string.
     */
    public static String getTranslatedFieldString(ShellyDevice sd, String key) {
        Object result = _getTranslation(sd, key);
        if (result == null) return "";

        return result.toString();
    }

    public static Object getTranslatedField(ShellyDevice sd, String key) {
        return _getTranslation(sd, key);
    }

    /**
     * Event IDs are positions in the eventIDs array; an unknown ID or a missing section gives an
     * empty string.
     */
    public static String getDeviceEventTypeByID(int eventID) {
        JSONArray arr = translationData.optJSONArray("eventIDs");
        return arr != null ? arr.optString(eventID) : "";
    }

    /**
     * A missing section gives an empty array, but an ID out of range gives null from optJSONArray.
     */
    public static JSONArray getDeviceEventKeys(int eventID) {
        JSONArray arr = translationData.optJSONArray("eventKeys");
        return arr != null ? arr.optJSONArray(eventID) : new JSONArray();
    }

    /**
     * Maps a push message's numeric "e" and parameter array "p" to named strings. For example,
     * with eventIDs[1]="t" and eventKeys[1]=["a","b"], {"e":1,"p":[5,"on"]} gives {type:"t",
     * a:"5", b:"on"}. A missing "e" reads as 0.
     */
    public static Map<String, String> translateDeviceEvent(JSONObject wsResult) {
        Map<String, String> result = new HashMap<>();
        int eventID = wsResult.optInt("e");
        result.put("type", DeviceDataTranslator.getDeviceEventTypeByID(eventID));
        JSONArray eventKeys = DeviceDataTranslator.getDeviceEventKeys(eventID);
        JSONArray eventParams = wsResult.optJSONArray("p");
        // A null key list or a missing "p" leaves only the type entry.
        if (eventKeys != null && eventParams != null) {
            for (int i = 0; i < eventParams.length(); i++) {
                result.put(eventKeys.optString(i), eventParams.optString(i));
            }
        }

        return result;
    }

    /**
     * Never returns null: a missing setting gives a bare Object, so callers must test its type.
     */
    public static Object getServerSetting(String key) {
        JSONObject obj = translationData.optJSONObject("SERVER");
        Object result = obj != null ? obj.opt(key) : null;
        return result != null ? result : new Object();
    }

    public static JSONObject getAddOnTypes() {
        return addOnTypes;
    }

    public static JSONObject getAddOn(String addOnTypesKey) {
        return addOnTypes.optJSONObject(addOnTypesKey);
    }

    public static JSONObject getWeatherPaths() {
        return weatherPaths;
    }

    /**
     * A missing key gives an empty object, so optString("field") on it gives an empty name.
     */
    public static JSONObject getWeatherPath(String key) {
        return JsonHelper.nonNull(weatherPaths.optJSONObject(key));
    }

    /**
     * The reading's field name comes from weatherConditions[key].field; a missing or non-numeric
     * field gives NaN.
     */
    public static double getWeatherReading(JSONObject obj, String key) {
        return obj.optDouble(getWeatherPath(key).optString("field"));
    }

    /**
     * Uses the value of the reading's selector field (weatherResourcesField) as the key into
     * resources.values; no match gives null.
     */
    public static JSONObject getWeatherResources(JSONObject obj) {
        return weatherResourceValues.optJSONObject(obj.optString(weatherResourcesField));
    }

    /**
     * True once init or a download has set the document.
     */
    public static boolean isInitialised() {
        return translationData != null;
    }
}
