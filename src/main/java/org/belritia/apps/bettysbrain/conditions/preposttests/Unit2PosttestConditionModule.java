/*
 * Registers the second unit's posttest mentor. Unit2PosttestMentorAgentService is bound once as a
 * singleton behind an exposed local key, that key joins the AgentService set, and a public key
 * string names the condition.
 */
package org.belritia.apps.bettysbrain.conditions.preposttests;

import com.google.inject.Singleton;

import java.lang.annotation.Annotation;

import org.belritia.apps.bettysbrain.agents.mentors.preposttest.Unit2PosttestMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;

public class Unit2PosttestConditionModule extends AbstractPluginModule {
    /**
     * Only declared here; other code can use it to refer to this condition.
     */
    public final static String UNIT2_POSTTEST_KEY = "unit2-posttest-key";

    public Unit2PosttestConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        // Singleton scope keeps direct injection and the set entry on one shared instance.
        bind(Unit2PosttestMentorAgentService.class).in(Singleton.class);
        bind(local(Unit2PosttestMentorAgentService.class)).to(Unit2PosttestMentorAgentService.class);

        expose(local(Unit2PosttestMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(Unit2PosttestMentorAgentService.class));
    }
}
