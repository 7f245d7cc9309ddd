/*
 * Defines the events that ask the quiz module to generate or grade a quiz and the event that
 * reports it is busy, each of which can write itself to XML and be rebuilt from it. Both request
 * events extend a base that carries the activity and the acting agent. Their XML constructors call
 * the base first, so the activity and actor elements are read before the event-specific ones, in
 * the same order writeXml emits them. The busy event refers back to the request it answers by
 * identifier and resolves that reference against a map of known events.
 */
package org.belritia.caile.modules.causalmap_quiz.protocols;

import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.models.CausalQuiz;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Protocol for dividing quiz responsibilities - administering quizzes, like making the grading key,
 * what questions to ask, determining the scores on the quiz, and the like.
 */
public class QuizAdministrationProtocol {
	
	/**
	 * The base quiz administration event, where we track the activity and the actor
	 */
	public static abstract class BaseQuizAdministrationEvent extends Event {
		private final Activity activity;
		private final Agent actor;
		
		/**
		 * Used for new events; the identifier and publish time are left to the implicit
		 * no-argument Event constructor.
		 */
		protected BaseQuizAdministrationEvent(Activity activity, Agent actor) {
			this.activity = activity;
			this.actor = actor;
		}

		
		/**
		 * Rebuilds from XML by reading activity and then actor, the order writeXml writes them, so
		 * a subclass must call this before reading its own elements.
		 */
		protected BaseQuizAdministrationEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			// Only the name was written, so it fills both Activity arguments; a stored name "Lab1"
			// gives new Activity("Lab1", "Lab1").
			this.activity = new Activity(activityName, activityName);
			// Only the role survives serialization, so the agent is restored from that string
			// alone.
			this.actor = Agent.forRole(in.readStringElement("actor"));
		}
		
		public Activity getActivity() {
			return activity;
		}
		
		public Agent getActor() {
			return actor;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			// Superclass elements go first, then activity and actor; subclasses append their own
			// elements after calling this, which keeps the layout the XML constructors expect.
			super.writeXml(out, compact);
			out.writeElement("activity", activity.getName());
			out.writeElement("actor", actor.getRole());
		}
	}
		
	/**
	 * Request to generate a new quiz from a user map and an expert map
	 */
	public static class RequestGenerateNewQuizEvent extends BaseQuizAdministrationEvent {
		private final CausalMap userMap;
		private final CausalMap expertMap;
		private final QuizData.QuizType type;
		private final String quizName;
		private final String entityGroupName;
		
		
		public RequestGenerateNewQuizEvent(Activity activity, CausalMap userMap, CausalMap expertMap, QuizData.QuizType type, 
				String quizName, String entityGroupName, Agent actor) {
			super(activity, actor);
			this.userMap = userMap;
			this.expertMap = expertMap;
			this.type = type;
			this.quizName = quizName;
			this.entityGroupName = entityGroupName;
		}
		
		public RequestGenerateNewQuizEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// Reads the user map and then the expert map, then type and names, the same order
			// writeXml writes them.
			this.userMap =in.readElement("user-map", CausalMap.VALUE_READER);
			this.expertMap = in.readElement("expert-map", CausalMap.VALUE_READER);
			// valueOf throws IllegalArgumentException unless the text is an exact QuizType
			// constant name, which holds for text produced by type.name().
			this.type = QuizData.QuizType.valueOf(in.readStringElement("quiz-type"));
			this.quizName = in.readStringElement("quiz-name");
			this.entityGroupName = in.readStringElement("entity-group-name");
		}
		
		
		public CausalMap getUserMap() {
			return userMap;
		}
		
		public CausalMap getExpertMap() {
			return expertMap;
		}
		
		public QuizData.QuizType getQuizType() {
			return type;
		}
		
		public String getQuizName() {
			return quizName;
		}
		
		public String getEntityGroupName() {
			return entityGroupName;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("user-map", userMap, CausalMap.VALUE_WRITER);
			out.writeElement("expert-map", expertMap, CausalMap.VALUE_WRITER);
			out.writeElement("quiz-type", type.name());
			out.writeElement("quiz-name", quizName);
			out.writeElement("entity-group-name", entityGroupName);
		}
		
		
	}
	
	/**
	 * Request to grade a quiz against an expert map
	 */
	public static class RequestGradeQuizEvent extends BaseQuizAdministrationEvent {
		private final CausalQuiz quiz;
		private final CausalMap expertMap;
		private final QuizData.QuizType type;
		private final String quizName;
		private final String entityGroupName;
		
		
		public RequestGradeQuizEvent(Activity activity, CausalQuiz quiz, CausalMap expertMap, QuizData.QuizType type, 
				String quizName, String entityGroupName, Agent actor) {
			super(activity, actor);
			this.quiz = quiz;
			this.expertMap = expertMap;
			this.type = type;
			this.quizName = quizName;
			this.entityGroupName = entityGroupName;
		}
		
		public RequestGradeQuizEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			// Same layout as the generation request, with the quiz element where the user map
			// would be.
			this.quiz = in.readElement("quiz", CausalQuiz.VALUE_READER);
			this.expertMap = in.readElement("expert-map", CausalMap.VALUE_READER);
			this.type = QuizData.QuizType.valueOf(in.readStringElement("quiz-type"));
			this.quizName = in.readStringElement("quiz-name");
			this.entityGroupName = in.readStringElement("entity-group-name");
		}
		
		
		public CausalQuiz getQuiz() {
			return quiz;
		}
		
		public CausalMap getExpertMap() {
			return expertMap;
		}
		
		public QuizData.QuizType getQuizType() {
			return type;
		}
		
		public String getQuizName() {
			return quizName;
		}
		
		public String getEntityGroupName() {
			return entityGroupName;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("quiz", quiz, CausalQuiz.VALUE_WRITER);
			out.writeElement("expert-map", expertMap, CausalMap.VALUE_WRITER);
			out.writeElement("quiz-type", type.name());
			out.writeElement("quiz-name", quizName);
			out.writeElement("entity-group-name", entityGroupName);
		}
		
		
	}
	
	/**
	 * Event indicating that the quiz module is currently busy processing some quiz request
	 */
	public static class QuizModuleBusyEvent extends Event {
		private final Activity activity;
		private final UUID inReplyToEventId;
		/**
		 * Not final because it may be null after reading from XML when the id is absent from the
		 * map; setInReplyTo can fill it in later.
		 */
		private BaseQuizAdministrationEvent inReplyTo;
		
		public QuizModuleBusyEvent(Activity activity, BaseQuizAdministrationEvent inReplyTo) {
			this.activity = activity;
			// The id is kept separately so that writeXml and setInReplyTo work from it; passing a
			// null inReplyTo throws NullPointerException here.
			this.inReplyToEventId = inReplyTo.getIdentifier();
			this.inReplyTo = inReplyTo;
		}
		
		public QuizModuleBusyEvent(UUID identifier, Long publishTime, XmlReader in,
				Map<UUID, Event> eventMap) throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			this.activity = new Activity(activityName, activityName);
			// UUID.fromString throws IllegalArgumentException on malformed text.
			this.inReplyToEventId = UUID.fromString(in.readStringElement("in-reply-to"));
			// Map.get gives null if the id is absent, and the cast throws ClassCastException if
			// the mapped event is not a quiz administration request.
			this.inReplyTo = (BaseQuizAdministrationEvent)eventMap.get(inReplyToEventId);
		}
		
		/**
		 * Returns the resolved request, typed only as Event, or null while it is unresolved.
		 */
		public Event getInReplyTo() {
			return inReplyTo;
		}
		
		public Activity getActivity() {
			return activity;
		}
		
		/**
		 * Resolves the reply target again from the stored id, for example once the map contains
		 * the request; the same null and cast rules apply as in the XML constructor.
		 */
		public void setInReplyTo(Map<UUID, Event> eventMap) {
			inReplyTo = (BaseQuizAdministrationEvent)eventMap.get(inReplyToEventId);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("activity", activity.getName());
			// Takes the stored id, so inReplyTo need not be resolved before writing.
			out.writeElement("in-reply-to", inReplyToEventId.toString());
		}
	}
	
}
