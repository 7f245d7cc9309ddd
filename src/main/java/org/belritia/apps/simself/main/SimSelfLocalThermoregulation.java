/*
 * Local entry point that first deletes whatever file is at the path given as the first argument.
 * It then builds a Guice injector from a LocalLauncherModule with SimModule and Module3Behavior2,
 * and runs the resulting LocalLauncher with the full argument array, path included.
 */
package org.belritia.apps.simself.main;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.units.Module3Behavior2;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public final class SimSelfLocalThermoregulation {
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        // remove any existing file at the path given as the first argument
        Path path = Paths.get(args[0]);
        // A missing file is not an error, but a delete that fails throws IOException out of main,
        // so the launcher never starts; with no arguments at all, args[0] above already throws
        // ArrayIndexOutOfBoundsException.
        Files.deleteIfExists(path);

        Injector injector = Guice.createInjector(new LocalLauncherModule(
                "SimSelf",
                "Thermoregulation",
                SimModule.class,
                Module3Behavior2.class,
                "SimSelf",
                "Version 0.1",
                "Copyright 2014 Example Institute"));
        LocalLauncher launcher = injector.getInstance(LocalLauncher.class);
        launcher.run(args);
    }
}
