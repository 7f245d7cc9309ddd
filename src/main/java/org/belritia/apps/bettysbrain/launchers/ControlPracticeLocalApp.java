/*
 * Runs the control practice unit in the local environment. A LocalLauncherModule built from the
 * app module class, the unit module class and display strings feeds a Guice injector, whose
 * LocalLauncher is then run.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.ControlPracticeUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Control Practice Phase
 * 
 */
public class ControlPracticeLocalApp {

  public static void main(String[] args) {
    // Both module types are handed over as Class objects, not instances.
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Climate Change", AppModule.class, 
            ControlPracticeUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
