/*
 * Wires the quiz into the injector. The private part requires the shared services, the reader and
 * map qualified by mapAnnotation, and a local question list. It re-binds each one under an
 * unqualified key so the controllers and Swing view can inject it plainly. It then exposes the
 * three singletons and the activity under module-local keys. The public part refers only to those
 * exposed local keys: it adds both controllers to the Controller set and registers the quiz view
 * as the SwingView for this module's activity.
 */
package org.belritia.caile.modules.structural_map_quiz;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.inject.Singleton;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.reasoning.StructureQuestion;
import org.belritia.caile.modules.structural_map.services.StructuralMapReaderService;
import org.belritia.caile.modules.structural_map_quiz.controllers.StructureQuizController;
import org.belritia.caile.modules.structural_map_quiz.controllers.StructureQuizViewController;
import org.belritia.caile.modules.structural_map_quiz.views.QuizView;
import org.belritia.caile.modules.structural_map_quiz.views.SwingQuizView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class StructureMapQuizModule extends AbstractPluginModule {

	private final Activity activity;
	private Annotation mapAnnotation;

	public StructureMapQuizModule(
			Activity activity,
			Annotation annotation,
			Annotation mapAnnotation) {
		super(annotation);
		this.activity = activity;
		this.mapAnnotation = mapAnnotation;
	}

	@Override
	protected void configurePrivate() {
		requireBinding(EventBusService.class);
		requireBinding(Key.get(Agent.class, UserAgent.class));
		requireBinding(PersistenceService.class);
		requireBinding(SessionService.class);
		// One annotation qualifies both bindings: the reader service is what
		// StructureQuizController reads the user's live map from, while the qualified
		// StructuralMap is injected there as the fixed expert map.
		Key<StructuralMapReaderService> userMap = Key.get(StructuralMapReaderService.class, mapAnnotation);
		requireBinding(userMap);
		bind(StructuralMapReaderService.class).to(userMap);
		Key<StructuralMap> expertMap = Key.get(StructuralMap.class, mapAnnotation);
		requireBinding(expertMap);
		bind(StructuralMap.class).to(expertMap);
		// An anonymous TypeLiteral subclass keeps the generic element type, which a plain class
		// literal loses to erasure, so the list key matches a List<StructureQuestion> injection
		// point.
		TypeLiteral<List<StructureQuestion>> type = new TypeLiteral<List<StructureQuestion>> () {};
		Key<List<StructureQuestion>> questionsKey = local(type);
		requireBinding(questionsKey);
		bind(type).to(questionsKey);
		bind(Activity.class).toInstance(activity);
		// Singleton scope makes the unqualified, Delegate and local keys resolve to one controller
		// instance, so the view's delegate is the same object that receives bus events.
		bind(StructureQuizController.class).in(Singleton.class);
		bind(StructureQuizViewController.class).in(Singleton.class);
		bind(QuizView.Delegate.class).to(StructureQuizViewController.class);
		bind(SwingQuizView.class).in(Singleton.class);
		bind(QuizView.class).to(SwingQuizView.class);
		bind(local(StructureQuizController.class)).to(StructureQuizController.class);
		bind(local(StructureQuizViewController.class)).to(StructureQuizViewController.class);
		bind(local(SwingQuizView.class)).to(SwingQuizView.class);
		// The activity is bound both unqualified, for injection inside this module, and under a
		// local key so it can be exposed without clashing with other modules' activities.
		bind(local(Activity.class)).toInstance(activity);
		expose(local(StructureQuizController.class));
		expose(local(StructureQuizViewController.class));
		expose(local(SwingQuizView.class));
		expose(local(Activity.class));
	}

	@Override
	protected void configurePublic() {
		addSetBinding(Controller.class).to(local(StructureQuizController.class));
		addSetBinding(Controller.class).to(local(StructureQuizViewController.class));
		// Each plugin module adds its own entry to one shared Activity-to-view map; by Guice's
		// default, two modules registering the same activity key fail at injector creation.
		MapBinder<Activity, SwingView> activityViews =
				MapBinder.newMapBinder(binder(), Activity.class, SwingView.class);
		activityViews.addBinding(activity).to(local(SwingQuizView.class));
	}

}
