/*
 * Watches causal-link additions made by the user agent and counts "shortcut" links: a link that
 * the expert map lacks, or has with another sign, but whose sign matches what reasoning over the
 * expert map concludes through a chain of at most five links. handleLinkAdded fills a shared list
 * and raises a shared flag once 3 or 4 distinct shortcuts have been recorded. The separately
 * called sense consumes the flag, writes the latest shortcut as XML to the blackboard under the
 * owner's namespace, and empties the list. initialize creates both the list and the flag, so it
 * has to run before any event or sensing.
 */
package org.belritia.apps.bettysbrain.agents.mentors.shared.sensors;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;

/**
 * Determines if there is a shortcut link to be added by the student. Writes the last shortcut link added by the student.
 *
 */
public class ShortcutLinkSensor extends AbstractEventSensor {

	/**
	 * Blackboard key whose value is the XML of the most recent shortcut link.
	 */
	public static final String SHORTCUT_FEEDBACK_NEEDED_KEY = "shortcut-feedback-needed-key";
	/**
	 * Shortcuts recorded since the last write, with no two sharing source name, target name and
	 * sign; sense clears it after each write.
	 */
	private List<CausalLink> shortcutLinksAdded;
	private final CausalMap expertMap;
	private final Agent userAgent;
	private final String namespace;
	/**
	 * Set by the event handler when the threshold is reached and reset by sense, so each raise
	 * produces at most one write.
	 */
	private AtomicBoolean newData;
	
	
	public ShortcutLinkSensor(Agent owner, BehaviorUtils utils) {
		super(utils.bus);
		expertMap = utils.expertMap;
		namespace = getNamespaceFor(owner);
		userAgent = utils.userAgent;
	}
	
	
	@Override
	public void initialize() {
		super.initialize();
		shortcutLinksAdded = Lists.newArrayList();
		newData = new AtomicBoolean(false);
	}
	
	@Override
	public void sense(BlackboardWriter nextState) {
		// The flag is only raised right after an add that leaves three or more entries, so the
		// list is non-empty when this branch runs.
		if (newData.compareAndSet(true, false)) {
			try {
				StringWriter stringOut = new StringWriter();
				// Only the newest shortcut is serialized; the earlier ones are dropped by the
				// clear below.
				Iterators.getLast(shortcutLinksAdded.iterator()).writeXml(stringOut);
				nextState.set(namespace, SHORTCUT_FEEDBACK_NEEDED_KEY, stringOut.toString());
				shortcutLinksAdded.clear();
			} catch (XMLStreamException e) {
				throw new RuntimeException("could not write XML in shortcutlinksensor");
			}
		}
	}
	
	@Subscribe
	public void handleLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
		// Reference comparison, so only links added by this exact user agent instance are
		// considered.
		if (event.getActor() == userAgent) {
			CausalLink userLink = event.getCausalLink();
			CausalLink expertLink = expertMap.findCausalLinkBySourceTargetName(userLink.getSource().getName(), userLink.getTarget().getName());
			// A candidate is a user link with no expert link between entities of the same names,
			// or one whose expert counterpart has a different sign.
			if (expertLink == null || !userLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
				CausalQuestion.Effect userEffect = null;
				// Any sign other than INCREASE is treated as DECREASES.
				if (event.getCausalLink().getSign().equals(CausalLink.Sign.INCREASE)) {
					userEffect = CausalQuestion.Effect.INCREASES;
				} else {
					userEffect = CausalQuestion.Effect.DECREASES;
				}
				// Asks the expert map what the source does to the target, always phrased as an
				// INCREASES question; the answer is then compared with the user's own sign.
				AnsweredQuestion.Answer expertAnswer = CausalReasoner.getAnswer(expertMap, new CausalQuestion(expertMap.findEntityByName(userLink.getSource().getName()), expertMap.findEntityByName(userLink.getTarget().getName()), CausalQuestion.Effect.INCREASES));
				// The user's sign agrees with the expert's inferred effect, so the direct link
				// summarizes an indirect expert chain.
				if ((expertAnswer.equals(AnsweredQuestion.Answer.INCREASE) && userEffect.equals(CausalQuestion.Effect.INCREASES) || (expertAnswer.equals(AnsweredQuestion.Answer.DECREASE) && userEffect.equals(CausalQuestion.Effect.DECREASES)))) {
					// Only chains of at most five expert links count; longer chains are ignored.
					if(CausalReasoner.getLinksInAnswer(expertMap, new CausalQuestion(expertMap.findEntityByName(userLink.getSource().getName()), expertMap.findEntityByName(userLink.getTarget().getName()), CausalQuestion.Effect.INCREASES)).size() <= 5) {
						boolean found = false;
						for (CausalLink link : shortcutLinksAdded) {
							if (link.hasSameSourceNameTargetNameSignAs(event.getCausalLink())) {
								found = true;
								break;
							}
						}
						//don't add a shortcut link that has already been recorded
						if (!found) {
							shortcutLinksAdded.add(event.getCausalLink());
							
						 //only offer feedback on shortcutting after there have been at least a certain number of shortcuts
							if (shortcutLinksAdded.size() >= 3 + (int)Math.round(Math.random())) {
								newData.set(true);
							}
						}
					}
				}
				
			}
		}
		
	}
	
	
	/**
	 * Public and static so that other components can rebuild the same namespace from an agent's
	 * role.
	 */
	public static String getNamespaceFor(Agent agent) {
		return Joiner.on(":").join(agent.getRole(), "shortcut-link-sensor");
	}
	
	
}
