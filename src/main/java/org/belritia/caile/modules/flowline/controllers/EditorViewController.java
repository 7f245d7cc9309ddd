/*
 * Connects the flowline editor view to the event bus. Update events are turned by convert into a
 * tree of view nodes: a root, then steps, then activities, then under each activity its contents
 * and SRL processes. The view is then updated on the Swing event thread. Edits from the view
 * arrive through the Delegate methods, which turn positions in that tree back into step, activity,
 * SRL and content numbers and publish the matching command events. The tree is only redrawn when
 * an update event comes back.
 */
package org.belritia.caile.modules.flowline.controllers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.flowline.models.Content;
import org.belritia.caile.modules.flowline.models.FLActivity;
import org.belritia.caile.modules.flowline.models.FLData;
import org.belritia.caile.modules.flowline.models.GoalTemplate;
import org.belritia.caile.modules.flowline.models.ReadingActivity;
import org.belritia.caile.modules.flowline.models.SrlProcess;
import org.belritia.caile.modules.flowline.models.Step;
import org.belritia.caile.modules.flowline.protocols.FlowLineCommandProtocol;
import org.belritia.caile.modules.flowline.protocols.FlowLineUpdateProtocol;
import org.belritia.caile.modules.flowline.views.EditorView;
import org.belritia.caile.modules.flowline.views.models.ActivityNode;
import org.belritia.caile.modules.flowline.views.models.ContentActivityNode;
import org.belritia.caile.modules.flowline.views.models.ContentNode;
import org.belritia.caile.modules.flowline.views.models.Node;
import org.belritia.caile.modules.flowline.views.models.Root;
import org.belritia.caile.modules.flowline.views.models.SrlNode;
import org.belritia.caile.modules.flowline.views.models.StepNode;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

public class EditorViewController extends AbstractActivityController implements EditorView.Delegate {
  /**
   * Injected into the field; it is used only by the two unknown-type helpers.
   */
  @Inject private Logger logger;

  private final PersistenceService store;
  private final SessionService session;
  private EditorView view;

  @Inject
  public EditorViewController(
      EventBusService bus,
      Activity activity,
      @UserAgent Agent userAgent,
      EditorView view,
      PersistenceService store,
      SessionService session
      ) {
    super(bus, activity, userAgent);
    this.store = store;
    this.session = session;
    this.view = view;
  }

  /**
   * Both services stay retained for the controller's lifetime. invokeAndWait blocks until the view
   * has built its components on the event thread, so later invokeLater updates find them in place.
   */
  @Override protected void activityControllerStartUp() throws Exception {
    this.store.retain();
    this.session.retain();

    // Init the views
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override public void run() {
        view.initComponents();
      }
    });
  }

  @Override
  protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
  }

  /**
   * Releases in the reverse order of the retains at start-up.
   */
  @Override protected void activityControllerShutDown() throws Exception {
    this.session.release();
    this.store.release();
  }

  @Override
  protected boolean canExit() {
    return true;
  }

  /**
   * Nothing is buffered here, so readiness is reported at once.
   */
  @Override
  protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
    super.notifyReadyToExit();
  }

  /**
   * Converts the given list of model objects into a Root node. The steps are
   * numbered starting at the given step number.
   *
   * @param steps list of model objects.
   * @param stepNumber the number of the 1st step.
   * @return the Root node for the steps.
   */
  static Root convert(List<Step> steps, int stepNumber) {
    Root root = new Root();

    List<StepNode> stepNodes = Lists.newArrayList();

    ListIterator<Step> stepIter = steps.listIterator();

    while (stepIter.hasNext()) {
      Step step = stepIter.next();

      // A step's number is its list position plus the starting number: with stepNumber 3, two
      // steps get 3 and 4.
      StepNode stepNode = new StepNode(root, stepIter.previousIndex() + stepNumber);
      stepNodes.add(stepNode);

      List<Node> activities = Lists.newArrayList();
      for (FLActivity activity : step.getActivities()) {
        if (activity instanceof ReadingActivity) {
          ReadingActivity oldRead = (ReadingActivity)activity;
          ContentActivityNode newRead = new ContentActivityNode(stepNode, oldRead);
          activities.add(newRead);

          List<SrlNode> newSrls = Lists.newArrayList();
          for (SrlProcess srl : activity.getSrlProcesses()) {
            SrlNode newSrl = new SrlNode(newRead, srl);
            newSrls.add(newSrl);
          }

          List<ContentNode> newContents = Lists.newArrayList();
          for (Content content : oldRead.getContent()) {
            ContentNode newContent = new ContentNode(newRead, content);
            newContents.add(newContent);
          }

          // A reading activity's children are its content nodes followed by its SRL nodes; the
          // index code in insertNode, removeNodeFromParent and moveNode subtracts the content
          // count to get an SRL's position.
          newRead.setChildren(newContents, newSrls);
        } else {
          // Any other activity gets only SRL children.
          ActivityNode newAct = new ActivityNode(stepNode, activity);
          activities.add(newAct);

          List<SrlNode> newSrls = Lists.newArrayList();
          for (SrlProcess srl : activity.getSrlProcesses()) {
            SrlNode newSrl = new SrlNode(newAct, srl);
            newSrls.add(newSrl);
          }

          newAct.setChildren(newSrls);
        }
      }

      stepNode.setChildren(activities);
    }

    root.setChildren(stepNodes);
    return root;
  }

  private static Root convert(FLData data, int stepNumber) {
    return convert(data.getSteps(), stepNumber);
  }

  @Subscribe
  public void handleLoaded(FlowLineUpdateProtocol.FlowLineLoadedEvent event) {
    historyChanged(event.history, event.flowline);
    goalChanged(event.flowline);
  }

  @Subscribe
  public void handleUpdate(final FlowLineUpdateProtocol.BaseEvent event) {
    // The tree is built on the bus thread; the Runnable then uses the finished root and the event
    // on the event thread.
    final Root root = convert(event.flowline, event.flowline.getFirstStepNumber());
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        view.setCurrentSteps(root);

        // Adding steps is turned off once the flowline holds 50 or more steps.
        view.disableAddStep(event.flowline.getSteps().size() >= 50);

        if (event instanceof FlowLineUpdateProtocol.StepAddedEvent) {
          view.stepAdded();
        }
      }
    });
  }

  @Override
  public void addStep(int index) {
    bus.publish(new FlowLineCommandProtocol.AddStepEvent(activity, userAgent, index));
  }

  @Override
  public void insertNode(Node parent, Node child, int index) {
    Event event = null;

    if (parent instanceof StepNode) {
      // The step is identified by its position among the root's children.
      int stepNumber = parent.getParent().getIndex(parent);
      // An index of -1 means append: it becomes the child count, so in a step with 3 activities
      // the new one goes to position 3.
      int activityNumber = index == -1 ? parent.getChildCount() : index;
      FLActivity flActivity;
      if (child instanceof ContentActivityNode) {
        flActivity = ((ContentActivityNode)child).getModelObject();
      } else {
        flActivity = ((ActivityNode)child).getModelObject();
      }
      event = new FlowLineCommandProtocol.AddActivityEvent(
          activity, userAgent, stepNumber, activityNumber, flActivity);
    } else if (parent instanceof ActivityNode) {
      StepNode step = (StepNode)parent.getParent();
      int stepNumber = step.getParent().getIndex(step);
      int activityNumber = parent.getParent().getIndex(parent);
      // Every child of an ordinary activity is an SRL, so the child position is the SRL number
      // directly.
      int srlNumber = index == -1 ? parent.getChildCount() : index;
      SrlProcess srl = ((SrlNode)child).getModelObject();
      event = new FlowLineCommandProtocol.AddSrlEvent(
          activity, userAgent, stepNumber, activityNumber, srlNumber, srl);
    } else if (parent instanceof ContentActivityNode) {
      ContentActivityNode read = (ContentActivityNode)parent;
      StepNode step = (StepNode)parent.getParent();
      int stepNumber = step.getParent().getIndex(step);
      int activityNumber = step.getIndex(parent);
      if (child instanceof SrlNode) {
        // Child positions count contents before SRLs, so the content count is taken off: with 2
        // contents and 1 SRL, appending gives 3 - 2 = 1, after the existing SRL.
        int srlNumber = (index == -1 ? read.getChildCount() : index) - read.getContentChildCount();
        SrlProcess srl = ((SrlNode)child).getModelObject();
        event = new FlowLineCommandProtocol.AddSrlEvent(
            activity, userAgent, stepNumber, activityNumber, srlNumber, srl);
      } else if (child instanceof ContentNode) {
        // Appending content uses the content count, which places it after the last content and
        // before the SRLs.
        int contentNumber = index == -1 ? read.getContentChildCount() : index;
        Content content = ((ContentNode)child).getModelObject();
        event = new FlowLineCommandProtocol.AddContentEvent(
            activity, userAgent, stepNumber, activityNumber, contentNumber, content);
      }
    }

    // A parent and child pair that matched no branch ends in a logged IllegalArgumentException.
    if (event != null) {
      bus.publish(event);
    } else {
      throw unknownTypes(parent, child);
    }
  }

  @Override
  public void removeNodeFromParent(Node node) {
    Event event = null;

    Node parent = node.getParent();
    // A node without a parent has no position to report, so it is rejected with
    // IllegalArgumentException.
    Preconditions.checkArgument(parent != null, "node does not have a parent", node);

    if (node instanceof StepNode) {
      int stepNumber = parent.getIndex(node);
      event = new FlowLineCommandProtocol.RemoveStepEvent(activity, userAgent, stepNumber);
    } else if (node instanceof ActivityNode || node instanceof ContentActivityNode) {
      int stepNumber = parent.getParent().getIndex(parent);
      int activityNumber = parent.getIndex(node);
      event = new FlowLineCommandProtocol.RemoveActivityEvent(
          activity, userAgent, stepNumber, activityNumber);
    } else if (node instanceof SrlNode) {
      StepNode step = (StepNode)parent.getParent();
      int stepNumber = step.getParent().getIndex(step);
      int activityNumber = step.getIndex(parent);
      int srlNumber = parent.getIndex(node);
      if (parent instanceof ContentActivityNode) {
        ContentActivityNode read = (ContentActivityNode)parent;
        // Turns the child position into an SRL number by skipping the content nodes that come
        // first.
        srlNumber -= read.getContentChildCount();
      }
      event = new FlowLineCommandProtocol.RemoveSrlEvent(
          activity, userAgent, stepNumber, activityNumber, srlNumber);
    } else if (node instanceof ContentNode) {
      StepNode step = (StepNode)parent.getParent();
      int stepNumber = step.getParent().getIndex(step);
      int activityNumber = step.getIndex(parent);
      // Contents lead a reading activity's children, so the child position is already the content
      // number.
      int contentNumber = parent.getIndex(node);
      event = new FlowLineCommandProtocol.RemoveContentEvent(
          activity, userAgent, stepNumber, activityNumber, contentNumber);
    }

    if (event != null) {
      bus.publish(event);
    } else {
      throw unknownType(node);
    }
  }

  /**
   * Logs at SEVERE and then throws; the RuntimeException return type lets callers write throw
   * unknownType(...), so their methods have no path that falls through.
   */
  private RuntimeException unknownType(Object node) {
    RuntimeException e = new IllegalArgumentException("Unknown node type: " + node.getClass());
    logger.log(Level.SEVERE, "", e);
    throw e;
  }

  private RuntimeException unknownTypes(Object parent, Object child) {
    RuntimeException e = new IllegalArgumentException(
        "Unknown types - Parent type: " + parent.getClass() + ". Child type: " + child.getClass());
    logger.log(Level.SEVERE, "", e);
    throw e;
  }

  @Override
  public void finishStep(StepNode step) {
    // The step is identified by its position among the root's children.
    int stepNumber = step.getParent().getIndex(step);
    bus.publish(new FlowLineCommandProtocol.FinishStepEvent(activity, userAgent, stepNumber));
  }

  @Subscribe
  public void handleStepFinished(FlowLineUpdateProtocol.StepFinishedEvent event) {
    historyChanged(event.history, event.flowline);
  }

  private void historyChanged(final List<Step> history, FLData flowline) {
    // History steps are numbered to end just before the current list: with first step number 5 and
    // 3 history steps they get 2, 3 and 4.
    int stepNumber = flowline.getFirstStepNumber() - history.size();
    final Root historyR = convert(history, stepNumber);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        view.setRecentHistory(historyR);
      }
    });
  }

  @Override
  public void moveNode(Node parent, Node child, int index) {
    Event event = null;
    // The old position is read from the tree as it stands; the published command describes the
    // move relative to it.
    int childsIndex = child.getParent().getIndex(child);

    if (parent == child.getParent()) {
      int i = index;
      if (index == -1) {
        if (parent instanceof ContentActivityNode && child instanceof ContentNode) {
          i = ((ContentActivityNode)parent).getContentChildCount();
        } else {
          i = parent.getChildCount();
        }
      }
      // Dropping a node on its own position or just after it leaves the order unchanged: a child
      // at 2 dropped at 2 or 3 publishes nothing.
      if (i == childsIndex || i == childsIndex + 1) {
        return;
      }

      // The model removes the node before it inserts it again, so the target shifts: -1 becomes
      // the last position after removal, and a downward move drops by one, e.g. from 1 to index 4
      // becomes 3.
      if (index == -1) {
        index = parent.getChildCount() - 1;
        if (parent instanceof ContentActivityNode && child instanceof ContentNode) {
          // Remember that the new position will be used only after the item is
          // removed from the model. parent.getChildCount() will still count
          // the child node.
          index = ((ContentActivityNode)parent).getContentChildCount() - 1;
        }
      } else if (index > childsIndex) {
        // Moving down.
        // We subtract one because the node is removed before it is inserted.
        --index;
      }
    }

    // An index that is still -1 here belongs to a move into another parent and resolves to
    // appending there.
    if (child instanceof StepNode) {
      int newStepIndex = index == -1 ? parent.getChildCount() : index;
      event = new FlowLineCommandProtocol.MoveStepEvent(
          activity, userAgent, childsIndex, newStepIndex);
    } else if (child instanceof ActivityNode || child instanceof ContentActivityNode) {
      // Activities are located by step position and position within the step; the new parent is
      // the target step.
      Node oldStep = child.getParent();
      int oldStepIndex = oldStep.getParent().getIndex(oldStep);
      int newStepIndex = parent.getParent().getIndex(parent);
      int newActivityIndex = index == -1 ? parent.getChildCount() : index;
      event = new FlowLineCommandProtocol.MoveActivityEvent(
          activity, userAgent, oldStepIndex, childsIndex, newStepIndex, newActivityIndex);
    } else if (child instanceof SrlNode) {
      Node oldActivity = child.getParent();
      Node oldStep = oldActivity.getParent();
      int oldStepIndex = oldStep.getParent().getIndex(oldStep);
      int oldActivityIndex = oldStep.getIndex(oldActivity);

      Node newStep = parent.getParent();
      int newStepIndex = newStep.getParent().getIndex(newStep);
      int newActivityIndex = newStep.getIndex(parent);

      // SRL positions on both the old and the new side skip the content children of reading
      // activities.
      int oldSrlIndex = childsIndex;
      if (oldActivity instanceof ContentActivityNode) {
        ContentActivityNode read = (ContentActivityNode)oldActivity;
        oldSrlIndex -= read.getContentChildCount();
      }

      int newSrlIndex = index == -1 ? parent.getChildCount() : index;
      if (parent instanceof ContentActivityNode) {
        ContentActivityNode read = (ContentActivityNode)parent;
        newSrlIndex -= read.getContentChildCount();
      }

      event = new FlowLineCommandProtocol.MoveSrlEvent(
          activity, userAgent, oldStepIndex, oldActivityIndex, oldSrlIndex,
          newStepIndex, newActivityIndex, newSrlIndex);
    } else if (child instanceof ContentNode) {
      Node oldActivity = child.getParent();
      Node oldStep = oldActivity.getParent();
      int oldStepIndex = oldStep.getParent().getIndex(oldStep);
      int oldActivityIndex = oldStep.getIndex(oldActivity);

      Node newStep = parent.getParent();
      int newStepIndex = newStep.getParent().getIndex(newStep);
      int newActivityIndex = newStep.getIndex(parent);

      // The old content index is the child position itself, since contents lead; appending goes
      // after the last content.
      int newContentIndex =
          index == -1 ? ((ContentActivityNode)parent).getContentChildCount() : index;

      event = new FlowLineCommandProtocol.MoveContentEvent(
          activity, userAgent, oldStepIndex, oldActivityIndex, childsIndex,
          newStepIndex, newActivityIndex, newContentIndex);
    }

    if (event != null) {
      bus.publish(event);
    } else {
      throw unknownTypes(parent, child);
    }
  }

  @Override
  public void changeGoal(String goal, GoalTemplate template, boolean keepSteps) {
    // The view's goal is not changed here; it is redrawn when a GoalChangedEvent or
    // FlowLineLoadedEvent arrives.
    bus.publish(new FlowLineCommandProtocol.ChangeGoalEvent(
        activity, userAgent, goal, template, keepSteps));
  }

  @Subscribe
  public void handleGoalChanged(FlowLineUpdateProtocol.GoalChangedEvent event) {
    // Goal and history updates are queued on the event thread as two separate tasks, goal first.
    goalChanged(event.flowline);
    historyChanged(event.history, event.flowline);
  }

  private void goalChanged(final FLData flowline) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The template and goal are read from the flowline when the task runs, not when it was
        // queued.
        view.setGoal(flowline.getGoalTemplate(), flowline.getGoal());
      }
    });
  }
}
