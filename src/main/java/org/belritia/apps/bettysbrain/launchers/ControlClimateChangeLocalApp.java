/*
 * Launches the control climate change unit locally. A Guice injector is built from a
 * LocalLauncherModule that receives the app and unit module classes with display strings, and the
 * LocalLauncher it supplies is then run.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.ControlClimateChangeUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Control Climate Change Phase
 * 
 */
public class ControlClimateChangeLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Climate Change", AppModule.class, 
            ControlClimateChangeUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Resolved only after the injector exists, so the launcher's dependencies come from that
    // module's bindings.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
