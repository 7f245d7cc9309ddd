/*
 * Registers the reading demo mentor for injection. DemoReadingITSMentorAgentService is held as one
 * singleton behind a local key, the key is exposed from the private side, and the public side adds
 * it to the AgentService set.
 */
package org.belritia.apps.bettysbrain.conditions.demos;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.demos.DemoReadingITSMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class DemoReadingITSConditionModule extends AbstractPluginModule {

    public DemoReadingITSConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(DemoReadingITSMentorAgentService.class).in(Singleton.class);
        // The local key is linked to the class rather than given its own scope, so it resolves to
        // the singleton above.
        bind(local(DemoReadingITSMentorAgentService.class)).to(DemoReadingITSMentorAgentService.class);
        expose(local(DemoReadingITSMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(DemoReadingITSMentorAgentService.class));
    }
}
