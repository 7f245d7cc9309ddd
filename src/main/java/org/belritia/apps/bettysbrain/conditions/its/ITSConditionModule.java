/*
 * Registers the ITS mentor. One singleton ITSMentorAgentService is bound behind an exposed local
 * key, and configurePublic adds that key to the AgentService set so the mentor joins the agent
 * services.
 */
package org.belritia.apps.bettysbrain.conditions.its;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.its.ITSMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class ITSConditionModule extends AbstractPluginModule {

    public ITSConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(ITSMentorAgentService.class).in(Singleton.class);
        // Linking through the class keeps the local key on the singleton instance.
        bind(local(ITSMentorAgentService.class)).to(ITSMentorAgentService.class);
        expose(local(ITSMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(ITSMentorAgentService.class));
    }

}
