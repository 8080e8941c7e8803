package stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in Bluetooth LE device (not a real radio): a GATT peer looked up by address through {@link PeerGattShadow},
 * holding its services and characteristic values, and an advertiser that pushes its advert (manufacturer id
 * 0x0BA9 with flags, MAC and model tags, optional local name) to the LE scans the app has running, as the
 * radio would. Subclasses answer writes and reads from their own state.
 */
public class GattPeer {
    public static final int COMPANY_ID = 0x0BA9;
    private static final Map<String, GattPeer> BY_ADDRESS = new ConcurrentHashMap<>();

    public final String address;
    public String name;
    /** Local name record of the advert (null: none). */
    public String localName;
    /** Flags tag of the manufacturer data: bit 0 discoverable (set while it advertises), 1 protected, 3 buzzer, 4 pairing mode. */
    public int advertFlags = 0x01, modelId, rssi = -60;
    public boolean advertising = true;
    /** False: the device takes no more reads or writes and answers none of them (hung, or out of range). */
    public boolean responding = true;
    /** Above 0: the device drops the link after answering that many more reads. */
    public int dropAfterReads;
    final List<BluetoothGattService> services = new ArrayList<>();
    final Map<UUID, byte[]> values = new HashMap<>();
    public int maxMtu = 517;
    int mtu = 23;
    PeerGattShadow client;

    public GattPeer(String address, String name) {
        this.address = address.toUpperCase();
        this.name = name;
    }

    public static GattPeer find(String address) {
        return address == null ? null : BY_ADDRESS.get(address.toUpperCase());
    }

    public static void forgetAll() {
        BY_ADDRESS.clear();
    }

    /** Puts the device in range: registered for GATT look-ups, its name known, connections accepted. */
    public BluetoothDevice attach() {
        BY_ADDRESS.put(address, this);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            if (find(address) == this) ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(address);
        }));
        return device;
    }

    public BluetoothGattService addService(String serviceUuid, String... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristicUuids) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        services.add(service);
        return service;
    }

    /** A write from the app; returns the GATT status sent back. */
    protected int write(UUID ch, byte[] value) {
        values.put(ch, value);
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** A read from the app; null answers "read not permitted". */
    protected byte[] read(UUID ch) {
        return values.get(ch);
    }

    public void setValue(String uuid, byte[] value) {
        values.put(UUID.fromString(uuid), value);
    }

    public byte[] getValue(String uuid) {
        return values.get(UUID.fromString(uuid));
    }

    public void notifyClient(String uuid, byte[] value) {
        if (client != null) client.deliverNotification(UUID.fromString(uuid), value);
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /** The device drops the link (reboot, out of range). */
    public void dropLink() {
        if (client != null) client.dropLink();
    }

    /**
     * Raw advert: flags, manufacturer data A9 0B | 01 flags(LE) | 0B model(LE) | 0A MAC(reversed), local name. The tags
     * come in the order blelib's BleDevice reads them; rpcgatt's BleUtils takes them in any order.
     */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) mac[5 - i] = (byte) Integer.parseInt(parts[i], 16);
        ByteArrayOutputStream mfd = new ByteArrayOutputStream();
        mfd.write(COMPANY_ID & 0xFF);
        mfd.write(COMPANY_ID >> 8);
        mfd.write(0x01);
        mfd.write(advertFlags & 0xFF);
        mfd.write((advertFlags >> 8) & 0xFF);
        mfd.write(0x0B);
        mfd.write(modelId & 0xFF);
        mfd.write((modelId >> 8) & 0xFF);
        mfd.write(0x0A);
        mfd.write(mac, 0, 6);
        out.write(mfd.size() + 1);
        out.write(0xFF);
        out.write(mfd.toByteArray(), 0, mfd.size());
        if (localName != null) {
            byte[] n = localName.getBytes(StandardCharsets.UTF_8);
            out.write(n.length + 1);
            out.write(0x09);
            out.write(n, 0, n.length);
        }
        return out.toByteArray();
    }

    /**
     * One advert on the air: delivered to every running LE scan whose filters match it (an empty filter list
     * matches everything, as on a phone). Returns how many scans received it.
     */
    public int advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (!advertising || scanner == null) return 0;
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), 1, 1, 0, 255, 127,
                rssi, 0, ScanRecord.parseFromBytes(advertisement()), System.nanoTime());
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        int delivered = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowScanner.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) continue;
            List<ScanFilter> filters = scan.scanFilters() != null ? scan.scanFilters() : new ArrayList<>();
            boolean matches = filters.isEmpty();
            for (ScanFilter filter : filters) matches |= filter.matches(result);
            if (matches) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                delivered++;
            }
        }
        return delivered;
    }
}
