/*
 * Guice module for a unit: it installs the skill training condition module with a
 * Names.named("mentor_agent_service") annotation, followed by the ecocolumn content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.skill.SkillTrainingConditionModule;
import org.belritia.apps.bettysbrain.content.ecocolumn.EcocolumnContentModule;

public class SkillTrainingEcocolumnUnitModule extends AbstractModule {

    @Override
    protected void configure() {

        install(new SkillTrainingConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new EcocolumnContentModule());
    }
}
