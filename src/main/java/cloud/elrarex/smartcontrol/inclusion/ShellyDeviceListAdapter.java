/*
 * Keeps the list of discovered devices that backs a device-picker list view, mixing Wi-Fi scan
 * results and BLE devices in one `deviceList`. Wi-Fi scans rebuild the whole list: SSIDs are
 * filtered by a Shelly name pattern and the 2.4 GHz band, merged by BSSID and sorted by signal
 * strength. BLE entries are added and updated by address, and each update flags the entry so
 * `getView` pulses its icon. If the updated entry is the selected one, the listener gets
 * `deviceSelected` again. Selection works two ways: one selected device (`mSelectedDevice`), or
 * per-device checked flags once `showShellyDevices` is on and something is checked.
 */
package cloud.elrarex.smartcontrol.inclusion;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShellyDeviceListAdapter extends ArrayAdapter<DiscoveredBleDevice> {
    /**
     * The adapter's real store: `getCount`, `getItem` and `getView` read this list rather than
     * `ArrayAdapter`'s own storage, so entries must go through this class's methods.
     */
    private final List<DiscoveredBleDevice> deviceList = new ArrayList<>();
    private OnDeviceSelectedListener onDeviceSelectedListener;
    /**
     * The single selected device, matched to list entries by address; `clear` and
     * `removeItem(DiscoveredBleDevice)` reset it.
     */
    private DiscoveredBleDevice mSelectedDevice = null;
    private boolean singleDeviceSelectionOnly = false;
    private String deviceFilter = "";
    /**
     * When false, Wi-Fi scans keep only non-Shelly SSIDs; when true, they keep only Shelly SSIDs
     * and the checkbox multi-select is enabled.
     */
    public boolean showShellyDevices = false;

    private final Context mContext;

    /**
     * The resource id 0 is never used, because `getView` inflates its own layout. The list is
     * filled at once while `showShellyDevices` is still false, so only non-Shelly networks appear
     * until `update` runs after the flag is set.
     */
    public ShellyDeviceListAdapter(Context context, List<ScanResult> wifiList) {
        super(context, 0);
        mContext = context;

        processWiFiList(wifiList);
    }

    public List<DiscoveredBleDevice> getDeviceList() {
        return deviceList;
    }
    /**
     * The duplicate check uses `DiscoveredBleDevice` equality rather than the address matching
     * used elsewhere, and it neither sorts nor calls `notifyDataSetChanged`.
     */
    public void addItem(DiscoveredBleDevice newItem) {
        if(deviceList.contains(newItem)) return;
        deviceList.add(newItem);
    }

    /**
     * Only the first entry whose address matches, ignoring case, is updated; with no match nothing
     * happens and no listener is called.
     */
    public void updateBleItemAdvData(String macAddress, Map<Integer, BleUtils.AdRecord> pduList) {
        for(DiscoveredBleDevice device : deviceList) {
            if(device.getAddress().equalsIgnoreCase(macAddress)) {
                device.updateAdvPduList(pduList);
                device.setJustUpdated(true);
                notifyDataSetChanged();
                if (mSelectedDevice != null && device.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress())) {
                    if (onDeviceSelectedListener != null) {
                        onDeviceSelectedListener.deviceSelected(device);
                    }
                }
                break;
            }
        }
    }

    public void updateBleItemFlags(String macAddress, short flags) {
        for(DiscoveredBleDevice device : deviceList) {
            if(device.getAddress().equalsIgnoreCase(macAddress)) {
                device.setDeviceFlags(flags);
                device.setJustUpdated(true);
                notifyDataSetChanged();
                if (mSelectedDevice != null && device.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress())) {
                    if (onDeviceSelectedListener != null) {
                        onDeviceSelectedListener.deviceSelected(device);
                    }
                }
                break;
            }
        }
    }

    /**
     * Unlike the advertising and flags updates, this does not call `notifyDataSetChanged` or mark
     * the entry as just updated, so the view shows the change only on its next redraw.
     */
    public void updateBleItemDataRead(String macAddress, boolean status) {
        for(DiscoveredBleDevice device : deviceList) {
            if(device.getAddress().equalsIgnoreCase(macAddress)) {
                device.setDataRead(status);
                break;
            }
        }
    }


    public void updateBleItemAuthEnabled(String macAddress, boolean status) {
        for(DiscoveredBleDevice device : deviceList) {
            if(device.getAddress().equalsIgnoreCase(macAddress)) {
                device.setAuthEnabled(status);
                break;
            }
        }
    }

    /**
     * Swaps the new object into the old slot, so the list order is kept without re-sorting.
     */
    public void updateBleItem(DiscoveredBleDevice item) {
        for(int i = 0; i < deviceList.size(); i++) {
            DiscoveredBleDevice device = deviceList.get(i);
            if(device.getAddress().equalsIgnoreCase(item.getAddress())) {
                deviceList.set(i, item);
                item.setJustUpdated(true);
                notifyDataSetChanged();

                if (mSelectedDevice != null && device.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress())) {
                    if (onDeviceSelectedListener != null) {
                        onDeviceSelectedListener.deviceSelected(device);
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears only this class's list and the selection; the checked flags are dropped along with
     * their entries.
     */
    @Override
    public void clear() {
        deviceList.clear();
        mSelectedDevice = null;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds from a new scan; `processWiFiList` clears the list first, so BLE entries are
     * discarded too.
     */
    public void update(List<ScanResult> wifiList) {
        processWiFiList(wifiList);
    }

    /**
     * A null argument is ignored. Otherwise the list is rebuilt without entries whose address
     * equals the given one, and the listener receives the passed object whether or not an entry
     * matched.
     */
    public void removeItem(DiscoveredBleDevice deviceToRemove) {
        if(deviceToRemove == null) return;
        if(mSelectedDevice != null && mSelectedDevice.getAddress().equalsIgnoreCase(deviceToRemove.getAddress())) {
            mSelectedDevice = null;
        }

        List<DiscoveredBleDevice> newList = new ArrayList<>();
        String mac = deviceToRemove.getAddress();

        for(DiscoveredBleDevice item : deviceList) {
            if(!item.getAddress().equals(mac)) {
                newList.add(item);
            }
        }

        deviceList.clear();
        deviceList.addAll(newList);

        notifyDataSetChanged();
        Utils.logData("Device removed from list: " + deviceToRemove);
        if(onDeviceSelectedListener != null) onDeviceSelectedListener.deviceRemoved(deviceToRemove);
    }

    /**
     * This overload leaves `mSelectedDevice` untouched. It tells the listener only when an entry
     * matched, and if several matched, the last one is reported.
     */
    public void removeItem(String deviceMacToRemove) {
        List<DiscoveredBleDevice> newList = new ArrayList<>();
        DiscoveredBleDevice deviceRemoved = null;

        for(DiscoveredBleDevice item : deviceList) {
            if(!item.getAddress().equals(deviceMacToRemove)) {
                newList.add(item);
            } else {
                deviceRemoved = item;
            }
        }

        deviceList.clear();
        deviceList.addAll(newList);
        notifyDataSetChanged();
        if(onDeviceSelectedListener != null && deviceRemoved != null) onDeviceSelectedListener.deviceRemoved(deviceRemoved);
    }

    /**
     * Routes through `deviceSelected`, so a null or absent device gives position -1 and
     * `noDeviceSelected`. In multi-select mode with items checked, the found entry's check is
     * toggled instead.
     */
    public void selectThisDevice(DiscoveredBleDevice discoveredBleDevice) {
        mSelectedDevice = discoveredBleDevice;
        deviceSelected(getDevicePosition(discoveredBleDevice));
    }
    private int getDevicePosition(DiscoveredBleDevice item) {
        if(item == null) return -1;
        for(int pos = 0; pos < deviceList.size(); pos++) {
            DiscoveredBleDevice device = deviceList.get(pos);
            if(device.getAddress().equalsIgnoreCase(item.getAddress())) return pos;
        }
        return -1;
    }

    /**
     * Only BLE entries count; a Wi-Fi entry with the same address gives false.
     */
    public boolean containsBluetoothDevice(String macAddress) {
        for(DiscoveredBleDevice item : deviceList) {
            if(item != null) {
                if (item.getDeviceType() == DiscoveredBleDevice.DeviceType.BLE) {
                    if (item.getAddress().equalsIgnoreCase(macAddress)) return true;
                }
            }
        }
        return false;
    }

    /**
     * The comparison SSID is trimmed, stripped of quotes and lowercased, so "\"Shelly1-A1B2C3\""
     * becomes "shelly1-a1b2c3".
     */
    private void processWiFiList(List<ScanResult> wifiList) {
        deviceList.clear();
        for(ScanResult item : wifiList) {
            String ssid = item.SSID.trim().replaceAll("\"","").toLowerCase();
            // The pattern needs a "shelly" prefix, then a dash and 6 to 12 hex digits at the end:
            // "shellyplus1-a1b2c3" matches, while "home-net" and "shelly1-a1b" do not.
            boolean isShellySsid = ssid.matches("^shelly(.*?)-[0-9A-Fa-f]{6,12}$");

            // Hidden (empty) SSIDs and anything at 2500 MHz or above are dropped, which leaves the
            // 2.4 GHz band. The Shelly test acts as an exclusive choice driven by
            // `showShellyDevices`.
            if ((!ssid.isEmpty()) && (item.frequency < 2500) &&
                (( !showShellyDevices && !isShellySsid ) ||
                ( showShellyDevices && isShellySsid ))) {
                // The list was just cleared, so this only merges repeated BSSIDs within one scan;
                // the later entry's level wins.
                DiscoveredBleDevice existingItem = findWiFiItem(item);
                if (existingItem == null) deviceList.add(new DiscoveredBleDevice(item, null).setSignalStrength(item.level));
                else existingItem.setSignalStrength(item.level);
            }
        }

        sortDevices();
    }

    /**
     * Returns a new list holding references to the same entries, so changes to them show in the
     * adapter.
     */
    public List<DiscoveredBleDevice> getAllDevicesByType(DiscoveredBleDevice.DeviceType devType) {
        List<DiscoveredBleDevice> list = new ArrayList<>();
        for(DiscoveredBleDevice bleDevice : deviceList)
            if(bleDevice.getDeviceType() == devType) list.add(bleDevice);
        return list;
    }

    public void removeDuplicateDevices() {
        List<DiscoveredBleDevice> newList = new ArrayList<>(deviceList);
        // WiFi entries named like a BLE device are dropped; the BLE entry is kept
        // and marked as having a WiFi equivalent.

        List<DiscoveredBleDevice> bluetoothDevices = getAllDevicesByType(DiscoveredBleDevice.DeviceType.BLE);

        for (DiscoveredBleDevice bleDevice : bluetoothDevices) {
            String bleName = bleDevice.getName();
            // Reset first so a BLE entry loses its Wi-Fi badge when its Wi-Fi twin no longer
            // appears in the scan.
            bleDevice.setHasWiFiEquivalent(false);
            for (int i = 0; i < newList.size(); i++) {
                DiscoveredBleDevice currentDevice = newList.get(i);
                if (currentDevice.getDeviceType() == DiscoveredBleDevice.DeviceType.WIFI) {
                    // The names must match exactly, case included.
                    if (currentDevice.getName().equals(bleName)) {
                        bleDevice.setHasWiFiEquivalent(true);
                        Utils.logData("Removing WiFi device in favour of its BLE equivalent: " + currentDevice.getName());
                        newList.remove(currentDevice);
                        // Removing shifts later elements left by one; stepping back keeps the next
                        // element from being skipped.
                        i--;
                    }
                }
            }
        }
        deviceList.clear();
        deviceList.addAll(newList);
        notifyDataSetChanged();
    }

    public void sortDevices() {
        // Sorts from strongest to weakest by swapping the arguments: for example -40 comes before
        // -70.
        deviceList.sort((o1, o2) -> Integer.compare(o2.getSignalStrength(), o1.getSignalStrength()));
        notifyDataSetChanged();
    }

    /**
     * Overridden so the view reads `deviceList` and not the superclass's empty storage.
     */
    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public DiscoveredBleDevice getItem(int position) {
        return deviceList.get(position);
    }

    /**
     * Returns the first entry whose address matches ignoring case, or null.
     */
    public DiscoveredBleDevice getItem(String macAddress) {
        for(DiscoveredBleDevice device : deviceList) {
            if(device.getAddress().equalsIgnoreCase(macAddress)) return device;
        }
        return null;
    }

    /**
     * Only Wi-Fi entries are searched, and the BSSID must match exactly.
     */
    public DiscoveredBleDevice findWiFiItem(ScanResult discovered) {
        for(DiscoveredBleDevice s : deviceList) {
            if(s.getDeviceType() == DiscoveredBleDevice.DeviceType.WIFI && s.getAddress().equals(discovered.BSSID)) {
                return s;
            }
        }
        return null;
    }
    /**
     * Searches entries of every type by exact name, skipping null entries and null names.
     */
    public DiscoveredBleDevice findSSID(String discovered) {

        for(DiscoveredBleDevice device : deviceList) {
            if(device!=null && device.getName()!=null){
                if(device.getName().equals(discovered)) return device;
            }
        }
        return null;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and `convertView` is ignored, so the listeners
        // below always capture this call's position and item.
        LayoutInflater inflater = LayoutInflater.from(getContext().getApplicationContext());
        View v = inflater.inflate(R.layout.wifi_list_item, parent, false);
        DiscoveredBleDevice item = deviceList.get(position);
        // This selection check compares addresses with case.
        boolean isSelected = (mSelectedDevice != null && mSelectedDevice.getAddress().equals(item.getAddress()));
        String ssid = item.getName();

            TextView devName = v.findViewById(R.id.wifiSSID);
            devName.setText(ssid);
            TextView devBssid = v.findViewById(R.id.wifiBSSID);
            devBssid.setText(item.getAddress().toUpperCase());
            ImageView signalLevel = v.findViewById(R.id.wifiRSSI);
            ImageView bleHasWiFi = v.findViewById(R.id.bleHasWifi);
            ImageView locked = v.findViewById(R.id.locked);
            ImageView batteryLevel = v.findViewById(R.id.batteryLevel);

            // Only BLE gets the Bluetooth icon; every other type is treated as Wi-Fi and must
            // carry a `ScanResult`.
            switch (deviceList.get(position).getDeviceType()) {
                case BLE -> {
                    bleHasWiFi.setVisibility(item.hasWiFiEquivalent() ? View.VISIBLE : View.GONE);
                    locked.setVisibility(item.isAuthEnabled() ? View.VISIBLE : View.GONE);
                    signalLevel.setImageResource(R.drawable.icon_bluetooth);
                }
                default -> {
                    bleHasWiFi.setVisibility(View.GONE);
                    ScanResult wifiInfo = deviceList.get(position).getScanResult();
                    locked.setVisibility(NetworkUtils.isWiFiPasswordProtected(wifiInfo) ? View.VISIBLE : View.GONE);

                    // Strength values other than 1 to 3 keep the poor icon.
                    int imgResource = R.drawable.wifi_signal_poor;
                    switch (NetworkUtils.getWiFiSignalStrength(wifiInfo.level)) {
                        case 1 -> imgResource = R.drawable.wifi_signal_fair;
                        case 2 -> imgResource = R.drawable.wifi_signal_good;
                        case 3 -> imgResource = R.drawable.wifi_signal_excellent;
                    }
                    signalLevel.setImageResource(imgResource);
                }
            }
            // A negative battery level hides the icon. Levels pick a bucket: 20 gives the 25%
            // icon, 60 the 75% icon and 90 the full icon.
            batteryLevel.setVisibility(item.getBatteryLevel() >= 0 ? View.VISIBLE : View.GONE);
            if(item.getBatteryLevel() >= 0) {
                int batResource = R.drawable.battery_100;
                if(item.getBatteryLevel() <= 25) batResource = R.drawable.battery_025;
                else if(item.getBatteryLevel() <= 50) batResource = R.drawable.battery_050;
                else if(item.getBatteryLevel() <= 75) batResource = R.drawable.battery_075;
                batteryLevel.setImageResource(batResource);
            }

            CheckBox toggle = v.findViewById(R.id.toggle);
            toggle.setChecked(item.isChecked());
            // Attached after `setChecked`, so setting the initial state does not fire this
            // listener.
            toggle.setOnCheckedChangeListener((compoundButton, b) -> {
                item.setChecked(b);
                v.setActivated(b);
                if (onDeviceSelectedListener != null) onDeviceSelectedListener.deviceCheckedStateChanged();
            });



            // The checkbox appears only in Shelly mode when multi-select is allowed.
            toggle.setVisibility(showShellyDevices && !singleDeviceSelectionOnly ? View.VISIBLE : View.GONE);
            v.setActivated(isSelected);
            // Taps on the name, address, signal icon and lock icon all select the row through
            // `deviceSelected`.
            v.findViewById(R.id.wifiSSID).setOnClickListener(v1 -> deviceSelected(position));
            v.findViewById(R.id.wifiBSSID).setOnClickListener(v12 -> deviceSelected(position));
            signalLevel.setOnClickListener(v13 -> deviceSelected(position));
            locked.setOnClickListener(v14 -> deviceSelected(position));

        // The pulse starts only if no animation is running or set up. `justUpdated` is cleared
        // only when the pulse actually starts, so a skipped pulse is retried on a later redraw.
        if (item.isJustUpdated()) {
            if ((signalLevel.getAnimation() == null) || (!signalLevel.getAnimation().isInitialized())) {
                Animation anim = AnimationUtils.loadAnimation(mContext, cloud.elrarex.applibrary.R.anim.pulse_once);
                signalLevel.startAnimation(anim);
                item.setJustUpdated(false);
            }
        } else {
            signalLevel.clearAnimation();
        }
        return v;
    }

    /**
     * A negative position tells the listener nothing is selected. In Shelly mode, once at least
     * one item is checked, taps toggle that item's check without calling
     * `deviceCheckedStateChanged`. Otherwise the tap replaces the single selection and notifies
     * the listener.
     */
    private void deviceSelected(int position) {
        if (position < 0 ) {
            if (onDeviceSelectedListener != null) {
                onDeviceSelectedListener.noDeviceSelected();
            }
            return;
        }
        DiscoveredBleDevice sel = deviceList.get(position);
        if (showShellyDevices && (getSelectedDevicesCount() > 0)) {
            sel.setChecked(!sel.isChecked());
            notifyDataSetChanged();
        } else {
            mSelectedDevice = sel;
            if (onDeviceSelectedListener != null) {
                onDeviceSelectedListener.deviceSelected(mSelectedDevice);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Counts checked flags only; `mSelectedDevice` is not included.
     */
    public int getSelectedDevicesCount() {
        int selectedCount = 0;
        for(DiscoveredBleDevice device : deviceList) {
            if(device.isChecked()) selectedCount++;
        }
        return selectedCount;
    }

    /**
     * The first checked entry in list order wins; the single selection is returned only when
     * nothing is checked.
     */
    public DiscoveredBleDevice getSingleSelectedDevice() {
        for(DiscoveredBleDevice device : deviceList) {
            if(device.isChecked()) return device;
        }
        if(mSelectedDevice != null) return mSelectedDevice;

        return null;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        onDeviceSelectedListener = listener;
    }

    /**
     * Used only to hide the checkbox in `getView`; tap selection is not affected.
     */
    public void setSingleDeviceSelectionOnly(boolean singleOnly) {
        singleDeviceSelectionOnly = singleOnly;
    }

    public void setDeviceFilter(String devFilter) {
        deviceFilter = devFilter;
    }


    /**
     * `deviceSelected` fires on taps and when the selected entry is updated. `deviceRemoved` fires
     * from both `removeItem` methods. `noDeviceSelected` fires when selecting a null or unknown
     * device, and `deviceCheckedStateChanged` fires only from the row checkbox.
     */
    public interface OnDeviceSelectedListener {
        void deviceSelected(DiscoveredBleDevice discoveredDevice);
        void deviceRemoved(DiscoveredBleDevice discoveredDevice);
        void noDeviceSelected();
        void deviceCheckedStateChanged();
    }
}
