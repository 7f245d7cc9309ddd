/*
 * Starts the quiz interpretation tutorial demo locally. A Guice injector is formed from a
 * LocalLauncherModule holding the app module class, DemoQuizzingITSUnitModule and display strings,
 * and the LocalLauncher it provides is run.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.DemoQuizzingITSUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

public class DemoQuizzingITSLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Quiz Interpretation Tutorial Demo", AppModule.class, 
                                                     DemoQuizzingITSUnitModule.class, "Betty's Brain", "Version 5.0.7", 
                                                     "Copyright 2013 Example Institute"));
    // Must follow injector creation; the launcher is wired by the bindings that module supplies.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    // The program's arguments go to the launcher as given.
    localLauncher.run(args);
  }
  
}
