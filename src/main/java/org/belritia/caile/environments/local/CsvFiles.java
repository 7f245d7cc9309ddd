package org.belritia.caile.environments.local;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

import org.belritia.caile.services.PersistenceException;

/**
 * Reads and writes the CSV files of the local store and prefs. The escape character is the
 * backslash, the one opencsv's reader expects by default (as the analysis readers use it).
 */
public final class CsvFiles {

    private CsvFiles() {}

    /**
     * The data rows of the file, after its header. A missing or empty file has none.
     */
    public static List<String[]> readRows(File file) throws PersistenceException {
        List<String[]> rows = Lists.newArrayList();
        if (!file.exists() || file.length() == 0) {
            return rows;
        }
        try (CSVReader in = new CSVReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8))) {
            in.readNext();
            String[] row;
            while ((row = in.readNext()) != null) {
                rows.add(row);
            }
        } catch (IOException e) {
            throw new PersistenceException("cannot read " + file, e);
        }
        return rows;
    }

    /**
     * Replaces the file with the header and the rows.
     */
    public static void writeRows(File file, String[] header, List<String[]> rows) throws PersistenceException {
        try (CSVWriter out = newWriter(file, false)) {
            out.writeNext(header);
            out.writeAll(rows);
        } catch (IOException e) {
            throw new PersistenceException("cannot write " + file, e);
        }
    }

    /**
     * Adds one row at the end of a file that already has its header.
     */
    public static void appendRow(File file, String[] row) throws PersistenceException {
        try (CSVWriter out = newWriter(file, true)) {
            out.writeNext(row);
        } catch (IOException e) {
            throw new PersistenceException("cannot write " + file, e);
        }
    }

    private static CSVWriter newWriter(File file, boolean append) throws IOException {
        return new CSVWriter(new OutputStreamWriter(new FileOutputStream(file, append), Charsets.UTF_8),
                CSVWriter.DEFAULT_SEPARATOR, CSVWriter.DEFAULT_QUOTE_CHARACTER, '\\');
    }
}
