/*
 * Guice module for a unit that pairs the control condition module, given the
 * Names.named("mentor_agent_service") annotation, with the ecocolumn content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.control.ControlConditionModule;
import org.belritia.apps.bettysbrain.content.ecocolumn.EcocolumnContentModule;

public class ControlEcocolumnUnitModule extends AbstractModule {

    @Override
    protected void configure() {

        install(new ControlConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new EcocolumnContentModule());
    }
}
