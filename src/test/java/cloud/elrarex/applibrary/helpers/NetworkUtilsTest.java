/*
 * Checks the conversion between dotted IPv4 strings and the ints that an address sweep counts
 * through.
 */
package cloud.elrarex.applibrary.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void sweepAddressesCountUpAsIntsAndConvertBack() {
        assertEquals(0x7F000002, NetworkUtils.ipAddressToInt("127.0.0.2"));
        // Addresses from 128.0.0.0 up are negative ints; the sweep still walks them in order.
        int first = NetworkUtils.ipAddressToInt("192.168.0.1"), last = NetworkUtils.ipAddressToInt("192.168.1.254");
        assertTrue(first < 0 && first < last);
        assertEquals(509, last - first);
        assertEquals("192.168.1.0", NetworkUtils.intToIPAddress(first + 255).getHostAddress());
        assertEquals("192.168.1.254", NetworkUtils.intToIPAddress(last).getHostAddress());
    }
}
