/*
 * Receives an updated achievement so the view can redraw its matching entry.
 */
package org.belritia.caile.modules.achievements.views;

import org.belritia.caile.modules.achievements.models.AchievementData;

public interface AchievementsView {
	void updateAchievement(AchievementData achievement);
}
