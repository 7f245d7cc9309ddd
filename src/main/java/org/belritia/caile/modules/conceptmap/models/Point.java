/*
 * Holds an immutable position that code outside subclasses builds through create. Equality uses
 * instanceof and the exact double values, so a subclass instance with the same coordinates equals
 * a plain Point and hashes alike. XML is written as an x element then a y element, and the static
 * adapters let generic XmlWriter and XmlReader code use that form.
 */
package org.belritia.caile.modules.conceptmap.models;

import com.google.common.base.MoreObjects;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * A position in drawing coordinates, the centre of a concept or link. Subclasses may add their
 * own string and XML forms; equality is on x and y alone.
 */
@Immutable
public class Point {
    private final double x;
    private final double y;
    
    /**
     * Protected so that only subclasses call it directly; other code goes through create.
     */
    protected Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
    
    public static Point create(double x, double y) {
        return new Point(x, y);
    }
    
    public double getX() { return x; }
    
    public double getY() { return y; }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Point)) {
            return false;
        }
        Point other = (Point) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // Double.hashCode values in hashCode.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }
    
    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("x", x)
                .add("y", y).toString();
    }
    
    /** Reads x before y, in the order writeXml writes them. */
    public static Point readXml(XmlReader in) throws XMLStreamException {
        double x = in.readDoubleElement("x");
        double y = in.readDoubleElement("y");
        // Built through create, so the result is a plain Point even when a subclass instance was
        // written.
        return create(x, y);
    }
    
    public void writeXml(XmlWriter out) throws XMLStreamException {
        // The order x then y must match readXml, which reads the elements in that order.
        out.writeElement("x", x);
        out.writeElement("y", y);
    }
    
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
