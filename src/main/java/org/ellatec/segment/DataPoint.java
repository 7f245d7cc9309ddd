package org.ellatec.segment;

import java.text.SimpleDateFormat;

import org.ellatec.data.Event;

/**
 * Class to represent a data point at which a segment may start or end. 
 * X Value is a general double value (like line count). 
 * Y Value is derived from a metadata value (like time of day).
 * Also references the Event from which the points data is derived.
 * @see {@link DataPointFactory}, {@link Segment}, {@link Event}
 */
public class DataPoint implements Comparable<DataPoint> {
	protected final double xValue;
	protected final double yValue;
	protected final Event event;

	public DataPoint(double xValue, Event ev, String metadataKey) {
		this.xValue = xValue;
		this.yValue = ev.getMetadata().getValDbl(metadataKey);
		this.event = ev;
	}
	
	/**
	 * Constructs a DataPoint with an X value, Y value, and the event it came
	 * from
	 */
	public DataPoint(double xValue, double yValue, Event ev) {
		this.xValue = xValue;
		this.yValue = yValue;
		this.event = ev;
	}
	
	/**
	 * Copies both values but shares the same Event reference.
	 */
	protected DataPoint(DataPoint other) {
		this.xValue = other.xValue;
		this.yValue = other.yValue;
		this.event = other.event;
	}

	public DataPoint deepCopy() {
		return new DataPoint(this);
	}
	
	public double getX() {
		return xValue;
	}

	public double getY() {
		return yValue;
	}

	public Event getEvent() {
		return event;
	}
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("(");
		str.append(xValue);
		str.append(",");
		str.append(yValue);
		str.append(")");
		return str.toString();
	}
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Formats the source event's timestamp, not the x or y value.
	 */
	public String toStr() {
		return dateFormat.format(event.getTimestamp());
	}
	/**
	 * Orders by x alone. Points with equal x compare as equal and keep their input order under
	 * Collections.sort, which is stable.
	 */
	@Override
	public int compareTo(DataPoint that) {
		return Double.compare(this.xValue, that.xValue);
	}
}
