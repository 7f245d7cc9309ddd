/*
 * Supplies the Guice-bound string named lesson-name as "thermoregulation in cold temperatures",
 * replacing the lesson name that the shared content module base declares.
 */
package org.belritia.apps.bettysbrain.content.thermoregulation;

import com.google.inject.Provides;
import com.google.inject.name.Named;

import org.belritia.apps.bettysbrain.AbstractContentModule;

public class ThermoregulationContentModule extends AbstractContentModule {
	@Override
	@Provides @Named("lesson-name")
	public String getLessonName() {
		return "thermoregulation in cold temperatures";
	}
}
