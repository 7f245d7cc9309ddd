package org.ellatec.bettysbrain.util.database;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.ellatec.bettysbrain.util.map.MapScorer;
import org.ellatec.bettysbrain.util.models.CausalMap;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Map scoring and extraction over the prepared statements that getQuery returns for each
 * BBQueryKey. Every public query method requires an open database and a prior init_queries() call.
 */
public class BBMapDatabase extends BBDatabase {

	/*
	 * 
	 * CONSTRUCTOR
	 * 
	 */

	public BBMapDatabase(String dbUrl, String dbUser, String dbPass, String dbName) throws SQLException {
		super(dbUrl, dbUser, dbPass, dbName);
	}

	/*
	 * 
	 * SCORING METHODS
	 * 
	 */

	/**
	 * Calculates BBMap scores and gives them as numbers to the different items.
	 * 
	 * @param exp_data
	 *            The experiment containing the data points.
	 * @param scorer
	 *            The scoring method.
	 * @param delimiters
	 *            A collection of the item value that is going to receive the
	 *            score.
	 * @param metadataKey_bbmapScore
	 *            The metadata label of the score.
	 * @param metadataKey_bbmapScoreChange
	 *            The metadata label of the score change.
	 */
	public void calcBBMapScores(Dataset exp_data, MapScorer scorer, Set<String> delimiters, String metadataKey_bbmapScore, String metadataKey_bbmapScoreChange) throws SQLException, ELLATECException {
		validateNotClosed();
		// Statements come from init_queries(), so check it before touching any statement.
		if (is_init_queries == false) {
			throw new IllegalStateException("BBMapDatabase.calcBBMapScores - init_queries() has not been called.");
		}
		if (exp_data == null) {
			throw new NullPointerException("BBMapDatabase.calcBBMapScores - Method cannot have null Dataset argument.");
		}
		if (scorer == null) {
			throw new NullPointerException("BBMapDatabase.calcBBMapScores - Method cannot have null MapScorer argument.");
		}
		if (delimiters == null) {
			throw new NullPointerException("BBMapDatabase.calcBBMapScores - Method cannot have null Set<String> argument.");
		}

		// define statements and results
		PreparedStatement map_stmt = this.getQuery(BBQueryKey.GET_ACTION_MAP_ID);
		ResultSet map_results;

		// used to store the information of the current iteration
		CausalMap bb_map;
		int map_id;
		int action_id;
		String subject_id;
		Date session_timestamp;
		int current_score;
		int previous_score;

		// bbmap score extraction
		for (Sequence seq : exp_data) {
			// print out progress
			Debug.print(".", Debug.quietLevel);
			// set initial score
			previous_score = 0;
			// previous_score is reset per sequence, so the first scored map of a sequence reports
			// its full score as the change. For example, scores 5 then 8 give changes 5 and 3.
			for (Event e : seq) {
				for (Item delimiter : e) {
					// Only items whose value is in delimiters are scored; all other items and
					// their metadata are left untouched.
					if (delimiters.contains(delimiter.getValue())) {
						// get the current map
						action_id = delimiter.getMetadata().getValInt("action_id");
						// The same statement is reused for every delimiter, so the parameter must
						// be rebound before each execution.
						map_stmt.setInt(1, action_id);
						map_results = map_stmt.executeQuery();
						try {
							// if map found
							if (map_results.next()) {
								SQLWarning warning = map_results.getWarnings();
								if (warning != null) {
									Debug.println("BBMapDatabase.calcBBMapScores - SQLWarning on ResultSet: " + warning.getMessage(), Debug.normalLevel);
								}

								// Only the first row is read; any further maps returned for the
								// same action are ignored.
								map_id = map_results.getInt(BBQueryColumn.MAP_ID.getLabel());
								subject_id = map_results.getString(BBQueryColumn.SUBJECT_ID.getLabel());
								session_timestamp = map_results.getDate(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
								// store BBMap
								bb_map = loadCausalMap(map_id, subject_id, session_timestamp);
								// get score
								current_score = scorer.score(bb_map);
								// update delimiter metadata with score and
								// scoring difference
								
								delimiter.getMetadata().put(metadataKey_bbmapScore, current_score);
								delimiter.getMetadata().put(metadataKey_bbmapScoreChange, (current_score - previous_score));
								// The event keeps one score key, so when an event holds several
								// delimiters the last one processed wins.
								e.getMetadata().put(metadataKey_bbmapScore, current_score);
								// save new score to previous score
								previous_score = current_score;
							} else {
								// transfer previous score forward from previous
								// map
								delimiter.getMetadata().put(metadataKey_bbmapScore, previous_score);
								// With no map for this action, the score is carried forward with
								// zero change, and previous_score stays as it was.
								delimiter.getMetadata().put(metadataKey_bbmapScoreChange, 0);
								e.getMetadata().put(metadataKey_bbmapScore, previous_score);
							}
						} finally {
							// Closed in finally so a failure in loadCausalMap or the scorer does
							// not leak the result set.
							map_results.close();
						}
					}
				}
			}
		}
	}

	/*
	 * 
	 * DATA EXTRACTION
	 * 
	 */

	/**
	 * @return HashMap with subject name as a key, and the CausalMap of the
	 *         highest score as the value.
	 */
	public HashMap<String, CausalMap> bestMaps(MapScorer scorer) throws SQLException, ELLATECException {
		validateNotClosed();
		if (is_init_queries == false) {
			throw new IllegalStateException("BBMapDatabase.bestMaps - init_queries() has not been called.");
		}

		// define statements and results
		PreparedStatement maps_stmt = this.getQuery(BBQueryKey.GET_ALL_MAP_IDS);
		// LinkedHashMap keeps subjects in the order they first appear in the query results.
		HashMap<String, CausalMap> best_maps = new LinkedHashMap<String, CausalMap>();
		CausalMap best_bb_map;
		int map_id;
		String subject_id;
		Date session_timestamp;
		ResultSet map_results = maps_stmt.executeQuery();

		// used to store the information of the current iteration
		CausalMap bb_map;
		try {
			while (map_results.next()) {
				SQLWarning warning = map_results.getWarnings();
				if (warning != null) {
					Debug.println("BBMapDatabase.bestMaps - SQLWarning on ResultSet: " + warning.getMessage(), Debug.normalLevel);
				}
				subject_id = map_results.getString(BBQueryColumn.SUBJECT_ID.getLabel());
				map_id = map_results.getInt(BBQueryColumn.MAP_ID.getLabel());
				session_timestamp = map_results.getDate(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
				bb_map = loadCausalMap(map_id, subject_id, session_timestamp);
				// store current BBMap if best score
				best_bb_map = best_maps.get(subject_id);
				// Strict comparison, so on a tie the map that came first in the results is kept.
				if (best_bb_map == null || scorer.score(bb_map) > scorer.score(best_bb_map)) {
					best_maps.put(subject_id, bb_map);
				}
			}
		} finally {
			map_results.close();
		}

		return best_maps;
	}

	/**
	 * @return HashMap with subject name as a key, and the CausalMap of the
	 *         latest session as the value.
	 */
	public HashMap<String, CausalMap> finalMaps(MapScorer scorer) throws SQLException, ELLATECException {
		validateNotClosed();
		if (is_init_queries == false) {
			throw new IllegalStateException("BBMapDatabase.finalMaps - init_queries() has not been called.");
		}

		// define statements and results
		PreparedStatement sessions_stmt = this.getQuery(BBQueryKey.GET_FINAL_SESSIONS);
		PreparedStatement map_id_stmt = this.getQuery(BBQueryKey.GET_SESSION_FINAL_MAP);
		HashMap<String, CausalMap> final_maps = new LinkedHashMap<String, CausalMap>();
		CausalMap final_bb_map;
		int map_id;
		String subject_id;
		Date session_timestamp;
		ResultSet sessions_results = sessions_stmt.executeQuery();
		int session_id;
		ResultSet map_id_results;

		try {
			while (sessions_results.next()) {
				SQLWarning warning = sessions_results.getWarnings();
				if (warning != null) {
					Debug.println("BBMapDatabase.finalMaps - SQLWarning on ResultSet: " + warning.getMessage(), Debug.normalLevel);
				}
				subject_id = sessions_results.getString(BBQueryColumn.SUBJECT_ID.getLabel());
				session_id = sessions_results.getInt(BBQueryColumn.SESSION_ID.getLabel());
				// Maps loaded here get a null session timestamp.
				session_timestamp = null;

				// get map id
				map_id_stmt.setInt(1, session_id);
				map_id_results = map_id_stmt.executeQuery();
				try {
					// if no final map
					if (map_id_results.isBeforeFirst() == false) {
						Debug.println("BBMapDatabase.finalMaps - WARNING: No 'final' map in final session for subject '" + subject_id + "'.", Debug.quietLevel);
					}

					while (map_id_results.next()) {
						warning = map_id_results.getWarnings();
						if (warning != null) {
							Debug.println("BBMapDatabase.finalMaps - SQLWarning on ResultSet: " + warning.getMessage(), Debug.normalLevel);
						}
						map_id = map_id_results.getInt(BBQueryColumn.MAP_ID.getLabel());

						// store current BBMap if final
						final_bb_map = loadCausalMap(map_id, subject_id, session_timestamp);
						// If several final maps or final sessions exist for one subject, the last
						// one processed overwrites the others.
						final_maps.put(subject_id, final_bb_map);
					}
				} finally {
					map_id_results.close();
				}
			}
		} finally {
			sessions_results.close();
		}

		return final_maps;
	}

	/**
	 * @return HashMap with subject name as a key plus "_day#", and the CausalMap
	 *         of the highest score as the value.
	 */
	public HashMap<String, CausalMap> bestMapsPerDay(MapScorer scorer) throws SQLException, ELLATECException {
		validateNotClosed();
		if (is_init_queries == false) {
			throw new IllegalStateException("BBMapDatabase.bestMapsPerDay - init_queries() has not been called.");
		}

		// define statements and results
		PreparedStatement maps_stmt = this.getQuery(BBQueryKey.GET_ALL_MAP_IDS);
		HashMap<String, CausalMap> best_maps = new LinkedHashMap<String, CausalMap>();
		CausalMap best_bb_map;
		int map_id;
		String subject_id;
		Date session_timestamp;
		ResultSet map_results = maps_stmt.executeQuery();
		String previous_subject = null;
		Date previous_session_date = null;
		// Overwritten on the first row, because previous_subject starts as null and that row
		// always takes the new-subject branch.
		int day_count = -2;
		String subject_day_separator = "_day";

		// used to store the information of the current iteration
		CausalMap bb_map;
		try {
			while (map_results.next()) {
				SQLWarning warning = map_results.getWarnings();
				if (warning != null) {
					Debug.println("BBMapDatabase.bestMapsPerDay - SQLWarning on ResultSet: " + warning.getMessage(), Debug.normalLevel);
				}
				subject_id = map_results.getString(BBQueryColumn.SUBJECT_ID.getLabel());
				map_id = map_results.getInt(BBQueryColumn.MAP_ID.getLabel());
				session_timestamp = map_results.getDate(BBQueryColumn.SESSION_TIMESTAMP.getLabel());
				bb_map = loadCausalMap(map_id, subject_id, session_timestamp);
				// if same subject as last time
				if (subject_id.equals(previous_subject)) {
					// if on same day as last map
					if (onSameDay(session_timestamp, previous_session_date)) {
						// get best map of the day
						best_bb_map = best_maps.get(subject_id + subject_day_separator + day_count);
						// Strict comparison keeps the earlier map on a tie for the day.
						if (best_bb_map == null || scorer.score(bb_map) > scorer.score(best_bb_map)) {
							best_maps.put(subject_id + subject_day_separator + day_count, bb_map);
						}
					}
					// if a different day from last map
					else {
						previous_session_date = session_timestamp;
						day_count++;
						// The first map of a new day becomes that day's best. For example, a
						// subject's second day is keyed subject_id + "_day2".
						best_maps.put(subject_id + subject_day_separator + day_count, bb_map);
					}
				}
				// if a different subject from last time
				else {
					previous_subject = subject_id;
					previous_session_date = session_timestamp;
					day_count = 1;
					best_maps.put(subject_id + subject_day_separator + day_count, bb_map);
				}
			}
		} finally {
			map_results.close();
		}

		return best_maps;
	}

	/*
	 * 
	 * UTILITY METHODS
	 * 
	 */

	/**
	 * Compares whether two dates are on the same day regardless of time.
	 * 
	 * @param date1
	 *            The first date.
	 * @param date2
	 *            The second date.
	 * @return Whether the two dates are on the same day or not.
	 */
	public static boolean onSameDay(java.util.Date date1, java.util.Date date2) {
		// A null on either side counts as different days.
		if (date1 != null && date2 != null) {
			// Calendar.getInstance() uses the default time zone, so the day boundary depends on
			// it. For example, 23:59 and 00:01 on the next day return false.
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date1);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(date2);
			// Both day of year and year are compared so that the same day in different years does
			// not match.
			if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
