/*
 * Swing view contract for the compact achievement list, which receives updates one achievement at
 * a time.
 */
package org.belritia.caile.modules.achievements.views;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.achievements.models.AchievementData;

public interface MiniAchievementsView extends SwingView {
	void updateAchievement(AchievementData achievement);
}
