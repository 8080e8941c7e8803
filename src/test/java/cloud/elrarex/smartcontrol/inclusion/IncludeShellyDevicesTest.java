package cloud.elrarex.smartcontrol.inclusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import cloud.elrarex.applibrary.WifiController;
import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.Session;
import cloud.elrarex.smartcontrol.R;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.device.StandInDevice;
import stubs.wifi.LoopbackNetworkShadow;
import stubs.wifi.WifiAirShadow;

/** The inclusion screen as the page opens it, with the home Wi-Fi and a stand-in device's access point in range. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, WifiAirShadow.class, LoopbackNetworkShadow.class})
public class IncludeShellyDevicesTest {
    private Session session;
    private StandInDevice device;

    @Before
    public void start() throws Exception {
        session = new Session(new File("../run/cloud"), new PrintStream(OutputStream.nullOutputStream())).start();
        shadowOf(session.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        NetworkUtils.localIPv4Address = WifiAirShadow.phoneAddress;
        WifiAirShadow.connectPhoneTo(WifiAirShadow.addAccessPoint("HomeNet", "homepass1", 2437));
        WifiAirShadow.addAccessPoint("OfficeNet", "officepass", 2462);
        shadowOf((LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        device = new StandInDevice("127.0.0.31", port, 2, "SNSW-001X16EU", "A4CF12F45A31", "20231107-164738/1.0.8", 1).start(false);
        WifiAirShadow.addAccessPoint("shellyplus1-a4cf12f45a31", null, 2412);
        WifiAirShadow.addAccessPoint("FiveGhzNet", "fivepass1", 5180);
        WifiController.BASE_DEVICE_URL = "http://127.0.0.31:" + port + "/";
    }

    @After
    public void stop() throws Exception {
        session.stop();
        device.close();
        NetworkUtils.localIPv4Address = null;
    }

    /** The screen the page's includeDevices call starts, created and resumed. */
    private ActivityController<? extends Activity> open() throws Exception {
        session.page("https://app.native/includeDevices");
        ShadowActivity.IntentForResult started = shadowOf(session.controller.get()).getNextStartedActivityForResult();
        assertEquals(IncludeShellyDevices.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<IncludeShellyDevices> screen = Robolectric.buildActivity(IncludeShellyDevices.class, started.intent).setup();
        session.settle();
        return screen;
    }

    private static List<String> listed(Activity screen) {
        ShellyDeviceListAdapter adapter = (ShellyDeviceListAdapter) ((android.widget.ListView) screen.findViewById(cloud.elrarex.smartcontrol.R.id.wifiList_listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).getName());
        return names;
    }

    @Test
    public void screenListsHomeNetworksThenIncludesADeviceAccessPoint() throws Exception {
        Activity screen = open().get();
        assertEquals(List.of("HomeNet", "OfficeNet"), listed(screen).stream().sorted().toList());
        select(screen, "HomeNet");
        ((EditText) screen.findViewById(R.id.wifiList_wifiPassword)).setText("homepass1");
        screen.findViewById(R.id.wifiList_btnContinue).performClick();
        dialogButton(R.id.btn_ok); // remember this Wi-Fi
        waitFor(() -> listed(screen).equals(List.of("shellyplus1-a4cf12f45a31")), screen);
        select(screen, "shellyplus1-a4cf12f45a31");
        dialogButton(R.id.btn_ok); // include it
        waitFor(() -> screen.isFinishing(), screen);
        assertEquals(7681, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("included", 0));
        assertTrue(device.cloudEnabled);
        assertEquals("HomeNet", device.staSsid);
        assertEquals("homepass1", device.staPass);
    }

    private static String dialogText() {
        return ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private static void select(Activity screen, String name) {
        ShellyDeviceListAdapter adapter = (ShellyDeviceListAdapter) ((android.widget.ListView) screen.findViewById(R.id.wifiList_listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getName().equals(name)) adapter.getView(i, null, new android.widget.FrameLayout(screen)).findViewById(R.id.wifiSSID).performClick();
        }
    }

    private void dialogButton(int id) throws Exception {
        session.settle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        session.settle();
    }

    private void waitFor(java.util.function.BooleanSupplier done, Activity screen) throws Exception {
        long end = System.currentTimeMillis() + 40_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("listed " + listed(screen));
            session.settle();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }
}
