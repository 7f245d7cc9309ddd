/*
 * Praises the student for deleting an incorrect link from the teachable agent's map. The deleted
 * link is read as XML from the CorrectLinkFeedbackSensor namespace, using the
 * "incorrect-link-feedback-needed-key" slot rather than the correct-link slot. Inside app and
 * conversation control and a locked causal map view with "map-edit" granted, it shows one continue
 * prompt. It then publishes a feedback event that carries the link only in the event's third list.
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

public class IncorrectLinkDeletedFeedbackBehavior  extends DynamicBehavior {

	public static final String INCORRECT_LINK_DELETED_NOTIFICATION_PROMPT = "Incorrect-Link-Deleted-Notification";
	private final Agent owner;
	private final BehaviorUtils utils;
	
	public IncorrectLinkDeletedFeedbackBehavior(Agent owner, BehaviorUtils utils){
		this.owner = owner;
		this.utils = utils;
	}
	
	@Override
	public Behavior createBehavior() {
		// Uses the same sensor namespace as the correct-link feedback but a separate key, so the
		// two kinds of feedback do not overwrite each other.
		String linkXml = context.blackboard.get(CorrectLinkFeedbackSensor.getNamespaceFor(owner), 
				"incorrect-link-feedback-needed-key", "");
		try {
			StringReader reader = new StringReader(linkXml);
			// The link is parsed again each time createBehavior runs; an XMLStreamException is
			// rethrown as an unchecked exception.
			CausalLink link = CausalLink.readXml(reader);
			reader.close();
			Behavior root = utils.doWithAppAndConvoControl(owner, 
					utils.doWithCapabilitiesAndLockedCausalMapActivityView(owner,
							utils.doInSequence(
									utils.sendContinuePrompt(owner, new Prompt(INCORRECT_LINK_DELETED_NOTIFICATION_PROMPT, 
											"Nice job! The link you just deleted from " + utils.taName() + "'s map was wrong, and it was causing problems with "
											+ utils.taGender().getOwnerPronoun() + " understanding! "
											+ "Keep up the good teaching. :)"), "Awesome! Thanks, Mr. D."), 
											utils.publishEvent(new CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent(owner, 
													new ArrayList<CausalLink>(), 
													new ArrayList<CausalLink>(), 
													Lists.newArrayList(link)))),
											utils.causalMapCapability("map-edit")), false);
			return root;
		} catch (XMLStreamException exception) {
			throw new RuntimeException("Could not read causal link from blackboard for shortcut link behavior");
		}
	}
}
