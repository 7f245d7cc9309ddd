/*
 * Contract between the step flowline editor window and whatever drives it. The driver pushes the
 * current steps, recent history and goal into the view, and the view reports user edits back
 * through Delegate.
 */
package org.belritia.caile.modules.flowline.views;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.views.models.Node;
import org.belritia.caile.modules.flowline.views.models.Root;
import org.belritia.caile.modules.flowline.views.models.StepNode;

/**
 * Main window of the step-level flowline.
 */
public interface EditorView extends SwingView {
    /**
     * Receives the user's edits: the Swing view, its dialog and its transfer handlers call these
     * rather than changing the step data themselves.
     */
    public interface Delegate {
        /**
         * Adds a step at the specified index.
         */
        public void addStep(int index);

        public void insertNode(Node parent, Node child, int index);

        public void removeNodeFromParent(Node child);

        public void finishStep(StepNode child);

        public void moveNode(Node newParent, Node child, int newIndex);

        public void changeGoal(String text, GoalTemplate template,
                boolean keepUnfinishedSteps);
    }

    void setCurrentSteps(Root root);

    void setRecentHistory(Root root);

    void setGoal(GoalTemplate template, String description);

    void stepAdded();

    /** Disables adding new steps. */
    void disableAddStep(boolean value);
}
