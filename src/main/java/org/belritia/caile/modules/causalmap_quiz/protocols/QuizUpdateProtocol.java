/*
 * Defines the events that announce changes to quiz state and lets each be written to and rebuilt
 * from XML. They cover an administered quiz, a newly active quiz or question, and the set of
 * loaded quizzes. All but the loaded-quizzes event extend a base that carries the activity and a
 * QuizData. That base reads activity and then quiz from XML, so subclasses read their own elements
 * afterwards, in the order their writeXml writes them. Some data is not rebuilt from XML but is
 * supplied by the caller, either directly (the quiz lists) or through a map of events keyed by
 * identifier (the request being answered).
 */
package org.belritia.caile.modules.causalmap_quiz.protocols;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Protocol for updating the information in a quiz - events that update the grading key, how the
 * quiz is administered, and so forth.
 */
public class QuizUpdateProtocol {
	
	/**
	 * The base quiz update event, where we track the activity and the quiz
	 */
	public static abstract class BaseQuizUpdateEvent extends Event {
		private final Activity activity;
		/**
		 * Protected so subclasses can read the quiz directly, as getSelectedQuestion does.
		 */
		protected final QuizData quiz;
		
		public BaseQuizUpdateEvent(Activity activity, QuizData quiz) {
			this.activity = activity;
			this.quiz = quiz;
		}
		
		/**
		 * Reads activity and then quiz, mirroring writeXml, so subclasses must call this before
		 * their own reads.
		 */
		public BaseQuizUpdateEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			// Only the name is serialized, so it fills both Activity arguments.
			this.activity = new Activity(activityName, activityName);
			this.quiz = in.readElement("quiz", QuizData.VALUE_READER);
		}
		
		public Activity getActivity() {
			return activity;
		}
		
		public QuizData getQuiz() {
			return quiz;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("activity", activity.getName());
			out.writeElement("quiz", quiz, QuizData.VALUE_WRITER);
		}
	}
	
	/**
	 * Event indicating that a quiz has been administered in reply to a quiz administration request.
	 */
	public static class QuizAdministeredEvent extends BaseQuizUpdateEvent {
		/**
		 * A live event holds an unmodifiable view of the caller's list, while an event read from
		 * XML holds an immutable copy that also contains this event's quiz.
		 */
		private final List<QuizData> newQuizList;	
		private QuizAdministrationProtocol.BaseQuizAdministrationEvent inReplyTo;
		private UUID inReplyToEventId;
	
		public QuizAdministeredEvent(Activity activity, QuizData quiz, 
				List<QuizData> newQuizList, QuizAdministrationProtocol.BaseQuizAdministrationEvent inReplyTo) {
			super(activity, quiz);
			// This is a view and not a copy, so later changes to the caller's list show through
			// this event.
			this.newQuizList = Collections.unmodifiableList(newQuizList);
			this.inReplyToEventId = inReplyTo.getIdentifier();
			this.inReplyTo = inReplyTo;
		}
		
		public QuizAdministeredEvent(UUID identifier, Long publishTime, 
				XmlReader in, Map<UUID, Event> eventMap, List<QuizData> newQuizList) throws XMLStreamException {
			super(identifier, publishTime, in);
			// Copies the supplied list and appends the quiz just read; two supplied quizzes give a
			// three-element list ending with this event's quiz. ImmutableList.copyOf throws
			// NullPointerException on null elements.
			List<QuizData> quizzes = Lists.newArrayList(newQuizList);
			quizzes.add(quiz);
			this.newQuizList = ImmutableList.copyOf(quizzes);
			// The reply id follows the base elements, matching writeXml; the list is not written
			// at all and must be supplied again by the caller.
			this.inReplyToEventId = UUID.fromString(in.readStringElement("in-reply-to"));
			// This is null when the id is not yet in the map, and setInReplyTo can resolve it
			// later; the cast throws ClassCastException if the mapped event is not a quiz
			// administration request.
			this.inReplyTo = (QuizAdministrationProtocol.BaseQuizAdministrationEvent)eventMap.get(inReplyToEventId);
		}
		
		public QuizAdministrationProtocol.BaseQuizAdministrationEvent getInReplyTo() {
			return inReplyTo;
		}
		
		public List<QuizData> getNewQuizList() {
			return newQuizList;
		}
		
		
		public void setInReplyTo(Map<UUID, Event> eventMap) {
			this.inReplyTo = (QuizAdministrationProtocol.BaseQuizAdministrationEvent)eventMap.get(inReplyToEventId);
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("in-reply-to", inReplyToEventId.toString());
		}
	}
	
	/**
	 * Event indicating that a different quiz has been selected, so we should load that quiz up
	 */
	public static class ActiveQuizSelectedEvent extends BaseQuizUpdateEvent {
		private final Agent actor;
		/**
		 * Stored as given; nothing here checks the index against any list.
		 */
		private final int quizIndex;
		
		public ActiveQuizSelectedEvent(Activity activity, Agent actor, QuizData activeQuiz, int quizIndex) {
			super(activity, activeQuiz);
			
			this.actor = actor;
			this.quizIndex = quizIndex;
		}
		
		public ActiveQuizSelectedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.actor = Agent.forRole(in.readStringElement("actor"));
			this.quizIndex = in.readIntegerElement("quiz-index");
		}
		
		public Agent getActor() {
			return actor;
		}
		
		public int getQuizIndex() {
			return quizIndex;
		}
		
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("actor", actor.getRole());
			out.writeElement("quiz-index", quizIndex);
		}
	}
	
	/**
	 * Event indicating that a different quiz question has been selected
	 */
	public static class QuizQuestionSelectedEvent extends BaseQuizUpdateEvent {
		/**
		 * An index into the quiz's graded answers; only this integer is serialized, not the
		 * question itself.
		 */
		private final int selectedQuestion;
		private final Agent actor;
		
		public QuizQuestionSelectedEvent(Activity activity, Agent actor, QuizData activeQuiz, int selectedQuestion) {
			super(activity, activeQuiz);
			
			this.actor = actor;
			this.selectedQuestion = selectedQuestion;
		}
		
		public QuizQuestionSelectedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
			super(identifier, publishTime, in);
			this.actor = Agent.forRole(in.readStringElement("actor"));
			this.selectedQuestion = in.readIntegerElement("selected-question");
		}
		
		public Agent getActor() {
			return actor;
		}
		
		public CausalQuestion getSelectedQuestion() {
			// Resolved on each call from the current quiz: the graded answer at the index, then
			// its question, then that question's CausalQuestion. The index is not checked at
			// construction, so a bad index only surfaces here.
			return quiz.getGradedAnswers().get(selectedQuestion).getQuestion().getQuestion();
		}
		
		public int getSelectedQuestionIndex() {
			return selectedQuestion;
		}
		
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("actor", actor.getRole());
			// Written as text and read back with readIntegerElement in the XML constructor.
			out.writeElement("selected-question", Integer.toString(selectedQuestion));
		}
	}
	
	/**
	 * Event indicating that the quizzes have been loaded up internally and are available.
	 */
	public static class QuizzesLoadedEvent extends Event {
		private final List<QuizData> quizzes;
		private final Activity activity;
		
		public QuizzesLoadedEvent(Activity activity, List<QuizData> quizzes) {
			this.activity = activity;
			// An unmodifiable view of the caller's list, whereas the XML constructor takes an
			// immutable copy.
			this.quizzes = Collections.unmodifiableList(quizzes);
		}
		
		public QuizzesLoadedEvent(UUID identifier, Long publishTime, XmlReader in, List<QuizData> quizzes) throws XMLStreamException {
			super(identifier, publishTime);
			String activityName = in.readStringElement("activity");
			this.activity = new Activity(activityName, activityName);
			// Consumes the quiz-ids block written by writeXml; UUID.fromString throws
			// IllegalArgumentException on a malformed id, so a bad entry aborts the read.
			in.enterElement("quiz-ids");
			while (in.hasMoreElements()) {
				// the ids are only validated; the quizzes themselves are passed in
				UUID.fromString(in.readStringElement("quiz-id"));
			}
			in.exitElement();
			this.quizzes = ImmutableList.copyOf(quizzes);
		}
		
		public Activity getActivity() {
			return activity;
		}
		
		public List<QuizData> getQuizzes() {
			return quizzes;
		}
		
		@Override
		public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
			super.writeXml(out, compact);
			out.writeElement("activity", activity.getName());
			out.startElement("quiz-ids");
			// Only identifiers are written, one quiz-id per quiz in list order, which is why
			// reading back requires the caller to supply the quizzes.
			for (QuizData q : quizzes) {
				out.writeElement("quiz-id", q.getIdentifier().toString());
			}
			out.endElement();
		}
	}
}
