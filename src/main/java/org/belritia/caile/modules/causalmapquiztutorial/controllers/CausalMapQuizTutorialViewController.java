/*
 * Backs the quiz tutorial view. It shows each problem announced on the bus, lets the user mark
 * each causal link's confidence through a popup, and publishes the marked map as a solution when
 * the user submits. The current problem, the edited copy of its map and the selected question are
 * held here. The map is replaced wholesale on each edit, since maps and links are rebuilt through
 * builders. Submission is enabled only while no other agent holds the activity's submit capability
 * and at least one link carries a mark.
 */
package org.belritia.caile.modules.causalmapquiztutorial.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.views.jhotdraw.CausalMapView;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialUpdateProtocol;
import org.belritia.caile.modules.causalmapquiztutorial.views.CausalMapQuizTutorialActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

public class CausalMapQuizTutorialViewController extends AbstractController implements CausalMapQuizTutorialActivityView.Delegate {

    /**
     * This name is combined with the activity name, so each activity registers its own submit
     * capability.
     */
    public static final String SUBMIT_CAP = "view:submit-capability";
    
    private final CausalMapQuizTutorialActivityView view;
    private final Activity activity;
    private final Agent userAgent;
    private final CapabilityService capabilities;
    private final Capability submitCapability;
    private CausalMapQuizProblem currentProblem;
    /**
     * The user's working copy of the problem's map. It starts as the problem's map, is replaced by
     * a rebuilt map on each confidence change, and is what gets submitted.
     */
    private CausalMap currentSubmissionMap;
    /**
     * Index of the highlighted question, or -1 when none has been chosen for the current problem.
     */
    private int selectedQuestion;
    /**
     * False while another agent holds the submit capability; updateSubmitButton reads it together
     * with the link marks.
     */
    private final AtomicBoolean canSubmit;
    
    @Inject
    public CausalMapQuizTutorialViewController(EventBusService bus, CausalMapQuizTutorialActivityView view, 
                                               Activity activity, @UserAgent Agent userAgent,
                                               CapabilityService capabilities) {
        super(bus);
        this.view = view;
        this.activity = activity;
        this.userAgent = userAgent;
        this.capabilities = capabilities;
        this.canSubmit = new AtomicBoolean(true);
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
        // The view components are built and switched to select mode on the Swing event thread, as
        // Swing requires.
        Swing.runOnEdt(new Runnable() {    
            @Override
            public void run() {
                view.initComponents();
                view.enterSelectMode();
            }
        });
        // Paired with the release in controllerShutDown.
        capabilities.retain();
        capabilities.register(submitCapability);
        capabilities.addListener(submitCapability, new CapabilityService.CapabilityListener() {
            
            @Override
            public void capabilityAcquired(Capability capability, Agent acquirer) {
                // The user's own acquisition leaves canSubmit unchanged; only another agent
                // holding the capability blocks submission.
                if (!acquirer.equals(userAgent)) {
                    canSubmit.set(false);
                    updateSubmitButton();
                }
            }
            
            @Override
            public void capabilityReleased(Capability capability, Agent releaser) {
                // Any release re-enables submitting, whoever the releaser is, though the button
                // still needs at least one marked link.
                canSubmit.set(true);
                updateSubmitButton();
            }
        });
    }

    @Override
    protected void controllerShutDown() throws Exception {
        capabilities.release();
    }

    @Override
    public void answerSubmitted() {
        // The solution carries the edited map and the problem's identifier, tying the answer to
        // the problem it was made for.
        bus.publish(new CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent(activity, userAgent, currentProblem, 
                new CausalMapQuizProblemSolution(currentSubmissionMap, currentProblem.getIdentifier())));
    }

    @Override
    public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedCausalLinks) {
        // Moves are not kept; the view is reset to the current map.
        view.setCausalMap(currentSubmissionMap);
    }

    @Override
    public void causalLinkPopupTriggered(UUID causalLinkId) {
        doShowLinkPopup(causalLinkId);
    }

    private void doShowLinkPopup(UUID causalLinkId) {
        CausalLink link = currentSubmissionMap.findCausalLink(causalLinkId);
        // Throws IllegalArgumentException when the id is not in the current submission map.
        Preconditions.checkArgument(link != null);
        List<CausalMapView.PopupMenuItem> items = Lists.newArrayList();
        // Each confidence other than the link's current one is offered, so three items appear; for
        // a link marked CORRECT the menu shows 'could be wrong', 'wrong' and 'Remove mark'.
        if (link.getLinkConfidence() != LinkConfidence.CORRECT) {
            items.add(new CausalMapView.PopupMenuItem("set_confidence_correct", "Mark as 'right'"));
        }
        if (link.getLinkConfidence() != LinkConfidence.MAYBE_WRONG) {
            items.add(new CausalMapView.PopupMenuItem("set_confidence_maybe_wrong", "Mark as 'could be wrong'"));
        }
        if (link.getLinkConfidence() != LinkConfidence.INCORRECT) {
            items.add(new CausalMapView.PopupMenuItem("set_confidence_incorrect", "Mark as 'wrong'"));
        }
        if (link.getLinkConfidence() != LinkConfidence.UNCHECKED) {
            items.add(new CausalMapView.PopupMenuItem("set_confidence_not_checked", "Remove mark"));
        }
        view.showCausalLinkPopup(link, items);
    }
    
    @Override
    public void causalLinkPopupItemSelected(UUID causalLinkId, String action) {
        CausalLink link = currentSubmissionMap.findCausalLink(causalLinkId);
        // Action strings must match those built in doShowLinkPopup; an unknown action does
        // nothing.
        if (action.equals("set_confidence_correct")) {
            doUpdateCausalLinkConfidence(link, LinkConfidence.CORRECT); 
        } else if (action.equals("set_confidence_incorrect")) {
            doUpdateCausalLinkConfidence(link, LinkConfidence.INCORRECT); 
        } else if (action.equals("set_confidence_maybe_wrong")) {
            doUpdateCausalLinkConfidence(link, LinkConfidence.MAYBE_WRONG); 
        } else if (action.equals("set_confidence_not_checked")) {
            doUpdateCausalLinkConfidence(link, LinkConfidence.UNCHECKED); 
        }
    }

    private void doUpdateCausalLinkConfidence(CausalLink link, LinkConfidence newConfidence) {
        // Links and maps are rebuilt rather than changed in place, so the field is reassigned to
        // the new map before the view receives it.
        CausalLink newLink = CausalLink.builder(link).setLinkConfidence(newConfidence).build();
        currentSubmissionMap = CausalMap.builder(currentSubmissionMap).updateCausalLink(link, newLink).build();
        view.setCausalMap(currentSubmissionMap);
        // Re-applies the chosen question's highlight after the view's map is replaced; -1 means
        // there is no highlight to restore.
        if (selectedQuestion != -1) {
            view.highlightQuestion(selectedQuestion);
        }
        // A mark change can flip whether any link is marked, so the button state is recomputed.
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        // Example: with canSubmit true and every link UNCHECKED, the button is disabled; marking
        // one link 'wrong' lets the loop find it and enables the button.
        if (!canSubmit.get() || currentSubmissionMap == null) {
            view.disableSubmission();
        }
        else {
            boolean linkMarked = false;
            for (CausalLink link : currentSubmissionMap.getCausalLinks()) {
                if (link.getLinkConfidence() != LinkConfidence.UNCHECKED) {
                    linkMarked = true;
                    break;
                }
            }
            if (linkMarked) {
                view.enableSubmission();
            }
            else {
                view.disableSubmission();
            }
        }
    }

    @Subscribe
    public void handleProblemShown(CausalMapQuizTutorialUpdateProtocol.ProblemShownEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }
        
        // A new problem resets the working map to the problem's map and clears the question
        // selection; the submit button is recomputed not here but when submission is allowed.
        currentProblem = event.getProblem();
        currentSubmissionMap = event.getProblem().getQuizData().getMap();
        selectedQuestion = -1;
        view.displayProblem(currentProblem);
    }

    @Subscribe
    public void handleProblemHidden(CausalMapQuizTutorialUpdateProtocol.ProblemHiddenEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }
        
        // Only the view is cleared; the current problem and working map stay until the next
        // problem is shown.
        view.clearProblem();
    }

    @Subscribe
    public void handleSolutionSubmissionAllowed(CausalMapQuizTutorialUpdateProtocol.ProblemSubmissionAllowedEvent event) {
        if (!event.getActivity().equals(activity)) {
            return;
        }
        
        // The view is re-enabled and the submit button recomputed, so the button still follows the
        // capability and link-mark rules.
        view.enableView(true);
        updateSubmitButton();
    }

    @Override
    public void questionSelected(int selectedQuestion) {
        // Stored so that later confidence edits can restore this highlight.
        this.selectedQuestion = selectedQuestion;
        view.highlightQuestion(selectedQuestion);
    }
}
