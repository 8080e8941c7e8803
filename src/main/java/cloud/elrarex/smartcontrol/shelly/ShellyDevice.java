/*
 * Wraps one device's JSON in a mutable object. Getters read with opt defaults ("", 0, false or
 * NaN), so a missing key never throws, and setters write into the same object. The on state is
 * cached apart from the JSON: every constructor seeds it from the status output through
 * setOnIfNecessary, and setOn updates both the cache and the JSON. Equality and hashing use only
 * the id, ignoring case, so sets and maps treat "ABC" and "abc" as the same device.
 */
package cloud.elrarex.smartcontrol.shelly;

import cloud.elrarex.applibrary.helpers.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A device as the app stores it. The device JSON (id, category, name, image, room_id, position, type,
 * gen, mode, ip, server, status, settings, ...) is kept whole, so toJson writes back every key it was
 * built from. Readings come from the status object: online, output (one boolean, or one per channel),
 * roller ("open", "close" or "stop" while moving that way), temperature, humidity, illuminance, tilt,
 * battery, external_power, motion, door_open, smoke, moisture, gas_alarm, gas_concentration and the
 * per-phase arrays active_power, voltage and power_factor. Setters return the device for chaining.
 */
public class ShellyDevice {

    /**
     * Derived from the status "roller" action by rollerStateFromAction and never stored itself.
     */
    public enum RollerState {
        STOPPED,
        OPENING,
        CLOSING
    }

    /**
     * The reference is final but the contents are mutable. The setters, put and status() all
     * change this object in place.
     */
    private final JSONObject data;
    // A placeholder for a device no list holds (built from null, or marked by the lookups).
    private boolean dummy;
    /**
     * setStatus does not update this cached state; call setOnIfNecessary afterwards to bring it
     * back in line with the new output.
     */
    private boolean on;
    // The user whose list holds the device; set by the lookups, not stored.
    private String owner = "";

    /**
     * Builds an empty device that is not a placeholder; every getter returns its default.
     */
    public ShellyDevice() {
        this(new JSONObject(), false);
    }

    // The JSON is copied, so changing the device leaves the stored list as it was.
    public ShellyDevice(JSONObject json) {
        this(json == null ? new JSONObject() : JsonHelper.stringToJsonObject(json.toString()), json == null);
    }

    /**
     * Built on the empty constructor, so the device has no id. Since equals compares ids, all such
     * devices equal one another until setId is called.
     */
    public ShellyDevice(int roomID, String name, String image) {
        this();
        put("room_id", roomID).put("name", name).put("image", image);
    }

    /**
     * Every public constructor ends up here, so the on state is seeded from the status before the
     * object is used.
     */
    private ShellyDevice(JSONObject data, boolean dummy) {
        this.data = data;
        this.dummy = dummy;
        setOnIfNecessary();
    }

    /**
     * Returns this so writes can chain, e.g. put("room_id", 3).put("name", "Lamp").
     */
    private ShellyDevice put(String key, Object value) {
        JsonHelper.addToJson(data, key, value);
        return this;
    }

    /**
     * Used for writes. When no status object exists, it first stores an empty one, so anything put
     * into the returned object is kept in data.
     */
    private JSONObject status() {
        if (data.optJSONObject("status") == null) put("status", new JSONObject());
        return data.optJSONObject("status");
    }

    /**
     * Returns an empty string when absent, so getShortDescription, equals and hashCode still work
     * on devices without an id.
     */
    public String getId() {
        return data.optString("id");
    }

    public ShellyDevice setId(String id) {
        return put("id", id);
    }

    public String getCategory() {
        return data.optString("category");
    }

    public ShellyDevice setCategory(String category) {
        return put("category", category);
    }

    public String getName() {
        return data.optString("name");
    }

    public String getImageUrl() {
        return data.optString("image");
    }

    public int getRoomID() {
        return data.optInt("room_id");
    }

    public int getPosition() {
        return data.optInt("position");
    }

    public ShellyDevice setPosition(int position) {
        return put("position", position);
    }

    public String getType() {
        return data.optString("type");
    }

    public ShellyDevice setType(String type) {
        return put("type", type);
    }

    public int getGeneration() {
        return data.optInt("gen");
    }

    public ShellyDevice setGeneration(int generation) {
        return put("gen", generation);
    }

    public String getMode() {
        return data.optString("mode");
    }

    public String getMainSensor() {
        return data.optString("main_sensor");
    }

    /**
     * Example: a device named "Lamp" with id "a1b2c3" and type "relay" gives "Lamp
     * [a1b2c3:relay]".
     */
    public String getShortDescription() {
        return getName() + " [" + getId() + ":" + getType() + "]";
    }

    // Ids of a device's further channels end in "_<channel>", e.g. "a1b2c3_1".
    public int getChannelFromID() {
        // Reads the text after the last underscore. With no underscore, or a suffix that is not a
        // number, the result is 0: "a1b2c3_2" gives 2, while "a1b2c3_x" gives 0.
        String id = getId();
        int i = id.lastIndexOf('_');
        try {
            return i < 0 ? 0 : Integer.parseInt(id.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An explicit "channel" key takes precedence over the id suffix; the suffix is used only when
     * that key is absent.
     */
    public int getChannel() {
        return data.optInt("channel", getChannelFromID());
    }

    public ShellyDevice setChannel(int channel) {
        return put("channel", channel);
    }

    // The id with the channel, as bulk status answers are keyed.
    public String getCompoundId() {
        // The id is used as is when it already ends in a numeric suffix or the channel is 0.
        // Otherwise the channel is appended: "a1b2c3" on channel 2 gives "a1b2c3_2", while
        // "a1b2c3_2" stays as it is.
        return getChannelFromID() > 0 || getChannel() == 0 ? getId() : getId() + "_" + getChannel();
    }

    public boolean isSingleSwitch() {
        Object output = getStatus().opt("output");
        // True when the id has no channel suffix and the output is not an array of two or more
        // entries; a missing output counts as single.
        return getChannelFromID() == 0 && !(output instanceof JSONArray && ((JSONArray) output).length() > 1);
    }

    public String getLocalIp() {
        return data.optString("ip");
    }

    public ShellyDevice setLocalIp(String ip) {
        return put("ip", ip);
    }

    public int getHttpPort() {
        // Returns 80 unless the JSON has an http_port.
        return data.optInt("http_port", 80);
    }

    public boolean isLocal() {
        // Any non-empty ip counts as local; the address itself is not checked.
        return !getLocalIp().isEmpty();
    }

    public boolean isNotLocal() {
        return !isLocal();
    }

    // The host of the device's own cloud server, "" when it uses the owner's.
    public String getServer() {
        return data.optString("server").replaceFirst("^https?://", "");
    }

    public String getServerAddress() {
        // The address is rebuilt with https even when the stored server used http.
        return getServer().isEmpty() ? "" : "https://" + getServer();
    }

    public String getOwner() {
        return owner;
    }

    /**
     * The owner is kept outside data, so toJson and toJsonString leave it out, and a device copied
     * through the JSON constructor starts with "".
     */
    public ShellyDevice setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public boolean isDummy() {
        return dummy;
    }

    /**
     * The dummy flag is also kept outside data and is never serialised.
     */
    public ShellyDevice setDummy(boolean dummy) {
        this.dummy = dummy;
        return this;
    }

    public JSONObject getStatus() {
        // Read path only: unlike status(), it never adds a "status" key to data, so write through
        // the setters instead.
        return JsonHelper.nonNull(data.optJSONObject("status"));
    }

    public ShellyDevice setStatus(JSONObject status) {
        return put("status", status);
    }

    public JSONObject getSettings() {
        return JsonHelper.nonNull(data.optJSONObject("settings"));
    }

    public ShellyDevice setSettings(JSONObject settings) {
        return put("settings", settings);
    }

    public ShellyDevice setFirmwareVersion(String firmware) {
        return put("fw", firmware);
    }

    public ShellyDevice setHostname(String hostname) {
        return put("hostname", hostname);
    }

    public ShellyDevice setMacAddress(String mac) {
        return put("mac", mac);
    }

    public ShellyDevice setDiscoverable(boolean discoverable) {
        return put("discoverable", discoverable);
    }

    /**
     * Stored as 1 or 0, not as a boolean.
     */
    public ShellyDevice setLongID(boolean longID) {
        return put("longid", longID ? 1 : 0);
    }

    public ShellyDevice setShownOnWearables(boolean shown) {
        return put("shown_on_wearables", shown);
    }

    public ShellyDevice setWidgetID(int widgetID) {
        return put("widget_id", widgetID);
    }

    public ShellyDevice setGroup(boolean group) {
        return put("group", group);
    }

    public ShellyDevice setGroupType(String groupType) {
        return put("group_type", groupType);
    }

    public ShellyDevice setScene(boolean scene) {
        return put("scene", scene);
    }

    /* Readings */

    public boolean isOnline() {
        Object online = getStatus().opt("online");
        // A boolean is used directly; otherwise the value is read as a number, and anything above
        // 0 means online. A missing or non-numeric value gives false.
        return online instanceof Boolean ? (Boolean) online : getStatus().optInt("online") > 0;
    }

    public ShellyDevice setOnline(boolean online) {
        // Written as 1 or 0, which isOnline reads through its numeric branch.
        JsonHelper.addToJson(status(), "online", online ? 1 : 0);
        return this;
    }

    private Object output() {
        Object output = getStatus().opt("output");
        // An array output is indexed by channel, and an index out of range gives null. A scalar
        // output is returned whatever the channel.
        return output instanceof JSONArray ? ((JSONArray) output).opt(getChannel()) : output;
    }

    public boolean isOn() {
        return on;
    }

    // Takes the on state from the status when it holds this channel's output.
    public ShellyDevice setOnIfNecessary() {
        // Any non-boolean at this channel, such as a missing key, a number or an out-of-range
        // index, leaves the cached state as it was.
        if (output() instanceof Boolean) on = (Boolean) output();
        return this;
    }

    public ShellyDevice setOn(boolean on) {
        this.on = on;
        Object output = status().opt("output");
        // For an array output, JSONArray.put pads with nulls when the channel is past the end;
        // otherwise the output becomes a plain boolean. A thrown exception, as for a negative
        // channel, is swallowed, leaving only the cached flag changed.
        try {
            if (output instanceof JSONArray) ((JSONArray) output).put(getChannel(), on);
            else status().put("output", on);
        } catch (Exception ignored) {
        }
        return this;
    }

    public boolean hasNoSwitch() {
        // Only checks that the key exists; an output of any type counts as a switch.
        return !getStatus().has("output");
    }

    public boolean isSplit() {
        return getSettings().optBoolean("split");
    }

    public RollerState getRollerState() {
        // A roller value read from the status always counts as moving, so "open" gives OPENING,
        // "close" gives CLOSING, and "stop", a missing value or anything else gives STOPPED.
        return rollerStateFromAction(getStatus().optString("roller"), true);
    }

    // The state a roller is in while carrying out the action ("open", "close" or "stop").
    public static RollerState rollerStateFromAction(String action, boolean moving) {
        if (moving && "open".equals(action)) return RollerState.OPENING;
        if (moving && "close".equals(action)) return RollerState.CLOSING;
        return RollerState.STOPPED;
    }

    public boolean hasBattery() {
        return getStatus().has("battery");
    }

    public int getBatteryLevel() {
        // Returns 0 when absent; check hasBattery to tell that apart from an empty battery.
        return getStatus().optInt("battery");
    }

    public boolean isPoweredExternally() {
        return getStatus().optBoolean("external_power");
    }

    public boolean reportsTemperature() {
        return getStatus().has("temperature");
    }

    public double getTemperatureFromStatus() {
        // Returns NaN when absent, as optDouble defaults to it, and the same holds for illuminance
        // and tilt below.
        return getStatus().optDouble("temperature");
    }

    public boolean reportsHumidity() {
        return getStatus().has("humidity");
    }

    public int getHumidityFromStatus() {
        // A fractional value is truncated, so 55.7 gives 55; returns 0 when absent.
        return getStatus().optInt("humidity");
    }

    public boolean reportsIlluminance() {
        return getStatus().has("illuminance");
    }

    public double getIlluminanceValue() {
        return getStatus().optDouble("illuminance");
    }

    public boolean reportsTiltAngle() {
        return getStatus().has("tilt");
    }

    public double getTiltAngleFromStatus() {
        return getStatus().optDouble("tilt");
    }

    public boolean reportsMotion() {
        return getStatus().has("motion");
    }

    public boolean isMotionDetected() {
        return getStatus().optBoolean("motion");
    }

    public boolean reportsDoorOpenState() {
        return getStatus().has("door_open");
    }

    public boolean isDoorInOpenState() {
        return getStatus().optBoolean("door_open");
    }

    public boolean reportsSmokeDetection() {
        return getStatus().has("smoke");
    }

    public boolean isSmokeDetected() {
        return getStatus().optBoolean("smoke");
    }

    public boolean reportsMoisture() {
        return getStatus().has("moisture");
    }

    public boolean isMoistureDetected() {
        return getStatus().optBoolean("moisture");
    }

    public boolean reportsGasAlarm() {
        return getStatus().has("gas_alarm");
    }

    // "none", "mild" or "heavy".
    public String getGasAlarmStateFromStatus() {
        return getStatus().optString("gas_alarm");
    }

    public boolean reportsGasConcentration() {
        return getStatus().has("gas_concentration");
    }

    public int getGasConcentrationFromStatus() {
        return getStatus().optInt("gas_concentration");
    }

    public JSONArray getAllPhasesActivePower() {
        // Never null: returns an empty array when the key is missing or not an array.
        return JsonHelper.nonNull(getStatus().optJSONArray("active_power"));
    }

    public JSONArray getAllPhasesVoltage() {
        return JsonHelper.nonNull(getStatus().optJSONArray("voltage"));
    }

    public JSONArray getAllPhasesPowerFactor() {
        return JsonHelper.nonNull(getStatus().optJSONArray("power_factor"));
    }

    /* JSON */

    public JSONObject toJson() {
        // Returns a fresh parse, so the caller can change it without affecting this device.
        return JsonHelper.stringToJsonObject(data.toString());
    }

    public String toJsonString() {
        // Serialises the live data each time it is called; it is also what toString returns.
        return data.toString();
    }

    // One entry of a bulk control request.
    public JSONObject toBulkControlJson() {
        // Example: id "a1b2c3" on channel 1 gives {"id":"a1b2c3_1","channel":1}.
        return JsonHelper.addToJson(JsonHelper.buildGenericJsonObject("id", getCompoundId()), "channel", getChannel());
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    @Override
    public boolean equals(Object o) {
        // Only the id decides, ignoring case. Status, settings, channel and owner are not
        // compared.
        return o instanceof ShellyDevice && getId().equalsIgnoreCase(((ShellyDevice) o).getId());
    }

    @Override
    public int hashCode() {
        // Lower-cases the id so the hash agrees with the case-insensitive equals.
        return getId().toLowerCase().hashCode();
    }
}
