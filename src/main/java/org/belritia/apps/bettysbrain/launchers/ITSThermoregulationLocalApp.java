/*
 * Launches the ITS thermoregulation unit locally. A LocalLauncherModule with the app module class,
 * ITSThermoregulationUnitModule and display strings builds a Guice injector, and the LocalLauncher
 * taken from it runs with the command-line arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.ITSThermoregulationUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for ITS Thermoregulation Phase
 * 
 */
public class ITSThermoregulationLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Thermoregulation", AppModule.class, 
            ITSThermoregulationUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Needs the injector first, since the launcher's wiring comes from that module's bindings.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
