/*
 * Tests drive the screen through the session's command lines. "ble rpc" and "ble ota" lines
 * register peripherals, open() asks the page URL and opens the screen, then pick, tap and dialog
 * lines act on it. Each check reads the last printed ROW, SHOW, DIALOG, CLIPBOARD or SCREEN line
 * through lastLine from SessionTestBase. The device lines must run before open(), so the
 * peripherals exist when the screen scans. The firmware test reads its expected image from the
 * cloud folder and compares it with what the device object recorded.
 */
package cloud.elrarex.smartcontrol.inclusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.ContextWrapper;
import android.widget.ProgressBar;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;
import cloud.elrarex.smartcontrol.R;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.ble.OtaGattDevice;
import stubs.ble.PeerGattShadow;

/** The Bluetooth device service screen with the cloud stand-in on loopback, driven by start command lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, PeerGattShadow.class})
public class DiscoverBleDeviceTest extends SessionTestBase {
    // One peripheral address used in most tests. It is also the key for finding that device in
    // session.ble.devices.
    private static final String OTA = "7C:C6:B6:00:11:22";

    /** Runs the lines, then opens the screen from the page's call. */
    private void open(String... lines) throws Exception {
        for (String line : lines) session.line(line);
        // The device lines run first, then the page call, and only after that does the screen
        // open.
        session.line("page https://app.native/serviceBleDevices");
        session.line("screen open");
    }

    @Test
    public void devicesInRangeAreListedAndThePickedOneShowsItsModelAndState() throws Exception {
        open("ble rpc A4:CF:12:F4:5A:31 shellyplus1-a4cf12f45a31 SNSW-001X16EU Plus1", "ble ota " + OTA + " SBBT-OTA 4097");
        // The pick is by row label, which is "Shelly" plus the advertised name and, for the rpc
        // device, a dash and its MAC in lower case without colons.
        session.line("screen pick deviceList ShellySBBT-OTA-7cc6b6001122");
        session.line("screen show");
        assertEquals("ROW deviceList 0: Shellyshellyplus1-a4cf12f45a31-a4cf12f45a31 A4:CF:12:F4:5A:31", lastLine("ROW deviceList 0"));
        assertEquals("ROW deviceList 1: ShellySBBT-OTA-7cc6b6001122 " + OTA, lastLine("ROW deviceList 1"));
        assertEquals("SHOW deviceInfo: Model:\u00a0 BLE-SENSOR-1\nSecure: false\nPaired: false\nPairmd: false", lastLine("SHOW deviceInfo"));
    }

    @Test
    public void otaReadyDeviceIsUpdatedFromTheCloudsFirmwareFile() throws Exception {
        open("ble ota " + OTA + " OTA 4097");
        session.line("screen tap bleDeviceOtaUpdate");
        session.line("dialog");
        // The image is read from the cloud folder's firmware file, and the device must hold
        // exactly those bytes after the update.
        byte[] image = Files.readAllBytes(new File("../run/cloud/firmware/BLE_DEVICES/BLE-SENSOR-1.gbl").toPath());
        OtaGattDevice device = (OtaGattDevice) session.ble.devices.get(OTA);
        assertArrayEquals(image, device.installed);
        // The dialog's context is a wrapper, and its base context is the screen activity, which is
        // how its progress bar is reached.
        Activity screen = (Activity) ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext();
        ProgressBar progress = screen.findViewById(R.id.start_progressbar);
        // The bar's maximum equals the number of chunks the device received, and the bar ends
        // full.
        assertEquals(device.chunksReceived, progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals("DIALOG Update complete | The device was updated successfully | OK | -", lastLine("DIALOG"));
        session.line("dialog ok"); // Utils' dialog is static: left open, it would hold up the next screens' scans
    }

    @Test
    public void debugPaneLogsClearsAndCopies() throws Exception {
        open();
        // The log is copied before it is cleared, so the clipboard still holds the config download
        // entry.
        session.line("screen tap debugCopy");
        session.line("screen clipboard");
        session.line("screen tap debugClear");
        session.line("screen show");
        assertTrue(lastLine("CLIPBOARD").contains("Device Config downloaded"));
        assertEquals("SHOW debug: ", lastLine("SHOW debug:"));
    }

    @Test
    public void massUpdateOfThreeDevicesIsCountedInTheResult() throws Exception {
        open("ble ota " + OTA + " OTA 4097", "ble ota 7C:C6:B6:00:11:33 OTA 4097", "ble ota 7C:C6:B6:00:11:44 OTA 4097");
        session.line("screen tap bleMassOTA");
        session.line("dialog ok");
        session.line("screen back");
        // All three OTA devices are counted.
        assertEquals("SCREEN result 7681 processed=3", lastLine("SCREEN result"));
    }

    @Test
    public void massUpdateLeavesOutADeviceThatFailsAndUpdatesTheNext() throws Exception {
        // This device refuses every GATT write with GATT_WRITE_NOT_PERMITTED. It is registered
        // directly in session.ble.devices, next to the device added by the line.
        OtaGattDevice refusing = new OtaGattDevice("7C:C6:B6:00:11:55", "OTA", 4097, new byte[]{1, 0, 1, 2}) {
            @Override
            protected int write(UUID ch, byte[] value) {
                return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
        };
        refusing.attach();
        session.ble.devices.put(refusing.address, refusing);
        open("ble ota " + OTA + " OTA 4097");
        session.line("screen tap bleMassOTA");
        session.line("dialog ok");
        session.line("screen back");
        // Only the device that accepted writes is counted. It still received its image, asserted
        // as 3000 bytes long.
        assertEquals("SCREEN result 7681 processed=1", lastLine("SCREEN result"));
        assertEquals(3000, ((OtaGattDevice) session.ble.devices.get(OTA)).installed.length);
    }

    @Test
    public void backReturnsNothingProcessed() throws Exception {
        // The screen is built directly, without the page call or any lines. settle() lets its
        // startup work run before back is pressed.
        DiscoverBleDevice screen = Robolectric.buildActivity(DiscoverBleDevice.class).setup().get();
        session.settle();
        screen.onBackPressed();
        assertEquals(7691, Shadows.shadowOf(screen).getResultCode());
        // -1 as the default shows that the "processed" extra was really set, to 0.
        assertEquals(0, Shadows.shadowOf(screen).getResultIntent().getIntExtra("processed", -1));
    }
}
