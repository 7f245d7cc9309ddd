/*
 * Supplies one survey of four question sections and exposes it only under the annotation type
 * given to the constructor. The plain Survey key is filled by the @Singleton provider, and the
 * annotated key is linked to it, so every injection of the annotated key within one module
 * instance shares that single survey. In list order the section titles are numbered 1, 3, 2 and 4,
 * so their order in the list and the numbers shown in the titles differ. The question codes q1 to
 * q7 appear in both the Feelings and Motivation sections.
 */
package org.belritia.apps.simself.content;

import com.google.common.base.Preconditions;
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
public class MySkillsQuestions extends PrivateModule {
	/**
	 * Checked for null in the constructor; it is the annotation that the exposed Survey key
	 * carries.
	 */
	private final Class<? extends Annotation> annotationClass;

	public MySkillsQuestions(Class<? extends Annotation> annotationClass) {
		this.annotationClass = Preconditions.checkNotNull(annotationClass);
	}

	@Override
	protected void configure() {
		// Links the annotated key to the plain Survey, which getSurvey provides.
		bind(Survey.class).annotatedWith(annotationClass).to(Survey.class);
		// Only the annotated key is visible outside this private module; the plain Survey binding
		// stays inside it.
		expose(Survey.class).annotatedWith(annotationClass);
	}

	@Provides
	@Singleton
	public Survey getSurvey() {

		// A mutable list that is handed whole to the Survey constructor at the end, in the order
		// the sections are added.
		List<Section> sections = Lists.newArrayList();
		// Each Section takes a short name, a display title and an immutable list of questions;
		// each question here has three arguments: a code such as COIS or PKA, a short label and
		// the question text.
		sections.add(new Section("Learning Strategies", "1. My Strategies for Learning", ImmutableList.of(
				new Question("COIS", "Checking Pictures When Reading", 
						"Have I done a good job of using the reading and the pictures together?"),
				new Question("PKA", "Thinking Back", 
						"Have I done a good job stopping to think about what I already know about the things I am reading?"),
				new Question("Rereading", "Re-Reading", "Have I made sure to read something again when I don't understand it?"), 
				new Question("Summarizing", "Making Summaries", 
						"Have I done a good job remembering to make summaries about what I just learned?"),
				new Question("Taking Notes", "Taking Notes", 
						"Have I done a good job of taking short notes that explain the most important parts of what I am reading?")
				)));
		// Second in the list, although its title is numbered 3.
		sections.add(new Section("Control of Learning", "3. Taking Control of my Learning", ImmutableList.of(
				new Question("CE", "Evaluating the Material", "Have I been making sure to only read things that are important for my goal?"),
				new Question("FOK", "Skimming Material You Know", 
						"Have I remembered to think about if I know the things I am reading about? Have I done a good job skimming the pages that I already know?"),
				new Question("JOL", "Checking Your Learning", 
						"Have I done a good job of asking myself \"Can I explain what I just read?\""),
				new Question("MPTG", "Checking Your Progress", 
						"Have I done a good job making sure that I am still getting closer to reaching my goal?"),
				new Question("Goals", "Setting Goals and Planning", 
						"Have I done a good job of setting goals for myself? Have I made step-by-step plans that explain how I will reach my goal?"),
				new Question("Reflection", "Checking Your Plans and Strategies", "Have I done a good job thinking about if my learning strategies are working?")
				)));
		// Third in the list with title number 2; its codes q1 to q7 are also used by the
		// Motivation section below.
		sections.add(new Section("Feelings", "2. My Feelings", ImmutableList.of(
					new Question("q1", "Anxious", "Am I nervous or worried about something?"), 
					new Question("q2", "Bored", "Am I having a hard time staying interested in my learning?"), 
					new Question("q3", "Confused", "Am I having a hard time understanding the things I am reading?"), 
					new Question("q4", "Curious", "Do I want to learn more about the things I am reading?"), 
					new Question("q5", "Pleased", "Am I enjoying myself right now?"), 
					new Question("q6", "Frustrated", "Am I feeling annoyed and upset right now?"),
					new Question("q7", "Neutral", "Am I not feeling any strong feelings right now?")
				
				)));
		// Reuses the codes q1 to q7 and adds q8.
		sections.add(new Section("Motivation", "4. Motivation", ImmutableList.of(
				new Question("q1", "Taking Responsibility", "Do I think that my ability to learn depends on my attitude?"), 
				new Question("q2", "Making an Effort", "Am I putting in a lot of effort right now?"),
				new Question("q3", "My Interest", "Am I interested in the things I am learning about?"),
				new Question("q4", "Motivated to Learn", "Am I working hard at this task because I want to learn?"),
				new Question("q5", "Motivated for a Grade", "Am I working hard at this task because I want a good grade?"),
				new Question("q6", "Believing in Myself", "Do I believe that I can finish the SimSelf task?"),
				new Question("q7", "I think SimSelf is difficult", "Do I think the SimSelf task is hard?"),
				new Question("q8", "I think SimSelf is helpful", "Do I think that the working on SimSelf helps me?")

				)));
		// Built once per module instance because of @Singleton; later injections get this same
		// survey.
		return new Survey(sections);
	}
}
