/*
 * Guice module for a unit that installs the intro practice condition module, given a
 * Names.named("mentor_agent_service") annotation, and then the practice content module.
 */
package org.belritia.apps.bettysbrain.units;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import org.belritia.apps.bettysbrain.conditions.intropractice.IntroPracticeConditionModule;
import org.belritia.apps.bettysbrain.content.practice.PracticeContentModule;

public class IntroPracticeUnitModule extends AbstractModule {

    @Override
    protected void configure() {


        install(new IntroPracticeConditionModule(
                Names.named("mentor_agent_service")
        ));

        // Content
        install(new PracticeContentModule());
    }
}
