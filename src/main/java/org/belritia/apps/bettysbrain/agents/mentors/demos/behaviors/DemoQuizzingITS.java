/*
 * Assembles a guided quiz session over a given list of causal map quiz problems and returns it as
 * a single Sequence. The steps announce the number of problems, close that conversation and switch
 * into the causal map quiz tutorial context. One DeliverGuidedQuizzingProblem then runs per
 * problem, each closed with an end-conversation step, and a new conversation carries the closing
 * prompt. State is limited to the four constructor arguments, which createBehavior reads every
 * time it is called.
 */
package org.belritia.apps.bettysbrain.agents.mentors.demos.behaviors;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors.DeliverGuidedQuizzingProblem;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;

public class DemoQuizzingITS extends DynamicBehavior {
    
    public static String START_CAUSAL_REASONING_PROBLEMS_PROMPT = "start-causal-reasoning-problems-prompt";
    public static String START_READING_PROBLEMS_PROMPT = "start-reading-problems-prompt";
    public static String START_QUIZ_PROBLEMS_PROMPT = "start-quiz-problems-prompt";
    public static String END_PREPOST_PROMPT = "end-prepost-prompt";
    
    /**
     * The flag lets createBehavior skip its opening start-conversation step when the caller has
     * already begun talking to the learner. The list is stored as given, and its size is read
     * later, when the behavior is built.
     */
    public DemoQuizzingITS(BehaviorUtils utils, Agent actor, List<CausalMapQuizProblem> qp, boolean initiatedConvo) {
        this.utils = utils;
        this.actor = actor;
        this.quizProblems = qp;
        this.conversationStarted = initiatedConvo;
    }

    @Override
    public Behavior createBehavior() {
        List<Behavior> behaviors = Lists.newArrayList();
        
        // When the flag is true, the first step is the intro prompt itself, so the total step
        // count drops by one.
        if(!conversationStarted) {
            behaviors.add(utils.startConversation(actor));
        }
        
        behaviors.add(utils.sendContinuePrompt(actor, 
                new Prompt(START_QUIZ_PROBLEMS_PROMPT, "There are " + quizProblems.size() + " quiz problems for you to try out."), "Okay."));
        
        // Closing here keeps the intro exchange separate from the tutorial context switch that
        // follows.
        behaviors.add(utils.endConversation(actor));
        
        // send to the causal map quiz tutorial
        behaviors.add(utils.conditionalSwitchAppContext(actor, "causal-map-quiz-tutorial-context-name"));
        
        // for each of the problems
        for(int i = 0; i < quizProblems.size(); ++i) {
            CausalMapQuizProblem problem = quizProblems.get(i);  
            behaviors.add(new DeliverGuidedQuizzingProblem(actor, utils, problem));
            // Each quiz problem adds two steps. For example, 2 problems with conversationStarted
            // true give 1 + 1 + 1 + 4 + 1 + 1 = 9 steps in the Sequence.
            behaviors.add(utils.endConversation(actor));
        }
        
        // start a conversation for the closing prompt
        behaviors.add(utils.startConversation(actor));
        
        behaviors.add(utils.sendContinuePrompt(actor, 
                new Prompt(END_PREPOST_PROMPT, "Alright. You're all done. Thanks for your hard work on that!"), "You're welcome."));
                
        return new Sequence(behaviors);
    }
    
    private final BehaviorUtils utils;
    private final Agent actor;
    private final List<CausalMapQuizProblem> quizProblems;
    private final boolean conversationStarted;
}
