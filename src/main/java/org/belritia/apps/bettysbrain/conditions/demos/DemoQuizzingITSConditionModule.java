/*
 * Registers the quiz demo mentor as an AgentService. DemoQuizITSMentorAgentService is bound as a
 * singleton behind an exposed local key, and configurePublic contributes that key to the shared
 * set of agent services.
 */
package org.belritia.apps.bettysbrain.conditions.demos;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.demos.DemoQuizITSMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class DemoQuizzingITSConditionModule extends AbstractPluginModule {

    public DemoQuizzingITSConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        // With singleton scope, direct injection of the service and its entry in the AgentService
        // set share one instance.
        bind(DemoQuizITSMentorAgentService.class).in(Singleton.class);
        bind(local(DemoQuizITSMentorAgentService.class)).to(DemoQuizITSMentorAgentService.class);
        expose(local(DemoQuizITSMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(DemoQuizITSMentorAgentService.class));
    }
}
