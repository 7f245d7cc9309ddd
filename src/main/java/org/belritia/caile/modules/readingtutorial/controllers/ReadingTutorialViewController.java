/*
 * Shows reading problems in a view and sends the user's answers onto the event bus, for one
 * activity. Startup retains the capability service and registers a submit capability named after
 * the activity. It listens on that capability so the view blocks submission while another agent
 * holds it and reopens submission on release, then builds the view's components on the Swing event
 * thread. Update handlers, filtered by activity, keep currentProblem and the view in step with
 * problem-shown, problem-hidden and submission-allowed events. answerSubmitted wraps the view's
 * link in a solution tied to the current problem, and shutdown releases the retained service.
 */
package org.belritia.caile.modules.readingtutorial.controllers;

import com.google.inject.Inject;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialUpdateProtocol;
import org.belritia.caile.modules.readingtutorial.views.ReadingTutorialActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

/**
 * A reading tutor view.
 */
public class ReadingTutorialViewController extends AbstractController
                                           implements ReadingTutorialActivityView.Delegate {

    /**
     * Combined with the activity name in the constructor, so each activity gets its own submit
     * capability.
     */
    public static final String SUBMIT_CAP = "view:submit-capability";

    private final ReadingTutorialActivityView view;
    private final Activity activity;
    private final Agent userAgent;
    private final CapabilityService capabilities;
    private final Capability submitCapability;

    /**
     * Set only by handleProblemShown and never cleared, so answerSubmitted needs a problem to have
     * been shown first; before that this field is null.
     */
    private ReadingProblem currentProblem;

    @Inject
    public ReadingTutorialViewController(EventBusService bus, ReadingTutorialActivityView view, Activity activity,
                                         @UserAgent Agent userAgent, CapabilityService capabilities) {
        super(bus);
        this.view = view;
        this.activity = activity;
        this.userAgent = userAgent;
        this.capabilities = capabilities;
        this.submitCapability = Capability.getInstance(activity.getName(), SUBMIT_CAP);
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
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    @Override
    protected void controllerStartUp() throws Exception {
        // Matched by the release in controllerShutDown.
        capabilities.retain();

        capabilities.register(submitCapability);
        capabilities.addListener(submitCapability, new CapabilityService.CapabilityListener() {
            @Override
            public void capabilityAcquired(Capability capability, Agent acquirer) {
                // Acquisition by this same user leaves the view alone, so only another agent
                // holding the capability locks this user out.
                if(!acquirer.equals(userAgent)) {
                    view.disallowSubmission();
                }
            }

            @Override
            public void capabilityReleased(Capability capability, Agent releaser) {
                // Any release reopens submission, whichever agent released it.
                view.allowSubmission();
            }
        });

        // Swing components are built on the event dispatch thread, because startup is not
        // guaranteed to run there.
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                view.initComponents();
            }
        });
    }

    @Override
    protected void controllerShutDown() throws Exception {
        capabilities.release();
    }

    @Override
    public void answerSubmitted(CausalLink submission) {
        // The solution carries the problem's identifier so that ReadingProblem.isCorrect can
        // reject an answer meant for a different problem.
        bus.publish(new ReadingTutorialCommandProtocol.SolutionSubmittedEvent(activity, userAgent, currentProblem,
                                                                              new ReadingProblemSolution(submission, currentProblem.getIdentifier())));
    }

    @Subscribe
    public void handleProblemShown(ReadingTutorialUpdateProtocol.ProblemShownEvent event) {
        if(!event.getActivity().equals(activity)) return;
        // Recorded before display, so an answer submitted from the view refers to this problem.
        currentProblem = event.getProblem();
        view.displayProblem(currentProblem);
    }

    @Subscribe
    public void handleProblemHidden(ReadingTutorialUpdateProtocol.ProblemHiddenEvent event) {
        if(!event.getActivity().equals(activity)) return;
        // Only the view is cleared; currentProblem keeps the last shown problem.
        view.clearProblem();
    }

    @Subscribe
    public void handleSolutionSubmissionAllowed(ReadingTutorialUpdateProtocol.ProblemSubmissionAllowedEvent event) {
        if(!event.getActivity().equals(activity)) return;
        // Reached after the activity controller relays an allow-new-submission command for this
        // activity.
        view.enableView(true);
    }

}
