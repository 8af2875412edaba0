/*
 * Builds an install folder and a SymmetricInstallerListener bound to it, so tests can drive the
 * listener's hooks over real files. The constructor sets the install path, the Linux platform, an
 * empty pack selection and the upgrade flag. Tests then call beforePacks, packs and afterPacks in
 * that order, as an install does. Each file helper resolves its path against the folder.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.Info;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.util.Platforms;

/** A temporary install folder and the listener run over it as the installer runs it. */
class TestInstall {

    final File dir;
    final SymmetricInstallerListener listener;

    TestInstall(File dir, boolean upgrade) {
        this.dir = dir;
        AutomatedInstallData data = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
        data.setInfo(new Info());
        data.setInstallPath(dir.getAbsolutePath());
        data.setSelectedPacks(new ArrayList<Pack>());
        // The flag is stored as the string "true" or "false".
        data.setVariable("select.install.upgrade", String.valueOf(upgrade));
        listener = new SymmetricInstallerListener(data);
    }

    /** Lays the stand-in distribution into the folder, as the packs do, with this core version. */
    TestInstall packs(String coreVersion) throws IOException {
        // The source tree is taken relative to the working directory.
        FileUtils.copyDirectory(new File("stubs/distribution"), dir);
        new File(dir, "core-placeholder.txt").delete();
        // Only the name of this empty jar carries the core version.
        write("web/WEB-INF/lib/symmetric-core-" + coreVersion + ".jar", "");
        // The H2 jar is found from the driver class's code source and copied into lib, so programs
        // run from the install can load it.
        File h2Jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        FileUtils.copyFile(h2Jar, file("lib/" + h2Jar.getName()));
        file("engines").mkdir();
        return this;
    }

    /** Runs an installed program, as a user of the install would. */
    String run(String... command) {
        // This overwrites the caller's array: the first element is taken as relative to the
        // install folder.
        command[0] = file(command[0]).getAbsolutePath();
        // Output merges stdout and stderr, and a command that can't start yields "".
        return SymmetricIzPackHelper.runCommand(command);
    }

    void beforePacks() {
        listener.beforePacks(new ArrayList<Pack>());
    }

    void afterPacks() {
        listener.afterPacks(new ArrayList<Pack>(), null);
    }

    File file(String path) {
        return new File(dir, path);
    }

    String read(String path) throws IOException {
        return FileUtils.readFileToString(file(path), StandardCharsets.UTF_8);
    }

    void write(String path, String text) throws IOException {
        FileUtils.writeStringToFile(file(path), text, StandardCharsets.UTF_8);
    }

    /**
     * Parent folders are made first; the caller must close the stream.
     */
    FileOutputStream create(String path) throws IOException {
        file(path).getParentFile().mkdirs();
        return new FileOutputStream(file(path));
    }
}
