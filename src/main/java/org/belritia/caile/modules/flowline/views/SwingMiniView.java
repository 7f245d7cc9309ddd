/*
 * Builds a compact Swing panel that shows the current steps in a scrolling tree beside back,
 * forward and finish buttons, with a goal line underneath. The components are created lazily on
 * the first initComponents or getComponent call. Button clicks are forwarded to the injected
 * delegate, and the view is updated from outside through setCurrentSteps, setGoal and the disable
 * methods. Every public method except the constructor starts with Swing.checkRunningOnEdt.
 * setCurrentSteps, setGoal and the disable methods use fields that exist only after initComponents
 * has run.
 */
package org.belritia.caile.modules.flowline.views;

import com.google.common.io.Resources;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.util.JTrees;
import org.belritia.caile.modules.flowline.views.models.FlowlineTreeModel;
import org.belritia.caile.modules.flowline.views.models.Root;
import org.belritia.caile.modules.flowline.views.renderer.EditorRenderer;
import org.belritia.util.Swing;

public class SwingMiniView implements MiniView {
  private final Delegate delegate;

  @Inject
  public SwingMiniView(Delegate delegate) {
    this.delegate = delegate;
  }

  private JPanel root;
  private JTree flowline;
  private JButton back;
  private JButton forward;
  private JButton finished;
  private JLabel goalLabel;
  /**
   * Assigned inside createJTree; disablePreviousButton passes its flag to it as well as to the
   * button.
   */
  private EditorRenderer renderer;

  @Override
  public void initComponents() {
    Swing.checkRunningOnEdt();
    // Repeated calls return early, so getComponent can call this lazily without rebuilding the
    // panel or adding duplicate listeners.
    if (root != null) {
      return;
    }

    // Four columns with only the first (the tree) growing, and two rows with only the second
    // growing.
    root = new JPanel(new MigLayout("insets 0, fill", "[grow][][][]", "[][grow]"));

    JScrollPane scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    flowline = createJTree(scroll.getViewport());
    scroll.setViewportView(flowline);

    // Spanning both rows keeps the tree to the left of both the button row and the goal label; its
    // preferred size is 200 by 75.
    root.add(scroll, "grow, spany 2, width n:200:n, height n:75:n");

    back = new JButton(new ImageIcon(Resources.getResource(getClass(), "arrow-left.png")));
    back.addActionListener(new BackListener());
    // The shared size group gives back and forward the same width.
    root.add(back, "sizegroupx nagivate");
    forward = new JButton(new ImageIcon(Resources.getResource(getClass(), "arrow-right.png")));
    forward.addActionListener(new ForwardListener());
    root.add(forward, "sizegroupx nagivate");
    finished = new JButton("Finish Step");
    finished.addActionListener(new FinishedStepListener());
    // wrap ends the first row, so the goal label starts row two in the column after the tree.
    root.add(finished, "align left center, wrap");

    goalLabel = new JLabel("");
    // Spans the three button columns at a fixed 200 pixel width.
    root.add(goalLabel, "span 3, align lead top, width 200px!");
  }

  private class BackListener implements ActionListener {
    @Override public void actionPerformed(ActionEvent e) {
      delegate.showPreviousStep();
    }
  }

  private class ForwardListener implements ActionListener {
    @Override public void actionPerformed(ActionEvent e) {
      delegate.showNextStep();
    }
  }

  private class FinishedStepListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      delegate.finishStep();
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

    // The cast holds because createJTree always installs a FlowlineTreeModel; setRoot then also
    // expands the tree and lays out the viewport again.
    FlowlineTreeModel model = (FlowlineTreeModel) flowline.getModel();
    model.setRoot(root);
  }

  private JTree createJTree(JViewport viewport) {
    JTree tree = new JTree();
    // The viewport goes to both the model, which validates it after each new root, and the
    // renderer.
    TreeModel treeModel = new FlowlineTreeModel(tree, viewport);
    tree.setModel(treeModel);
    JTrees.preventNodeCollapse(tree);

    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(renderer = new EditorRenderer(tree, viewport, Color.DARK_GRAY, Color.BLUE.darker()));

    return tree;
  }

  @Override
  public void setGoal(GoalTemplate template, String goal) {
    Swing.checkRunningOnEdt();

    // The text is wrapped in html tags so JLabel renders the bold "Goal:" prefix, followed by
    // whatever template.withGoal returns for the goal.
    goalLabel.setText("<html><b>Goal:</b> " + template.withGoal(goal) + "</html>");
    // Validating again lets MigLayout recompute sizes for the new label text.
    root.validate();
  }

  @Override
  public void disablePreviousButton(boolean disabled) {
    Swing.checkRunningOnEdt();

    back.setEnabled(!disabled);
    // The same flag is also passed to the renderer's inFirstStep.
    renderer.inFirstStep(disabled);
  }

  @Override
  public void disableNextButton(boolean disabled) {
    Swing.checkRunningOnEdt();

    forward.setEnabled(!disabled);
  }

  @Override
  public void disableFinishButton(boolean disabled) {
    Swing.checkRunningOnEdt();
    finished.setEnabled(!disabled);
  }
}
