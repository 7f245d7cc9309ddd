/*
 * Groups an ordered, non-empty list of questions under a section id and a description, and exposes
 * the answer scale that the section's questions share. The constructor rejects an empty id, an
 * empty description, an empty question list and duplicate question ids. Equality and hashing use
 * the id only. The XML form holds id, description and a questions collection. The response labels
 * are not written; the constructor sets them again from Answer.Value.LABELS when a section is
 * read.
 */
package org.belritia.caile.modules.survey.models;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

@Immutable
public class Section {
	
	public final String id;
	private final String description;
	public final ImmutableList<Question> questions;
	/**
	 * Always Answer.Value.LABELS, set by the constructor; index i is the label for the answer
	 * value with ordinal i.
	 */
	private ImmutableList<String> responseLabels;
	
	public Section(String id, String description, List<Question> questions) {
		Preconditions.checkArgument( ! id.isEmpty(), "Section ID is empty.");
		Preconditions.checkArgument( ! description.isEmpty(), "Section description is empty.");
		Preconditions.checkArgument(questions.size() > 0, "Each section must have at least 1 question.");
		this.id = id;
		this.description = description;
		this.questions = ImmutableList.copyOf(questions);
        responseLabels = Answer.Value.LABELS;
		// Runs after id is assigned so that the error message can name the section.
		checkUniqueQuestionIds(this.questions);
	}

	private void checkUniqueQuestionIds(List<Question> questions) {
		Set<String> ids = Sets.newHashSet();
		for (Question question : questions) {
			String qId = question.getId();
			// Set.add returns false for an id already seen, so the ids q1, q2, q1 fail on the
			// third question.
			Preconditions.checkArgument(ids.add(qId), "Section '%s' contains duplicate question ids '%s'", id, qId);
		}
	}

	public String getId() {
		return id;
	}
	
	public String getDescription() {
		return description;
	}

    public List<String> getResponseLabels() {
        return responseLabels;
    }

    public int getMinResponseValue() {
        return 0;
    }

    /**
     * The scale runs from 0 to the label count minus one, which is 0 to 2 with the three Value
     * constants, matching Answer.getIntValue.
     */
    public int getMaxResponseValue() {
        return responseLabels.size() - 1;
    }

    /**
     * Searches linearly in list order and returns the first match, or null when no question has
     * the id.
     */
    public Question findQuestionById(String questionId) {
        for (Question q : questions) {
            if (q.getId().equals(questionId)) {
                return q;
            }
        }
        return null;
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals( Object obj) {
        return obj instanceof Section && Objects.equal(id, ((Section)obj).id);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .toString();
    }
    
    public void writeXml ( XmlWriter out ) throws XMLStreamException {
        out.writeElement("id", id);
        out.writeElement("description", description);
        out.writeCollection(questions, "questions", "question", Question.VALUE_WRITER);
    }
    
    public void writeXml ( Writer out ) throws XMLStreamException {
        XmlWriter xmlOut = new XmlWriter(out, "section");
        writeXml(xmlOut);
        xmlOut.close();
    }
    
    public static XmlWriter.ValueWriter<Section> VALUE_WRITER = new XmlWriter.ValueWriter<Section>() {
        @Override
        public void writeXml ( XmlWriter out, Section section ) throws XMLStreamException {
            section.writeXml(out);
        }
    };
    
    public static Section readXml ( XmlReader in ) throws XMLStreamException {
        String id = in.readStringElement("id");
        String description = in.readStringElement("description");
        // Copies the returned questions into a mutable list; the constructor then copies it into
        // an immutable one and repeats every check.
        List<Question> questions = Lists.newArrayList(in.readCollectionElement("questions", "question", Question.VALUE_READER));
        return new Section(id, description, questions);
    }
    
    public static Section readXml ( Reader in ) throws XMLStreamException {
        // Expects a document whose root is "section", matching what writeXml(Writer) produces.
        XmlReader xmlIn = new XmlReader(in, "section");
        Section section = readXml(xmlIn);
        xmlIn.close();
        return section;
    }
    
    public static XmlReader.ValueReader<Section> VALUE_READER = new XmlReader.ValueReader<Section>() {
        @Override
        public Section readXml ( XmlReader in ) throws XMLStreamException {
            return Section.readXml(in);
        }
    };

	
}
