package org.ellatec.datatools.utils;

import java.io.IOException;
import java.io.Writer;

/** Builds one comma separated line at a time.
 *
 * Fields holding a comma, a double quote or a line break are put in double quotes, with the
 * double quotes inside doubled. A null value is written as an empty field. Each endLine call
 * finishes the current line and starts a new, empty one.
 */
public class CSVWriter {

    private static final char SEPARATOR = ',';
    private static final char QUOTE = '"';
    private static final String LINE_END = "\n";

    private final StringBuilder line = new StringBuilder();
    private boolean firstField = true;

    private CSVWriter() {
        // Use create().
    }

    /**
     * @return a new writer with an empty line
     */
    public static CSVWriter create() {
        return new CSVWriter();
    }

    public CSVWriter writeValue(String value) {
        if (!firstField) {
            line.append(SEPARATOR);
        }
        firstField = false;
        if (value != null) {
            line.append(quote(value));
        }
        return this;
    }

    public CSVWriter writeValue(String... values) {
        for (String value : values) {
            writeValue(value);
        }
        return this;
    }

    public CSVWriter writeValue(long value) {
        return writeValue(Long.toString(value));
    }

    public CSVWriter writeValue(int value) {
        return writeValue(Integer.toString(value));
    }

    public CSVWriter writeValues(Iterable<String> values) {
        for (String value : values) {
            writeValue(value);
        }
        return this;
    }

    /**
     * Writes values of any type, each as its toString(); null gives an empty field.
     */
    public CSVWriter write(Object... values) {
        for (Object value : values) {
            writeValue(value == null ? null : value.toString());
        }
        return this;
    }

    /**
     * Finishes the current line.
     * @return the line with its line end
     */
    public String endLine() {
        String result = line.toString() + LINE_END;
        line.setLength(0);
        firstField = true;
        return result;
    }

    /**
     * Finishes the current line and writes it.
     */
    public void endLine(Writer out) throws IOException {
        out.write(endLine());
    }

    private static String quote(String value) {
        if (value.indexOf(SEPARATOR) < 0 && value.indexOf(QUOTE) < 0
                && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(QUOTE);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == QUOTE) {
                sb.append(QUOTE);
            }
            sb.append(c);
        }
        sb.append(QUOTE);
        return sb.toString();
    }
}
