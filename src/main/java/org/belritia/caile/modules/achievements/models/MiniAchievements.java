package org.belritia.caile.modules.achievements.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Holds a mutable, ordered list of achievements for the compact view. getOrder returns an
 * immutable copy, so later add or addAll calls do not change a list already returned. Duplicates
 * are kept, and a null element makes getOrder throw NullPointerException.
 */
public class MiniAchievements {
  private List<AchievementData> achievements = Lists.newArrayList();
  
  public MiniAchievements() {
  }
  
  public MiniAchievements add(AchievementData achievement) {
    achievements.add(achievement);
    return this;
  }
  
  /**
   * Appends in the source's iteration order, after any earlier entries.
   */
  public MiniAchievements addAll(Iterable<AchievementData> achievements) {
    Iterables.addAll(this.achievements, achievements);
    return this;
  }
  
  public ImmutableList<AchievementData> getOrder() {
    return ImmutableList.copyOf(achievements);
  }
}
