/*
 * Tests ask MainActivity, through page URLs, to move an access-point device into HomeNet, then
 * check the ordered wifiInclusion events and the device's final state. start() points the phone at
 * HomeNet and turns on the GPS provider before any page call. include() collects every
 * wifiInclusion event printed since it was called, until one that ends the run. steps() reduces
 * each event to its name suffix and data, and sortKeys() makes the key order of object data fixed.
 * Devices come from WifiLines.accessPoint, and a test may change their auth or restart flags
 * before calling include().
 */
package cloud.elrarex.smartcontrol.inclusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;

import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;
import cloud.elrarex.run.WifiLines;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.device.StandInDevice;
import stubs.wifi.LoopbackNetworkShadow;
import stubs.wifi.WifiAirShadow;

/** Adding a device over its access point as the page asks MainActivity for it, with a stand-in device as the access point. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, WifiAirShadow.class, LoopbackNetworkShadow.class})
public class WifiInclusionRelayTest extends SessionTestBase {
    @Before
    public void start() throws Exception {
        NetworkUtils.localIPv4Address = WifiAirShadow.phoneAddress;
        WifiAirShadow.connectPhoneTo(WifiAirShadow.addAccessPoint("HomeNet", "homepass1", 2437));
        // Robolectric's LocationManager shadow turns the GPS provider on.
        shadowOf((LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        NetworkUtils.localIPv4Address = null;
    }

    /** A stand-in device answering on loopback as the access point named by its host name, with the password given. */
    private StandInDevice accessPointDevice(int gen, String address, String apPassword) throws Exception {
        return WifiLines.accessPoint(session, gen, address, null, apPassword);
    }

    /** Asks the page's inclusion of the access point into HomeNet and waits for its outcome; returns every inclusion event. */
    private List<String> include(StandInDevice d, String apPassword) throws Exception {
        int from = session.out.size();
        // A Wi-Fi scan with the ALL_INCLUSION filter is asked before the connect call.
        session.page("https://app.native/scanWifiNetworks?filter=ALL_INCLUSION");
        // Uri.encode keeps characters such as & or = in a password from splitting the query. An
        // empty password stays empty.
        session.page("https://app.native/connectDeviceToWiFi?apSsid=" + d.hostname + "&apPassword=" + Uri.encode(apPassword)
                + "&ssid=HomeNet&password=homepass1");
        long end = System.currentTimeMillis() + 40_000;
        List<String> events = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            // The list is rebuilt from the full slice each round, so no event is counted twice.
            events.clear();
            for (String line : session.out.subList(from, session.out.size())) {
                // Cutting at the first '[' keeps the JSON array and the trailing ")". step()
                // removes that ")".
                if (line.contains("[\"wifiInclusion")) events.add(line.substring(line.indexOf('[')));
            }
            String last = events.isEmpty() ? "" : events.get(events.size() - 1);
            // Only these three end a run. Other failures, such as readingDeviceSettings, let it go
            // on, as the locked generation 1 sequence shows.
            if (last.contains("DeviceProcessed") || last.contains("\"wifiInclusionFailed\",\"includingInWifi\"")
                    || last.contains("\"wifiInclusionFailed\",\"authentication\"")) return events;
            session.settle();
            Thread.sleep(100);
        }
        throw new AssertionError("no outcome: " + events);
    }

    private static String step(String event) throws Exception {
        // Everything after the last ']' is dropped, so the array parses.
        JSONArray a = new JSONArray(event.substring(0, event.lastIndexOf(']') + 1));
        // Turns ["wifiInclusionProgress","readingDevice"] into "Progress readingDevice". Object
        // data keeps only its key names, joined without quotes, e.g. "DeviceProcessed
        // {status,info,settings}" in whatever order names() gives.
        return a.getString(0).replace("wifiInclusion", "") + " " + (a.get(1) instanceof JSONObject ? "{" + String.join(",", new ArrayList<>(
                List.of(((JSONObject) a.get(1)).names().join(",").replace("\"", "").split(",")))) + "}" : a.getString(1));
    }

    private static List<String> steps(List<String> events) throws Exception {
        List<String> s = new ArrayList<>();
        for (String e : events) s.add(step(e));
        return s;
    }

    @Test
    public void pageIncludesGenerationOneAndTwoDevicesIntoHomeWifi() throws Exception {
        StandInDevice gen2 = accessPointDevice(2, "127.0.0.21", "appass99");
        StandInDevice gen1 = accessPointDevice(1, "127.0.0.22", null);
        List<String> events = include(gen2, "appass99");
        assertEquals(List.of("Progress readingDevice", "Progress readingDeviceSettings", "Progress readingDeviceStatus",
                "Progress enablingCloud", "Progress includingInWifi", "DeviceProcessed {info,status,settings}"), sortKeys(steps(events)));
        assertTrue(gen2.cloudEnabled);
        assertEquals("HomeNet", gen2.staSsid);
        assertEquals("homepass1", gen2.staPass);
        assertFalse("access point off once the device is in HomeNet", gen2.apEnabled);
        assertFalse(gen2.bleEnabled);
        // The final event carries the device's MAC.
        assertTrue(events.get(events.size() - 1).contains(gen2.mac));

        // The generation 1 device has no access point password, so an empty one is sent.
        events = include(gen1, "");
        assertEquals("DeviceProcessed {info,status,settings}", sortKeys(steps(events)).get(steps(events).size() - 1));
        // Either form of the cloud path is accepted.
        assertTrue(gen1.requests.contains("/settings/cloud/?enabled=1") || gen1.requests.contains("/settings/cloud?enabled=1"));
        assertTrue(gen1.requests.contains("/settings/sta?ssid=HomeNet&key=homepass1&enabled=1"));
        assertEquals("HomeNet", gen1.staSsid);
        assertTrue(gen1.cloudEnabled);
    }

    @Test
    public void wrongAccessPointPasswordAndRefusingDevicesEndInTheirFailures() throws Exception {
        StandInDevice joinRefused = accessPointDevice(2, "127.0.0.23", "appass99");
        assertEquals(List.of("Failed includingInWifi"), steps(include(joinRefused, "wrongpass")));
        // The wrong password fails the join before any request reaches the device.
        assertTrue("nothing reached the device", joinRefused.requests.isEmpty());

        StandInDevice locked1 = accessPointDevice(1, "127.0.0.24", null);
        // With authentication on, generation 1 reports a failure at each step and goes on until
        // includingInWifi fails. Generation 2 below stops at authentication right after reading
        // the device.
        locked1.auth = true;
        assertEquals(List.of("Progress readingDevice", "Progress readingDeviceSettings", "Failed readingDeviceSettings",
                "Progress readingDeviceStatus", "Failed readingDeviceStatus", "Progress enablingCloud", "Failed enablingCloud",
                "Failed includingInWifi"), steps(include(locked1, "")));
        assertNull(locked1.staSsid);

        StandInDevice locked2 = accessPointDevice(2, "127.0.0.25", null);
        locked2.auth = true;
        assertEquals(List.of("Progress readingDevice", "Failed authentication"), steps(include(locked2, "")));
        assertNull(locked2.staSsid);
    }

    @Test
    public void deviceThatNeedsARestartIsRebootedThenVerifiedOverItsAccessPoint() throws Exception {
        StandInDevice d = accessPointDevice(2, "127.0.0.26", "appass99");
        d.wifiChangeNeedsRestart = true;
        // Index 5 is the sixth step, where the first test's full run ends.
        assertEquals("DeviceProcessed {info,status,settings}", sortKeys(steps(include(d, "appass99"))).get(5));
        assertEquals("HomeNet", d.staSsid);
        assertTrue(d.requests.toString(), d.requests.indexOf("/rpc/Shelly.Reboot") < d.requests.lastIndexOf("/rpc/WiFi.GetStatus"));
    }

    // A step ending in "}" gets the form "{info,status,settings}" only when its key set is exactly
    // those three names. Other key sets keep their order, and steps without an object pass through
    // unchanged.
    private static List<String> sortKeys(List<String> steps) {
        List<String> out = new ArrayList<>();
        for (String s : steps) {
            if (s.endsWith("}")) {
                String[] keys = s.substring(s.indexOf('{') + 1, s.length() - 1).split(",");
                List<String> want = List.of("info", "status", "settings");
                List<String> have = new ArrayList<>(List.of(keys));
                s = s.substring(0, s.indexOf('{')) + (have.containsAll(want) && want.containsAll(have) ? "{info,status,settings}" : "{" + String.join(",", keys) + "}");
            }
            out.add(s);
        }
        return out;
    }
}
