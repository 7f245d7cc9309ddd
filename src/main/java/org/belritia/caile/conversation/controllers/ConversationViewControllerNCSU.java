/*
 * Does the same job as ConversationViewController, mapping this activity's conversation update
 * events to prompt panels and user answers to command events, but with the NCSU view classes.
 * Prompts are built as PromptViewNCSU from the speaker's display name alone, with no avatar image,
 * and are shown through showPromptViewNCSU. Multiple-choice prompts use
 * MultipleChoiceResponseViewNCSU. Free-text, causal-question, continue and empty prompts use the
 * same response views and publish the same command events as the other controller. The avatar
 * service is still retained and released, although only getDisplayName is called on it.
 */
package org.belritia.caile.conversation.controllers;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.views.CausalQuestionResponseView;
import org.belritia.caile.conversation.views.ContinueResponseView;
import org.belritia.caile.conversation.views.ConversationView;
import org.belritia.caile.conversation.views.FreeTextResponseView;
import org.belritia.caile.conversation.views.MultipleChoiceResponseViewNCSU;
import org.belritia.caile.conversation.views.NullResponseView;
import org.belritia.caile.conversation.views.PromptViewNCSU;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

public class ConversationViewControllerNCSU extends AbstractController {

    private final ConversationView view;
    private final Activity activity;
    /**
     * The agent named in every published command event as the one who answered.
     */
    private final Agent userAgent;
    /**
     * Only its display names are used here. Retain and release are still paired with start-up and
     * shut-down.
     */
    private final AgentAvatarService avatarService;
    
    /**
     * Takes the same injected collaborators as the non-NCSU controller, so the two can be bound
     * interchangeably.
     */
    @Inject public ConversationViewControllerNCSU(EventBusService bus, ConversationView view, Activity activity, @UserAgent Agent userAgent, AgentAvatarService avatarService) {
        super(bus);
        this.view = view;
        this.activity = activity;
        this.userAgent = userAgent;
        this.avatarService = avatarService;
    }
    
    @Override protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        //Nothing to do
    }    

    /**
     * Never blocks application exit.
     */
    @Override protected boolean canExit() {
        return true;
    }

    /**
     * Reports readiness at once, since no work is done before exit.
     */
    @Override protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        notifyReadyToExit();
    }

    /**
     * Retains the avatar service before any prompt asks it for a name. The view's components are
     * built inside a Runnable passed to Swing.runOnEdt.
     */
    @Override protected void controllerStartUp() throws Exception {
        avatarService.retain();
        Swing.runOnEdt(new Runnable() { @Override public void run() { view.initComponents(); }});
    }

    /**
     * Balances the retain in controllerStartUp.
     */
    @Override protected void controllerShutDown() throws Exception {
        avatarService.release();
    }
    
    
    
    /**
     * Only events for the injected activity are handled. A null activity on the event would throw
     * when equals is called on it.
     */
    @Subscribe public void handleNullPromptRequest(ConversationUpdateProtocol.NullPromptShownEvent event) {
        if(event.activity.equals(activity)) {
            showNullPrompt(event.getActor(), event.getPrompt());
        }
    }

    @Subscribe public void handleMultipleChoicePromptRequest(ConversationUpdateProtocol.MultipleChoicePromptShownEvent event) {
        if(event.activity.equals(activity)) {
            showMultipleChoicePrompt(event.getActor(), event.getPrompt(), event.getChoices());
        }
    }
    
    @Subscribe public void handleFreeTextPromptShown(ConversationUpdateProtocol.FreeTextPromptShownEvent event) {
        if(event.activity.equals(activity)) {
            showFreeTextPrompt(event.getActor(), event.getPrompt());
        }
    }
    
    @Subscribe public void handleContinuePromptRequest(ConversationUpdateProtocol.ContinuePromptShownEvent event) {
        if(event.activity.equals(activity)) {
            showContinuePrompt(event.getActor(), event.getPrompt(), event.getButtonText());
        }
    }
    
    /**
     * Reads the activity through getActivity rather than the field, with the same filtering
     * effect.
     */
    @Subscribe public void handleCausalQuestionPromptRequest(ConversationUpdateProtocol.CausalQuestionPromptShownEvent event) {
        if(event.getActivity().equals(activity)) {
            showCausalQuestionPrompt(event.getActor(), event.getPrompt(), event.getEntities(), event.getPluralities());
        }
    }

    /**
     * Clears the shown prompt when this activity's conversation ends.
     */
    @Subscribe public void handleConversationEnd(ConversationUpdateProtocol.ConversationEndedEvent event) {
        if(event.activity.equals(activity)) {
            removePrompt();
        }
    }
    
    /**
     * Empty prompt with no response control; nothing is published from it. The parameters are
     * final so the anonymous Runnable can capture them.
     */
    private void showNullPrompt(final Agent actor, final Prompt prompt) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                NullResponseView responseView = new NullResponseView();
                // PromptViewNCSU takes no avatar image, so unlike the other controller there is no
                // width constant here.
                PromptViewNCSU promptView = new PromptViewNCSU(avatarService.getDisplayName(actor), prompt, responseView);
                promptView.initComponents();
                view.showPromptViewNCSU(promptView);
            }
        });
    }
    
    /**
     * The NCSU choice view calls back with the picked Choice, which is published as
     * ChoiceSelectedEvent along with the user agent and the prompt it answers.
     */
    private void showMultipleChoicePrompt(final Agent actor, final Prompt prompt, final ImmutableList<Choice> choices) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                MultipleChoiceResponseViewNCSU responseView = new MultipleChoiceResponseViewNCSU(choices, new MultipleChoiceResponseViewNCSU.Listener() { 
                    @Override public void choiceSelected(Choice choice) {
                        bus.publish(new ConversationCommandProtocol.ChoiceSelectedEvent(activity, userAgent, prompt, choice));
                    }
                });
                PromptViewNCSU promptView = new PromptViewNCSU(avatarService.getDisplayName(actor), prompt, responseView);
                promptView.initComponents();
                view.showPromptViewNCSU(promptView);
            }
        });
    }

    /**
     * Forwards submitted text unchanged in a FreeTextEnteredEvent. Empty strings are not filtered
     * here.
     */
    private void showFreeTextPrompt(final Agent actor, final Prompt prompt) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                FreeTextResponseView responseView = new FreeTextResponseView(new FreeTextResponseView.Listener() { 
                    @Override public void responseSubmitted(String response) {
                        bus.publish(new ConversationCommandProtocol.FreeTextEnteredEvent(activity, userAgent, prompt, response));
                    }
                });
                PromptViewNCSU promptView = new PromptViewNCSU(avatarService.getDisplayName(actor), prompt, responseView);
                promptView.initComponents();
                view.showPromptViewNCSU(promptView);                
            }
        });
    }
    
    
    /**
     * A selected link arrives as source, effect and target strings and is republished in a
     * CausalQuestionSelectedEvent tied to this prompt.
     */
    private void showCausalQuestionPrompt(final Agent actor, final Prompt prompt, final ImmutableList<String> entities, final ImmutableList<String> pluralities) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                CausalQuestionResponseView responseView = new CausalQuestionResponseView(entities, pluralities, new CausalQuestionResponseView.Listener() {
                    @Override
                    public void linkSelected(String source, String effect, String target) {
                        bus.publish(new ConversationCommandProtocol.CausalQuestionSelectedEvent(activity, userAgent, prompt, source, effect, target));                        
                    }
                });
                PromptViewNCSU promptView = new PromptViewNCSU(avatarService.getDisplayName(actor), prompt, responseView);
                promptView.initComponents();
                view.showPromptViewNCSU(promptView);
            }
        });
    }
    
    /**
     * buttonText labels the continue control. A click publishes ContinueRequestedEvent with only
     * the activity, user agent and prompt.
     */
    private void showContinuePrompt(final Agent actor, final Prompt prompt, final String buttonText) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                ContinueResponseView responseView = new ContinueResponseView(new ContinueResponseView.Listener() {
                    @Override public void continueRequested() {
                        bus.publish(new ConversationCommandProtocol.ContinueRequestedEvent(activity, userAgent, prompt));
                    }
                }, buttonText);
                PromptViewNCSU promptView = new PromptViewNCSU(avatarService.getDisplayName(actor), prompt, responseView);
                promptView.initComponents();
                view.showPromptViewNCSU(promptView);
            }
        });        
    }
    
    /**
     * Uses the same clearPromptView as the non-NCSU controller, since there is no NCSU-specific
     * clear.
     */
    private void removePrompt() {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                view.clearPromptView();
            }
        });
    }
    
    
}
