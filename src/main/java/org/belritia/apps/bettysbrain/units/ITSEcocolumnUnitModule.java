/*
 * Guice module for a unit that installs ITSConditionModule, given a
 * Names.named("mentor_agent_service") annotation, followed by the ecocolumn content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.its.ITSConditionModule;
import org.belritia.apps.bettysbrain.content.ecocolumn.EcocolumnContentModule;

public class ITSEcocolumnUnitModule extends AbstractModule {

    @Override
    protected void configure() {

        install(new ITSConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new EcocolumnContentModule());
    }
}
