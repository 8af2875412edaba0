/*
 * Tests what the listener does to an install folder around the copying of packs: a fresh install
 * gets generated keystore and JMX passwords, and an upgrade removes old files before the new packs
 * land. Each test builds a TestInstall in a JUnit temporary folder, lays files into it and calls
 * beforePacks, plus packs and afterPacks for the fresh install. It then checks what is left on
 * disk or that an IzPackException was thrown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.izforge.izpack.api.exception.IzPackException;

public class InstallerJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void freshInstallSetsKeystoreAndJmxPasswords() throws Exception {
        TestInstall install = new TestInstall(temp.getRoot(), false);
        // A fresh install runs the hooks in installer order: beforePacks on the empty folder, then
        // the packs' files, then afterPacks.
        install.beforePacks();
        install.packs("3.16.0").afterPacks();

        // The password is read from the listener after afterPacks, and it must open the PKCS12
        // keystore, so a wrong password makes load throw and fails the test.
        String password = install.listener.keystorePassword;
        for (String setenv : new String[] { "bin/setenv", "bin/setenv.bat" }) {
            String text = install.read(setenv);
            assertFalse(text.contains("${keystore.password}"));
            assertTrue(text.contains("obf:"));
        }
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(install.file("security/keystore"))) {
            keystore.load(in, password.toCharArray());
        }
        assertTrue(keystore.containsAlias("localhost"));
        // Both JMX users must be present, and the changeit default must be gone.
        String jmx = install.read("security/jmxremote.password");
        assertFalse(jmx.contains("changeit"));
        assertTrue(jmx.contains("admin ") && jmx.contains("monitor "));
    }

    @Test
    public void upgradeRemovesUninstallerListButKeepsConfSecurityAndSetenv() throws Exception {
        // Packs are laid before beforePacks, so the folder already holds a 3.16.0 install when the
        // upgrade starts.
        TestInstall install = new TestInstall(temp.getRoot(), true).packs("3.16.0");
        String root = install.dir.getAbsolutePath();
        install.write("lib/old.jar", "");
        // The install.log lists absolute paths one per line, including the install root itself;
        // lib/old.jar must be deleted, while the conf, security and setenv entries must survive.
        writeUninstaller(install, root + "\n" + root + "/lib/old.jar\n" + root + "/conf/sym_service.conf\n"
                + root + "/security/keystore\n" + root + "/bin/setenv\n");
        String setenv = install.read("bin/setenv");

        install.beforePacks();

        assertFalse(install.file("lib/old.jar").exists());
        assertTrue(install.file("conf/sym_service.conf").exists());
        assertTrue(install.file("security/keystore").exists());
        assertEquals(setenv, install.read("bin/setenv"));
    }

    @Test
    public void upgradeWithoutUninstallerKeepsOnlyDriverJarsInLib() throws Exception {
        TestInstall install = new TestInstall(temp.getRoot(), true).packs("3.11.0");
        // With a 3.11.0 core and no uninstaller, lib must end up holding only the four driver
        // jars, and old-core.jar must go.
        for (String jar : new String[] { "ojdbc8.jar", "ifxjdbc.jar", "interclient.jar", "db2jcc.jar", "old-core.jar" }) {
            install.write("lib/" + jar, jar);
        }

        install.beforePacks();

        String[] lib = install.file("lib").list();
        Arrays.sort(lib);
        assertEquals(Arrays.asList("db2jcc.jar", "ifxjdbc.jar", "interclient.jar", "ojdbc8.jar"), Arrays.asList(lib));
        // The removed jar is expected in exactly one backup folder whose name starts with "lib.".
        File[] backups = install.dir.listFiles((dir, name) -> name.startsWith("lib."));
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], "old-core.jar").exists());
    }

    @Test
    public void unreadableUninstallerStopsTheInstall() throws Exception {
        TestInstall install = new TestInstall(temp.getRoot(), true).packs("3.16.0");
        // Plain text under the jar's name cannot be read as a zip.
        install.write("Uninstaller/uninstaller.jar", "not a jar");
        try {
            install.beforePacks();
            fail("expected IzPackException");
        } catch (IzPackException expected) {
            // After the exception, the web directory must still exist.
            assertTrue(install.file("web").isDirectory());
        }
    }

    /**
     * Builds an uninstaller jar holding a single install.log entry with the given text in UTF-8.
     */
    private void writeUninstaller(TestInstall install, String installLog) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(install.create("Uninstaller/uninstaller.jar"))) {
            zip.putNextEntry(new ZipEntry("install.log"));
            zip.write(installLog.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
