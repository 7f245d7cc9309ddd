/*
 * Connects the Swing main view to the event bus. Lifecycle hooks create and destroy the view on
 * the event dispatch thread, and the avatar service is held for as long as the view lives. Bus
 * events for tab switches and for conversations starting and ending become view updates queued
 * with invokeLater. User actions arriving through the view's Delegate calls are published back on
 * the bus as commands, and the controller never holds up exit.
 */
package org.belritia.apps.simself.controllers;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import javax.swing.SwingUtilities;

import org.belritia.apps.simself.models.AppContext;
import org.belritia.apps.simself.protocols.SimCommandProtocol;
import org.belritia.apps.simself.protocols.SimUpdateProtocol;
import org.belritia.apps.simself.views.SimMasterViewInterface;
import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class SimViewController extends AbstractController
        implements SimMasterViewInterface.Delegate {

    private final SimMasterViewInterface view;
    private Agent userAgent;
    private final AgentAvatarService agentAvatarService;
    private final Activity conversationActivity;
    private final AppContext defaultContext;

    @Inject
    public SimViewController(EventBusService bus,
                             SimMasterViewInterface view,
                             @UserAgent Agent userAgent,
                             AgentAvatarService agentAvatarService,
                             @Named("CONVERSATION") Activity conversationActivity,
                             AppContext defaultContext) {

        super(bus);

        this.view = view;
        this.userAgent = userAgent;
        this.agentAvatarService = agentAvatarService;
        this.conversationActivity = conversationActivity;
        this.defaultContext = defaultContext;
    }

    /**
     * The service is retained before the view is initialized with it. invokeAndWait makes start-up
     * wait until init has run on the event thread, so a failure there comes back as an exception
     * from this method.
     */
    @Override
    protected void controllerStartUp() throws Exception {
        agentAvatarService.retain();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                view.init(agentAvatarService);
            }
        });
    }

    /**
     * Teardown reverses start-up: the view is destroyed on the event thread first, and only after
     * that is the avatar service released.
     */
    @Override
    protected void controllerShutDown() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                view.destroy();
            }
        });
        agentAvatarService.release();
    }

    /**
     * The switch to activity 0 goes through handleSwitchTabEvent, so its showActivity task is
     * queued on the event thread before show() and runs first.
     */
    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        userRequestsActivitySwitch(defaultContext.getActivity(0));

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.show();
            }
        });
    }

    @Override
    protected boolean canExit() {
        return true;
    }

    /**
     * Since canExit always agrees, readiness is reported at once, with no cleanup here.
     */
    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        super.notifyReadyToExit();
    }

    /**
     * Reached both from the bus and directly from userRequestsActivitySwitch. TabSwitchedEvent is
     * published right away on the calling thread, possibly before the queued view change has run.
     */
    @Subscribe
    public void handleSwitchTabEvent(final SimCommandProtocol.SwitchTabEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.showActivity(event.newActivity);
            }
        });

        //Publish the event indicating the result of user request (here, switch successful)
        bus.publish(new SimUpdateProtocol.TabSwitchedEvent(event.actor, event.newActivity));
    }

    /**
     * The user agent is the actor, and SimMasterController answers this QuitEvent by calling
     * quit().
     */
    @Override
    public void quitRequested() {
        bus.publish(new SimCommandProtocol.QuitEvent(userAgent));
    }


    /**
     * Every request names the injected CONVERSATION activity, the user agent and the chosen
     * addressee.
     */
    @Override
    public void userRequestsConversation(Agent addressee) {
        bus.publish(new ConversationCommandProtocol.ConversationRequestEvent(conversationActivity, userAgent, addressee));
    }

    @Override
    public void userRequestsActivitySwitch(Activity newActivity) {
        handleSwitchTabEvent(new SimCommandProtocol.SwitchTabEvent(userAgent, newActivity));
    }

    /**
     * The view change is queued on the event thread, because bus handlers may run on other
     * threads.
     */
    @Subscribe
    public void handleConversationStarted(ConversationUpdateProtocol.ConversationStartedEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.showConversation();
            }
        });
    }

    @Subscribe
    public void handleConversationEnded(ConversationUpdateProtocol.ConversationEndedEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                view.hideConversation();
            }
        });
    }
}
