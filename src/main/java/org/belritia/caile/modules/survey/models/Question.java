/*
 * Describes one survey question with a non-empty id, a non-empty label and an optional
 * description, which getToolTip returns wrapped in html tags. Equality and hashing use the id
 * alone. A question is written as id, text-label and description elements, either inside an
 * existing XmlWriter or as a standalone "question" document. The readers reverse this, removing
 * the tags before the constructor wraps them again.
 */
package org.belritia.caile.modules.survey.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Reader;
import java.io.Writer;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

@Immutable
public class Question {
	
	private final String id;
	private final String textLabel;
	private final String description;
	
	public Question(String id, String textLabel) {
		// Supplies a fixed placeholder description, which is wrapped like any other.
		this(id, textLabel, "insert question description here");
	}
	
	public Question(String id, String textLabel, @Nullable String description) {
		Preconditions.checkArgument( ! id.isEmpty());
		Preconditions.checkArgument( ! textLabel.isEmpty());
		// Null means no description, while an empty string is rejected rather than stored as an
		// empty tool tip.
		Preconditions.checkArgument(description == null || ! description.isEmpty());
		this.id = id;
		this.textLabel = textLabel;
		// Example: "Pick one" is stored as "<html>Pick one</html>", while null stays null.
		if ( description != null ) description = "<html>" + description + "</html>";
		this.description = description;
	}
	
	public String getId() {
		return id;
	}
	
	public String getTextLabel() {
		return textLabel;
	}
	
	public String getToolTip() {
		return description;
	}

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals( Object obj) {
        // Two questions with the same id are equal even when their labels or descriptions differ.
        return obj instanceof Question && Objects.equal(id, ((Question)obj).id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("textLabel", textLabel)
                .add("toolTipText", description)
                .toString();
    }
    
    public void writeXml ( XmlWriter out ) throws XMLStreamException {
        out.writeElement("id", id);
        out.writeElement("text-label", textLabel);
        out.writeElement("description", description);
    }
    
    public void writeXml ( Writer out ) throws XMLStreamException {
        // Creates a writer rooted at a "question" element and closes it once the three fields are
        // written.
        XmlWriter xmlOut = new XmlWriter(out, "question");
        writeXml(xmlOut);
        xmlOut.close();
    }
    
    public static XmlWriter.ValueWriter<Question> VALUE_WRITER = new XmlWriter.ValueWriter<Question>() {
        @Override
        public void writeXml ( XmlWriter out, Question question ) throws XMLStreamException {
            question.writeXml(out);
        }
    };
    
    public static Question readXml ( XmlReader in ) throws XMLStreamException {
        String id = in.readStringElement("id");
        String textLabel = in.readStringElement("text-label");
        String description = in.readStringElement("description");
        // Removes one pair of tags so a write and read round trip does not wrap twice: "<html>Pick
        // one</html>" becomes "Pick one", and the constructor restores the tags.
        if ( description != null && description.startsWith("<html>") && description.endsWith("</html>") )
            description = description.substring("<html>".length(), description.length() - "</html>".length());
        return new Question(id, textLabel, description);
    }
    
    public static Question readXml ( Reader in ) throws XMLStreamException {
        // Expects a document whose root is "question", matching what writeXml(Writer) produces.
        XmlReader xmlIn = new XmlReader(in, "question");
        Question question = readXml(xmlIn);
        xmlIn.close();
        return question;
    }
    
    public static XmlReader.ValueReader<Question> VALUE_READER = new XmlReader.ValueReader<Question>() {
        @Override
        public Question readXml ( XmlReader in ) throws XMLStreamException {
            return Question.readXml(in);
        }
    };

}
