/*
 * Tests upgrades whose work spans the copying of packs. A running service must be stopped or
 * removed in beforePacks and be installed and running again after afterPacks. H2 databases must
 * survive an export before the packs and an import after them, with their engine properties
 * rewritten. The service is driven through the installed sym_service script via TestInstall.run,
 * and the databases are opened directly with JDBC.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.izforge.izpack.api.exception.IzPackException;

public class UpgradeServiceAndH2Test {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void runningServiceIsStoppedBeforeAndStartedAfterThePacks() throws Exception {
        // From 3.15.2, the service is expected to be stopped but still installed between the
        // hooks.
        upgradeRunningService("3.15.2", "Running: false");
    }

    @Test
    public void serviceFrom360To363IsReinstalled() throws Exception {
        // From 3.6.2, the service is expected to be uninstalled between the hooks and installed
        // again by afterPacks.
        upgradeRunningService("3.6.2", "Installed: false");
    }

    /** Upgrades an install whose service runs: statusBetween packs, then installed and running. */
    private void upgradeRunningService(String oldVersion, String statusBetween) throws Exception {
        TestInstall install = new TestInstall(temp.getRoot(), true).packs(oldVersion);
        // The service is installed and started on the old version, so the upgrade begins with a
        // running service.
        install.run("bin/sym_service", "install");
        install.run("bin/sym_service", "start");

        install.beforePacks();
        assertTrue(install.run("bin/sym_service", "status").contains(statusBetween));
        install.afterPacks();

        String status = install.run("bin/sym_service", "status");
        assertTrue(status.contains("Installed: true") && status.contains("Running: true"));
    }

    @Test
    public void h2RowsSurviveExportAndImport() throws Exception {
        TestInstall install = new TestInstall(temp.getRoot(), true).packs("3.15.2");
        install.write("engines/corp-000.properties", "db.url=jdbc:h2:file:corp-000;AUTO_SERVER=TRUE;DB_CLOSE_ON_EXIT=FALSE\n"
                + "db.user=sa\ndb.password=\n");
        // The test reaches the engine's database through an absolute path under db/h2 to seed two
        // rows.
        String dbUrl = "jdbc:h2:file:" + install.file("db/h2/corp-000").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(dbUrl, "sa", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(20))");
            s.execute("INSERT INTO item VALUES (1, 'one'), (2, 'two')");
        }

        install.beforePacks();
        // New packs with core 3.16.0 are laid between the hooks, so afterPacks sees the new
        // version.
        install.packs("3.16.0").afterPacks();

        // With IFEXISTS=TRUE, a database the import did not recreate makes the connection fail
        // instead of opening an empty one.
        try (Connection c = DriverManager.getConnection(dbUrl + ";IFEXISTS=TRUE", "sa", "");
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM item")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
        Properties engine = new Properties();
        try (FileInputStream in = new FileInputStream(install.file("engines/corp-000.properties"))) {
            engine.load(in);
        }
        // DB_CLOSE_ON_EXIT=FALSE must be dropped from the URL while AUTO_SERVER=TRUE is kept, and
        // db.init.sql must be added.
        assertEquals("jdbc:h2:file:corp-000;AUTO_SERVER=TRUE", engine.getProperty("db.url"));
        assertEquals("SET MODE LEGACY", engine.getProperty("db.init.sql"));
    }

    @Test
    public void failingExportStopsTheInstall() throws Exception {
        TestInstall install = new TestInstall(temp.getRoot(), true).packs("3.15.2");
        install.write("engines/corp-000.properties", "db.url=jdbc:h2:file:corp-000\ndb.user=sa\ndb.password=\n");
        // Text in place of the database file makes the export fail.
        install.write("db/h2/corp-000.mv.db", "not an H2 database");
        try {
            install.beforePacks();
            fail("expected IzPackException");
        } catch (IzPackException expected) {
            assertEquals("Failed to export H2 databases", expected.getMessage());
        }
        // No lib.* backup may exist, which shows that lib was left in place after the failed
        // export.
        assertEquals(0, install.dir.list((dir, name) -> name.startsWith("lib.")).length);
    }
}
