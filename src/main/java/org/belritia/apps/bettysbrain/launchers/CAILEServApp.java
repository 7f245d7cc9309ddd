/*
 * Builds a CaileservLauncherMain around the app module class and display strings, then runs it
 * with the command-line arguments.
 */
package org.belritia.apps.bettysbrain.launchers;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.caile.environments.caileserv.CaileservLauncherMain;

public class CAILEServApp {

  public static void main(String[] args) {
    // Clears any installed security manager before launching.
    System.setSecurityManager(null);
    
    CaileservLauncherMain caileServLauncherMain = 
        new CaileservLauncherMain(AppModule.class, "Betty's Brain", "Version 5.0.7", "Copyright 2013 Example Institute");
    caileServLauncherMain.run(args);
  }

}
