/*
 * Runs a short diagnostic tutorial for the skill set it is given. createBehavior picks up to two
 * skills with the lowest estimates. It then matches the whole set against the beginner,
 * intermediate and advanced causal reasoning, reading and quizzing sets to choose which of three
 * builders runs; any other set gets Always(false). Each builder fetches problems for the chosen
 * skills and queues a sequence: an intro prompt, the end of the conversation, a switch to that
 * tutorial's app context, one graded behavior per problem, the diagnosis results, a role reminder,
 * and a switch back to the default context.
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.models.SkillEstimates;
import org.belritia.apps.bettysbrain.models.SkillSets;
import org.belritia.apps.bettysbrain.models.TutorialProblems;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.behavior.conditions.Always;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;

/**
 * Diagnosis and Feedback behavior for the mentor. This behavior picks the
 * skills with the lowest estimates from the given skill set and gives the
 * user tutorial problems on them.
 */
public class DiagnosisAndFeedbackBehavior extends DynamicBehavior
{
    /**
     * Prompt identifiers. The problems-picked id is shared by all three builders, and there is one
     * reminder id per tutorial.
     */
    private static final String PROBLEMS_PICKED_PROMPT = "problems-selected-prompt";
    private static final String CAUSAL_REASONING_ROLE_REMINDER = "causal-reasoning-role-reminder-prompt";
    private static final String READING_ROLE_REMINDER = "reading-role-reminder-prompt";
    private static final String QUIZ_ROLE_REMINDER = "quiz-role-reminder-prompt";
    
    /**
     * Public prefix of the blackboard keys under which each problem is graded. The builders append
     * "problem-" and the problem's position, giving for example
     * "diagnosis-and-feedback-behavior-grades:problem-2" for the third problem.
     */
    public final static String BLACKBOARD_KEY_PREFIX = "diagnosis-and-feedback-behavior-grades:";
    
    private final Agent actor;
    /**
     * skills supplies the estimate used to rank each skill in skillSet. skillSet limits the
     * candidate skills and also decides which tutorial runs.
     */
    private final SkillEstimates skills;
    private final Set<Skill> skillSet;
    private final BehaviorUtils utils;
    private final TutorialProblems tutorialProblems;
    
    public DiagnosisAndFeedbackBehavior(SkillEstimates skills, Set<Skill> skillSet, Agent actor, 
            BehaviorUtils utils, TutorialProblems tutorialProblems)
    {
        this.skills = skills;
        this.skillSet = skillSet;
        this.actor = actor;
        this.utils = utils;
        this.tutorialProblems = tutorialProblems;
    }

    @Override
    public Behavior createBehavior()
    {
        List<Skill> skillList = Lists.newArrayList();
        
        // select the two skills with the lowest estimates
        if (skillSet.size() <= 2)
        {
            skillList.addAll(skillSet);
        }
        else
        {
            // The 1.1 starting values are replaced as soon as the first two skills fill the slots,
            // so they are never compared.
            double lowA = 1.1;
            double lowB = 1.1;
            Skill skillA = null;
            Skill skillB = null;
            
            // Keeps two candidates. The first two skills fill the slots, and each later skill
            // replaces whichever candidate has the higher estimate (A on a tie) if the new skill's
            // estimate is lower still. For example, estimates 0.5, 0.3, 0.4, 0.2 give A=0.5 and
            // B=0.3, then A=0.4, then A=0.2, leaving the skills at 0.2 and 0.3. The resulting pair
            // is not sorted.
            for (Skill skill : skillSet)
            {
                if (skillA == null)
                {
                    skillA = skill;
                    lowA = skills.skillEstimates.get(skill);
                }
                else if (skillB == null)
                {
                    skillB = skill;
                    lowB = skills.skillEstimates.get(skill);
                }
                else
                {
                    if (lowA >= lowB && skills.skillEstimates.get(skill) < lowA)
                    {
                        skillA = skill;
                        lowA = skills.skillEstimates.get(skill);
                    }
                    else if (lowB >= lowA && skills.skillEstimates.get(skill) < lowB)
                    {
                        skillB = skill;
                        lowB = skills.skillEstimates.get(skill);
                    }
                }
            }
            
            skillList.add(skillA);
            skillList.add(skillB);
        }
        
        // what type of quiz should I create?
        if (skillSet.equals(SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET) ||
            skillSet.equals(SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET) ||
            skillSet.equals(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET))
        {
            return createTestCausalReasoningBehavior(skillList);
        }
        else if (skillSet.equals(SkillSets.READING_BEGINNER_SKILLSET) ||
                 skillSet.equals(SkillSets.READING_INTERMEDIATE_SKILLSET) ||
                 skillSet.equals(SkillSets.READING_ADVANCED_SKILLSET))
        {
            return createTestReadingBehavior(skillList);
        }
        else if (skillSet.equals(SkillSets.QUIZZING_BEGINNER_SKILLSET) ||
                 skillSet.equals(SkillSets.QUIZZING_INTERMEDIATE_SKILLSET) ||
                 skillSet.equals(SkillSets.QUIZZING_ADVANCED_SKILLSET))
        {
            return createTestQuizzingBehavior(skillList);
        }

        // for all other cases, just don't do anything
        return new Always(false);
    }
    
    private Behavior createTestQuizzingBehavior(List<Skill> skillList)
    {
        // build a list of four quiz problems to give to the user
        List<CausalMapQuizProblem> problems = Lists.newArrayList();
        // A single selected skill gets four problems. Otherwise the first two skills get two each,
        // which expects skillList to hold two entries.
        if (skillList.size() == 1)
        {
            problems.addAll(tutorialProblems.getQuizProblemsForSkill(skillList.get(0), 4));
        }
        else
        {
            problems.addAll(tutorialProblems.getQuizProblemsForSkill(skillList.get(0), 2));
            problems.addAll(tutorialProblems.getQuizProblemsForSkill(skillList.get(1), 2));
        }

        // all of the things I need to do...
        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(
            utils.sendContinuePrompt(
                this.actor,
                new Prompt(PROBLEMS_PICKED_PROMPT,
                    "Okay. I've picked out four problems for you to try. Let's see how you do.")));
        // The conversation is ended and the quiz tutorial context entered before the first problem
        // is administered.
        behaviors.add(utils.endConversation(this.actor));
        behaviors.add(utils.switchAppContext(this.actor, "causal-map-quiz-tutorial-context-name"));
        
        // answer the problems one-by-one
        int i = 0;
        // Each problem gets a grading behavior with its own blackboard key, indexed from 0 in list
        // order, so no two problems share a grade entry.
        for (CausalMapQuizProblem problem : problems)
        {
            behaviors.add(
                utils.administerAndGradeQuizProblem(
                    this.actor, problem,
                    BLACKBOARD_KEY_PREFIX + "problem-" + i));
            ++i;
        }
        
        // Results are delivered only after every problem has been graded. The reminder follows,
        // and the default context is restored last.
        behaviors.add(
            new DeliverDiagnosisResults(this.actor, utils, skillList));
        behaviors.add(
            utils.sendContinuePrompt(
                this.actor,
                new Prompt(QUIZ_ROLE_REMINDER,
                    "Remember, checking " + utils.taName() + "'s understanding with quizzes is an important part of teaching " + utils.taGender().get2ndPronoun() +
                    ". It can help you figure out which links are right and wrong, and it can help you figure out what to read next. For example, if " +
                    utils.taName() + " gets a question wrong, you can read about the concepts " + utils.taGender().get1stPronoun() +
                    " used to answer that question.")));
        behaviors.add(utils.switchAppContext(this.actor, AppContext.DEFAULT_NAME));
        
        return new Sequence(behaviors);
    }
    
    private Behavior createTestReadingBehavior(List<Skill> skillList)
    {
        // build a list of four reading problems to give to the user
        List<ReadingProblem> problems = Lists.newArrayList();
        // Same split as the quiz builder: four reading problems for one skill, or two for each of
        // two skills.
        if (skillList.size() == 1)
        {
            problems.addAll(tutorialProblems.getReadingProblemsForSkill(skillList.get(0), 4));
        }
        else
        {
            problems.addAll(tutorialProblems.getReadingProblemsForSkill(skillList.get(0), 2));
            problems.addAll(tutorialProblems.getReadingProblemsForSkill(skillList.get(1), 2));
        }
        
        // all of the things I need to do...
        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(
            utils.sendContinuePrompt(
                this.actor,
                new Prompt(PROBLEMS_PICKED_PROMPT,
                    "Okay. I've picked out four problems for you to try. Let's see how you do.")));
        behaviors.add(utils.endConversation(this.actor));
        // Reading problems are administered in the reading tutorial context, with keys indexed
        // from 0 as for quizzes.
        behaviors.add(utils.switchAppContext(this.actor, "reading-tutorial-context-name"));

        // answer the problems one-by-one
        int i = 0;
        for (ReadingProblem problem : problems)
        {
            behaviors.add(
                utils.administerAndGradeReadingProblem(
                    this.actor, problem,
                    BLACKBOARD_KEY_PREFIX + "problem-" + i));
            ++i;
        }
        
        behaviors.add(
            new DeliverDiagnosisResults(this.actor, utils, skillList));
        behaviors.add(
            utils.sendContinuePrompt(
                this.actor,
                new Prompt(READING_ROLE_REMINDER,
                    "Remember, reading " + utils.taName() + "'s science book is an important part of teaching " + utils.taGender().get2ndPronoun() +
                    ". The better you are at finding causal relationships in the book, the easier it will be for you to help " +
                    utils.taName() + " get a perfect score on the final quiz.")));
        // Switching back to the default context is the last step, after the reminder, so the
        // learner leaves the reading tutorial only once the feedback is done.
        behaviors.add(utils.switchAppContext(this.actor, AppContext.DEFAULT_NAME));

        return new Sequence(behaviors);
    }
    
    private Behavior createTestCausalReasoningBehavior(List<Skill> skillList)
    {
        // build a list of four causal reasoning problems to give to the user
        List<CausalReasoningProblem> problems = Lists.newArrayList();
        if (skillList.size() == 1)
        {
            // Same split for causal reasoning problems: four for one skill, or two for each of two
            // skills.
            problems.addAll(tutorialProblems.getCausalReasoningProblemsForSkill(skillList.get(0), 4));
        }
        else
        {
            problems.addAll(tutorialProblems.getCausalReasoningProblemsForSkill(skillList.get(0), 2));
            problems.addAll(tutorialProblems.getCausalReasoningProblemsForSkill(skillList.get(1), 2));
        }
        
        // all of the things I need to do...
        List<Behavior> behaviors = Lists.newArrayList();
        behaviors.add(
            utils.sendContinuePrompt(
                this.actor,
                new Prompt(PROBLEMS_PICKED_PROMPT,
                    "Okay. I've picked out four problems for you to try. Let's see how you do.")));
        behaviors.add(utils.endConversation(this.actor));
        behaviors.add(utils.switchAppContext(this.actor, "causal-reasoning-tutorial-context-name"));
        
        // answer the problems one-by-one
        int i = 0;
        for (CausalReasoningProblem problem : problems)
        {
            behaviors.add(
                utils.administerAndGradeCausalReasoningProblem(
                    this.actor, problem,
                    BLACKBOARD_KEY_PREFIX + "problem-" + i));
            ++i;
        }
        
        // send the results in a conversation
        behaviors.add(
            new DeliverDiagnosisResults(this.actor, utils, skillList));
        // Unlike the other two reminders, this one also names the lesson through utils.lessonName.
        behaviors.add(
            utils.sendContinuePrompt(
                this.actor,
                new Prompt(CAUSAL_REASONING_ROLE_REMINDER,
                    "Remember, knowing how to think like " + utils.taName() + " is an important part of teaching " + utils.taGender().get2ndPronoun() +
                    ". The more you know about causal reasoning, the easier it will be for you to understand the science of " + utils.lessonName + ", and the easier it " +
                    "will be to understand how " + utils.taName() + " answers questions.")));
        behaviors.add(utils.switchAppContext(this.actor, AppContext.DEFAULT_NAME));
        
        return new Sequence(behaviors);
    }
}
