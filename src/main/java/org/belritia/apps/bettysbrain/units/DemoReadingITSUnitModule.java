/*
 * Guice module for a unit: it installs DemoReadingITSConditionModule with a
 * Names.named("mentor_agent_service") annotation, and then installs the practice content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.demos.DemoReadingITSConditionModule;
import org.belritia.apps.bettysbrain.content.practice.PracticeContentModule;

public class DemoReadingITSUnitModule extends AbstractModule {

    @Override
    protected void configure() {


        install(new DemoReadingITSConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new PracticeContentModule());
    }
}
