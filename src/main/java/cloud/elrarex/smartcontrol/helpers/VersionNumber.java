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
    int[] versionParts;
    String versionString;
    boolean valid;

    /**
     * Versions compare part by part from the left, each dot-separated part as a number, a missing
     * part counting as 0: "1.56" is greater than "1.8", and "1.0.5" lower than "1.1". An empty
     * string has no parts and isValid() false. A non-numeric part throws NumberFormatException.
     */
    public VersionNumber(String versionString) {
        versionIncremental = 0;
        versionIncrementalBytes = new byte[0];
        versionParts = new int[0];
        valid = false;
        this.versionString = versionString;

        if (!versionString.isEmpty()) {
            String[] versionStringNumbers = versionString.split("\\.");
            versionIncrementalBytes = new byte[versionStringNumbers.length];
            versionParts = new int[versionStringNumbers.length];
            for (int i = versionIncrementalBytes.length - 1; i >= 0; i--) {
                versionParts[i] = Integer.parseInt(versionStringNumbers[i]);
                versionIncrementalBytes[i] = (byte) versionParts[i];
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
        return !(comparedVersionNumber == null) && compareParts(comparedVersionNumber) < 0;
    }

    private int compareParts(VersionNumber other) {
        int length = Math.max(versionParts.length, other.versionParts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < versionParts.length ? versionParts[i] : 0;
            int theirs = i < other.versionParts.length ? other.versionParts[i] : 0;
            if (mine != theirs) return Integer.compare(mine, theirs);
        }
        return 0;
    }

    public boolean isGreaterThan(String comparedVersion) {
        return isGreaterThan(new VersionNumber((comparedVersion)));
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isGreaterThan(VersionNumber comparedVersionNumber) {
        return !(comparedVersionNumber == null) && compareParts(comparedVersionNumber) > 0;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality compares only the numeric parts, not the original string.
        return (obj instanceof VersionNumber) && (compareParts((VersionNumber) obj) == 0);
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
