/*
 * Turns quiz command events for its own activity into matching update events on the same bus. A
 * show request becomes a problem-shown event that carries the problem, a hide request becomes a
 * problem-hidden event, and an allow-submission request becomes a submission-allowed event. It
 * keeps no state beyond the injected activity and does no work at startup or shutdown, so its
 * lifecycle hooks are empty or answer at once.
 */
package org.belritia.caile.modules.causalmapquiztutorial.controllers;

import com.google.inject.Inject;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class CausalMapQuizTutorialActivityController extends AbstractActivityController {

    @Inject
    public CausalMapQuizTutorialActivityController(final EventBusService bus, Activity activity, @UserAgent Agent userAgent) {
        super(bus, activity, userAgent);
    }
    

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event)
    {
    }

    @Override
    protected boolean canExit()
    {
        return true;
    }

    /**
     * There is nothing to save, so readiness to exit is signalled at once, and canExit never holds
     * up shutdown.
     */
    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e)
    {
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    @Override
    protected void activityControllerStartUp() throws Exception {
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
    }

    @Subscribe
    public void handleShowProblemRequest(CausalMapQuizTutorialCommandProtocol.ShowProblemEvent event) {
        // Every handler drops events whose activity differs from this one, because the bus may
        // carry requests for other activity instances.
        if (!event.getActivity().equals(activity)) {
            return;
        }
        
        // The requesting actor is passed on unchanged, so listeners of the update event can tell
        // who asked for it.
        bus.publish(new CausalMapQuizTutorialUpdateProtocol.ProblemShownEvent(activity, event.getActor(), event.getProblem()));
    }

    @Subscribe
    public void handleHideProblemRequest(CausalMapQuizTutorialCommandProtocol.HideProblemEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }

        bus.publish(new CausalMapQuizTutorialUpdateProtocol.ProblemHiddenEvent(activity, event.getActor()));
    }

    @Subscribe
    public void handleAllowNewProblemSubmissionRequest(CausalMapQuizTutorialCommandProtocol.AllowNewProblemSubmissionEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }

        bus.publish(new CausalMapQuizTutorialUpdateProtocol.ProblemSubmissionAllowedEvent(activity, event.getActor()));
    }
}
