/*
 * Congratulates the student after they teach a correct causal link. The link is read as XML from
 * the blackboard slot that CorrectLinkFeedbackSensor keeps for the owning agent. The behavior tree
 * is built on each call to createBehavior. It holds app and conversation control, locks the causal
 * map view while granting the "map-edit" capability, shows one continue prompt, and then publishes
 * a LinkCorrectnessFeedbackDeliveredEvent for the link.
 */
package org.belritia.apps.bettysbrain.agents.mentors.shared.behaviors;

import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.shared.sensors.CorrectLinkFeedbackSensor;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;

public class CorrectLinkFeedbackBehavior extends DynamicBehavior {

	public static final String CORRECT_LINK_NOTIFICATION_PROMPT = "Correct-Link-Notification";
	private final Agent owner;
	private final BehaviorUtils utils;
	
	public CorrectLinkFeedbackBehavior(Agent owner, BehaviorUtils utils){
		this.owner = owner;
		this.utils = utils;
	}
	
	@Override
	public Behavior createBehavior() {
		// The slot is namespaced per owning agent, so each mentor reads only the link flagged for
		// it.
		String linkXml = context.blackboard.get(CorrectLinkFeedbackSensor.getNamespaceFor(owner), 
				"correct-link-feedback-needed-key", "");
		try {
			StringReader reader = new StringReader(linkXml);
			// The link is parsed each time createBehavior runs, so the prompt and event always use
			// the link that is in the slot now.
			final CausalLink link = CausalLink.readXml(reader);
			reader.close();
			Behavior root = utils.doWithAppAndConvoControl(owner, 
					utils.doWithCapabilitiesAndLockedCausalMapActivityView(owner,
							utils.doInSequence(
									utils.sendContinuePrompt(owner, new Prompt(CORRECT_LINK_NOTIFICATION_PROMPT, 
											"Great work! The link you just taught " + utils.taName() + " is one of the correct links! "
											+ "Keep up the good teaching. :)"), "Awesome! Thanks, Mr. D."), 
											utils.publishEvent(new CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent(owner, 
													Lists.newArrayList(link), new ArrayList<CausalLink>(), new ArrayList<CausalLink>()))),
											utils.causalMapCapability("map-edit")), false);
			return root;
		} catch (XMLStreamException exception) {
			// A parse failure becomes an unchecked exception, so createBehavior declares no
			// checked exceptions.
			throw new RuntimeException("Could not read causal link from blackboard for shortcut link behavior");
		}
	}
}
