/*
 * Checks that VersionNumber compares dot-separated parts as numbers, left to right, and how an
 * empty or null version behaves. For example, "1.56" is greater than "1.8" because 56 > 8, even
 * though the text "56" sorts before "8".
 */
package cloud.elrarex.smartcontrol.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionNumberTest {

    @Test
    public void comparesEachDottedPartAsANumber() {
        VersionNumber v156 = new VersionNumber("1.56");
        assertTrue(v156.isGreaterThan("1.8"));
        assertTrue(new VersionNumber("1.8").isLowerThan(v156));
        assertFalse(v156.isLowerThan("1.56"));
        assertEquals(v156, new VersionNumber("1.56"));
        assertTrue(new VersionNumber("2.0.1").isGreaterThan("1.99.9"));
    }

    @Test
    public void partsCompareInOrderWhateverTheirCountOrSize() {
        // The second part decides here (0 < 1), so the third part and the number of parts never
        // count.
        assertTrue(new VersionNumber("1.0.5").isLowerThan("1.1"));
        assertTrue(new VersionNumber("1.1").isGreaterThan("1.0.5"));
        // A part may exceed 255.
        assertTrue(new VersionNumber("1.256").isGreaterThan("1.255"));
    }

    @Test
    public void emptyVersionIsInvalidAndNullComparesFalse() {
        VersionNumber empty = new VersionNumber("");
        assertFalse(empty.isValid());
        // An empty version is invalid, yet it still counts as lower than "0.1", while comparing
        // against null gives false both ways.
        assertTrue(empty.isLowerThan("0.1"));
        assertFalse(empty.isLowerThan((VersionNumber) null));
        assertFalse(empty.isGreaterThan((VersionNumber) null));
    }
}
