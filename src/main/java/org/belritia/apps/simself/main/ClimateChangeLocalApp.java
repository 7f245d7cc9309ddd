/*
 * Entry point for a local run with ModuleClimateChange: it builds a Guice injector from a
 * LocalLauncherModule configured with the shared SimModule, that unit module and the application's
 * name and display strings, then asks the injector for the LocalLauncher and runs it with the
 * command-line arguments passed through unchanged.
 */
package org.belritia.apps.simself.main;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.units.ModuleClimateChange;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public final class ClimateChangeLocalApp {
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new LocalLauncherModule(
                "SimSelf",
                "climate_change",
                SimModule.class,
                ModuleClimateChange.class,
                "SimSelf",
                "Climate Change",
                "v0.1. Copyright 2014 Example Institute"));
        LocalLauncher launcher = injector.getInstance(LocalLauncher.class);
        launcher.run(args);
    }
}
