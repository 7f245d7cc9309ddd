/*
 * Groups the Skill constants into nine fixed sets, one per level (beginner, intermediate,
 * advanced) in each of causal reasoning, reading and quizzing. It also gives each set a display
 * name and lists all nine. The sets share no member, so each skill counts toward at most one set's
 * score in SkillEstimates.skillSetScore. nameOf matches by set equality, not identity, so any Set
 * holding exactly the same skills gets the same name.
 */
package org.belritia.apps.bettysbrain.models;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class SkillSets {
	/**
	 * ImmutableSet rejects changes, so these shared constants can be handed out freely; it also
	 * iterates in the order listed here.
	 */
	public static final ImmutableSet<Skill> CAUSAL_REASONING_BEGINNER_SKILLSET = ImmutableSet.of(Skill.SINGLE_LINK_REASONING_INCREASE_INCREASE, 
			Skill.SINGLE_LINK_REASONING_INCREASE_DECREASE,
			Skill.SINGLE_LINK_REASONING_DECREASE_INCREASE,
			Skill.SINGLE_LINK_REASONING_DECREASE_DECREASE);
	public static final ImmutableSet<Skill> CAUSAL_REASONING_INTERMEDIATE_SKILLSET = ImmutableSet.of(Skill.SINGLE_CHAIN_REASONING);
	public static final ImmutableSet<Skill> CAUSAL_REASONING_ADVANCED_SKILLSET = ImmutableSet.of(Skill.MULTI_CHAIN_RESULTS_AGGREGATION);
	
	public static final ImmutableSet<Skill> READING_BEGINNER_SKILLSET = ImmutableSet.of(Skill.READING_STANDARD_INCREASE_ACTIVE_BASIC, 
			Skill.READING_IF_THEN_INCREASE_ACTIVE_BASIC,
			Skill.READING_THEN_IF_INCREASE_ACTIVE_BASIC);
	public static final ImmutableSet<Skill> READING_INTERMEDIATE_SKILLSET = ImmutableSet.of(Skill.READING_STANDARD_INCREASE_PASSIVE_BASIC,
			Skill.READING_IF_THEN_INCREASE_PASSIVE_BASIC,
			Skill.READING_THEN_IF_INCREASE_PASSIVE_BASIC,
			Skill.READING_STANDARD_INCREASE_ACTIVE_SITUATION);
	public static final ImmutableSet<Skill> READING_ADVANCED_SKILLSET = ImmutableSet.of(Skill.READING_STANDARD_DECREASE_ACTIVE_BASIC,
			Skill.READING_STANDARD_DECREASE_PASSIVE_BASIC,
			Skill.READING_IF_THEN_DECREASE_ACTIVE_BASIC,
			Skill.READING_THEN_IF_DECREASE_ACTIVE_BASIC);
	
	public static final ImmutableSet<Skill> QUIZZING_BEGINNER_SKILLSET = ImmutableSet.of(Skill.QUIZ_REASONING_INF_1_CORRECT,
			Skill.QUIZ_REASONING_INF_1_RIGHT_SO_FAR,
			Skill.QUIZ_REASONING_INF_1_INCORRECT);
	public static final ImmutableSet<Skill> QUIZZING_INTERMEDIATE_SKILLSET = ImmutableSet.of(Skill.QUIZ_REASONING_INF_2_CORRECT_INCORRECT,
			Skill.QUIZ_REASONING_INF_2_RIGHT_SO_FAR_INCORRECT);
	public static final ImmutableSet<Skill> QUIZZING_ADVANCED_SKILLSET = ImmutableSet.of(Skill.QUIZ_REASONING_INF_3_CORRECT_INCORRECT,
			Skill.QUIZ_REASONING_INF_3_RIGHT_SO_FAR_INCORRECT,
			Skill.QUIZ_REASONING_INF_3_CORRECT_RIGHT_SO_FAR_INCORRECT);
	
	/**
	 * Tests each constant in turn with Set.equals, which compares members whatever the argument's
	 * Set type or order. For example, a HashSet holding only SINGLE_CHAIN_REASONING returns
	 * "Causal Reasoning Intermediate Problems". A subset, a superset or an empty set matches
	 * nothing, and a null argument throws NullPointerException.
	 */
	public static String nameOf(Set<Skill> skillSet) {
		if (skillSet.equals(CAUSAL_REASONING_BEGINNER_SKILLSET)) 
			return "Causal Reasoning Beginner Problems";
		if (skillSet.equals(CAUSAL_REASONING_INTERMEDIATE_SKILLSET))
			return "Causal Reasoning Intermediate Problems";
		if (skillSet.equals(CAUSAL_REASONING_ADVANCED_SKILLSET))
			return "Causal Reasoning Advanced Problems";
		if (skillSet.equals(READING_BEGINNER_SKILLSET))
			return "Reading Beginner Problems";
		if (skillSet.equals(READING_INTERMEDIATE_SKILLSET))
			return "Reading Intermediate Problems";
		if (skillSet.equals(READING_ADVANCED_SKILLSET))
			return "Reading Advanced Problems";
		if (skillSet.equals(QUIZZING_BEGINNER_SKILLSET))
			return "Quizzing Beginner Problems";
		if (skillSet.equals(QUIZZING_INTERMEDIATE_SKILLSET))
			return "Quizzing Intermediate Problems";
		if (skillSet.equals(QUIZZING_ADVANCED_SKILLSET))
			return "Quizzing Advanced Problems";
		
		// An unrecognised set yields an empty string rather than an exception.
		return "";
	}
	
	/**
	 * Builds a new mutable list on every call, so a caller may change it without affecting others.
	 * The order is causal reasoning, then quizzing, then reading, each from beginner to advanced,
	 * which is not the order the fields are declared in.
	 */
	public static List<Set<Skill>> values() {
		List<Set<Skill>> values = Lists.newArrayList();
		values.add(CAUSAL_REASONING_BEGINNER_SKILLSET);
		values.add(CAUSAL_REASONING_INTERMEDIATE_SKILLSET);
		values.add(CAUSAL_REASONING_ADVANCED_SKILLSET);
		
		values.add(QUIZZING_BEGINNER_SKILLSET);
		values.add(QUIZZING_INTERMEDIATE_SKILLSET);
		values.add(QUIZZING_ADVANCED_SKILLSET);
		
		values.add(READING_BEGINNER_SKILLSET);
		values.add(READING_INTERMEDIATE_SKILLSET);
		values.add(READING_ADVANCED_SKILLSET);
		
		return values;
	}
}
