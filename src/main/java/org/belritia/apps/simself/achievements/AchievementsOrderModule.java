/*
 * Builds the AllAchievements and MiniAchievements singletons from the set of achievement
 * controllers. They are exposed only under the given annotation, so several achievement modules
 * can coexist in one injector.
 */
package org.belritia.apps.simself.achievements;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Set;

import javax.inject.Singleton;

import org.belritia.caile.modules.achievements.controllers.AbstractAchievementController;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.models.AllAchievements;
import org.belritia.caile.modules.achievements.models.MiniAchievements;

public class AchievementsOrderModule extends PrivateModule {

  private final Annotation annotationClass;
  
  public AchievementsOrderModule(Annotation annotationClass) {
    this.annotationClass = Preconditions.checkNotNull(annotationClass);
  }
  
  @Override
  protected void configure() {
    bind(AllAchievements.class).annotatedWith(annotationClass).to(AllAchievements.class);
    expose(AllAchievements.class).annotatedWith(annotationClass);
    
    bind(MiniAchievements.class).annotatedWith(annotationClass).to(MiniAchievements.class);
    expose(MiniAchievements.class).annotatedWith(annotationClass);
  }
  
  @Provides @Singleton
  private AllAchievements getAll(Set<AbstractAchievementController> cons) {
    AllAchievements all = new AllAchievements();
    // Multibinder sets iterate in binding order, so reversing it puts the controllers bound last,
    // those of the last section, first.
    for (AbstractAchievementController con : ImmutableList.copyOf(cons).reverse()) {
      all.add(con.getAchievement());
    }
    return all;
  }
  
  @Provides @Singleton
  private MiniAchievements getMini(AllAchievements all) {
    MiniAchievements mini = new MiniAchievements();
    // Only the list under the first key of the order multimap goes into the mini view. An empty
    // map makes Iterables.get throw IndexOutOfBoundsException, and an empty list fails checkState
    // with IllegalStateException.
    List<AchievementData> list = Iterables.get(Multimaps.asMap(all.getOrder()).entrySet(), 0).getValue();
    Preconditions.checkState(!list.isEmpty());
    mini.addAll(list);
    return mini;
  }
}
