/*
 * Tests start the page's LAN sweep, the saved-address sweep, the sweep blacklist and the mDNS
 * browse through Session URLs, and check the JSON events the page receives. Setup picks one free
 * port, which every device and host() server then listens on, and narrows the sweep to five
 * loopback addresses. Devices and hosts must be created before the page URL is requested, so they
 * are already listening when the sweep asks. events() parses the SCRIPT lines collected in
 * session.out, and byIp() polls them until enough have arrived, then indexes them by address.
 */
package cloud.elrarex.smartcontrol.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.Session;
import cloud.elrarex.smartcontrol.DefaultPreferences;
import cloud.elrarex.smartcontrol.activities.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The LAN sweep and the mDNS browse as the page starts them, against stand-in devices on 127.0.0.x. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class DiscoveryTest {

    private Session session;
    /**
     * Every server host() starts goes in here, so stop() can close them all and free the shared
     * port for the next test.
     */
    private final List<HttpServer> hosts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The session reads its cloud files from the ../run/cloud folder and prints to a stream
        // that discards everything.
        session = new Session(new File("../run/cloud"), new PrintStream(OutputStream.nullOutputStream())).start();
        // Port 0 lets the system choose a free port on 127.0.0.2. The socket closes when the try
        // block ends, so host() can bind the same number. That number becomes
        // DiscoverNetScan.devicePort.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
            DiscoverNetScan.devicePort = free.getLocalPort();
        }
        // The phone at 127.0.0.1 on a /8, capped to a /29: the sweep asks 127.0.0.2 to 127.0.0.6.
        NetworkUtils.localIPv4Address = "127.0.0.1/8";
        MainActivity.minNetmaskValue = 29;
    }

    @After
    public void stop() {
        // stop(0) closes each server at once, without waiting for exchanges still open.
        for (HttpServer h : hosts) h.stop(0);
        session.stop();
    }

    /** A host that answers every request with the given status and body. */
    private HttpServer host(String address, int status, String body) throws Exception {
        // All hosts bind the same devicePort, each on its own 127.0.0.x address. That is what lets
        // several servers run side by side.
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), DiscoverNetScan.devicePort), 0);
        // HttpServer sends each request to the longest matching context, so "/" catches every path
        // that no more specific context claims.
        h.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A fixed length is declared from the UTF-8 bytes. An empty body would give length 0,
            // which HttpServer treats as chunked rather than empty.
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        h.start();
        hosts.add(h);
        return h;
    }

    /** The page events sent so far: [name, data]. */
    private List<JSONArray> events(String name) throws Exception {
        List<JSONArray> found = new ArrayList<>();
        for (String line : session.out) {
            // The lines look like `SCRIPT ...apply(null, ["name",{...}])`. The text after
            // "apply(null, " (12 characters), minus the final ")", is the JSON array of name and
            // data.
            int i = line.indexOf("apply(null, ");
            if (!line.startsWith("SCRIPT ") || i < 0) continue;
            JSONArray event = new JSONArray(line.substring(i + 12, line.length() - 1));
            if (event.getString(0).equals(name)) found.add(event);
        }
        return found;
    }

    private void waitFor(Predicate<Void> done) throws Exception {
        // waitFor polls for up to 25 s and calls settle() each round. On timeout it returns
        // without failing, so the assertions that follow report any shortfall.
        long end = System.currentTimeMillis() + 25000;
        while (!done.test(null) && System.currentTimeMillis() < end) session.settle();
    }

    private Map<String, JSONObject> byIp(String event, int count) throws Exception {
        waitFor(v -> {
            try {
                return events(event).size() >= count;
            } catch (Exception e) {
                // Predicate cannot throw checked exceptions, so JSON errors are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        Map<String, JSONObject> m = new TreeMap<>();
        for (JSONArray e : events(event)) m.put(e.getJSONObject(1).getString("ip"), e.getJSONObject(1));
        return m;
    }

    @Test
    public void sweepFindsTheDevicesAndTellsTheRestApart() throws Exception {
        // The arguments come back in the events as address, gen, type, mac and fw, as the
        // assertions below show.
        session.device("127.0.0.2", "1", "SW1", "A4CF12F45A3B", "20230913-1/v1.14.0");
        session.device("127.0.0.3", "3", "PlugX", "B4CF12F45A3C", "1.2.0-beta");
        host("127.0.0.4", 200, "<html>router</html>");

        // The netScan URL answers at once with the scanID as its data. The results arrive later as
        // events.
        assertEquals("{\"isok\":true,\"data\":7}", session.page("https://app.native/netScan?scanID=7").text());
        Map<String, JSONObject> devices = byIp("netScanDevice", 2);
        Map<String, JSONObject> failed = byIp("netScanFailed", 3);

        JSONObject one = devices.get("127.0.0.2"), three = devices.get("127.0.0.3");
        // The short ID is the MAC's last six hex digits in lower case: A4CF12F45A3B gives f45a3b.
        // The generation 3 device below gets its whole MAC in lower case instead.
        assertEquals("f45a3b", one.getString("id"));
        assertEquals("SW1", one.getString("type"));
        assertEquals(1, one.getInt("gen"));
        assertEquals("20230913-1/v1.14.0", one.getString("fw"));
        assertEquals("A4CF12F45A3B", one.getString("mac"));
        assertEquals(7, one.getLong("scanID"));
        assertEquals("b4cf12f45a3c", three.getString("id"));
        assertEquals("PlugX", three.getString("type"));
        assertEquals(3, three.getInt("gen"));
        assertEquals("1.2.0-beta", three.getString("fw"));
        // Nothing past the capped range was asked; .4 answered but is no device, .5 and .6 did not answer.
        assertEquals("[127.0.0.4, 127.0.0.5, 127.0.0.6]", failed.keySet().toString());
        assertEquals(true, failed.get("127.0.0.4").getBoolean("answered"));
        assertEquals(false, failed.get("127.0.0.5").getBoolean("answered"));
        // Exactly one finish event is sent, and it is the full-sweep one, not the saved-IP one.
        assertEquals(1, events("fullNetScanFinished").size());
        assertEquals(0, events("savedIPsNetScanFinished").size());
    }

    @Test
    public void savedAddressesSweepAsksOnlyThose() throws Exception {
        session.device("127.0.0.2", "1", "SW1", "A4CF12F45A3B", "v1");
        session.device("127.0.0.3", "2", "PlugX", "B4CF12F45A3C", "v2");
        HttpServer other = host("127.0.0.4", 200, "{}");
        // The counter sits in an array so the lambda can change it.
        int[] asked = {0};
        // This more specific context wins over "/" for its path and counts each request to it. A
        // count of 0 shows the saved-address sweep never asked .4 there.
        other.createContext("/shelly", ex -> {
            asked[0]++;
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // Saved addresses are stored in int form, made here with ipAddressToInt.
        DefaultPreferences.saveDeviceIP(session.app, NetworkUtils.ipAddressToInt("127.0.0.2"));
        DefaultPreferences.saveDeviceIP(session.app, NetworkUtils.ipAddressToInt("127.0.0.3"));

        session.page("https://app.native/netScanSavedIPs?scanID=8");
        assertEquals("[127.0.0.2, 127.0.0.3]", byIp("netScanDevice", 2).keySet().toString());
        assertEquals(1, events("savedIPsNetScanFinished").size());
        assertEquals(0, events("fullNetScanFinished").size());
        // Only the two saved addresses are asked, and both answer as devices, so no failures are
        // reported.
        assertEquals(0, events("netScanFailed").size());
        assertEquals(0, asked[0]);
    }

    @Test
    public void blacklistedAddressIsNotSwept() throws Exception {
        host("127.0.0.2", 200, "{\"mac\":\"AABBCCDDEEFF\",\"type\":\"T\"}");
        // Blacklisting answers with data true.
        assertEquals("{\"isok\":true,\"data\":true}", session.page("https://app.native/blacklistFromNetScan?ip=127.0.0.2&name=Lamp").text());
        session.page("https://app.native/netScan?scanID=10");
        // .2 answers like a device but, once blacklisted, appears in neither event list. Only .3
        // to .6 fail.
        assertEquals("[127.0.0.3, 127.0.0.4, 127.0.0.5, 127.0.0.6]", byIp("netScanFailed", 4).keySet().toString());
        assertEquals(0, events("netScanDevice").size());
    }

    @Test
    public void blacklistIsListed() throws Exception {
        session.page("https://app.native/blacklistFromNetScan?ip=127.0.0.2&name=Lamp");
        // The blacklist is returned as a map from address to the name given.
        assertEquals("{\"isok\":true,\"data\":{\"127.0.0.2\":\"Lamp\"}}", session.page("https://app.native/getNetScanBlacklist").text());
    }

    @Test
    public void removedAddressLeavesTheBlacklist() throws Exception {
        session.page("https://app.native/blacklistFromNetScan?ip=127.0.0.2&name=Lamp");
        session.page("https://app.native/removeFromNetScanBlacklist?ip=127.0.0.2");
        assertEquals("{\"isok\":true,\"data\":{}}", session.page("https://app.native/getNetScanBlacklist").text());
    }

    @Test
    public void answersAreReadAsTheSweepDefinesThem() throws Exception {
        // firmware: fw_ver before fw_id before fw; "longid" 0 gives the short ID even with "model"
        host("127.0.0.2", 200, "{\"mac\":\"AABBCCDDEEFF\",\"model\":\"M\",\"fw_ver\":\"A\",\"fw_id\":\"B\",\"fw\":\"C\",\"longid\":0}");
        // "type" without "model" or "gen": generation 1, short ID
        host("127.0.0.3", 200, "{\"mac\":\"112233445566\",\"type\":\"T\",\"fw_id\":\"B\"}");
        // no MAC, and an error page that is not JSON: both answered, neither a device
        host("127.0.0.4", 200, "{\"type\":\"T\"}");
        // A 500 status with a body that is not JSON still counts as answered.
        host("127.0.0.5", 500, "Internal error");

        session.page("https://app.native/netScan?scanID=9");
        Map<String, JSONObject> devices = byIp("netScanDevice", 2);
        Map<String, JSONObject> failed = byIp("netScanFailed", 3);

        assertEquals("A", devices.get("127.0.0.2").getString("fw"));
        assertEquals("ddeeff", devices.get("127.0.0.2").getString("id"));
        // Generation 2 goes with "model" here, and longid 0 keeps the six-digit ID.
        assertEquals(2, devices.get("127.0.0.2").getInt("gen"));
        assertEquals("B", devices.get("127.0.0.3").getString("fw"));
        assertEquals("445566", devices.get("127.0.0.3").getString("id"));
        assertEquals(1, devices.get("127.0.0.3").getInt("gen"));
        assertTrue(failed.get("127.0.0.4").getBoolean("answered"));
        assertTrue(failed.get("127.0.0.5").getBoolean("answered"));
        assertEquals(false, failed.get("127.0.0.6").getBoolean("answered"));
    }

    @Test
    public void mdnsFindsTheAnnouncedDevices() throws Exception {
        session.device("127.0.0.2", "1", "SW1", "A4CF12F45A3B", "20230913-1/v1.14.0");
        session.device("127.0.0.3", "2", "PlugX", "B4CF12F45A3C", "20231107-1/1.0.8");

        // The mDNS browse answers with one event whose data is an array of every device found.
        session.page("https://app.native/mdnsScan");
        List<JSONArray> found = new ArrayList<>();
        waitFor(v -> {
            try {
                found.addAll(events("mdnsDevicesFound"));
                return !found.isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Map<String, JSONObject> m = new TreeMap<>();
        JSONArray list = found.get(0).getJSONArray(1);
        for (int i = 0; i < list.length(); i++) m.put(list.getJSONObject(i).getString("ip"), list.getJSONObject(i));
        assertEquals("[127.0.0.2, 127.0.0.3]", m.keySet().toString());
        assertEquals("f45a3b", m.get("127.0.0.2").getString("id"));
        // The mDNS type comes back lower-cased ("sw1"), unlike the sweep's "SW1" for the same
        // device.
        assertEquals("sw1", m.get("127.0.0.2").getString("type"));
        assertEquals(1, m.get("127.0.0.2").getInt("gen"));
        assertEquals("b4cf12f45a3c", m.get("127.0.0.3").getString("id"));
        assertEquals(2, m.get("127.0.0.3").getInt("gen"));
        assertEquals("20231107-1/1.0.8", m.get("127.0.0.3").getString("fw"));
    }
}
