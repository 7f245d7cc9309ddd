/*
 * Registers the second unit's pretest mentor: a singleton Unit2PretestMentorAgentService is
 * reachable through an exposed local key that configurePublic adds to the AgentService set. A
 * public key string identifies the condition.
 */
package org.belritia.apps.bettysbrain.conditions.preposttests;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.preposttest.Unit2PretestMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class Unit2PretestConditionModule extends AbstractPluginModule {
    /**
     * Declared for use by other code; this module never reads it.
     */
    public final static String UNIT2_PRETEST_KEY = "unit2-pretest-key";

    public Unit2PretestConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(Unit2PretestMentorAgentService.class).in(Singleton.class);
        // Linking the local key to the class keeps it on the singleton bound on the line above.
        bind(local(Unit2PretestMentorAgentService.class)).to(Unit2PretestMentorAgentService.class);

        expose(local(Unit2PretestMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(Unit2PretestMentorAgentService.class));
    }
}
