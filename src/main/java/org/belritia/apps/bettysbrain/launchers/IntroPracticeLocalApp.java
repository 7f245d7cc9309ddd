/*
 * Starts the intro and practice unit in the local environment. A Guice injector is built from a
 * LocalLauncherModule holding the app module class, IntroPracticeUnitModule and display strings,
 * and its LocalLauncher then runs.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.IntroPracticeUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for IntroPractice.
 * 
 *
 */
public class IntroPracticeLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Intro and Practice", AppModule.class, 
            IntroPracticeUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Guice creates the launcher and injects what the module binds.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);
  }
  
}
