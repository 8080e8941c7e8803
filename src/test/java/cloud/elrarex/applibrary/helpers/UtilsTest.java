/*
 * Checks three helpers: the token status worked out from values stored per user, the MD5 digest of
 * a file, and the host range from IpCalc. statusWith starts each case from a new temporary
 * preferences file, so earlier puts do not carry over.
 */
package cloud.elrarex.applibrary.helpers;

import static org.junit.Assert.assertEquals;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.applibrary.helpers.Utils.TokenStatus;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stores the token, its owner and its expiry in milliseconds for the current user, then asks
     * Utils for the status.
     */
    private TokenStatus statusWith(String token, String tokenUser, long expires) throws Exception {
        FilePreferencesHelper.setPuFile(tmp.newFile());
        Utils.setUsername("ann@example.com");
        FilePreferencesHelper.put("authToken", token);
        FilePreferencesHelper.put("tokenUser", tokenUser);
        FilePreferencesHelper.put("tokenExpires", expires);
        return Utils.checkCurrentTokenStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tokenStatusFollowsTheStoredExpiryAndOwner() throws Exception {
        long later = System.currentTimeMillis() + 60_000;
        assertEquals(TokenStatus.TOKEN_IS_VALID, statusWith("t", "ann@example.com", later));
        // An expiry just one millisecond in the past already needs a new token.
        assertEquals(TokenStatus.NEW_TOKEN_IS_NECESSARY, statusWith("t", "ann@example.com", System.currentTimeMillis() - 1));
        // A token stored for a different user than the current one is not accepted.
        assertEquals(TokenStatus.NEW_TOKEN_IS_NECESSARY, statusWith("t", "bob@example.com", later));
        // An empty token needs a new one even with a future expiry.
        assertEquals(TokenStatus.NEW_TOKEN_IS_NECESSARY, statusWith("", "ann@example.com", later));
    }

    @Test
    public void fileDigestIsLowerCaseHexLikeTheManifest() throws Exception {
        File f = tmp.newFile();
        assertEquals(true, Utils.saveFileContents(f, "abc"));
        // The digest comes out as 32 lower-case hex digits, matching what Utils.md5 gives for the
        // same string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.calculateMD5(f));
        assertEquals(Utils.md5("abc"), MD5.calculateMD5(f));
        // A missing file gives null rather than an exception.
        assertEquals(null, MD5.calculateMD5(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void ipRangeHoldsTheHostsBetweenNetworkAndBroadcast() {
        IpCalc c24 = new IpCalc("192.168.1.77", "24");
        assertEquals("192.168.1.1-192.168.1.254", c24.getValidIpRange());
        assertEquals(254, c24.getNumberOfHosts());

        IpCalc c22 = new IpCalc("10.0.5.9", "22");
        String[] range = c22.getValidIpRange().split("-");
        assertEquals("10.0.4.1", range[0]);
        assertEquals("10.0.7.254", range[1]);
        // The scan sizes its address list by the host count and fills it from first to last.
        assertEquals(NetworkUtils.ipAddressToInt(range[1]) - NetworkUtils.ipAddressToInt(range[0]) + 1, c22.getNumberOfHosts());

        // A /31 holds two addresses, both taken as network and broadcast, so no hosts remain.
        assertEquals(0, new IpCalc("10.0.0.1", "31").getNumberOfHosts());
    }
}
