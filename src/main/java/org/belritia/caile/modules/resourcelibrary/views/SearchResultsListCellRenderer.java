/*
 * Renders search hits in a list by reusing a single vertical Box with a bold title label, a
 * 5-pixel strut and an excerpt label. Each call to the renderer fills the labels from the hit,
 * sets colors from the list's selection state, picks a border by row and fixes the width to the
 * list's width. Because the same component serves every row, each call has to reset every property
 * it sets.
 */
package org.belritia.caile.modules.resourcelibrary.views;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPageSearchHit;

public class SearchResultsListCellRenderer implements ListCellRenderer<Object> {

    /**
     * Padding alone, used for row 0; also the inner part of the compound border.
     */
    private final Border firstCellBorder;
    /**
     * A 2-pixel black top line outside the 5-pixel padding, so rows after the first are visually
     * separated from the row above.
     */
    private final Border border;
    /**
     * The one component returned for every row; the list paints it once per cell, so its state is
     * overwritten on each call.
     */
    private final JComponent root;
    private final JLabel pageTitle;
    private final JLabel textExcerpt;

    public SearchResultsListCellRenderer() {
        this.firstCellBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        this.border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.BLACK),
                firstCellBorder);
        this.pageTitle = new JLabel();
        this.pageTitle.setFont(pageTitle.getFont().deriveFont(Font.BOLD));
        this.textExcerpt = new JLabel();
        this.root = Box.createVerticalBox();
        root.add(pageTitle);
        root.add(Box.createVerticalStrut(5));
        root.add(textExcerpt);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Object> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        // TextPageSearchHit is tested before SearchHit, so a value that matches both takes the
        // excerpt branch. Values of neither type leave the labels as the previous call left them.
        if (value instanceof TextPageSearchHit) {
            // Populate the components
            TextPageSearchHit hit = (TextPageSearchHit) value;
            pageTitle.setText(hit.getPage().getTitle());
            textExcerpt.setText(hit.getBlock().getIndexableText());
        } else if (value instanceof SearchHit) {
            // Populate the components
            SearchHit hit = (SearchHit) value;
            pageTitle.setText(hit.getPage().getTitle());
            // The excerpt is cleared so text from a previously rendered text-page hit does not
            // carry over to this row.
            textExcerpt.setText("");
        }
        // Set the colors of the components
        if (isSelected) {
            root.setBackground(list.getSelectionBackground());
            root.setForeground(list.getSelectionForeground());
        } else {
            root.setBackground(list.getBackground());
            root.setForeground(list.getForeground());
        }
        // Row 0 gets only padding, so the list has no separator line above its first entry.
        if (index > 0) {
            root.setBorder(border);
        } else {
            root.setBorder(firstCellBorder);
        }
        root.setEnabled(list.isEnabled());
        root.setFont(list.getFont());
        root.setOpaque(true);
        root.validate();
        // Force the cell to consume the full width of the list
        root.setPreferredSize(null);
        root.setPreferredSize(new Dimension(list.getWidth(), root.getPreferredSize().height));
        return root;
    }

}
