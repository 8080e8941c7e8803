/*
 * Checks Utils.validateWiFiPassword: with true, 8 to 63 characters or exactly 64 hex digits pass,
 * while 7 characters, an empty string, 64 non-hex letters or a non-ASCII letter fail; with false,
 * five characters pass and six fail.
 */
package cloud.elrarex.smartcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi password rule the inclusion screen applies before it asks a device to join. */
@RunWith(RobolectricTestRunner.class)
public class UtilsWiFiPasswordTest {
    @Test
    public void wpaKeysAreEightToSixtyThreeCharactersOrSixtyFourHexDigits() {
        assertTrue(Utils.validateWiFiPassword("homepass", true));
        assertTrue(Utils.validateWiFiPassword("a".repeat(63), true));
        assertTrue(Utils.validateWiFiPassword("0123456789abcdef".repeat(4), true));
        assertFalse(Utils.validateWiFiPassword("short7!", true));
        assertFalse(Utils.validateWiFiPassword("", true));
        assertFalse(Utils.validateWiFiPassword("g".repeat(64), true));
        assertFalse(Utils.validateWiFiPassword("pässwort", true));
        assertTrue(Utils.validateWiFiPassword("abcde", false));
        assertFalse(Utils.validateWiFiPassword("abcdef", false));
    }
}
