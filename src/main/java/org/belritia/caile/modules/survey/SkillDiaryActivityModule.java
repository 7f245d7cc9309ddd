/*
 * Registers a skill diary controller and its Swing view for one activity inside a private Guice
 * environment, then contributes them to the shared application. The private part binds the
 * controller, view and activity and exposes each under a local key. The public part uses those
 * local keys to add the controller to the Controller set and to map this activity to its
 * SwingView.
 */
package org.belritia.caile.modules.survey;

import com.google.common.base.Preconditions;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import java.lang.annotation.Annotation;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.survey.controllers.SkillDiaryController;
import org.belritia.caile.modules.survey.models.Survey;
import org.belritia.caile.modules.survey.views.SkillDiaryView;
import org.belritia.caile.modules.survey.views.SwingSkillDiaryView;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;

/**
 * Guice module for a skill diary activity. This module is parameterized by the activity, because we need to
 * know the activity which the diary belongs in order to properly fire events with the correct activity context.
 */
public class SkillDiaryActivityModule extends AbstractPluginModule {
    /**
     * Used both as the Activity instance injected into the controller and as this module's key in
     * the activity-to-view map.
     */
    private final Activity activity;

    /**
     * Both arguments are rejected when null; the annotation goes to the base module.
     */
    public SkillDiaryActivityModule(Activity activity, Annotation annotation) {
        super(Preconditions.checkNotNull(annotation));

        this.activity = Preconditions.checkNotNull(activity);
    }

    @Override
    protected void configurePrivate() {
        requireBinding(EventBusService.class);
        requireBinding(PersistenceService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));
        // The survey itself must be bound elsewhere under the local key; the plain Survey binding
        // below lets the controller inject it without an annotation.
        Key<Survey> surveyKey = local(Survey.class);
        requireBinding(surveyKey);

        // As a convenience, bind the survey class to the local survey key.
        bind(Survey.class).to(surveyKey);

        bind(Activity.class).toInstance(activity);
        // Singleton scope makes the Delegate binding and the exposed local key resolve to the same
        // controller instance, and likewise for the view.
        bind(SkillDiaryController.class).in(Singleton.class);
        bind(SkillDiaryView.Delegate.class).to(SkillDiaryController.class);
        bind(SwingSkillDiaryView.class).in(Singleton.class);
        bind(SkillDiaryView.class).to(SwingSkillDiaryView.class);

        exposeAndBind(local(SkillDiaryController.class)).to(SkillDiaryController.class);
        exposeAndBind(local(SwingSkillDiaryView.class)).to(SwingSkillDiaryView.class);
        exposeAndBind(local(Activity.class)).to(Activity.class);
    }

    @Override
    protected void configurePublic() {
        addSetBinding(Controller.class).to(local(SkillDiaryController.class));

        MapBinder<Activity, SwingView> activityViews = MapBinder.newMapBinder(
            binder(), Activity.class, SwingView.class);
        // Keyed by this module's activity, so each diary module adds its own map entry; Guice's
        // MapBinder rejects two entries with equal keys unless duplicates are permitted.
        activityViews.addBinding(this.activity).to(local(SwingSkillDiaryView.class));
    }
}
