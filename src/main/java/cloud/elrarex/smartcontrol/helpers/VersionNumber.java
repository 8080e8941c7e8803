package cloud.elrarex.smartcontrol.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;

/**
 * Compare firmware version numbers
 * Take "1.56" and "1.8" as an example. 56 > 8 and hence 1.56 > 1.8, but as string compare, "1.56" < "1.8".
 */
public class VersionNumber {

    long versionIncremental;
    byte[] versionIncrementalBytes;
    String versionString;
    boolean valid;

    /**
     * Each dot-separated part becomes one byte of a big-endian number. "1.56" gives bytes {1, 56},
     * that is 1*256+56 = 312. "1.8" gives {1, 8} = 264, so 1.56 compares greater. An empty string
     * leaves the value at 0 and isValid() false. A non-numeric part throws NumberFormatException.
     */
    public VersionNumber(String versionString) {
        versionIncremental = 0;
        versionIncrementalBytes = new byte[0];
        valid = false;
        this.versionString = versionString;

        if (!versionString.isEmpty()) {
            String[] versionStringNumbers = versionString.split("\\.");
            versionIncrementalBytes = new byte[versionStringNumbers.length];
            for (int i = versionIncrementalBytes.length - 1; i >= 0; i--) {
                versionIncrementalBytes[i] = (byte) Integer.parseInt(versionStringNumbers[i]);
                valid = true;
            }
            versionIncremental = new BigInteger(versionIncrementalBytes).longValue();
        }
    }

    public boolean isLowerThan(String comparedVersion) {
        return isLowerThan(new VersionNumber((comparedVersion)));
    }

    public boolean isLowerThan(VersionNumber comparedVersionNumber) {
        // A null argument gives false.
        return !(comparedVersionNumber == null) && versionIncremental < comparedVersionNumber.versionIncremental;
    }

    public boolean isGreaterThan(String comparedVersion) {
        return isGreaterThan(new VersionNumber((comparedVersion)));
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isGreaterThan(VersionNumber comparedVersionNumber) {
        return !(comparedVersionNumber == null) && versionIncremental > comparedVersionNumber.versionIncremental;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality compares only the numeric value, not the original string.
        return (obj instanceof VersionNumber) && (((VersionNumber) obj).versionIncremental == this.versionIncremental);
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Parses the stored string again rather than copying the fields.
     */
    public VersionNumber duplicate() {
        return new VersionNumber(versionString);
    }

    @NonNull
    @Override
    public String toString() {
        return versionString;
    }

}
