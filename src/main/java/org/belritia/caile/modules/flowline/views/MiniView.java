/*
 * Contract for a compact window showing one step at a time: the driver pushes the step tree and
 * goal and toggles the previous, next and finish buttons, and the view reports those button clicks
 * through Delegate.
 */
package org.belritia.caile.modules.flowline.views;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.views.models.Root;

/**
 * A small window showing the current step a user is doing.
 */
public interface MiniView extends SwingView {
    public interface Delegate {

        public void showNextStep();

        public void showPreviousStep();

        public void finishStep();
    }

    void setCurrentSteps(Root root);

    void setGoal(GoalTemplate template, String goal);

    void disablePreviousButton(boolean value);

    void disableNextButton(boolean value);

    void disableFinishButton(boolean value);
}
