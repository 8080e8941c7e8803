/*
 * Sends the page's Bluetooth calls and the "ble" control lines through one helper, lines(), which
 * passes "ble " lines through as they are and sends every other line as an app.native page call.
 * inRange() puts a device at RPC and one at OTA in range, and sleepingSensor() adds a battery
 * device without services. The tests scan, connect and command them, then check the events the
 * page got, the state fields of the device objects in session.ble.devices and the installed
 * firmware bytes. Timeouts are reached by moving session.clock and settling.
 */
package cloud.elrarex.smartcontrol.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ble.GattPeer;
import stubs.ble.OtaGattDevice;
import stubs.ble.PeerGattShadow;
import stubs.ble.RpcGattDevice;

/** The page's Bluetooth calls through MainActivity and the relays, against the stand-in devices, as the start command runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, PeerGattShadow.class})
public class BluetoothPageCallsTest extends SessionTestBase {
    // The RPC device's page id is its MAC without colons, A8032AB12345; the OTA device's id is
    // built from its MAC.
    private static final String RPC = "A8:03:2A:B1:23:45", OTA = "7C:C6:B6:00:11:22";

    private void lines(String... lines) throws Exception {
        for (String line : lines) session.line(line.startsWith("ble ") ? line : "page https://app.native/" + line);
    }

    /** The arguments of the last event of that name. */
    private JSONArray event(String name) throws Exception {
        // Assumes the last event's data is a JSON array; any other type fails the cast.
        return (JSONArray) lastEvent(name);
    }

    private void inRange() throws Exception {
        // Each line gives a MAC, an advertised name and model data; the network line gives the RPC
        // device a network named Home with password secret, and the OTA device gets the model
        // number that sleepingSensor also uses.
        lines("ble rpc " + RPC + " shellyplus1-a8032ab12345 SNSW-001X16EU Plus1", "ble network " + RPC + " Home secret",
                "ble ota " + OTA + " SBBT-OTA 4097");
    }

    @Test
    public void scanEndsWithScanTimeoutWhenNothingIsFoundAndListsTheDevicesInRange() throws Exception {
        lines("scanBleDevices");
        // With nothing in range, moving the clock 240 and settling ends the scan with a single
        // scanTimeout error.
        session.clock(240);
        session.settle();
        assertEquals(List.of("scanTimeout"), events("bleInclusionError"));

        inRange();
        lines("scanBleDevices");
        assertEquals(2, events("deviceDiscovered").size());
        JSONArray listed = new JSONObject(session.page("https://app.native/getDiscoveredBleDevices").text()).getJSONArray("data");
        assertEquals(2, listed.length());
        // The listing order is not fixed, so each entry is matched by its MAC; the OTA id is "XB"
        // plus the MAC's twelve hex digits read as one decimal number, and its name ends in those
        // digits in lower case.
        for (int i = 0; i < 2; i++) {
            JSONObject d = listed.getJSONObject(i);
            if (d.getString("mac").equals(OTA)) {
                assertEquals("BLE-SENSOR-1", d.getString("model"));
                assertEquals("GBLE", d.getString("gen"));
                assertEquals("ShellyBLESensor-7cc6b6001122", d.getString("name"));
                assertEquals("XB" + Long.parseLong("7CC6B6001122", 16), d.getString("id"));
                assertTrue(d.getBoolean("ota"));
            } else {
                assertEquals(RPC, d.getString("mac"));
                assertEquals("shellyplus1-a8032ab12345", d.getString("name"));
                assertEquals("A8032AB12345", d.getString("id"));
            }
        }
    }

    @Test
    public void rpcDeviceIncludedIntoWiFiAfterTheDigestPasswordIsGiven() throws Exception {
        inRange();
        // The device is given the password devpass; including it without a digestPassword asks the
        // page for one, naming the MAC, and the device does not join.
        lines("ble password " + RPC + " devpass", "scanBleDevices", "connectBleDevice?id=" + RPC,
                "includeDeviceIntoWiFi?id=" + RPC + "&ssid=Home&password=secret");
        assertEquals(RPC, event("requestDigestPassword").getString(0));
        RpcGattDevice device = (RpcGattDevice) session.ble.devices.get(RPC);
        assertFalse(device.joined());

        // With the digest password the device joins Home with the cloud enabled, and the
        // read-finished event carries its info id, which equals its advertised name.
        lines("includeDeviceIntoWiFi?id=" + RPC + "&ssid=Home&password=secret&digestPassword=devpass");
        assertTrue(device.joined());
        assertEquals("Home", device.staSsid);
        assertTrue(device.cloudEnabled);
        assertEquals("shellyplus1-a8032ab12345", event("deviceReadFinished").getJSONObject(0).getJSONObject("info").getString("id"));
    }

    @Test
    public void wifiScanAndAccessPointAndBluetoothOffThroughTheDevice() throws Exception {
        inRange();
        lines("scanBleDevices", "connectBleDevice?id=" + RPC, "scanWiFi");
        JSONArray answer = event("deviceRespondedWithData");
        // The scan answer is the event's second argument, whose results list begins with the Home
        // network.
        assertEquals("Home", answer.getJSONObject(1).getJSONArray("results").getJSONObject(0).getString("ssid"));

        RpcGattDevice device = (RpcGattDevice) session.ble.devices.get(RPC);
        lines("setAccessPointEnabled?enabled=false");
        // Turning the access point off is seen in the device's apEnabled field.
        assertFalse(device.apEnabled);
        lines("setBluetoothEnabled?enabled=false");
        assertFalse(device.bleEnabled);
        // Bluetooth off needs a restart: the device reboots and drops the link
        assertEquals(1, device.reboots);
        assertEquals(RPC, event("deviceDisconnected").getString(0));
    }

    @Test
    public void otaReadyDeviceUpdatedFromTheFirmwareFileTheCloudServes() throws Exception {
        inRange();
        lines("updateBleDevice?id=" + OTA);
        List<Object> progress = events("deviceOtaProgressChanged");
        // The update reports seven progress events, the last one at 100, and the device ends with
        // exactly the bytes of the cloud's firmware file.
        assertEquals(7, progress.size());
        assertEquals(100, ((JSONArray) progress.get(6)).getInt(1));
        assertEquals(OTA, event("deviceOtaCompleted").getString(0));
        OtaGattDevice device = (OtaGattDevice) session.ble.devices.get(OTA);
        assertArrayEquals(Files.readAllBytes(new File("../run/cloud/firmware/BLE_DEVICES/BLE-SENSOR-1.gbl").toPath()), device.installed);
    }

    @Test
    public void withBluetoothOffTheUserIsAskedAndTheCommandRunsOnceItIsOn() throws Exception {
        inRange();
        // With Bluetooth off the user is asked to turn it on; the refusal reports
        // phoneBluetoothDisabled and nothing is installed.
        lines("ble off", "updateBleDevice?id=" + OTA, "ble deny");
        assertEquals(List.of("phoneBluetoothDisabled"), events("bleControlError"));
        OtaGattDevice device = (OtaGattDevice) session.ble.devices.get(OTA);
        assertEquals(null, device.installed);

        // A second update followed by allowing Bluetooth runs to completion and installs 3000
        // bytes.
        lines("updateBleDevice?id=" + OTA, "ble allow");
        assertEquals(OTA, event("deviceOtaCompleted").getString(0));
        assertEquals(3000, device.installed.length);
    }

    @Test
    public void stopBleDeviceCommandEndsThePendingUpdateWait() throws Exception {
        // The update is asked for before the OTA device is in range and then stopped; the clock
        // then passes the scan limit without a timeout event.
        lines("updateBleDevice?id=" + OTA, "stopBleDeviceCommand");
        session.clock(240);
        session.settle();
        assertEquals(List.of(), events("bleInclusionError"));
        // Even when the device appears and 2000 passes, the stopped update installs nothing.
        lines("ble ota " + OTA + " SBBT-OTA 4097");
        session.line("wait 2000");
        assertEquals(null, ((OtaGattDevice) session.ble.devices.get(OTA)).installed);
    }

    /** A battery device in app mode that shows no services (asleep until its button is pressed), in range. */
    private GattPeer sleepingSensor() {
        // Only the model number is set and no services are added, so a connection finds nothing to
        // discover until the test adds services.
        GattPeer sensor = new GattPeer("7C:C6:B6:00:33:44", "SBBT-002C");
        sensor.modelId = 4097;
        sensor.attach();
        // Registering it in the map lets ble lines and the tests reach it by address.
        session.ble.devices.put(sensor.address, sensor);
        return sensor;
    }

    @Test
    public void inclusionBeaconCallForAnotherDeviceConnectsItAndReportsItsLaterDrop() throws Exception {
        inRange();
        GattPeer sensor = sleepingSensor();
        // Turning on the beacon for the OTA device while the sensor is connected also connects the
        // OTA device, and a later drop of it is reported with its MAC.
        lines("scanBleDevices", "connectBleDevice?id=" + sensor.address, "setBleInclusionBeaconEnabled?id=" + OTA + "&enabled=true");
        assertTrue(session.ble.devices.get(OTA).isConnected());
        lines("ble drop " + OTA);
        assertEquals(OTA, event("deviceDisconnected").getString(0));
    }

    @Test
    public void batteryDeviceWithoutServicesIsAwaitedThenConnectedAgainWhenItAdvertises() throws Exception {
        GattPeer sensor = sleepingSensor();
        lines("scanBleDevices");
        // Advertising is turned off after the scan, so the device is in the list but not
        // announcing when the connect starts.
        sensor.advertising = false;
        lines("connectBleDevice?id=" + sensor.address);
        session.clock(11); // no services: the discovery times out
        session.settle();
        // The page is asked to press the button on the device named by its MAC.
        assertEquals(sensor.address, event("requestToPressButton").getString(0));
        // the button pressed: it wakes with its services and advertises
        sensor.addService(OtaGattDevice.SERVICE, OtaGattDevice.VERSION_BOOTLOADER, OtaGattDevice.CONTROL, OtaGattDevice.DATA);
        sensor.advertising = true;
        session.line("wait 2000");
        assertTrue(sensor.isConnected());
        // After its services appear and it advertises again, the device is connected a second time
        // without another connect call.
        assertEquals(2, events("deviceConnected").size());
    }

    @Test
    public void batteryDeviceCommandsWithoutItsConnectionAnswerDeviceLost() throws Exception {
        inRange();
        // Six commands are sent to the OTA device without connecting it first; each fails on its
        // own, so six deviceFailedToConnect events arrive, all with deviceLost.
        lines("encryptBleDevice?id=" + OTA + "&password=123456", "decryptBleDevice?id=" + OTA, "otaUpdateBleDevice?id=" + OTA,
                "setBleDeviceMotionLedEnabled?id=" + OTA + "&enabled=true", "setBleDeviceMotionBlindTime?id=" + OTA + "&seconds=30",
                "setBleDeviceMotionSensitivity?id=" + OTA + "&value=5");
        List<Object> failed = events("deviceFailedToConnect");
        assertEquals(6, failed.size());
        for (Object f : failed) assertEquals("deviceLost", ((JSONArray) f).getString(0));
    }
}
