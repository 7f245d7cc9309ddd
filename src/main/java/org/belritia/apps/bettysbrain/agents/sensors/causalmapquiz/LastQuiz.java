/*
 * Posts the most recently administered quiz of one quiz activity, as XML, on the owning agent's
 * blackboard. handleNewQuiz keeps the newest quiz and raises a flag, and the next sense call
 * consumes the flag and writes the quiz. Quizzes replaced before that call are never written.
 * initialize must run before any event or sense call, as it creates the flag.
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

public class LastQuiz extends AbstractEventSensor {

	public static final String LATEST_QUIZ_KEY = "latest-quiz-key";
	private final Activity causalQuizActivity;
	private AtomicBoolean newData;
	private QuizData latestQuiz;
	private final String namespace;

	public LastQuiz(EventBusService bus, Activity causalQuizActivity, Agent owner) {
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
		
		// The flag is cleared as it is read, so each quiz is written once. When no new quiz has
		// arrived, nothing is set or removed here.
		if (newData.compareAndSet(true, false)) {
			try {
				StringWriter writer = new StringWriter();
				this.latestQuiz.writeXml(writer);
				nextState.set(namespace, LATEST_QUIZ_KEY, writer.toString());
			} catch (XMLStreamException e) {
				// Rethrows the failure as an unchecked exception after the flag has already been
				// cleared.
				Throwables.propagate(e);
			}
		}
	}

	@Subscribe
	public void handleNewQuiz(QuizUpdateProtocol.QuizAdministeredEvent event) {
		
		if(!event.getActivity().equals(causalQuizActivity)) {
			return;
		}

		this.latestQuiz = event.getQuiz();
		this.newData.set(true);
	}

	public static String getNamespaceFor(Agent agent) {
		return Joiner.on(":").join(agent.getRole(), "latest-quiz-sensor");
	}

}
