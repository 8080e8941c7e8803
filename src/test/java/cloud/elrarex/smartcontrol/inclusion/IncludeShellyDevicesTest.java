/*
 * Tests open the inclusion screen through the page and play command lines against it, then check
 * the printed ROW, DIALOG and SCREEN lines and the fields of the included device. start() signs
 * in, grants permissions with location on, and adds a home network, a second network, a 5 GHz
 * network and one device access point, which is session.devices.get(0). Each step is a lines()
 * call that returns only what that call printed. Inclusion finishes in the background, so tests
 * poll session.out for the result line while calling settle().
 */
package cloud.elrarex.smartcontrol.inclusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.applibrary.helpers.NetworkUtils;
import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.device.StandInDevice;
import stubs.wifi.LoopbackNetworkShadow;
import stubs.wifi.WifiAirShadow;

/**
 * The inclusion screen as the page opens it, played with the start command's lines: the signed-in user's home Wi-Fi,
 * another 2.4 GHz network, a 5 GHz one and a stand-in device's password-protected access point in range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, WifiAirShadow.class, LoopbackNetworkShadow.class})
public class IncludeShellyDevicesTest extends SessionTestBase {

    @Before
    public void start() throws Exception {
        lines("login user@example.com secret",
                "phone grant=ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION,BLUETOOTH_SCAN,BLUETOOTH_CONNECT location=on",
                "wifi home HomeNet homepass1 2437", "wifi net OfficeNet officepass 2462", "wifi net FiveGhzNet fivepass1 5180",
                "wifi ap 2 127.0.0.31 shellyplus1-a4cf12f45a31 appass99");
    }

    @After
    public void stop() {
        // This field is static and would otherwise carry into later tests.
        NetworkUtils.localIPv4Address = null;
    }

    /** Plays the lines as the start command does; returns what they printed. */
    private List<String> lines(String... lines) throws Exception {
        // Only output printed from here on is returned. copyOf takes a snapshot, so later lines do
        // not reach the returned list.
        int from = session.out.size();
        for (String line : lines) session.line(line);
        return List.copyOf(session.out.subList(from, session.out.size()));
    }

    /** The page opens the screen; returns what it shows (with the dialog over it). */
    private List<String> open() throws Exception {
        return lines("page https://app.native/includeDevices", "screen open", "screen show", "dialog");
    }

    /** On the Wi-Fi list: picks the network, types its password, Continue, and answers "remember?" (ok or cancel). */
    private void chooseWifi(String ssid, String password, String remember) throws Exception {
        // The password goes into the field before Continue. Continue brings up the remember
        // dialog, answered with the given word.
        lines("screen pick wifiList_listView " + ssid, "screen type wifiList_wifiPassword " + password,
                "screen tap wifiList_btnContinue", "dialog " + remember, "clock 11");
    }

    @Test
    public void screenListsHomeNetworksThenIncludesADeviceAccessPoint() throws Exception {
        List<String> shown = open();
        // The whole printed output becomes the failure message.
        assertTrue(shown.toString(), shown.contains("ROW wifiList_listView 0: HomeNet 02:00:00:00:00:00"));
        assertTrue(shown.contains("ROW wifiList_listView 1: OfficeNet 02:00:00:00:00:01"));
        assertFalse("5 GHz networks are not offered", shown.toString().contains("FiveGhzNet"));
        chooseWifi("HomeNet", "homepass1", "ok");
        // Once the home network is chosen, the list shows the device's access point.
        assertTrue(lines("screen show").contains("ROW wifiList_listView 0: shellyplus1-a4cf12f45a31 02:00:00:00:00:03"));
        // the access point's password left empty is refused, then asked again
        assertTrue(lines("screen pick wifiList_listView shellyplus1-a4cf12f45a31", "dialog type", "dialog ok", "dialog")
                .contains("DIALOG Wi-Fi password | The Wi-Fi password is not valid. | OK | Cancel"));
        // Dismisses the error, types the right password, then confirms the two dialogs that
        // follow.
        lines("dialog ok", "dialog type appass99", "dialog ok", "dialog ok");
        // Polls for up to 40 s, sleeping 100 ms between settle() calls. On timeout it fails and
        // shows everything printed.
        for (long end = System.currentTimeMillis() + 40_000; !session.out.contains("SCREEN result 7681 included=1"); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not included: " + session.out);
            session.settle();
        }
        // Index 0 is the device added by start()'s "wifi ap" line.
        StandInDevice device = session.devices.get(0);
        // Inclusion sets the device's cloud flag and station credentials to the home network
        // chosen earlier.
        assertTrue(device.cloudEnabled);
        assertEquals("HomeNet", device.staSsid);
        assertEquals("homepass1", device.staPass);
    }

    @Test
    public void deviceThatNeedsARestartIsRebootedThenVerifiedWithAnotherAccessPointInRange() throws Exception {
        StandInDevice device = session.devices.get(0);
        // Set before the screen opens, so this device asks for a restart when its Wi-Fi changes.
        device.wifiChangeNeedsRestart = true;
        // A second access point with no password, at index 1. The last assertion shows it is never
        // contacted.
        lines("wifi ap 1 127.0.0.32 shellyplug-f45a20");
        open();
        chooseWifi("HomeNet", "homepass1", "ok");
        lines("screen pick wifiList_listView shellyplus1-a4cf12f45a31", "dialog type appass99", "dialog ok", "dialog ok");
        for (long end = System.currentTimeMillis() + 40_000; !session.out.contains("SCREEN result 7681 included=1"); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not included: " + session.out);
            session.settle();
        }
        assertEquals("HomeNet", device.staSsid);
        // The reboot request comes before the last WiFi.GetStatus, so the network is checked after
        // the restart.
        assertTrue(device.requests.toString(), device.requests.indexOf("/rpc/Shelly.Reboot") < device.requests.lastIndexOf("/rpc/WiFi.GetStatus"));
        assertTrue(session.devices.get(1).requests.isEmpty());
    }

    @Test
    public void backLeavesWith7691() throws Exception {
        open();
        // Back prints the result line first, and the page also receives an inclusionFinished event
        // with the same code and count.
        assertEquals("SCREEN result 7691 included=0", lines("screen back").get(0));
        assertTrue(session.out.contains("SCRIPT window.nativeEvent && window.nativeEvent.apply(null, [\"inclusionFinished\",{\"resultCode\":7691,\"included\":0}])"));
    }

    @Test
    public void withoutLocationOrBluetoothPermissionTheScreenEndsWith7692Or7690() throws Exception {
        // Two openings: without fine location, then with it but without Bluetooth scan. The events
        // keep that order, 7692 then 7690.
        lines("phone deny=ACCESS_FINE_LOCATION", "page https://app.native/includeDevices", "screen open",
                "phone grant=ACCESS_FINE_LOCATION deny=BLUETOOTH_SCAN", "page https://app.native/includeDevices", "screen open");
        assertEquals("[{\"resultCode\":7692,\"included\":0}, {\"resultCode\":7690,\"included\":0}]", events("inclusionFinished").toString());
    }

    @Test
    public void emptyPasswordOfAProtectedHomeNetworkIsRefused() throws Exception {
        open();
        // With a protected network picked and no password typed, Continue is disabled, so tapping
        // it brings up no dialog.
        assertEquals(List.of("SCREEN wifiList_btnContinue disabled", "DIALOG none"),
                lines("screen pick wifiList_listView HomeNet", "screen tap wifiList_btnContinue", "dialog"));
    }

    @Test
    public void rememberedHomeWifiIsOfferedAgainAndForgottenWhenTheUserSaysSo() throws Exception {
        open();
        // "ok" keeps HomeNet, and the next opening offers it in the include dialog.
        chooseWifi("HomeNet", "homepass1", "ok");
        lines("screen back");
        assertTrue(open().stream().anyMatch(l -> l.startsWith("DIALOG Include devices | Your devices will be included") && l.contains("HomeNet")));
        lines("dialog cancel");
        // The first "cancel" declines the offered network. The second one, at the remember prompt,
        // leaves no network offered on the third opening.
        chooseWifi("OfficeNet", "officepass", "cancel");
        lines("screen back");
        List<String> third = open();
        assertEquals("DIALOG none", third.get(third.size() - 1));
    }

    @Test
    public void rememberedOpenHomeWifiIsOfferedAgainAndTakenForTheDevices() throws Exception {
        // "-" stands in the password place. Continue works below without typing anything, which
        // shows the network is open.
        lines("wifi net OpenNet - 2412");
        open();
        lines("screen pick wifiList_listView OpenNet", "screen tap wifiList_btnContinue", "dialog ok", "clock 11", "screen back");
        assertTrue(open().stream().anyMatch(l -> l.startsWith("DIALOG Include devices | Your devices will be included") && l.contains("OpenNet")));
        // Accepting the remembered open network moves straight on to the device's access point.
        assertTrue(lines("dialog ok", "clock 11", "screen show").contains("ROW wifiList_listView 0: shellyplus1-a4cf12f45a31 02:00:00:00:00:03"));
    }
}
