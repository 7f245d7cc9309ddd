/*
 * Drives the agent video avatar view for one activity. When an AgentMediaPlayedEvent for that
 * activity arrives, it sets the speaker role and media on the Swing event thread and plays the
 * media. It then publishes PlayMediaRequestedEvent from that same thread. Startup retains the
 * avatar service and builds the view's components on the event thread; shutdown releases the
 * service. Exit is never blocked.
 */
package org.belritia.caile.conversation.controllers;

import com.google.inject.Inject;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.views.AgentVideoAvatarView;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

/**
 * Controller for the {@link AgentVideoAvatarView} associated with a particular conversation. This controller
 * accesses its view directly.
 */
public class AgentVideoAvatarViewController extends AbstractController {
    /** The view controlled by this controller. */
    private final AgentVideoAvatarView view;

    /** The activity for which the view is displaying artwork for the active agent. */
    private final Activity activity;

    /** The avatar service providing access to current avatars for conversation roles. */
    private final AgentAvatarService avatarService;

    @Inject
    public AgentVideoAvatarViewController(EventBusService bus,
                                          AgentVideoAvatarView view,
                                          Activity activity,
                                          AgentAvatarService avatarService) {
        super(bus);
        this.view = view;
        this.activity = activity;
        this.avatarService = avatarService;
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {}

    @Override
    protected boolean canExit() {
        // The controller holds no state that must be saved, so it never blocks exit.
        return true;
    }

    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Nothing needs finishing before exit, so readiness is reported straight away.
        notifyReadyToExit();
    }

    @Override
    protected void controllerStartUp() throws Exception {
        // Retained here and released in controllerShutDown, so the service stays available for the
        // controller's whole lifetime.
        avatarService.retain();
        // Swing components are built on the event dispatch thread rather than on the caller's
        // thread.
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                view.initComponents();
            }
        });
    }

    @Override
    protected void controllerShutDown() throws Exception {
        avatarService.release();
    }

    @Subscribe
    public void handlePlayMediaPromptRequest(ConversationUpdateProtocol.AgentMediaPlayedEvent event) {
        // Events for other activities are ignored, so each controller drives only its own view.
        if(event.activity.equals(activity)) {
            playMediaPrompt(event.getActor(), event.getPrompt());
        }
    }

    private void playMediaPrompt(final Agent actor, final Prompt prompt) {
        // Every view call runs on the event dispatch thread. The actor and prompt are final so
        // that the runnable can capture them.
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                view.setSpeaker(actor.getRole());
                view.setAvatarMedia(prompt.media);
                view.playMedia();
                // Published only after playMedia has been called, so the request follows the
                // view's update.
                bus.publish(new ConversationCommandProtocol.PlayMediaRequestedEvent(activity, actor, prompt));
            }
        });
    }
}
