/*
 * Supplies a one-section survey under the given annotation type, wired like MySkillsQuestions: the
 * annotated key links to the plain @Singleton Survey, and only the annotated key is exposed.
 */
package org.belritia.apps.simself.content;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.lang.annotation.Annotation;
import java.util.List;

import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;

/**
 * This module provides a {@link Survey} with sections of questions
 */
public class ShortSkillsQuestions extends PrivateModule {
	private final Class<? extends Annotation> annotationClass;

	public ShortSkillsQuestions(Class<? extends Annotation> annotationClass) {
		// Unlike MySkillsQuestions, this value is not checked for null here.
		this.annotationClass = annotationClass;
	}

	@Override
	protected void configure() {
		bind(Survey.class).annotatedWith(annotationClass).to(Survey.class);
		expose(Survey.class).annotatedWith(annotationClass);
	}

	@Provides
	@Singleton
	public Survey getSurvey() {

		List<Section> sections = Lists.newArrayList();
		
		// The two questions use the two-argument Question constructor, so they carry a code and a
		// label but no question text.
		sections.add(new Section("#1", "1. Metacognitive Processes: How good am I at ______?", ImmutableList.of(
				new Question("q1", "Planning"), 
				new Question("q2", "Goal Setting")
			)));
		
		return new Survey(sections);
	}
}
