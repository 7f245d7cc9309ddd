/*
 * Holds sessions read from a three-column CSV and indexes them by id. loadSessions finds each
 * column from its header, builds one Session per data row with its start time parsed by Joda-Time,
 * and passes the set to the constructor, which builds the immutable id map.
 */
package org.belritia.caile.analysis.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.belritia.caile.analysis.models.Session;

public class SessionManager {

	public final ImmutableSet<Session> sessions;
	private final ImmutableMap<String, Session> sessionsById;
	
	public SessionManager(final Set<Session> sessions) {
		Map<String, Session> map = Maps.newHashMap();
		// If two sessions share an id, the one met later in the set's iteration order replaces the
		// earlier, so that order decides which one findSessionById returns.
		for (Session s : sessions) {
			map.put(s.id, s);
		}
		
		this.sessions = ImmutableSet.copyOf(sessions);
		this.sessionsById = ImmutableMap.copyOf(map);
	}
	
	public Session findSessionById(final String id) {
		return sessionsById.get(id);
	}

	public static SessionManager loadSessions(final File f) throws IOException {
		CSVReader reader = new CSVReader(new FileReader(f));
		String[] headers = reader.readNext();
		
		if ((headers.length != 3) ||
			!(headers[0].equals("id") || headers[1].equals("id") || headers[2].equals("id")) ||
			!(headers[0].equals("user") || headers[1].equals("user") || headers[2].equals("user")) ||
			!(headers[0].equals("started_at") || headers[1].equals("started_at") || headers[2].equals("started_at"))) {
			reader.close();
			throw new IOException("Units file must have exactly three columns with the headers 'id', 'user', and 'started_at'");
		}
		
		int idColumn = 0;
		int userColumn = 0;
		int startedAtColumn = 0;
		// The header check makes the three names distinct, so the else branch can only be
		// started_at; e.g. headers user,started_at,id give userColumn 0, startedAtColumn 1,
		// idColumn 2.
		for (int i = 0; i < 3; ++i) {
			if (headers[i].equals("id")) {
				idColumn = i;
			} else if (headers[i].equals("user")) {
				userColumn = i;
			} else {
				startedAtColumn = i;
			}
		}
		
		Set<Session> sessions = Sets.newHashSet();
		String[] nextLine;
		try {
			while ((nextLine = reader.readNext()) != null) {
				// DateTime.parse expects ISO 8601 text and throws IllegalArgumentException
				// otherwise; the finally block still closes the reader.
				sessions.add(new Session(nextLine[idColumn], nextLine[userColumn], DateTime.parse(nextLine[startedAtColumn])));
			}
		} finally {
			reader.close();
		}
		
		return new SessionManager(sessions);
	}
	
}
