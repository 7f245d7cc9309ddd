/*
 * Defines the event types published when an achievement is loaded or changed, each carrying a
 * section name and the achievement's data. Both event kinds inherit one base class that reads and
 * writes these two fields as XML elements after the inherited event fields. The reading
 * constructor must therefore consume elements in exactly the order writeXml emits them.
 */
package org.belritia.caile.modules.achievements.protocols;

import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.ActivityEvent;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class AchievementUpdateProtocol {
	/**
	 * The private constructor stops outside code from creating instances, so the class only groups
	 * the nested event types.
	 */
	private AchievementUpdateProtocol() {}

	public static abstract class BaseEvent extends ActivityEvent {
		public final String section;
		public final AchievementData achievement;

		public BaseEvent(Activity activity, Agent actor, String section, AchievementData achievement) {
			super(activity, actor);
			this.section = section;
			this.achievement = achievement;
		}

		/**
		 * Rebuilds an event from XML. The superclass reads the shared event fields first, then
		 * "section" and "achievement" are read in that order, matching writeXml.
		 */
		public BaseEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.section = in.readStringElement("section");
			this.achievement = in.readElement("achievement", AchievementData.VALUE_READER);
		}

		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			// Inherited fields are written first because the reading constructor calls super
			// before it reads its own two elements.
			super.writeXml(out, compact);
			out.writeElement("section", section);
			out.writeElement("achievement", achievement, AchievementData.VALUE_WRITER);
		}
	}

	public static class AchievementLoadedEvent extends BaseEvent {
		public AchievementLoadedEvent(Activity activity, Agent actor, String section, AchievementData achievement) {
			super(activity, actor, section, achievement);
		}

		public AchievementLoadedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
		}
	}

	/**
	 * This class differs from AchievementLoadedEvent only by type, so subscribers tell a change
	 * from a load by the event's class.
	 */
	public static class AchievementChangedEvent extends BaseEvent {
		public AchievementChangedEvent(Activity activity, Agent actor, String section, AchievementData achievement) {
			super(activity, actor, section, achievement);
		}

		public AchievementChangedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
		}
	}
}
