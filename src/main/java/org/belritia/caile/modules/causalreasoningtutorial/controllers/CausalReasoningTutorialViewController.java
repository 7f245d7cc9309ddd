/*
 * Mediates between the tutorial view and the event bus for one activity. The view reports clicks
 * and choices through the Delegate methods, which update the selected entities, causal links, path
 * count and answer, redraw the map and recompute whether the submit button is enabled;
 * answerSubmitted then publishes those choices as a solution. Update events from the bus replace
 * the current problem and reset the selections, hide it, or re-enable the view. A shared submit
 * capability, watched from controllerStartUp, disables submission while another agent holds it.
 * handleProblemShown must have run before any Delegate call that touches the map or submits, since
 * those read currentProblem.
 */
package org.belritia.caile.modules.causalreasoningtutorial.controllers;

import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialUpdateProtocol;
import org.belritia.caile.modules.causalreasoningtutorial.views.CausalReasoningTutorialActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

public class CausalReasoningTutorialViewController extends AbstractController implements CausalReasoningTutorialActivityView.Delegate {

    /**
     * Paired with the activity's name in the constructor to identify the submit capability.
     */
    public static final String SUBMIT_CAP = "view:submit-capability";

    private final CausalReasoningTutorialActivityView view;
    private final Activity activity;
    private final Agent userAgent;
    private final CapabilityService capabilities;
    private final Capability submitCapability;

    private CausalReasoningProblem currentProblem;
    private int selectedNumPaths;
    private AnsweredQuestion.Answer selectedAnswer;
    private Set<UUID> selectedEntityIds;
    private Set<UUID> selectedCausalLinkIds;
    /**
     * Written by the capability listener and read by updateSubmitButton; it starts true, so
     * submission is possible until another agent acquires the capability.
     */
    private final AtomicBoolean canSubmit;

    @Inject
    public CausalReasoningTutorialViewController(EventBusService bus,
                                                 CausalReasoningTutorialActivityView view,
                                                 Activity activity, @UserAgent Agent userAgent,
                                                 CapabilityService capabilities) {
        super(bus);
        this.view = view;
        this.activity = activity;
        this.userAgent = userAgent;
        this.capabilities = capabilities;

        this.canSubmit = new AtomicBoolean(true);
        this.submitCapability = Capability.getInstance(activity.getName(), SUBMIT_CAP);

        selectedEntityIds = Sets.newHashSet();
        selectedCausalLinkIds = Sets.newHashSet();
        // -1 means no path count is chosen; updateSubmitButton tests > -1, so 0 is a valid choice.
        selectedNumPaths = -1;
        selectedAnswer = null;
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
        // retain here is paired with release in controllerShutDown.
        capabilities.retain();
        capabilities.register(submitCapability);
        capabilities.addListener(submitCapability, new CapabilityService.CapabilityListener() {
            @Override
            public void capabilityAcquired(Capability capability, Agent acquirer) {
                // Block submission while another agent holds the capability
                if (!acquirer.equals(userAgent)) {
                    canSubmit.set(false);
                    updateSubmitButton();
                }
            }

            @Override
            public void capabilityReleased(Capability capability, Agent releaser) {
                // Submission is allowed again whenever the capability is released
                canSubmit.set(true);
                updateSubmitButton();
            }
        });

        // View components are created through Swing.runOnEdt, after the capability listener is in
        // place.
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

    /* ***
     *  Implement Delegate to propagate view events
     * ----- */

    @Override
    public void answerSubmitted() {
        // The solution carries the problem's identifier, the path count, the selected link ids and
        // the answer; selected entity ids are not included. The link set passed is this
        // controller's own field, which handleProblemShown later clears.
        bus.publish(new CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent(activity, userAgent, currentProblem,
                new CausalReasoningProblemSolution(currentProblem.getIdentifier(), selectedNumPaths,
                        selectedCausalLinkIds, selectedAnswer)));
    }

    @Override
    public void entitySelected(UUID entityId) {
        // Toggle: selecting an already selected entity deselects it.
        if (selectedEntityIds.contains(entityId)) {
            selectedEntityIds.remove(entityId);
        } else {
            selectedEntityIds.add(entityId);
        }
        updateMap();
    }

    @Override
    public void causalLinkSelected(UUID causalLinkId) {
        if (selectedCausalLinkIds.contains(causalLinkId)) {
            selectedCausalLinkIds.remove(causalLinkId);
        } else {
            selectedCausalLinkIds.add(causalLinkId);
        }
        updateMap();
        // Only link selection affects the submit rule, so entity toggles skip this refresh.
        updateSubmitButton();
    }

    private void updateMap() {
        // The map is reset and every selected item is highlighted again, so deselection works by
        // omission: with links A and B selected, removing A redraws only B's highlight.
        view.setCausalMap(currentProblem.getMap());
        for (UUID id : selectedEntityIds) {
            view.addEntityHighlight(currentProblem.getMap().findEntity(id));
        }
        for (UUID id : selectedCausalLinkIds) {
            view.addCausalLinkHighlight(currentProblem.getMap().findCausalLink(id));
        }
    }

    @Override
    public void numCausalPathsSelected(int numPaths) {
        selectedNumPaths = numPaths;
        updateSubmitButton();
    }

    @Override
    public void numCausalPathSelectionCleared() {
        selectedNumPaths = -1;
        updateSubmitButton();
    }

    @Override
    public void answerSelected(AnsweredQuestion.Answer answer) {
        selectedAnswer = answer;
        updateSubmitButton();
    }

    @Override
    public void answerCleared() {
        selectedAnswer = null;
        updateSubmitButton();
    }

    /**
     * Submission needs canSubmit true, a path count and an answer; an answer other than UNKNOWN
     * also needs at least one selected link. For example, 2 paths with a definite answer and no
     * links stays disabled until a link is picked, while 0 paths with UNKNOWN enables at once.
     */
    private void updateSubmitButton() {
        if (canSubmit.get()) {
            if (selectedNumPaths > -1 && selectedAnswer != null) {
                if (selectedAnswer != AnsweredQuestion.Answer.UNKNOWN) {
                    if (selectedCausalLinkIds.size() > 0) {
                        view.enableSubmission();
                    } else {
                        view.disableSubmission();
                    }
                } else {
                    view.enableSubmission();
                }
            } else {
                view.disableSubmission();
            }
        } else {
            view.disableSubmission();
        }
    }

    /* ***
     *  Eventbus update handlers
     * ----- */

    @Subscribe
    public void handleProblemShown(CausalReasoningTutorialUpdateProtocol.ProblemShownEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }

        currentProblem = event.getProblem();

        // Selections from the previous problem are cleared so they are neither highlighted nor
        // submitted with the new one; canSubmit is left unchanged.
        selectedNumPaths = -1;
        selectedAnswer = null;
        selectedCausalLinkIds.clear();
        selectedEntityIds.clear();

        view.displayProblem(currentProblem);
    }

    @Subscribe
    public void handleProblemHidden(CausalReasoningTutorialUpdateProtocol.ProblemHiddenEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }

        view.clearProblem();
    }

    @Subscribe
    public void handleSolutionSubmissionAllowed(CausalReasoningTutorialUpdateProtocol.ProblemSubmissionAllowedEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }

        view.enableView(true);
        // The button state is recomputed from the current selections and capability rather than
        // simply switched on.
        updateSubmitButton();
    }
}
