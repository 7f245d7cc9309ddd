/*
 * Wires a "Take Quiz" button view into the plugin system for one quiz activity, drawing its causal
 * maps from a second, map activity. configurePrivate maps the plain keys the view asks for onto
 * the annotated bindings of the two activities: the quiz view comes from the quiz activity, and
 * the map and reader service come from the map activity. configurePublic installs the quiz
 * activity's own module and registers the button view as the SwingView for the quiz activity in a
 * map shared with other modules.
 */
package org.belritia.apps.simself.causalmap;

import com.google.common.base.Preconditions;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderService;
import org.belritia.caile.modules.causalmap_quiz.CausalMapQuizActivityModule;
import org.belritia.caile.modules.causalmap_quiz.views.CausalMapQuizActivityView;
import org.belritia.caile.services.EventBusService;

public class CausalMapQuizButtonModule extends AbstractPluginModule {

	private final Activity quizActivity;
	private final Activity mapActivity;

	public CausalMapQuizButtonModule(Activity quizActivity, Activity mapActivity) {
		super(quizActivity.getBindingAnnotation());
		this.quizActivity = Preconditions.checkNotNull(quizActivity);
		this.mapActivity = Preconditions.checkNotNull(mapActivity);
	}

	@Override
	protected void configurePrivate() {
		requireBinding(EventBusService.class);
		requireBinding(Key.get(Agent.class, UserAgent.class));

		// The view's unannotated Activity parameter resolves to the quiz activity, which is the
		// activity named in the quiz requests it publishes.
		bind(Activity.class).toInstance(quizActivity);
		bind(CausalMapQuizActivityView.class).to(Key.get(CausalMapQuizActivityView.class, quizActivity.getBindingAnnotation()));

		// The map activity's CausalMap reaches the view as its expert map, and the reader service
		// gives it the user's map.
		bind(CausalMap.class).to(Key.get(CausalMap.class, mapActivity.getBindingAnnotation()));
		bind(CausalMapReaderService.class).to(Key.get(CausalMapReaderService.class, mapActivity.getBindingAnnotation()));

		// One instance per module is needed because the view caches its root panel, so every
		// lookup of the view must share that panel.
		bind(CausalMapQuizButtonView.class).in(Singleton.class);
		exposeAndBind(local(CausalMapQuizButtonView.class))
			.to(CausalMapQuizButtonView.class);
	}

	@Override
	protected void configurePublic() {
		install(new CausalMapQuizActivityModule(quizActivity));

		MapBinder<Activity, SwingView> activityViews = MapBinder.newMapBinder(binder(), Activity.class, SwingView.class);
		// MapBinder collects entries from every module into one Activity-to-view map; by default
		// it fails injector creation if two modules add the same activity key.
		activityViews.addBinding(quizActivity).to(local(CausalMapQuizButtonView.class));
	}
}
