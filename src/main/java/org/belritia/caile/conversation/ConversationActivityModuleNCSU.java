/*
 * Does the same wiring as the base conversation module, for a layout that adds a video avatar and
 * a conversation log. The activity and seven collaborators are each bound once in the private
 * scope and exposed under local(...) keys. The four controllers are then added to the Controller
 * set in configurePublic. ConversationViewControllerNCSU replaces ConversationViewController,
 * while ConversationView is still bound and exposed.
 */
package org.belritia.caile.conversation;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.controllers.AgentVideoAvatarViewController;
import org.belritia.caile.conversation.controllers.ConversationActivityController;
import org.belritia.caile.conversation.controllers.ConversationLogViewController;
import org.belritia.caile.conversation.controllers.ConversationViewControllerNCSU;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.views.AgentVideoAvatarView;
import org.belritia.caile.conversation.views.ConversationLogView;
import org.belritia.caile.conversation.views.ConversationView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;

public class ConversationActivityModuleNCSU extends AbstractPluginModule {
    private final Activity activity;

    public ConversationActivityModuleNCSU(Activity activity) {
        // The base class gets the activity's binding annotation, and the activity itself backs the
        // Activity instance binding.
        super(activity.getBindingAnnotation());
        this.activity = activity;
    }

    @Override
    protected void configurePrivate() {
        // These four keys must come from other modules, or injector creation fails; the list
        // matches the base module.
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(AgentAvatarService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));

        /* Instance bindings */
        bind(Activity.class).toInstance(activity);
        // The local key links to the plain binding, so both resolve to the one instance given to
        // the constructor.
        bind(local(Activity.class)).to(Activity.class);

        /* Singleton bindings */
        bind(AgentVideoAvatarViewController.class).in(Singleton.class);
        // Each singleton follows the same two steps: a scoped plain binding, then a local key
        // linked to it, so callers of either key get the same object.
        bind(local(AgentVideoAvatarViewController.class)).to(AgentVideoAvatarViewController.class);

        bind(ConversationActivityController.class).in(Singleton.class);
        bind(local(ConversationActivityController.class)).to(ConversationActivityController.class);

        bind(AgentVideoAvatarView.class).in(Singleton.class);
        bind(local(AgentVideoAvatarView.class)).to(AgentVideoAvatarView.class);

        bind(ConversationLogViewController.class).in(Singleton.class);
        bind(local(ConversationLogViewController.class)).to(ConversationLogViewController.class);

        bind(ConversationViewControllerNCSU.class).in(Singleton.class);
        bind(local(ConversationViewControllerNCSU.class)).to(ConversationViewControllerNCSU.class);

        bind(ConversationView.class).in(Singleton.class);
        bind(local(ConversationView.class)).to(ConversationView.class);

        bind(ConversationLogView.class).in(Singleton.class);
        bind(local(ConversationLogView.class)).to(ConversationLogView.class);

        /* Exposed bindings */
        expose(local(Activity.class));
        // Each local key bound above is exposed here; a local key left out would be injectable
        // only inside this module.
        expose(local(AgentVideoAvatarViewController.class));
        expose(local(ConversationActivityController.class));
        expose(local(AgentVideoAvatarView.class));
        expose(local(ConversationLogViewController.class));
        expose(local(ConversationViewControllerNCSU.class));
        expose(local(ConversationView.class));
        expose(local(ConversationLogView.class));
    }

    @Override
    protected void configurePublic() {
        // The three views are exposed but never added to the Controller set; only these four
        // controllers are.
        addSetBinding(Controller.class).to(local(AgentVideoAvatarViewController.class));
        addSetBinding(Controller.class).to(local(ConversationActivityController.class));
        addSetBinding(Controller.class).to(local(ConversationLogViewController.class));
        addSetBinding(Controller.class).to(local(ConversationViewControllerNCSU.class));
    }
}
