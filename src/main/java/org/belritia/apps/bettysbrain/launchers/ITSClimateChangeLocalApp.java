/*
 * Launches the ITS climate change unit locally. A Guice injector is built from a
 * LocalLauncherModule given the app module class, ITSClimateChangeUnitModule and display strings,
 * and the LocalLauncher it yields then runs.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.ITSClimateChangeUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for ITS Climate Change Phase
 * 
 */
public class ITSClimateChangeLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Climate Change", AppModule.class, 
            ITSClimateChangeUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Only available once the injector above exists; its wiring comes from that module.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
