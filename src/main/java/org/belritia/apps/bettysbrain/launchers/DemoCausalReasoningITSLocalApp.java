/*
 * Starts the causal reasoning tutorial demo in the local environment. It creates a Guice injector
 * from a LocalLauncherModule that carries the app module class, DemoCausalReasoningITSUnitModule
 * and display strings, then runs the resulting LocalLauncher.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.DemoCausalReasoningITSUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for Demo.
 * 
 *
 */
public class DemoCausalReasoningITSLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Causal Reasoning Tutorial Demo", AppModule.class, 
                                                     DemoCausalReasoningITSUnitModule.class, "Betty's Brain", "Version 5.0.7", 
                                                     "Copyright 2013 Example Institute"));
    // Getting the launcher from the injector lets Guice supply its dependencies from the module
    // bindings built above.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);
  }
  
}
