/*
 * Holds a goal, its template, a starting step number and an ordered list of steps, and every edit
 * copies the list into a new FLData. writeXml and readXml handle the goal, the template, the step
 * number and the steps in the same order, so the two must change together. The history methods
 * write a bare collection of steps as its own document under a "flowline-history" root, and read
 * it back.
 */
package org.belritia.caile.modules.flowline.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents the current FlowLine data.
 */
public class FLData {

  private final List<Step> steps;
  /**
   * Set by the caller at creation. increaseStepNumber adds one, and withGoal resets it to 1.
   */
  private final int stepNumber;
  private final String goal;
  private final GoalTemplate template;

  private FLData(String goal, GoalTemplate template, int stepNumber, List<Step> steps) {
    this.stepNumber = stepNumber;
    this.steps = ImmutableList.copyOf(steps);
    this.goal = goal;
    this.template = template;
  }

  public static FLData createEmpty(String goal, GoalTemplate template, int stepNumber) {
    return new FLData(goal, template, stepNumber, ImmutableList.of());
  }

  public int getFirstStepNumber() {
    return stepNumber;
  }

  public List<Step> getSteps() {
    return steps;
  }

  public String getGoal() {
    return goal;
  }

  public GoalTemplate getGoalTemplate() {
    return template;
  }

  @Override
  public String toString() {
    return "Step " + stepNumber + ", " + steps.size() + " total, goal=" + goal;
  }

  /**
   * index may run from 0 to size. For example, steps [S1, S2] with addStep(0, S0) gives [S0, S1,
   * S2].
   */
  public FLData addStep(int index, Step step) {
    List<Step> newSteps = Lists.newArrayListWithCapacity(steps.size() + 1);
    newSteps.addAll(steps.subList(0, index));
    newSteps.add(step);
    newSteps.addAll(steps.subList(index, steps.size()));
    return new FLData(goal, template, stepNumber, newSteps);
  }

  /**
   * index must already exist, because List.set throws on any index from size upward.
   */
  public FLData setStep(int index, Step step) {
    List<Step> newSteps = Lists.newArrayList(steps);
    newSteps.set(index, step);
    return new FLData(goal, template, stepNumber, newSteps);
  }

  public FLData removeStep(int index) {
    List<Step> newSteps = Lists.newArrayList(steps);
    // index is an int, so this removes by position and not by matching a Step.
    newSteps.remove(index);
    return new FLData(goal, template, stepNumber, newSteps);
  }

  public FLData increaseStepNumber() {
    return new FLData(goal, template, stepNumber + 1, steps);
  }

  /**
   * Changing the goal always resets the step number to 1. When keepSteps is false the steps are
   * dropped as well.
   */
  public FLData withGoal(String goal, GoalTemplate template, boolean keepSteps) {
    return new FLData(goal, template, 1, keepSteps ? steps : ImmutableList.<Step>of());
  }

  /**
   * The element order here must match readXml, because the reader reads goal, goal-template,
   * first-step-number and then the steps in sequence.
   */
  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("goal", goal);
    out.writeElement("goal-template", template, GoalTemplate.VALUE_WRITER);
    out.writeElement("first-step-number", stepNumber);
    out.writeCollection(steps, "flowline-steps", "step", Step.VALUE_WRITER);
  }

  public static XmlWriter.ValueWriter<FLData> VALUE_WRITER = new XmlWriter.ValueWriter<FLData>() {
    @Override public void writeXml(XmlWriter out, FLData o) throws XMLStreamException {
      o.writeXml(out);
    }
  };

  public static XmlReader.ValueReader<FLData> VALUE_READER = new XmlReader.ValueReader<FLData>() {
    @Override public FLData readXml(XmlReader in) throws XMLStreamException {
      return FLData.readXml(in);
    }
  };

  public static FLData readXml(XmlReader in) throws XMLStreamException {
    String goal = in.readStringElement("goal");
    GoalTemplate template = in.readElement("goal-template", GoalTemplate.VALUE_READER);
    int stepNumber = in.readIntegerElement("first-step-number");
    List<Step> steps = Lists.newArrayList();
    in.readCollectionElement("flowline-steps", "step", Step.VALUE_READER, steps);
    return new FLData(goal, template, stepNumber, steps);
  }

  /**
   * Writes the steps into a string buffer under the "flowline-history" root and closes the writer
   * before the buffer is read. readHistoryXml reads this format back.
   */
  public static String writeHistoryXml(Collection<Step> steps) throws XMLStreamException {
    StringWriter sw = new StringWriter();
    XmlWriter out = new XmlWriter(sw, "flowline-history");
    out.writeCollection(steps, "steps", "step", Step.VALUE_WRITER);
    out.close();
    return sw.toString();
  }

  /**
   * Expects the same root and element names that writeHistoryXml produces, and returns a fresh,
   * changeable list of the steps.
   */
  public static List<Step> readHistoryXml(String value) throws XMLStreamException {
    XmlReader in = new XmlReader(new StringReader(value), "flowline-history");
    List<Step> steps = Lists.newArrayList();
    in.readCollectionElement("steps", "step", Step.VALUE_READER, steps);
    in.close();
    return steps;
  }
}
