/*
 * Robolectric tests of the ShellyGattRpcDevice Wi-Fi inclusion chain against a simulated peer,
 * RpcGattDevice, which answers through PeerGattShadow. Setup binds BleService, attaches a peer
 * that knows network Home with password secret, and connects through BleController. It picks up
 * the processor from onDeviceProcessorFound and installs a callback that records events. Each test
 * then starts doYourMagic and advances the main looper's virtual clock with idle.
 */
package com.weldalia.rpcgatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ble.GattPeer;
import stubs.ble.PeerGattShadow;
import stubs.ble.RpcGattDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeerGattShadow.class)
public class ShellyGattRpcDeviceTest {
    private static final String MAC = "A8:03:2A:B1:23:45";
    private final List<String> events = new ArrayList<>();
    private RpcGattDevice device;
    private BleController controller;
    private ShellyGattRpcDevice processor;
    private JSONObject result;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Makes bindService for BleService connect to a Robolectric-built instance of it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        device = new RpcGattDevice(MAC, "shellyplus1-a8032ab12345", "SNSW-001X16EU", "Plus1");
        device.networks.put("Home", "secret");
        device.attach();
        // A dynamic proxy stands in for every StateListener method and returns null. That works
        // for methods returning void or an object, but a method returning a primitive would throw
        // NullPointerException on unboxing.
        BleController.StateListener listener = (BleController.StateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleController.StateListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDeviceProcessorFound")) processor = (ShellyGattRpcDevice) args[0];
                    return null;
                });
        controller = new BleController(listener, false);
        controller.bindService(app);
        controller.registerBtReceiver(app);
        // Lets the posted bind and connect callbacks run; processor is set only once the looper
        // has run them.
        idle(1);
        controller.connect(MAC);
        idle(1);
        assertNotNull(processor);
        processor.withContext(app).withBleController(controller).withCallback(new ShellyGattRpcDevice.ShellyGattDeviceCallback() {
            @Override public void inclusionEnded(boolean success, String msg, JSONObject data) { events.add("ended:" + success); result = data; }
            @Override public void inputDataRequested(int mode) { events.add("input:" + mode); }
            @Override public void magicFailed(String reason) { events.add("failed:" + reason); }
        });
    }

    @After
    public void forget() {
        // GattPeer keeps peers in a static registry, so it is cleared to keep one test's peer out
        // of the next.
        processor.cleanup();
        GattPeer.forgetAll();
    }

    /**
     * Advances the main looper's virtual clock and runs every task posted to fall due within it;
     * no real time passes.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void wifiInclusionChainEndsWithTheDeviceOnTheNetworkAndCloudOn() throws Exception {
        processor.withWiFiSSID("Home").withWiFiPassword("secret").doYourMagic(controller.getBleService().getBluetoothDevice());
        idle(60);
        // Exactly one event, so there was no input request or failure before success.
        assertEquals(List.of("ended:true"), events);
        assertTrue(device.joined());
        assertTrue(device.cloudEnabled);
        assertEquals("shellyplus1-a8032ab12345", result.getJSONObject("info").getString("id"));
        assertEquals("Home", device.staSsid);
    }

    @Test
    public void cleanupWhileTheWifiStatusIsRecheckedStopsTheRechecks() {
        // a wrong Wi-Fi password: the device does not join and its status is checked again 2 s later
        List<JSONObject> statusReplies = new ArrayList<>();
        // This callback replaces the one from setup, so events stays empty here; only status
        // replies carrying sta_ip are counted.
        processor.withCallback(new ShellyGattRpcDevice.ShellyGattDeviceCallback() {
            @Override public boolean deviceRespondedWithData(JSONObject data) {
                if (data.has("sta_ip")) statusReplies.add(data);
                return true;
            }
        }).withWiFiSSID("Home").withWiFiPassword("wrong").doYourMagic(controller.getBleService().getBluetoothDevice());
        // Polls in 100 ms steps for up to 60 virtual seconds and stops at the first status reply,
        // before the next recheck falls due.
        for (int i = 0; i < 600 && statusReplies.isEmpty(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, statusReplies.size());
        processor.cleanup();
        idle(10);
        // Ten more seconds would span several rechecks, yet the count stays at one after cleanup.
        assertEquals(1, statusReplies.size());
    }

    @Test
    public void digestChallengeAsksForThePasswordAndTheChainGoesOnWithIt() {
        device.password = "devpass";
        processor.withWiFiSSID("Home").withWiFiPassword("secret").doYourMagic(controller.getBleService().getBluetoothDevice());
        idle(30);
        // With a device password set, the chain pauses and asks for it; nothing else has happened
        // after 30 s.
        assertEquals(List.of("input:" + ShellyGattRpcDevice.MODE_DEVICE_DIGEST_PASSWORD_REQUEST), events);
        processor.setInputData(ShellyGattRpcDevice.MODE_DEVICE_DIGEST_PASSWORD_REQUEST, "devpass");
        idle(60);
        assertEquals("ended:true", events.get(1));
        assertTrue(device.cloudEnabled);
    }
}
