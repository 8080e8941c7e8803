package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.weldalia.rpcgatt.BleService;
import com.weldalia.rpcgatt.BleUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.ble.GattPeer;
import stubs.ble.OtaGattDevice;
import stubs.ble.RpcGattDevice;

/**
 * The Bluetooth side of a session (the start command's {@code ble} lines): the phone's adapter, the stand-in devices
 * of stubs/ble in range, each advertising every half second while the app runs, and the system's request to turn
 * Bluetooth on, answered as the user would. The session needs {@code @Config(shadows = PeerGattShadow.class)}.
 * <pre>
 * ble rpc MAC ID MODEL APP               a Wi-Fi device that takes JSON-RPC over Bluetooth comes in range
 * ble ota MAC NAME MODEL-NUMBER [HEX]    a battery device in OTA-ready mode (bootloader version HEX) comes in range
 * ble network MAC SSID PASSWORD          a Wi-Fi network in that device's range
 * ble password MAC PASSWORD              the device asks for this digest password
 * ble value MAC UUID HEX                 the device gets a characteristic UUID holding HEX (before a connection)
 * ble busy MAC N                         the device refuses its next N JSON-RPC requests with 503 and a retry-after
 * ble hang MAC                           the device takes no more reads or writes and answers none of them
 * ble drop MAC [N]                       the device drops its link (after answering N more reads)
 * ble off | ble on                       the phone's Bluetooth turned off / on in the settings
 * ble allow | ble deny                   the user's answer to the app's request to turn Bluetooth on
 * ble show MAC                           prints the device's state
 * </pre>
 */
public class BleRange {
    public final Map<String, GattPeer> devices = new LinkedHashMap<>();
    private final Session session;
    private long lastAdvert;

    private BleRange(Session session) {
        this.session = session;
    }

    /** Before the activity is built: Bluetooth on, BleService bound as the system would bind it, the line kind and the adverts. */
    static BleRange install(Session session) {
        BleRange range = new BleRange(session);
        GattPeer.forgetAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(session.app).setComponentNameAndServiceForBindService(new ComponentName(session.app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        session.kinds.put("ble", (s, rest) -> range.line(rest.trim().split("\\s+")));
        session.ticks.add(range::advertise);
        return range;
    }

    private void advertise() {
        long now = System.currentTimeMillis();
        if (now - lastAdvert < 500) return;
        lastAdvert = now;
        for (GattPeer device : devices.values()) if (device.advertise() > 0) session.outsideAt = now;
    }

    private void line(String[] a) {
        GattPeer peer = a.length > 1 ? devices.get(a[1].toUpperCase()) : null;
        switch (a[0]) {
            case "rpc":
                add(new RpcGattDevice(a[1], a[2], a[3], a[4]));
                break;
            case "ota":
                add(new OtaGattDevice(a[1], a[2], Integer.parseInt(a[3]), BleUtils.hexStringToByteArray(a.length > 4 ? a[4] : "01000102")));
                break;
            case "network":
                rpc(a[1]).networks.put(a[2], a.length > 3 ? a[3] : "");
                break;
            case "password":
                rpc(a[1]).password = a[2];
                break;
            case "value":
                peer.addService(UUID.nameUUIDFromBytes(a[2].getBytes()).toString(), a[2]);
                peer.setValue(a[2], BleUtils.hexStringToByteArray(a[3]));
                break;
            case "busy":
                rpc(a[1]).busyRequests = Integer.parseInt(a[2]);
                break;
            case "hang":
                peer.responding = false;
                break;
            case "drop":
                if (a.length > 2) peer.dropAfterReads = Integer.parseInt(a[2]);
                else peer.dropLink();
                break;
            case "off":
            case "on":
                adapter(a[0].equals("on"));
                break;
            case "allow":
            case "deny":
                answerEnableRequest(a[0].equals("allow"));
                break;
            case "show":
                session.emit("BLE " + show(peer));
                break;
            default:
                session.emit("ERROR unknown ble line: " + String.join(" ", a));
        }
    }

    private void add(GattPeer device) {
        device.attach();
        devices.put(device.address, device);
        session.emit("BLE in range " + show(device));
    }

    private RpcGattDevice rpc(String mac) {
        return (RpcGattDevice) devices.get(mac.toUpperCase());
    }

    private void adapter(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        session.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** The system's "allow Bluetooth?" screen the app started for a result: allowing turns the adapter on first. */
    private void answerEnableRequest(boolean allow) {
        ShadowActivity activity = shadowOf(session.controller.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        if (request == null || !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            session.emit("ERROR the app did not ask to turn Bluetooth on");
            return;
        }
        if (allow) adapter(true);
        activity.receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    static String show(GattPeer d) {
        if (d instanceof RpcGattDevice) {
            RpcGattDevice r = (RpcGattDevice) d;
            return r.address + " rpc " + r.id + " " + r.model + " ssid=" + r.staSsid + " joined=" + r.joined() + " cloud=" + r.cloudEnabled
                    + " ap=" + r.apEnabled + " ble=" + r.bleEnabled + " reboots=" + r.reboots;
        }
        if (d instanceof OtaGattDevice) {
            OtaGattDevice o = (OtaGattDevice) d;
            return o.address + " ota " + o.name + " model=" + o.modelId + " chunks=" + o.chunksReceived
                    + " installed=" + (o.installed == null ? "none" : o.installed.length + " bytes, hash " + Arrays.hashCode(o.installed));
        }
        return d == null ? "no such device" : d.address;
    }
}
