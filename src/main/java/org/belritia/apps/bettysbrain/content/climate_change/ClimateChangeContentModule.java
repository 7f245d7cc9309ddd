/*
 * Supplies the Guice-bound string named lesson-name as "climate change", replacing the lesson name
 * that the shared content module base declares.
 */
package org.belritia.apps.bettysbrain.content.climate_change;

import com.google.inject.Provides;
import com.google.inject.name.Named;

import org.belritia.apps.bettysbrain.AbstractContentModule;

public class ClimateChangeContentModule extends AbstractContentModule {
	@Override
	@Provides @Named("lesson-name")
	public String getLessonName() {
		return "climate change";
	}
}
