/*
 * Point is the structural-map subclass of the concept-map point. It adds a toString form that
 * fromString parses back, plus XML reading and writing of its x and y coordinates, with a "point"
 * root element for the Reader/Writer overloads.
 */
package org.belritia.caile.modules.structural_map.models;

import com.google.common.base.MoreObjects;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class Point extends org.belritia.caile.modules.conceptmap.models.Point
{
	public Point(double x, double y)
	{
		super(x, y);
	}

	public Point(Point p)
	{
		this(p.getX(), p.getY());
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("x", getX())
				.add("y", getY()).toString();
	}

	public static Point fromString(String s)
	{
		// Parses the "Point{x=..., y=...}" form produced by toString().
		int xIndex = s.indexOf("x=");
		// For "Point{x=1.5, y=2.0}", xIndex is 6 and yIndex is 13. So x is taken from index 8 up
		// to 11 ("1.5"), skipping the ", " before y, and y from 15 up to 18 ("2.0"), dropping the
		// closing brace.
		int yIndex = s.indexOf("y=");
		double x = Double.parseDouble(s.substring(xIndex + 2, yIndex - 2));
		double y = Double.parseDouble(s.substring(yIndex + 2, s.length() - 1));
		return new Point(x, y);
	}

	public static Point readXml(XmlReader in) throws XMLStreamException
	{
		// x must come before y, the order writeXml uses.
		double x = in.readDoubleElement("x");
		double y = in.readDoubleElement("y");
		return new Point(x, y);
	}

	public static Point readXml(Reader in) throws XMLStreamException
	{
		XmlReader xmlIn = new XmlReader(in, "point");
		Point point = readXml(xmlIn);
		xmlIn.close();
		return point;
	}

	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException
	{
		out.writeElement("x", getX());
		out.writeElement("y", getY());
	}

	public void writeXml(Writer out) throws XMLStreamException
	{
		XmlWriter xmlOut = new XmlWriter(out, "point");
		writeXml(xmlOut);
		xmlOut.close();
	}

	public static final XmlWriter.ValueWriter<Point> VALUE_WRITER = new XmlWriter.ValueWriter<Point>() {
		@Override
		public void writeXml(XmlWriter out, Point point) throws XMLStreamException
		{
			point.writeXml(out);
		}
	};

	public static final XmlReader.ValueReader<Point> VALUE_READER = new XmlReader.ValueReader<Point>() {
		@Override
		public Point readXml(XmlReader in) throws XMLStreamException
		{
			return Point.readXml(in);
		}
	};
}
