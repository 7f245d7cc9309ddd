/*
 * Guice module for a unit: it installs Unit2PosttestConditionModule, passing a
 * Names.named("mentor_agent_service") annotation, and then installs the practice content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.preposttests.Unit2PosttestConditionModule;
import org.belritia.apps.bettysbrain.content.practice.PracticeContentModule;

public class Unit2PosttestUnitModule extends AbstractModule {

    @Override
    protected void configure() {


        install(new Unit2PosttestConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new PracticeContentModule());
    }
}
