/*
 * Builds a flow-line Palette from a resource library's sections and pages, the page descriptions
 * and a list of activities, and exposes it under an annotation type. The library comes from the
 * enclosing injector under the resources annotation and is rebound to a plain key inside this
 * module, so getPalette can ask for an unannotated ResourceLibrary. The descriptions are the
 * unannotated Map<String, String> available from the enclosing injector.
 */
package org.belritia.apps.simself.content.training;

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

import org.belritia.apps.simself.content.FlowLinePalette;
import org.belritia.caile.Activity;
import org.belritia.caile.modules.flowline.views.models.Palette;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.Section;

public class TrainingFlowLinePalette<A extends Annotation> extends PrivateModule {
  private final Class<A> annotationClass;
  private final Annotation resources;
  private final ImmutableList<Activity> activities;
  private final ImmutableSet<Activity> readingActivities;

  public TrainingFlowLinePalette(Class<A> annotationClass,
      Annotation resources, List<Activity> activities, Set<Activity> readingActivities) {
    // Only the annotation class is null-checked. Copying into immutable collections means later
    // changes to the caller's list or set have no effect here.
    this.annotationClass = Preconditions.checkNotNull(annotationClass);
    this.resources = resources;
    this.activities = ImmutableList.copyOf(activities);
    this.readingActivities = ImmutableSet.copyOf(readingActivities);
  }

  @Override protected void configure() {
    TypeLiteral<Palette> type = TypeLiteral.get(Palette.class);
    // The palette is keyed by annotation type rather than by annotation instance.
    bind(type).annotatedWith(annotationClass).to(type);
    expose(type).annotatedWith(annotationClass);
    // Forwards the private plain key to the annotated library, so the library itself must be bound
    // elsewhere under the resources annotation.
    bind(ResourceLibrary.class).to(Key.get(ResourceLibrary.class, resources));
  }

  /**
   * The method is not singleton-scoped, so each injection builds a fresh Palette.
   */
  @Provides
  public Palette getPalette(ResourceLibrary resources, Map<String, String> pageDescriptions) {
    Palette palette = new Palette();
    for (Section section : resources.getSections()) {
      // Sections get a null description. Each page's description is looked up by its id and is
      // null when the map has no entry for it.
      palette.addContentSection(section.getId(), section.getTitle(), null);
      for (Page page : section.getPages()) {
        palette.addContentPage(page.getId(), page.getTitle(), pageDescriptions.get(page.getId()));
      }
    }

    // Activities are added in list order, and membership in readingActivities picks the method.
    // For example, activities [a, b] with readingActivities {b} adds a as a normal activity and b
    // as a reading activity. Set members missing from the list are never added.
    for (Activity activity : activities) {
      if (readingActivities.contains(activity)) {
        palette.addReadingActivity(activity);
      } else {
        palette.addActivity(activity);
      }
    }
    
    FlowLinePalette.addSrlToPalette(palette);
    return palette;
  }
}
