package cloud.elrarex.applibrary.helpers;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// Null-safe JSON helpers: failures leave the object as it was and never throw.
public class JsonHelper {

    public static JSONObject buildGenericJsonObject(String name, Object attribute) {
        return addToJson(new JSONObject(), name, attribute);
    }

    // A null value is skipped; the same object is returned for chaining.
    public static JSONObject addToJson(JSONObject object, String name, Object value) {
        try { object.putOpt(name, value); } catch (Exception ignored) { }
        return object;
    }

    public static JSONArray addToJson(JSONArray array, Object value) {
        array.put(value);
        return array;
    }

    public static JSONObject nonNull(JSONObject object) {
        return object != null ? object : new JSONObject();
    }

    public static JSONArray nonNull(JSONArray array) {
        return array != null ? array : new JSONArray();
    }

    public static JSONArray nonNullJsonArray(JSONArray array) {
        return nonNull(array);
    }

    // Text that is not a JSON object (or null) gives an empty object.
    public static JSONObject stringToJsonObject(String s) {
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    public static JSONArray stringToJsonArray(String s) {
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    public static String prettyPrint(JSONObject object) {
        try { return object.toString(2); } catch (Exception e) { return String.valueOf(object); }
    }

    public static void logJson(JSONObject object, String title) {
        Utils.logData(title + " " + prettyPrint(object), 4);
    }

    // A new object with the keys of both; on a clash b wins, and objects on both sides are merged in depth.
    public static JSONObject merge(JSONObject a, JSONObject b) {
        JSONObject result = stringToJsonObject(nonNull(a).toString());
        Iterator<String> keys = nonNull(b).keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = b.opt(key);
            JSONObject own = result.optJSONObject(key);
            addToJson(result, key, own != null && value instanceof JSONObject ? merge(own, (JSONObject) value) : value);
        }
        return result;
    }
}
