/*
 * Sets up the first unit's pretest condition. A singleton Unit1PretestMentorAgentService is bound
 * behind a local key and added to the AgentService set. PrefsController is bound to
 * AppPreferencesController and exposed, and the class publishes a key string for the condition.
 */
package org.belritia.apps.bettysbrain.conditions.preposttests;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.preposttest.Unit1PretestMentorAgentService;
import org.belritia.apps.bettysbrain.controllers.AppPreferencesController;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.PrefsController;
import org.belritia.caile.agentkit.AgentService;

public class Unit1PretestConditionModule extends AbstractPluginModule {
    /**
     * Public constant for naming this condition elsewhere; it is not used inside this module.
     */
    public final static String UNIT1_PRETEST_KEY = "unit1-pretest-key";

    public Unit1PretestConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(Unit1PretestMentorAgentService.class).in(Singleton.class);
        bind(local(Unit1PretestMentorAgentService.class)).to(Unit1PretestMentorAgentService.class);
        // This binding is unscoped, so each injection gets a fresh controller unless
        // AppPreferencesController declares its own scope.
        bind(PrefsController.class).to(AppPreferencesController.class);

        expose(local(Unit1PretestMentorAgentService.class));
        expose(PrefsController.class);
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(Unit1PretestMentorAgentService.class));
    }
}
