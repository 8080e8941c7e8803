/*
 * Runs WifiController's scan in Robolectric, with WifiAirShadow supplying the access points each
 * test adds. The listener appends every callback to events, so each test checks the exact sequence
 * of calls. setUp enables the GPS provider, because the scan fails when location services are off,
 * as the second test shows.
 */
package cloud.elrarex.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.wifi.WifiAirShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiAirShadow.class)
public class WifiControllerTest {
    private Activity activity;
    /**
     * Callbacks in order of arrival; JUnit makes a new test instance per test, so each test starts
     * with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private final WifiController.ScanWifiNetworksInterface listener = new WifiController.ScanWifiNetworksInterface() {
        @Override
        public void onScanStarted() {
            events.add("started");
        }

        @Override
        public void onScanSucceeded(WifiController.FilterWiFiMode mode, JSONArray results) {
            events.add(mode + " " + results);
        }

        @Override
        public void onScanFailed() {
            events.add("failed");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void scanListsEachNonEmpty24GHzNetworkOnceAndCachesTheResults() {
        // Five access points: one on 5 GHz, one with an empty name, and one name seen twice on two
        // different 2.4 GHz frequencies.
        WifiAirShadow.addAccessPoint("HomeNet", "secret123", 2412);
        WifiAirShadow.addAccessPoint("Office5G", "secret123", 5180);
        WifiAirShadow.addAccessPoint("", null, 2437);
        WifiAirShadow.addAccessPoint("HomeNet", "secret123", 2462);
        WifiAirShadow.addAccessPoint("plug-a4cf12f45a3b", null, 2437);

        WifiController.scanVisibleWifiNetworks(activity, WifiController.FilterWiFiMode.ALL_GET_WIFI, listener);
        // Idling the main looper runs the posted scan work before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The 5 GHz network and the empty name are dropped, the repeated name appears once, and
        // the rest keep the order they were added in.
        assertEquals(List.of("started", "ALL_GET_WIFI [\"HomeNet\",\"plug-a4cf12f45a3b\"]"), events);
        // The cached result for a name keeps the frequency it was scanned on.
        assertEquals(2437, WifiController.getScanResult("plug-a4cf12f45a3b").frequency);
        WifiController.removeScanResult(WifiController.getScanResult("plug-a4cf12f45a3b"));
        assertNull(WifiController.getScanResult("plug-a4cf12f45a3b"));
    }

    @Test
    public void scanFailsWithoutLocationServices() {
        // With GPS disabled the only callback is onScanFailed; onScanStarted does not come first.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WifiAirShadow.addAccessPoint("HomeNet", "secret123", 2412);

        WifiController.scanVisibleWifiNetworks(activity, WifiController.FilterWiFiMode.ALL_GET_WIFI, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("failed"), events);
    }
}
