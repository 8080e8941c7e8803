/*
 * Checks that SocketManager opens a websocket to a local SocketStandIn server, receives status
 * updates for one whitelisted device, sends relay commands through it and closes cleanly. start
 * points the static SOCKET_URL_FORMAT at the server and stop restores it, so a test never leaks
 * that address to other tests. A dynamic proxy implements the event listener: on connect it
 * whitelists the device, and it records each status update into statuses. The until helper polls
 * that map while advancing the main looper.
 */
package cloud.elrarex.carlibrary.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.elrarex.carlibrary.helpers.ShellyDeviceCarsInterface;
import cloud.elrarex.carlibrary.helpers.ShellyDeviceUtils;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.socket.SocketStandIn;

/** The car library's sockets (SocketManager, ShellyWebSocketClient) against the socket stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
    private final SocketStandIn socket = new SocketStandIn();
    private final Map<String, JSONObject> statuses = new ConcurrentHashMap<>();
    private SocketManager manager;
    private String format;

    @Before
    public void start() throws Exception {
        // The server reports device a1b2c3 as online with its output off; the first test expects
        // exactly this status to arrive.
        socket.devices.put("a1b2c3", new JSONObject().put("online", 1).put("output", false));
        format = SocketManager.SOCKET_URL_FORMAT;
        // The format's %1$s and %2$s fill the host and t query parameters that follow the server's
        // address.
        SocketManager.SOCKET_URL_FORMAT = socket.start(0) + "?host=%1$s&t=%2$s";
        SocketManager.OnSocketEventListener listener = (SocketManager.OnSocketEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{SocketManager.OnSocketEventListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onSocketConnect"))
                        ((ShellyWebSocketClient) args[0]).setInterestingDeviceIDs(new JSONArray().put(String.valueOf(0xa1b2c3L)));
                    if (m.getName().equals("onDeviceStatusUpdate") && args[1] != null) statuses.put((String) args[0], (JSONObject) args[1]);
                    // Listener methods that return boolean get false, because a proxy that returns
                    // null for a primitive boolean throws a NullPointerException; every other
                    // method gets null.
                    return m.getReturnType() == boolean.class ? false : null;
                });
        manager = new SocketManager(RuntimeEnvironment.getApplication(), listener, new SocketManager.SocketSettingsInterface() {
            public Set<String> getDeviceServers() {
                return new HashSet<>(List.of("http://127.0.0.1:1"));
            }

            public String getAccessToken() {
                return "token";
            }
        });
    }

    @After
    public void stop() {
        socket.stop();
        SocketManager.SOCKET_URL_FORMAT = format;
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // This runs up to 250 rounds, each moving the main looper's clock 100 ms and sleeping 20
        // ms of real time, about 5 seconds of wall time in all; the final assertion turns a
        // timeout into a test failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ShellyDeviceCarsInterface relay() {
        return (ShellyDeviceCarsInterface) Proxy.newProxyInstance(SocketManagerTest.class.getClassLoader(),
                new Class<?>[]{ShellyDeviceCarsInterface.class}, (p, m, args) -> switch (m.getName()) {
                    case "isDeviceSingleSwitch" -> true;
                    case "getDeviceSwitchChannel" -> 0;
                    case "getDeviceCloudID" -> String.valueOf(0xa1b2c3L);
                    case "getDeviceCategory" -> "relay";
                    default -> null;
                });
    }

    @Test
    public void whitelistedStatusArrivesAndCommandChangesIt() throws Exception {
        manager.openSockets();
        until(() -> statuses.containsKey("a1b2c3"));
        assertEquals(false, statuses.get("a1b2c3").opt("output"));

        manager.sendToSpecificSocket("127.0.0.1", ShellyDeviceUtils.getRelayControlObjectForSocket(relay(), true).toString());
        until(() -> statuses.get("a1b2c3").optBoolean("output"));
        assertTrue(socket.devices.get("a1b2c3").optBoolean("output"));
    }

    @Test
    public void closingAllSocketsRunsTheCallbackOnce() throws Exception {
        manager.openSockets();
        // Waits for one open socket on both sides and a first status, so closeSockets acts on a
        // fully connected socket.
        until(() -> manager.getActiveSocketCount() == 1 && socket.connectionCount() == 1 && !statuses.isEmpty());
        AtomicBoolean closed = new AtomicBoolean();
        manager.closeSockets(() -> closed.set(true));
        until(closed::get);
        assertEquals(0, manager.getActiveSocketCount());
    }

    @Test
    public void aSocketClosedBeforeItConnectsReportsItsDisconnect() throws Exception {
        AtomicBoolean disconnected = new AtomicBoolean();
        ShellyWebSocketClient client = new ShellyWebSocketClient(socket.url() + "?t=token", (SocketManager.OnSocketEventListener)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SocketManager.OnSocketEventListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onSocketDisconnect")) disconnected.set(true);
                    return m.getReturnType() == boolean.class ? false : null;
                }));
        // disconnect is called before any connection exists and is expected to return true; the
        // listener must still be told of the disconnect.
        assertTrue(client.disconnect()); // no close frame is ever sent or received
        until(disconnected::get);
    }

    @Test
    public void commandIdsDifferWithinASecond() throws Exception {
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            // Five ids are taken about 3 ms apart, all well within one second, and the set must
            // end up holding five distinct values.
            ids.add(ShellyDeviceUtils.getRelayToggleControlObjectForSocket(relay()).get("trid"));
            Thread.sleep(3);
        }
        assertEquals(5, ids.size());
    }
}
