/*
 * Guice plugin module that wires a SkillSubmitController for one activity under a given
 * annotation. The private part requires an event bus and a user agent from elsewhere, binds the
 * activity and makes the controller a singleton. The public part installs the skill diary activity
 * module for the same activity and adds the controller to the set of controllers.
 */
package org.belritia.apps.simself.skilldiary;

import com.google.common.base.Preconditions;
import com.google.inject.Key;
import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.survey.SkillDiaryActivityModule;
import org.belritia.caile.services.EventBusService;

public class SkillSubmitModule extends AbstractPluginModule {
    private final Activity activity;

    public SkillSubmitModule(Activity activity, Annotation annotation) {
        // Null activity or annotation fails here, when the module is built, not later during
        // injection.
        super(Preconditions.checkNotNull(annotation));
        this.activity = Preconditions.checkNotNull(activity);
    }

    @Override
    protected void configurePrivate() {
        requireBinding(EventBusService.class);
        requireBinding(Key.get(Agent.class, UserAgent.class));

        // Supplies the Activity parameter of the controller's constructor.
        bind(Activity.class).toInstance(activity);

        bind(SkillSubmitController.class).in(Singleton.class);
        exposeAndBind(local(SkillSubmitController.class)).to(SkillSubmitController.class);
    }

    @Override
    protected void configurePublic() {
        install(new SkillDiaryActivityModule(activity, moduleAnnotation));

        // Adds the controller to the Controller set binding under this module's key.
        this.addSetBinding(Controller.class).to(local(SkillSubmitController.class));
    }
}
