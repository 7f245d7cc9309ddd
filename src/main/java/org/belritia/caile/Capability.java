/*
 * Immutable provider/name pair whose getInstance interns values, so equal pairs share one
 * canonical object, with equals and hashCode based on both fields. It is written to XML as a
 * provider element followed by a name element. The XmlWriter and XmlReader overloads handle only
 * those two child elements inside whatever element the caller has open. The Writer and Reader
 * overloads wrap them in a root element named capability and close their XML wrapper when done.
 * VALUE_WRITER and VALUE_READER adapt these methods for generic XmlWriter and XmlReader use.
 */
package org.belritia.caile;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class Capability {
    /**
     * The strong interner keeps every canonical instance reachable for as long as the class is
     * loaded, so interned capabilities are never collected.
     */
    private static final Interner<Capability> interner = Interners.newStrongInterner();

    public final String provider;
    public final String name;

    private Capability(String provider, String name) {
        // nullToEmpty turns null into an empty string, so null, empty and whitespace-only values
        // all fail with IllegalArgumentException; the stored value is the original, untrimmed
        // string.
        Preconditions.checkArgument(!Strings.nullToEmpty(provider).trim().isEmpty(), "provider cannot be blank");
        Preconditions.checkArgument(!Strings.nullToEmpty(name).trim().isEmpty(), "name cannot be blank");
        this.provider = provider;
        this.name = name;
    }

    public static Capability getInstance(String provider, String name) {
        // Each call builds and validates a new candidate; intern returns an earlier equal instance
        // if one exists, so getInstance("a", "b") == getInstance("a", "b").
        return interner.intern(new Capability(provider, name));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Capability) {
            Capability that = (Capability) o;
            return Objects.equal(this.provider, that.provider) &&
                    Objects.equal(this.name, that.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(provider, name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("provider", provider)
                .add("name", name)
                .toString();
    }

    /**
     * The element order must match readXml, which reads provider and then name.
     */
    public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("provider", provider);
        out.writeElement("name", name);
    }

    public void writeXml(Writer out) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "capability");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static final XmlWriter.ValueWriter<Capability> VALUE_WRITER = new XmlWriter.ValueWriter<Capability>() {
        @Override
        public void writeXml(XmlWriter out, Capability capability) throws XMLStreamException {
            capability.writeXml(out);
        }
    };

    public static Capability readXml(XmlReader in) throws XMLStreamException {
        String provider = in.readStringElement("provider");
        String name = in.readStringElement("name");
        // This builds through the constructor rather than getInstance, so the result passes the
        // same blank checks but is not the interned instance; compare it with equals, not ==.
        return new Capability(provider, name);
    }

    public static Capability readXml(Reader in) throws XMLStreamException {
        XmlReader xmlIn = new XmlReader(in, "capability");
        Capability c = readXml(xmlIn);
        xmlIn.close();
        return c;
    }

    public static final XmlReader.ValueReader<Capability> VALUE_READER = new XmlReader.ValueReader<Capability>() {
        @Override
        public Capability readXml(XmlReader in) throws XMLStreamException {
            return Capability.readXml(in);
        }
    };
}
