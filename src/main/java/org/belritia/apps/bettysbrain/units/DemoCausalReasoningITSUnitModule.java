/*
 * Guice module for a unit that installs DemoCausalReasoningITSConditionModule, passing a
 * Names.named("mentor_agent_service") annotation, and then the practice content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.demos.DemoCausalReasoningITSConditionModule;
import org.belritia.apps.bettysbrain.content.practice.PracticeContentModule;

public class DemoCausalReasoningITSUnitModule extends AbstractModule {

    @Override
    protected void configure() {


        install(new DemoCausalReasoningITSConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new PracticeContentModule());
    }
}
