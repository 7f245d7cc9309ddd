/*
 * Holds study subjects read from a two-column CSV and indexes each one both by user name and by
 * subject id. loadSubjects works out which column is which from the header row, builds one Subject
 * per data row, and hands the set to the constructor, which fills both immutable maps in a single
 * pass.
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

import org.belritia.caile.analysis.models.Subject;

public class SubjectManager {
	
	public final ImmutableSet<Subject> subjects;
	private final ImmutableMap<String, Subject> subjectsByUserName;
	private final ImmutableMap<String, Subject> subjectsBySubjectId;
	
	public SubjectManager(final Set<Subject> subjects) {
		Map<String, Subject> subjectsByUserName = Maps.newHashMap();
		Map<String, Subject> subjectsBySubjectId = Maps.newHashMap();
		// A repeated user name or subject id keeps only the subject met last in the set's
		// iteration order, so the two maps can then point at different subjects.
		for (Subject s : subjects) {
			subjectsByUserName.put(s.userName, s);
			subjectsBySubjectId.put(s.subjectId, s);
		}
		
		this.subjects = ImmutableSet.copyOf(subjects);
		this.subjectsByUserName = ImmutableMap.copyOf(subjectsByUserName);
		this.subjectsBySubjectId = ImmutableMap.copyOf(subjectsBySubjectId);
	}
	
	public Subject findSubjectByUserName(final String userName) {
		return subjectsByUserName.get(userName);
	}
	
	public Subject findSubjectById(final String subjectId) {
		return subjectsBySubjectId.get(subjectId);
	}
	
	public static SubjectManager loadSubjects(final File f) throws IOException {
		CSVReader reader = new CSVReader(new FileReader(f));
		String[] headers = reader.readNext();
		
		if ((headers.length != 2) ||
			!(headers[0].equals("userName") || headers[1].equals("userName")) ||
			!(headers[0].equals("subjectID") || headers[1].equals("subjectID"))) {
			reader.close();
			throw new IOException("Subjects file must have exactly two columns with the headers 'userName' and 'subjectID'");
		}
		// With both names present in exactly two columns, the column not holding userName holds
		// subjectID. E.g. headers subjectID,userName and row S7,u1 make userNameFirst false and
		// build Subject(u1, S7), so the user name is always passed first.
		boolean userNameFirst = headers[0].equals("userName");
		
		Set<Subject> subjects = Sets.newHashSet();
		String[] nextLine;
		try {
		while ((nextLine = reader.readNext()) != null) {
			if (userNameFirst) {
				subjects.add(new Subject(nextLine[0], nextLine[1]));
			} else {
				subjects.add(new Subject(nextLine[1], nextLine[0]));
			}
		}
		} finally {
			reader.close();
		}
		
		return new SubjectManager(subjects);
	}

}
