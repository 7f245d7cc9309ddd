/*
 * Starts the reading tutorial demo in the local environment. A LocalLauncherModule is given the
 * app module class, DemoReadingITSUnitModule and display strings, Guice builds an injector from
 * it, and the injector's LocalLauncher runs.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.DemoReadingITSUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Demo.
 * 
 *
 */
public class DemoReadingITSLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Reading Tutorial Demo", AppModule.class, 
                                                     DemoReadingITSUnitModule.class, "Betty's Brain", "Version 5.0.7", 
                                                     "Copyright 2013 Example Institute"));
    // Asking the injector for the launcher, rather than constructing it, lets Guice fill in its
    // dependencies.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    // Command-line arguments are forwarded unchanged.
    localLauncher.run(args);
  }
  
}
