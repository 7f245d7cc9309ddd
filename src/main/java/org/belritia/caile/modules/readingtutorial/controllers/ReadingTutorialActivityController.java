/*
 * Relays reading-tutorial commands from the event bus back out as update events, for the one
 * activity this controller was built with. Each handler drops any event whose activity is not
 * equal to its own. It then republishes the matching update with the same activity and actor, and
 * with the problem too for a show command. Exit is never blocked: canExit returns true and
 * willExit answers at once with a ready-to-exit event, while app start, startup and shutdown do
 * nothing.
 */
package org.belritia.caile.modules.readingtutorial.controllers;

import com.google.inject.Inject;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

/**
 * The core logic for a reading tutorial.
 */
public class ReadingTutorialActivityController extends AbstractActivityController {

    @Inject
    public ReadingTutorialActivityController(EventBusService bus, Activity activity, @UserAgent Agent userAgent) {
        super(bus, activity, userAgent);
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
    }

    @Override
    protected boolean canExit() {
        return true;
    }

    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Readiness is published straight away, because nothing in this controller waits on
        // outstanding work.
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    @Override
    protected void activityControllerStartUp() throws Exception {
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
    }

    // --------------------------------------------------------------------------------------------------------------

    @Subscribe
    public void handleShowProblemRequest(ReadingTutorialCommandProtocol.ShowProblemEvent event) {
        // Commands for other activities travel on the same bus, so this equality check keeps one
        // tutorial from echoing another's commands.
        if(!event.getActivity().equals(activity)) return;
        // The problem passes through unchanged; the view controller receives this update and
        // records it as its current problem.
        bus.publish(new ReadingTutorialUpdateProtocol.ProblemShownEvent(activity, event.getActor(), event.getProblem()));
    }

    @Subscribe
    public void handleHideProblemRequest(ReadingTutorialCommandProtocol.HideProblemEvent event) {
        if(!event.getActivity().equals(activity)) return;
        // Only the activity and actor are relayed here, since hiding needs no problem.
        bus.publish(new ReadingTutorialUpdateProtocol.ProblemHiddenEvent(activity, event.getActor()));
    }

    @Subscribe
    public void handleAllowNewProblemSubmissionRequest(ReadingTutorialCommandProtocol.AllowNewProblemSubmissionEvent event) {
        if(!event.getActivity().equals(activity)) return;
        // The update this publishes is what makes the view controller re-enable its view.
        bus.publish(new ReadingTutorialUpdateProtocol.ProblemSubmissionAllowedEvent(activity, event.getActor()));
    }
}
