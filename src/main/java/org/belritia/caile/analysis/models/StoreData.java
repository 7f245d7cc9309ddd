/*
 * Reads and writes per-subject tracked data as a six-column CSV in which each row carries a user,
 * offering, app, key, position index and value, keeping every key's values as an ordered list in a
 * Guava ListMultimap. saveStoreData writes one row per value with its position, and the four
 * loaders read such files back: they locate columns by header name, keep rows for the wanted
 * subject or subjects, require each row's offering and app to match the given Unit, and accept a
 * value only when its index equals the number of values already held for that key. Overloads
 * differ in loading one subject or every subject in a SubjectManager, and in whether a key set
 * filters rows.
 */
package org.belritia.caile.analysis.models;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belritia.caile.analysis.utils.SubjectManager;

public class StoreData {
    public final Subject subject;
    public final Unit unit;
    public final ListMultimap<String, String> data;

    public StoreData(Subject subject, Unit unit, ListMultimap<String, String> data) {
        this.subject = subject;
        this.unit = unit;
        // ArrayListMultimap.create(data) copies the entries into a new mutable multimap, so the
        // caller's multimap and this one can change independently afterwards.
        this.data = ArrayListMultimap.create(data);
    }

    /**
     * Closes the reader before letting a non-numeric index escape, so the caller receives the
     * unchecked NumberFormatException rather than an IOException.
     */
    private static int parseIndex(CSVReader in, String s) throws IOException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Writes indices 0 to n-1 per key in list order, which is exactly the sequence the loaders
     * require; e.g. key "k" with values [a, b] becomes one row with index 0 and value a, then one
     * with index 1 and value b. Offering and app names come from the unit argument, not from each
     * StoreData's own unit.
     */
    public static void saveStoreData(Map<Subject, StoreData> storeData, Unit unit, File f) throws IOException {
        CSVWriter out = new CSVWriter(new FileWriter(f));

        String[] headers = { "user", "offeringName", "appName", "key", "index", "value" };
        out.writeNext(headers);

        // Subjects follow the map's iteration order; the loaders only need ascending indices per
        // key within one subject, so subject and key order do not matter when reading back.
        for (Subject subject : storeData.keySet()) {
            StoreData subjectData = storeData.get(subject);
            for (String key : subjectData.data.keySet()) {
                List<String> values = subjectData.data.get(key);
                for (int i = 0; i < values.size(); i++) {
                    String[] nextLine = {
                            subject.userName,
                            unit.offeringName,
                            unit.appName,
                            key,
                            Integer.toString(i),
                            values.get(i)
                    };
                    out.writeNext(nextLine);
                }
            }
        }

        out.close();
    }
    
    // Loads the data for a single subject
    public static StoreData loadStoreDataForSubject(Subject subject, Unit unit, File f) throws IOException {
        // Reads the whole file but keeps only rows whose user column equals this subject's user
        // name; other users' rows are counted for line numbers but never validated.
        CSVReader in = new CSVReader(new FileReader(f));

        // Skip header line, turn headers into int locations
        String[] headers = in.readNext();

        int userColumn = 0;
        int offeringColumn = 0;
        int appNameColumn = 0;
        int keyColumn = 0;
        int indexColumn = 0;
        int valueColumn = 0;
        // Each column accepts its listed aliases and unrecognised headers are ignored; a header
        // that is absent leaves its column at 0, so the first column is read in its place. If a
        // name repeats, its last occurrence wins.
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].equals("user")) userColumn = i;
            else if(headers[i].equals("offeringName") || headers[i].equals("offering")) offeringColumn = i;
            else if(headers[i].equals("appName") || headers[i].equals("app")) appNameColumn = i;
            else if(headers[i].equals("key") || headers[i].equals("name")) keyColumn = i;
            else if(headers[i].equals("index")) indexColumn = i;
            else if(headers[i].equals("value")) valueColumn = i;
        }

        ListMultimap<String, String> subjectData = ArrayListMultimap.create();

        // Read in the data line by line and store it in the subjectData map
        String[] nextLine;
        int lineNumber = 1; // headers have already been removed
        while ((nextLine = in.readNext()) != null) {
            // Exact, case-sensitive comparison of the raw cell with the user name.
            if (nextLine[userColumn].equals(subject.userName)) {
                if(!nextLine[offeringColumn].equals(unit.offeringName)) {
                    in.close();
                    throw new IOException("bad offering name: " + nextLine[offeringColumn] + ": line number " + lineNumber);
                }
                if(!nextLine[appNameColumn].equals(unit.appName)) {
                    in.close();
                    throw new IOException("bad app name: " + nextLine[appNameColumn] + ": line number " + lineNumber);
                }
                // subjectData.get returns a live list for the key, empty if unseen, so its size is
                // the index the next value must carry; e.g. after values at 0 and 1, a row with
                // index 3 fails with "bad index: 3 when 2 was expected". Rows for one key must
                // therefore appear in ascending order without gaps or repeats.
                if (parseIndex(in, nextLine[indexColumn]) != subjectData.get(nextLine[keyColumn]).size()) {
                    in.close();
                    throw new IOException("bad index: " + nextLine[indexColumn] + " when " + subjectData.get(nextLine[keyColumn]).size() + " was expected. key [" + nextLine[keyColumn] + "]");
                }

               // Adding through the view list stores the value in the multimap itself, creating
               // the key on first use.
               subjectData.get(nextLine[keyColumn]).add(nextLine[valueColumn]);
            }
            // Incremented for every data row, including skipped ones, so reported numbers count
            // data rows from 1 and exclude the header.
            lineNumber++;
        }

        in.close();

        return new StoreData(subject, unit, subjectData);
    }

    // filters tracked data by a set of keys
    public static StoreData loadStoreDataForSubject(Subject subject, Unit unit, File f, Set<String> keys) throws IOException {
        // Same as the single-subject loader, except a row for this subject is dropped before
        // validation unless its key is in the set; because filtering is by key, a kept key still
        // sees all its rows and its index sequence stays intact.
        CSVReader in = new CSVReader(new FileReader(f));

        // Skip header line, turn headers into int locations
        String[] headers = in.readNext();

        int userColumn = 0;
        int offeringColumn = 0;
        int appNameColumn = 0;
        int keyColumn = 0;
        int indexColumn = 0;
        int valueColumn = 0;
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].equals("user")) userColumn = i;
            else if(headers[i].equals("offeringName") || headers[i].equals("offering")) offeringColumn = i;
            else if(headers[i].equals("appName") || headers[i].equals("app")) appNameColumn = i;
            else if(headers[i].equals("key") || headers[i].equals("name")) keyColumn = i;
            else if(headers[i].equals("index")) indexColumn = i;
            else if(headers[i].equals("value")) valueColumn = i;
        }

        ListMultimap<String, String> subjectData = ArrayListMultimap.create();

        // Read in the data line by line and store it in the subjectData map
        String[] nextLine;
        int lineNumber = 1; // headers have already been removed
        while ((nextLine = in.readNext()) != null) {
            if (nextLine[userColumn].equals(subject.userName)) {
                if(keys.contains(nextLine[keyColumn])) {
                    if(!nextLine[offeringColumn].equals(unit.offeringName)) {
                        in.close();
                        throw new IOException("bad offering name: " + nextLine[offeringColumn] + ": line number " + lineNumber);
                    }
                    if(!nextLine[appNameColumn].equals(unit.appName)) {
                        in.close();
                        throw new IOException("bad app name: " + nextLine[appNameColumn] + ": line number " + lineNumber);
                    }
                    if (parseIndex(in, nextLine[indexColumn]) != subjectData.get(nextLine[keyColumn]).size()) {
                        in.close();
                        throw new IOException("bad index: " + nextLine[indexColumn] + " when " + subjectData.get(nextLine[keyColumn]).size() + " was expected. key [" + nextLine[keyColumn] + "]");
                    }
                    subjectData.get(nextLine[keyColumn]).add(nextLine[valueColumn]);

                }
            }
            lineNumber++;
        }

        in.close();

        return new StoreData(subject, unit, subjectData);
    }

    // filters tracked data by a set of keys
    public static Map<Subject, StoreData> loadStoreData(SubjectManager subjects, Unit unit, File f, Set<String> keys) throws IOException {
        // Loads every subject at once, pre-creating one ListMultimap per subject so subjects
        // without rows still get an empty StoreData. Rows are filtered by key before the user
        // lookup, and rows whose user the manager does not know are skipped silently rather than
        // rejected.
        CSVReader in = new CSVReader(new FileReader(f));

        // Skip header line, turn headers into int locations
        String[] headers = in.readNext();

        int userColumn = 0;
        int offeringColumn = 0;
        int appNameColumn = 0;
        int keyColumn = 0;
        int indexColumn = 0;
        int valueColumn = 0;
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].equals("user")) userColumn = i;
            else if(headers[i].equals("offeringName") || headers[i].equals("offering")) offeringColumn = i;
            else if(headers[i].equals("appName") || headers[i].equals("app")) appNameColumn = i;
            else if(headers[i].equals("key") || headers[i].equals("name")) keyColumn = i;
            else if(headers[i].equals("index")) indexColumn = i;
            else if(headers[i].equals("value")) valueColumn = i;
        }

        Map<Subject, ListMultimap<String, String>> subjectData = Maps.newHashMap();
        for (Subject subject : subjects.subjects) {
            ListMultimap<String, String> map = ArrayListMultimap.create();
            subjectData.put(subject, map);
        }

        // Read in the data line by line and store it in the subjectData map
        String[] nextLine;
        int lineNumber = 1; // headers have already been removed
        while ((nextLine = in.readNext()) != null) {
            if(keys.contains(nextLine[keyColumn])) {
                Subject subject = subjects.findSubjectByUserName(nextLine[userColumn]);
                if (subject != null) {
                    if(!nextLine[offeringColumn].equals(unit.offeringName)) {
                        in.close();
                        throw new IOException("bad offering name: " + nextLine[offeringColumn] + ": line number " + lineNumber);
                    }
                    if(!nextLine[appNameColumn].equals(unit.appName)) {
                        in.close();
                        throw new IOException("bad app name: " + nextLine[appNameColumn] + ": line number " + lineNumber);
                    }
                    // Expected indices are tracked per subject and per key, so two subjects may
                    // each start the same key at 0.
                    if (parseIndex(in, nextLine[indexColumn]) != subjectData.get(subject).get(nextLine[keyColumn]).size()) {
                        in.close();
                        throw new IOException("bad index: " + nextLine[indexColumn] + " when " + subjectData.get(subject).get(nextLine[keyColumn]).size() + " was expected. key [" + nextLine[keyColumn] + "]");
                    }
                    // Relies on the lookup returning the same Subject instance registered above,
                    // since Subject has no equals or hashCode and any other instance would miss in
                    // subjectData.
                    subjectData.get(subject).get(nextLine[keyColumn]).add(nextLine[valueColumn]);
                }
            }
            lineNumber++;
        }

        in.close();

        Map<Subject, StoreData> storeData = Maps.newHashMap();
        for (Subject subject : subjects.subjects) {
            storeData.put(subject, new StoreData(subject, unit, subjectData.get(subject)));
        }

        return storeData;
    }

    /**
     * Like the key-filtered loader but with no key filtering: each row with a known user is
     * validated and stored, and rows of unknown users are skipped.
     */
    public static Map<Subject, StoreData> loadStoreData(SubjectManager subjects, Unit unit, File f) throws IOException {
        CSVReader in = new CSVReader(new FileReader(f));

        // Skip header line, turn headers into int locations
        String[] headers = in.readNext();

        int userColumn = 0;
        int offeringColumn = 0;
        int appNameColumn = 0;
        int keyColumn = 0;
        int indexColumn = 0;
        int valueColumn = 0;
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].equals("user")) userColumn = i;
            else if(headers[i].equals("offeringName") || headers[i].equals("offering")) offeringColumn = i;
            else if(headers[i].equals("appName") || headers[i].equals("app")) appNameColumn = i;
            else if(headers[i].equals("key") || headers[i].equals("name")) keyColumn = i;
            else if(headers[i].equals("index")) indexColumn = i;
            else if(headers[i].equals("value")) valueColumn = i;
        }

        Map<Subject, ListMultimap<String, String>> subjectData = Maps.newHashMap();
        for (Subject subject : subjects.subjects) {
            ListMultimap<String, String> map = ArrayListMultimap.create();
            subjectData.put(subject, map);
        }

        // Read in the data line by line and store it in the subjectData map
        String[] nextLine;
        int lineNumber = 1; // headers have already been removed
        while ((nextLine = in.readNext()) != null) {
            Subject subject = subjects.findSubjectByUserName(nextLine[userColumn]);
            if (subject != null) {
                if(!nextLine[offeringColumn].equals(unit.offeringName)) {
                    in.close();
                    throw new IOException("bad offering name: " + nextLine[offeringColumn] + ": line number " + lineNumber);
                }
                if(!nextLine[appNameColumn].equals(unit.appName)) {
                    in.close();
                    throw new IOException("bad app name: " + nextLine[appNameColumn] + ": line number " + lineNumber);
                }
                // A subject's rows for one key must run 0, 1, 2 and so on, though they may
                // interleave with other subjects' or other keys' rows.
                if (parseIndex(in, nextLine[indexColumn]) != subjectData.get(subject).get(nextLine[keyColumn]).size()) {
                    in.close();
                    throw new IOException("bad index: " + nextLine[indexColumn] + " when " + subjectData.get(subject).get(nextLine[keyColumn]).size() + " was expected. key [" + nextLine[keyColumn] + "]");
                }
                subjectData.get(subject).get(nextLine[keyColumn]).add(nextLine[valueColumn]);
            }
            lineNumber++;
        }

        in.close();

        // The result has one entry per subject in the manager, whether or not the file mentioned
        // it.
        Map<Subject, StoreData> storeData = Maps.newHashMap();
        for (Subject subject : subjects.subjects) {
            storeData.put(subject, new StoreData(subject, unit, subjectData.get(subject)));
        }

        return storeData;
    }
}
