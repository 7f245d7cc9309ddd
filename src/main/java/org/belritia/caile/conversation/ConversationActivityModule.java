/*
 * Wires one conversation activity into the injector. It requires services bound elsewhere and
 * binds the activity instance plus one instance each of the conversation controller, view
 * controller and view inside a private scope. It exposes them through local(...) keys.
 * configurePublic then adds both controllers to the Controller set binding, so outside code can
 * reach them without seeing the private bindings.
 */
package org.belritia.caile.conversation;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.controllers.ConversationActivityController;
import org.belritia.caile.conversation.controllers.ConversationViewController;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.views.ConversationView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;

public class ConversationActivityModule extends AbstractPluginModule {
    private final Activity activity;

    public ConversationActivityModule(Activity activity) {
        // The base class receives the activity's binding annotation, and the same activity backs
        // the instance binding below.
        super(activity.getBindingAnnotation());
        this.activity = activity;
    }

    @Override
    protected void configurePrivate() {
        // Guice stops injector creation if any of these keys, including the Agent marked with
        // UserAgent, is not bound by another module.
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(AgentAvatarService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));

        /* Instance bindings */
        bind(Activity.class).toInstance(activity);
        // The local key is linked to the plain binding, so the exposed key and internal injections
        // resolve to the same object.
        bind(local(Activity.class)).to(Activity.class);

        /* Singleton bindings */
        bind(ConversationActivityController.class).in(Singleton.class);
        // Singleton scope sits on the plain binding and the local key links to it, so both keys
        // hand out one shared controller.
        bind(local(ConversationActivityController.class)).to(ConversationActivityController.class);

        bind(ConversationViewController.class).in(Singleton.class);
        bind(local(ConversationViewController.class)).to(ConversationViewController.class);

        bind(ConversationView.class).in(Singleton.class);
        bind(local(ConversationView.class)).to(ConversationView.class);

        /* Exposed bindings */
        expose(local(Activity.class));
        expose(local(ConversationActivityController.class));
        expose(local(ConversationViewController.class));
        expose(local(ConversationView.class));
    }

    @Override
    protected void configurePublic() {
        // Only the two controllers join the Controller set; the view is exposed but not added.
        addSetBinding(Controller.class).to(local(ConversationActivityController.class));
        addSetBinding(Controller.class).to(local(ConversationViewController.class));
    }
}
