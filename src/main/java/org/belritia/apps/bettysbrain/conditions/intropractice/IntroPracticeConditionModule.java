/*
 * Sets up the intro practice condition. A singleton PracticeMentorAgentService is bound behind a
 * local key and added to the AgentService set. The module also binds PrefsController to
 * AppPreferencesController and exposes it, so code outside this module can inject preferences.
 */
package org.belritia.apps.bettysbrain.conditions.intropractice;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.practice.PracticeMentorAgentService;
import org.belritia.apps.bettysbrain.controllers.AppPreferencesController;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.PrefsController;
import org.belritia.caile.agentkit.AgentService;

public class IntroPracticeConditionModule extends AbstractPluginModule {

    public IntroPracticeConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(PracticeMentorAgentService.class).in(Singleton.class);
        bind(local(PracticeMentorAgentService.class)).to(PracticeMentorAgentService.class);
        // No scope is given here, so each injection gets a new AppPreferencesController unless
        // that class declares a scope itself.
        bind(PrefsController.class).to(AppPreferencesController.class);

        expose(local(PracticeMentorAgentService.class));
        expose(PrefsController.class);
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(PracticeMentorAgentService.class));
    }
}
