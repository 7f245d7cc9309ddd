/*
 * Drives a compact view that shows one step of the flowline at a time. It does not own the
 * flowline: it keeps the latest FLData from update events and a zero-based cursor, stepIndex,
 * which getStep clamps into range whenever it is used. The view calls back through the Delegate
 * methods. Finishing a step publishes a command instead of changing data here, and the resulting
 * update event refreshes the display. View changes are posted to the Swing event thread.
 */
package org.belritia.caile.modules.flowline.controllers;

import com.google.common.collect.ImmutableList;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.caile.modules.flowline.protocols.FlowLineCommandProtocol;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol;
import org.belritia.caile.modules.flowline.protocols.MiniFlowLineUpdateProtocol;
import org.belritia.caile.modules.flowline.views.MiniView;
import org.belritia.caile.modules.flowline.views.models.Root;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class MiniViewController extends AbstractActivityController
    implements MiniView.Delegate {

  private final PersistenceService store;
  private final SessionService session;

  private MiniView view;

  private int stepIndex = 0;
  /**
   * Set only from update events. It is the flowline last published by the owner of the data.
   */
  private FLData flowline;

  @Inject
  public MiniViewController(EventBusService bus, Activity activity,
      @UserAgent Agent userAgent, MiniView view, PersistenceService store,
      SessionService session) {

    super(bus, activity, userAgent);

    this.store = store;
    this.session = session;

    this.view = view;
  }

  @Override
  protected void activityControllerStartUp() throws Exception {
    store.retain();
    session.retain();

    // invokeAndWait makes sure the view's components exist before startup returns.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        view.initComponents();
      }
    });
  }

  @Override
  protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
  }

  @Override
  protected void activityControllerShutDown() throws Exception {
    session.release();
    store.release();
  }

  @Override
  protected boolean canExit() {
    return true;
  }

  @Override
  protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
    super.notifyReadyToExit();
  }

  @Subscribe
  public void handleLoaded(FlowLineUpdateProtocol.FlowLineLoadedEvent event) {
    goalChanged(event.flowline);
  }

  @Subscribe
  public void handleUpdate(FlowLineUpdateProtocol.BaseEvent event) {
    flowline = event.flowline;

    // After a step is finished, the cursor returns to the first remaining step.
    if(event instanceof FlowLineUpdateProtocol.StepFinishedEvent) {
      stepIndex = 0;
    }

    ImmutableList<Step> step = getStep();
    showStep(step);
  }

  /**
   * Clamps the cursor and returns zero or one step. With 3 steps, index 3 becomes 2 and -1 becomes
   * 0. With no steps, the index resets to 0 and the list is empty.
   */
  private ImmutableList<Step> getStep() {
    int size = flowline.getSteps().size();

    ImmutableList<Step> step;

    if(size == 0) {
      stepIndex = 0;
      step = ImmutableList.of();
    } else {

      if(stepIndex >= size) {
        stepIndex = size - 1;
      } else if(stepIndex < 0) {
        stepIndex = 0;
      }

      step = ImmutableList.of(flowline.getSteps().get(stepIndex));
    }

    return step;
  }

  private void showStep(ImmutableList<Step> step) {
    // The displayed number is the cursor plus the first step number: index 1 with first number 4
    // shows step 5. The button states read the fields when the runnable runs.
    final Root root = EditorViewController.convert(step, stepIndex + flowline.getFirstStepNumber());

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {

        int size = flowline.getSteps().size();

        view.disableFinishButton(size == 0);
        view.disablePreviousButton(size == 0 || stepIndex == 0);
        view.disableNextButton(size == 0 || stepIndex == size - 1);

        view.setCurrentSteps(root);
      }
    });
  }

  @Subscribe
  public void handleGoalChanged(FlowLineUpdateProtocol.GoalChangedEvent event) {
    goalChanged(event.flowline);
  }

  /**
   * The parameter shadows the field, so the event's flowline is used and the field is left
   * unchanged.
   */
  private void goalChanged(final FLData flowline) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        view.setGoal(flowline.getGoalTemplate(), flowline.getGoal());
      }
    });
  }

  @Override
  public void finishStep() {
    // With no steps, there is nothing to finish and no command is sent.
    if(flowline.getSteps().size() != 0) {
      super.bus.publish(new FlowLineCommandProtocol.FinishStepEvent(super.activity, super.userAgent, stepIndex));
    }
  }

  @Override
  public void showNextStep() {
    int currentIndex = stepIndex;

    // Increment, then clamp. At the last of 3 steps, 2 becomes 3 and is clamped back to 2, so
    // nothing is shown or published.
    stepIndex++;
    ImmutableList<Step> step = getStep();

    if(stepIndex != currentIndex) {
      showStep(step);

      // tell others about this update
      bus.publish(new MiniFlowLineUpdateProtocol.NextStepShown(
          super.activity, super.userAgent, flowline, stepIndex));
    }
  }

  @Override
  public void showPreviousStep() {
    int currentIndex = stepIndex;

    // At index 0, the decrement to -1 is clamped back to 0, so nothing is shown or published.
    stepIndex--;
    ImmutableList<Step> step = getStep();

    if(stepIndex != currentIndex) {
      showStep(step);

      // tell others about this update
      bus.publish(new MiniFlowLineUpdateProtocol.PreviousStepShown(
          super.activity, super.userAgent, flowline, stepIndex));
    }
  }
}
