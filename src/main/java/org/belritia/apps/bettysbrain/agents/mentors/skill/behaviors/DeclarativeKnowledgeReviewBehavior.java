/*
 * Builds, each time it is expanded, a sequence that poses multiple-choice questions one after
 * another, repeating each until it is answered correctly. The question set depends only on the
 * first skill tested: two quiz questions if that skill belongs to any quizzing skill set,
 * otherwise three causal-reasoning questions.
 */
package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.conversation.AdministerMultipleChoiceQuestionUntilCorrect;
import org.belritia.apps.bettysbrain.models.MultipleChoiceQuestion;
import org.belritia.apps.bettysbrain.models.MultipleChoiceQuestions;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.models.SkillSets;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;

public class DeclarativeKnowledgeReviewBehavior extends DynamicBehavior {
	private final Agent actor;
	private final BehaviorUtils utils;
	/**
	 * Copied at construction, so later changes to the caller's list have no effect. Only element 0
	 * is ever read, and an empty list throws when questions are selected.
	 */
	private final ImmutableList<Skill> skillsTested;
	
	public DeclarativeKnowledgeReviewBehavior(Agent actor, BehaviorUtils utils, List<Skill> skillsTested) {
		this.actor = actor;
		this.utils = utils;
		this.skillsTested = ImmutableList.copyOf(skillsTested);
	}
	
	
	@Override
	public Behavior createBehavior() {
		List<MultipleChoiceQuestion> questions = selectQuestions();
		List<Behavior> behaviors = Lists.newArrayList();
		for (MultipleChoiceQuestion question : questions) {
			// One until-correct behavior per question, kept in the order selectQuestions returns.
			behaviors.add(new AdministerMultipleChoiceQuestionUntilCorrect(utils.bus, actor, utils.conversationActivity, question));
		}
		return new Sequence(behaviors);
	}

	private List<MultipleChoiceQuestion> selectQuestions() {
		// Checks the first skill against the beginner, intermediate and advanced quizzing sets. A
		// skill in none of them gets causal-reasoning questions.
		if (!(SkillSets.QUIZZING_BEGINNER_SKILLSET.contains(skillsTested.get(0)) || SkillSets.QUIZZING_INTERMEDIATE_SKILLSET.contains(skillsTested.get(0)) || SkillSets.QUIZZING_ADVANCED_SKILLSET.contains(skillsTested.get(0)))) {
			return MultipleChoiceQuestions.getCausalReasoningMultipleChoiceQuestions(3);
		} else {
			return MultipleChoiceQuestions.getQuizMultipleChoiceQuestions(2);
		}
	}

}
