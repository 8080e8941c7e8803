/*
 * Drives RpcHandler over a BleConnection to an RpcGattDevice and checks how it retries on a busy
 * reply and how it times out. handlerFor connects first and waits until the connection reports
 * connected with an empty queue, and only then builds the handler on BleTestSupport's
 * RpcInterface, so RPC traffic never shares the queue with connection setup. call sends one
 * request frame and idles the main looper until its completion callback has fired.
 */
package cloud.elrarex.blelib.rpc;

import static cloud.elrarex.blelib.BleTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.blelib.BleConnection;
import cloud.elrarex.blelib.BleTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ble.GattPeer;
import stubs.ble.PeerGattShadow;
import stubs.ble.RpcGattDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeerGattShadow.class)
public class RpcHandlerTest {
    private BleConnection connection;
    private RpcHandler handler;

    @After
    public void tearDown() {
        // The handler is cancelled before the connection is cleaned up, and then the static
        // GattPeer registry is emptied so the next test starts without this test's peers.
        if (handler != null) handler.cancel();
        if (connection != null) connection.cleanup();
        GattPeer.forgetAll();
    }

    /** A handler whose reads and writes go through a BleConnection to the device. */
    private RpcHandler handlerFor(RpcGattDevice device) throws Exception {
        BleTestSupport.adapterOn();
        connection = new BleConnection(RuntimeEnvironment.getApplication());
        connection.setup();
        connection.connect(device.attach(), false);
        waitFor(() -> connection.getConnectionDataLast() != null && connection.getConnectionDataLast().isConnected()
                && connection.getQueueSize() == 0, 10000);
        return new RpcHandler(BleTestSupport.rpcInterface(connection));
    }

    private RpcRequest call(String method, long ms) throws Exception {
        AtomicReference<RpcRequest> answer = new AtomicReference<>();
        handler.handleRequest(RpcRequest.Companion.createRequestFrame(method, null, null).toString(), r -> {
            answer.set(r);
            return Unit.INSTANCE;
        });
        // waitFor also runs the main looper, which is where the device's answers come through;
        // without it the callback would never arrive.
        waitFor(() -> answer.get() != null, ms);
        return answer.get();
    }

    @Test
    public void busyReplyIsRetriedAfterRetryAfterThenTheAnswerIsReturned() throws Exception {
        RpcGattDevice device = new RpcGattDevice("AA:BB:CC:00:33:01", "dev-330001", "MODEL-1", "App");
        device.busyRequests = 1;
        handler = handlerFor(device);

        RpcRequest done = call("WiFi.GetConfig", 20000);
        assertFalse(done.isTimeout());
        // busyRequests counts down from 1 to 0, showing the first attempt got a busy reply and the
        // handler sent the request again.
        assertEquals(0, device.busyRequests);
        JSONObject reply = done.getResponse().getResponseJson();
        assertEquals("dev-330001", reply.getJSONObject("result").getJSONObject("ap").getString("ssid"));
        // The reply's id must match the id in the request frame that was sent.
        assertEquals(done.getJsonRpc().getInt("id"), reply.getInt("id"));
    }

    @Test
    public void requestWithNoAnswerTimesOut() throws Exception {
        RpcGattDevice device = new RpcGattDevice("AA:BB:CC:00:33:02", "dev-330002", "MODEL-1", "App");
        handler = handlerFor(device);
        // This is set only after handlerFor, so connection setup still completes; from here on the
        // device stays silent.
        device.responding = false;

        // The wait is TIMEOUT_MS plus 15 seconds, which leaves room for the handler's own timeout
        // to fire first.
        RpcRequest done = call("WiFi.GetConfig", RpcHandler.TIMEOUT_MS + 15000);
        assertTrue(done.isTimeout());
        assertEquals("", done.getResponse().getResponse());
    }
}
