/*
 * Launches the control thermoregulation unit locally. A LocalLauncherModule carrying the app
 * module class, the ControlThermoregulationUnitModule class and display strings builds a Guice
 * injector, and the LocalLauncher obtained from it runs with the program arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.ControlThermoregulationUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Control Thermoregulation Phase
 * 
 */
public class ControlThermoregulationLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Thermoregulation", AppModule.class, 
            ControlThermoregulationUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // The launcher comes from the injector, so it is built with whatever that module binds.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
