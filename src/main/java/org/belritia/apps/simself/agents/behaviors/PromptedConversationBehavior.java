/*
 * Builds a menu-driven conversation in which the agent asks what is up, and the user picks one of
 * eight reflection topics or cancels. PromptAndSwitch then runs the sequence mapped to the picked
 * choice id. Each topic is a fixed Sequence of free-text, multiple-choice and continue prompts
 * ending in a thank-you that explains why the strategy helps. Answers to the multiple-choice
 * prompts never change which prompt comes next. The speaker, bus and conversation activity given
 * to the constructor are shared by every prompt, and three answer lists are reused across topics.
 */
package org.belritia.apps.simself.agents.behaviors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.conversation.behaviors.PromptAndSwitch;
import org.belritia.caile.conversation.behaviors.SendFreeTextPrompt;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.services.EventBusService;

/**
 * Encapsulates a "meandering" conversation where users choose their topic to chat about,
 * and the conversation consists of probing questions around the topic area to help the
 * user reflect on themselves.
 *
 * <p>This behavior would generally be placed within a "Repeat" behavior.
 */
public class PromptedConversationBehavior extends DynamicBehavior {
  /**
   * Prompt ids; each topic reuses one id for all of its prompts, from the opening question to the
   * closing thank-you.
   */
  private static final String PROMPTED_CONVERSATION_PROMPT = "prompted-conversation-prompt";
  private static final String THINK_BACK_PROMPT = "think-back-prompt";
  private static final String EVALUATE_PROMPT = "evaluate-prompt";
  private static final String CHECK_YOURSELF_PROMPT = "check-yourself-prompt";
  private static final String SKIM_PROMPT = "skim-prompt";
  private static final String CHECK_PROGRESS_PROMPT = "check-progress-prompt";
  private static final String USING_PICTURES_PROMPT = "using-pictures-prompt";
  private static final String SUMMARY_PROMPT = "summary-prompt";
  private static final String PLAN_CHECK_PROMPT = "plan-check-prompt";
  
  /**
   * Topic choice ids; each serves as both a menu entry id and the key of its sequence in
   * behaviorMap, so the two uses must stay identical.
   */
  private static final String THINK_BACK_CHOICE = "think-back-choice";
  private static final String EVALUATE_CHOICE = "evaluate-choice";
  private static final String CHECK_YOURSELF_CHOICE = "check-yourself-choice";
  private static final String SKIM_CHOICE = "skim-choice";
  private static final String CHECK_PROGRESS_CHOICE = "check-progress-choice";
  private static final String USING_PICTURES_CHOICE = "using-pictures-choice";
  private static final String SUMMARY_CHOICE = "summary-choice";
  private static final String PLAN_CHECK_CHOICE = "plan-check-choice";
  private static final String CANCEL_CHOICE = "cancel-choice";
  
  /**
   * Answer ids; NO_CHOICE appears in both ratingChoices and yesNoChoices, and A_LOT_CHOICE and
   * A_LITTLE_CHOICE also appear in the skim topic's own list.
   */
  private static final String A_LOT_CHOICE = "a-lot-choice";
  private static final String A_LITTLE_CHOICE = "a-little-choice";
  private static final String NO_CHOICE = "no-choice";
  private static final String YES_CHOICE = "yes-choice";
  
  private static final String VERY_CLOSE_CHOICE = "very-close-choice";
  private static final String HALFWAY_CHOICE = "halfway-choice";
  private static final String NOT_CLOSE_CHOICE = "not-close-choice";
  
  /**
   * Three-level answer list used by the evaluate and plan-check topics.
   */
  private final ImmutableList<Choice> ratingChoices = ImmutableList.of(
	new Choice(A_LOT_CHOICE, "Yes, a lot!"),
	new Choice(A_LITTLE_CHOICE, "Yes, but only a little."),
	new Choice(NO_CHOICE, "No, I don't think so.")
  );
  
  /**
   * Used only by the first question of the progress topic.
   */
  private final ImmutableList<Choice> progressChoices = ImmutableList.of(
  	new Choice(VERY_CLOSE_CHOICE, "I'm really close!"),
  	new Choice(HALFWAY_CHOICE, "I think I'm about halfway there!"),
  	new Choice(NOT_CLOSE_CHOICE, "I still have a lot of work to do.")
  );
  
  /**
   * Used by the check-yourself, check-progress and plan-check topics.
   */
  private final ImmutableList<Choice> yesNoChoices = ImmutableList.of(
  	new Choice(YES_CHOICE, "Yes"),
  	new Choice(NO_CHOICE, "No")
  );

  /**
   * Kept for createBehavior, which passes them to every prompt it builds; speaker.getRole() is
   * also handed to each multiple-choice prompt and to the top-level switch.
   */
  private final Agent speaker;
  private final EventBusService bus;
  private final Activity conversationActivity;

  /**
   * Stores the collaborators only; no prompt is built until createBehavior runs.
   */
  public PromptedConversationBehavior(Agent speaker, EventBusService bus,
      Activity conversationActivity) {
    this.speaker = speaker;
    this.bus = bus;
    this.conversationActivity = conversationActivity;
  }

  @Override
  public Behavior createBehavior() {
    // Every object below is created anew on each call, so no prompt or sequence instance is shared
    // between two built trees.
    Prompt p = new Prompt(PROMPTED_CONVERSATION_PROMPT, "Hey, what's up?");

    // choices keeps the order in which topics are added below, with cancel last; behaviorMap is
    // keyed by the same ids.
    List<Choice> choices = Lists.newArrayList();
    Map<String, Behavior> behaviorMap = Maps.newHashMap();

    // Think back: the user types free text, then acknowledges a closing message.
    choices.add(new Choice(THINK_BACK_CHOICE, "I want to think back on what I already know."));
    behaviorMap.put(THINK_BACK_CHOICE, new Sequence(
      new SendFreeTextPrompt(bus, speaker, conversationActivity,
        new Prompt(THINK_BACK_PROMPT,
          "Okay. Go ahead and type out what you already know. When you are done, press the \"Send\" button.")
      ), new SendContinuePromptBehavior(bus, conversationActivity, speaker,
        new Prompt(THINK_BACK_PROMPT,
          "Great. Thanks for thinking back! Thinking back helps you understand what you are reading about."
        ),
        "No problem. See ya later."
       )
      )
    );

    // Evaluate: a three-level rating, then the closing message; a low rating takes the same path
    // as a high one.
    choices.add(new Choice(EVALUATE_CHOICE, "I want to evaluate what I am reading."));
    behaviorMap.put(EVALUATE_CHOICE, new Sequence(
    	new SendMultipleChoicePromptBehavior(bus, speaker, conversationActivity,
    		new Prompt(EVALUATE_PROMPT,
    			"Okay. Great. So...what do you think? Is the page you are reading going to help you reach your goal?"
    		), ratingChoices, speaker.getRole()
    	),
        new SendContinuePromptBehavior(bus, conversationActivity, speaker,
          new Prompt(EVALUATE_PROMPT,
            "Great. Thanks for evaluating your reading! " + 
            "Evaluating your reading helps you spend your time reading the most important pages."
          ),
          "No problem. See ya later."
         )
    	)
    );
    
    // Check yourself: yes or no, then free text, then a closing message that covers both the yes
    // and no cases, since it runs either way.
    choices.add(new Choice(CHECK_YOURSELF_CHOICE, "I want to check what I just learned."));
    behaviorMap.put(CHECK_YOURSELF_CHOICE, new Sequence(
    	new SendMultipleChoicePromptBehavior(bus, speaker, conversationActivity,
    		new Prompt(CHECK_YOURSELF_PROMPT,
    			"Okay. Great. So...what do you think? Did you learn all of the information you just read about?"
    		), yesNoChoices, speaker.getRole()
    	),
    	new SendFreeTextPrompt(bus, speaker, conversationActivity,
    		new Prompt(CHECK_YOURSELF_PROMPT, "How about you tell me what you think you did learn? Type up everything you remember. When you are done, press the \"Send\" button.")
    	),
        new SendContinuePromptBehavior(bus, conversationActivity, speaker,
          new Prompt(CHECK_YOURSELF_PROMPT,
            "Great. Thanks for checking yourself! " +
            "Checking yourself helps you figure out if you should read something again or ask a question about what you read. " +
            "If you don't think you learned enough, try reading again. If you're still having trouble, ask a question about it."
          ),
          "No problem. See ya later."
         )
    	)
    );
    
    // Skim: uses its own two-item list, ordered little before lot, instead of ratingChoices,
    // followed by free text and the closing message.
    choices.add(new Choice(SKIM_CHOICE, "I think I already know the information on this page."));
    behaviorMap.put(SKIM_CHOICE, new Sequence(
    	new SendMultipleChoicePromptBehavior(bus, speaker, conversationActivity,
    		new Prompt(SKIM_PROMPT,
    			"Okay. Great. So...how much do you think you already know? A lot, or a little?"
    		), ImmutableList.of(
    			new Choice(A_LITTLE_CHOICE, "A little!!!"),
    			new Choice(A_LOT_CHOICE, "A lot!!!")
    		), speaker.getRole()
    	),
    	new SendFreeTextPrompt(bus, speaker, conversationActivity,
    		new Prompt(SKIM_PROMPT, "Okay, then. Please go ahead and tell me what you already know. When you are done, press the \"Send\" button.")
    	),
        new SendContinuePromptBehavior(bus, conversationActivity, speaker,
          new Prompt(SKIM_PROMPT,
              "Great. Thanks for checking to see if you already know the information you are reading! " + 
        	  "This helps you spend your time reading the information that you need to learn the most."
          ),
          "No problem. See ya later."
         )
    	)
    );

    // Progress: two multiple-choice questions in a row, how close and whether closer than before,
    // then the closing message.
    choices.add(new Choice(CHECK_PROGRESS_CHOICE, "I want to think about my progress."));
    behaviorMap.put(CHECK_PROGRESS_CHOICE, new Sequence(
    	new SendMultipleChoicePromptBehavior(bus, speaker, conversationActivity,
    		new Prompt(CHECK_PROGRESS_PROMPT,
    			"Alright. How close do you think you are to reaching your goal?"
    		), progressChoices, speaker.getRole()
    	),
    	new SendMultipleChoicePromptBehavior(bus, speaker, conversationActivity,
    		new Prompt(CHECK_PROGRESS_PROMPT,
    			"Hmm. Do you think you're closer than you were before?"
    		), yesNoChoices, speaker.getRole()
    	),
        new SendContinuePromptBehavior(bus, conversationActivity, speaker,
          new Prompt(CHECK_PROGRESS_PROMPT,
            "Great. Thanks for checking your progress! Checking your progress helps you remember what your goal is."
          ),
          "No problem. See ya later."
         )
    	)
    );
    
    // Pictures follows the think-back shape: one free-text prompt, then a continue prompt.
    choices.add(new Choice(USING_PICTURES_CHOICE, "I want to tell you about how I am using pictures."));
    behaviorMap.put(USING_PICTURES_CHOICE, new Sequence(
      new SendFreeTextPrompt(bus, speaker, conversationActivity,
        new Prompt(USING_PICTURES_PROMPT,
          "Okay. Go ahead and tell me about how you are using the pictures in the science book. When you are done, press the \"Send\" button.")
      ), new SendContinuePromptBehavior(bus, conversationActivity, speaker,
        new Prompt(USING_PICTURES_PROMPT,
          "Great. Thanks for using pictures! Using pictures can help you get a better idea of what is written in the science book."
        ),
        "No problem. See ya later."
       )
      )
    );

    // Summary has the same two-step shape, and its closing prompt uses the "No problem. See ya
    // later." reply shared by every topic's closing prompt.
    choices.add(new Choice(SUMMARY_CHOICE, "I want to make a summary of what I just read."));
    behaviorMap.put(SUMMARY_CHOICE, new Sequence(
      new SendFreeTextPrompt(bus, speaker, conversationActivity,
        new Prompt(SUMMARY_PROMPT,
          "Okay. Go ahead and type your summary. When you are done, press the \"Send\" button.")
      ), new SendContinuePromptBehavior(bus, conversationActivity, speaker,
        new Prompt(SUMMARY_PROMPT,
          "Great. Thanks for making a summary! Making summaries helps you make sure you understand what you are reading."
        ),
        "No problem. See ya later."
       )
      )
    );

    // Plan check is the longest topic, with four prompts in all: a rating, a yes/no, free text and
    // the closing message.
    choices.add(new Choice(PLAN_CHECK_CHOICE, "I want to do a plan check."));
    behaviorMap.put(PLAN_CHECK_CHOICE, new Sequence(
    	new SendMultipleChoicePromptBehavior(bus, speaker, conversationActivity,
    		new Prompt(PLAN_CHECK_PROMPT,
    			"Alright. Then let me ask you this: do you think your plans and strategies have been helping you reach your goals?"
    		), ratingChoices, speaker.getRole()
    	),
    	new SendMultipleChoicePromptBehavior(bus, speaker, conversationActivity,
    		new Prompt(PLAN_CHECK_PROMPT,
    			"Hmm. Do you think you need to change your plans and strategies?"
    		), yesNoChoices, speaker.getRole()
    	),
    	new SendFreeTextPrompt(bus, speaker, conversationActivity,
    		new Prompt(PLAN_CHECK_PROMPT, "If you are thinking of doing anything differently, please let me know by typing it here. When you are done, press the \"Send\" button.")
    	),
        new SendContinuePromptBehavior(bus, conversationActivity, speaker,
          new Prompt(PLAN_CHECK_PROMPT,
            "Great. Thanks for doing a plan check! Checking your plans and strategies helps you think about changing your plans to do your best."
          ),
          "No problem. See ya later."
         )
        )
    );

    // Cancel maps to Always(false) instead of a conversation sequence, so picking it sends no
    // further prompt.
    choices.add(new Choice(CANCEL_CHOICE, "Nothing, nevermind."));
    behaviorMap.put(CANCEL_CHOICE, new Always(false));

    // The opening prompt, the eight topics plus cancel, and their sequences all go to one switch,
    // which uses the speaker's role for the menu prompt.
    return PromptAndSwitch.create(
        bus,
        p,
        speaker,
        choices,
        behaviorMap,
        conversationActivity,
        speaker.getRole());
  }
}
