/*
 * Master controller built by Guice that passes the injected logger, event bus, session and
 * controller set to AbstractMasterController, leaves both lifecycle hooks empty and adds one
 * reaction to a bus event.
 */
package org.belritia.apps.simself.controllers;

import com.google.inject.Inject;

import java.util.Set;

import org.belritia.apps.simself.protocols.SimCommandProtocol;
import org.belritia.caile.AbstractMasterController;
import org.belritia.caile.Controller;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.SessionService;
import org.belritia.caile.services.SystemLoggerService;

public class SimMasterController extends AbstractMasterController {

    @Inject
    private SimMasterController(SystemLoggerService systemLogger, EventBusService bus,
                                SessionService session, Set<Controller> controllers) {
        super(systemLogger, bus, session, controllers);
    }

    @Override
    protected void appStartUp() throws Exception {
    }

    @Override
    protected void appShutDown() throws Exception {
    }

    /**
     * Quit events from the bus, such as the one SimViewController publishes, end in the base
     * class's quit().
     */
    @Subscribe
    public void handleQuitRequest(SimCommandProtocol.QuitEvent event) {
        super.quit();
    }
}
