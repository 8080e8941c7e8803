/*
 * Holds a room record read from and written to JSON under id, name, image, main_sensor, position
 * and modified, plus bitmap, adapter position and selection state that toJson leaves out. A null
 * JSON object gives a dummy room with DUMMY_ROOM_ID and the name "DUMMY", and the no-argument
 * constructor gives an "Untitled" room with ID 0 stamped with the current time.
 */
package cloud.elrarex.smartcontrol.shelly;

import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONObject;

public class ShellyRoom {
    /**
     * Marks the placeholder room that the null-JSON constructor creates; isDummy checks the same
     * value.
     */
    public static int DUMMY_ROOM_ID = -666;
    
    private int adapterPosition;
    private Bitmap bitmap;
    private String name, image, mainSensor;
    private int id, position;
    private long modified;

    private boolean selected = false;

    public ShellyRoom() {
        setName("Untitled");
        setId(0);
        // Stored in seconds, e.g. 5999 ms becomes 5.
        setModified(System.currentTimeMillis()/1000);
    }

    public ShellyRoom(JSONObject json) {
        if (json != null) {
            setId(json.optInt("id", 0));
            // optString returns "" for a missing key, so JSON-built rooms hold empty strings
            // rather than null; missing numbers default to 0.
            setName(json.optString("name"));
            setImage(json.optString("image"));
            setMainSensor(json.optString("main_sensor"));
            setPosition(json.optInt("position", 0));
            setModified(json.optLong("modified"));
        } else {
            setId(DUMMY_ROOM_ID);
            setName("DUMMY");
        }
    }

    public boolean isDummy() {
        // Compares against the literal -666 rather than the field, and a room named "DUMMY" counts
        // as dummy whatever its ID.
        return getId() == -666 || "DUMMY".equals(getName());
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", getId());
            data.put("name", getName());
            // A null image or main sensor is put as null, which org.json treats as removing the
            // key, so those keys are absent from the output.
            data.put("image", getImage());
            data.put("main_sensor", getMainSensor());
            data.put("position", getPosition());
            data.put("modified", getModified());
        } catch (Exception ignored){}

        return data;
    }

    public int getId() {
        return id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public ShellyRoom setId(int id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public ShellyRoom setName(String name) {
        this.name = name;
        return this;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMainSensor() {
        return mainSensor;
    }

    public void setMainSensor(String mainSensor) {
        this.mainSensor = mainSensor;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * A null name, image or main sensor equals only a null one. The no-argument constructor and the
     * null-JSON path leave image and main sensor null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ShellyRoom) {
            ShellyRoom room = (ShellyRoom) obj;
            return TextUtils.equals(getName(), room.getName())
                    && TextUtils.equals(getImage(), room.getImage())
                    && TextUtils.equals(getMainSensor(), room.getMainSensor())
                    && getPosition() == room.getPosition()
                    && getModified() == room.getModified()
                    && getId() == room.getId();
        }
        return false;
    }
}
