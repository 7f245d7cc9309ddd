/*
 * Names the prepared queries that the database classes fetch through getQuery, and gives each one
 * a string value. In BBMapDatabase, GET_ALL_MAP_IDS and GET_FINAL_SESSIONS run with no parameters.
 * GET_SESSION_FINAL_MAP is bound at index 1 to a session id, and GET_ACTION_MAP_ID to an action
 * id, so their SQL must take that value as its first parameter.
 */
package org.ellatec.bettysbrain.util.database;

public enum BBQueryKey {
	GET_ACTIONS_FROM_EVENTS("extract_action_seq_from_events"), GET_ACTIONS("extract_action_seq"), GET_RELATED_CONCEPTS("concept"), GET_RELATED_LINKS("link"), GET_RELATED_PATHS("path"), GET_RELATED_TOPICS("related_topics"), GET_READ_INFO("read_info"), GET_LINK_CONFIDENCE_INFO("conf_info"), GET_QUIZ_INFO("quiz_info"), GET_QUIZ_QUESTION_SELECTED_INFO("event_quiz_question_selected_info"), GET_LINKS_ON_QUIZ_MAP("get_links_from_quiz_id"), GET_LINK_INFO("event_link_info"), GET_CONCEPT_INFO("event_concept_info"), GET_MAP_LINKS("get_links_from_map_id"), GET_SESSION_DATA("get_session_data_from_action"), GET_ACTIVITY_SWITCH_INFO("get_activity_switch_info"), GET_CONVERSATION_INFO("get_convo_info"), GET_SUBJECT_INFO("subject_metadata"), GET_ALL_MAP_IDS("get_all_map_ids"), GET_FINAL_SESSIONS("get_final_sessions"), GET_SESSION_FINAL_MAP("get_final_map_id"), GET_ACTION_MAP_ID("get_map_id_from_action_id"), 
	GET_QUESTION_EVAL_INFO("event_question_eval_info"), GET_EXPLANATION_INFO("event_expl_info"), GET_EVIDENCE_INFO("event_evidence_info"), GET_KC_SOLUTION_ATTEMPT("event_kc_attempt"), GET_MON_SOLUTION_ATTEMPT("event_mon_attempt"), GET_EXPERT_LINK_EDITED_INFO("expert_link_edited_info"), GET_ACTION_TYPE("action_type"), GET_PROGRAM_MODE("get_program_mode");

	/**
	 * Set once by the constructor and never changed, since there is no setter.
	 */
	private String strVal;

	private BBQueryKey(String strVal) {
		this.strVal = strVal;
	}
	
	public String getStringValue() {
		return strVal;
	}
	
}
