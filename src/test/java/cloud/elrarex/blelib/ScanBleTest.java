/*
 * Checks that advertisements picked up by ScanService become BleDevice entries whose model and
 * generation are looked up in the model table. ScanBle is bound to a real ScanService instance
 * through Robolectric's bind answer, a scan starts with a manufacturer filter, two GattPeer
 * devices advertise, and the results are read back from the service's device map keyed by MAC.
 */
package cloud.elrarex.blelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ble.GattPeer;

@RunWith(RobolectricTestRunner.class)
public class ScanBleTest {

    @After
    public void tearDown() {
        // GattPeer.forgetAll is static, so running it after each test keeps one test's peers out
        // of the next.
        GattPeer.forgetAll();
    }

    @Test
    public void scanGivesDevicesWithModelNameAndGenerationFromTheModelTable() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BleTestSupport.adapterOn();
        // the system's part: create the service and answer ScanBle's bindService with its binder
        ScanService service = Robolectric.buildService(ScanService.class).create().get();
        // Without this, Robolectric has no binder to hand over when ScanBle calls bindService, and
        // getService would stay unset.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class), service.onBind(null));
        ScanBle scanBle = new ScanBle(adapter);
        scanBle.getScanFilters().add(ScanBle.Companion.scanFilterByManufacturer(GattPeer.COMPANY_ID));
        scanBle.setup(app);
        // The service connection callback is posted to the main looper, so it has to be idled
        // before getService can return the bound service.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, scanBle.getService());

        service.startScan(scanBle.getScanFilters());
        GattPeer sensor = new GattPeer("AA:BB:CC:00:11:22", "sensor");
        sensor.modelId = 4097;
        sensor.advertFlags = 0x10;
        GattPeer unknown = new GattPeer("AA:BB:CC:00:11:33", "other");
        unknown.modelId = 7;
        // Each advert is expected to reach exactly one receiver, the scan started just above.
        assertEquals(1, sensor.advertise());
        assertEquals(1, unknown.advertise());

        BleDevice device = service.getBleDevices().get("AA:BB:CC:00:11:22");
        assertTrue(device.isShelly());
        assertEquals("BLE-SENSOR-1", device.getModel());
        assertEquals("GBLE", device.getGen());
        assertTrue(device.getName(), device.getName().endsWith("BLE Sensor-AABBCC001122"));
        // The id is "XB" followed by the decimal value of the MAC's twelve hex digits read as one
        // number.
        assertEquals("XB" + 0xAABBCC001122L, device.getDeviceId());
        assertEquals("AA:BB:CC:00:11:22", device.getMac());
        assertEquals(Boolean.TRUE, device.getDeviceInPairingMode());
        // a model missing from the table leaves model and generation empty
        BleDevice other = service.getBleDevices().get("AA:BB:CC:00:11:33");
        assertEquals(7, other.getModelInt());
        assertEquals("", other.getModel());
        assertEquals("", other.getGen());
    }
}
