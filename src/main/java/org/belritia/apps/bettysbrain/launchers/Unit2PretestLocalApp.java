/*
 * Starts the unit 2 pretest in the local environment. A Guice injector is created from a
 * LocalLauncherModule carrying the app module class, Unit2PretestUnitModule and display strings,
 * and the resulting LocalLauncher runs with the program arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.Unit2PretestUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Unit 2 Pretest.
 * 
 */
public class Unit2PretestLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Initial Pre-test", AppModule.class, 
            Unit2PretestUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Guice constructs the launcher and supplies what the module binds.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
