/*
 * Records that a causal question prompt was shown, along with the list of entity names attached to
 * it. The action's start and end are the same time and its effectiveness is NA. Both constructors
 * store the entities as an immutable copy. In XML the prompt comes first and is followed by an
 * "entities" container of "entity" strings, and the reading constructor takes them in that order.
 * All four coherence checks return false.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ShowCausalQuestionPromptAction extends AbstractAction {
	private final Prompt prompt;
	private final ImmutableList<String> entities;

	public ShowCausalQuestionPromptAction(DateTime time, Agent actor, LessonData lessonData, Prompt prompt, List<String> entities) {
		super(time, time, actor, Effectiveness.NA, lessonData);
		this.prompt = prompt;
		// copyOf snapshots the caller's list, so later changes to it are not seen. It throws
		// NullPointerException on a null list or null entry.
		this.entities = ImmutableList.copyOf(entities);
	}

	public ShowCausalQuestionPromptAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
		super(in, lessonData);
		this.prompt = in.readElement("prompt", Prompt.VALUE_READER);
		this.entities = ImmutableList.copyOf(in.readCollectionElement("entities", "entity", XmlReader.STRING_READER));
	}

	@Override
	public String toString() {
		return "Causal Question Prompt Shown: " + prompt.text;
	}

	public Prompt getPrompt() {
		return prompt;
	}
	public List<String> getEntities() {
		return entities;
	}

	@Override public boolean supports(AbstractAction action) {
		return false;
	}

	@Override public boolean contradicts(AbstractAction action) {
		return false;
	}

	@Override public boolean isSupportedBy(Set<AbstractAction> actions) {
		return false;
	}

	@Override public boolean isContradictedBy(Set<AbstractAction> actions) {
		return false;
	}

	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		super.writeXml(out);
		out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
		// The container and item names here must match readCollectionElement("entities", "entity",
		// ...) in the reading constructor.
		out.writeCollection(entities, "entities", "entity", XmlWriter.STRING_WRITER);
	}
}
