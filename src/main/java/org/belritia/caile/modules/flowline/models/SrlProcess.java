/*
 * Wraps a single name string, which getSrl and toString both return, and which is stored as one
 * "name" element by VALUE_WRITER and read back by VALUE_READER.
 */
package org.belritia.caile.modules.flowline.models;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Represents a single SRL process.
 */
public class SrlProcess {
  private final String name;

  public SrlProcess(String name) {
    this.name = name;
  }

  /**
   * Returns the name of this SrlProcess.
   */
  public String getSrl() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  public static final XmlWriter.ValueWriter<SrlProcess> VALUE_WRITER = new XmlWriter.ValueWriter<SrlProcess>() {
    @Override public void writeXml(XmlWriter out, SrlProcess o) throws XMLStreamException {
      out.writeElement("name", o.name);
    }
  };

  /**
   * The name is read as the only element, so the reader and writer must keep that single-element
   * layout in step.
   */
  public static final XmlReader.ValueReader<SrlProcess> VALUE_READER = new XmlReader.ValueReader<SrlProcess>() {
    @Override public SrlProcess readXml(XmlReader in) throws XMLStreamException {
      String name = in.readStringElement("name");
      return new SrlProcess(name);
    }
  };

}
