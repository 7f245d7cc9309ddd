/*
 * Plugs the control condition's mentor into injection: one singleton ControlMentorAgentService is
 * bound privately, reachable through an exposed local key, and that key is then added to the
 * AgentService set binding.
 */
package org.belritia.apps.bettysbrain.conditions.control;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.control.ControlMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class ControlConditionModule extends AbstractPluginModule {

    public ControlConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(ControlMentorAgentService.class).in(Singleton.class);
        // Linking the local key to the class makes it resolve to the same singleton instance, not
        // a second copy of the service.
        bind(local(ControlMentorAgentService.class)).to(ControlMentorAgentService.class);
        expose(local(ControlMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(ControlMentorAgentService.class));
    }
}
