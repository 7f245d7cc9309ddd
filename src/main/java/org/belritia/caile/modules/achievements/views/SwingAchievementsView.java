/*
 * Builds the full achievements screen in Swing: a scrollable two-column grid grouped under section
 * headings, with one AchievementPanel per achievement, in the order given by AllAchievements.
 * Components are created lazily on the event dispatch thread, by initComponents or by
 * getComponent. Each achievement's panel is kept in a map, so updateAchievement can rebuild just
 * that panel. updateAchievement reads that map, so initComponents must have run before it.
 */
package org.belritia.caile.modules.achievements.views;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.models.AllAchievements;
import org.belritia.util.Swing;

public class SwingAchievementsView implements AchievementsView, SwingView {
    @Inject private Logger logger;
    /**
     * The order is copied into an immutable multimap at construction, so later changes to the
     * source do not alter the layout.
     */
    private final ListMultimap<String, AchievementData> order;

    private JPanel root;
    private JPanel scrollPanel;
    /**
     * The map is keyed by AchievementData, so an update finds its panel through the achievement's
     * equals and hashCode.
     */
    private ImmutableMap<AchievementData, AchievementPanel> achievements;

    @Inject
    public SwingAchievementsView(AllAchievements order) {
        this.order = ImmutableListMultimap.copyOf(order.getOrder());
    }

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();
        // Repeat calls return here, so the components are built only once.
        if (root != null) return;

        root = new JPanel(new MigLayout("insets 0, fill"));

        JScrollPane scroll = new JScrollPane();
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        root.add(scroll, "grow");

        // sizegroupx gives both columns the same width, so the panels line up in two even columns.
        scrollPanel = new JPanel(new MigLayout("insets 0, center", "[fill, sizegroupx][fill, sizegroupx]", ""));
        scroll.setViewportView(scrollPanel);

        JLabel title = new JLabel("<html><u>Achievements</u></html>");
        Swing.changeFontSizeBy(title, 10.0F);
        scrollPanel.add(title, "span 2, align center, grow 0");

        ImmutableMap.Builder<AchievementData, AchievementPanel> builder = ImmutableMap.builder();
        // Multimaps.asMap keeps the multimap's key order, so sections appear in the same order as
        // in the source multimap.
        for (Map.Entry<String, List<AchievementData>> entry : Multimaps.asMap(order).entrySet()) {
            JLabel section = new JLabel(entry.getKey());
            Swing.changeFontSizeBy(section, 7.0F);
            scrollPanel.add(section, "span 2, align center, grow 0, newline para");
            for (ListIterator<AchievementData> iter = entry.getValue().listIterator(); iter.hasNext(); ) {
                int index = iter.nextIndex();
                AchievementData ach = iter.next();
                // An even index starts a new row, so each section fills two panels per row.
                // Indexes 0 and 1 share a row, and index 2 starts the next row.
                String wrap = (index & 1) == 0 ? "newline" : "";
                AchievementPanel panel = new AchievementPanel(ach);
                scrollPanel.add(panel, wrap + ", growy");
                // ImmutableMap.Builder.build throws if the same achievement is put twice, whether
                // within one section or across sections.
                builder.put(ach, panel);
            }
        }
        achievements = builder.build();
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
        AchievementPanel panel = achievements.get(achievement);
        // An achievement with no panel here is logged and ignored instead of failing.
        if (panel == null) {
            logger.log(Level.WARNING, "No panel found for achievement: {0}", achievement);
            return;
        }

        panel.updateAchievement(achievement);
        // The panel is validated again because the rebuilt panel may have a different number of
        // level rows.
        scrollPanel.validate();
        scrollPanel.repaint();
    }
}
