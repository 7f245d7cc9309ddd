package org.belritia.caile.modules.flowline.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents a reading based activity. It contains the same data as a FLActivity, but also
 * contains a list of content items.
 */
public class ReadingActivity extends FLActivity {

  /**
   * Always holds an immutable copy; changes return a new ReadingActivity.
   */
  private List<Content> content;

  private ReadingActivity(Activity activity, List<SrlProcess> srl, List<Content> content) {
    super(activity, srl);
    this.content = ImmutableList.copyOf(content);
  }

  public static ReadingActivity createEmpty(Activity activity) {
    return new ReadingActivity(activity, ImmutableList.<SrlProcess>of(), ImmutableList.<Content>of());
  }

  /**
   * Returns the content items of this activity.
   */
  public List<Content> getContent() {
    return content;
  }

  /**
   * Returns either a Content or SrlProcess in this object at the given index. Since ReadingActivity
   * is essentially an overloaded list consisting of a list of Content elements and a list of
   * SrlProcesses elements, this method allows those objects to be treated as a single tree.
   */
  public Object getChild(int index) {
    // Content items come first, then SRL processes. With 2 content items and 3 processes, index 1
    // is content 1, index 3 is process 1, and index 5 throws IndexOutOfBoundsException.
    Preconditions.checkElementIndex(index, content.size() + getSrlProcesses().size());
    if (index >= content.size()) {
      return getSrlProcesses().get(index - content.size());
    } else {
      return content.get(index);
    }
  }


  /**
   * index runs from 0 to size inclusive. The SRL processes are carried over unchanged.
   */
  public ReadingActivity addContent(int index, Content item) {
    List<Content> newContent = Lists.newArrayListWithCapacity(content.size() + 1);
    newContent.addAll(content.subList(0, index));
    newContent.add(item);
    newContent.addAll(content.subList(index, content.size()));
    return new ReadingActivity(activity, getSrlProcesses(), newContent);
  }

  /**
   * index must be in 0..size-1; anything else throws from subList.
   */
  public ReadingActivity removeContent(int index) {
    List<Content> newContent = Lists.newArrayListWithCapacity(content.size());
    newContent.addAll(content.subList(0, index));
    newContent.addAll(content.subList(index + 1, content.size()));
    return new ReadingActivity(activity, getSrlProcesses(), newContent);
  }

  /**
   * Without this, addSrl and removeSrl inherited from FLActivity would return a plain FLActivity
   * and drop the content list.
   */
  @Override
  protected ReadingActivity withSrl(List<SrlProcess> newSrl) {
    return new ReadingActivity(activity, newSrl, content);
  }

  @Override @OverridingMethodsMustInvokeSuper
  public void writeXml(XmlWriter out) throws XMLStreamException {
    // The superclass elements must come first, because FLActivity.VALUE_READER reads them before
    // handing over to readXml for the contents.
    super.writeXml(out);
    out.writeCollection(content, "contents", "content", Content.VALUE_WRITER);
  }

  /**
   * Called only after class, activity and srls have been read, so this reads the contents element
   * alone.
   */
  static ReadingActivity readXml(Activity activity, List<SrlProcess> srl, XmlReader in)
      throws XMLStreamException {
    List<Content> content = Lists.newArrayList();
    in.readCollectionElement("contents", "content", Content.VALUE_READER, content);
    return new ReadingActivity(activity, srl, content);
  }
}
