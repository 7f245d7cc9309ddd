/*
 * Records a set of answers together with the time they were recorded. The set is written to and
 * read from XML as a time element followed by an "answers" collection whose "answer" items use
 * Answer's writer and reader. readXml expects the elements in the same order that writeXml
 * produces them.
 */
package org.belritia.caile.modules.survey.models;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.xml.stream.XMLStreamException;

import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

@Immutable
public class AnswerSet {

	public final ImmutableList<Answer> answers;
	public final LocalDateTime time;
	
	public AnswerSet(Collection<Answer> answers, LocalDateTime time) {
		// Copies the input, so later changes to the caller's collection do not affect this set;
		// ImmutableList.copyOf throws on a null element.
		this.answers = ImmutableList.copyOf(answers);
		this.time = time;
	}

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("answers", answers)
                .add("time", time)
                .toString();
    }
    
    public void writeXml ( XmlWriter out ) throws XMLStreamException {
        out.writeElement("time", time.toString());
        out.writeCollection(answers, "answers", "answer", Answer.VALUE_WRITER);
    }

    public static final XmlWriter.ValueWriter<AnswerSet> VALUE_WRITER = new XmlWriter.ValueWriter<AnswerSet>() {
        @Override
        public void writeXml ( XmlWriter out, AnswerSet o ) throws XMLStreamException {
            o.writeXml(out);
        }
    };

	public static AnswerSet readXml ( XmlReader in ) throws XMLStreamException {
		// The text is the ISO form produced by LocalDateTime.toString in writeXml, so it parses
		// back to the same value; any other format throws DateTimeParseException.
		LocalDateTime time = LocalDateTime.parse(in.readStringElement("time"));
        List<Answer> answers = Lists.newArrayList();
        in.readCollectionElement("answers", "answer", Answer.VALUE_READER, answers);
        return new AnswerSet(answers, time);
    }

}
