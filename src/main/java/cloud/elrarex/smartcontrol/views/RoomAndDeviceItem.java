/*
 * Represents one row of the room and device list, built either from a wearable `Node` or from a
 * JSON record, and carries the UI state that `RoomAndDeviceListAdapter` reads and changes:
 * selection, expansion, hidden flag, bitmap and list position. The JSON constructor reads name,
 * id, image and room_id from the top level for rooms, devices and groups, but for scenes and
 * alarms it reads the id from "_id" and the name and image from a nested "_meta" object.
 * `getNumericId` turns the string id into a long for the adapter's item ids.
 */
package cloud.elrarex.smartcontrol.views;

import android.graphics.Bitmap;

import cloud.elrarex.applibrary.Constants;
import cloud.elrarex.applibrary.helpers.JsonHelper;

import com.google.android.gms.wearable.Node;

import org.json.JSONObject;

public class RoomAndDeviceItem {

    private Node node;
    private String name;
    private Constants.DeviceItemType deviceItemType;
    private String id;
    private boolean isSelected;
    /**
     * -1 until `addItem` in the adapter stores the item's index in its list.
     */
    private int adapterPosition = -1;
    private JSONObject data;
    private boolean isExpanded;
    private boolean isHidden;
    private Bitmap bitmap;
    private String image;
    private String subName;
    private boolean isImageLoaded;

    private String roomID;

    public RoomAndDeviceItem(Node node, Constants.DeviceItemType deviceItemType) {
        this.isSelected= false;
        this.isExpanded= false;
        this.isHidden= false;
        this.image= "";
        this.isImageLoaded= false;
        this.adapterPosition = -1;
        setNode(node);
        setName(node.getDisplayName());
        setId(node.getId());
        // The sub-name is the node id, so a wearable row shows its id under its display name.
        setSubName(getId());
        setDeviceItemType(deviceItemType);
    }

    public RoomAndDeviceItem(JSONObject jo, Constants.DeviceItemType deviceItemType) {
        this.isSelected= false;
        this.isExpanded= false;
        this.isHidden= false;
        this.image= "";
        this.isImageLoaded= false;
        this.adapterPosition = -1;
        setData(jo);
        setDeviceItemType(deviceItemType);
        // Types not listed here, such as WEARABLE, leave name, id and roomID null and only keep
        // the raw JSON.
        switch (deviceItemType){
            case ROOM:
            case DEVICE:
            case GROUP:
                setName(jo.optString("name"));
                setId(jo.optString("id"));
                setImage(jo.optString("image"));
                setRoomID(jo.optString("room_id"));
                break;
            case SCENE:
            case ALARM:
                JsonHelper.logJson(jo,"!!!PROCESSING SCENE");
                setId(jo.optString("_id"));
                JSONObject meta = jo.optJSONObject("_meta");
                // Without a "_meta" object the name and roomID stay null and the image stays "",
                // even though "room_id" itself is read from the top level.
                if (meta != null) {
                    setName(meta.optString("name"));
                    setImage(meta.optString("image"));
                    setRoomID(jo.optString("room_id"));
                }
                break;
        }
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceItemType(Constants.DeviceItemType deviceItemType) {
        this.deviceItemType = deviceItemType;
    }

    public Constants.DeviceItemType getDeviceItemType() {
        return deviceItemType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Splits the id on "_": a first part starting with "xb" (any case) is parsed as decimal after
     * those two letters, otherwise the first part is parsed as hex and the second part, or 0, is
     * added as decimal. For example "1a_5" gives 26 + 5 = 31 and "XB42" gives 42. Any parse
     * failure, as with "room", falls back to the string's hashCode.
     */
    public long getNumericId() {
        //try to parse the id into a number
        long id_long = 0;
        try {
            String[] ids=id.split("_");
            String id1 = ids[0];
            String id2 = "0";
            if (ids.length>1) id2=ids[1];

            if (id1.toLowerCase().startsWith("xb")) {
                id_long = Long.parseLong(id1.substring(2));
            } else id_long = Long.parseLong(id1,16) + Long.parseLong(id2);
        } catch (Exception e){
            id_long = id.hashCode();
        }
        return id_long;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        // A null image is stored as "", so `getImage` does not return null after this setter runs.
        if (image == null) image = "";
        this.image = image;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public RoomAndDeviceItem setExpanded(boolean expanded) {
        isExpanded = expanded;
        return this;
    }

    public RoomAndDeviceItem setHidden(boolean hidden) {
        isHidden = hidden;
        return this;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public String getRoomID() {
        return roomID;
    }

    public void setImageLoaded(boolean imageLoaded) {
        isImageLoaded = imageLoaded;
    }

    public boolean isImageLoaded() {
        return isImageLoaded;
    }
}
