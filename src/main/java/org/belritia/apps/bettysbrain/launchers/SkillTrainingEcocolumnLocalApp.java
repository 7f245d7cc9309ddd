/*
 * Launches the skill training ecocolumn unit locally. A Guice injector is created from a
 * LocalLauncherModule carrying the app module class, SkillTrainingEcocolumnUnitModule and display
 * strings, and the LocalLauncher it supplies then runs.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.SkillTrainingEcocolumnUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for SkillTraining Ecocolumn Phase.
 * 
 */
public class SkillTrainingEcocolumnLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Climate Change", AppModule.class, 
            SkillTrainingEcocolumnUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // The injector must exist first; it wires the launcher from that module's bindings.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
