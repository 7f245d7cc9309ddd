package org.belritia.caile.modules.flowline.views.renderer;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.belritia.caile.modules.flowline.views.models.Node;

/**
 * Renders palette nodes with their text and icon. The tooltip of row i is entry i of the given
 * list, which runs parallel to the palette list; a null entry shows no tooltip.
 */
public class PaletteContentRenderer implements ListCellRenderer<Node> {
    private final DefaultListCellRenderer renderer = new DefaultListCellRenderer();
    private final List<String> tooltips;

    public PaletteContentRenderer(List<String> tooltips) {
        this.tooltips = tooltips;
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Node> list, Node value, int index,
            boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) renderer.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);
        label.setIcon(value.getIcon());
        label.setToolTipText(index >= 0 && index < tooltips.size() ? tooltips.get(index) : null);
        return label;
    }
}
