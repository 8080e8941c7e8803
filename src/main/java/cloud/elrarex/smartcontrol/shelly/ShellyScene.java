/*
 * Wraps a scene's JSON, copying _id, _enabled, _gui_function and the _meta fields name, room,
 * position, image and base_temp into fields, and keeps the original object for toString,
 * isTemperatureScheme and toJSON. A scene stays a dummy until a _meta object is found. For alarm
 * scenes the message comes from the first "do" action that has a notify key and msg_type "alarm".
 * toJSON writes back a reduced object with "do" only for alarms and _meta only for non-dummies,
 * and the waiting flags and owner are not serialized.
 */
package cloud.elrarex.smartcontrol.shelly;

import cloud.elrarex.applibrary.helpers.JsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellyScene {
    private final JSONObject fullData;

    private boolean waitingManualRun = false;
    private boolean waitingEnableState = false;
    private boolean enabled;

    private boolean temperatureSchemeForHeating = false;
    /**
     * True for null data or data without _meta; cleared only by the constructor when _meta exists,
     * or through setDummy.
     */
    private boolean dummy = true;
    private String id = "";
    private String name = "";
    private String image = "";
    private String owner = "";

    private int targetTemperature;
    private int roomID = 0;
    private int position = 0;
    private String alarmMessage = "";
    private String guiFunction = "";

    public ShellyScene(JSONObject fullData) {
        this.fullData = fullData;
        if (fullData != null) {
            setId(fullData.optString("_id"));
            setIsEnabled(fullData.optBoolean("_enabled"));
            setGuiFunction(fullData.optString("_gui_function", ""));
            // guiFunction must be set first because isAlarm reads it.
            if (isAlarm()) {
                // nonNull lets the loop run over a missing "do" array as an empty one.
                JSONArray doAction = JsonHelper.nonNull(fullData.optJSONArray("do"));
                for (int i = 0; i < doAction.length(); i++) {
                    JSONObject action = doAction.optJSONObject(i);
                    if (action != null && action.has("notify") && "alarm".equals(action.optString("msg_type"))) {
                        setAlarmMessage(action.optString("msg"));
                        // Stops at the first match; with no match the message stays "".
                        break;
                    }
                }
            }
            JSONObject meta = fullData.optJSONObject("_meta");
            if (meta != null) {
                setName(meta.optString("name"));
                setRoomID(meta.optInt("room"));
                setPosition(meta.optInt("position"));
                setImage(meta.optString("image"));
                // optInt gives 0 for a missing base temperature.
                setTargetTemperature(meta.optInt("base_temp"));
                // Only type "heat" sets heating; any other or missing type leaves it false.
                setTemperatureSchemeForHeating("heat".equals(meta.optString("type")));
                setDummy(false);
            }
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDummy(boolean value) {
        dummy = value;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRoomID(int roomID) {
        this.roomID = roomID;
    }

    public int getRoomID() {
        return roomID;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public String getOwner() {
        return owner;
    }

    public JSONObject toJSON() {
        JSONObject data = new JSONObject();
        try {
            data.put("_id", getId());
            data.put("_enabled", isEnabled());
            data.put("_gui_function", guiFunction);
            if (isAlarm()) {
                // The original "do" array is written back unchanged, so a changed alarmMessage is
                // not reflected in it.
                data.put("do", fullData.optJSONArray("do"));
            }
            JSONObject meta = new JSONObject();
            // A dummy scene serializes with an empty _meta object.
            if (!isDummy()) {
                meta.put("name", getName());
                meta.put("room", getRoomID());
                meta.put("position", getPosition());
                meta.put("image", getImage());
                meta.put("base_temp", getTargetTemperature());
                JSONObject fullMeta = fullData.optJSONObject("_meta");
                if (fullMeta != null) {
                    // The type comes from the original data, not from temperatureSchemeForHeating.
                    meta.put("type", fullMeta.optString("type"));
                }
            }
            data.put("_meta", meta);
        } catch (Exception ignored) {
        }
        return data;
    }

    @Override
    public String toString() {
        if (fullData == null) return "null";
        return fullData.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ShellyScene) {
            ShellyScene scene = (ShellyScene) obj;
            // IDs and names compare case-insensitively, e.g. "Abc" equals "aBC"; position, image
            // and enabled state are ignored.
            return scene.getId().equalsIgnoreCase(getId())
                    && scene.getName().equalsIgnoreCase(getName())
                    && scene.getRoomID() == getRoomID();
        }
        return false;
    }

    public boolean isTemperatureScheme() {
        // Requires all three top-level keys tschem, tocool and toheat; the _meta type plays no
        // part.
        return fullData != null &&
                fullData.has("tschem") &&
                fullData.has("tocool") &&
                fullData.has("toheat");
    }

    public boolean isAlarm() {
        return "alarm".equals(guiFunction);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTargetTemperature() {
        return targetTemperature;
    }

    public void setTargetTemperature(int targetTemperature) {
        this.targetTemperature = targetTemperature;
    }

    public boolean isTemperatureSchemeForHeating() {
        return temperatureSchemeForHeating;
    }

    public void setTemperatureSchemeForHeating(boolean temperatureSchemeForHeating) {
        this.temperatureSchemeForHeating = temperatureSchemeForHeating;
    }

    public void setIsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isWaitingEnableState() {
        return waitingEnableState;
    }

    public void setWaitingEnableState(boolean value) {
        waitingEnableState = value;
    }

    public boolean isWaitingManualRun() {
        return waitingManualRun;
    }

    public void setWaitingManualRun(boolean value) {
        waitingManualRun = value;
    }

    public void setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public void setGuiFunction(String guiFunction) {
        this.guiFunction = guiFunction;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
