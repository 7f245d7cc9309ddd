/*
 * Shows a compact wrapping strip of achievements in the order given by MiniAchievements. Each
 * entry shows the icon of its highest achieved level next to its name. As in the full view,
 * components are built lazily on the event dispatch thread and kept in a map by achievement, so
 * updateAchievement refreshes only the matching entry. Updates for achievements not in that order
 * are dropped silently.
 */
package org.belritia.caile.modules.achievements.views;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.inject.Inject;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.models.MiniAchievements;
import org.belritia.util.Swing;

public class SwingMiniAchievementsView implements MiniAchievementsView, SwingView {
    private JPanel root;
    private ImmutableMap<AchievementData, MiniPanel> labels;

    private final ImmutableList<AchievementData> order;

    @Inject
    public SwingMiniAchievementsView(MiniAchievements order) {
        this.order = order.getOrder();
    }

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();
        // Repeat calls return here, so the panels are created only once.
        if (root != null) return;

        root = new JPanel(new WrapLayout(3, 5, 5));

        ImmutableMap.Builder<AchievementData, MiniPanel> builder = ImmutableMap.builder();
        for (AchievementData ach : order) {
            MiniPanel panel = new MiniPanel();
            panel.updateAchievement(ach);
            root.add(panel);
            builder.put(ach, panel);
        }
        // build throws if the order lists the same achievement twice.
        labels = builder.build();
    }

    @Override
    public JComponent getComponent() {
        Swing.checkRunningOnEdt();
        if (root == null) {
            initComponents();
        }
        return root;
    }

    @Override
    public void updateAchievement(AchievementData achievement) {
        Swing.checkRunningOnEdt();
        // labels stays null until initComponents has run, so updates must come after that.
        MiniPanel label = labels.get(achievement);
        if (label == null) return;
        label.updateAchievement(achievement);

        root.validate();
        root.repaint();
    }

    /**
     * One compact entry made of two fixed labels whose content is replaced in place, unlike
     * AchievementPanel, which removes and rebuilds its children.
     */
    private static class MiniPanel extends JPanel {
        private final JLabel icon = new JLabel();
        private final JLabel name;

        public MiniPanel() {
            super(new MigLayout("insets 0", "[][]", "[]"));
            add(icon);
            name = new JLabel();
            add(name);
        }

        private void updateAchievement(AchievementData achievement) {
            icon.setIcon(achievement.getHighestLevelAchieved().getIcon());
            // The icon is greyed whenever the returned level is not marked achieved.
            icon.setEnabled(achievement.getHighestLevelAchieved().isAchieved());
            name.setText(achievement.getName());
        }
    }
}
