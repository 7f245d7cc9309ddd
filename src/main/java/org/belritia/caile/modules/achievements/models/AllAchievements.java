/*
 * Collects achievements grouped by section, in insertion order. getOrder builds an immutable
 * snapshot from a builder that keeps growing, so each later call also includes every earlier
 * entry.
 */
package org.belritia.caile.modules.achievements.models;

import com.google.common.collect.ImmutableListMultimap;

public class AllAchievements {
  ImmutableListMultimap.Builder<String, AchievementData> builder = ImmutableListMultimap.builder();
  
  public AllAchievements() {
  }
  
  /**
   * Repeated or equal achievements are kept as separate entries under the same section.
   */
  public AllAchievements add(AchievementData achievement) {
    builder.put(achievement.getSection(), achievement);
    return this;
  }
  
  public ImmutableListMultimap<String, AchievementData> getOrder() {
    return builder.build();
  }
}
