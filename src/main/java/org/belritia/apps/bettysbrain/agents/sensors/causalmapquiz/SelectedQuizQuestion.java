/*
 * Tracks which quiz, and which question within it, is selected in one quiz activity, and posts
 * both on the owning agent's blackboard. Four bus handlers update the pair. A newly administered
 * quiz, an explicitly selected quiz, or the first quiz of a loaded batch resets the question to
 * -1, while a question selection sets both the quiz and the index. Each handler raises a shared
 * flag that the next sense call consumes, writing the quiz as XML and the index, so only the
 * latest state between two sense calls is seen. initialize must run first, since it creates the
 * flag.
 */
package org.belritia.apps.bettysbrain.agents.sensors.causalmapquiz;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class SelectedQuizQuestion extends AbstractEventSensor {

	public static final String SELECTED_QUIZ_KEY = "selected-quiz-key";
	public static final String SELECTED_QUESTION_KEY = "selected-question-key";
	private final Activity causalQuizActivity;
	private AtomicBoolean newData;
	private QuizData selectedQuiz;
	private int selectedQuestion;
	private final String namespace;

	public SelectedQuizQuestion(EventBusService bus, Activity causalQuizActivity, Agent owner) {
		super(bus);
		this.causalQuizActivity = causalQuizActivity;
		this.namespace = getNamespaceFor(owner);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		this.newData = new AtomicBoolean(false);
	}

	@Override
	public void sense(BlackboardWriter nextState) {
		
		// The flag is cleared before the fields are read. A handler that runs during the write
		// therefore raises it again, and its data is written on the next call.
		if (newData.compareAndSet(true, false)) {
			try {
				StringWriter writer = new StringWriter();
				this.selectedQuiz.writeXml(writer);
				nextState.set(namespace, SELECTED_QUIZ_KEY, writer.toString());
				nextState.set(namespace, SELECTED_QUESTION_KEY, this.selectedQuestion);
			} catch (XMLStreamException e) {
				Throwables.propagate(e);
			}
		}
	}

	public static String getNamespaceFor(Agent agent) {
		return Joiner.on(":").join(agent.getRole(), "selected-quiz-question-sensor");
	}

	@Subscribe
	public void handleNewQuiz(QuizUpdateProtocol.QuizAdministeredEvent event) {
		
		if(!event.getActivity().equals(causalQuizActivity)) {
			return;
		}

		this.selectedQuiz = event.getQuiz();
		// invalidate the selected question (we have a new quiz) 
		this.selectedQuestion = -1;
		this.newData.set(true);
	}
	
	@Subscribe
	public void handleQuizSelection(QuizUpdateProtocol.ActiveQuizSelectedEvent event) {
		
		if (!event.getActivity().equals(causalQuizActivity)) {
			return;
		}

		this.selectedQuiz = event.getQuiz();
		// invalidate the selected question (we have a new quiz)
		this.selectedQuestion = -1;
		this.newData.set(true);
	}
		
	@Subscribe
	public void handleQuizQuestionSelection(QuizUpdateProtocol.QuizQuestionSelectedEvent event) {
		
		if(!event.getActivity().equals(causalQuizActivity)) {
			return;
		}

		this.selectedQuiz = event.getQuiz();
		// The event also carries a quiz, so selecting a question also switches the selected quiz.
		this.selectedQuestion = event.getSelectedQuestionIndex();
		this.newData.set(true);
	}
	
	@Subscribe 
	public void handleQuizzesLoaded(QuizUpdateProtocol.QuizzesLoadedEvent event) {
		
		if (!event.getActivity().equals(causalQuizActivity)) {
			return;
		}
		
		// An empty batch changes nothing and raises no flag. Otherwise the first quiz, at index 0,
		// becomes the selection.
		if (event.getQuizzes().size() > 0) {
			this.selectedQuiz = event.getQuizzes().get(0);
			// invalidate the selected question (we have a new quiz)
			this.selectedQuestion = -1;
			this.newData.set(true);
		}
		
	}

}
