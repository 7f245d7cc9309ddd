/*
 * Starts the unit 1 posttest in the local environment. A LocalLauncherModule given the app module
 * class, Unit1PosttestUnitModule and display strings builds a Guice injector, and the injector's
 * LocalLauncher then runs with the command-line arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.Unit1PosttestUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Unit 1 Posttest
 * 
 */
public class Unit1PosttestLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Initial Pre-test", AppModule.class, 
            Unit1PosttestUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Requires the injector above; the launcher is wired by its bindings.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
