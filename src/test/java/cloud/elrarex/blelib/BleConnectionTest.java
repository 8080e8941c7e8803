/*
 * Drives BleConnection against a GattPeer through PeerGattShadow, checking the order of completed
 * requests and what remains queued when the link drops mid-queue. connectAndRun turns the adapter
 * on, attaches the peer with one service of three characteristics, subscribes to completed
 * requests before connecting, then queues the given requests and waits until each is counted as
 * pending. tearDown cleans up the connection and forgets every peer, so no device carries over
 * between tests.
 */
package cloud.elrarex.blelib;

import static cloud.elrarex.blelib.BleTestSupport.request;
import static cloud.elrarex.blelib.BleTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ble.GattPeer;
import stubs.ble.PeerGattShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeerGattShadow.class)
public class BleConnectionTest {
    /**
     * One fixed address and 128-bit UUIDs on the Bluetooth base UUID; SVC is the service that
     * holds A, B and C.
     */
    private static final String MAC = "AA:BB:CC:00:22:01";
    private static final String SVC = "0000aa00-0000-1000-8000-00805f9b34fb";
    private static final String A = "0000aa01-0000-1000-8000-00805f9b34fb";
    private static final String B = "0000aa02-0000-1000-8000-00805f9b34fb";
    private static final String C = "0000aa03-0000-1000-8000-00805f9b34fb";

    private BleConnection connection;

    @After
    public void tearDown() {
        if (connection != null) connection.cleanup();
        GattPeer.forgetAll();
    }

    /** Connects to the peer with the requests queued one by one, so the queue holds them in this order. */
    private List<BleRequest> connectAndRun(GattPeer peer, BleRequest... requests) throws Exception {
        BleTestSupport.adapterOn();
        BluetoothDevice device = peer.attach();
        peer.addService(SVC, A, B, C);
        connection = new BleConnection(RuntimeEnvironment.getApplication());
        connection.setup();
        // Subscribing before connect() also captures the discovery and MTU requests the connection
        // queues itself.
        List<BleRequest> completed = BleTestSupport.collect(connection.getSharedFlowRequestCompleted());
        connection.connect(device, false);
        // the main looper is not run here, so the link (and the queue) waits until all are queued
        for (int i = 0; i < requests.length; i++) {
            connection.enqueueRequest(requests[i]);
            // Waits up to 5 s for the count to reach i + 1, so request i is queued before the next
            // one is added; on a timeout the loop just moves on.
            long end = System.currentTimeMillis() + 5000;
            while (connection.getPendingRequestCount() < i + 1 && System.currentTimeMillis() < end) Thread.sleep(2);
        }
        return completed;
    }

    /** Discovery (6) and MTU (7) first, in either order (connect() enqueues them from two coroutines), then the rest. */
    private static List<String> typesAndUuids(List<BleRequest> requests) {
        List<String> list = new ArrayList<>();
        // Each entry is the request type, followed by the characteristic UUID when there is one,
        // for example "0 " + A for a read of A.
        for (BleRequest r : requests) list.add(r.getRequestType() + (r.getCharacteristicUUID() == null ? "" : " " + r.getCharacteristicUUID()));
        // Swapping makes an MTU-first start read as discovery-first, so one expected list serves
        // both orders.
        if (list.size() > 1 && list.get(0).equals("7")) Collections.swap(list, 0, 1);
        return list;
    }

    @Test
    public void connectsDiscoversNegotiatesMtuAndRunsTheQueueInOrder() throws Exception {
        GattPeer peer = new GattPeer(MAC, "dev");
        // The peer caps the MTU at 247, and getMtuSize must report that value after negotiation.
        peer.maxMtu = 247;
        peer.setValue(A, "one".getBytes());
        peer.setValue(B, "two".getBytes());
        // Read A, write "three" to B, then read B back.
        List<BleRequest> completed = connectAndRun(peer, request(0, A, null), request(1, B, "three".getBytes()), request(0, B, null));

        waitFor(() -> completed.size() == 5, 10000);
        // Five completions: discovery and MTU, then the three queued requests in the order they
        // were added.
        assertEquals(List.of("6", "7", "0 " + A, "1 " + B, "0 " + B), typesAndUuids(completed));
        assertEquals(247, connection.getMtuSize());
        assertTrue(connection.getConnectionDataLast().isConnected());
        assertArrayEquals("one".getBytes(), completed.get(2).getValue());
        // Reading B after the write returns the new value, and the peer holds it too.
        assertArrayEquals("three".getBytes(), completed.get(4).getValue());
        assertArrayEquals("three".getBytes(), peer.getValue(B));
        for (BleRequest r : completed) {
            assertTrue(r.getCompleted());
            assertEquals(null, r.getError());
        }
    }

    @Test
    public void disconnectMidQueueIsReportedAndTheInterruptedRequestWaitsForTheLink() throws Exception {
        // the device goes out of range while B is being read
        GattPeer peer = new GattPeer(MAC, "dev") {
            @Override
            protected byte[] read(UUID ch) {
                // Reading B makes the peer stop answering and drop the link, so the read of B
                // never completes.
                if (ch.equals(UUID.fromString(B))) {
                    responding = false;
                    dropLink();
                }
                return super.read(ch);
            }
        };
        peer.setValue(A, "one".getBytes());
        peer.setValue(B, "two".getBytes());
        List<BleRequest> completed = connectAndRun(peer, request(0, A, null), request(0, B, null), request(0, C, null));

        waitFor(() -> connection.getConnectionDataLast() != null && !connection.getConnectionDataLast().isConnected(), 10000);
        // Only the requests before the drop complete.
        assertEquals(List.of("6", "7", "0 " + A), typesAndUuids(completed));
        // The disconnect is reported without the error flag set.
        assertFalse(connection.getConnectionDataLast().getError());
        // a wait request, then B again, then C
        assertEquals(3, connection.getPendingRequestCount());
    }
}
