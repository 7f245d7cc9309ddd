/*
 * Supplies the Guice-bound string named lesson-name as "an example ecosystem", replacing the
 * lesson name that the shared content module base declares.
 */
package org.belritia.apps.bettysbrain.content.practice;

import com.google.inject.Provides;
import com.google.inject.name.Named;

import org.belritia.apps.bettysbrain.AbstractContentModule;

public class PracticeContentModule extends AbstractContentModule {
	@Override
	@Provides @Named("lesson-name")
	public String getLessonName() {
		return "an example ecosystem";
	}
}
