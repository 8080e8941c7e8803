package cloud.elrarex.smartcontrol.helpers;

import org.json.JSONObject;

// The app's JSON helpers are the library's.
public class JsonHelper extends cloud.elrarex.applibrary.helpers.JsonHelper {

    public static JSONObject nonNullJsonObject(JSONObject object) {
        return nonNull(object);
    }

    // device_config.json as last loaded; "devices" holds one entry per model.
    private static JSONObject deviceConfig = new JSONObject();

    public static void setDeviceConfig(JSONObject config) {
        deviceConfig = nonNull(config);
    }

    public static void setDeviceConfig(String config) {
        setDeviceConfig(stringToJsonObject(config));
    }

    public static JSONObject getDeviceConfig() {
        return deviceConfig;
    }

    public static JSONObject getDeviceConfig(String model) {
        return nonNull(nonNull(deviceConfig.optJSONObject("devices")).optJSONObject(model));
    }
}
