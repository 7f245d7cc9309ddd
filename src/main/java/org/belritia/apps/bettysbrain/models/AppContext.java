package org.belritia.apps.bettysbrain.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * This class represents an Betty's Brain app context, or a particular Betty's Brain app within the world.
 *
 */
public class AppContext {
    /**
     * The single-argument constructor uses this name. isDefault compares by value, so a context
     * explicitly given this name also counts as default.
     */
    public static String DEFAULT_NAME = "__default__";

    private final String name;
    private final ImmutableList<Activity> activities;

    /**
     * Create a new Betty's Brain app context representation.
     *
     * @param name the name of the app context
     * @param activities a list of activities provided by the apps within this context
     */
    public AppContext(String name, List<Activity> activities) {
        this.name = name;
        // The list is copied, so later changes to the caller's list are not seen here. Guava
        // rejects a null list or null elements.
        this.activities = ImmutableList.copyOf(activities);
    }

    /**
     * Create a new Betty's Brain app context representation using the default name.
     *
     * @param activities a list of activities provided by the apps within this context
     */
    public AppContext(List<Activity> activities) {
        this(DEFAULT_NAME, activities);
    }

    /**
     * Get the name of the context.
     *
     * @return the name of the context.
     */
    public String getName() { return name; }

    /**
     * Get the list of activity representations provided by apps within this context.
     *
     * @return a list of activities.
     */
    public List<Activity> getActivities() { return activities; }

    /**
     * Throws if the context was created with a null name.
     */
    public boolean isDefault() { return name.equals(DEFAULT_NAME); }

    /**
     * Writes this object as an XML element to the provided writer.
     *
     * @param out an XmlWriter to write to
     */
    public void writeXml(XmlWriter out) throws XMLStreamException {
        // The name element must come before activities, because readXml consumes them in that
        // order.
        out.writeElement("name", name);
        out.startElement("activities");
        for (Activity activity: activities) {
            out.startElement("activity");
            // Only each activity's name and display name are written. readXml rebuilds activities
            // from just these two fields.
            out.writeElement("name", activity.getName());
            out.writeElement("display-name", activity.getDisplayName());
            out.endElement();
        }
        out.endElement();
    }

    /**
     * Writes this object as an XML string to the provided writer.
     *
     * @param out a Writer
     *
     * @see AppContext#writeXml(XmlWriter)
     */
    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "app-context");
        writeXml(xmlOut);
        xmlOut.close();
    }

    /**
     * Read a AppContext from an XML element represented by the provided XmlReader.
     *
     * @param in an XmlReader to read from
     *
     * @return a new AppContext
     */
    public static AppContext readXml(XmlReader in) throws XMLStreamException {
        // Elements are read in the order writeXml emits them. An empty activities element yields a
        // context with no activities.
        String name = in.readStringElement("name");

        List<Activity> activities = Lists.newArrayList();
        in.enterElement("activities");
        while (in.hasMoreElements()) {
            in.enterElement("activity");
            activities.add(new Activity(
                    in.readStringElement("name"),
                    in.readStringElement("display-name")
            ));
            in.exitElement();
        }
        in.exitElement();

        return new AppContext(name, activities);
    }

    /**
     * Read a AppContext from the provided XML string.
     *
     * @param in a Reader to read from
     *
     * @return a new AppContext
     */
    public static AppContext readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "app-context");
        AppContext context = readXml(xmlIn);
        xmlIn.close();
        return context;
    }

    /**
     * Adapters for the generic XmlWriter.writeElement and XmlReader.readElement helpers, which
     * take a value writer or reader.
     */
    public static final XmlWriter.ValueWriter<AppContext> VALUE_WRITER = new XmlWriter.ValueWriter<AppContext>() {
        @Override
        public void writeXml(XmlWriter out, AppContext context) throws XMLStreamException {
            context.writeXml(out);
        }
    };

    public static final XmlReader.ValueReader<AppContext> VALUE_READER = new XmlReader.ValueReader<AppContext>() {
        @Override
        public AppContext readXml(XmlReader in) throws XMLStreamException {
            return AppContext.readXml(in);
        }
    };

}
