/*
 * Entry point for a local run with Module3Behavior2: it builds a Guice injector from a
 * LocalLauncherModule configured with SimModule, that unit module and the application's display
 * strings, then gets the LocalLauncher from it and runs it with the command-line arguments
 * unchanged.
 */
package org.belritia.apps.simself.main;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.units.Module3Behavior2;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public final class Behavior2LocalApp {
    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new LocalLauncherModule(
                "SimSelf",
                "behavior2",
                SimModule.class,
                Module3Behavior2.class,
                "SimSelf",
                "Behavior 2",
                "v0.1. Copyright 2014 Example Institute"));
        LocalLauncher launcher = injector.getInstance(LocalLauncher.class);
        launcher.run(args);
    }
}
