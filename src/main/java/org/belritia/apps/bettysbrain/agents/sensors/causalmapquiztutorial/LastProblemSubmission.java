/*
 * Posts the last solution submitted to the causal-map quiz tutorial, as XML, on the owning agent's
 * blackboard. The bus handler stores the submission and sets a flag, and sense writes it once and
 * clears the flag. Both run under one lock, so the submission and its flag change together. Any
 * SolutionSubmittedEvent on the bus counts, since there is no activity filter.
 */
package org.belritia.apps.bettysbrain.agents.sensors.causalmapquiztutorial;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.caile.modules.causalmapquiztutorial.protocols.CausalMapQuizTutorialCommandProtocol;
import org.belritia.caile.services.EventBusService;

public class LastProblemSubmission extends AbstractEventSensor {

	public static final String LAST_PROBLEM_KEY = "last-quiz-problem-submission-key";

	private boolean newData;

	private CausalMapQuizProblemSolution submission;

	private final String namespace;

	private Object lock = new Object();

	public LastProblemSubmission(EventBusService bus, Agent owner) {
		super(bus);
		this.namespace = getNamespaceFor(owner);
	}

	@Override
	public void initialize() {
		super.initialize();
		this.newData = false;
	}

	@Override
	public void sense(BlackboardWriter nextState) {
		synchronized(lock) {
			if (newData) {

				try {
					StringWriter writer = new StringWriter();
					this.submission.writeXml(writer);
					nextState.set(namespace, LAST_PROBLEM_KEY, writer.toString());
					// The flag is cleared only after a successful write. If writeXml throws, the
					// same submission is tried again on the next sense call.
					this.newData = false;
				} catch (XMLStreamException e) {
					Throwables.propagate(e);
				}
			}
		}
	}

	@Subscribe
	public void handleProblemSubmission(CausalMapQuizTutorialCommandProtocol.SolutionSubmittedEvent event) {
		synchronized (lock) {
			this.submission = event.getSubmission();
			this.newData = true;
		}
	}

	public static String getNamespaceFor(Agent agent) {
		// A role whose text is R gives R:causal-map-sensor.
		return Joiner.on(":").join(agent.getRole(), "causal-map-sensor");
	}

}
