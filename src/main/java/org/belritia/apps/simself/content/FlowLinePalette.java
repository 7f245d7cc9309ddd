/*
 * Builds a Palette from a resource library, a list of activities and a fixed set of self-regulated
 * learning prompts, and exposes it under a caller-chosen annotation type. configure points the
 * plain ResourceLibrary key at the library bound under the given annotation, so getPalette can ask
 * for it without one. The annotated Palette key is linked to the plain Palette that getPalette
 * provides, and only the annotated key leaves this private module. getPalette also needs a plain
 * Map<String, String> of page descriptions bound elsewhere. The provider has no scope, so each
 * injection builds a new Palette.
 */
package org.belritia.apps.simself.content;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belritia.caile.Activity;
import org.belritia.caile.modules.flowline.views.models.Palette;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.Section;

/**
 * This module injects a {@link Palette} that lists
 * resources to read, activities to complete, and self-regulated
 * learning tasks to perform
 */
public class FlowLinePalette<A extends Annotation> extends PrivateModule {
	private final Class<A> annotationClass;
	/**
	 * Not null-checked here; it becomes the annotation of the ResourceLibrary key in configure.
	 */
	private final Annotation resources;
	private final ImmutableList<Activity> activities;
	private final ImmutableSet<Activity> readingActivities;

	public FlowLinePalette(
			Class<A> annotationClass,
			Annotation resourceAnno,
			List<Activity> activities,
			Set<Activity> readingActivities) {
		this.annotationClass = Preconditions.checkNotNull(annotationClass);
		this.resources = resourceAnno;
		// Copied so later changes to the caller's collections do not alter the palette; the Guava
		// immutable copies reject null elements.
		this.activities = ImmutableList.copyOf(activities);
		// Used only for membership tests; the palette's order comes from the activities list.
		this.readingActivities = ImmutableSet.copyOf(readingActivities);
	}

	@Override
	protected void configure() {
		TypeLiteral<Palette> type = TypeLiteral.get(Palette.class);
		// Links the annotated key to the plain Palette, which the @Provides method below supplies.
		bind(type).annotatedWith(annotationClass).to(type);
		expose(type).annotatedWith(annotationClass);

		// The resources field is an annotation, not the library; the library bound under it
		// becomes the getPalette parameter.
		bind(ResourceLibrary.class).to(Key.get(ResourceLibrary.class, resources));
	}

	@Provides
	public Palette getPalette(ResourceLibrary resources, Map<String, String> pageDescriptions) {
		// The section loop uses subList(0, size-1): with 4 sections only the first 3 are listed,
		// with one section none are, and an empty section list makes subList throw
		// IndexOutOfBoundsException.
		Palette palette = new Palette();

		// every section except the last one
		for (Section section : resources.getSections().subList(0, resources.getSections().size()-1)) {
			// Sections carry no description; each page's description is looked up by page id and
			// is null when the map holds no entry for that id.
			palette.addContentSection(section.getId(), section.getTitle(), null);

			for (Page page : section.getPages()) {
				palette.addContentPage(page.getId(), page.getTitle(), pageDescriptions.get(page.getId()));
			}
		}

		// Activities keep their list order, and each one goes into the reading group or the
		// regular group by membership in readingActivities.
		for (Activity activity : activities) {
			if (readingActivities.contains(activity)) {
				palette.addReadingActivity(activity);
			} else {
				palette.addActivity(activity);
			}
		}

		// The prompts are added last and change the palette in place, so the returned value is not
		// needed here.
		addSrlToPalette(palette);

		return palette;
	}


	/**
	 * Static and public, so other palettes can get the same eleven prompts; the texts are HTML
	 * with <br /> line breaks, a markup Swing text components render.
	 */
	public static Palette addSrlToPalette(Palette palette) {
		palette.addSrl(
				"Set a Goal",
				"<html>What am I supposed to learn today? A goal is something you want to achieve today.<br />" 
				+"Reaching your goal may take many steps."
				+"\"First I want to learn about..., then...\" "
				+"You can set a goal in the Planner activity.</html>"
				)
		.addSrl(
				"Make a Plan",
				"<html>How do I achieve my goals? By making a plan. A good plan breaks a goal into smaller<br />"
				+"steps that you can work on one by one. You can make a plan in the Planner activity.</html>"
				)
		.addSrl(
				"Think Back",
				"<html>What do I already know about this topic? Before you start reading, think back to what<br />"
				+ "you already know about the topic. You can share what you already know with Mr. Davis<br />"
				+ "by talking to him.</html>"
				)
		.addSrl(
				"Evaluate the Material",
				"<html>Does this text or picture help me reach my goal? You can tell Mr. Davis if<br />"
						+"you think the science book page you are reading is helpful by talking to him.</html>"
				)
				.addSrl(
				"Check Your Learning",
				"<html>Can I explain what I just read? It is a good idea to check if you are learning<br />"
				+"the information you read. You can tell Mr. Davis about how much you think<br />"
				+"you learned by talking to him.</html>"
				)
				.addSrl(
				"Skim Material You Know",
				"<html>Do I already know this? If you do, then quickly skim the page to make sure<br />"
				+"that you know it all. You can tell Mr. Davis if you do or do not know something you<br />"
				+"are reading about by talking to him.</html>"
				)
				.addSrl(
				"Check Your Progress",
				"<html>Am I making progress toward reaching my goal? How close am I to solving the<br />"
				+"problem? You can tell Mr. Davis about your progress by talking to him.</html>"
				)
				.addSrl(
				"Check Pictures When Reading",
				"<html>How does the text explain the pictures? How do the pictures relate to<br />"
				+"the text? Using both the pictures and text helps you understand the<br />"
				+"material better. You can tell Mr. Davis about the text and pictures you<br />"
				+"think about by talking to him.</html>"
				)
				.addSrl(
				"Make a Summary",
				"<html>When you are learning about something, you can test whether or not you really understand it by making a summary of what you have<br />"
				+"learned. A summary is a short paragraph that explains what you have learned. You can make a summary by talking to Mr. Davis.</html>"
				)
				.addSrl(
				"Take Notes", 
				"<html>When you are learning about something, it is important to take notes about what you are learning. A good note is short, and it<br />"
				+"explains the most important parts of what you are learning about. You can take a note in the Notes tab.</html>"
				)
				.addSrl(
				"Check Your Plans and Strategies",
				"<html>Is my plan working? If not, you may have to change your strategy for learning.</html>"
				);
		
		// The same instance that was passed in is returned, so callers can chain on it.
		return palette;
	}
}
