/*
 * Configures dependency injection for one causal-reasoning tutorial activity. configurePrivate
 * declares the event bus, persistence, session and user-agent bindings this module needs from
 * elsewhere, binds the given Activity, makes the activity controller, view controller and view
 * singletons, and routes the view's Delegate to the view controller. Each of these is mirrored
 * under a local(...) key, and only those local keys are exposed. configurePublic then adds both
 * controllers to the shared Controller set so they receive lifecycle calls and events.
 */
package org.belritia.caile.modules.causalreasoningtutorial;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.causalreasoningtutorial.controllers.CausalReasoningTutorialActivityController;
import org.belritia.caile.modules.causalreasoningtutorial.controllers.CausalReasoningTutorialViewController;
import org.belritia.caile.modules.causalreasoningtutorial.views.CausalReasoningTutorialActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class CausalReasoningTutorialActivityModule extends AbstractPluginModule {

    private final Activity activity;

    public CausalReasoningTutorialActivityModule(Activity activity) {
        // The activity's binding annotation is handed to the base module before anything is bound.
        super(activity.getBindingAnnotation());
        this.activity = activity;
    }

    @Override
    protected void configurePrivate() {
        // These are only declared as dependencies here; another module must bind them or creating
        // the injector fails.
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));

        // Activity-scoped objects
        bind(Activity.class).toInstance(activity);
        bind(local(Activity.class)).to(Activity.class);

        // Singleton scope plus the linked local key below means both keys yield one shared
        // instance within this module.
        bind(CausalReasoningTutorialActivityController.class).in(Singleton.class);
        bind(local(CausalReasoningTutorialActivityController.class))
                .to(CausalReasoningTutorialActivityController.class);

        bind(CausalReasoningTutorialViewController.class).in(Singleton.class);
        bind(local(CausalReasoningTutorialViewController.class))
                .to(CausalReasoningTutorialViewController.class);

        bind(CausalReasoningTutorialActivityView.class).in(Singleton.class);
        bind(local(CausalReasoningTutorialActivityView.class))
                .to(CausalReasoningTutorialActivityView.class);

        // Linking Delegate to the singleton view controller makes the view call the same
        // controller instance that is registered in the Controller set.
        bind(CausalReasoningTutorialActivityView.Delegate.class)
                .to(CausalReasoningTutorialViewController.class);
        bind(local(CausalReasoningTutorialActivityView.Delegate.class))
                .to(CausalReasoningTutorialActivityView.Delegate.class);

        // Export local objects
        expose(local(Activity.class));
        // Only the local keys are exposed; the plain bindings above stay private to this module.
        expose(local(CausalReasoningTutorialActivityController.class));
        expose(local(CausalReasoningTutorialViewController.class));
        expose(local(CausalReasoningTutorialActivityView.class));
    }

    @Override
    protected void configurePublic() {
        // Add to set of components expecting controller service lifecycle and events
        // method invocations
        addSetBinding(Controller.class).to(local(CausalReasoningTutorialActivityController.class));
        addSetBinding(Controller.class).to(local(CausalReasoningTutorialViewController.class));
    }
}
