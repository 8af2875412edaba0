/*
 * Drives an IzPack install or upgrade through listener callbacks: beforePacks detects upgrade mode
 * and the previously installed version, picks a Java command and sets install variables. On
 * upgrade, beforePacks also exports H2 databases, stops and may uninstall the service, and removes
 * or backs up old files before new packs are written. The per-pack and per-file callbacks only log
 * progress. afterPacks then completes configuration: on upgrade it rewrites old config files,
 * restores H2 data and restarts the service; on a fresh install it sets a random keystore
 * password; on both paths it may randomize JMX passwords, and it restricts the security directory
 * and may change ownership. State passes from beforePacks to afterPacks through fields, so
 * beforePacks must run first, and every version gate is false when the old version is unknown.
 */
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.PackFile;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.event.AbstractProgressInstallerListener;
import com.izforge.izpack.util.Platform;
import com.izforge.izpack.util.Platforms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.collections4.properties.SortedProperties;
import org.apache.commons.io.FileUtils;

public class SymmetricInstallerListener extends AbstractProgressInstallerListener {

    /**
     * Version read from the symmetric-core jar name in beforePacks, e.g. 3.14.2; null when the web
     * lib directory or jar is missing, which makes every version gate below evaluate to false.
     */
    String oldVersion;
    /**
     * Set in beforePacks only on upgrade; when true, afterPacks reinstalls the service for old
     * versions before 3.6.4.
     */
    boolean isUsingService = false;
    /**
     * True only when the stop command in beforePacks printed "Stopped"; afterPacks restarts the
     * service only in that case.
     */
    boolean wasServiceRunning = false;
    /**
     * Plain generated keystore password; beforePacks puts only an encoded form into the install
     * variable, while afterPacks uses this plain value to re-store the keystore, so the two
     * callbacks must run in that order.
     */
    String keystorePassword;
    /**
     * packTotal is the number of selected packs, set in beforePacks; packCount is incremented
     * before each pack so progress reads 1/N through N/N.
     */
    int packCount, packTotal;
    /**
     * Timestamp captured in beforeFile and compared in afterFile; File.lastModified returns 0 for
     * a file that does not exist yet.
     */
    long fileLastModified;
    /**
     * True only when the install variable select.install.upgrade equals exactly "true".
     */
    boolean isUpgrade;

    /**
     * Positions in the three-element array returned by parseVersion.
     */
    public static final int MAJOR_INDEX = 0;
    public static final int MINOR_INDEX = 1;
    public static final int PATCH_INDEX = 2;

    public SymmetricInstallerListener(InstallData idata) {
        super(idata);
    }

    /**
     * Upgrade path: removes a server properties file still holding an unresolved port placeholder,
     * archives patches, reinstalls the service removed in beforePacks, converts log4j settings and
     * appends an https2 line below 3.12.0, sets H2 legacy mode, imports the H2 scripts saved by
     * beforePacks, and restarts the service. Install path: sets the keystore password. Both paths
     * then handle JMX passwords, permissions, ownership and, on Windows upgrades, jars listed by
     * the module tool.
     */
    @Override
    public void afterPacks(List<Pack> packs, ProgressListener listener) {
        log("Callback afterPacks");

        InstallData installData = getInstallData();

        if (isUpgrade) {
            File serverProperties = new File(installData.getInstallPath() + "/conf/symmetric-server.properties");
            // fileContains matches the literal placeholder text, so the file is deleted only if
            // the variable was never substituted into it.
            if (fileContains("${select.install.httpPort}", serverProperties)) {
                log("Fixing symmetric-server.properties file");
                serverProperties.delete();
            }

            log("Clearing patches");
            archivePatchesOnUpgrade(installData);
            // Pairs with beforePacks, which uninstalls the service for versions before 3.6.4;
            // installService uses the new .bat script on Windows.
            if (isUsingService && isOlderThanVersion(oldVersion, "3.6.4")) {
                installService(installData.getInstallPath());
            }
            // Example: old version 3.11.5 against 3.12.0 ties on major 3, then minor 11 < 12 gives
            // true, so the startup and service config files switch to log4j2 settings.
            if (isOlderThanVersion(oldVersion, "3.12.0")) {
                if (installData.getPlatform().isA(Platforms.WINDOWS)) {
                    upgradeFileToLog4j2(new File(installData.getInstallPath() + "/bin/setenv.bat"));
                } else {
                    upgradeFileToLog4j2(new File(installData.getInstallPath() + "/bin/setenv"));
                }
                upgradeFileToLog4j2(new File(installData.getInstallPath() + "/conf/sym_service.conf"));
                try {
                    // The last argument true appends to the file instead of overwriting it;
                    // FileUtils.write creates the file when absent.
                    FileUtils.write(serverProperties, "https2.enable=false", Charset.defaultCharset(), true);
                } catch (IOException e) {
                    log("Failed to append server properties because " + e.getMessage());
                }
            }
            try {
                log("Upgrading H2 database connections");
                // Runs on every upgrade regardless of version; the contains checks in
                // alterH2Properties mean a second run rewrites nothing.
                alterLegacyModeForH2(installData.getInstallPath());
            } catch (Exception e) {
                log("Error upgrading H2 database connections");
                e.printStackTrace();
            }
            if (isOlderThanVersion(oldVersion, "3.16.0")) {
                try {
                    log("Importing H2 databases");
                    // Reads the .sql scripts beforePacks wrote to the temp directory; the second
                    // argument is true below 3.15.0, which adds FROM_1X to each RUNSCRIPT and
                    // skips deleting the old database files.
                    importH2Databases(installData.getInstallPath(), isOlderThanVersion(oldVersion, "3.15.0"));
                } catch (Exception e) {
                    log("Error importing H2 databases", e);
                }
            }
            // Only set when the stop in beforePacks reported success, which requires an old
            // version of at least 3.6.0.
            if (wasServiceRunning) {
                startService(installData.getInstallPath());
            }
        } else {
            try {
                log("Replacing keystore password in files");
                String installPath = installData.getInstallPath();
                // Both setenv scripts carry a ${keystore.password} placeholder replaced with the
                // encoded variable set in beforePacks; whichever script is absent is skipped by
                // replaceInFile.
                replaceInFile("${keystore.password}", installData.getVariable("keystore.password"),
                        new File(installPath + "/bin/setenv.bat"));
                replaceInFile("${keystore.password}", installData.getVariable("keystore.password"),
                        new File(installPath + "/bin/setenv"));
                log("Changing keystore password");
                String keystoreFilename = installData.getInstallPath() + "/security/keystore";
                // The keystore is loaded with a null password and stored again under the plain
                // generated password, so it and the encoded variable both derive from
                // keystorePassword; any failure here, including a missing keystore, is only
                // logged.
                KeyStore ks = KeyStore.getInstance("PKCS12");
                FileInputStream is = new FileInputStream(keystoreFilename);
                ks.load(is, null);
                is.close();
                FileOutputStream os = new FileOutputStream(keystoreFilename);
                ks.store(os, keystorePassword.toCharArray());
                os.close();
            } catch (Exception e) {
                log("Unable to change keystore password: " + e.getMessage());
            }
        }

        // Runs on fresh installs and on upgrades from before 3.12.1; later upgrades keep their JMX
        // passwords. Each account gets its own 8 to 12 character password, and the text changes
        // only while the default entry is still present.
        if (!isUpgrade || isOlderThanVersion(oldVersion, "3.12.1")) {
            log("Changing JMX password");
            File jmxFile = new File(installData.getInstallPath() + "/security/jmxremote.password");
            replaceInFile("admin changeit", "admin " + generatePassword(8, 12), jmxFile);
            replaceInFile("monitor changeit", "monitor " + generatePassword(8, 12), jmxFile);
        }

        log("Changing permissions of security directory");
        // Windows strips inherited ACL entries and removes the Users group via icacls; other
        // platforms change permission bits on the entries directly inside the security directory.
        if (installData.getPlatform().isA(Platforms.WINDOWS)) {
            changePermissionsOfFiles(installData.getInstallPath() + "/security", "Users");
        } else {
            changePermissionsOfFiles(installData.getInstallPath() + "/security");
        }

        // Ownership changes only on Linux or Mac and only when a run-as user was entered; any
        // chown output is logged.
        if (installData.getPlatform().isA(Platforms.LINUX) || installData.getPlatform().isA(Platforms.MAC)) {
            String runAsUser = installData.getVariable("select.install.run.as.user");
            if (runAsUser != null && runAsUser.length() > 0) {
                log("Changing ownership of files");
                String output = changeOwnerOfFiles(installData.getInstallPath(), installData.getVariable("select.install.run.as.user"));
                if (output != null && output.length() > 0) {
                    log(output);
                }
            }
        }

        // On Windows upgrades the new symadmin.bat prints a module upgrade list; each line after
        // the line containing the marker text is taken as a file name under lib and deleted if
        // present.
        if (isUpgrade && installData.getPlatform().isA(Platforms.WINDOWS)) {
            log("Checking for module upgrade list");
            String command = installData.getInstallPath() + File.separator +
                    "bin" + File.separator + "symadmin.bat";
            String output = SymmetricIzPackHelper.runCommand(command, "module", "list-upgrade");
            try (BufferedReader reader = new BufferedReader(new StringReader(output))) {
                String line = null;
                // Flips once the marker line is seen; the marker line itself is never treated as a
                // file name.
                boolean startReading = false;
                while ((line = reader.readLine()) != null) {
                    if (startReading) {
                        File file = new File(installData.getInstallPath() + File.separator +
                                "lib" + File.separator + line);
                        if (file.exists()) {
                            boolean deleted = file.delete();
                            log("Deleting " + line + " (" + (deleted ? "OK" : "FAIL") + ")");
                        } else {
                            log("Not found " + line);
                        }
                    } else if (line.indexOf("Files that need upgraded") != -1) {
                        startReading = true;
                    }
                }
            } catch (IOException e) {
                log("Error checking module upgrade list", e);
            }
        }

        log("Ending " + (isUpgrade ? "UPGRADE" : "INSTALL"));
        log("");
    }

    /**
     * The pre-increment makes the first pack report 1 of packTotal.
     */
    @Override
    public void beforePack(Pack pack) {
        log("Processing package: " + pack.getName() + " (" + (++packCount) + "/"
                + packTotal + ")");
    }

    @Override
    public void beforeDir(File dir, PackFile packFile, Pack pack) {
        log("Making directory " + dir.getName());
    }

    /**
     * Records the timestamp before IzPack writes the file; 0 means the file was absent.
     */
    @Override
    public void beforeFile(File file, PackFile packFile, Pack pack) {
        fileLastModified = file.lastModified();
    }

    /**
     * Logs a file as installed when it is new (old timestamp 0) or its modification time changed;
     * an existing file left untouched is not logged.
     */
    @Override
    public void afterFile(File file, PackFile packFile, Pack pack) {
        if (fileLastModified == 0 || fileLastModified != file.lastModified()) {
            log("Installed file " + file.getPath());
        }
    }

    /**
     * Returning true makes IzPack call beforeFile and afterFile for each installed file.
     */
    @Override
    public boolean isFileListener() {
        return true;
    }

    /**
     * Runs before any pack is written and sets up what afterPacks relies on. Order matters: the
     * log is opened before any logging, oldVersion is read before files change, H2 export runs
     * while the old database files and dbsql script still exist, and the service is stopped before
     * old files are deleted or lib is renamed. A fresh install returns right after the keystore
     * password is generated.
     */
    @Override
    public void beforePacks(List<Pack> packs) {
        InstallData idata = getInstallData();

        SymmetricIzPackHelper.openLog(idata.getInstallPath());

        String installVar = idata.getVariable("select.install.upgrade");
        isUpgrade = installVar != null && installVar.equals("true");

        log("Starting " + (isUpgrade ? "UPGRADE" : "INSTALL"));
        log("Application: " + idata.getInfo().getAppName() + " " + idata.getInfo().getAppVersion());
        log("Platform: " + idata.getPlatform());
        log("Install Path: " + idata.getInstallPath());

        // Read before new packs overwrite the jar; e.g. symmetric-core-3.14.2.jar yields
        // "3.14.2.jar", which parseVersion reduces to 3.14.2.
        oldVersion = getVersion(idata.getInstallPath());
        log("Old version is " + oldVersion);

        if (isUpgrade) {
            // Sets exactly one of two module variables; with an unknown old version
            // isOlderThanVersion is false, so var.upgrade.modules is chosen.
            if (isOlderThanVersion(oldVersion, "3.12.0")) {
                idata.setVariable("var.convert.modules", "true");
            } else {
                idata.setVariable("var.upgrade.modules", "true");
            }
        }

        packTotal = idata.getSelectedPacks().size();
        log("Packages: " + packTotal);

        // Defaults apply only when the variable is unset; a value the user entered is kept.
        defaultVariable(idata, "select.install.httpPort", "31415");
        defaultVariable(idata, "select.install.httpsPort", "31417");
        defaultVariable(idata, "select.install.jmxAgentPort", "31418");

        // May set var.install.msvcrt or var.install.msodbc on Windows, see checkBcpVariables.
        checkBcpVariables(packs, idata);

        log("Variables: ");
        // Logs every install variable; keystore.password has not been set yet at this point.
        Properties prop = idata.getVariables().getProperties();
        for (Object key : prop.keySet()) {
            log(key.toString() + " = " + prop.getProperty(key.toString()));
        }

        log("Finding Java command");
        // Find java executable
        String javaCmd = null;
        // if windows, first look for java in ProgramData
        if (getInstallData().getPlatform().getName() == Platform.Name.WINDOWS) {
            // Either branch leaves javaCmd non-null on Windows: the system javapath launcher when
            // present, else the install's own sym_service.exe.
            String javaLinkCmd = "C:\\ProgramData\\Oracle\\Java\\javapath\\javaw.exe";
            if (new File(javaLinkCmd).exists()) {
                javaCmd = javaLinkCmd;
            } else {
                javaCmd = idata.getInstallPath() + "\\bin\\sym_service.exe";
            }
        }

        if (javaCmd == null) {
            // look for java in JAVA_HOME
            String jreHome = prop.getProperty("JAVA_HOME");
            if (jreHome == null || jreHome.trim().equals("")) {
                jreHome = System.getenv("JAVA_HOME");
            }

            if (jreHome != null && !jreHome.trim().equals("")) {
                // get rid of trailing slash
                String jdkHome = null;
                String javaExe = null;
                if (getInstallData().getPlatform().getName() == Platform.Name.WINDOWS) {
                    // remove trailing slash if exists
                    jreHome = jreHome.replaceAll("\\\\$", "");
                    jdkHome = jreHome.replaceAll("\\\\jre$", "");
                    javaExe = "\\bin\\javaw";
                } else {
                    // resolve if jre is symlink
                    jreHome = SymmetricIzPackHelper.getSymLinkIfExists(jreHome.replaceAll("/$", ""),
                            (jreHome.contains("/jre") ? 2 : 1));
                    // Example assuming no symlink: /opt/jdk/jre/ loses its trailing slash to
                    // become /opt/jdk/jre, and jdkHome becomes /opt/jdk, so /opt/jdk/bin/java is
                    // tried before /opt/jdk/jre/bin/java. The symlink helper receives 2 when the
                    // path contains /jre and 1 otherwise.
                    jdkHome = jreHome.replaceAll("/jre$", "/").replaceAll("/$", "");
                    javaExe = "/bin/java";
                }

                log("Resolved JRE home is " + jreHome);
                // look for JDK version of java
                javaCmd = jdkHome + javaExe;
                log("Testing for JDK at " + javaCmd);
                // The JDK launcher is preferred; the JRE launcher is used without checking that it
                // exists.
                if (!new File(javaCmd).exists()) {
                    // JDK was not found so use JRE version
                    javaCmd = jreHome + javaExe;
                }
            }
        }

        // When readlink -f of /usr/bin/java resolves to exactly the chosen path, /usr/bin/java
        // itself is stored instead, e.g. a resolved /usr/lib/jvm/x/bin/java becomes /usr/bin/java.
        if (getInstallData().getPlatform().getName() != Platform.Name.WINDOWS) {
            String javaLinkCmd = "/usr/bin/java";
            if (new File(javaLinkCmd).exists()) {
                String output = SymmetricIzPackHelper.runCommand("readlink", "-f", javaLinkCmd);
                log("Testing readlink /usr/bin/java = " + output);
                if (output != null && output.trim().equals(javaCmd)) {
                    javaCmd = javaLinkCmd;
                }
            }
        }

        // Last resort is a bare command name with no directory.
        if (javaCmd == null) {
            if (getInstallData().getPlatform().getName() == Platform.Name.WINDOWS) {
                javaCmd = "javaw";
            } else {
                javaCmd = "java";
            }
        }

        idata.setVariable("wrapper.java.command", javaCmd);
        log("Java is " + javaCmd);

        String memorySize = idata.getVariable("select.memory");
        // A value of "0" is treated the same as no value and leaves memory.size unset.
        if (memorySize != null && !memorySize.equals("0")) {
            idata.setVariable("memory.size", memorySize);
            log("Setting memory to " + memorySize);
        }

        String stagingDir = idata.getVariable("select.staging.directory");
        if (stagingDir != null && !stagingDir.equals("0")) {
            idata.setVariable("staging.directory", stagingDir);
            log("Setting staging to " + stagingDir);
        }

        log("Generating random password for keystore");
        // The variable holds "obf:" plus Base64 of the rot13 form; the plain password stays in
        // keystorePassword for afterPacks.
        keystorePassword = generatePassword(8, 12);
        idata.setVariable("keystore.password", "obf:" + obfuscate(keystorePassword));

        // Check for uninstaller file and if it exists, uninstall to remove libs/webapp.

        if (!isUpgrade) {
            // Fresh installs skip every upgrade step below.
            log("beforePacks done");
            return;
        }

        // Export must happen now, while the old database files and bin/dbsql still exist; a
        // failure aborts the install by throwing IzPackException.
        if (isOlderThanVersion(oldVersion, "3.16.0")) {
            try {
                log("Exporting H2 databases");
                exportH2Databases(idata.getInstallPath());
            } catch (Exception e) {
                log("Error exporting H2 databases", e);
                throw new IzPackException("Failed to export H2 databases", e);
            }
        }

        // Service status is checked on Windows for any old version, including an unknown one, and
        // elsewhere only from 3.6.0 on; otherwise isUsingService stays false.
        if (getInstallData().getPlatform().getName() == Platform.Name.WINDOWS || isAtLeastVersion(oldVersion, "3.6.0")) {
            isUsingService = isUsingService(idata.getInstallPath());
        }

        if (isUsingService) {
            // Stopped before old files are removed; for old versions before 3.6.4 the service is
            // also uninstalled, and afterPacks installs it again.
            wasServiceRunning = stopService(idata.getInstallPath());
            if (isOlderThanVersion(oldVersion, "3.6.4")) {
                uninstallService(idata.getInstallPath());
            }
        }

        // Moves conf/symmetric.properties into the engines directory; this must run before
        // fixFilesForUpgrade, which renames that file to .deprecated.
        if (isOlderThanVersion(oldVersion, "2.5.0")) {
            try {
                log("Upgrading to multi server");
                upgradeToMultiServer(idata.getInstallPath());
            } catch (Exception e) {
                log("An error occurred while upgrading to multi-server");
                e.printStackTrace();
            }
        }

        // Appends a JVM option naming security/rest.properties to sym_service.conf for versions
        // before 3.12.2; errors are only logged.
        if (isOlderThanVersion(oldVersion, "3.12.2")) {
            try {
                log("Upgrading REST service");
                upgradeSymConfRestApi(new File(idata.getInstallPath() + "/conf/sym_service.conf"));
            } catch (Exception e) {
                log("An error occurred while upgrading REST service");
                e.printStackTrace();
            }
        }

        log("Checking for uninstaller");
        // The previous install's uninstaller jar holds install.log, the list of paths it
        // installed.
        String uninstallerLocation = idata.getInstallPath() + "/Uninstaller/uninstaller.jar";
        File uninstallerFile = new File(uninstallerLocation);

        boolean uninstalled = false;
        if (uninstallerFile.isFile()) {
            log("Uninstaller file found: " + uninstallerFile);
            try {
                // If the file exists, read the list of files that were installed
                // originally.
                List<File> fileList = new ArrayList<File>();
                ZipFile zf = new ZipFile(uninstallerFile);
                for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
                    ZipEntry ze = e.nextElement();
                    // Only the first install.log entry is read; the loop stops there.
                    if (ze.getName().equals("install.log")) {
                        InputStream is = null;
                        try {
                            is = zf.getInputStream(ze);
                            fileList = getFileList(idata.getInstallPath(), is);
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                        break;
                    }
                }

                zf.close();

                // Delete the files & validate the uninstall was somewhat
                // successful. If the file cannot be deleted, throw an
                // exception because most likely there needs manual intervention
                // to move the file.
                for (File file : fileList) {
                    // A false return with the file already gone still counts as success; any file
                    // that remains stops the upgrade with IzPackException.
                    boolean success = file.delete();
                    if (!success && !file.exists()) {
                        success = true;
                    }

                    log("Removed [" + success + "] " + file.getAbsolutePath());
                    if (!success) {
                        throw new IzPackException("Failed to remove old files.  Make sure SymmetricDS is stopped and try again.  Delete failed for file: " + file.getPath());
                    }
                }

                uninstalled = true;
            } catch (Exception ex) {
                log("Uninstall encountered error", ex);
                // IzPackException passes through unchanged; other failures are wrapped so the
                // installer still stops.
                if (ex instanceof IzPackException) {
                    throw (IzPackException) ex;
                } else {
                    throw new IzPackException(ex);
                }
            }
        } else {
            log("Uninstaller file was NOT found: " + uninstallerFile);
        }

        // Runs whether or not the uninstaller removed files; conf, security and setenv files are
        // never in the deletion list, so these edits apply to the kept copies.
        fixFilesForUpgrade(idata.getInstallPath());

        // If uninstall via the uninstaller file fails for whatever reason, do a
        // brute-force backup of lib files so the newly installed files will work.
        if (!uninstalled) {
            // Reached only when no uninstaller jar was found, since any uninstall failure has
            // already thrown. lib is renamed to lib.<yyyyMMddHHmmss> and a fresh lib is created;
            // web gets the same suffix.
            String libLoc = idata.getInstallPath() + "/lib";
            File libDir = new File(libLoc);

            String dateFormat = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

            String oldLibLoc = idata.getInstallPath() + "/lib." + dateFormat;
            File oldLibDir = new File(oldLibLoc);

            log("Unable to uninstall. Creating backup libary (" + oldLibLoc + ")");

            // A failed rename is only logged; the mkdir below then fails as well because lib still
            // exists, and the old jars stay where they are.
            boolean result = libDir.renameTo(oldLibDir);
            if (!result) {
                log("Unable to rename directory '" + libLoc + "' to '" + oldLibLoc
                        + "'");
            }

            // Create a new lib folder.
            result = libDir.mkdir();
            if (!result) {
                log("Unable to create directory '" + libLoc + "' to '" + oldLibLoc + "'");
            }

            // Iterate the old lib folder and copy over db specific libraries.
            if (oldLibDir.isDirectory()) {
                String[] files = oldLibDir.list();
                if (files != null) {
                    for (String filename : files) {
                        // Only jars whose names start with one of these four prefixes are copied
                        // into the new lib; everything else stays in the backup.
                        if (filename.startsWith("ojdbc") || filename.startsWith("ifx")
                                || filename.startsWith("interclient") || filename.startsWith("db2")) {
                            copyFile(oldLibDir.getPath() + "/" + filename, libDir.getPath() + "/" + filename);
                        }
                    }
                }
            }

            new File(idata.getInstallPath() + "/web").renameTo(new File(idata.getInstallPath() + "/web." + dateFormat));
        }

        log("beforePacks done");
    }

    /**
     * Writes through getVariables().set only when getVariable returns null; an empty string counts
     * as set and is kept.
     */
    private void defaultVariable(InstallData idata, String name, String defaultValue) {
        if (idata.getVariable(name) == null) {
            idata.getVariables().set(name, defaultValue);
        }
    }

    /**
     * Applies text edits to conf files kept from the old install; each replaceInFile does nothing
     * when the file is missing or the old text is absent, so this can run for any old version.
     */
    private void fixFilesForUpgrade(String installPath) {
        fixLog4jFilesForUpgrade(installPath);
        fixLog4jFilesForUpgrade315(installPath);
        File symmetricProperties = new File(installPath + "/conf/symmetric.properties");
        if (symmetricProperties.exists()) {
            log("Fixing symmetric.properties file");
            // Renamed rather than deleted, so the content survives as
            // symmetric.properties.deprecated.
            symmetricProperties.renameTo(new File(installPath + "/conf/symmetric.properties.deprecated"));
        }

        replaceInFile("wrapper.app.parameter.2=--noconsole",
                "wrapper.app.parameter.2=--no-log-console",
                new File(installPath + "/conf/sym_service.conf"));
        replaceInFile("com.jumpmind.symmetric.console.FtpDataLoaderFactory",
                "org.jumpmind.symmetric.ext.FtpDataLoaderFactory",
                new File(installPath + "/conf/ftp-extensions.xml"));
        // Removes every occurrence of ../ anywhere in sym_service.conf, not only in the parameter
        // edited above.
        replaceInFile("../", "", new File(installPath + "/conf/sym_service.conf"));
    }

    /**
     * Rewrites class names, a size limit and relative paths in the old log4j XML files. No new
     * value contains its old value, so a repeated run makes no further change.
     */
    private void fixLog4jFilesForUpgrade(String installPath) {
        File LOG4J_XML = new File(installPath + "/conf/log4j.xml");
        File LOG4J_DEBUG_XML = new File(installPath + "/conf/log4j-debug.xml");
        
        // Matched as one literal string, including its \n line breaks and leading spaces, and
        // replaced by the longer block below.
        final String PRE_39_VAADIN_SUPRESSION = "    <category name=\"com.vaadin.event.ConnectorActionManager\">\n" + 
                "        <priority value=\"ERROR\" />\n" + 
                "    </category>\n" + 
                "    \n" + 
                "    <category name=\"org.atmosphere.container\">";

        final String POST_39_VAADIN_SUPRESSION = "    <category name=\"com.vaadin.event.ConnectorActionManager\">\n" + 
                "        <priority value=\"ERROR\" />\n" + 
                "    </category>\n" + 
                "    \n" + 
                "    <category name=\"com.vaadin.server.communication\">\n" + 
                "        <priority value=\"FATAL\" />\n" + 
                "    </category>\n" + 
                "    \n" + 
                "    <category name=\"org.atmosphere\">";


        // Install Replacements
        replaceInFile("org.jumpmind.symmetric.util.BufferedLogAppender",
            "org.jumpmind.util.BufferedLogAppender",
            LOG4J_XML);

        replaceInFile("org.apache.log4j.PatternLayout",
            "org.jumpmind.symmetric.web.SymPatternLayout",
            LOG4J_XML);

        replaceInFile("10MB", "20MB", LOG4J_XML);

        replaceInFile("org.jumpmind.symmetric.util.BufferedLogAppender",
            "org.jumpmind.util.BufferedLogAppender",
            LOG4J_DEBUG_XML);

        replaceInFile("org.jumpmind.symmetric.ClientSymmetricEngine$PropertiesFactoryBean",
            "org.jumpmind.symmetric.util.PropertiesFactoryBean",
            LOG4J_XML);

        replaceInFile("org.jumpmind.symmetric.ClientSymmetricEngine$PropertiesFactoryBean",
                "org.jumpmind.symmetric.util.PropertiesFactoryBean",
                LOG4J_DEBUG_XML);

        // The replacement goes through replaceAll, where $ starts a group reference; the backslash
        // before $ makes it insert a literal ${log4j.sym.home}/.
        replaceInFile("../", "\\${log4j.sym.home}/", LOG4J_XML);

        replaceInFile("../", "\\${log4j.sym.home}/", LOG4J_DEBUG_XML);
    
        // Must run before the next line, which turns org.atmosphere.container into org.atmosphere
        // and would stop this block from matching.
        replaceInFile(PRE_39_VAADIN_SUPRESSION,  POST_39_VAADIN_SUPRESSION, LOG4J_XML);

        replaceInFile("org.atmosphere.container", "org.atmosphere", LOG4J_XML);

    }
    
    /**
     * Removes the text packages="org.jumpmind.util", including its leading space, from the three
     * log4j2 files; files that are absent are skipped.
     */
    private void fixLog4jFilesForUpgrade315(String installPath) {
        File LOG4J_XML = new File(installPath + "/conf/log4j2.xml");
        File LOG4J_DEBUG_XML = new File(installPath + "/conf/log4j2-debug.xml");
        File LOG4J_BLANK_XML = new File(installPath + "/conf/log4j2-blank.xml");

        final String PACKAGES = " packages=\"org.jumpmind.util\"";
        
        // Install Replacements
        replaceInFile(PACKAGES, "", LOG4J_XML);
        replaceInFile(PACKAGES, "", LOG4J_DEBUG_XML);
        replaceInFile(PACKAGES, "", LOG4J_BLANK_XML);

    }

    private void upgradeFileToLog4j2(File file) {
        if (fileContains("log4j.configuration", file)) {
            log("Upgrading " + file.getName() + " to log4j2");
            replaceInFile("log4j.configuration", "log4j2.configurationFile", file);
            replaceInFile("log4j.xml", "log4j2.xml", file);
            replaceInFile("file:%SYM_HOME%", "file:///%SYM_HOME%", file);
        }
    }

    /**
     * Appends the option line with append set to true; the file is not checked for an existing
     * copy, and the caller limits this to versions before 3.12.2.
     */
    private void upgradeSymConfRestApi(File file) {
        log("Updating sym_service.conf file");
        try {
            FileUtils.write(file,
                    "wrapper.java.additional=-Dsym.rest.properties.file=security/rest.properties",
                    Charset.defaultCharset(), true);
        } catch (IOException e) {
            log("Failed in upgradeSymConfRestApi() for file " + file.getName(), e);
        }
    }

    /**
     * Line-by-line substring search; a missing file, an empty file or a read error returns false,
     * and a value spanning two lines never matches.
     */
    private boolean fileContains(String value, File file) {
        try {
            if (!file.exists()) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = reader.readLine();
                do {
                    if (line != null) {
                        if (line.contains(value)) {
                            return true;
                        }
                    }

                    line = reader.readLine();
                } while (line != null);
            } finally {
                reader.close();
            }

        } catch (Exception e) {
            log("Failed in fileContains() for file " + file.getName(), e);
        }
        return false;
    }

    /**
     * Reads the whole file, rejoining lines with the platform separator from %n, and rewrites it
     * only when oldValue occurs. oldValue is quoted so it matches literally, but newValue is a
     * replaceAll replacement, so $ and backslash in it are special. Missing files are skipped and
     * every error is only logged.
     */
    private void replaceInFile(String oldValue, String newValue, File file) {
        try {
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder fileContents = new StringBuilder(256);
                String line = reader.readLine();
                do {
                    if (line != null) {
                        fileContents.append(String.format("%s%n", line));
                    }

                    line = reader.readLine();
                } while (line != null);
                reader.close();

                if (fileContents.toString().contains(oldValue)) {
                    log("Fixing " + file.getName() + " [" + oldValue + "]");
                    String updatedContents = fileContents.toString().replaceAll(Pattern.quote(oldValue), newValue);

                    // PrintWriter truncates the file first; println writes the rebuilt text
                    // followed by one more line separator.
                    PrintWriter writer = new PrintWriter(file);
                    writer.println(updatedContents);
                    writer.close();
                }
            }
        } catch (Exception e) {
            log("Failed in replaceInFile() for file " + file.getName(), e);
        }
    }

    /**
     * Returns the third dash-separated part of the first symmetric-core- jar name found in
     * web/WEB-INF/lib, so symmetric-core-3.14.2.jar gives "3.14.2.jar" and parseVersion later
     * drops the suffix. With another dash, as in symmetric-core-3.14.2-SNAPSHOT.jar, the result is
     * "3.14.2". Returns null when the directory or jar is missing.
     */
    private String getVersion(String path) {
        File dir = new File(path + "/web/WEB-INF/lib");
        if (dir.isDirectory()) {
            String[] files = dir.list();
            if (files != null) {
                for (String filename : files) {
                    if (filename.startsWith("symmetric-core-")) {
                        log("Symmetric core file is " + filename);
                        return filename.split("-")[2];
                    }
                }
            }
        } else {
            log("Web directory is missing: " + dir);
        }
        return null;
    }

    /**
     * Copies conf/symmetric.properties to engines/<group.id>-<external.id>.properties, e.g. group
     * store and external 001 give store-001.properties. The source is deleted even when no copy
     * was made because group.id was missing or still "please set me". A missing source file makes
     * FileReader throw to the caller.
     */
    private void upgradeToMultiServer(String path) throws Exception {
        File engines = new File(path + "/engines");
        engines.mkdir();
        String symFileName = path + "/conf/symmetric.properties";
        BufferedReader reader = new BufferedReader(new FileReader(symFileName));
        Properties prop = new Properties();
        prop.load(reader);
        reader.close();
        String groupId = prop.getProperty("group.id");
        String externalId = prop.getProperty("external.id");

        log("groupId is " + groupId);
        log("externalId is " + externalId);

        if (groupId != null && !groupId.equals("please set me")) {
            String engineFileName = path + "/engines/" + groupId + "-" + externalId + ".properties";
            copyFile(symFileName, engineFileName);
        }
        new File(symFileName).delete();
    }

    /**
     * For each engine file, adjusts db.url and target.db.url entries that point at H2 files, and
     * rewrites the file sorted by key only when something changed. Properties.store writes only
     * the keys and its own header, so comments from the old file are not kept.
     */
    private void alterLegacyModeForH2(String path) throws IOException {
        for (File engine : getEngineFiles(path)) {
            Properties properties = getProperties(engine);
            boolean saveProperties = alterH2Properties(properties, "db.url", "db.init.sql", "SET MODE LEGACY");
            saveProperties |= alterH2Properties(properties, "target.db.url", "target.db.init.sql", "SET MODE LEGACY");
            if (saveProperties) {
                SortedProperties sproperties = new SortedProperties();
                sproperties.putAll(properties);
                try (FileOutputStream os = new FileOutputStream(engine)) {
                    sproperties.store(os, "Updated by SymmetricDS Installer");
                }
            }
        }
    }

    /**
     * Lists files ending in .properties directly inside engines, with no recursion and a
     * case-sensitive suffix test.
     */
    private File[] getEngineFiles(String installPath) {
        File enginesDir = new File(installPath + File.separator + "engines");
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".properties");
            }
        };
        return enginesDir.listFiles(filter);
    }

    /**
     * Applies the same two DB_CLOSE_ON_EXIT patterns used in alterH2Properties to a sample URL and
     * prints the result.
     */
    public static void main(String[] args) {
        String dbUrl = "jdbc:h2:file:load-only-20221214142725;LOCK_TIMEOUT=60000;WRITE_DELAY=0;AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0;DB_CLOSE_ON_EXIT=FALSE";
        if (dbUrl.startsWith("jdbc:h2:file:") && dbUrl.contains("AUTO_SERVER=")
                && dbUrl.contains("DB_CLOSE_ON_EXIT=")) {
            dbUrl = dbUrl.replaceAll(";[Dd][Bb]_[Cc][Ll][Oo][Ss][Ee]_[Oo][Nn]_[Ee][Xx][Ii][Tt]=[a-zA-Z]*", "");
            dbUrl = dbUrl.replaceAll("[Dd][Bb]_[Cc][Ll][Oo][Ss][Ee]_[Oo][Nn]_[Ee][Xx][Ii][Tt]=[a-zA-Z]*;", "");
        }
        System.out.println(dbUrl);
    }

    /**
     * For an H2 file URL, strips DB_CLOSE_ON_EXIT when AUTO_SERVER is also present, and appends
     * the given init SQL unless SET MODE LEGACY is already there. Example:
     * jdbc:h2:file:x;AUTO_SERVER=TRUE;DB_CLOSE_ON_EXIT=FALSE becomes
     * jdbc:h2:file:x;AUTO_SERVER=TRUE, and an init value SET A becomes SET A;SET MODE LEGACY.
     * Returns true when either property changed.
     */
    private boolean alterH2Properties(Properties properties, String dbUrlName, String propertyName, String propertyValue) {
        boolean saveProperties = false;
        String dbUrl = properties.getProperty(dbUrlName);
        if (dbUrl != null && dbUrl.length() > 0 && dbUrl.startsWith("jdbc:h2:file:")) {
            // These presence checks are case-sensitive, while the removal patterns below accept
            // the setting name in any letter case.
            if (dbUrl.contains("AUTO_SERVER=") && dbUrl.contains("DB_CLOSE_ON_EXIT=")) {
                log("Removing DB_CLOSE_ON_EXIT from db URL " + dbUrl);
                saveProperties = true;
                // The first pattern removes the setting with its leading semicolon; the second
                // catches one that has no semicolon before it but one after.
                dbUrl = dbUrl.replaceAll(";[Dd][Bb]_[Cc][Ll][Oo][Ss][Ee]_[Oo][Nn]_[Ee][Xx][Ii][Tt]=[a-zA-Z]*", "");
                dbUrl = dbUrl.replaceAll("[Dd][Bb]_[Cc][Ll][Oo][Ss][Ee]_[Oo][Nn]_[Ee][Xx][Ii][Tt]=[a-zA-Z]*;", "");
                properties.put(dbUrlName, dbUrl);
            }
            String dbInitSql = properties.getProperty(propertyName);
            if (dbInitSql == null) {
                dbInitSql = "";
            }
            // Tests for SET MODE LEGACY itself rather than propertyValue; both callers pass that
            // same text, and an empty value gets no leading semicolon.
            if (!dbInitSql.contains("SET MODE LEGACY")) {
                log("Setting SET MODE LEGACY for db URL " + dbUrl);
                saveProperties = true;
                if (dbInitSql.length() > 0) {
                    dbInitSql += ";";
                }
                dbInitSql += propertyValue;
                properties.setProperty(propertyName, dbInitSql);
            }
        }
        return saveProperties;
    }

    /**
     * For each engine whose db.url is an H2 file URL, runs bin/dbsql against a temp copy of the
     * engine file to SCRIPT the database into <tmp><engine>.sql; an H2 target.db.url is scripted
     * through the original engine file into target-<engine>.sql. Paths and SQL are wrapped in
     * double quotes for the command line, and any nonzero exit throws.
     */
    private void exportH2Databases(String installPath) throws Exception {
        String tmpDirPath = getTmpDirPath(installPath);
        String dbSqlCommand = getDbSqlCommand(installPath);
        for (File engine : getEngineFiles(installPath)) {
            Properties properties = getProperties(engine);

            String scriptFileName = engine.getName().replace(".properties", ".sql");
            // String.valueOf turns a missing key into the text "null", which then fails the
            // startsWith test.
            String dbUrl = String.valueOf(properties.get("db.url"));
            if (dbUrl != null && dbUrl.startsWith("jdbc:h2:file:")) {
                String engineCopyPath = tmpDirPath + engine.getName();
                // The copy has load.only forced to false; the target database below uses the
                // engine file unchanged.
                copyEngineFile(engine.getCanonicalPath(), engineCopyPath);
                engineCopyPath = "\"" + engineCopyPath + "\"";
                String sql = "\"SCRIPT TO '" + tmpDirPath + scriptFileName + "'\"";
                runDbSqlCommand(new String[] { dbSqlCommand, "-p", engineCopyPath, "-sql", sql });
            }

            String targetDbUrl = String.valueOf(properties.get("target.db.url"));
            if (targetDbUrl != null && targetDbUrl.startsWith("jdbc:h2:file:")) {
                String enginePath = "\"" + engine.getCanonicalPath() + "\"";
                String sql = "\"SCRIPT TO '" + tmpDirPath + "target-" + scriptFileName + "'\"";
                runDbSqlCommand(new String[] { dbSqlCommand, "-p", enginePath, "-sql", sql });
            }
        }
    }

    /**
     * Reverses exportH2Databases: RUNSCRIPTs each saved script through the same kind of temp
     * engine copy, then deletes the script and the copy; a failing command throws before those
     * deletes, so its script stays. With fromVersion1 false the old database files are deleted
     * first; with true, FROM_1X is appended to each RUNSCRIPT instead.
     */
    private void importH2Databases(String installPath, boolean fromVersion1) throws Exception {
        if (!fromVersion1) {
            deleteH2Databases(installPath);
        }
        String tmpDirPath = getTmpDirPath(installPath);
        String dbSqlCommand = getDbSqlCommand(installPath);
        for (File engine : getEngineFiles(installPath)) {
            Properties properties = getProperties(engine);

            // Example: engine file store-001.properties maps to store-001.sql and
            // target-store-001.sql, the same names the export produced.
            String scriptFileName = engine.getName().replace(".properties", ".sql");
            String dbUrl = String.valueOf(properties.get("db.url"));
            if (dbUrl != null && dbUrl.startsWith("jdbc:h2:file:")) {
                String engineCopyPath = tmpDirPath + engine.getName();
                File engineCopy = new File(engineCopyPath);
                copyEngineFile(engine.getCanonicalPath(), engineCopyPath);
                engineCopyPath = "\"" + engineCopyPath + "\"";
                String scriptFilePath = tmpDirPath + scriptFileName;
                // Example with fromVersion1 true: "RUNSCRIPT FROM '/tmp/store-001.sql' FROM_1X",
                // outer double quotes included.
                String sql = "\"RUNSCRIPT FROM '" + scriptFilePath + (fromVersion1 ? "' FROM_1X\"" : "'\"");
                runDbSqlCommand(new String[] { dbSqlCommand, "-p", engineCopyPath, "-sql", sql });
                new File(scriptFilePath).delete();
                engineCopy.delete();
            }

            String targetDbUrl = String.valueOf(properties.get("target.db.url"));
            if (targetDbUrl != null && targetDbUrl.startsWith("jdbc:h2:file:")) {
                String enginePath = "\"" + engine.getCanonicalPath() + "\"";
                String scriptFilePath = tmpDirPath + "target-" + scriptFileName;
                String sql = "\"RUNSCRIPT FROM '" + scriptFilePath + (fromVersion1 ? "' FROM_1X\"" : "'\"");
                runDbSqlCommand(new String[] { dbSqlCommand, "-p", enginePath, "-sql", sql });
                new File(scriptFilePath).delete();
            }
        }
    }

    /**
     * The base directory comes from system property h2.baseDir, else <install>/db/h2; only H2
     * data, lock and trace files are removed, recursively, leaving directories and other files in
     * place.
     */
    private void deleteH2Databases(String installPath) throws Exception {
        String baseDirPath = System.getProperty("h2.baseDir", installPath + File.separator + "db" + File.separator + "h2");
        File baseDir = new File(baseDirPath);
        if (baseDir.exists() && baseDir.isDirectory()) {
            log("Deleting old H2 databases from " + baseDirPath);
            deleteH2DatabasesRecursive(baseDir.listFiles());
        }
    }

    private void deleteH2DatabasesRecursive(File[] fileList) {
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    deleteH2DatabasesRecursive(file.listFiles());
                } else {
                    String fileName = file.toString().toLowerCase();
                    // Lower-casing the whole path makes the suffix test case-insensitive, e.g.
                    // STORE.MV.DB is deleted too.
                    if (fileName.endsWith(".lock.db") || fileName.endsWith(".trace.db") || fileName.endsWith(".mv.db")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Uses java.io.tmpdir when set, else <install>/tmp, always ending in a separator, e.g. /tmp
     * becomes /tmp/; export and import both call this, so their script paths line up within one
     * installer run.
     */
    private String getTmpDirPath(String installPath) {
        File tmpDir = new File(System.getProperty("java.io.tmpdir", installPath + File.separator + "tmp"));
        String tmpDirPath = tmpDir.getAbsolutePath();
        if (!tmpDirPath.endsWith(File.separator)) {
            tmpDirPath = tmpDirPath + File.separator;
        }
        return tmpDirPath;
    }

    /**
     * Loads through a FileReader, so the file is read with the platform default charset.
     */
    private Properties getProperties(File engine) throws IOException {
        Properties properties = new Properties();
        try (BufferedReader engineReader = new BufferedReader(new FileReader(engine))) {
            properties.load(engineReader);
        }
        return properties;
    }

    /**
     * Replaces any earlier copy, copies the engine file byte for byte, then rewrites the copy with
     * load.only set to false. copyFile only logs its own errors, so a failed copy surfaces as the
     * read failure that follows.
     */
    private void copyEngineFile(String enginePath, String engineCopyPath) throws Exception {
        File engineCopy = new File(engineCopyPath);
        if (engineCopy.exists()) {
            engineCopy.delete();
        }
        copyFile(enginePath, engineCopyPath);

        Properties propertiesCopy = getProperties(engineCopy);
        propertiesCopy.put("load.only", "false");

        try (FileOutputStream os = new FileOutputStream(engineCopy)) {
            propertiesCopy.store(os, "Temporary engine file created by SymmetricDS Installer");
        }
    }

    /**
     * bin/dbsql, with .bat appended on Windows, as a canonical path; the file is not checked to
     * exist.
     */
    private String getDbSqlCommand(String path) throws IOException {
        String filename = path + File.separator + "bin" + File.separator + "dbsql";
        if (getInstallData().getPlatform().getName() == Platform.Name.WINDOWS) {
            filename += ".bat";
        }
        File exeFile = new File(filename);
        return exeFile.getCanonicalPath();
    }

    /**
     * Reads the process output to its end before waitFor, logging each line, then throws
     * IzPackException on any nonzero exit code.
     */
    private void runDbSqlCommand(String[] cmd) throws Exception {
        StringBuilder output = new StringBuilder();
        Process proc = SymmetricIzPackHelper.runCommandForProcess(cmd);
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;
        while ((line = reader.readLine()) != null) {
            output.append(line);
            log("Output: " + line);
        }
        reader.close();
        int rc = proc.waitFor();
        log("RC=" + rc);
        if (rc != 0) {
            throw new IzPackException("DbSql command returned code " + rc);
        }
    }

    /**
     * Before 3.6.0 the service command (sym_service.exe on Windows) runs --query with a conf path
     * relative to bin and its output must contain "is installed"; from 3.6.0 the status command
     * must print "Installed: true". An IOException counts as not installed.
     */
    private boolean isUsingService(String path) {
        try {
            log("Checking if service is installed");
            if (isOlderThanVersion(oldVersion, "3.6.0")) {
                String output = SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, true), "--query",
                        (".." + File.separator + "conf" + File.separator + "sym_service.conf"));
                return (output.indexOf("is installed") != -1);
            } else {
                String output = SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, true), "status");
                return (output.indexOf("Installed: true") != -1);
            }
        } catch (IOException e) {
            log("Exception while trying to check status of service: " + e.getMessage());
        }

        return false;
    }

    /**
     * Does nothing for versions before 3.6.0 or unknown versions; otherwise runs start and reports
     * success when the output contains "Started".
     */
    private boolean startService(String path) {
        try {
            if (!isAtLeastVersion(oldVersion, "3.6.0")) {
                return false;
            }
            log("Starting service");
            String output = SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, true), "start");
            return (output != null && output.indexOf("Started") != -1);
        } catch (IOException e) {
            log("Exception while trying to start service: " + e.getMessage());
        }

        return false;
    }

    /**
     * Before 3.6.0 sends --stop and always returns false, so afterPacks will not restart the
     * service; from 3.6.0 runs stop and returns true when the output contains "Stopped".
     */
    private boolean stopService(String path) {
        try {
            log("Stopping service");
            if (isOlderThanVersion(oldVersion, "3.6.0")) {
                SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, true), "--stop",
                        (".." + File.separator + "conf" + File.separator + "sym_service.conf"));            
                return false;
            } else {
                String output = SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, true), "stop");
                return (output != null && output.indexOf("Stopped") != -1);
            }
        } catch (IOException e) {
            log("Exception while trying to stop service: " + e.getMessage());
        }

        return false;
    }

    /**
     * Removes the service with --remove before 3.6.0 or uninstall from 3.6.0, then for versions
     * before 3.6.5 polls isUsingService once a second while it stays installed, sleeping at most
     * 31 times (seconds 0 to 30). A service still installed afterwards is logged as an error, not
     * thrown.
     */
    private void uninstallService(String path) {
        try {
            log("Uninstalling service");
            if (isOlderThanVersion(oldVersion, "3.6.0")) {
                SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, true), "--remove",
                        (".." + File.separator + "conf" + File.separator + "sym_service.conf"));            
            } else {
                SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, true), "uninstall");
            }
            int seconds = 0;
            boolean isServiceInstalled = isUsingService(path);
            if (isOlderThanVersion(oldVersion, "3.6.5")) {
                while (isServiceInstalled && seconds <= 30) {
                    log("Waiting for service to uninstall");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    seconds++;
                    isServiceInstalled = isUsingService(path);
                }
            }
            if (isServiceInstalled) {
                log("ERROR: Unable to uninstall service");
            }
        } catch (IOException e) {
            log("Exception while trying to uninstall service: " + e.getMessage());
        }
    }

    /**
     * Passes false for runOldVersion so Windows runs the newly installed sym_service.bat; errors
     * are only logged.
     */
    private void installService(String path) {
        try {
            log("Installing service");
            SymmetricIzPackHelper.runCommand(getSymServiceCommand(path, false), "install");
        } catch (IOException e) {
            log("Exception while trying to install service: " + e.getMessage());
        }
    }

    /**
     * bin/sym_service, with .exe on Windows only when runOldVersion is true and the old version is
     * before 3.6.0, .bat otherwise on Windows, and no extension elsewhere; the canonical path is
     * returned without an existence check.
     */
    private String getSymServiceCommand(String path, boolean runOldVersion) throws IOException {
        String filename = path + File.separator + "bin" + File.separator + "sym_service";
        if (getInstallData().getPlatform().getName() == Platform.Name.WINDOWS) {
            if (runOldVersion && isOlderThanVersion(oldVersion, "3.6.0")) {
                filename += ".exe";
            } else {
                filename += ".bat";
            }
        }
        File exeFile = new File(filename);
        return exeFile.getCanonicalPath();
    }

    /**
     * The first line of install.log is the old top directory; each later line is rebased onto path
     * by cutting that prefix and its separator. Example: top /opt/app and line /opt/app/lib/a.jar
     * give <path>/lib/a.jar. Lines no longer than the top directory, paths under security or conf,
     * setenv scripts and anything not an existing regular file are left out, so directories are
     * never deleted.
     */
    private List<File> getFileList(String path, InputStream is) throws IOException {
        ArrayList<File> fileList = new ArrayList<File>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String filename = null;
        String topDir = reader.readLine();
        while ((filename = reader.readLine()) != null) {
            if (filename.length() <= topDir.length()) {
                continue;
            }
            filename = path + "/" + filename.substring(topDir.length() + 1);
            if (filename.startsWith(path + "/security") || filename.startsWith(path + "/conf") || filename.endsWith("setenv")
                    || filename.endsWith("setenv.bat")) {
                continue;
            }
            File file = new File(filename);
            if (file.isFile()) {
                fileList.add(file);
            }
        }
        reader.close();
        return fileList;
    }

    /**
     * Copies in 1 KB chunks; any failure is logged and printed, not thrown, so callers cannot tell
     * that it failed.
     */
    private void copyFile(String sourceFileName, String destFileName) {
        log("Copying " + sourceFileName + " to " + destFileName);
        try {
            InputStream in = new FileInputStream(sourceFileName);
            OutputStream out = new FileOutputStream(destFileName);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, so the > 0 test ends the loop there.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            log("An error occurred while trying to copy " + sourceFileName
                    + " to " + destFileName);
            e.printStackTrace();
        }
    }

    /**
     * Compares checkVersion to targetVersion and returns true if checkVersion is older than
     * targetVersion. Versions are expected to be in major.minor.patch format.
     */
    public boolean isOlderThanVersion(String checkVersion, String targetVersion) {
        // Unknown or "development" versions on either side answer false, so every version-gated
        // step is skipped when the old version can't be read. Example: 3.11.5 against 3.12.0 ties
        // on major 3, then minor 11 < 12 gives true.
        if (noVersion(targetVersion) || noVersion(checkVersion)) {
            return false;
        } else {
            int[] checkVersions = parseVersion(checkVersion);
            int[] targetVersions = parseVersion(targetVersion);
            // check major number
            if (checkVersions[MAJOR_INDEX] < targetVersions[MAJOR_INDEX]) {
                return true;
            } else if (checkVersions[MAJOR_INDEX] == targetVersions[MAJOR_INDEX] &&
                    // check minor number
                    checkVersions[MINOR_INDEX] < targetVersions[MINOR_INDEX]) {
                // Lesser minor version means this version is older
                return true;
            } else if (checkVersions[MAJOR_INDEX] == targetVersions[MAJOR_INDEX] &&
                    checkVersions[MINOR_INDEX] == targetVersions[MINOR_INDEX] &&
                    // check patch number
                    checkVersions[PATCH_INDEX] < targetVersions[PATCH_INDEX]) {
                // Same major/minor number, smaller patch number means older
                return true;
            } else {
                // checkVersion must be the same as or newer than targetVersion
                return false;
            }
        }
    }

    /**
     * Compares checkVersion to targetVersion and returns true if checkVersion is the same as or
     * newer than targetVersion. Versions are expected to be in major.minor.patch format.
     */
    public boolean isAtLeastVersion(String checkVersion, String targetVersion) {
        // Also false for unknown versions, so this and isOlderThanVersion can both be false for
        // the same pair. Example: 3.6.0 against 3.6.0 ties on major and minor, and patch 0 >= 0
        // gives true.
        if (noVersion(targetVersion) || noVersion(checkVersion)) {
            return false;
        } else {
            int[] checkVersions = parseVersion(checkVersion);
            int[] targetVersions = parseVersion(targetVersion);
            // check major number
            if (checkVersions[MAJOR_INDEX] > targetVersions[MAJOR_INDEX]) {
                return true;
            } else if (checkVersions[MAJOR_INDEX] == targetVersions[MAJOR_INDEX] &&
                    // check minor number
                    checkVersions[MINOR_INDEX] > targetVersions[MINOR_INDEX]) {
                // Greater minor version means this version is newer
                return true;
            } else if (checkVersions[MAJOR_INDEX] == targetVersions[MAJOR_INDEX] &&
                    checkVersions[MINOR_INDEX] == targetVersions[MINOR_INDEX] &&
                    // check patch number
                    checkVersions[PATCH_INDEX] >= targetVersions[PATCH_INDEX]) {
                // Same major/minor number, greater or equal patch number means newer
                return true;
            } else {
                // checkVersion must be older than targetVersion
                return false;
            }
        }
    }

    /**
     * Is targetVersion interpreted as no version?
     */
    protected boolean noVersion(String targetVersion) {
        // Only the exact text development counts, besides null and whitespace-only strings.
        return (targetVersion == null || targetVersion.trim().equals("")
                || "development".equals(targetVersion));
    }

    /**
     * Parses a version string in major.minor.patch format and returns an integer array with values
     * for major, minor and patch respectively.
     */
    public int[] parseVersion(String version) {
        // Characters other than digits and dots are dropped first, so 3.14.2.jar becomes 3.14.2.
        // and 3.14.2-SNAPSHOT becomes 3.14.2; split then discards the trailing empty part. Missing
        // parts stay 0, e.g. 3.12 gives [3, 12, 0], and parts past the third are ignored. The
        // version must be non-null, which the comparison methods ensure through noVersion.
        version = version.replaceAll("[^0-9\\.]", "");
        int[] versions = new int[3];
        if (version != null && !version.trim().equals("")) {
            String[] splitVersion = version.split("\\.");
            if (splitVersion.length >= 3) {
                versions[PATCH_INDEX] = parseVersionComponent(splitVersion[PATCH_INDEX]);
            }
            if (splitVersion.length >= 2) {
                versions[MINOR_INDEX] = parseVersionComponent(splitVersion[MINOR_INDEX]);
            }
            if (splitVersion.length >= 1) {
                versions[MAJOR_INDEX] = parseVersionComponent(splitVersion[MAJOR_INDEX]);
            }
        }
        return versions;
    }

    /**
     * Null gives 0; a non-numeric part, such as the empty text between two dots in 3..1, also
     * gives 0 and is logged.
     */
    private int parseVersionComponent(String versionComponent) {
        int version = 0;
        try {
            if (versionComponent != null) {
                version = Integer.parseInt(versionComponent.trim());
            }
        } catch (NumberFormatException e) {
            log("Couldn't parse versionComponent '" + versionComponent + "' " + e);
        }
        return version;
    }

    /**
     * Moves every file in patches ending in .jar, in any letter case, into patches/old, creating
     * that directory only when there is something to move; a missing patches directory means
     * nothing happens, and failed moves are only logged.
     */
    private void archivePatchesOnUpgrade(InstallData installData) {
        File patchesDir = new File(installData.getInstallPath() + "/patches/");
        File patchesArchiveDir = new File(installData.getInstallPath() + "/patches/old");
        File[] patchList = patchesDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase().endsWith(".jar");
            }
        });
        if (patchList != null && patchList.length > 0) {
            log("Archiving patches to " + patchesArchiveDir);
            patchesArchiveDir.mkdirs();
            for (File patchFile : patchList) {
                File dest = new File(patchesArchiveDir + "/" + patchFile.getName());
                boolean success = patchFile.renameTo(dest);
                if (!success) {
                    log("Failed to move patch '" + patchFile + "' to '" + dest + "'");
                }
            }
        }
    }

    /**
     * The length is uniform over minLen to maxLen inclusive: for 8 and 12, nextInt(5) yields 0 to
     * 4, giving 8 to 12 characters.
     */
    private String generatePassword(int minLen, int maxLen) {
        SecureRandom random = new SecureRandom();
        int len = minLen + random.nextInt(maxLen - minLen + 1);
        return generatePassword(len);
    }

    /**
     * Each character is drawn independently from a 68-character set of upper and lower case
     * letters, digits and six symbols.
     */
    private String generatePassword(int len) {
        String passwordChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.+!*";
        SecureRandom random = new SecureRandom();
        int maxInt = passwordChars.length();
        char[] password = new char[len];
        for (int i = 0; i < len; i++) {
            password[i] = passwordChars.charAt(random.nextInt(maxInt));
        }
        return new String(password);
    }

    /**
     * Applies rot13 and then Base64 using the platform default charset; e.g. rot13 turns Ab9 into
     * No9 before encoding.
     */
    private String obfuscate(String plainText) {
        return new String(Base64.getEncoder().encode(rot13(plainText).getBytes(Charset.defaultCharset())), Charset.defaultCharset());
    }

    /**
     * Shifts ASCII letters by 13 within their case, so applying it twice restores the text; digits
     * and symbols pass through, e.g. Ab-9 becomes No-9.
     */
    private String rot13(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) {
                c += 13;
            } else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) {
                c -= 13;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private void log(String message) {
        SymmetricIzPackHelper.log(message);
    }

    private void log(String message, Throwable t) {
        SymmetricIzPackHelper.log(message, t);
    }

    /**
     * Builds user:group from the id -g output, e.g. svc:1001, runs chown -R on the whole install
     * path, and returns chown's output for the caller to log.
     */
    private String changeOwnerOfFiles(String installPath, String user) {
        String userAndGroup = user + ":" + getGroupId(user);
        return SymmetricIzPackHelper.runCommand("chown", "-R", userAndGroup, installPath);
    }

    /**
     * Inherited entries are first made explicit with /inheritancelevel:d, because icacls /remove
     * acts on explicit entries; both commands recurse with /t.
     */
    private void changePermissionsOfFiles(String installPath, String userOrGroup) {
        SymmetricIzPackHelper.runCommand("icacls", installPath, "/inheritancelevel:d", "/t");
        SymmetricIzPackHelper.runCommand("icacls", installPath, "/remove", userOrGroup, "/t");
    }

    /**
     * Non-recursive: only entries directly inside the security directory are touched. Each loses
     * read, write and execute for everyone, then regains read and write for the owner only; the
     * directory itself is unchanged.
     */
    private void changePermissionsOfFiles(String installPath) {
        File installDir = new File(installPath);
        File[] files = installDir.listFiles();
        if (files != null) {
            for (File file : files) {
                log("Changing permissions for " + file.getName());
                file.setReadable(false, false);
                file.setWritable(false, false);
                file.setExecutable(false, false);
                file.setReadable(true, true);
                file.setWritable(true, true);
            }
        }
    }

    /**
     * Runs id -g for the user with stderr merged, waits for exit, then returns the first output
     * line as the group id. If the command failed, that first line, possibly an error message, is
     * still returned; no output gives an empty string.
     */
    private String getGroupId(String user) {
        int ret = -1;
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("id");
        cmd.add("-g");
        cmd.add(user);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        System.out.println("Running " + pb.command());
        Process process = null;
        try {
            process = pb.start();
            ret = process.waitFor();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        List<String> cmdOutput = new ArrayList<String>();
        BufferedReader reader = null;
        if (process != null) {
            try {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    cmdOutput.add(line);
                }
            } catch (Exception e) {
                log("Unable to read from service command: " + cmd, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        if (ret != 0) {
            log("Unable to run id command for user " + user);
        }
        return cmdOutput != null && cmdOutput.size() > 0 ? cmdOutput.get(0) : "";
    }

    /**
     * On Windows, when any pack name in lower case matches .*sql.*server.*, looks for the runtime
     * DLL in System32 and the ODBC driver DLL in SysWOW64 by case-insensitive name, setting
     * var.install.msvcrt or var.install.msodbc to true when the file is missing. If a directory
     * can't be listed, its variable is left unset.
     */
    protected void checkBcpVariables(List<Pack> packs, InstallData idata) {
        boolean isSqlServerOnWindows = false;
        if (idata.getPlatform().isA(Platforms.WINDOWS)) {
            for (Pack pack : packs) {
                if (pack.getName().toLowerCase().matches(".*sql.*server.*")) {
                    log("Found pack " + pack.getName());
                    isSqlServerOnWindows = true;
                    break;
                }
            }
        }
        if (isSqlServerOnWindows) {
            boolean isRuntimeInstalled = false;
            String[] files = new File("C:/Windows/System32").list();
            if (files != null) {
                for (String name : files) {
                    if (name.toLowerCase().equals("vcruntime140_1.dll")) {
                        isRuntimeInstalled = true;
                        break;
                    }
                }
                if (!isRuntimeInstalled) {
                    log("MS-VCRT needs installed");
                    idata.setVariable("var.install.msvcrt", "true");
                } else {
                    log("MS-VCRT is already installed");
                }
            }
            boolean isDriverInstalled = false;
            files = new File("C:/Windows/SysWOW64").list();
            if (files != null) {
                for (String name : files) {
                    if (name.toLowerCase().equals("msodbcsql17.dll")) {
                        isDriverInstalled = true;
                        break;
                    }
                }
                if (!isDriverInstalled) {
                    log("MS-SQL ODBC Driver needs installed");
                    idata.setVariable("var.install.msodbc", "true");
                } else {
                    log("MS-SQL ODBC Driver is already installed");
                }
            }
        }
    }
}
