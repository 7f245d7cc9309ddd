/*
 * Turns line-oriented text into a Dataset: each line is split into columns, one column gives the
 * sequence name and another the sequence string, which is split into events, each event into
 * items, and each item into dimensions according to the builder kind. A builder comes only from
 * one of the three static factories, which fix the item kind and taxonomy. Setters then adjust
 * separators, columns, skipped rows and the optional header before buildFromFile or
 * buildFromString, which both feed a Reader into build. Settings live in fields, so one instance
 * can build several datasets, though a build without a header line switches sequence metadata off
 * for later builds too.
 */
package org.ellatec.data;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.Taxonomy;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;

/**
 * Factory used to create a {@link Dataset} from a file or string by parsing sequence strings.
 * The string format is as follows:
 * 
 * sequence_set ::= line (NEWLINE line)* NEWLINE;
 * line ::= seq_name SEPARATOR seq_string;
 * seq_name ::= string;
 * seq_string ::= event (EVENT_SEPARATOR event)*;
 * event ::= item (ITEM_SEPARATOR item)*;
 * item ::= single_dimension_item | multi_dimension_item | ordered_multi_dimension_item;
 * single_dimension_item ::= string;
 * multi_dimension_item ::= dimension (DIMENSION_SEPARATOR dimension)*;
 * ordered_multi_dimension_item ::= string (DIMENSION_SEPARATOR string)*;
 * dimension ::= dim_key DIM_KEY_SEPARATOR dim_value;
 * dim_key ::= string;
 * dim_value ::= string;
 * 
 * By default, it attempts to parse the dates of events and set them as timestamps. If this is not
 * wanted, the date format can be cleared using {@link #setDateFormat(String)}.
 */
@SuppressWarnings("javadoc")
public class DatasetFromSeqString {

    /**
     * Chooses how newItem splits an item string; it is set only by the factory that created the
     * builder and no setter changes it afterwards.
     */
    private enum TypeOfItems {
        SINGLE_DIMENSION, MULTI_DIMENSION, ORDERED_MULTI_DIMENSION
    }

    /**
     * Encoding used when buildFromFile opens the input file.
     */
    public static final Charset CHARSET = Charsets.UTF_8;

    private TypeOfItems typeOfItems;
    private Taxonomy tax;
    private String datasetName = "Dataset";
    /**
     * Number of leading lines consumed before data lines; the default of 1 drops the first line
     * without keeping it.
     */
    private int skipRows = 1;
    /**
     * Zero-based index of the line kept as header; it only takes effect when it is below skipRows,
     * so the default -1 means no header.
     */
    private int headerRowIndex = -1;
    /**
     * When true, each sequence also gets metadata built from the header names and its row; build
     * resets it to false whenever no header line was captured.
     */
    private boolean getSeqMetadata = false;
    /**
     * Column, event and item separators are regular expressions; the defaults are quoted so they
     * match the literal characters, whereas the setters compile their argument as given, so
     * passing "." to setItemSeparator matches any character.
     */
    private Pattern colSeparator = Pattern.compile(Pattern.quote(","));
    private Pattern eventSeparator = Pattern.compile(Pattern.quote(";"));
    /**
     * Date pattern tried at the start of each event string; a match becomes the event timestamp
     * and is cut off before items are split, and null disables timestamp parsing.
     */
    private DateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
    private Pattern itemSeparator = Pattern.compile(Pattern.quote("."));
    /**
     * Literal string, a single backslash by default, separating dimensions inside an item; the
     * multi-dimension factories replace it with the taxonomy's separator.
     */
    private String dimensionSeparator = "\\";
    private String dimensionKeyValueSeparator = "=";
    /**
     * Zero-based column indices of the sequence name and sequence string; a non-empty line needs
     * more columns than the larger of the two.
     */
    private int seqNameColumn = 0;
    private int seqStringColumn = 1;
    /**
     * Filter applied to each split line; lines for which check returns false are skipped without
     * error.
     */
    private Constraint<String[]> lineConstraint = new EmptyConstraint<String[]>();

    /**
     * Private so that instances come only from the static factories, which set typeOfItems and
     * tax.
     */
    private DatasetFromSeqString() {}

    /**
     * Items are taken whole, with a one-dimension taxonomy built from the given key and root; both
     * must be non-empty.
     */
    public static DatasetFromSeqString newSingleDimensionBuilder(String primaryKey, String primaryRoot) {
        checkArgument(!Strings.isNullOrEmpty(primaryKey), "Primary key cannot be null or empty.");
        checkArgument(!Strings.isNullOrEmpty(primaryRoot), "Primary root cannot be null or empty.");

        DatasetFromSeqString result = new DatasetFromSeqString();
        result.typeOfItems = TypeOfItems.SINGLE_DIMENSION;
        result.tax = Taxonomy.newSingleDimension(primaryKey, primaryRoot);
        return result;
    }

    /**
     * Items are key=value pairs joined by the taxonomy's dimension separator, e.g. A=x\B=y with a
     * backslash separator.
     */
    public static DatasetFromSeqString newMultiDimensionBuilder(Taxonomy tax) {
        checkNotNull(tax, "Taxonomy cannot be null.");

        DatasetFromSeqString result = new DatasetFromSeqString();
        result.typeOfItems = TypeOfItems.MULTI_DIMENSION;
        result.tax = tax;
        result.dimensionSeparator = tax.getDimensionSeparator();
        return result;
    }

    /**
     * Items list dimension values without keys, matched by position to the taxonomy's dimension
     * keys.
     */
    public static DatasetFromSeqString newOrderedMultiDimensionBuilder(Taxonomy tax) {
        checkNotNull(tax, "Taxonomy cannot be null.");

        DatasetFromSeqString result = new DatasetFromSeqString();
        result.typeOfItems = TypeOfItems.ORDERED_MULTI_DIMENSION;
        result.tax = tax;
        result.dimensionSeparator = tax.getDimensionSeparator();
        return result;
    }

    public Dataset buildFromFile(File inputFile) throws IOException, ELLATECException {
        checkNotNull(inputFile, "Input file cannot be null.");

        // The reader is closed in finally whether build returns or throws.
        Reader reader = Files.newReader(inputFile, CHARSET);
        try {
            return build(reader);
        } catch (NotEnoughColumnsException e) {
            // The unchecked column error is turned into an ELLATECException naming the file; the
            // number reported is the zero-based index of the line in the file, counting skipped
            // rows.
            throw new ELLATECException("DatasetFromSeqString.build() - Invalid input file '"
                    + inputFile.getPath() + "'. Not enough columns in line: " + e.getLineNumber());
        } finally {
            reader.close();
        }
    }

    public Dataset buildFromString(String dsStr) throws IOException, ELLATECException {
        checkNotNull(dsStr, "Input string cannot be null.");
        checkArgument(!dsStr.isEmpty(), "Input string cannot be empty.");

        // Unlike buildFromFile, a NotEnoughColumnsException leaves this method unchanged.
        return build(new StringReader(dsStr));
    }

    private Dataset build(Reader supplier) throws IOException, ELLATECException {
        // get list of lines
        List<String> lines = CharStreams.readLines(supplier);
        // Stays null unless a skipped row matches headerRowIndex.
        String headerLine = null;

        // skip lines and store header line
        ListIterator<String> iterator = lines.listIterator();
        // Consumes the first skipRows lines, or all lines if there are fewer. The header is kept
        // only when headerRowIndex falls inside that range, so with the defaults (skip 1, index -1)
        // the first line is dropped and there is no header.
        while (iterator.nextIndex() < skipRows && iterator.hasNext()) {
            int rowNumber = iterator.nextIndex();
            String line = iterator.next();
            if (headerRowIndex == rowNumber) {
                headerLine = line;
            }
        }

        List<String> headers = null;
        // The name and sequence string columns are handed to MetaData as columns to leave out.
        Set<Integer> headerIgnoreCols = ImmutableSet.of(seqNameColumn, seqStringColumn);

        if (headerLine == null) {
            getSeqMetadata = false; // disable, just in case...
        } else {
            // Header names are split with the same column separator as data lines so their
            // positions line up with each row's columns.
            headers = Arrays.asList(colSeparator.split(headerLine));
        }

        // populate dataset
        Dataset ds = new Dataset(tax, null, datasetName);
        int sequenceCounter = 0;

        while (iterator.hasNext()) {
            // Counts every line after the skipped ones, including empty lines and lines the
            // constraint rejects.
            sequenceCounter++;
            String line = iterator.next();
            // Pattern.split drops trailing empty strings, so "s1,a;b," yields two columns, while
            // an empty line yields one empty column and is passed over below.
            String[] columns = colSeparator.split(line);

            // skip empty lines, reject incomplete ones and enforce line constraints
            if (!line.isEmpty()) {
                // With the default columns 0 and 1, at least two columns are needed: "s1" splits
                // to length 1, which is not above 1, so it throws with the zero-based position of
                // that line among all lines.
                if (columns.length <= Math.max(seqNameColumn, seqStringColumn)) {
                    throw new NotEnoughColumnsException("DatasetFromSeqString.build()",
                            iterator.previousIndex());
                }
                if (lineConstraint.check(columns)) {
                    Sequence seq = newSequence(columns[seqNameColumn], columns[seqStringColumn]);
                    if (getSeqMetadata) {
                        seq.setMetadata(new MetaData(headers, columns, headerIgnoreCols));
                    }
                    ds.addSequence(seq);
                }
            }
        }

        // debug output
        Debug.println("Loaded " + sequenceCounter + " sequences into dataset named \""
                + ds.getName() + "\"", Debug.normalLevel);
        return ds;
    }

    private Sequence newSequence(String seqName, String seqStr) {
        Sequence seq = new Sequence(seqName, null);
        // Each event string yields one event, in order; an empty sequence string still produces
        // one event because splitting an empty string gives one empty element.
        for (String eventStr : eventSeparator.split(seqStr)) {
            Event event = newEvent(eventStr);
            seq.addEvent(event);
        }
        return seq;
    }

    private Event newEvent(String eventStr) {
        Date timestamp = null;
        if (dateFormat == null) {
            timestamp = null;
        } else {
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // start with a date, and on success moves the position past the matched text.
            ParsePosition pos = new ParsePosition(0);
            timestamp = dateFormat.parse(eventStr, pos);
            if (timestamp != null) {
                // Only the text after the date is split into items, so a bracketed timestamp
                // followed by "a.b" leaves "a.b".
                eventStr = eventStr.substring(pos.getIndex());
            }
        }

        Event event = new Event(timestamp, null);
        // With the default quoted "." separator, "a.b" gives the items a and b.
        for (String itemStr : itemSeparator.split(eventStr)) {
            Item item = newItem(itemStr);
            event.addItem(item);
        }
        return event;
    }

    private Item newItem(String itemStr) {
        if (typeOfItems.equals(TypeOfItems.SINGLE_DIMENSION)) { // single dimension item
            return Item.newSingleDimensionalItem(itemStr);
        } else if (typeOfItems.equals(TypeOfItems.MULTI_DIMENSION)) {
            // Guava's map splitter throws IllegalArgumentException when a part lacks the key-value
            // separator or a key repeats.
            Splitter.MapSplitter splitter =
                    Splitter.on(dimensionSeparator).withKeyValueSeparator(dimensionKeyValueSeparator);
            Map<String, String> map = splitter.split(itemStr);
            return Item.newMultiDimensionalItem(dimensionSeparator, map);
        } else if (typeOfItems.equals(TypeOfItems.ORDERED_MULTI_DIMENSION)) {
            LinkedHashMap<String, String> map = Maps.newLinkedHashMap();
            Iterable<String> split = Splitter.on(dimensionSeparator).split(itemStr);
            Iterator<String> itemIter = split.iterator();
            // Parts are assigned to the taxonomy's dimension keys in order; with keys A and B and
            // a backslash separator, "x" gives {A=x}, "x\y" gives {A=x, B=y} and "x\y\z" throws
            // below.
            for (String dimension : tax.getDimensionKeys()) {
                if (!itemIter.hasNext()) break;
                String nodeStr = itemIter.next();
                map.put(dimension, nodeStr);
            }
            if (itemIter.hasNext()) throw new NoSuchElementException("Item '" + itemStr + "' has too many dimensions.");
            return Item.newMultiDimensionalItem(dimensionSeparator, map);
        } else { // this should never be reached
            throw new AssertionError("Unknown item parsing type in DatasetFromSeqString factory.");
        }
    }

    public void setDatasetName(String datasetName) {
        checkNotNull(datasetName, "Dataset name cannot be null.");
        checkArgument(!datasetName.isEmpty(), "Dataset name cannot be empty.");

        this.datasetName = datasetName;
    }

    public void setSkipRows(int skipRows) {
        checkArgument(skipRows >= 0, "Number of rows to skip must be 0 or positive, instead of %s.", skipRows);

        this.skipRows = skipRows;
    }

    /**
     * Accepts any value; one outside 0 to skipRows - 1 results in no header being captured.
     */
    public void setHeaderRowIndex(int headerRowIndex) {
        this.headerRowIndex = headerRowIndex;
    }

    /**
     * Only has an effect when a header line is captured; build clears it otherwise.
     */
    public void setGetSeqMetadata(boolean getMetadata) {
        this.getSeqMetadata = getMetadata;
    }

    public void setColSeparator(String colSeparator) {
        checkNotNull(colSeparator, "Column separator cannot be null.");
        checkArgument(!colSeparator.isEmpty(), "Column separator cannot be empty.");

        this.colSeparator = Pattern.compile(colSeparator);
    }

    public void setEventSeparator(String eventSeparator) {
        checkNotNull(eventSeparator, "Event separator cannot be null.");
        checkArgument(!eventSeparator.isEmpty(), "Event separator cannot be empty.");

        this.eventSeparator = Pattern.compile(eventSeparator);
    }

    /**
     * Null or empty turns timestamp parsing off so event strings go straight to item splitting;
     * any other value becomes a SimpleDateFormat pattern, which throws IllegalArgumentException if
     * the pattern is invalid.
     */
    public void setDateFormat(String dateFormat) {
        if (dateFormat == null || dateFormat.isEmpty()) {
            this.dateFormat = null;
        } else {
            this.dateFormat = new SimpleDateFormat(dateFormat);
        }
    }

    public void setItemSeparator(String itemSeparator) {
        checkNotNull(itemSeparator, "Item separator cannot be null.");
        checkArgument(!itemSeparator.isEmpty(), "Item separator cannot be empty.");

        this.itemSeparator = Pattern.compile(itemSeparator);
    }

    /**
     * Used as a literal by Guava's Splitter, not as a regular expression; it overrides the
     * separator the multi-dimension factories copied from the taxonomy.
     */
    public void setDimensionSeparator(String dimensionSeparator) {
        checkNotNull(dimensionSeparator, "Dimension separator cannot be null.");
        checkArgument(!dimensionSeparator.isEmpty(), "Dimension separator cannot be empty.");

        this.dimensionSeparator = dimensionSeparator;
    }

    /**
     * Only a negative index is rejected here; whether the column exists is checked per line in
     * build.
     */
    public void setSeqNameColumn(int seqNameColumn) {
        checkArgument(seqNameColumn >= 0, "Sequence name column must be 0 or positive, instead of %s.", seqNameColumn);

        this.seqNameColumn = seqNameColumn;
    }

    public void setSeqStringColumn(int seqStringColumn) {
        checkArgument(seqStringColumn >= 0, "Sequence string column must be 0 or positive, instead of %s.", seqStringColumn);

        this.seqStringColumn = seqStringColumn;
    }

    public void setLineConstraint(Constraint<String[]> lineConstraint) {
        checkNotNull(lineConstraint, "Line Constraint cannot be null.");

        this.lineConstraint = lineConstraint;
    }

    /**
     * Unchecked so it can leave build without being declared; buildFromFile converts it to
     * ELLATECException.
     */
    static public class NotEnoughColumnsException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * Zero-based index of the offending line among all input lines, skipped rows included.
         */
        private final int lineNumber;

        public NotEnoughColumnsException(String methodName, int lineNumber) {
            super(methodName + " - Invalid input. Not enough columns in line: " + lineNumber);
            this.lineNumber = lineNumber;
        }

        public int getLineNumber() {
            return lineNumber;
        }
    }
}
