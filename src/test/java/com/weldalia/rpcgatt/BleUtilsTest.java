/*
 * Robolectric tests that feed raw advert bytes to BleUtils.getDiscoveredBleDevice and check the
 * DiscoveredBleDevice it builds, or null when it rejects the advert. Each record is a length byte
 * (counting type and data) and then a type: 0x01 flags, 0x09 local name, and 0xFF manufacturer
 * data that starts with company id 0x0BA9, little-endian. The tagged fields inside that data come
 * in varying orders.
 */
package com.weldalia.rpcgatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {
    private static final BluetoothDevice DEVICE = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");

    /**
     * Ints let 0x80 to 0xFF be written without casts; the cast keeps the low eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void manufacturerTagsGiveFlagsModelAndBroadcastMacInAnyOrder() {
        // flags, MAC (reversed) then model; local name "OTA"
        DiscoveredBleDevice found = BleUtils.getDiscoveredBleDevice(DEVICE, -60, bytes(2, 1, 6,
                16, 0xFF, 0xA9, 0x0B, 0x01, 0x13, 0x00, 0x0A, 0x45, 0x23, 0xB1, 0x2A, 0x03, 0xA8, 0x0B, 0x01, 0x10,
                4, 0x09, 'O', 'T', 'A'));
        // Tag 0B with 01 10 is model 0x1001 = 4097. Tag 0A carries the MAC lowest byte first.
        // Flags 13 00 is 0x0013, which sets bits 0, 1 and 4.
        assertEquals(4097, found.getModelInt());
        assertEquals("A8:03:2A:B1:23:45", found.getBroadcastedMacAddress());
        assertEquals("A8032AB12345", found.getDeviceID());
        assertEquals("11:22:33:44:55:66", found.getMacAddress());
        assertTrue(found.isInPairingMode());
        assertTrue(found.isAuthEnabled());
        assertFalse(found.isBuzzerEnabled());
        assertTrue(found.isReadyForOTA());
        // model before MAC, as other firmware sends it
        found = BleUtils.getDiscoveredBleDevice(DEVICE, -60, bytes(
                16, 0xFF, 0xA9, 0x0B, 0x01, 0x08, 0x00, 0x0B, 0x01, 0x10, 0x0A, 0x45, 0x23, 0xB1, 0x2A, 0x03, 0xA8));
        // Flags 0x0008 sets only bit 3, so the buzzer is on and pairing is off. With no local name
        // OTA, the device is not OTA-ready.
        assertEquals(4097, found.getModelInt());
        assertEquals("A8:03:2A:B1:23:45", found.getBroadcastedMacAddress());
        assertFalse(found.isInPairingMode());
        assertTrue(found.isBuzzerEnabled());
        assertFalse(found.isReadyForOTA());
    }

    @Test
    public void jtiBytesAreNotReadAsTags() {
        // flags (discoverable), MAC, model 4097, then jti 0B 22 00 01 00 00, whose bytes look like model and flag tags
        DiscoveredBleDevice found = BleUtils.getDiscoveredBleDevice(DEVICE, -60, bytes(2, 1, 6,
                23, 0xFF, 0xA9, 0x0B, 0x01, 0x01, 0x00, 0x0A, 0x45, 0x23, 0xB1, 0x2A, 0x03, 0xA8, 0x0B, 0x01, 0x10,
                0x09, 0x0B, 0x22, 0x00, 0x01, 0x00, 0x00));
        // Read as tags, 0B 22 00 would give model 0x0022 and 01 00 00 would give flags 0. Model
        // 4097 and flags 1 show that the six bytes of tag 09 were skipped whole.
        assertEquals("0B2200010000", found.getJti());
        assertEquals(4097, found.getModelInt());
        assertEquals(1, found.getDeviceFlags());
        assertTrue(found.isDiscoverable());
    }

    @Test
    public void otherMakersAreNotListedUnlessTheNameSaysSo() {
        byte[] foreign = bytes(2, 1, 6, 5, 0xFF, 0x4C, 0x00, 0x01, 0x13);
        assertNull(BleUtils.getDiscoveredBleDevice(DEVICE, -60, foreign));
        // Company id 0x004C is refused, but a name like ShellyPlus1-<id> still lists the device.
        // Its ID is the text after the hyphen and its model is -1.
        shadowOf(DEVICE).setName("ShellyPlus1-a8032ab12345");
        DiscoveredBleDevice named = BleUtils.getDiscoveredBleDevice(DEVICE, -60, foreign);
        assertEquals("a8032ab12345", named.getDeviceID());
        assertEquals(-1, named.getModelInt());
        shadowOf(DEVICE).setName(null);
    }

    @Test
    public void truncatedRecordsAreDroppedNotReadPastTheEnd() {
        // the manufacturer record claims 16 bytes but only 4 follow: nothing of it is read
        assertNull(BleUtils.getDiscoveredBleDevice(DEVICE, -60, bytes(2, 1, 6, 16, 0xFF, 0xA9, 0x0B, 0x01)));
    }
}
