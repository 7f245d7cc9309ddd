/*
 * Shows one achievement as a bordered grid: a bold title across both columns, then one row per
 * level with its icon and description. Levels not yet achieved are greyed out. updateAchievement
 * rebuilds the whole panel, so it can be called again with new data for the same achievement.
 */
package org.belritia.caile.modules.achievements.views;

import com.google.common.base.Strings;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.models.AchievementLevel;

/**
* This is a little panel for the Achievement View
*/
class AchievementPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public AchievementPanel(AchievementData ach) {
        // The layout given here is replaced right away by updateAchievement.
        super(new MigLayout("insets 0", "[][]", "[][]"));
        setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.DARK_GRAY));
        updateAchievement(ach);
    }

    public void updateAchievement(AchievementData achievement) {
        // Old labels are cleared first so that repeated updates do not stack extra rows.
        removeAll();
        // There is one non-growing row for the title, then one row per level with an unrelated gap
        // after it. For example, three levels give "[grow 0][]unrelated[]unrelated[]unrelated".
        setLayout(new MigLayout(
            "insets 5, fill, ",
            "[grow 0][]",
            "[grow 0]" + Strings.repeat("[]unrelated", achievement.getLevels().size())
        ));

        JLabel title = new JLabel("<html><b>" + achievement.getName() + "</b></html>");
        add(title, "span 2, align center");

        for (AchievementLevel level : achievement.getLevels()) {
            JLabel icon = new JLabel(level.getIcon());
            // "newline" puts each level on its own row, with the icon in the first column and the
            // description in the second.
            add(icon, "newline");
            JLabel desc = new JLabel("<html>" + level.getDescription() + "</html>");
            add(desc, "align left");
            // Disabled labels render greyed, which marks the levels not reached.
            if (!level.isAchieved()) {
                icon.setEnabled(false);
                desc.setEnabled(false);
            }
        }
    }
}
