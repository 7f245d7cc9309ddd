/*
 * Shows the conversation log. For each ConversationLogUpdatedEvent, it adds that event's entries
 * to the log view on the Swing event thread. Only utterances appear, each as the source agent's
 * display name from the avatar service, a colon and the text; emotes and other event types are
 * skipped. Startup builds the view's components on the event thread and shutdown does nothing.
 * Exit is never blocked.
 */
package org.belritia.caile.conversation.controllers;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import java.util.Iterator;

import org.belritia.caile.AbstractController;
import org.belritia.caile.conversation.models.ConversationEvent;
import org.belritia.caile.conversation.models.Utterance;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.views.ConversationLogView;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

/**
 * Controller for a {@link ConversationLogView}.
 */
public class ConversationLogViewController extends AbstractController {
    /** The conversation log view controlled by this controller. */
    private final ConversationLogView view;

    /** Provides avatars to the conversational agents. */
    private final AgentAvatarService avatarService;

    @Inject
    public ConversationLogViewController(EventBusService bus, ConversationLogView view, AgentAvatarService avatarService) {
        super(bus);
        this.view = view;
        this.avatarService = avatarService;
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {}

    @Override
    protected boolean canExit() {
        // This controller keeps no state that must be saved, so it never blocks exit.
        return true;
    }

    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Nothing needs finishing before exit, so readiness is reported straight away.
        notifyReadyToExit();
    }

    @Override
    protected void controllerStartUp() throws Exception {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // Swing components are built on the event dispatch thread.
                view.initComponents();
            }
        });
    }

    @Override
    protected void controllerShutDown() throws Exception {}

    @Subscribe
    public void handleConversationLogUpdated(ConversationUpdateProtocol.ConversationLogUpdatedEvent event) {
        // Taken into a final local so the runnable can use it later on the event thread.
        final ImmutableList<ConversationEvent> convoEvents = event.getNewEvents();
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = convoEvents.iterator();
                while(iterator.hasNext()) {
                    ConversationEvent convoEvent = (ConversationEvent) iterator.next();
                    // Only Utterance entries are displayed; other conversation events are silently
                    // skipped.
                    if(convoEvent instanceof Utterance) {
                        // For example, a source whose display name is "Guide" with text "Hello."
                        // adds the line "Guide: Hello.".
                        view.addMessage(avatarService.getDisplayName(((Utterance)convoEvent).getSource()) + ": " + ((Utterance)convoEvent).getText());
                    }
                }
            }
        });
    }
}
