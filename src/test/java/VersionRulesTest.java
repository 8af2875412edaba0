/*
 * Pins down how isOlderThanVersion and isAtLeastVersion compare version strings, on a listener
 * built with null install data.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionRulesTest {

    private final SymmetricInstallerListener listener = new SymmetricInstallerListener(null);

    @Test
    public void comparesMajorMinorAndPatchNumerically() {
        assertTrue(listener.isOlderThanVersion("2.9.9", "3.0.0"));
        assertFalse(listener.isOlderThanVersion("4.0.0", "3.16.0"));
        // Parts compare as numbers: 12 is above 6, though "3.12.0" sorts before "3.6.4" as text.
        assertFalse(listener.isOlderThanVersion("3.12.0", "3.6.4"));
        assertTrue(listener.isOlderThanVersion("3.6.3", "3.6.4"));
        // Equal versions count as at least, not as older.
        assertFalse(listener.isOlderThanVersion("3.6.4", "3.6.4"));
        assertTrue(listener.isAtLeastVersion("3.6.4", "3.6.4"));
        assertTrue(listener.isAtLeastVersion("3.12.0", "3.6.0"));
        assertFalse(listener.isAtLeastVersion("3.5.9", "3.6.0"));
        assertFalse(listener.isAtLeastVersion("2.20.20", "3.0.0"));
    }

    @Test
    public void readsJarNamesAndShortVersions() {
        // A ".jar" suffix is ignored, so "3.14.2.jar" reads as 3.14.2.
        assertTrue(listener.isOlderThanVersion("3.14.2.jar", "3.15.0"));
        assertTrue(listener.isAtLeastVersion("3.14.2.jar", "3.14.2"));
        // A missing patch number sorts below 4 but counts as at least 0.
        assertTrue(listener.isOlderThanVersion("3.6", "3.6.4"));
        assertTrue(listener.isAtLeastVersion("3.6", "3.6.0"));
    }

    @Test
    public void noVersionMakesBothFalse() {
        // A null, empty, blank or non-numeric version on either side makes both checks false, so
        // neither is the negation of the other.
        for (String none : new String[] { null, "", "  ", "development" }) {
            assertFalse(listener.isOlderThanVersion(none, "3.6.0"));
            assertFalse(listener.isAtLeastVersion(none, "3.6.0"));
            assertFalse(listener.isOlderThanVersion("3.6.0", none));
            assertFalse(listener.isAtLeastVersion("3.6.0", none));
        }
    }
}
