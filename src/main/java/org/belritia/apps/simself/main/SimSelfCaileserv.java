package org.belritia.apps.simself.main;

import org.belritia.apps.simself.SimModule;
import org.belritia.caile.environments.caileserv.CaileservLauncherMain;

/**
 * The main class of the application.
 */
public final class SimSelfCaileserv {
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Runs SimModule under the caileserv launcher instead of the local one. No unit module is
        // chosen here.
        CaileservLauncherMain main =
                new CaileservLauncherMain(SimModule.class, "SimSelf", "Version 1.0", "Copyright 2014 Example Institute");
        main.run(args);
    }
}
