/*
 * Turns tutorial command events into matching update events for one activity: a show, hide or
 * allow-submission command is republished as problem-shown, problem-hidden or submission-allowed,
 * carrying the command's actor and, for show, its problem. Every handler ignores events whose
 * activity differs from the injected one. The lifecycle hooks do no work, except that exit is
 * always allowed and answered at once.
 */
package org.belritia.caile.modules.causalreasoningtutorial.controllers;

import com.google.inject.Inject;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class CausalReasoningTutorialActivityController extends AbstractActivityController {

    @Inject
    public CausalReasoningTutorialActivityController(EventBusService bus,
                                                     Activity activity, @UserAgent Agent userAgent) {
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
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
        // Because canExit returns true and nothing needs finishing, readiness to exit is signalled
        // straight away in reply to the exit notice.
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    @Override
    protected void activityControllerStartUp() throws Exception {

    }

    @Override
    protected void activityControllerShutDown() throws Exception {

    }

    @Subscribe
    public void handleShowProblemRequest(CausalReasoningTutorialCommandProtocol.ShowProblemEvent event) {
        // Events belonging to any other activity are dropped, so this controller answers only its
        // own activity's commands.
        if (!event.getActivity().equals(activity)) {
            return;
        }

        // The view controller listens for this update and replaces its current problem and resets
        // its selections when it arrives.
        bus.publish(new CausalReasoningTutorialUpdateProtocol.ProblemShownEvent(activity, event.getActor(), event.getProblem()));
    }

    @Subscribe
    public void handleHideProblemRequest(CausalReasoningTutorialCommandProtocol.HideProblemEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }

        bus.publish(new CausalReasoningTutorialUpdateProtocol.ProblemHiddenEvent(activity, event.getActor()));
    }

    @Subscribe
    public void handleAllowNewProblemSubmissionRequest(
            CausalReasoningTutorialCommandProtocol.AllowNewProblemSubmissionEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }

        bus.publish(new CausalReasoningTutorialUpdateProtocol.ProblemSubmissionAllowedEvent(activity, event.getActor()));
    }
}
