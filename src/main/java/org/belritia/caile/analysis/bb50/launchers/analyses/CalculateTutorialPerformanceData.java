/*
 * Counts, for each subject in the "climate-change-sts" units, how many submissions each
 * guided-practice tutorial problem took before a correct answer, and writes one CSV per unit. Each
 * subject's coherence graph is replayed in order as a state machine. Prompts named
 * "skill-training-prompt" and "finished-with-guided-practice-prompt" switch guided practice on and
 * off, and an app start resets it. Inside guided practice, shown and submitted events for quiz,
 * reasoning and reading problems track the open problem and its attempt count. On a correct
 * submission, the skillForProblem overloads map the problem to a Skill, skillSetForSkill maps that
 * to its set, and the set's per-subject counter supplies the problem number. An out-of-order event
 * throws, which ends the run.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.models.SkillSets;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AppStartedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalMapQuizProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.CausalReasoningProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemShownAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ReadingProblemSolutionSubmittedAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToContinuePromptAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.RespondToMultipleChoicePromptAction;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemAttributes;

public class CalculateTutorialPerformanceData
{
	public static void main(String[] args)
	{
		try
		{
			final DataManager data = new DataManager("data", "content", "tutorial-problems");

			// Loop through the units
			for(Unit u : data.getUnitsStartingWith("climate-change-sts"))
			{
				// Use the default coherence graph for this unit
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				
				// Each unit gets its own results file named by its offering, and it must be closed
				// before the next unit creates another.
				data.createResultsFile("tutorial-performance-data-" + u.offeringName + ".csv", 
						Lists.newArrayList("subject_id", "username", "skill", "problem-num", "attempts"));

				// The inner try closes this unit's file when any check throws, then rethrows so
				// the outer handler stops processing the remaining units.
				try
				{
				// Loop through each subject
				for(Subject s : data.getSubjectsWithStoreKey("default.coherence-graph"))
				{
					data.loadCoherenceGraph(u, s);
					
					// All replay state is per subject and starts fresh for each one.
					boolean inGuidedPractice = false;
					boolean quizProblemShown = false;
					boolean readingProblemShown = false;
					boolean reasoningProblemShown = false;
					// A single counter serves all three problem types, and any problem-shown event
					// resets it.
					int numAttempts = 0;
					// The last problem shown of each type; a submission must match its identifier.
					CausalMapQuizProblem quizProblem = null;
					CausalReasoningProblem reasoningProblem = null;
					ReadingProblem readingProblem = null;
					
					// Every skill set starts at 0 so that the counter lookup plus one below finds
					// a value for any set returned by SkillSets.values().
					final Map<Set<Skill>, Integer> skillProblemNums = Maps.newHashMap();
					for(Set<Skill> skillSet : SkillSets.values())
					{
						skillProblemNums.put(skillSet, 0);
					}
					
					for(int i = 0; i < data.coherenceGraph.size(); i++)
					{
						final AbstractAction graphAction = data.coherenceGraph.get(i);
						
						// Continue prompts can both start and finish guided practice, and starting
						// twice without finishing is treated as an error.
						if(RespondToContinuePromptAction.class.isInstance(graphAction))
						{
							final RespondToContinuePromptAction action = (RespondToContinuePromptAction)graphAction;
							
							if(action.getPrompt().name.equals("skill-training-prompt"))
							{
								if(inGuidedPractice) 
								{
									data.closeResultsFile();
									throw new Exception("Skill training prompt encountered while already in skill training!");
								}
								
								inGuidedPractice = true;
							}
							else if(action.getPrompt().name.equals("finished-with-guided-practice-prompt"))
							{
								if(!inGuidedPractice) 
								{
									data.closeResultsFile();
									throw new Exception("Skill training finished prompt encountered when not in skill training!");
								}
								
								inGuidedPractice = false;
							}
						}
						else if(RespondToMultipleChoicePromptAction.class.isInstance(graphAction))
						{
							// Multiple-choice prompts can only start guided practice; none of them
							// ends it.
							final RespondToMultipleChoicePromptAction action = (RespondToMultipleChoicePromptAction)graphAction;
							
							if(action.getPrompt().name.equals("skill-training-prompt"))
							{
								if(inGuidedPractice) 
								{
									data.closeResultsFile();
									throw new Exception("Skill training prompt encountered while already in skill training!");
								}
								
								inGuidedPractice = true;
							}
						}					
						else if(AppStartedAction.class.isInstance(graphAction))
						{
							// A new app start closes guided practice and any open problems, but it
							// keeps the problem references, the attempt count and the skill
							// counters, so problem numbers keep rising across sessions.
							inGuidedPractice = false;
							quizProblemShown = false;
							readingProblemShown = false;
							reasoningProblemShown = false;
						}
						else if(inGuidedPractice)
						{
							// Problem events reach this point only during guided practice; outside
							// it they are ignored.
							if(CausalMapQuizProblemShownAction.class.isInstance(graphAction))
							{
								quizProblemShown = true;
								quizProblem = ((CausalMapQuizProblemShownAction)graphAction).getProblem();
								// The attempt count restarts for each newly shown problem.
								numAttempts = 0;
							}
							else if(CausalMapQuizProblemSolutionSubmittedAction.class.isInstance(graphAction))
							{
								final CausalMapQuizProblemSolutionSubmittedAction action = (CausalMapQuizProblemSolutionSubmittedAction)graphAction;
								
								// A submission needs an open problem of the same type whose
								// identifier matches the submitted one.
								if(!quizProblemShown)
								{
									data.closeResultsFile();
									throw new Exception("Quiz Problem Solution Submitted When No Problem Is Shown!");
								}
								else if(!action.getProblem().getIdentifier().equals(quizProblem.getIdentifier()))
								{
									data.closeResultsFile();
									throw new Exception("Quiz Problem Solution Submitted For Wrong Quiz Problem!");
								}
								
								// Every submission counts, right or wrong: two wrong answers and
								// then a right one give 3 attempts.
								numAttempts++;
								
								// Only a correct answer writes a row and closes the problem; wrong
								// answers leave it open for further attempts.
								if(action.isCorrect())
								{
									final Skill problemSkill = skillForProblem(quizProblem);
									final Set<Skill> skillSet = skillSetForSkill(problemSkill);
									// The first correct problem in a skill set gets 1 and the next
									// gets 2; a skill found in no set makes the lookup key null,
									// and unboxing the result then throws.
									final Integer problemNum = skillProblemNums.get(skillSet) + 1;
									skillProblemNums.put(skillSet, problemNum);
									
									data.writeResultsLine(Lists.newArrayList(
											s.subjectId,
											s.userName,
											SkillSets.nameOf(skillSet),
											Integer.toString(problemNum),
											Integer.toString(numAttempts)));
									
									// Clearing the flag means another submission without a fresh
									// shown event throws.
									quizProblemShown = false;
								}
							}
							else if(CausalReasoningProblemShownAction.class.isInstance(graphAction))
							{
								reasoningProblemShown = true;
								reasoningProblem = ((CausalReasoningProblemShownAction)graphAction).getProblem();
								numAttempts = 0;
							}
							else if(CausalReasoningProblemSolutionSubmittedAction.class.isInstance(graphAction))
							{
								final CausalReasoningProblemSolutionSubmittedAction action = (CausalReasoningProblemSolutionSubmittedAction)graphAction;
								
								// Uses the same order checks as the quiz branch, applied to the
								// open reasoning problem.
								if(!reasoningProblemShown)
								{
									data.closeResultsFile();
									throw new Exception("Causal Reasoning Solution Submitted When No Problem Is Shown!");
								}
								else if(!action.getProblem().getIdentifier().equals(reasoningProblem.getIdentifier()))
								{
									data.closeResultsFile();
									throw new Exception("Causal Reasoning Problem Solution Submitted For Wrong Causal Reasoning Problem!");
								}
								
								numAttempts++;
								
								// The row and counter update match the quiz branch, with the skill
								// derived from the reasoning problem's answer structure.
								if(action.isCorrect())
								{
									final Skill problemSkill = skillForProblem(reasoningProblem);
									final Set<Skill> skillSet = skillSetForSkill(problemSkill);
									final Integer problemNum = skillProblemNums.get(skillSet) + 1;
									skillProblemNums.put(skillSet, problemNum);
									
									data.writeResultsLine(Lists.newArrayList(
											s.subjectId,
											s.userName,
											SkillSets.nameOf(skillSet),
											Integer.toString(problemNum),
											Integer.toString(numAttempts)));
									
									reasoningProblemShown = false;
								}
							}
							else if(ReadingProblemShownAction.class.isInstance(graphAction))
							{
								readingProblemShown = true;
								readingProblem = ((ReadingProblemShownAction)graphAction).getProblem();
								numAttempts = 0;
							}
							else if(ReadingProblemSolutionSubmittedAction.class.isInstance(graphAction))
							{
								final ReadingProblemSolutionSubmittedAction action = (ReadingProblemSolutionSubmittedAction)graphAction;
								
								// Uses the same order checks as the quiz branch, applied to the
								// open reading problem.
								if(!readingProblemShown)
								{
									data.closeResultsFile();
									throw new Exception("Reading Solution Submitted When No Problem Is Shown!");
								}
								else if(!action.getProblem().getIdentifier().equals(readingProblem.getIdentifier()))
								{
									data.closeResultsFile();
									throw new Exception("Reading Problem Solution Submitted For Wrong Reading Problem!");
								}
								
								numAttempts++;
								
								if(action.isCorrect())
								{
									// The reading skill comes from the problem's attributes
									// through the matching overload.
									final Skill problemSkill = skillForProblem(readingProblem);
									final Set<Skill> skillSet = skillSetForSkill(problemSkill);
									final Integer problemNum = skillProblemNums.get(skillSet) + 1;
									skillProblemNums.put(skillSet, problemNum);
									
									data.writeResultsLine(Lists.newArrayList(
											s.subjectId,
											s.userName,
											SkillSets.nameOf(skillSet),
											Integer.toString(problemNum),
											Integer.toString(numAttempts)));
									
									readingProblemShown = false;
								}
							}
						}
					}
				}
				
				}
				catch(Exception e)
				{
					try
					{
						// A failure while closing the file is attached to the original exception
						// as suppressed, so the first error is not lost.
						data.closeResultsFile();
					}
					catch(Exception closeError)
					{
						e.addSuppressed(closeError);
					}
					// Passes the error to the outer handler, which prints it.
					throw e;
				}
				
				// Normal per-unit close, reached only when every subject replayed without error.
				data.closeResultsFile();
			}	
			
			System.out.println("Analysis Complete");
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}

	/**
	 * Returns the first set in SkillSets.values() order that contains the skill, or null when no
	 * set contains it.
	 */
	private static Set<Skill> skillSetForSkill(final Skill problemSkill)
	{
		for(final Set<Skill> skillSet : SkillSets.values())
		{
			if(skillSet.contains(problemSkill))
			{
				return skillSet;
			}
		}
		
		return null;
	}

	/**
	 * Branches on presentation, then source effect, then voice. Vocabulary is consulted only for
	 * STANDARD, INCREASES and ACTIVE, where STANDARD vocabulary gives BASIC and anything else
	 * gives SITUATION. For example, IF_THEN with DECREASES and PASSIVE voice returns
	 * READING_IF_THEN_DECREASE_ACTIVE_BASIC, because voice is ignored for decreases there.
	 */
	private static Skill skillForProblem(final ReadingProblem readingProblem)
	{
		if(readingProblem.getAttributes().getPresentation() == ReadingProblemAttributes.Presentation.STANDARD)
		{
			if(readingProblem.getAttributes().getSourceEffect() == CausalQuestion.Effect.INCREASES)
			{
				if(readingProblem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
				{
					if(readingProblem.getAttributes().getVocabulary() == ReadingProblemAttributes.CausalVocabulary.STANDARD)
					{
						return Skill.READING_STANDARD_INCREASE_ACTIVE_BASIC;
					}
					else
					{
						return Skill.READING_STANDARD_INCREASE_ACTIVE_SITUATION;
					}
				}
				else
				{
					// Passive standard increases ignore vocabulary.
					return Skill.READING_STANDARD_INCREASE_PASSIVE_BASIC;
				}
			}
			else
			{
				if(readingProblem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
				{
					return Skill.READING_STANDARD_DECREASE_ACTIVE_BASIC;
				}
				else
				{
					return Skill.READING_STANDARD_DECREASE_PASSIVE_BASIC;
				}
			}
		}
		else if(readingProblem.getAttributes().getPresentation() == ReadingProblemAttributes.Presentation.IF_THEN)
		{
			if(readingProblem.getAttributes().getSourceEffect() == CausalQuestion.Effect.INCREASES)
			{
				if(readingProblem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
				{
					return Skill.READING_IF_THEN_INCREASE_ACTIVE_BASIC;
				}
				else
				{
					return Skill.READING_IF_THEN_INCREASE_PASSIVE_BASIC;
				}
			}
			else
			{
				// Any effect other than INCREASES maps here, whatever the voice.
				return Skill.READING_IF_THEN_DECREASE_ACTIVE_BASIC;
			}
		}
		else if(readingProblem.getAttributes().getPresentation() == ReadingProblemAttributes.Presentation.THEN_IF)
		{
			if(readingProblem.getAttributes().getSourceEffect() == CausalQuestion.Effect.INCREASES)
			{
				if(readingProblem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
				{
					return Skill.READING_THEN_IF_INCREASE_ACTIVE_BASIC;
				}
				else
				{
					return Skill.READING_THEN_IF_INCREASE_PASSIVE_BASIC;
				}
			}
			else
			{
				return Skill.READING_THEN_IF_DECREASE_ACTIVE_BASIC;
			}
		}
		else // TRANSFORM
		{
			// Any presentation other than the three tested above maps to this skill, regardless of
			// the other attributes.
			return Skill.READING_TRANSFORM_INCREASE_ACTIVE_BASIC;
		}
	}

	/**
	 * Exactly one answer link picks a single-link skill from the question effect and the link
	 * sign; for example, a DECREASES question with a link whose sign is not INCREASE gives
	 * SINGLE_LINK_REASONING_DECREASE_DECREASE. Otherwise exactly one path gives single-chain
	 * reasoning, and every other case, including no links and no paths, gives aggregation.
	 */
	private static Skill skillForProblem(final CausalReasoningProblem reasoningProblem)
	{
		if(reasoningProblem.getLinksInAnswer().size() == 1)
		{
			if(reasoningProblem.getQuestion().getEffect() == CausalQuestion.Effect.INCREASES)
			{
				if(reasoningProblem.getLinksInAnswer().get(0).getSign() == CausalLink.Sign.INCREASE)
				{
					return Skill.SINGLE_LINK_REASONING_INCREASE_INCREASE;
				}
				else
				{
					return Skill.SINGLE_LINK_REASONING_INCREASE_DECREASE;
				}
			}
			else
			{
				if(reasoningProblem.getLinksInAnswer().get(0).getSign() == CausalLink.Sign.INCREASE)
				{
					return Skill.SINGLE_LINK_REASONING_DECREASE_INCREASE;
				}
				else
				{
					return Skill.SINGLE_LINK_REASONING_DECREASE_DECREASE;
				}
			}
		}
		else if(reasoningProblem.getPathsInAnswer().size() == 1)
		{
			return Skill.SINGLE_CHAIN_REASONING;
		}
		else
		{
			return Skill.MULTI_CHAIN_RESULTS_AGGREGATION;
		}
	}

	/**
	 * Selected by inference level, where levels 1 and 2 are tested and every other value takes the
	 * level-3 branch. Inside each level, a correct question takes priority: a level-1 problem with
	 * both question kinds returns QUIZ_REASONING_INF_1_CORRECT.
	 */
	private static Skill skillForProblem(final CausalMapQuizProblem quizProblem)
	{
		if(quizProblem.getInferenceLevel() == 1)
		{
			if(quizProblem.hasCorrectQuestion())
			{
				return Skill.QUIZ_REASONING_INF_1_CORRECT;
			}
			else if(quizProblem.hasRightSoFarQuestion())
			{
				return Skill.QUIZ_REASONING_INF_1_RIGHT_SO_FAR;
			}
			else
			{
				return Skill.QUIZ_REASONING_INF_1_INCORRECT;
			}
		}
		else if(quizProblem.getInferenceLevel() == 2)
		{
			if(quizProblem.hasCorrectQuestion())
			{
				return Skill.QUIZ_REASONING_INF_2_CORRECT_INCORRECT;
			}
			else
			{
				return Skill.QUIZ_REASONING_INF_2_RIGHT_SO_FAR_INCORRECT;
			}
		}
		else
		{
			// Level 3 checks for both question kinds first, then a correct question alone;
			// anything else is treated as right-so-far.
			if(quizProblem.hasCorrectQuestion() && quizProblem.hasRightSoFarQuestion())
			{
				return Skill.QUIZ_REASONING_INF_3_CORRECT_RIGHT_SO_FAR_INCORRECT;
			}
			else if(quizProblem.hasCorrectQuestion())
			{
				return Skill.QUIZ_REASONING_INF_3_CORRECT_INCORRECT;
			}
			else
			{
				return Skill.QUIZ_REASONING_INF_3_RIGHT_SO_FAR_INCORRECT;
			}
		}
	}
}
