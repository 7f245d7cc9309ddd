/*
 * Maps each column constant to the text label used to read that column from a JDBC ResultSet.
 * BBMapDatabase passes getLabel() straight to getInt, getString and getDate, so each label must
 * match exactly the column name the queries return.
 */
package org.ellatec.bettysbrain.util.database;

public enum BBQueryColumn {
	/**
	 * Labels need not be unique: the LINK_ and QUESTION_ source and target concept constants share
	 * the same two labels, so either constant reads the same column.
	 */
	SUBJECT_ID("identifier"), EVENT_NAME("event_name"), EVENT_ID("event_id"), SESSION_TIMESTAMP("session_timestamp"), SESSION_TIMESTAMP_OFFSET("timestamp_offset"), SESSION_ID("session_id"), ACTION_ID("action_id"), ACTION_TYPE("action_type"), CONCEPT_NAME("concept_name"), LINK_SOURCE_CONCEPT_NAME("source_concept_name"), LINK_TARGET_CONCEPT_NAME("target_concept_name"), LINK_SIGN("effect"), LINK_CONFIDENCE("confidence"), LINK_CATEGORY("category"), PATH_NUMBER("path_number"), TOPIC_NAME("topic_name"), TARGET_PAGE("target_page"), OLD_CONFIDENCE("old_confidence"), NEW_CONFIDENCE("new_confidence"), CONFIDENCE_HAS_EVIDENCE("has_evidence"), QUIZ_TYPE("type"), QUIZ_NAME("name"), QUESTION_SOURCE_CONCEPT_NAME("source_concept_name"), QUESTION_TARGET_CONCEPT_NAME("target_concept_name"), QUESTION_EFFECT("source_effect"), QUESTION_ANSWER("answer"), QUESTION_GRADE("grade"), QUESTION_EDIT_DISTANCE("edit_distance"), OLD_ACTIVITY_NAME("old_activity_name"), NEW_ACTIVITY_NAME("new_activity_name"), MAP_ID("map_id"), LINK_EVIDENCE("evidence_type"), 
	QUIZ_QUESTION_NUMBER("question_number"), PROBLEM_ATTEMPT_NUMBER("attempt_number"), PROBLEM_IS_CORRECT("is_correct"), USER_STARTED_CONVO("user_started_conversation"), AGENT_NAME("agent"), KC_MODE("kc_tutorial_mode"), MON_MODE("mon_tutorial_mode");

	private String label;

	private BBQueryColumn(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
