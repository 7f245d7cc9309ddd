/*
 * Starts the unit 1 pretest in the local environment. A Guice injector is formed from a
 * LocalLauncherModule holding the app module class, Unit1PretestUnitModule and display strings,
 * and the LocalLauncher it supplies runs with the program arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.Unit1PretestUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Unit 1 Pretest.
 * 
 */
public class Unit1PretestLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Initial Pre-test", AppModule.class, 
            Unit1PretestUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Obtained from the injector so that Guice injects the module's bindings.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
