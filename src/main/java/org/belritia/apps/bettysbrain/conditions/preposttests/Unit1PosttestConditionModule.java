/*
 * Registers the first unit's posttest mentor: Unit1PosttestMentorAgentService is bound as a
 * singleton behind an exposed local key that configurePublic adds to the AgentService set. The
 * class also publishes a key string for this condition.
 */
package org.belritia.apps.bettysbrain.conditions.preposttests;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.preposttest.Unit1PosttestMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class Unit1PosttestConditionModule extends AbstractPluginModule {
    /**
     * Public so other code can name this condition; nothing in this module reads it.
     */
    public final static String UNIT1_POSTTEST_KEY = "unit1-posttest-key";

    public Unit1PosttestConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(Unit1PosttestMentorAgentService.class).in(Singleton.class);
        bind(local(Unit1PosttestMentorAgentService.class)).to(Unit1PosttestMentorAgentService.class);

        expose(local(Unit1PosttestMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        // The set entry goes through the exposed local key, so it is the singleton bound in
        // configurePrivate.
        addSetBinding(AgentService.class).to(local(Unit1PosttestMentorAgentService.class));
    }
}
