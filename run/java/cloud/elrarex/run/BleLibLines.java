package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import cloud.elrarex.blelib.BTHome;
import cloud.elrarex.blelib.BleConnection;
import cloud.elrarex.blelib.BleDevice;
import cloud.elrarex.blelib.BleRequest;
import cloud.elrarex.blelib.BleTestSupport;
import cloud.elrarex.blelib.ConnectionData;
import cloud.elrarex.blelib.ScanBle;
import cloud.elrarex.blelib.ScanService;
import cloud.elrarex.blelib.UtilsBle;
import cloud.elrarex.blelib.rpc.RpcHandler;
import cloud.elrarex.blelib.rpc.RpcRequest;

import com.weldalia.rpcgatt.BleUtils;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlinx.coroutines.Job;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.ble.GattPeer;

/**
 * The blelib lines of the start command: the README's example of the Bluetooth library (cloud.elrarex.blelib) run
 * against the stand-in devices the {@code ble} lines put in range.
 * <pre>
 * blelib scan                          ScanBle scans through ScanService: BLELIB device MAC model= name= gen= id=
 * blelib read MAC                      BleConnection connects and runs the device's data requests: BLELIB done
 *                                      TYPE CHARACTERISTIC VALUE [error], then BLELIB data {the device's data}
 * blelib rpc MAC METHOD [JSON-PARAMS]  RpcHandler sends a JSON-RPC request over a new connection: BLELIB rpc send
 *                                      FRAME (once per try), then BLELIB rpc answer JSON or BLELIB rpc timeout
 * blelib bthome HEX                    BTHome decodes a sensor advert's service data: BLELIB bthome NAME VALUE
 * </pre>
 * The link changes of the latest connection to each device print as they come: BLELIB link MAC connected= error=.
 */
final class BleLibLines {
    private final Map<String, BleConnection> connections = new LinkedHashMap<>();
    private final Map<String, Job> links = new LinkedHashMap<>();
    private ScanBle scanBle;

    private BleLibLines() {
    }

    static void add(Session session) {
        BleLibLines lines = new BleLibLines();
        session.kinds.put("blelib", (s, rest) -> lines.line(s, rest.trim().split("\\s+", 4)));
    }

    private void line(Session s, String[] a) throws Exception {
        switch (a[0]) {
            case "scan":
                scan(s);
                break;
            case "read":
                read(s, a[1].toUpperCase());
                break;
            case "rpc":
                rpc(s, a[1].toUpperCase(), a[2], a.length > 3 ? new JSONObject(a[3]) : null);
                break;
            case "bthome":
                bthome(s, a[1]);
                break;
            default:
                s.emit("ERROR unknown blelib line: " + String.join(" ", a));
        }
    }

    /** ScanBle starts and binds ScanService (bound as the system binds it), which scans while the devices advertise. */
    private void scan(Session s) throws Exception {
        if (scanBle == null) {
            shadowOf(s.app).setComponentNameAndServiceForBindService(new ComponentName(s.app, ScanService.class),
                    Robolectric.setupService(ScanService.class).onBind(null));
            scanBle = new ScanBle(BluetoothAdapter.getDefaultAdapter());
            scanBle.getScanFilters().add(ScanBle.Companion.scanFilterByManufacturer(GattPeer.COMPANY_ID));
            scanBle.setup(s.app);
            s.settle();
        }
        ScanService service = scanBle.getService();
        service.startScan(scanBle.getScanFilters());
        s.settle();
        service.stopScan();
        for (BleDevice d : new TreeMap<>(service.getBleDevices()).values())
            s.emit("BLELIB device " + d.getBluetoothDevice().getAddress() + " model=" + d.getModel() + " name=" + d.getName()
                    + " gen=" + d.getGen() + " id=" + d.getDeviceId());
    }

    /** The device's data requests, queued on a new connection before the link comes up, so they run in this order. */
    private void read(Session s, String mac) throws Exception {
        BleDevice device = scanBle != null && scanBle.getService().getBleDevices().containsKey(mac) ? scanBle.getService().getBleDevices().get(mac)
                : BleDevice.Companion.from(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), null);
        BleConnection connection = connection(s, mac);
        AtomicInteger done = new AtomicInteger();
        Job printing = BleTestSupport.collect(connection.getSharedFlowRequestCompleted(), r -> {
            s.emit("BLELIB done " + describe(r));
            done.incrementAndGet();
        });
        connection.connect(device.getBluetoothDevice(), false);
        List<BleRequest> requests = device.getDeviceDataRequests();
        for (int i = 0; i < requests.size(); i++) {
            connection.enqueueRequest(requests.get(i));
            int queued = i + 1;
            await(() -> connection.getPendingRequestCount() >= queued, 5000, false);
        }
        // discovery and MTU come first
        await(() -> done.get() >= requests.size() + 2 || linkLost(connection), BleConnection.CONNECTION_TIMEOUT_MS + 5000, true);
        printing.cancel(null);
        s.emit("BLELIB data " + device.deviceData());
    }

    private void rpc(Session s, String mac, String method, JSONObject params) throws Exception {
        BleConnection connection = connection(s, mac);
        connection.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), false);
        await(() -> connection.getConnectionDataLast() != null && connection.getQueueSize() == 0, BleConnection.CONNECTION_TIMEOUT_MS + 5000, true);
        RpcHandler handler = new RpcHandler(BleTestSupport.rpcInterface(connection));
        Job printing = BleTestSupport.collect(handler.getSharedFlowOnExecute(), r -> {
            if (r != null) s.emit("BLELIB rpc send " + r.getJsonString());
        });
        AtomicReference<RpcRequest> answer = new AtomicReference<>();
        handler.handleRequest(RpcRequest.Companion.createRequestFrame(method, params, null).toString(), r -> {
            answer.set(r);
            return Unit.INSTANCE;
        });
        await(() -> answer.get() != null, RpcHandler.TIMEOUT_MS + 15000, true);
        printing.cancel(null);
        handler.cancel();
        RpcRequest r = answer.get();
        s.emit(r == null ? "ERROR no answer from RpcHandler" : r.isTimeout() ? "BLELIB rpc timeout" : "BLELIB rpc answer " + r.getResponse().getResponseJson());
    }

    /** The readings BTHome decodes from a sensor advert's service data (with or without the service UUID in front). */
    private static void bthome(Session s, String hex) {
        BTHome.Companion b = BTHome.Companion;
        byte[] d = BleUtils.hexStringToByteArray(hex.toUpperCase().startsWith(BTHome.UUID_BT_HOME) ? hex.substring(4) : hex);
        s.emit("BLELIB bthome version " + b.versionBTHome(d[0]) + " encrypted " + b.isEncrypted(d[0]) + " trigger " + b.isTriggerBased(d[0]));
        byte[][] types = {{BTHome.VALUE_TYPE_BATTERY_LEVEL, 1}, {BTHome.VALUE_TYPE_HUMIDITY, 1}, {BTHome.VALUE_TYPE_TEMPERATURE, 2}};
        for (byte[] t : types) {
            byte[] value = b.getValueArray(d, t[0], t[1]);
            if (value != null) s.emit("BLELIB bthome " + b.getBtHomeMap().get(t[0]) + " " + b.decode(t[0], value));
        }
        if (b.isButtonPress(d)) s.emit("BLELIB bthome button " + b.getValue(d, BTHome.VALUE_TYPE_BUTTON_PRESS));
    }

    /** A new connection to the device, the earlier one closed; its link changes are printed from now on. */
    private BleConnection connection(Session s, String mac) throws Exception {
        BleConnection old = connections.remove(mac);
        if (old != null) {
            links.remove(mac).cancel(null);
            old.disconnect();
            old.cleanup();
        }
        BleConnection connection = new BleConnection(s.app);
        connection.setup();
        links.put(mac, BleTestSupport.collect(connection.getConnectionData(), (ConnectionData c) ->
                s.emit("BLELIB link " + mac + " connected=" + c.isConnected() + " error=" + c.getError() + (c.getError() ? " " + c.getErrorMsg() : ""))));
        connections.put(mac, connection);
        return connection;
    }

    private static boolean linkLost(BleConnection connection) {
        ConnectionData last = connection.getConnectionDataLast();
        return last != null && !last.isConnected();
    }

    private static String describe(BleRequest r) {
        String uuid = r.getCharacteristicUUID();
        return r.getTypeName() + (uuid == null ? "" : " " + BleDevice.Companion.getUUIDName(uuid))
                + (r.getValue() == null ? "" : " " + UtilsBle.Companion.hexValue(r.getValue()))
                + (r.getError() == null || r.getError().isEmpty() ? "" : " error=" + r.getError().trim());
    }

    /** Waits until done holds; running: the main looper runs meanwhile, its clock in step with real time. */
    private static void await(BooleanSupplier done, long ms, boolean running) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (running) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
