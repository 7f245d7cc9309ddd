/*
 * Renders each list entry through one reused label. Section entries look like headers: a book
 * icon, a light gray fill and a black 2-pixel frame. Page entries get a file icon and the list's
 * normal or selection colors. The icons and borders are built once in the constructor, and the
 * same component is returned for every cell, so each call must set every property it relies on.
 */
package org.belritia.caile.modules.resourcelibrary.views;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.Section;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

public class IndexListCellRenderer extends JLabel implements ListCellRenderer<Object> {
    private static final long serialVersionUID = -6430556278665091274L;

    private final ImageIcon sectionIcon;
    private final ImageIcon pageIcon;
    private final Border paddingBorder;
    private final Border sectionBorder;

    public IndexListCellRenderer() {
        super();

        ResourceLoader loader = new ClassPathResourceLoader(getClass());

        sectionIcon = new ImageIcon(loader.getResourceUrl("/book.png"));
        pageIcon = new ImageIcon(loader.getResourceUrl("/file-alt.png"));

        paddingBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        // The black line wraps the same 5-pixel padding that pages use, so section text starts 7
        // pixels in and page text 5.
        sectionBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK, 2), paddingBorder);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Object> list,
            Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Section rows ignore isSelected, so a selected section is drawn exactly like an
        // unselected one.
        if (value instanceof Section) {
            setIcon(sectionIcon);
            setText(((Section) value).getTitle());
            setBackground(Color.LIGHT_GRAY);
            setForeground(Color.BLACK);
            setBorder(sectionBorder);
        } else if (value instanceof Page) {
            setIcon(pageIcon);
            setText(((Page) value).getTitle());
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setBorder(paddingBorder);
        }

        setEnabled(list.isEnabled());
        setFont(list.getFont());
        // A JLabel is transparent by default, so without this the background colors set above
        // would not be painted.
        setOpaque(true);

        return this;
    }
}
