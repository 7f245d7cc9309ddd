/*
 * Guice module for a unit: it installs DemoQuizzingITSConditionModule with a
 * Names.named("mentor_agent_service") annotation, and then installs the practice content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.demos.DemoQuizzingITSConditionModule;
import org.belritia.apps.bettysbrain.content.practice.PracticeContentModule;

public class DemoQuizzingITSUnitModule extends AbstractModule {

    @Override
    protected void configure() {


        install(new DemoQuizzingITSConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new PracticeContentModule());
    }
}
