/*
 * Launches the ITS ecocolumn unit locally. A LocalLauncherModule holding the app module class,
 * ITSEcocolumnUnitModule and display strings seeds a Guice injector, whose LocalLauncher then runs
 * with the program arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.ITSEcocolumnUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for ITS Ecocolumn Phase
 * 
 */
public class ITSEcocolumnLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Climate Change", AppModule.class, 
            ITSEcocolumnUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // The injector builds the launcher with the dependencies its module binds.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
