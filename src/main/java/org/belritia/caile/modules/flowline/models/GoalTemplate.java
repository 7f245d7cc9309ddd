/*
 * Holds a prefix and a postfix placed around a goal string, with equality and hashing based on
 * both values. withGoal joins them as prefix, goal and postfix. writeXml and VALUE_WRITER both
 * write the prefix and then the postfix, which is the order VALUE_READER reads them in.
 */
package org.belritia.caile.modules.flowline.models;

import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents a template for a known goal. Contains a prefix and a postfix. The empty case has
 * both prefix and postfix as empty strings.
 */
public class GoalTemplate {
  private final String prefix;
  private final String postfix;

  public static GoalTemplate create() {
    return new GoalTemplate("", "");
  }

  /**
   * Both parts are null-checked here. VALUE_READER calls the private constructor directly, so it
   * skips these checks.
   */
  public static GoalTemplate create(String prefix, String postfix) {
    Preconditions.checkNotNull(prefix);
    Preconditions.checkNotNull(postfix);
    return new GoalTemplate(prefix, postfix);
  }

  private GoalTemplate(String prefix, String postfix) {
    this.prefix = prefix;
    this.postfix = postfix;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getPostfix() {
    return postfix;
  }

  public String withGoal(String goal) {
    return prefix + goal + postfix;
  }

  @Override
  public int hashCode() {
    return Objects.hash(prefix, postfix);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof GoalTemplate)) {
      return false;
    }
    GoalTemplate that = (GoalTemplate) obj;
    return Objects.equals(prefix, that.prefix) && Objects.equals(postfix, that.postfix);
  }

  @Override
  public String toString() {
    if (prefix.isEmpty() && postfix.isEmpty()) {
      return "";
    } else {
      return prefix + "___" + postfix;
    }
  }

  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("prefix", prefix);
    out.writeElement("postfix", postfix);
  }

  public static final XmlWriter.ValueWriter<GoalTemplate> VALUE_WRITER = new XmlWriter.ValueWriter<GoalTemplate>() {
    @Override public void writeXml(XmlWriter out, GoalTemplate obj) throws XMLStreamException {
      out.writeElement("prefix", obj.prefix);
      out.writeElement("postfix", obj.postfix);
    }
  };

  public static final XmlReader.ValueReader<GoalTemplate> VALUE_READER = new XmlReader.ValueReader<GoalTemplate>() {
    @Override public GoalTemplate readXml(XmlReader in) throws XMLStreamException {
      String prefix = in.readStringElement("prefix");
      String postfix = in.readStringElement("postfix");
      return new GoalTemplate(prefix, postfix);
    }
  };
}
