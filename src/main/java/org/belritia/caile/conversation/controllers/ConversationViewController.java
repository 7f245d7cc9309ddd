/*
 * Turns conversation update events from the event bus into Swing prompt panels for one activity,
 * and turns the user's answers back into conversation command events. Each @Subscribe handler
 * drops events whose activity differs from the injected one. A private show method then builds a
 * response view and a PromptView inside a Runnable given to Swing.runOnEdt, and hands the result
 * to the shared ConversationView. Response-view listeners publish commands that name the user
 * agent and carry the prompt being answered. The avatar service is retained at start-up and
 * released at shut-down.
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
import org.belritia.caile.conversation.views.MultipleChoiceResponseView;
import org.belritia.caile.conversation.views.NullResponseView;
import org.belritia.caile.conversation.views.PromptView;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

public class ConversationViewController extends AbstractController {    
    /**
     * Width passed to every getDefaultAvatarImage call, so every prompt's avatar is requested at
     * the same size.
     */
    private static final int AGENT_WIDTH = 95;

    private final ConversationView view;
    private final Activity activity;
    private final Agent userAgent;
    /**
     * Supplies display names and avatar images; its retain and release calls are tied to
     * controller start-up and shut-down.
     */
    private final AgentAvatarService avatarService;
    
    /**
     * All collaborators are injected by Guice. The bus goes to AbstractController, and the
     * listeners below publish through the inherited bus field.
     */
    @Inject public ConversationViewController(EventBusService bus, ConversationView view, Activity activity, @UserAgent Agent userAgent, AgentAvatarService avatarService) {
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
     * Always true, so this controller never holds up application exit.
     */
    @Override protected boolean canExit() {
        return true;
    }

    /**
     * Reports readiness straight away, because this controller does nothing before exit.
     */
    @Override protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        notifyReadyToExit();
    }

    /**
     * Retains the avatar service before any prompt can ask it for names or images. The
     * conversation view's components are built inside a Runnable handed to Swing.runOnEdt.
     */
    @Override protected void controllerStartUp() throws Exception {
        avatarService.retain();
        Swing.runOnEdt(new Runnable() { @Override public void run() { view.initComponents(); }});
    }

    /**
     * Releases the hold taken in controllerStartUp, so the two calls stay paired.
     */
    @Override protected void controllerShutDown() throws Exception {
        avatarService.release();
    }
    
    
    
    /**
     * Ignores events for any other activity. equals is called on the event's activity, so that
     * field must be non-null or this throws.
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
     * Applies the same activity filter, read here through getActivity. The entity and plurality
     * lists go to the response view unchanged.
     */
    @Subscribe public void handleCausalQuestionPromptRequest(ConversationUpdateProtocol.CausalQuestionPromptShownEvent event) {
        if(event.getActivity().equals(activity)) {
            showCausalQuestionPrompt(event.getActor(), event.getPrompt(), event.getEntities(), event.getPluralities());
        }
    }

    /**
     * Ending a conversation for this activity clears the prompt panel; nothing is published back.
     */
    @Subscribe public void handleConversationEnd(ConversationUpdateProtocol.ConversationEndedEvent event) {
        if(event.activity.equals(activity)) {
            removePrompt();
        }
    }

    
    /**
     * Shows a prompt with no response control, so no listener is attached and no command can come
     * from it. The parameters are final because the anonymous Runnable captures them.
     */
    private void showNullPrompt(final Agent actor, final Prompt prompt) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                NullResponseView responseView = new NullResponseView();
                PromptView promptView = new PromptView(avatarService.getDisplayName(actor), avatarService.getDefaultAvatarImage(actor, AGENT_WIDTH), prompt, responseView);
                promptView.initComponents();
                view.showPromptView(promptView);
            }
        });
    }
    
    /**
     * Builds a choice list whose listener publishes ChoiceSelectedEvent. The captured prompt goes
     * into the event so receivers can tell which prompt the choice answers.
     */
    private void showMultipleChoicePrompt(final Agent actor, final Prompt prompt, final ImmutableList<Choice> choices) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                MultipleChoiceResponseView responseView = new MultipleChoiceResponseView(choices, new MultipleChoiceResponseView.Listener() { 
                    @Override public void choiceSelected(Choice choice) {
                        bus.publish(new ConversationCommandProtocol.ChoiceSelectedEvent(activity, userAgent, prompt, choice));
                    }
                });
                // PromptView combines the speaker's name, avatar and prompt with the response
                // view. Its initComponents runs before the panel is handed to the view.
                PromptView promptView = new PromptView(avatarService.getDisplayName(actor), avatarService.getDefaultAvatarImage(actor, AGENT_WIDTH), prompt, responseView);
                promptView.initComponents();
                view.showPromptView(promptView);
            }
        });
    }

    /**
     * The submitted string is forwarded as-is in a FreeTextEnteredEvent, with no check here for
     * empty text.
     */
    private void showFreeTextPrompt(final Agent actor, final Prompt prompt) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                FreeTextResponseView responseView = new FreeTextResponseView(new FreeTextResponseView.Listener() { 
                    @Override public void responseSubmitted(String response) {
                        bus.publish(new ConversationCommandProtocol.FreeTextEnteredEvent(activity, userAgent, prompt, response));
                    }
                });
                PromptView promptView = new PromptView(avatarService.getDisplayName(actor), avatarService.getDefaultAvatarImage(actor, AGENT_WIDTH), prompt, responseView);
                promptView.initComponents();
                view.showPromptView(promptView);                
            }
        });
    }
    
    /**
     * The listener reports a chosen link as three strings (source, effect and target), which are
     * copied, with the prompt, into a CausalQuestionSelectedEvent.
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
                PromptView promptView = new PromptView(avatarService.getDisplayName(actor), avatarService.getDefaultAvatarImage(actor, AGENT_WIDTH), prompt, responseView);
                promptView.initComponents();
                view.showPromptView(promptView);
            }
        });
    }
    
    /**
     * buttonText labels the single continue control. Clicking it publishes ContinueRequestedEvent,
     * which carries no answer beyond the prompt itself.
     */
    private void showContinuePrompt(final Agent actor, final Prompt prompt, final String buttonText) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                ContinueResponseView responseView = new ContinueResponseView(new ContinueResponseView.Listener() {
                    @Override public void continueRequested() {
                        bus.publish(new ConversationCommandProtocol.ContinueRequestedEvent(activity, userAgent, prompt));
                    }
                }, buttonText);
                PromptView promptView = new PromptView(avatarService.getDisplayName(actor), avatarService.getDefaultAvatarImage(actor, AGENT_WIDTH), prompt, responseView);
                promptView.initComponents();
                view.showPromptView(promptView);
            }
        });        
    }

    /**
     * Clears the panel through Swing.runOnEdt, the same route the show methods use for their view
     * updates.
     */
    private void removePrompt() {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                view.clearPromptView();
            }
        });
    }
}
