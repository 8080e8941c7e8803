/*
 * Checks that FilePreferencesHelper stores values per user name in one file and reads them back
 * after the file is loaded again. Each test points the helper at a new temporary file, so no
 * stored values carry over between tests.
 */
package cloud.elrarex.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.applibrary.helpers.Utils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePreferencesHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsEachUsersDataApartAndReloadsItFromTheFile() throws Exception {
        File file = tmp.newFile("pu.json");
        // Values are stored under the user set through Utils.setUsername, so the same key holds a
        // separate value for each user.
        FilePreferencesHelper.setPuFile(file);
        Utils.setUsername("ann@example.com");
        FilePreferencesHelper.put("userApiUrl", "http://127.0.0.1:1");
        Utils.setUsername("bob@example.com");
        FilePreferencesHelper.put("userApiUrl", "http://127.0.0.1:2");

        // Setting the same file again reloads it, so the checks below read what reached the file,
        // with the last user still current.
        FilePreferencesHelper.setPuFile(file);
        assertEquals("http://127.0.0.1:2", FilePreferencesHelper.getString("userApiUrl"));
        assertEquals("http://127.0.0.1:1", FilePreferencesHelper.getStringForUser("ann@example.com", "userApiUrl", ""));
        assertTrue(FilePreferencesHelper.getAllLoggedUsers().contains("ann@example.com"));

        FilePreferencesHelper.removeUser("bob@example.com");
        FilePreferencesHelper.setPuFile(file);
        // Once the current user is removed, the key falls back to the empty default.
        assertEquals("", FilePreferencesHelper.getString("userApiUrl"));
        assertFalse(FilePreferencesHelper.getAllLoggedUsers().contains("bob@example.com"));
    }

    @Test
    public void withoutAUserNothingIsStored() throws Exception {
        FilePreferencesHelper.setPuFile(tmp.newFile("pu.json"));
        // A null user name gives put() no user to store under.
        Utils.setUsername(null);
        FilePreferencesHelper.put("authToken", "t");
        assertTrue(FilePreferencesHelper.getAllLoggedUsers().isEmpty());
    }
}
