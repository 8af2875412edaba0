import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for SymmetricInstallerListener: the installer log under the install path and
 * running commands.
 */
public class SymmetricIzPackHelper {

    /**
     * Shared by all callers through the synchronized methods. While null, log lines go to stdout.
     */
    private static PrintWriter logWriter;

    /**
     * Reopening closes the earlier writer first, so at most one log file is open at a time.
     */
    public static synchronized void openLog(String installPath) {
        if (logWriter != null) {
            logWriter.close();
        }
        File logFile = new File(installPath + File.separator + "logs" + File.separator + "installer.log");
        // Creates the logs folder on a fresh install, where it does not exist yet.
        logFile.getParentFile().mkdirs();
        try {
            // Appends, so earlier runs stay in the file. Autoflush writes each line out as it is
            // logged.
            logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true),
                    Charset.defaultCharset()), true);
        } catch (IOException e) {
            System.err.println("Unable to open log " + logFile + ": " + e.getMessage());
            // Leaves logging on stdout rather than failing the install.
            logWriter = null;
        }
    }

    public static synchronized void log(String message) {
        // An empty message gives a blank separator line.
        String line = message.length() == 0 ? ""
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message;
        if (logWriter != null) {
            logWriter.println(line);
        } else {
            System.out.println(line);
        }
    }

    public static synchronized void log(String message, Throwable t) {
        log(message);
        // The trace goes to the same place as the message, the log file or stdout.
        t.printStackTrace(logWriter != null ? logWriter : new PrintWriter(System.out, true));
    }

    /**
     * Runs the program directly and returns what it printed on stdout and stderr. A command that
     * can't be run is logged and gives "".
     */
    public static String runCommand(String... args) {
        log("Running " + Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(args);
        // Stderr is merged so that one read drains both streams. A full stderr pipe then can't
        // stall the child.
        pb.redirectErrorStream(true);
        try {
            Process process = pb.start();
            // Output is read before waitFor. Waiting first could hang once the child fills its
            // pipe.
            String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
            int rc = process.waitFor();
            if (rc != 0) {
                // A nonzero code is only logged, and the output is still returned.
                log("Command returned code " + rc);
            }
            return output;
        } catch (Exception e) {
            log("Unable to run command " + Arrays.asList(args) + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Joins the arguments, which hold their own quoting, into one command line and starts it
     * through the platform's shell.
     */
    public static Process runCommandForProcess(String[] cmd) throws IOException {
        // No quoting is added, so an argument with spaces must bring its own quotes.
        String commandLine = String.join(" ", cmd);
        log("Running " + commandLine);
        ProcessBuilder pb;
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            pb = new ProcessBuilder("cmd", "/c", commandLine);
        } else {
            pb = new ProcessBuilder("sh", "-c", commandLine);
        }
        pb.redirectErrorStream(true);
        // The caller owns the process and must read its merged output.
        return pb.start();
    }

    /**
     * Returns the real path when the path, or one of its parents within levels components from
     * its end, is a symbolic link; else the path unchanged.
     */
    public static String getSymLinkIfExists(String path, int levels) {
        Path current = Paths.get(path);
        // Stops early at the root, where getParent gives null. A levels of 0 or less returns the
        // path unchanged.
        for (int i = 0; i < levels && current != null; i++) {
            if (Files.isSymbolicLink(current)) {
                try {
                    // Resolves the whole given path, not only the link that was found.
                    return Paths.get(path).toRealPath().toString();
                } catch (IOException e) {
                    log("Unable to resolve link " + path + ": " + e.getMessage());
                    return path;
                }
            }
            current = current.getParent();
        }
        return path;
    }
}
