/*
 * Entry point for a local run with Module0Training: a Guice injector is built from a
 * LocalLauncherModule holding SimModule, that unit module and the application's name and display
 * strings, and the LocalLauncher it supplies is run with the command-line arguments.
 */
package org.belritia.apps.simself.main;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.units.Module0Training;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public final class TrainingLocalApp {
    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new LocalLauncherModule(
                "SimSelf",
                "Training",
                SimModule.class,
                Module0Training.class,
                "SimSelf",
                "Training",
                "v0.1. Copyright 2014 Example Institute"));
        LocalLauncher launcher = injector.getInstance(LocalLauncher.class);
        launcher.run(args);
    }
}
