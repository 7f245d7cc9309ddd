/*
 * Round-trips conversation events through their XML form. Each event is written with toXmlString,
 * and readBack pulls the identifier, publish time and type name from the XML. It then calls the
 * type's (UUID, Long, XmlReader) constructor to read the rest. The tests compare fields of the
 * read event with the original, covering markup characters in prompt text, a choice list, filled
 * and empty string lists, and a prompt carried by a media event.
 */
package org.belritia.caile.conversation.protocols;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import java.io.StringReader;
import java.util.UUID;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.AgentMediaPlayedEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.CausalQuestionPromptShownEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.MultipleChoicePromptShownEvent;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.junit.Test;

/**
 * Events written to the event log through XmlWriter are read back the way the
 * event-log readers do: common elements first, then the type's reading constructor.
 */
public class ConversationUpdateProtocolXmlTest {

	/**
	 * Elements are read in the order they are written: identifier, publish-time, then type, which
	 * must be the fully qualified name of an Event subclass or asSubclass throws
	 * ClassCastException; the same reader is then handed to the constructor for the type's own
	 * fields.
	 */
	private static Event readBack(Event event) throws Exception {
		XmlReader in = new XmlReader(new StringReader(event.toXmlString(true)), "event");
		UUID identifier = UUID.fromString(in.readStringElement("identifier"));
		Long publishTime = in.readLongElement("publish-time");
		Class<? extends Event> type = Class.forName(in.readStringElement("type")).asSubclass(Event.class);
		// getConstructor finds only a public constructor with exactly these parameter types; a
		// type without one fails with NoSuchMethodException.
		Event read = type.getConstructor(UUID.class, Long.class, XmlReader.class)
				.newInstance(identifier, publishTime, in);
		in.close();
		return read;
	}

	@Test
	public void multipleChoicePromptReadsBackEqual() throws Exception {
		// The < and & in the text must be escaped on write and restored on read for the text
		// comparison to pass.
		Prompt prompt = new Prompt("ask", "Which is <right> & why?");
		MultipleChoicePromptShownEvent event = new MultipleChoicePromptShownEvent(
				Agent.forRole("mentor"), new Activity("talk", "Talk"), prompt,
				ImmutableList.of(new Choice("a", "First"), new Choice("b", "Second")));
		// The publish time is set explicitly so the read value can be compared against 42.
		event.setPublishTime(42L);

		MultipleChoicePromptShownEvent read = (MultipleChoicePromptShownEvent) readBack(event);

		assertEquals(event.getIdentifier(), read.getIdentifier());
		assertEquals(42L, read.getPublishTime());
		// Agent and Activity are compared with equals, the prompt field by field.
		assertEquals(Agent.forRole("mentor"), read.actor);
		assertEquals(new Activity("talk", "Talk"), read.activity);
		assertEquals(prompt.id, read.getPrompt().id);
		assertEquals(prompt.text, read.getPrompt().text);
		assertEquals(2, read.choices.size());
		// Checks the second choice, so order is kept and not just the count.
		assertEquals("b", read.choices.get(1).name);
		assertEquals("Second", read.choices.get(1).text);
	}

	@Test
	public void emptyAndFilledCollectionsReadBack() throws Exception {
		// Two entities, with a second list of two empty strings.
		CausalQuestionPromptShownEvent filled = new CausalQuestionPromptShownEvent(
				Agent.forRole("student"), new Activity("talk", "Talk"), new Prompt("q", "Why?"),
				ImmutableList.of("heat", "sweat"), ImmutableList.of("", ""));
		filled.setPublishTime(1L);
		assertEquals(ImmutableList.of("heat", "sweat"),
				((CausalQuestionPromptShownEvent) readBack(filled)).getEntities());

		CausalQuestionPromptShownEvent empty = new CausalQuestionPromptShownEvent(
				Agent.forRole("student"), new Activity("talk", "Talk"), new Prompt("q", "Why?"),
				ImmutableList.<String>of(), ImmutableList.<String>of());
		empty.setPublishTime(2L);
		// An empty entity list reads back as an empty list, not null.
		assertEquals(ImmutableList.of(), ((CausalQuestionPromptShownEvent) readBack(empty)).getEntities());
	}

	@Test
	public void agentMediaPlayedReadsBackItsPrompt() throws Exception {
		Prompt prompt = new Prompt("hello", "Hi, I am your mentor.");
		// Only the prompt's id and text are checked for this event type.
		AgentMediaPlayedEvent event = new AgentMediaPlayedEvent(Agent.forRole("mentor"), new Activity("talk", "Talk"), prompt);
		event.setPublishTime(3L);

		AgentMediaPlayedEvent read = (AgentMediaPlayedEvent) readBack(event);

		assertEquals(prompt.id, read.getPrompt().id);
		assertEquals(prompt.text, read.getPrompt().text);
	}

}
