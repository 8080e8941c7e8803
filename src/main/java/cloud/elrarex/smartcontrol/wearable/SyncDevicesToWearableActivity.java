/*
 * A screen with two lists: watches at the top, devices below. Watches arrive asynchronously from
 * WearableConnector and are added on the UI thread. Picking a watch through wearableItemSelected
 * rebuilds the device list and seeds selectedIds with the ids last saved for that node. After
 * that, the multi-select listener adds and removes ids as the user toggles them. Save stores the
 * set as a JSON array under the node id, then sends the matching devices to the watch and logs the
 * outcome.
 */
package cloud.elrarex.smartcontrol.wearable;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.applibrary.Constants.DeviceItemType;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.helpers.VendorSpecificUtils;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.views.RoomAndDeviceItem;
import cloud.elrarex.smartcontrol.views.RoomAndDeviceListAdapter;

import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * The watch chooser: lists the connected watches, and for the one picked the devices, those already sent to it
 * checked. Saving stores the choice under the watch's node id (devSendToWear) and sends it to the watch.
 */
public class SyncDevicesToWearableActivity extends AppCompatActivity {

    /**
     * Null until a watch is picked, and Save does nothing while it is null.
     */
    RoomAndDeviceItem selectedWearable;
    /**
     * A linked set, so ids never repeat and the saved array and the sent list keep insertion
     * order.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private RoomAndDeviceListAdapter wearables, devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_devices_to_wearable);
        wearables = list(R.id.wearableList);
        devices = list(R.id.deviceList);
        devices.setOnMultiItemsSelectedListener(new RoomAndDeviceListAdapter.OnMultiItemsSelectedListener() {
            @Override
            public void itemSelected(RoomAndDeviceItem itemSelected) {
                selectedIds.add(itemSelected.getId());
            }

            @Override
            public void itemUnselected(RoomAndDeviceItem itemUnSelected) {
                selectedIds.remove(itemUnSelected.getId());
            }
        });
        // The adapter is changed only on the UI thread, as RecyclerView adapters must be.
        WearableConnector.enumerateWearables(this, nodes -> runOnUiThread(() -> {
            for (Node node : nodes) wearables.addItem(new RoomAndDeviceItem(node, DeviceItemType.WEARABLE));
            wearables.notifyDataSetChanged();
        }));

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            if (selectedWearable == null) return;
            String nodeID = selectedWearable.getId();
            // The choice is stored before sending, so it is kept whether or not the send succeeds.
            DefaultPreferences.saveSentDevicesToWearable(this, nodeID, new JSONArray(selectedIds));
            // The callback only logs the result; on failure the saved choice is not undone.
            WearableConnector.sendDevices(this, nodeID, VendorSpecificUtils.getHashMapForWearables(new ArrayList<>(selectedIds)),
                    (successful, error) -> Utils.logData("Devices for " + selectedWearable.getName() + " sent: " + successful + (error != null ? ", " + error : "")));
        });
    }

    /**
     * Shared setup for both RecyclerViews: each gets a vertical linear layout and its own new
     * adapter.
     */
    private RoomAndDeviceListAdapter list(int id) {
        RoomAndDeviceListAdapter adapter = new RoomAndDeviceListAdapter(this);
        RecyclerView view = findViewById(id);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(adapter);
        return adapter;
    }

    /** The watch picked in the list: its devices are shown, those sent to it before checked. */
    public void wearableItemSelected(RoomAndDeviceItem item) {
        selectedWearable = item;
        // Clearing the set keeps ids checked for the previous watch from carrying over; it is
        // rebuilt only from this watch's saved list.
        selectedIds.clear();
        List<String> saved = PerUserPreferences.getDeviceIDsSentToWearable(item.getId());
        // The list is emptied first, so picking another watch replaces the rows instead of
        // appending to them.
        devices.clear();
        for (ShellyDevice device : PerUserPreferences.getDevicesFromDeviceList().values()) {
            RoomAndDeviceItem d = new RoomAndDeviceItem(device.toJson(), DeviceItemType.DEVICE);
            // The saved ids and these item ids both come from RoomAndDeviceItem.getId, so a device
            // shows as checked when the same id was stored for this node.
            if (saved.contains(d.getId())) {
                d.setSelected(true);
                selectedIds.add(d.getId());
            }
            devices.addItem(d);
        }
        devices.notifyDataSetChanged();
    }
}
