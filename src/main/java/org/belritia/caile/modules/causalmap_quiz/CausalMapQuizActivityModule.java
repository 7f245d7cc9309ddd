/*
 * Configures a private injection scope for one quiz activity. It binds the given Activity instance
 * and one singleton each of the quiz controller, view controller and view, and routes the view's
 * Delegate to the view controller. Each binding is repeated under a local(...) key, and only those
 * local keys are exposed. configurePublic then adds both controllers to the shared Controller set
 * binding through the exposed local keys.
 */
package org.belritia.caile.modules.causalmap_quiz;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.causalmap_quiz.controllers.CausalMapQuizActivityController;
import org.belritia.caile.modules.causalmap_quiz.controllers.CausalMapQuizActivityViewController;
import org.belritia.caile.modules.causalmap_quiz.views.CausalMapQuizActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

/**
 * Binds the controllers and view of a causal map quiz activity
 */
public class CausalMapQuizActivityModule extends AbstractPluginModule {
    private final Activity activity;

    public CausalMapQuizActivityModule(Activity activity) {
        // The activity's binding annotation is handed to the superclass; the activity itself is
        // kept for the instance binding in configurePrivate.
        super(activity.getBindingAnnotation());
        this.activity = activity;

    }

    @Override
    protected void configurePrivate() {
        // Require bindings from public scope
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        // The user agent must come from the enclosing scope under the UserAgent qualifier, which
        // is how both controllers inject it.
        requireBinding(Key.get(Agent.class, UserAgent.class));

        // Bind the activity
        bind(Activity.class).toInstance(activity);
        // Each class binding is paired with a local key so the exposed key resolves to the same
        // singleton inside this scope.
        bind(local(Activity.class)).to(Activity.class);

        // Bind controllers and views
        bind(CausalMapQuizActivityController.class).in(Singleton.class);
        bind(local(CausalMapQuizActivityController.class)).to(CausalMapQuizActivityController.class);
        bind(CausalMapQuizActivityViewController.class).in(Singleton.class);
        bind(local(CausalMapQuizActivityViewController.class)).to(CausalMapQuizActivityViewController.class);
        bind(CausalMapQuizActivityView.class).in(Singleton.class);
        bind(local(CausalMapQuizActivityView.class)).to(CausalMapQuizActivityView.class);
        // View callbacks go to the same singleton view controller that is registered as a
        // Controller.
        bind(CausalMapQuizActivityView.Delegate.class).to(CausalMapQuizActivityViewController.class);
        bind(local(CausalMapQuizActivityView.Delegate.class)).to(CausalMapQuizActivityView.Delegate.class);

        // Expose the classes
        expose(local(Activity.class));
        expose(local(CausalMapQuizActivityController.class));
        expose(local(CausalMapQuizActivityViewController.class));
        expose(local(CausalMapQuizActivityView.class));
    }

    @Override
    protected void configurePublic() {
        // Registers both controllers in the set of Controllers, so each one appears in that set.
        addSetBinding(Controller.class).to(local(CausalMapQuizActivityController.class));
        addSetBinding(Controller.class).to(local(CausalMapQuizActivityViewController.class));
    }
}
