/*
 * Entry point for a local run with Module5Behavior4: it builds a Guice injector from a
 * LocalLauncherModule configured with SimModule, that unit module and the application's display
 * strings, takes the LocalLauncher from it and runs it with the command-line arguments.
 */
package org.belritia.apps.simself.main;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.units.Module5Behavior4;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public final class Behavior4LocalApp {
    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new LocalLauncherModule(
                "SimSelf",
                "behavior4",
                SimModule.class,
                Module5Behavior4.class,
                "SimSelf",
                "Behavior 4",
                "v0.1. Copyright 2014 Example Institute"));
        LocalLauncher launcher = injector.getInstance(LocalLauncher.class);
        launcher.run(args);
    }
}
