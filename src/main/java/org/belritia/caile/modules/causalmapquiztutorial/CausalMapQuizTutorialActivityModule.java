/*
 * Registers one causal-map quiz tutorial activity with the injector as a private module keyed by
 * that activity's binding annotation. configurePrivate binds the activity instance, the two
 * controllers and the view as singletons. It also makes the view controller serve as the view's
 * Delegate and exposes local keys for these objects. configurePublic then adds both controllers to
 * the shared Controller set through those exposed keys.
 */
package org.belritia.caile.modules.causalmapquiztutorial;

import com.google.inject.Key;
import com.google.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.causalmapquiztutorial.controllers.CausalMapQuizTutorialActivityController;
import org.belritia.caile.modules.causalmapquiztutorial.controllers.CausalMapQuizTutorialViewController;
import org.belritia.caile.modules.causalmapquiztutorial.views.CausalMapQuizTutorialActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class CausalMapQuizTutorialActivityModule extends AbstractPluginModule {
    
    private final Activity activity;

    public CausalMapQuizTutorialActivityModule(Activity activity) {
        super(activity.getBindingAnnotation());
        this.activity = activity;
    }
    
    @Override
    protected void configurePrivate() {
        // These services and the user agent are not bound here, so another module must supply them
        // or injector creation fails.
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(SessionService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));
        
        bind(Activity.class).toInstance(activity);
        bind(local(Activity.class)).to(Activity.class);

        // Each class is bound as a singleton and its local key is linked to it, so both keys yield
        // the same instance inside this module.
        bind(CausalMapQuizTutorialActivityController.class).in(Singleton.class);
        bind(local(CausalMapQuizTutorialActivityController.class)).to(CausalMapQuizTutorialActivityController.class);
        bind(CausalMapQuizTutorialViewController.class).in(Singleton.class);
        bind(local(CausalMapQuizTutorialViewController.class)).to(CausalMapQuizTutorialViewController.class);
        bind(CausalMapQuizTutorialActivityView.class).in(Singleton.class);
        bind(local(CausalMapQuizTutorialActivityView.class)).to(CausalMapQuizTutorialActivityView.class);

        // Because the view controller is a singleton, the view's Delegate is the same instance
        // that receives bus events and holds the quiz state.
        bind(CausalMapQuizTutorialActivityView.Delegate.class).to(CausalMapQuizTutorialViewController.class);
        bind(local(CausalMapQuizTutorialActivityView.Delegate.class)).to(CausalMapQuizTutorialActivityView.Delegate.class);
        
        // Only these local keys leave the private module; the plain class bindings above stay
        // visible only inside it.
        expose(local(Activity.class));
        expose(local(CausalMapQuizTutorialActivityController.class));
        expose(local(CausalMapQuizTutorialViewController.class));
        expose(local(CausalMapQuizTutorialActivityView.class));
    }

    @Override
    protected void configurePublic() {
        // The set bindings point at the exposed local keys, since the plain class bindings cannot
        // be seen outside configurePrivate.
        addSetBinding(Controller.class).to(local(CausalMapQuizTutorialActivityController.class));
        addSetBinding(Controller.class).to(local(CausalMapQuizTutorialViewController.class));
    }
}
