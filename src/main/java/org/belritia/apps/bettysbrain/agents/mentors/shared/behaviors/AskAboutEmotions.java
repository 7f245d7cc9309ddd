/*
 * Asks the student how they feel right now, as a multiple-choice prompt with six fixed answers
 * from anxious to frustrated. All of the wiring is passed to SendMultipleChoicePrompt: the bus and
 * conversation activity from the utilities, the speaking agent, and that agent's role.
 */
package org.belritia.apps.bettysbrain.agents.mentors.shared.behaviors;

import com.google.common.collect.Lists;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.behaviors.SendMultipleChoicePrompt;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;

public class AskAboutEmotions extends SendMultipleChoicePrompt{
    private final static String INTRO_PROMPT = "ask-about-emotions-intro-prompt";
    
    /**
     * The first argument of each Choice is its id, such as "anxious"; the second is the text shown
     * to the student.
     */
    private final static Choice ANXIOUS_CHOICE = new Choice("anxious", "I'm feeling anxious");
    private final static Choice BORED_CHOICE = new Choice("bored", "I'm feeling bored.");
    private final static Choice CONFUSED_CHOICE = new Choice("confused", "I'm feeling confused.");
    private final static Choice EXCITED_CHOICE = new Choice("excited", "I'm feeling excited.");
    private final static Choice FOCUSED_CHOICE = new Choice("focused", "I'm feeling focused.");
    private final static Choice FRUSTRATED_CHOICE = new Choice("frustrated", "I'm feeling frustrated.");
      
	public AskAboutEmotions(Agent actor, BehaviorUtils utils) {
	  // The question text begins with the user's name, and the choices are listed in the order
	  // they are given here.
	  super(utils.bus, actor, utils.conversationActivity, new Prompt(INTRO_PROMPT, utils.userName()+". Quick question: how are you feeling right now?"), 
	      Lists.newArrayList(ANXIOUS_CHOICE, BORED_CHOICE, CONFUSED_CHOICE, 
	          EXCITED_CHOICE, FOCUSED_CHOICE, FRUSTRATED_CHOICE), actor.getRole());
	}
	
}
