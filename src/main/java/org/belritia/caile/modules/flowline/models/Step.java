/*
 * Holds an ordered, unmodifiable list of activities, and each edit builds a new Step from a
 * changed copy. In XML the step is just its activities collection, written through
 * FLActivity.VALUE_WRITER. Because that writer records each activity's class, ReadingActivity
 * entries come back as ReadingActivity when read.
 */
package org.belritia.caile.modules.flowline.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents a single step.
 */
public class Step {
  private List<FLActivity> activities;

  private Step(List<FLActivity> activities) {
    this.activities = ImmutableList.copyOf(activities);
  }

  public static Step createEmpty() {
    return new Step(ImmutableList.<FLActivity>of());
  }

  /**
   * Returns the activities associated with this Step.
   */
  public List<FLActivity> getActivities() {
    return activities;
  }

  /**
   * index may run from 0 to size. For example, [A, B] with addActivity(2, C) appends C and gives
   * [A, B, C].
   */
  public Step addActivity(int index, FLActivity activity) {
    List<FLActivity> newAct = Lists.newArrayListWithCapacity(activities.size() + 1);
    newAct.addAll(activities.subList(0, index));
    newAct.add(activity);
    newAct.addAll(activities.subList(index, activities.size()));
    return new Step(newAct);
  }

  /**
   * Used to swap in an edited activity, since the activities cannot be changed in place. index
   * must be below the size.
   */
  public Step setActivity(int index, FLActivity activity) {
    List<FLActivity> newAct = Lists.newArrayList(activities);
    newAct.set(index, activity);
    return new Step(newAct);
  }

  /**
   * index must be below the size, otherwise subList(index + 1, size) throws. For example, [A, B]
   * with removeActivity(0) gives [B].
   */
  public Step removeActivity(int index) {
    List<FLActivity> newAct = Lists.newArrayListWithCapacity(activities.size());
    newAct.addAll(activities.subList(0, index));
    newAct.addAll(activities.subList(index + 1, activities.size()));
    return new Step(newAct);
  }

  @Override
  public String toString() {
    return "Step";
  }

  public static final XmlWriter.ValueWriter<Step> VALUE_WRITER =
      new XmlWriter.ValueWriter<Step>() {
        @Override public void writeXml(XmlWriter out, Step o) throws XMLStreamException {
          out.writeCollection(o.activities, "activities", "activity", FLActivity.VALUE_WRITER);
        }
      };

  public static final XmlReader.ValueReader<Step> VALUE_READER = new XmlReader.ValueReader<Step>() {
    @Override public Step readXml(XmlReader in) throws XMLStreamException {
      List<FLActivity> act = Lists.newArrayList();
      in.readCollectionElement("activities", "activity", FLActivity.VALUE_READER, act);
      return new Step(act);
    }
  };

}
