package cloud.elrarex.smartcontrol.wearable;

import androidx.appcompat.app.AppCompatActivity;

import cloud.elrarex.smartcontrol.views.RoomAndDeviceItem;

/**
 * The device chooser for a watch (issue 14 writes it: pick a watch, choose its devices, store and send them).
 * Until then only its type and the member views.RoomAndDeviceListAdapter calls are here, so the adapter (and
 * the car's chooser that uses it) compile; nothing opens this activity yet.
 */
public class SyncDevicesToWearableActivity extends AppCompatActivity {

    public void wearableItemSelected(RoomAndDeviceItem item) {
    }
}
