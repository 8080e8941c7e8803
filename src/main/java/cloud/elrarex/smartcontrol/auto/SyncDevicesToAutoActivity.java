/*
 * Lists every stored device and scene, ticks those whose ids were saved for the car, and keeps the
 * ticked ids in a set as the user changes them. Save writes that set as a JSON array, sends a
 * local broadcast that the selection changed, and closes the activity. A second local broadcast
 * can close it too; its receiver is registered in onCreate and unregistered in onDestroy.
 */
package cloud.elrarex.smartcontrol.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.applibrary.Constants.DeviceItemType;
import cloud.elrarex.smartcontrol.Constants;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.shelly.ShellyDevice;
import cloud.elrarex.smartcontrol.views.RoomAndDeviceItem;
import cloud.elrarex.smartcontrol.views.RoomAndDeviceListAdapter;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's chooser of the devices and scenes the car screen shows (opened when the car screen asks to
 * change them). Saving stores their ids under devSendToAuto ("defaultAutoID") and tells the car screen;
 * the car screen's Cancel finishes it.
 */
public class SyncDevicesToAutoActivity extends AppCompatActivity {
    /**
     * Keeps ids in the order they were first ticked, and counts a repeated id only once.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_devices_to_auto);
        // This must stay paired with the unregister in onDestroy, or the receiver would outlive
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter(Constants.ACTION_FINISH_SYNC_ACTIVITY_TO_AUTO));

        // Read once here, then used by item() to pre-tick the rows that were saved before.
        List<String> saved = DefaultPreferences.getItemsSentToAuto(this, "defaultAutoID");
        RoomAndDeviceListAdapter adapter = new RoomAndDeviceListAdapter(this);
        for (ShellyDevice device : PerUserPreferences.getDevicesFromDeviceList().values()) {
            // Devices are added before scenes, so they come first in the list.
            adapter.addItem(item(new RoomAndDeviceItem(device.toJson(), DeviceItemType.DEVICE), saved));
        }
        JSONObject scenes = PerUserPreferences.getJSONObject("scenes");
        for (Iterator<String> it = scenes.keys(); it.hasNext(); ) {
            JSONObject scene = scenes.optJSONObject(it.next());
            // Scene entries that aren't JSON objects are skipped.
            if (scene != null) adapter.addItem(item(new RoomAndDeviceItem(scene, DeviceItemType.SCENE), saved));
        }
        adapter.setOnMultiItemsSelectedListener(new RoomAndDeviceListAdapter.OnMultiItemsSelectedListener() {
            @Override
            public void itemSelected(RoomAndDeviceItem itemSelected) {
                selectedIds.add(itemSelected.getId());
            }

            @Override
            public void itemUnselected(RoomAndDeviceItem itemUnSelected) {
                selectedIds.remove(itemUnSelected.getId());
            }
        });
        RecyclerView deviceList = findViewById(R.id.deviceList);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(adapter);

        // Writes the set as it stands, so a saved id that was unticked (removed by itemUnselected)
        // is left out.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            DefaultPreferences.saveSentDevicesToAuto(this, "defaultAutoID", new JSONArray(selectedIds));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_SELECTED_DEVICES_FOR_AUTO));
            finish();
        });
    }

    /**
     * Seeds selectedIds with saved ids because the listener only hears later changes. If "a1" was
     * saved and nothing is touched, Save still writes ["a1"].
     */
    private RoomAndDeviceItem item(RoomAndDeviceItem item, List<String> saved) {
        if (saved.contains(item.getId())) {
            item.setSelected(true);
            selectedIds.add(item.getId());
        }
        return item;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy() so a late finish broadcast doesn't reach a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
