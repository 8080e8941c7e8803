/*
 * Tests the BTHome decoding reached through the Kotlin Companion object: turning an object's
 * little-endian bytes into a display string scaled by its factor, finding a value after its object
 * id in an advert, and reading flag bits from the device-info byte.
 */
package cloud.elrarex.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BTHomeTest {

    /**
     * Short alias for the companion that holds the decoding functions.
     */
    private static final BTHome.Companion B = BTHome.Companion;

    @Test
    public void decodesLittleEndianValuesWithTheirFactor() {
        // power 0x0B, factor 0.01: 0x2710 = 10000 -> 100
        assertEquals("100", B.decode((byte) 0x0B, new byte[]{0x10, 0x27, 0x00}));
        // the decimals stay: temperature 0x02, 0x0929 = 2345 -> 23.45
        assertEquals("23.45", B.decode((byte) 0x02, new byte[]{0x29, 0x09}));
        // battery has no factor: the raw value
        assertEquals("87", B.decode((byte) 0x01, new byte[]{87}));
        // text objects are returned as strings
        assertEquals("hi", B.decode((byte) 0x53, "hi".getBytes()));
    }

    @Test
    public void readsValuesAfterTheirObjectId() {
        byte[] advert = {0x40, 0x00, 0x12, 0x01, 0x64, 0x3A, 0x02};
        assertEquals(Integer.valueOf(100), B.getValue(advert, BTHome.VALUE_TYPE_BATTERY_LEVEL));
        // A one-byte array has nothing after any id, so getValue returns null.
        assertNull(B.getValue(new byte[]{0x01}, BTHome.VALUE_TYPE_BATTERY_LEVEL));
        assertTrue(B.isButtonPress(advert));
        // Without a length argument, getValueArray takes the byte after the id as a length and
        // returns that many bytes.
        assertArrayEquals(new byte[]{'a', 'b', 'c'}, B.getValueArray(new byte[]{0x53, 0x03, 'a', 'b', 'c'}, (byte) 0x53));
        // When fewer bytes follow than the length byte asks for, null comes back instead of a
        // short array.
        assertNull(B.getValueArray(new byte[]{0x53, 0x03, 'a', 'b'}, (byte) 0x53));
    }

    @Test
    public void decodesASensorAdvert() {
        // device info, packet id 7, battery 90 %, humidity 55 %, temperature 23.0 (sint16, 0.1), single press
        byte[] advert = {0x40, 0x00, 0x07, 0x01, 0x5A, 0x2E, 0x37, 0x45, (byte) 0xE6, 0x00, 0x3A, 0x01};
        // Here the byte count is passed in: 1 for battery and humidity, 2 for temperature.
        assertEquals("90", B.decode(BTHome.VALUE_TYPE_BATTERY_LEVEL, B.getValueArray(advert, BTHome.VALUE_TYPE_BATTERY_LEVEL, 1)));
        assertEquals("55", B.decode(BTHome.VALUE_TYPE_HUMIDITY, B.getValueArray(advert, BTHome.VALUE_TYPE_HUMIDITY, 1)));
        // Bytes E6 00 read little-endian are 230; times 0.1 gives 23.0, printed as 23.
        assertEquals("23", B.decode(BTHome.VALUE_TYPE_TEMPERATURE, B.getValueArray(advert, BTHome.VALUE_TYPE_TEMPERATURE, 2)));
        assertTrue(B.isButtonPress(advert));
        assertEquals(Integer.valueOf(BTHome.VALUE_BUTTON_SINGLE_PRESS), B.getValue(advert, BTHome.VALUE_TYPE_BUTTON_PRESS));
        assertEquals(2, B.versionBTHome(advert[0]));
        assertFalse(B.isEncrypted(advert[0]));
    }

    @Test
    public void readsTheDeviceInfoBits() {
        // The lowest bit marks encryption: set in 0x41, clear in 0x40.
        assertTrue(B.isEncrypted(0x41));
        assertFalse(B.isEncrypted(0x40));
        // 0x44 sets the trigger-based flag and still reads as version 2.
        assertTrue(B.isTriggerBased(0x44));
        assertEquals(2, B.versionBTHome(0x44));
    }
}
