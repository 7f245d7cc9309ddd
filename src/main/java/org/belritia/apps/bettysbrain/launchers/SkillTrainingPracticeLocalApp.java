/*
 * Runs the skill training practice unit in the local environment. A LocalLauncherModule with the
 * app module class, SkillTrainingPracticeUnitModule and display strings feeds a Guice injector,
 * whose LocalLauncher runs with the program arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import com.google.inject.Guice;
import com.google.inject.Injector;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.units.SkillTrainingPracticeUnitModule;
import org.belritia.caile.environments.local.LocalLauncher;
import org.belritia.caile.environments.local.LocalLauncherModule;

/**
 * 
 * Local Environment Launcher for SkillTraining Practice Phase
 * 
 */
public class SkillTrainingPracticeLocalApp {

  public static void main(String[] args) {
    Injector injector =
        Guice.createInjector(new LocalLauncherModule("Betty's Brain", "Climate Change", AppModule.class, 
            SkillTrainingPracticeUnitModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute"));
    // Guice builds the launcher and supplies its dependencies from the module.
    LocalLauncher localLauncher = injector.getInstance(LocalLauncher.class);
    localLauncher.run(args);    
  }

}
