/*
 * Holds an activity together with an ordered, unmodifiable list of SRL processes, and every edit
 * returns a new object instead of changing this one. Edits go through withSrl, which subclasses
 * override so that addSrl and removeSrl keep the subclass type and its extra data. writeXml writes
 * the runtime class name first, then the activity's name and display name, then the SRL list.
 * VALUE_READER reads those elements back in the same order and then picks the type to build from
 * the class name.
 */
package org.belritia.caile.modules.flowline.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents a single activity in a FlowLine step.
 */
public class FLActivity {

  protected final Activity activity;
  private final List<SrlProcess> srl;

  FLActivity(Activity activity, List<SrlProcess> srl) {
    this.activity = activity;
    // The list is copied into an ImmutableList, so later changes to the caller's list do not show
    // up here, and null elements are rejected.
    this.srl = ImmutableList.copyOf(srl);
  }

  public static FLActivity createEmpty(Activity activity) {
    return new FLActivity(activity, ImmutableList.of());
  }

  /**
   * Returns the activity that this object represents.
   */
  public Activity getActivity() {
    return activity;
  }

  public List<SrlProcess> getSrlProcesses() {
    return srl;
  }

  /**
   * srlNumber is the position to insert at and may run from 0 up to the current size. For example,
   * [A, B] with addSrl(1, C) gives [A, C, B]; any other value makes subList throw.
   */
  public FLActivity addSrl(int srlNumber, SrlProcess process) {
    List<SrlProcess> newSrl = Lists.newArrayListWithCapacity(srl.size() + 1);
    newSrl.addAll(srl.subList(0, srlNumber));
    newSrl.add(process);
    newSrl.addAll(srl.subList(srlNumber, srl.size()));
    return withSrl(newSrl);
  }

  /**
   * Subclasses override this so that addSrl and removeSrl return the subclass with its own state
   * copied across.
   */
  protected FLActivity withSrl(List<SrlProcess> newSrl) {
    return new FLActivity(activity, newSrl);
  }

  /**
   * srlNumber must be below the current size, otherwise subList(srlNumber + 1, size) throws. For
   * example, [A, B, C] with removeSrl(1) gives [A, C].
   */
  public FLActivity removeSrl(int srlNumber) {
    List<SrlProcess> newSrl = Lists.newArrayListWithCapacity(srl.size());
    newSrl.addAll(srl.subList(0, srlNumber));
    newSrl.addAll(srl.subList(srlNumber + 1, srl.size()));
    return withSrl(newSrl);
  }


  @Override
  public String toString() {
    return activity.getDisplayName();
  }

  @OverridingMethodsMustInvokeSuper
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // The class name comes first because the reader needs it to choose the type to build;
    // subclasses write their extra elements after this method returns.
    out.writeElement("class", getClass().getName());
    out.startElement("activity");
    out.writeElement("name", activity.getName());
    out.writeElement("display-name", activity.getDisplayName());
    out.endElement();
    out.writeCollection(srl, "srls", "srl", SrlProcess.VALUE_WRITER);
  }

  public static final XmlWriter.ValueWriter<FLActivity> VALUE_WRITER = new XmlWriter.ValueWriter<FLActivity>() {
    @Override public void writeXml(XmlWriter out, FLActivity o) throws XMLStreamException {
      o.writeXml(out);
    }
  };

  public static final XmlReader.ValueReader<FLActivity> VALUE_READER = new XmlReader.ValueReader<FLActivity>() {
    @Override public FLActivity readXml(XmlReader in) throws XMLStreamException {
      try {
        Class<?> clazz = Class.forName(in.readStringElement("class"));
        in.enterElement("activity");
        Activity activity =
            new Activity(in.readStringElement("name"), in.readStringElement("display-name"));
        in.exitElement();
        List<SrlProcess> srl = Lists.newArrayList();
        in.readCollectionElement("srls", "srl", SrlProcess.VALUE_READER, srl);
        // The match is on the exact class, so only these two types can be read back. A
        // ReadingActivity goes on to read its own elements from the same reader, after the shared
        // ones.
        if (clazz == FLActivity.class) {
          return new FLActivity(activity, srl);
        } else if (clazz == ReadingActivity.class) {
          return ReadingActivity.readXml(activity, srl, in);
        } else {
          throw new RuntimeException("Cannot create FLActivity of class " + clazz.getName());
        }
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
  };
}
