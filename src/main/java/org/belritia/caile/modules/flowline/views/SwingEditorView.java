/*
 * Swing implementation of EditorView: a split pane with the step flowline on the left and three
 * palette tabs on the right. The left side holds a goal line with Change Goal and Add Step buttons
 * above two JTrees backed by FlowlineTreeModel. The upper tree shows recently finished steps and
 * cannot be dragged; the lower one shows the current steps and can. Drags between palettes and
 * trees go through SourceTransferHandler and UserTreeTransferHandler, and button and popup actions
 * go to the delegate. initComponents must run on the EDT before the setters, since they use the
 * components it creates; getComponent calls it lazily.
 */
package org.belritia.caile.modules.flowline.views;

import com.google.common.collect.ImmutableList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.util.JTrees;
import org.belritia.caile.modules.flowline.views.models.FlowlineTreeModel;
import org.belritia.caile.modules.flowline.views.models.Node;
import org.belritia.caile.modules.flowline.views.models.Palette;
import org.belritia.caile.modules.flowline.views.models.Root;
import org.belritia.caile.modules.flowline.views.models.StepNode;
import org.belritia.caile.modules.flowline.views.renderer.EditorRenderer;
import org.belritia.caile.modules.flowline.views.renderer.JPanelNoHorizontalScroll;
import org.belritia.caile.modules.flowline.views.renderer.PaletteContentRenderer;
import org.belritia.util.Swing;

public class SwingEditorView implements EditorView {
    private final EditorView.Delegate delegate;
    private final Palette palette;

    /**
     * Null until initComponents runs, and also used as the already-initialized flag.
     */
    private JPanel root;
    private JButton addStepButton;
    private JLabel goalLabel;
    private JTree currentSteps;
    private JTree pastSteps;
    private JPopupMenu popup;
    /**
     * Last values passed to setGoal; EditGoalListener gives them to the dialog as its starting
     * point and its no-change baseline.
     */
    private GoalTemplate template;
    private String goal;

    @Inject
    public SwingEditorView(EditorView.Delegate delegate, Palette palette) {
        this.delegate = delegate;
        this.palette = palette;
    }

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();

        if (root != null) {
            return; // Already initialized.
        }

        root = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        root.add(split, "");
        split.setDividerLocation(500);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Activities", newPalettePanel(palette.activities, null));
        tabs.addTab("Content", newPalettePanel(palette.content,
                        new PaletteContentRenderer(palette.getContentTooltips())));
        tabs.addTab("Strategies", newPalettePanel(palette.srl,
                        new PaletteContentRenderer(palette.getSrlTooltips())));
        split.setRightComponent(tabs);


        JPanel flowlinePanel = new JPanel(new MigLayout("insets 4 0 0 0, fill, ",
                "[][grow]unrelated*2[]",
                "[][grow]"));
        flowlinePanel.setMinimumSize(new Dimension(400, 400));
        split.setLeftComponent(flowlinePanel);

        JButton editGoalButton = new JButton("Change Goal");
        editGoalButton.addActionListener(new EditGoalListener());
        flowlinePanel.add(editGoalButton);
        goalLabel = new JLabel("");
        // This must come after goalLabel is created, because setGoal writes into it.
        setGoal(GoalTemplate.create(), "");
        // MigLayout min:pref:max sizing caps the goal label at 300 pixels wide.
        flowlinePanel.add(goalLabel, "width n:n:300");
        addStepButton = new JButton("Add Step");
        flowlinePanel.add(addStepButton, "align center, wrap");
        addStepButton.addActionListener(new AddStepListener());

        JPanel panel = new JPanelNoHorizontalScroll(new MigLayout("flowy, insets 0",
                "[fill, grow]",
                "[][]para*2[][]"));
        JScrollPane scroll = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));
        // Scrolls 16 pixels per unit step.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        flowlinePanel.add(scroll, "span, grow");

        JLabel pastLabel = new JLabel("5 Recently Finished Steps");
        JTrees.increaseFontSize(pastLabel, 3.0F);
        pastLabel.setFont(pastLabel.getFont().deriveFont(Font.BOLD));
        panel.add(pastLabel, "grow 0");
        // The past tree gets the same drag setup as the current tree, then loses dragging and its
        // transfer handler, so it neither starts nor accepts drops.
        pastSteps = createCurrentJTree(scroll.getViewport());
        // Disable dragging for past steps.
        pastSteps.setDragEnabled(false);
        pastSteps.setTransferHandler(null);
        pastSteps.setCellRenderer(new EditorRenderer(pastSteps, scroll.getViewport(),
                Color.GRAY, Color.GRAY));
        panel.add(pastSteps, "");

        JLabel currentLabel = new JLabel("Current Steps");
        JTrees.increaseFontSize(currentLabel, 3.0F);
        currentLabel.setFont(currentLabel.getFont().deriveFont(Font.BOLD));
        panel.add(currentLabel, "grow 0");
        currentSteps = createCurrentJTree(scroll.getViewport());
        // Only the current tree gets the context menu.
        currentSteps.addMouseListener(new PopupListener());
        currentSteps.setCellRenderer(new EditorRenderer(currentSteps,
                scroll.getViewport(), Color.DARK_GRAY, Color.BLUE.darker()));
        panel.add(currentSteps, "");

        popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Mark step as finished");
        popup.add(menuItem);
        menuItem.addActionListener(new FinishedStepListener());
    }

    /**
     * Shared setup for both trees: a FlowlineTreeModel tied to the scroll viewport, single
     * selection, and insert-style drops handled by a UserTreeTransferHandler bound to the
     * delegate.
     */
    private JTree createCurrentJTree(JViewport viewport) {
        JTree tree = new JTree();
        TreeModel treeModel = new FlowlineTreeModel(tree, viewport);
        tree.setModel(treeModel);
        JTrees.preventNodeCollapse(tree);
        tree.setDragEnabled(true);
        tree.setTransferHandler(new UserTreeTransferHandler(delegate));
        tree.setDropMode(DropMode.INSERT);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        return tree;
    }

    /**
     * Copies nodes into a list model for a drag-source JList; a null renderer keeps the JList
     * default. Each list gets its own SourceTransferHandler.
     */
    private JPanel newPalettePanel(List<Node> nodes,
            @Nullable ListCellRenderer<Node> cellRenderer) {
        JPanel panel = new JPanel(new MigLayout("insets 0",
                    "[fill, grow]",
                    "[fill, grow]"));
        DefaultListModel<Node> sourceListModel = new DefaultListModel<Node>();
        for (Node node : nodes) {
            sourceListModel.addElement(node);
        }
        JList<Node> sourceList = new JList<Node>(sourceListModel);
        sourceList.setDragEnabled(true);
        sourceList.setTransferHandler(new SourceTransferHandler(delegate));
        sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sourceList.setFixedCellWidth(100);

        if (cellRenderer != null) {
            sourceList.setCellRenderer(cellRenderer);
        }

        JScrollPane scroll = new JScrollPane(sourceList);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        panel.add(scroll, "");
        return panel;
    }

    private class EditGoalListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The three templates are built anew on each click. The dialog is application-modal,
            // so setVisible blocks until it is disposed.
            GoalEditDialog dialog = new GoalEditDialog(SwingEditorView.this, delegate, goal, template,
                    ImmutableList.of(
                            GoalTemplate.create("I want to ", "."),
                            GoalTemplate.create("I want to learn about ", "."),
                            GoalTemplate.create("I want to build a model of the structure for ", ".")));
            dialog.setVisible(true);
        }
    }

    private class AddStepListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Passing the current top-level count appends at the end: with 3 steps the call is
            // addStep(3).
            FlowlineTreeModel model = (FlowlineTreeModel)currentSteps.getModel();
            int index = model.getChildCount(model.getRoot());
            delegate.addStep(index);
        }
    }

    /**
     * Listens to both press and release because platforms differ in which event reports
     * isPopupTrigger.
     */
    private class PopupListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                JTree tree = (JTree) e.getComponent();
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path == null || path.getPathCount() <= 1) {
                    // Can't cause popup for Root.
                    return;
                }
                // Trims the path to depth 2, so right-clicking a nested child selects its
                // top-level step: [Root, Step, Child] becomes [Root, Step].
                while (path.getPathCount() > 2) {
                    path = path.getParentPath();
                }
                tree.setSelectionPath(path);
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Acts on the current selection, which PopupListener set to a top-level node just before
     * showing the menu; the cast assumes top-level nodes are StepNodes.
     */
    public class FinishedStepListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            TreePath path = currentSteps.getSelectionPath();
            StepNode step = (StepNode) path.getLastPathComponent();
            delegate.finishStep(step);
        }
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
    public void setCurrentSteps(Root root) {
        Swing.checkRunningOnEdt();

        // Hides any open step menu so it cannot act on a node from the replaced tree.
        popup.setVisible(false);
        FlowlineTreeModel model = (FlowlineTreeModel)currentSteps.getModel();
        model.setRoot(root);
    }

    @Override
    public void setRecentHistory(Root root) {
        Swing.checkRunningOnEdt();

        FlowlineTreeModel model = (FlowlineTreeModel)pastSteps.getModel();
        model.setRoot(root);
    }

    @Override
    public void stepAdded() {
        Swing.checkRunningOnEdt();

        // Scroll to the last row.
        currentSteps.scrollRowToVisible(currentSteps.getRowCount() - 1);
    }

    @Override
    public void setGoal(GoalTemplate template, String goal) {
        Swing.checkRunningOnEdt();

        this.template = template;
        this.goal = goal;
        goalLabel.setText("<html><b>Goal:</b> " + template.withGoal(goal) + "</html>");
    }

    /**
     * Package-private for GoalEditDialog: true when the current tree's root has any children.
     */
    boolean hasUnfinishedSteps() {
        TreeModel model = currentSteps.getModel();
        return model.getChildCount(model.getRoot()) != 0;
    }

    @Override
    public void disableAddStep(boolean value) {
        Swing.checkRunningOnEdt();

        // Negated because the parameter means disabled.
        addStepButton.setEnabled(!value);
    }
}
