/*
 * Replays "watch" lines (add a watch, choose devices) and page calls through the session. It then
 * checks the messages each watch in WatchStandIn.watches received and the device ids
 * PerUserPreferences stored for that watch. Before every test the app logs in and loads two
 * devices in room 1, Lamp a1b2c3 and Blind d4e5f6.
 */
package cloud.elrarex.smartcontrol.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;
import cloud.elrarex.smartcontrol.PerUserPreferences;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.wear.WatchStandIn;

/** The watch jobs as the start command's watch lines play them, against the watch and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, WatchStandIn.NodeClientShadow.class, WatchStandIn.CapabilityClientShadow.class,
        WatchStandIn.MessageClientShadow.class, WatchStandIn.DataClientShadow.class})
public class WatchTest extends SessionTestBase {
    // Keyed by device id; the watch lines choose devices by name.
    private static final String DEVICES = "{\"a1b2c3\":{\"id\":\"a1b2c3\",\"name\":\"Lamp\",\"category\":\"relay\",\"room_id\":1},"
            + "\"d4e5f6\":{\"id\":\"d4e5f6\",\"name\":\"Blind\",\"category\":\"roller\",\"room_id\":1}}";

    @Before
    public void start() throws Exception {
        // Here the device JSON goes into the URL without encoding.
        lines("page https://app.native/requestNewToken?username=user@example.com&password=secret",
                "page https://app.native/deviceList?devices=" + DEVICES);
    }

    private void lines(String... lines) throws Exception {
        for (String line : lines) session.line(line);
    }

    // Joins the watch's messages in arrival order, one per line, each as a path, a space, then its
    // JSON payload.
    private String received(String id) {
        return String.join("\n", WatchStandIn.watches.get(id).received);
    }

    @Test
    public void chosenDevicesAreStoredAndSent() throws Exception {
        // Only a watch added as "capable" takes part. Choosing "Lamp" stores a1b2c3 for w1 and
        // sends /deviceList with that device first, then /authToken.
        lines("watch add w1 Wrist capable", "watch choose w1 Lamp");
        assertEquals("[a1b2c3]", PerUserPreferences.getDeviceIDsSentToWearable("w1").toString());
        assertTrue(received("w1"), received("w1").startsWith("/deviceList {\"a1b2c3\":{") && received("w1").contains("\n/authToken {\"authToken\":\"ey"));
    }

    @Test
    public void aDeviceWhoseIdHasUpperCaseLettersIsOffered() throws Exception {
        // The upper-case id must be kept as it is, both when the watch chooses the device and when
        // it is stored.
        lines("page https://app.native/deviceList?devices={\"B4CF12F45A3C\":{\"id\":\"B4CF12F45A3C\",\"name\":\"Plug\",\"category\":\"relay\",\"room_id\":1}}",
                "watch add w1 Wrist capable", "watch choose w1 Plug");
        assertEquals("[B4CF12F45A3C]", PerUserPreferences.getDeviceIDsSentToWearable("w1").toString());
    }

    @Test
    public void pageCallOpensTheChooser() throws Exception {
        // The page gets isok straight away, and the next activity started, as the shadow records
        // it, must be the device chooser.
        assertEquals("{\"isok\":true}", session.page("https://app.native/syncDevicesToWearable").text());
        assertEquals(SyncDevicesToWearableActivity.class.getName(), shadowOf(session.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceListReachesOnlyCapableWatches() throws Exception {
        // w2 is added without "capable". w1's messages are cleared so only those caused by the new
        // device list are checked; w1 must get its chosen Blind and w2 nothing.
        lines("watch add w1 Wrist capable", "watch add w2 Other", "watch choose w1 Blind");
        WatchStandIn.watches.get("w1").received.clear();
        lines("page https://app.native/deviceList?devices=" + DEVICES);
        assertTrue(received("w1"), received("w1").startsWith("/deviceList {\"d4e5f6\":{") && received("w1").contains("\n/authToken {\"authToken\":\"ey"));
        assertEquals("", received("w2"));
    }

    @Test
    public void statusChangeReachesTheWatch() throws Exception {
        // A bulk status call must forward a /deviceStatusUpdate naming deviceID=a1b2c3 to the
        // watch.
        lines("watch add w1 Wrist capable", "page https://app.native/getDeviceBulkState?ids=a1b2c3");
        assertTrue(received("w1"), received("w1").contains("/deviceStatusUpdate {") && received("w1").contains("deviceID=a1b2c3"));
    }

    @Test
    public void logoutClearsTheWatchAndWithoutWatchNothingIsSent() throws Exception {
        // The first logout runs with no watch added. The whole received text must be exactly these
        // two lines: an empty device list and an authToken with empty fields. So adding the watch
        // alone sent nothing.
        lines("page https://app.native/logout?username=user@example.com");
        lines("watch add w1 Wrist capable", "page https://app.native/logout?username=user@example.com");
        assertEquals("/deviceList {}\n/authToken {\"authToken\":\"\",\"tokenUser\":\"\",\"userApiUrl\":\"\"}", received("w1"));
    }
}
