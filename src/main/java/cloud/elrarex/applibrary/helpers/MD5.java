package cloud.elrarex.applibrary.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

    // Lower-case hex digest, the form the web files manifest holds; null when the file can't be read.
    public static String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            return Utils.toHex(digest.digest());
        } catch (Exception e) {
            Utils.logData("MD5 of " + file + " failed: " + e);
            return null;
        }
    }
}
