/*
 * Registers the causal reasoning demo mentor with injection.
 * DemoCausalReasoningITSMentorAgentService is bound once as a singleton in the private
 * configuration and made reachable through a local key that is exposed. The public configuration
 * then adds that key to the AgentService set.
 */
package org.belritia.apps.bettysbrain.conditions.demos;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.demos.DemoCausalReasoningITSMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class DemoCausalReasoningITSConditionModule extends AbstractPluginModule {

    public DemoCausalReasoningITSConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(DemoCausalReasoningITSMentorAgentService.class).in(Singleton.class);
        bind(local(DemoCausalReasoningITSMentorAgentService.class)).to(DemoCausalReasoningITSMentorAgentService.class);
        expose(local(DemoCausalReasoningITSMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        // This set entry goes through the local key exposed in configurePrivate, so it yields the
        // same singleton bound there.
        addSetBinding(AgentService.class).to(local(DemoCausalReasoningITSMentorAgentService.class));
    }
}
