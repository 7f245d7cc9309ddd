/*
 * Guice module for a unit that installs the control condition module with a
 * Names.named("mentor_agent_service") annotation, followed by the practice content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.control.ControlConditionModule;
import org.belritia.apps.bettysbrain.content.practice.PracticeContentModule;

public class ControlPracticeUnitModule extends AbstractModule {

    @Override
    protected void configure() {

        install(new ControlConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new PracticeContentModule());
    }
}
