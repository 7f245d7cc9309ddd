/*
 * Posts the last solution submitted to the causal-reasoning tutorial, as XML, on the owning
 * agent's blackboard. handleProblemSubmission replaces the stored solution and sets newData, and
 * the next sense call writes it and clears the flag. Solutions replaced before that call are never
 * written. One lock guards both methods, so the solution and the flag are read and changed
 * together.
 */
package org.belritia.apps.bettysbrain.agents.sensors.causalreasoningtutorial;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.protocols.CausalReasoningTutorialCommandProtocol;
import org.belritia.caile.services.EventBusService;

public class LastProblemSubmission extends AbstractEventSensor {

	public static final String LAST_PROBLEM_KEY = "last-causal-reasoning-problem-submission-key";

	private boolean newData;

	private CausalReasoningProblemSolution submission;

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
					// Clearing the flag only after the write succeeds means a failed serialization
					// leaves it set, and the write is repeated on the next sense call.
					this.newData = false;
				} catch (XMLStreamException e) {
					Throwables.propagate(e);
				}
			}
		}
	}

	@Subscribe
	public void handleProblemSubmission(CausalReasoningTutorialCommandProtocol.SolutionSubmittedEvent event) {
		synchronized (lock) {
			this.submission = event.getSolution();
			this.newData = true;
		}
	}

	public static String getNamespaceFor(Agent agent) {
		// For a role whose text is R this gives R:causal-map-sensor, the same namespace the
		// deleted-link and quiz-tutorial sensors build for that role.
		return Joiner.on(":").join(agent.getRole(), "causal-map-sensor");
	}

}
