/*
 * Holds one activity's flowline (its goal, steps, activities, SRL processes and reading content)
 * and a short history of finished steps, and keeps both stored as XML strings in the persistence
 * store. Startup reads both back from the store, and when the app starts the loaded state is
 * published on the bus. Each subscribed command handler builds a new flowline from the current
 * one, publishes an update event that carries it, and then writes the changed state to the store.
 * Because publishing comes first, listeners have already seen a change if the later save throws.
 */
package org.belritia.caile.modules.flowline.controllers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.EvictingQueue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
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
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class FlowLineController extends AbstractActivityController {

  private final PersistenceService store;
  private final SessionService session;
  /**
   * Store keys from the base class's makeStoreKey helper, computed once in the constructor: one
   * holds the history XML, the other the flowline XML.
   */
  private final String recentHistoryKey;
  private final String currentStepsKey;

  /**
   * Null until activityControllerStartUp runs. Handlers never edit it in place: they replace it
   * with the value that the FLData, Step and FLActivity methods return.
   */
  private FLData flowline;
  /**
   * Holds at most five finished steps. When a sixth is added, the oldest is dropped: after
   * finishing A through F in turn, it holds B through F.
   */
  private final EvictingQueue<Step> recentHistory = EvictingQueue.create(5);

  @Inject
  public FlowLineController(EventBusService bus, Activity activity, @UserAgent Agent userAgent,
      PersistenceService store, SessionService session) {
    super(bus, activity, userAgent);

    this.store = store;
    this.session = session;
    recentHistoryKey = super.makeStoreKey("recent-history");
    currentStepsKey = super.makeStoreKey("current-steps");
  }

  @Override
  protected void activityControllerStartUp() throws Exception {
    // Paired with the release calls in activityControllerShutDown. The store must be retained here
    // because it is read in the lines that follow.
    store.retain();
    session.retain();

    String recentHistoryStr = store.getValue(recentHistoryKey);
    // A missing or empty stored value means no history was saved, so the queue stays empty.
    if(!Strings.isNullOrEmpty(recentHistoryStr)) {
      recentHistory.addAll(FLData.readHistoryXml(recentHistoryStr));
    }

    String currentStepStr = store.getValue(currentStepsKey);
    // With no saved steps, it starts from an empty flowline that has an empty goal string, a new
    // GoalTemplate and the argument 1.
    if(Strings.isNullOrEmpty(currentStepStr)) {
      flowline = FLData.createEmpty("", GoalTemplate.create(), 1);
    } else {
      // The root element name "root" must match the one that saveCurrentSteps writes, or saved
      // data cannot be read back.
      XmlReader xmlReader = new XmlReader(new StringReader(currentStepStr), "root");
      flowline = FLData.readXml(xmlReader);
      xmlReader.close();
    }
  }

  @Override
  protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
    // Announces the state restored during startup, so subscribers such as the views can show it.
    super.bus.publish(new FlowLineUpdateProtocol.FlowLineLoadedEvent(super.activity, super.userAgent,
        flowline, recentHistory));
  }

  /**
   * Serialises the whole flowline under a "root" element into a string and stores it. Checked XML
   * and persistence errors are wrapped in RuntimeException, so the handlers need no throws clause.
   */
  private void saveCurrentSteps() {
    try {
      StringWriter stringWriter = new StringWriter();
      XmlWriter xmlWriter = new XmlWriter(stringWriter, "root");
      flowline.writeXml(xmlWriter);
      xmlWriter.close();

      store.setValue(currentStepsKey, stringWriter.toString());
    } catch (XMLStreamException | PersistenceException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only needed when the history queue changes, which happens in handleChangeGoal and
   * handleFinishStep.
   */
  private void saveRecentHistory() {
    try {
      String historyXml = FLData.writeHistoryXml(recentHistory);
      store.setValue(recentHistoryKey, historyXml);
    } catch (XMLStreamException | PersistenceException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void activityControllerShutDown() throws Exception {
    // Releases the services in the reverse order of the retain calls in startup.
    session.release();
    store.release();
  }

  @Override
  protected boolean canExit() {
    // Exit never waits, because every handler saves its change before it returns.
    return true;
  }

  @Override
  protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
    super.notifyReadyToExit();
  }

  @Subscribe
  public void handleChangeGoal(FlowLineCommandProtocol.ChangeGoalEvent event) {
    // The history is cleared on every goal change, whatever keepSteps says, so this handler saves
    // the history as well as the steps.
    flowline = flowline.withGoal(event.goal, event.template, event.keepSteps);
    recentHistory.clear();

    bus.publish(new FlowLineUpdateProtocol.GoalChangedEvent(event.activity, event.actor, flowline, recentHistory));

    saveRecentHistory();
    saveCurrentSteps();
  }

  @Subscribe
  public void handleFinishStep(FlowLineCommandProtocol.FinishStepEvent event) {

    // The step is read before it is removed so it can go into the history. increaseStepNumber then
    // runs once per finished step, which handleRemoveStep does not do.
    Step step = flowline.getSteps().get(event.stepIndex);
    flowline = flowline.removeStep(event.stepIndex)
                       .increaseStepNumber();
    // Adding to a full queue evicts the oldest entry.
    recentHistory.add(step);

    bus.publish(
        new FlowLineUpdateProtocol.StepFinishedEvent(event.activity, event.actor, flowline, recentHistory,
            event.stepIndex));

    saveRecentHistory();
    saveCurrentSteps();
  }

  @Subscribe
  public void handleAddStep(FlowLineCommandProtocol.AddStepEvent event) {
    // Inserts a new empty step at stepIndex. Only the steps are saved, because the history is
    // unchanged.
    flowline = flowline.addStep(event.stepIndex, Step.createEmpty());

    bus.publish(new FlowLineUpdateProtocol.StepAddedEvent(event.activity, event.actor, flowline, event.stepIndex));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleAddActivity(FlowLineCommandProtocol.AddActivityEvent event) {
    // Nested changes are rebuilt from the inside out: a new step from the old step, then a
    // flowline with that step replaced at the same index.
    Step oldStep = flowline.getSteps().get(event.stepIndex);
    Step newStep = oldStep.addActivity(event.activityIndex, event.flActivity);
    flowline = flowline.setStep(event.stepIndex, newStep);

    bus.publish(
        new FlowLineUpdateProtocol.ActivityAddedEvent(event.activity, event.actor, flowline,
            event.stepIndex, event.activityIndex));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleAddSrl(FlowLineCommandProtocol.AddSrlEvent event) {
    // Three levels are rebuilt in order: activity, step, then flowline. Each index must be valid
    // in the current flowline, or List.get throws before anything changes.
    Step oldStep = flowline.getSteps().get(event.stepIndex);
    FLActivity oldAct = oldStep.getActivities().get(event.activityIndex);
    FLActivity newAct = oldAct.addSrl(event.srlIndex, event.srlProcess);
    Step newStep = oldStep.setActivity(event.activityIndex, newAct);
    flowline = flowline.setStep(event.stepIndex, newStep);

    bus.publish(
        new FlowLineUpdateProtocol.SrlAddedEvent(event.activity, event.actor, flowline,
            event.stepIndex, event.activityIndex, event.srlIndex));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleAddContent(FlowLineCommandProtocol.AddContentEvent event) {
    Step oldStep = flowline.getSteps().get(event.stepIndex);
    FLActivity oldAct = oldStep.getActivities().get(event.activityIndex);
    // If the activity is not a ReadingActivity, this throws IllegalArgumentException and the
    // flowline stays unchanged, with nothing published or saved.
    Preconditions.checkArgument(oldAct instanceof ReadingActivity);
    FLActivity newAct =
        ((ReadingActivity) oldAct).addContent(event.contentIndex, event.content);
    Step newStep = oldStep.setActivity(event.activityIndex, newAct);
    flowline = flowline.setStep(event.stepIndex, newStep);

    bus.publish(
        new FlowLineUpdateProtocol.ContentAddedEvent(event.activity, event.actor, flowline,
            event.stepIndex, event.activityIndex, event.contentIndex));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleRemoveStep(FlowLineCommandProtocol.RemoveStepEvent event) {

    // The step is captured before removal so the event can report what was removed.
    Step removed = flowline.getSteps().get(event.stepIndex);
    flowline = flowline.removeStep(event.stepIndex);

    bus.publish(
        new FlowLineUpdateProtocol.StepRemovedEvent(event.activity, event.actor, flowline,
            event.stepIndex, removed));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleRemoveActivity(FlowLineCommandProtocol.RemoveActivityEvent event) {

    Step oldStep = flowline.getSteps().get(event.stepIndex);
    FLActivity removed = oldStep.getActivities().get(event.activityIndex);
    Step newStep = oldStep.removeActivity(event.activityIndex);
    flowline = flowline.setStep(event.stepIndex, newStep);

    bus.publish(
        new FlowLineUpdateProtocol.ActivityRemovedEvent(event.activity, event.actor, flowline, event.stepIndex,
            event.activityIndex, removed));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleRemoveSrl(FlowLineCommandProtocol.RemoveSrlEvent event) {

    Step oldStep = flowline.getSteps().get(event.stepIndex);
    FLActivity oldAct = oldStep.getActivities().get(event.activityIndex);
    // Captured before removal so the event carries the removed SRL process.
    SrlProcess removed = oldAct.getSrlProcesses().get(event.srlIndex);
    FLActivity newAct = oldAct.removeSrl(event.srlIndex);
    Step newStep = oldStep.setActivity(event.activityIndex, newAct);
    flowline = flowline.setStep(event.stepIndex, newStep);

    bus.publish(
        new FlowLineUpdateProtocol.SrlRemovedEvent(event.activity, event.actor, flowline, event.stepIndex,
            event.activityIndex, event.srlIndex, removed));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleRemoveContent(FlowLineCommandProtocol.RemoveContentEvent event) {

    Step oldStep = flowline.getSteps().get(event.stepIndex);
    FLActivity oldAct = oldStep.getActivities().get(event.activityIndex);
    // Same guard as handleAddContent: only reading activities hold content.
    Preconditions.checkArgument(oldAct instanceof ReadingActivity);
    ReadingActivity oldRead = (ReadingActivity) oldAct;
    Content removed = oldRead.getContent().get(event.contentIndex);
    ReadingActivity newAct = oldRead.removeContent(event.contentIndex);
    Step newStep = oldStep.setActivity(event.activityIndex, newAct);
    flowline = flowline.setStep(event.stepIndex, newStep);

    bus.publish(
        new FlowLineUpdateProtocol.ContentRemovedEvent(event.activity, event.actor, flowline, event.stepIndex,
            event.activityIndex, event.contentIndex, removed));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleMoveStep(FlowLineCommandProtocol.MoveStepEvent event) {
    // The insert index counts positions after removal. For steps [A,B,C], moving 0 to 2 removes A
    // to leave [B,C], then inserts at 2 to give [B,C,A].
    Step step = flowline.getSteps().get(event.oldStepIndex);
    flowline = flowline.removeStep(event.oldStepIndex)
                       .addStep(event.newStepIndex, step);

    bus.publish(
        new FlowLineUpdateProtocol.StepMovedEvent(event.activity, event.actor, flowline,
            event.oldStepIndex, event.newStepIndex));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleMoveActivity(FlowLineCommandProtocol.MoveActivityEvent event) {
    Step oldStep = flowline.getSteps().get(event.oldStepIndex);
    FLActivity moved = oldStep.getActivities().get(event.oldActivityIndex);
    Step newStep = oldStep.removeActivity(event.oldActivityIndex);
    // The source step is written back before the destination is read. When both step indexes are
    // the same, the destination already lacks the moved activity, so newActivityIndex counts
    // positions after removal.
    flowline = flowline.setStep(event.oldStepIndex, newStep);

    Step destStep = flowline.getSteps().get(event.newStepIndex);
    destStep = destStep.addActivity(event.newActivityIndex, moved);
    flowline = flowline.setStep(event.newStepIndex, destStep);

    bus.publish(
        new FlowLineUpdateProtocol.ActivityMovedEvent(event.activity, event.actor, flowline,
            event.oldStepIndex, event.oldActivityIndex,
            event.newStepIndex, event.newActivityIndex));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleMoveSrl(FlowLineCommandProtocol.MoveSrlEvent event) {

    Step oldStep = flowline.getSteps().get(event.oldStepIndex);
    FLActivity oldAct = oldStep.getActivities().get(event.oldActivityIndex);
    SrlProcess moved = oldAct.getSrlProcesses().get(event.oldSrlIndex);
    FLActivity newAct = oldAct.removeSrl(event.oldSrlIndex);
    Step newStep = oldStep.setActivity(event.oldActivityIndex, newAct);
    flowline = flowline.setStep(event.oldStepIndex, newStep);

    // As in handleMoveActivity, the destination is read from the updated flowline, so a move
    // within one activity indexes the list after removal.
    Step destStep = flowline.getSteps().get(event.newStepIndex);
    FLActivity destAct = destStep.getActivities().get(event.newActivityIndex);
    FLActivity newDestAct = destAct.addSrl(event.newSrlIndex, moved);
    Step newDestStep = destStep.setActivity(event.newActivityIndex, newDestAct);
    flowline = flowline.setStep(event.newStepIndex, newDestStep);

    bus.publish(
        new FlowLineUpdateProtocol.SrlMovedEvent(event.activity, event.actor, flowline,
            event.oldStepIndex, event.oldActivityIndex, event.oldSrlIndex,
            event.newStepIndex, event.newActivityIndex, event.newSrlIndex));

    saveCurrentSteps();
  }

  @Subscribe
  public void handleMoveContent(FlowLineCommandProtocol.MoveContentEvent event) {

    Step oldStep = flowline.getSteps().get(event.oldStepIndex);
    // Casts directly, without the Preconditions check used elsewhere. A source that is not a
    // reading activity throws ClassCastException here, before the flowline changes.
    ReadingActivity oldAct = (ReadingActivity) oldStep.getActivities().get(event.oldActivityIndex);
    Content moved = oldAct.getContent().get(event.oldContentIndex);
    ReadingActivity newAct = oldAct.removeContent(event.oldContentIndex);
    Step newStep = oldStep.setActivity(event.oldActivityIndex, newAct);
    flowline = flowline.setStep(event.oldStepIndex, newStep);

    Step destStep = flowline.getSteps().get(event.newStepIndex);
    ReadingActivity destAct = (ReadingActivity) destStep.getActivities().get(event.newActivityIndex);
    ReadingActivity newDestAct = destAct.addContent(event.newContentIndex, moved);
    Step newDestStep = destStep.setActivity(event.newActivityIndex, newDestAct);
    flowline = flowline.setStep(event.newStepIndex, newDestStep);

    bus.publish(
        new FlowLineUpdateProtocol.ContentMovedEvent(event.activity, event.actor, flowline,
            event.oldStepIndex, event.oldActivityIndex, event.oldContentIndex,
            event.newStepIndex, event.newActivityIndex, event.newContentIndex));

    saveCurrentSteps();
  }
}
