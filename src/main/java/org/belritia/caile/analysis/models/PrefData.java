/*
 * Loads per-subject key/value preferences for one app from a four-column CSV and wraps each
 * subject's values in an immutable holder. Both loaders validate the header, map column names to
 * positions, pre-create an empty map for every subject in the SubjectManager, fill those maps from
 * the rows and then build one PrefData per subject, so subjects with no rows still get an empty
 * entry. The overload taking a key set drops rows whose key is outside it before any other check.
 * Results are keyed by Subject, which has no equals or hashCode, so lookups need the very
 * instances held by the SubjectManager.
 */
package org.belritia.caile.analysis.models;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.belritia.caile.analysis.utils.SubjectManager;

public class PrefData {
    public final Subject subject;
    public final String appName;
    public final ImmutableMap<String, String> data;

    public PrefData(Subject subject, String appName, Map<String, String> data) {
        this.subject = subject;
        this.appName = appName;
        // ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map do not show
        // here, and it rejects null keys or values with a NullPointerException.
        this.data = ImmutableMap.copyOf(data);
    }

    public static Map<Subject, PrefData> loadPrefsData(SubjectManager subjects, String appName, File csvFile, Set<String> keys)
            throws IOException {

        CSVReader in = new CSVReader(new FileReader(csvFile));

        String[] headers = in.readNext();
        // With exactly four columns and each of the four names present, every name occurs exactly
        // once, in any order; any other header closes the reader and fails with an IOException.
        if (headers.length != 4 ||
                !(headers[0].equals("user") || headers[1].equals("user") || headers[2].equals("user") || headers[3].equals("user")) ||
                !(headers[0].equals("appName") || headers[1].equals("appName") || headers[2].equals("appName") || headers[3].equals("appName")) ||
                !(headers[0].equals("key") || headers[1].equals("key") || headers[2].equals("key") || headers[3].equals("key")) ||
                !(headers[0].equals("value") || headers[1].equals("value") || headers[2].equals("value") || headers[3].equals("value"))) {
            in.close();
            throw new IOException("Prefs file must have exactly four columns with the headers 'user', 'appName', 'key', and 'value'");
        }

        int userColumn = 0;
        int appNameColumn = 0;
        int keyColumn = 0;
        int valueColumn = 0;
        // Because the header was validated, the final else can only be the value column; e.g.
        // headers key,user,value,appName give keyColumn 0, userColumn 1, valueColumn 2 and
        // appNameColumn 3.
        for (int i = 0; i < 4; i++) {
            if (headers[i].equals("user")) userColumn = i;
            else if(headers[i].equals("appName")) appNameColumn = i;
            else if(headers[i].equals("key")) keyColumn = i;
            else valueColumn = i;
        }

        Map<Subject, Map<String, String>> subjectData = Maps.newHashMap();
        for (Subject subject : subjects.subjects) {
            subjectData.put(subject, new HashMap<>());
        }

        // Read in the data line by line and store it in the subjectData map
        String[] nextLine;
        while ((nextLine = in.readNext()) != null) {
            // Rows with keys outside the set are dropped first, so their app and user names are
            // never validated.
            if(keys.contains(nextLine[keyColumn])) {
                // Every kept row must belong to the requested app; a mismatch closes the reader
                // and aborts the whole load, discarding rows already read.
                if(!nextLine[appNameColumn].equals(appName)) {
                    in.close();
                    throw new IOException("bad app name: " + nextLine[appNameColumn]);
                }

                // An unknown user name is an error here, unlike the StoreData loaders, which skip
                // such rows.
                Subject subject = subjects.findSubjectByUserName(nextLine[userColumn]);
                if (subject == null) {
                    in.close();
                    throw new IOException("bad user name: " + nextLine[userColumn]);
                }

                // Relies on the lookup returning the same Subject instance registered above; a
                // repeated user and key pair keeps only the last value read.
                subjectData.get(subject).put(nextLine[keyColumn], nextLine[valueColumn]);
            }
        }

        in.close();

        Map<Subject, PrefData> prefsData = Maps.newHashMap();
        for (Subject s : subjects.subjects) {
            prefsData.put(s, new PrefData(s, appName, subjectData.get(s)));
        }

        return prefsData;
    }

    /**
     * Same header rules and per-subject assembly as the key-filtered overload, but every data row
     * is checked for app and user name and stored.
     */
    public static Map<Subject, PrefData> loadPrefsData(SubjectManager subjects, String appName, File f) throws IOException {
        CSVReader in = new CSVReader(new FileReader(f));

        String[] headers = in.readNext();
        if (headers.length != 4 ||
                !(headers[0].equals("user") || headers[1].equals("user") || headers[2].equals("user") || headers[3].equals("user")) ||
                !(headers[0].equals("appName") || headers[1].equals("appName") || headers[2].equals("appName") || headers[3].equals("appName")) ||
                !(headers[0].equals("key") || headers[1].equals("key") || headers[2].equals("key") || headers[3].equals("key")) ||
                !(headers[0].equals("value") || headers[1].equals("value") || headers[2].equals("value") || headers[3].equals("value"))) {
            in.close();
            throw new IOException("Prefs file must have exactly four columns with the headers 'user', 'appName', 'key', and 'value'");
        }

        int userColumn = 0;
        int appNameColumn = 0;
        int keyColumn = 0;
        int valueColumn = 0;
        for (int i = 0; i < 4; i++) {
            if (headers[i].equals("user")) userColumn = i;
            else if(headers[i].equals("appName")) appNameColumn = i;
            else if(headers[i].equals("key")) keyColumn = i;
            else valueColumn = i;
        }

        Map<Subject, Map<String, String>> subjectData = Maps.newHashMap();
        for (Subject subject : subjects.subjects) {
            subjectData.put(subject, new HashMap<>());
        }

        // Read in the data line by line and store it in the subjectData map
        String[] nextLine;
        while ((nextLine = in.readNext()) != null) {
            if(!nextLine[appNameColumn].equals(appName)) {
                in.close();
                throw new IOException("bad app name: " + nextLine[appNameColumn]);
            }

            Subject subject = subjects.findSubjectByUserName(nextLine[userColumn]);
            if (subject == null) {
                in.close();
                throw new IOException("bad user name: " + nextLine[userColumn]);
            }

            subjectData.get(subject).put(nextLine[keyColumn], nextLine[valueColumn]);
        }

        in.close();

        Map<Subject, PrefData> prefsData = Maps.newHashMap();
        for (Subject s : subjects.subjects) {
            prefsData.put(s, new PrefData(s, appName, subjectData.get(s)));
        }

        return prefsData;
    }
}
