/*
 * Starts the unit 2 posttest in the local environment. A LocalLauncherModule with the app module
 * class, Unit2PosttestUnitModule and display strings is turned into a Guice injector, whose
 * LocalLauncher then runs with the command-line arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.Unit2PosttestUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Unit 2 Posttest
 * 
 */
public class Unit2PosttestLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Initial Pre-test", AppModule.class, 
            Unit2PosttestUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Only resolvable after the injector is built; its dependencies come from the module.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
