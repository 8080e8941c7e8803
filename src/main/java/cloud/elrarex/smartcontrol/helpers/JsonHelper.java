package cloud.elrarex.smartcontrol.helpers;

import org.json.JSONObject;

// The app's JSON helpers are the library's.
public class JsonHelper extends cloud.elrarex.applibrary.helpers.JsonHelper {

    public static JSONObject nonNullJsonObject(JSONObject object) {
        return nonNull(object);
    }
}
