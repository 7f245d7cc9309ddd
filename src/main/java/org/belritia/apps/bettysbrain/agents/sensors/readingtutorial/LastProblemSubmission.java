/*
 * Holds the most recent reading-problem solution delivered on the event bus and, on the next sense
 * call, writes it as XML to the blackboard under the owner's namespace and LAST_PROBLEM_KEY. The
 * event handler and sense share the submission and its pending flag, and every read and write of
 * them happens under one lock. Each submission is written at most once, and if several arrive
 * between two sense calls only the last one is written.
 */
package org.belritia.apps.bettysbrain.agents.sensors.readingtutorial;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;
import org.belritia.caile.modules.readingtutorial.protocols.ReadingTutorialCommandProtocol;
import org.belritia.caile.services.EventBusService;

public class LastProblemSubmission extends AbstractEventSensor {

  /**
   * Set by the event handler and cleared only after a successful blackboard write, so if XML
   * writing throws, the flag stays set and the next sense call tries again.
   */
  private boolean newData;
  private ReadingProblemSolution submission;
  public static final String LAST_PROBLEM_KEY = "last-reading-problem-submission-key";
  private final String namespace;
  
  public LastProblemSubmission(EventBusService bus, Agent owner) {
    super(bus);
    // The namespace is fixed from the owner's role at construction, so later role changes are not
    // seen.
    this.namespace = getNamespaceFor(owner);
  }
  
  @Override
  public void initialize() {
    super.initialize();
    // Drops any pending flag so nothing is written until an event arrives after initialization;
    // the stored submission itself is kept.
    newData = false; 
  }
  
  // Use a lock because we get events in a separate thread.
  private Object lock = new Object();
  
  @Override
  public void sense(BlackboardWriter nextState) {
    synchronized (lock) {
      if (newData) {
        
        try {
          StringWriter writer = new StringWriter();
          submission.writeXml(writer);
          nextState.set(namespace, LAST_PROBLEM_KEY, writer.toString());
          
          // Cleared after the set call, so a failure before it leaves the data pending.
          newData = false;
        } catch (XMLStreamException e) {
          Throwables.propagate(e);
        }
        
      }
    }
  }
  
  @Subscribe
  public void handleProblemSubmission(ReadingTutorialCommandProtocol.SolutionSubmittedEvent event) {
    synchronized (lock) {
      // Overwrites any submission not yet written by sense.
      submission = event.getSubmission();
      newData = true;
    }
  }
  
  public static String getNamespaceFor(Agent agent) {
    // Gives "<role>:causal-map-sensor", the same shape for every agent of a given role.
    return Joiner.on(":").join(agent.getRole(), "causal-map-sensor");
  }

}
