/*
 * Renders each row of a tree whose hidden root holds steps, steps hold activities and activities
 * may hold deeper rows, drawing nested outlines so each step and each activity appears as a boxed
 * group. The constructor configures the tree and zeroes its indents. getTreeCellRendererComponent
 * fills the embedded default renderer label and calls createBorders, which stacks step, activity
 * and padding borders on the panel itself. getPreferredSize and setBounds together make every row
 * span the viewport width.
 */
package org.belritia.caile.modules.flowline.views.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.modules.flowline.views.models.Node;

public class EditorRenderer extends JPanel implements TreeCellRenderer {

    private final JViewport viewport;
    private final Color borderColor;
    private final Color firstStepColor;

    private final DefaultTreeCellRenderer label;
    private final JPanel panel;


    public EditorRenderer(JTree tree, JViewport viewport, Color borderColor, Color firstStepColor) {
        super();

        this.viewport = viewport;
        this.borderColor = borderColor;
        this.firstStepColor = firstStepColor;

        label = new DefaultTreeCellRenderer();
        panel = this;
        panel.setLayout(new MigLayout("insets 0, fill"));
        panel.add(label, "grow");

        // The root is hidden, so rows begin at the steps; with both child indents zeroed below,
        // nesting shows only through the left padding added in createBorders.
        tree.setLargeModel(true);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.setOpaque(false);

        // Non-selected rows take the panel's background as read at construction time.
        label.setBackgroundNonSelectionColor(getBackground());

        // Left plus right insets of the tree's border, subtracted from the viewport width in
        // setBounds so a row does not run under that border.
        if ( tree.getBorder() != null ) {
            Insets insets = tree.getBorder().getBorderInsets(tree);
            treeRightLeftBorderInset = insets.right + insets.left;
        } else {
            treeRightLeftBorderInset = 0;
        }

        // The cast throws ClassCastException if the look and feel does not install a BasicTreeUI.
        BasicTreeUI ui = (BasicTreeUI) tree.getUI();
        ui.setLeftChildIndent(0);
        ui.setRightChildIndent(0);
    }


    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The default renderer sets text, colors and font first; the icon and background set below
        // then override what it chose.
        label.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);


        Node node = (Node) value;
        label.setIcon(node.getIcon());

        label.setOpaque(true);

        JTree.DropLocation dropLocation = tree.getDropLocation();
        // A child index of -1 means the drop targets the node at that path rather than a gap
        // between its children, so only that row is highlighted.
        if ( dropLocation != null && dropLocation.getChildIndex() == -1 && tree.getRowForPath(dropLocation.getPath()) == row ) {
            // dropping onto this row, highlight it
            label.setBackground(label.getBackgroundSelectionColor());

        } else if ( selected ) {
            // drawing selection
            label.setBackground(label.getBackgroundSelectionColor());

        } else {
            // drawing reset
            label.setBackground(label.getBackgroundNonSelectionColor());

        }


        // Without a valid row or path the borders cannot be worked out, so the panel keeps
        // whatever border the previous row left on it.
        if (row < 0) {
            return panel;
        }

        final TreePath path = tree.getPathForRow(row);
        if (path == null) {
            return panel;
        }

        label.setBorder(createBorders(tree, row, path));

        panel.invalidate();
        return panel;
    }


    /**
     * Defaults to true; while false, no row is drawn in firstStepColor.
     */
    private boolean inFirstStep = true;

    public void inFirstStep(boolean inFirstStep) {
        this.inFirstStep = inFirstStep;
    }


    private Border createBorders(final JTree tree, final int row, final TreePath path) {
        // Path counts include the hidden root: a step has 2, an activity 3 and a row under an
        // activity 4, so indent is 0, 1 or 2.
        final boolean first = row == 0;
        final boolean last = row == tree.getRowCount() - 1;
        final int indent = path.getPathCount() - 2;
        final TreePath nextPath = tree.getPathForRow(row + 1);

        // True only while the flag is set and the row's path equals or lies under the path of row
        // 0, the first step.
        final boolean inFirstStep = this.inFirstStep && tree.getPathForRow(0).isDescendant(path);


        // Borders are added in this order: outer frame, side padding, the step box, then for
        // indented rows extra left padding and the activity box.
        final List<Border> list = new ArrayList<>();
        list.add(new NestedLineBorder(borderColor, 2, first, last));
        final int padTop = first ? 0 : 0;
        final int padBottom = last ? 0 : 0;
        list.add(BorderFactory.createEmptyBorder(padTop, 4, padBottom, 4));
        createStepBorder(list, path, nextPath, inFirstStep);

        if ( indent >= 1 ) {
            list.add(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            createActivityBorder(list, path, nextPath, inFirstStep);

            if (indent >= 2) {
                list.add(BorderFactory.createEmptyBorder(0, 20, 0, 0));

            }
        }


        // The stacked borders go on the panel, while the label only gets the 2-pixel empty margin
        // returned here.
        panel.setBorder(new MultiBorder(list));
        return BorderFactory.createEmptyBorder(2, 2, 2, 2);
    }

    private void createActivityBorder(List<Border> list, TreePath path, @Nullable TreePath nextPath, final boolean inFirstStep) {
        // Example: an activity (count 3) followed by another activity gets margins 2 and 2 and
        // both top and bottom edges; followed by a row of count 4 it gets bottom margin 0 and no
        // bottom edge, so its outline runs on into its child rows.
        final boolean top = path.getPathCount() == 3;
        final int nextPathCount = nextPath == null ? 0 : nextPath.getPathCount();

        int topMargin = 0;
        if (top)                  topMargin = 2; // first line of an activity
        int bottomMargin = 0;
        if (nextPathCount <= 2)   bottomMargin = 4; // activity is last one under a step
        else if (nextPathCount == 3)   bottomMargin = 2; // next row is another activity
        list.add(BorderFactory.createEmptyBorder(topMargin, 4, bottomMargin, 4));

        final boolean bottom = nextPathCount <= 3;

        list.add(new NestedLineBorder(inFirstStep?firstStepColor:borderColor, 2, top, bottom));
    }

    @SuppressWarnings("ConstantConditions")
    private void createStepBorder(List<Border> list, TreePath path, @Nullable TreePath nextPath, final boolean inFirstStep) {
        // Example: a step followed by its first activity (count 3) gets top margin 4 and no bottom
        // edge, so its side lines continue down; the tree's last row has a null nextPath, count 0,
        // and closes the box with a 4-pixel margin and a bottom edge.
        final boolean top = path.getPathCount() == 2;
        final int nextPathCount = nextPath == null ? 0 : nextPath.getPathCount();

        int topMargin = 0;
        if (top)                  topMargin = 4; // first line of a step
        int bottomMargin = 0;
        if (nextPathCount <= 2)   bottomMargin = 4; // last line of a step

        list.add(BorderFactory.createEmptyBorder(topMargin, 0, bottomMargin, 0));

        final boolean bottom = nextPathCount <= 2;

        list.add(new NestedLineBorder(inFirstStep?firstStepColor:borderColor, 2, top, bottom));
    }

    /**
     * Reports a very large preferred width; the actual width is set from the
     * viewport in {@link #setBounds(int, int, int, int)}.
     */
    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        size.width = 8191;
        return size;
    }

    private final int treeRightLeftBorderInset;

    @Override
    public void setBounds(int x, int y, int width, int height) {
        if ( width == 0 || height == 0 ) {
            // zero-sized bounds are passed through unchanged

        } else {
            // stretch to the viewport's width
            width = viewport.getWidth() - treeRightLeftBorderInset;
        }

        super.setBounds(x, y, width, height);
    }
}
