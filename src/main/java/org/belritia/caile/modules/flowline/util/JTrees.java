package org.belritia.caile.modules.flowline.util;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import org.belritia.util.Swing;

/**
 * Utility methods for {@link JTree}.
 */
public class JTrees {
    private JTrees() {
        // prevent instantiation
    }

    /**
     * Expands every row. Expanding a row adds its children below it, so the loop runs until the
     * last row is reached.
     */
    public static void expandAllNodes(JTree tree) {
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    /**
     * Vetoes every collapse, so expanded nodes stay open.
     */
    public static void preventNodeCollapse(JTree tree) {
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                throw new ExpandVetoException(event, "Nodes cannot be collapsed");
            }
        });
    }

    public static void increaseFontSize(JLabel label, float delta) {
        Swing.changeFontSizeBy(label, delta);
    }
}
