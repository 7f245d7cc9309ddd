/*
 * Checks that causal-map command events come back unchanged from their XML form. Each event is
 * written with toXmlString and rebuilt by reading its envelope fields and calling the event type's
 * (UUID, Long, XmlReader) constructor. The rebuilt points are then compared with the ones the
 * events were made with.
 */
package org.belritia.caile.modules.causalmap.protocols;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.io.StringReader;
import java.util.UUID;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.AddEntityEvent;
import org.belritia.caile.modules.causalmap.protocols.CausalMapCommandProtocol.MoveCausalMapElementsEvent;
import org.belritia.util.XmlReader;
import org.junit.Test;

/**
 * Positions in logged commands read back as written: move events carry centres in the
 * "Point{x=…, y=…}" text form, add events as x and y elements.
 */
public class CausalMapCommandProtocolXmlTest {

	/**
	 * Reads the envelope in the order it is written: identifier, publish time, then type. The same
	 * reader, now past the type element, goes to the reflected constructor, which reads the
	 * event's own fields. The reader is closed only after that constructor returns.
	 */
	private static Event readBack(Event event) throws Exception {
		XmlReader in = new XmlReader(new StringReader(event.toXmlString(true)), "event");
		UUID identifier = UUID.fromString(in.readStringElement("identifier"));
		Long publishTime = in.readLongElement("publish-time");
		Class<? extends Event> type = Class.forName(in.readStringElement("type")).asSubclass(Event.class);
		Event read = type.getConstructor(UUID.class, Long.class, XmlReader.class)
				.newInstance(identifier, publishTime, in);
		in.close();
		return read;
	}

	@Test
	public void movedAndAddedCentresReadBackEqual() throws Exception {
		Activity activity = new Activity("causal_map", "Causal Map");
		UUID entity = UUID.randomUUID();
		UUID link = UUID.randomUUID();
		// The coordinates mix a fraction, a negative value, a tiny value and a large one, so both
		// maps must keep full double precision through the text form.
		MoveCausalMapElementsEvent move = new MoveCausalMapElementsEvent(activity, Agent.forRole("user"),
				ImmutableMap.of(entity, new Point(159.6640625, -3.0)),
				ImmutableMap.of(link, new Point(0.0001, 1.0E7)));
		// readBack reads publish-time as a Long, so a time is set before the event is written.
		move.setPublishTime(1L);
		AddEntityEvent add = new AddEntityEvent(activity, Agent.forRole("user"), "rain", new Point(12.5, 40));
		add.setPublishTime(2L);

		MoveCausalMapElementsEvent movedBack = (MoveCausalMapElementsEvent) readBack(move);
		assertEquals(new Point(159.6640625, -3.0), movedBack.getMovedEntities().get(entity));
		assertEquals(new Point(0.0001, 1.0E7), movedBack.getMovedCausalLinks().get(link));
		assertEquals(new Point(12.5, 40), ((AddEntityEvent) readBack(add)).getCenter());
		// Pins the text form of a Point: the int 40 given to the constructor prints as the double
		// 40.0.
		assertEquals("Point{x=12.5, y=40.0}", add.getCenter().toString());
	}
}
