package cloud.elrarex.smartcontrol.wearable;

import androidx.appcompat.app.AppCompatActivity;

import cloud.elrarex.smartcontrol.views.RoomAndDeviceItem;

/**
 * The watch picker screen (issue 14). Only the member the room/device list adapter calls is here so far: the
 * watch chosen in its list.
 */
public class SyncDevicesToWearableActivity extends AppCompatActivity {

    RoomAndDeviceItem selectedWearable;

    public void wearableItemSelected(RoomAndDeviceItem item) {
        selectedWearable = item;
    }
}
