/*
 * Holds an immutable position with two serialised forms: a string form built by toString and
 * parsed by fromString, and an XML form of an x element then a y element. The static VALUE_WRITER
 * and VALUE_READER adapt the XML form so generic XmlWriter and XmlReader code can handle Points.
 * Equality and hashing compare the exact double values.
 */
package org.belritia.caile.modules.causalmap.models;

import com.google.common.base.MoreObjects;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A position in drawing coordinates. toString and fromString are a wire format: move events carry
 * centres as "Point{x=1.5, y=2.0}".
 */
public class Point {
  private final double x;
  private final double y;
  
  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }
  
  public double getX() {
    return x;
  }
  
  public double getY() {
    return y;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Point)) {
      return false;
    }
    Point other = (Point) obj;
    // Double.compare, not ==, so NaN equals NaN and 0.0 differs from -0.0, matching the
    // Double.hashCode values used in hashCode.
    return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
  }
  
  @Override
  public int hashCode() {
    return 31 * Double.hashCode(x) + Double.hashCode(y);
  }
  
  @Override
  public String toString() {
    // This labelled form is what fromString takes apart, so changing the labels, their order or
    // the separator breaks parsing.
    return MoreObjects.toStringHelper(this)
        .add("x", x)
        .add("y", y).toString();
  }
  
  /**
   * Parses the "Point{x=..., y=...}" form produced by toString(). Input of another shape throws
   * NumberFormatException or StringIndexOutOfBoundsException.
   */
  public static Point fromString(String s) {
    int xIndex = s.indexOf("x=");
    int yIndex = s.indexOf("y=");
    // Worked trace for "Point{x=1.5, y=2.0}": xIndex is 6 and yIndex is 13, so x is substring(8,
    // 11) = "1.5", where yIndex - 2 skips ", "; y is substring(15, 18) = "2.0", where length - 1
    // drops the closing "}".
    double x = Double.parseDouble(s.substring(xIndex + 2, yIndex - 2));
    double y = Double.parseDouble(s.substring(yIndex + 2, s.length() - 1));
    return new Point(x, y);
  }
  
  /**
   * Reads x before y, in the order writeXml writes them.
   */
  public static Point readXml(XmlReader in) throws XMLStreamException {
    double x = in.readDoubleElement("x");
    double y = in.readDoubleElement("y");
    return new Point(x, y);
  }
  
  public static Point readXml(Reader in) throws XMLStreamException {
    // Wraps the raw Reader, reads through the XmlReader overload, then closes the wrapper; it
    // passes the same "point" name that writeXml(Writer) passes.
    XmlReader xmlIn = new XmlReader(in, "point");
    Point point = readXml(xmlIn);
    xmlIn.close();
    return point;
  }
  
  public void writeXml(XmlWriter out) throws XMLStreamException {
    out.writeElement("x", x);
    out.writeElement("y", y);
  }
  
  public void writeXml(Writer out) throws XMLStreamException {
    XmlWriter xmlOut = new XmlWriter(out, "point");
    writeXml(xmlOut);
    xmlOut.close();
  }
  
  /**
   * Delegates to the instance writeXml, so the element order stays x then y, as readXml expects.
   */
  public static final XmlWriter.ValueWriter<Point> VALUE_WRITER = new XmlWriter.ValueWriter<Point>() {
    @Override
    public void writeXml(XmlWriter out, Point point) throws XMLStreamException {
      point.writeXml(out);
    }
  };
  
  public static final XmlReader.ValueReader<Point> VALUE_READER = new XmlReader.ValueReader<Point>() {
    @Override
    public Point readXml(XmlReader in) throws XMLStreamException {
      return Point.readXml(in);
    }
  };
}
