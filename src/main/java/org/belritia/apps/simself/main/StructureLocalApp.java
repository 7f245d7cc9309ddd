/*
 * Entry point for a local run with Module1Structure: it builds a Guice injector from a
 * LocalLauncherModule configured with SimModule, that unit module and the application's display
 * strings, takes the LocalLauncher from it and runs it with the command-line arguments.
 */
package org.belritia.apps.simself.main;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.units.Module1Structure;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public final class StructureLocalApp {
    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new LocalLauncherModule(
                "SimSelf",
                "structure",
                SimModule.class,
                Module1Structure.class,
                "SimSelf",
                "Structure",
                "v0.1. Copyright 2014 Example Institute"));
        LocalLauncher launcher = injector.getInstance(LocalLauncher.class);
        launcher.run(args);
    }
}
