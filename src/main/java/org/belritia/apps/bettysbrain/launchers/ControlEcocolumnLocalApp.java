/*
 * Launches the control ecocolumn unit locally. A Guice injector is created from a
 * LocalLauncherModule given the app module class, the ControlEcocolumnUnitModule class and display
 * strings, and its LocalLauncher then runs.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.ControlEcocolumnUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Control Ecocolumn Phase
 * 
 */
public class ControlEcocolumnLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Climate Change", AppModule.class, 
            ControlEcocolumnUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    // Command-line arguments pass to the launcher unchanged.
    localLauncher.run(args);    
  }

}
