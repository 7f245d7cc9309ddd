package org.belritia.caile;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.name.Names;

import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * An activity, identified by its name, with a display name and a binding annotation.
 */
public final class Activity {
	/** A constant ID tying this Activity to its history. */
	private final String name;
	
	/** A human friendly string to show this activity to users. */
	private final String displayName;
	
	/** The annotation used for bindings to this activity. */
	private final Annotation bindingAnnotation;
	
	
	/**
	 * Null or empty arguments throw IllegalArgumentException. The binding annotation comes from
	 * the name alone, so activities with equal names share binding keys.
	 */
	public Activity(String name, String displayName) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(displayName));
		this.name = name;
		this.displayName = displayName;
		this.bindingAnnotation = Names.named(name);
	}
	
	/** A constant ID tying this Activity to its history. */
	public String getName() {
		return name;
	}
	
	/** A human friendly string to show this activity to users. */
	public String getDisplayName() {
		return displayName;
	}
	
	public Annotation getBindingAnnotation() {
		return bindingAnnotation;
	}
	
	public enum State{ IDLE, IDLEING, READYING, READY };
	
	/**
	 * Equality and hash use only the name. Activity("quiz", "Quiz") equals Activity("quiz",
	 * "Practice Quiz").
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (!(obj instanceof Activity)) return false;
		Activity other = (Activity)obj;
		return Objects.equal(name, other.name);
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Reads name then displayName in that order. An empty value is rejected by the constructor.
	 */
	public static Activity readXml(XmlReader in) throws XMLStreamException {
		String name = in.readStringElement("name");
		String displayName = in.readStringElement("displayName");
		return new Activity(name, displayName);
	}
	
	public static Activity readXml(Reader in) throws XMLStreamException {
		XmlReader xmlIn = new XmlReader(in, "activity");
		Activity activity = readXml(xmlIn);
		xmlIn.close();
		return activity;
	}
	
	/**
	 * Element order matches readXml: name, then displayName.
	 */
	public void writeXml(XmlWriter out) throws XMLStreamException {
		out.writeElement("name", name);
		out.writeElement("displayName", displayName);
	}
	
	public void writeXml(Writer out) throws XMLStreamException {
		XmlWriter xmlOut = new XmlWriter(out, "activity");
		writeXml(xmlOut);
		xmlOut.close();
	}
	
	/**
	 * Writes only the child elements, no wrapper; the caller supplies the enclosing element.
	 */
	public static final XmlWriter.ValueWriter<Activity> VALUE_WRITER = new XmlWriter.ValueWriter<Activity>() {
		@Override
		public void writeXml(XmlWriter out, Activity activity) throws XMLStreamException {
			activity.writeXml(out);
		}
	};
	
	public static final XmlReader.ValueReader<Activity> VALUE_READER = new XmlReader.ValueReader<Activity>() {
		@Override
		public Activity readXml(XmlReader in) throws XMLStreamException {
			return Activity.readXml(in);
		}
	};
}
