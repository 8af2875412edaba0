/*
 * Captures System.out while SymmetricInstallerListener.main runs with no arguments, and expects
 * exactly one H2 URL line, trimmed, with no DB_CLOSE_ON_EXIT setting.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainJobTest {

    @Test
    public void mainPrintsUrlWithoutDbCloseOnExit() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            SymmetricInstallerListener.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("jdbc:h2:file:load-only-20221214142725;LOCK_TIMEOUT=60000;WRITE_DELAY=0;AUTO_SERVER=TRUE;"
                + "LOCK_TIMEOUT=60000;WRITE_DELAY=0", captured.toString().trim());
    }
}
