/*
 * Supplies the Guice-bound string named lesson-name as "pond ecosystems and ecocolumns", replacing
 * the lesson name that the shared base module declares.
 */
package org.belritia.apps.bettysbrain.content.ecocolumn;

import com.google.inject.Provides;
import com.google.inject.name.Named;

import org.belritia.apps.bettysbrain.AbstractContentModule;

public class EcocolumnContentModule extends AbstractContentModule {
	@Override
	@Provides @Named("lesson-name")
	public String getLessonName() {
		return "pond ecosystems and ecocolumns";
	}
}
