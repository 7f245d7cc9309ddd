/*
 * Entry point for a local run with Module4Behavior3: a Guice injector is built from a
 * LocalLauncherModule holding SimModule, that unit module and the application's name and display
 * strings, and the LocalLauncher it supplies is run with the command-line arguments.
 */
package org.belritia.apps.simself.main;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.units.Module4Behavior3;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public final class Behavior3LocalApp {
    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new LocalLauncherModule(
                "SimSelf",
                "behavior3",
                SimModule.class,
                Module4Behavior3.class,
                "SimSelf",
                "Behavior 3",
                "v0.1. Copyright 2014 Example Institute"));
        LocalLauncher launcher = injector.getInstance(LocalLauncher.class);
        launcher.run(args);
    }
}
