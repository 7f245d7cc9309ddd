/*
 * Warns the student that a link they just taught is a shortcut: an indirect effect that the map
 * already expresses through other links. The link is read as XML from the ShortcutLinkSensor slot
 * for the owning agent. Two continue prompts explain the problem, a feedback event is published,
 * and a third prompt offers two choices. A map from choice ids to behaviors sends the "confused"
 * choice into a four-step forest-map explanation. All of it runs inside app and conversation
 * control and a locked causal map view with "map-edit" granted.
 */
package org.belritia.apps.bettysbrain.agents.mentors.shared.behaviors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.shared.sensors.ShortcutLinkSensor;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.Entity;

public class ShortcutLinkBehavior extends DynamicBehavior {

  /**
   * The prompt ids and choice ids are public, so other code can refer to these specific prompts
   * and answers.
   */
  public final static String SHORTCUT_LINK_WARNING_PROMPT1 = "Shortcut-Link-Warning-Prompt1";
  public final static String SHORTCUT_LINK_WARNING_PROMPT2 = "Shortcut-Link-Warning-Prompt2";
  public final static String SHORTCUT_LINK_WARNING_PROMPT3 = "Shortcut-Link-Warning-Prompt3";
  public final static String EXPLAIN_SHORTCUT_LINK1 = "Explain-Shortcut-1";
  public final static String EXPLAIN_SHORTCUT_LINK2 = "Explain-Shortcut-2";
  public final static String EXPLAIN_SHORTCUT_LINK3 = "Explain-Shortcut-3";
  public final static String EXPLAIN_SHORTCUT_LINK4 = "Explain-Shortcut-4";
  public final static String EXPLAIN_SHORTCUTS_CHOICE = "explain-shortcuts-choice";
  public final static String END_CONVERSATION_CHOICE = "end-conversation-choice";
  private final Agent owner;
  private final BehaviorUtils utils;
  
  public ShortcutLinkBehavior(Agent owner, BehaviorUtils utils) {
    this.owner = owner;
    this.utils = utils;
  }

  @Override
  public Behavior createBehavior() {
    String linkXml = context.blackboard.get(ShortcutLinkSensor.getNamespaceFor(owner), "shortcut-feedback-needed-key", "");
    try {
      StringReader reader = new StringReader(linkXml);
      final CausalLink link = CausalLink.readXml(reader);
      reader.close();
      
      // The explanation is built up front but runs only if promptAndSwitch selects it through
      // behaviorMap.
      Behavior furtherExplanation = 
			  utils.doInSequence(
				utils.sendContinuePrompt(owner, new Prompt(EXPLAIN_SHORTCUT_LINK1, "Well, think about this example from a forest causal map. "
						+ "In this map, wolves have a <i>direct</i> effect on deer because wolves eat deer. This is the type of causal link that you want to add to teach "
						+ utils.taName() + ".<br />Another direct effect on that map is that deer eat grass."), "Okay..."),
			utils.sendContinuePrompt(owner, new Prompt(EXPLAIN_SHORTCUT_LINK2, "Because of these two direct effects, wolves have an <i>indirect effect</i> on grass. They increase the grass.<br />"
					+ "This happens when they eat the deer. When wolves eat deer, there is less deer to eat the grass, and so grass increases. The map already says this, "
					+ "so you don't have to make a new link to show it."), "Okay..."),
	    	    utils.sendContinuePrompt(owner, new Prompt(EXPLAIN_SHORTCUT_LINK3, "The link you've just added from " + link.getSource().getName() + " to " + link.getTarget().getName() 
	    	    		+ " is an indirect effect, just like the indirect effect from wolves to grass. In this case, " + link.getSource().getName() + " " + Presentation.is(link.getSource().getPlurality()) 
	    				+ " like the wolves, and " + link.getTarget().getName() + " " + Presentation.is(link.getTarget().getPlurality()) + " like the grass."), "So what should I do?"),
					utils.sendContinuePrompt(owner, new Prompt(EXPLAIN_SHORTCUT_LINK4, "What you want to do is delete the link you just added, and instead focus on the direct effects that " 
							+ link.getSource().getName() + " " +  Presentation.has(link.getSource().getPlurality()) + " on other concepts in the map"), "Okay, thanks!"));
  		
     // Choice order here is the order the student sees: the explanation request first, then the
     // acknowledgement.
     List<Choice> choices = Lists.newArrayList();
     choices.add(new Choice(EXPLAIN_SHORTCUTS_CHOICE, "I'm confused. What do you mean?"));
     choices.add(new Choice(END_CONVERSATION_CHOICE, "Okay, I understand."));
     
     // Only the explain choice has a behavior here; END_CONVERSATION_CHOICE has no entry in the
     // map.
     Map<String, Behavior> behaviorMap = Maps.newHashMap();
     behaviorMap.put(EXPLAIN_SHORTCUTS_CHOICE, furtherExplanation);
      
     Behavior root = utils.doWithAppAndConvoControl(owner, 
          utils.doWithCapabilitiesAndLockedCausalMapActivityView(owner,
            utils.doInSequence(
              utils.sendContinuePrompt(owner, new Prompt(SHORTCUT_LINK_WARNING_PROMPT1, 
                "Hey " + utils.userName() + ". It looks like the link you just taught " + utils.taName() + " isn't quite right."), "What? Why not?"), 
              utils.sendContinuePrompt(owner, new Prompt(SHORTCUT_LINK_WARNING_PROMPT2, 
                "Well, this link certainly has true information. " 
                + link.getSource().getName().substring(0, 1).toUpperCase() + link.getSource().getName().substring(1) 
                + " " + Presentation.does(link.getSource().getPlurality()) + " " + Presentation.getEffectString(link.getSign(), Entity.Plurality.PLURAL) 
                + " " + link.getTarget().getName() + "."), "Okay, so what's the problem?"),
            	utils.publishEvent(new CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent(owner, new ArrayList<CausalLink>(),
                new ArrayList<CausalLink>(), Lists.newArrayList(link))),
              utils.promptAndSwitch(owner, new Prompt(SHORTCUT_LINK_WARNING_PROMPT3, 
               "The problem is that " + link.getSource().getName() + " " + Presentation.does(link.getSource().getPlurality()) 
                + "n't <i>directly</i> " + Presentation.getEffectString(link.getSign(), Entity.Plurality.PLURAL) 
                + " " + link.getTarget().getName() + ". Instead, " + link.getSource().getName() + " <i>indirectly</i> " 
                + Presentation.getEffectString(link.getSign(), link.getSource().getPlurality()) 
                + " " + link.getTarget().getName() + " through more than one link."), choices, behaviorMap))
            ,utils.causalMapCapability("map-edit")), false);
      
      return root;
    } catch(XMLStreamException exception) {
      // An unparsable slot value becomes an unchecked exception, and no behavior tree is returned.
      throw new RuntimeException("Could not read causal link from blackboard for shortcut link behavior");
    }
  }
}
