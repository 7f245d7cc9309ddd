/*
 * Lists every skill a per-skill estimate is kept for, in three groups: reading passages to find
 * causal links, reasoning over links and chains, and combining quiz results. Each constant carries
 * a description phrase. SkillEstimates writes and reads one XML element per constant, in
 * declaration order and named by name(). Adding, removing, renaming or reordering constants
 * therefore changes that XML layout and the files written with it.
 */
package org.belritia.apps.bettysbrain.models;

public enum Skill {
	// Reading Alone
	READING_STANDARD_INCREASE_ACTIVE_BASIC("find causal links in basic text passages"),
	READING_IF_THEN_INCREASE_ACTIVE_BASIC("find causal links in if-then passages"),
	READING_THEN_IF_INCREASE_ACTIVE_BASIC("find causal links in then-if passages"),
	READING_STANDARD_DECREASE_ACTIVE_BASIC("find causal links in terms of a decrease in the source concept"),
	READING_STANDARD_INCREASE_PASSIVE_BASIC("find causal links in text passages written in the passive voice"),
	READING_STANDARD_INCREASE_ACTIVE_SITUATION("find causal links in text passages without using the words increase and decrease"),
	READING_STANDARD_DECREASE_PASSIVE_BASIC("find causal links in terms of a decrease in the source concept in text passages written in the passive voice"),
	READING_IF_THEN_INCREASE_PASSIVE_BASIC("find causal links in if-then passages written in the passive voice"),
	READING_THEN_IF_INCREASE_PASSIVE_BASIC("find causal links in then-if passages written in the passive voice"),
	
	READING_IF_THEN_DECREASE_ACTIVE_BASIC("find causal links in if-then passages written in terms of a decrease in the source concept"),
	READING_THEN_IF_DECREASE_ACTIVE_BASIC("find causal links in then-if passages written in terms of a decrease in the source concept"),

	/**
	 * Belongs to none of the sets in SkillSets, so it adds to summedSkillLevels but to no
	 * skill-set score.
	 */
	READING_TRANSFORM_INCREASE_ACTIVE_BASIC("find causal links in transform passages"),

	// Causal Reasoning Alone
	SINGLE_LINK_REASONING_INCREASE_INCREASE("answer increase cause-and-effect questions using an increase link"),
	SINGLE_LINK_REASONING_INCREASE_DECREASE("answer increase cause-and-effect questions using a decrease link"),
	SINGLE_LINK_REASONING_DECREASE_INCREASE("answer decrease cause-and-effect questions using an increase link"),
	SINGLE_LINK_REASONING_DECREASE_DECREASE("answer decrease cause-and-effect questions using a decrease link"),	
	SINGLE_CHAIN_REASONING("answer cause-and-effect questions using one chain of links"),
	MULTI_CHAIN_RESULTS_AGGREGATION("answer cause-and-effect questions using more than one chain of links"),
	
	// Quizzing Alone
	QUIZ_REASONING_INF_1_CORRECT("understand correct quiz questions"),
	QUIZ_REASONING_INF_1_RIGHT_SO_FAR("understand right so far quiz questions"),
	QUIZ_REASONING_INF_1_INCORRECT("understand incorrect quiz questions"),
	QUIZ_REASONING_INF_2_CORRECT_INCORRECT("combine a correct question with an incorrect question"),
	QUIZ_REASONING_INF_2_RIGHT_SO_FAR_INCORRECT("combine a right so far question with an incorrect question"),
	QUIZ_REASONING_INF_3_CORRECT_INCORRECT("combine correct and incorrect quiz questions"),
	QUIZ_REASONING_INF_3_RIGHT_SO_FAR_INCORRECT("combine right so far and incorrect quiz questions"),
	QUIZ_REASONING_INF_3_CORRECT_RIGHT_SO_FAR_INCORRECT("combine correct, right so far, and incorrect quiz questions"),
	/**
	 * This lone semicolon ends the constant list; it is needed because a field and a constructor
	 * follow.
	 */
	;

	/**
	 * A lower-case verb phrase with no subject and no final punctuation, returned unchanged by
	 * getDescription.
	 */
	private final String description;
	
	private Skill(String description) {
		this.description = description;
	}
	
	public String getDescription() { return description; }
}
