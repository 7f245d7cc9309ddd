/*
 * Writes a Dataset as three CSV files and rebuilds one from them. Writing saves the taxonomy, then
 * one row per sequence with its metadata, then one row per item carrying the sequence name, event
 * number, timestamp, event metadata, dimension values and item metadata. Reading loads the
 * taxonomy, creates the sequences from the sequence file, then groups item rows into events per
 * sequence name and attaches them; the sequence file must be read first because events are
 * attached by looking each sequence up by name. The reader locates column groups from caller-given
 * counts, not from the header.
 */
package org.ellatec.data;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkPositionIndex;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.CSVWriter;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.Taxonomy;

/**
 * Saves a dataset to CSV files, and reads a dataset back from them.
 * 
 * The main CSV file consists of the seq ID, the event number, the timestamp (as milliseconds since
 * January 1st, 1970), event metadata, item dimensions and item metadata values.
 * 
 * There are also two files for sequence metadata and the taxonomy.
 */
public class DatasetSerialization {
    /**
     * Paths for the taxonomy, sequence metadata and item files; the same three serve both writing
     * and reading.
     */
    private File taxFile, seqFile, itemFile;

    public DatasetSerialization(File taxFile, File seqFile, File itemFile) {
        this.taxFile = checkNotNull(taxFile);
        this.seqFile = checkNotNull(seqFile);
        this.itemFile = checkNotNull(itemFile);
    }
    
    /**
     * Saves a Dataset into CSV files.
     */
    public void writeToFiles(Dataset dataset) throws IOException {
        // The taxonomy is written with a comma separator, matching the comma passed to loadFileTax
        // when reading.
        dataset.getTaxonomy().writeToFile(taxFile, ",");
        saveSeqMetadata(dataset);
        saveItems(dataset);
    }
    
    private void saveItems(Dataset dataset) throws IOException {
        CSVWriter csv = CSVWriter.create();
        Closer closer = Closer.create();
        try {
            Writer out = closer.register(Files.newWriter(itemFile, Charsets.UTF_8));
            
            // Header: three fixed columns, then event metadata keys, dimension keys and item
            // metadata keys, the order readItems expects by position.
            csv.writeValue("Seq ID");
            csv.writeValue("Event Number");
            csv.writeValue("timestamp");
            
            // Key lists are computed once so every row writes the same columns in the same order
            // as the header.
            List<String> eventKeys = getAllEventMetadataKeys(dataset);
            csv.writeValues(eventKeys);

            List<String> dimensions = ImmutableList.copyOf(dataset.getTaxonomy().getDimensionKeys());
            csv.writeValues(dimensions);
            
            List<String> itemKeys = getAllItemMetadataKeys(dataset);
            csv.writeValues(itemKeys);
            
            csv.endLine(out);
            
            
            for (Sequence seq : dataset) {
                // Event numbers start at 0 per sequence and also count events without items; such
                // events write no row, leaving a gap that getOrCreateEvent fills with null on
                // reading.
                int index = -1;
                for (Event event : seq) {
                    index += 1;
                    for (Item item : event) {
                        // Event-level values are repeated on every item row of an event; on
                        // reading, only the row that creates the event supplies its metadata.
                        csv.writeValue(seq.getName());
                        csv.writeValue(index);
                        if (event.getTimestamp() == null) {
                            csv.writeValue((String) null);
                        } else {
                            // Timestamps are stored as milliseconds since the epoch; a missing one
                            // becomes a null cell.
                            csv.writeValue(event.getTimestamp().getTime());
                        }
                        for (String key : eventKeys) {
                            String value = metadataValueAsString(event.getMetadata(), key);
                            csv.writeValue(value);
                        }
                        Map<String, String> itemDims = item.getDimensions();
                        for (String dim : dimensions) {
                            // A dimension the item lacks gives a null cell, which readItems leaves
                            // out when rebuilding the item.
                            csv.writeValue(itemDims.get(dim));
                        }
                        for (String key : itemKeys) {
                            String value = metadataValueAsString(item.getMetadata(), key);
                            csv.writeValue(value);
                        }
                        csv.endLine(out);
                    }
                }
            }
        } catch (Throwable e) {
            // rethrow records the exception so one thrown by close is suppressed in its favor;
            // IOException and unchecked exceptions pass through as they are.
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }
    
    private List<String> getAllItemMetadataKeys(Dataset ds) {
        // A LinkedHashSet keeps each key once, in the order first met across sequences, events and
        // items, which fixes the column order.
        LinkedHashSet<String> allKeys = Sets.newLinkedHashSet();
        for (Sequence curSeq : ds) {
            for (Event event : curSeq) {
                for (Item item : event) {
                    Set<String>set = item.getMetadata().keySet();
                    for (String key : set) {
                        if (item.getMetadata().getObj(key) == null) {
                            allKeys.add(key);
                        }
                    }
                    
                }
            }
        }
        return ImmutableList.copyOf(allKeys);
    }
    
    private List<String> getAllEventMetadataKeys(Dataset ds) {
        // Same first-met ordering as for item keys, here over event metadata.
        LinkedHashSet<String> allKeys = Sets.newLinkedHashSet();
        for (Sequence curSeq : ds) {
            for (Event event : curSeq) {
                Set<String>set = event.getMetadata().keySet();
                for (String key : set) {
                    if (event.getMetadata().getObj(key) == null) {
                        allKeys.add(key);

                    }
                }
            }
        }
        return ImmutableList.copyOf(allKeys);
    }

    private void saveSeqMetadata(Dataset dataset) throws IOException {
        CSVWriter csv = CSVWriter.create();
        Closer closer = Closer.create();
        try {
            Writer out = closer.register(Files.newWriter(seqFile, Charsets.UTF_8));
            csv.writeValue("Seq ID");
            // Each sequence writes one cell per key, null where metadataValueAsString finds no
            // value.
            List<String> keys = dataset.getAllSeqMetaKeys();
            csv.writeValues(keys);
            csv.endLine(out);
            for (Sequence seq : dataset) {
                csv.writeValue(seq.getName());
                for (String key : keys) {
                    String value = metadataValueAsString(seq.getMetadata(), key);
                    csv.writeValue(value);
                }
                csv.endLine(out);
            }
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    private String metadataValueAsString(MetaData md, String key) {
        // Tries string, then integer, then double, returning the first non-null lookup and null
        // when none matches.
        String valStr = md.getStr(key);
        if (valStr != null) {
            return valStr;
        }
        Integer valInt = md.getInt(key);
        if (valInt != null) {
            return valInt.toString();
        }
        Double valDbl = md.getDbl(key);
        if (valDbl != null) {
            return valDbl.toString();
        }
        return null;
    }
    
    /**
     * Loads a Dataset from CSV files. The numbers of event metadata, dimension and item metadata
     * columns in the item file must be known in advance.
     * @param dimensionDelimiter delimiter between the dimensions of an item
     */
    public Dataset readFromFiles(int numEventMetadata, int numDimensions, int numItemMetadata, String dimensionDelimiter) throws IOException, ELLATECException {
        // run a basic check to see if all parameters make sense
        checkArgument(numEventMetadata >= 0);
        // At least one dimension column is required; the three counts must match the item file,
        // since column groups are found by position starting at index 3.
        checkArgument(numDimensions >= 1);
        checkArgument(numItemMetadata >= 0);
        checkArgument(!dimensionDelimiter.isEmpty(), "Dimension delimiter cannot be empty");

        // read taxonomy and set up dataset with it
        Taxonomy tax = Taxonomy.loadFileTax(taxFile,",",dimensionDelimiter);
        // The dataset gets no name; readSeqMetadata adds the sequences and readItems then adds
        // their events, in that order.
        Dataset dataset = new Dataset(tax, null, null);

        readSeqMetadata(dataset);
        readItems(dataset, numEventMetadata, numDimensions, numItemMetadata, dimensionDelimiter);

        return dataset;
    }
    
    @VisibleForTesting
    static Event getOrCreateEvent(List<Event> list, int index, String timestamp) {
        // A gap in event numbers, e.g. a jump to 3 while the size is 1, is padded with null slots
        // first. Then an index equal to the size appends a new event, and a smaller one reuses an
        // event or fills a null slot. A negative index throws IndexOutOfBoundsException.
        while (list.size() < index) {
            list.add(null);
        }
        checkPositionIndex(index, list.size());
        if (index == list.size()) {
            Event event = new Event(timestamp);
            list.add(event);
            return event;
        } else {
            Event event = list.get(index);
            if (event == null) {
                event = new Event(timestamp);
                list.set(index, event);
            }
            return event;
        }
    }
    private void readItems(Dataset dataset, int numEventMetadata, int numDimensions, int numItemMetadata, String dimDelimiter) throws IOException, ELLATECException {
        Closer closer = Closer.create();
        try {
            BufferedReader in = closer.register(Files.newReader(itemFile, Charsets.UTF_8));
            CSVReader csvr = closer.register(new CSVReader(in));
            // Header names supply the metadata and dimension key for each column position.
            String[] header = csvr.readNext();
            // Per sequence name, events indexed by event number; get returns a live list view, so
            // additions made by getOrCreateEvent land in the multimap.
            ListMultimap<String, Event> evList = ArrayListMultimap.create();
            for (String[] currentRow = csvr.readNext();currentRow != null;currentRow = csvr.readNext()) {
                List<Event> list = evList.get(currentRow[0]);
                // A non-numeric event number makes parseInt throw NumberFormatException, which
                // propagates unchecked through rethrow.
                int eventIndex = Integer.parseInt(currentRow[1]);
                // Decided before getOrCreateEvent, which would otherwise already have filled the
                // slot; with an empty list and index 0 this is true, and for the second item row
                // of event 0 it is false.
                boolean isNewEvent = eventIndex >= list.size() || list.get(eventIndex) == null;
                Event event = getOrCreateEvent(list, eventIndex, currentRow[2]);

                // indices in the row of columns being currently processed
                int col = 3;
                int max;
                for (max = col + numEventMetadata; col < max; ++col) {
                    if (isNewEvent) {
                        // TODO: This is a bit inefficient, we check each time whether it's a
                        // different event. Consider different solution.
                        addToMetadata(event.getMetadata(), header[col], currentRow[col]);
                    }
                }

                Map<String, String> dimensions = Maps.newLinkedHashMap();
                for (max = col + numDimensions; col < max; ++col) {
                    String value = currentRow[col];
                    // Empty cells are left out, so an item may carry fewer dimensions than the
                    // taxonomy.
                    if (value != null && !value.isEmpty()) {
                        dimensions.put(header[col], value);
                    }
                }
                Item item = Item.newMultiDimensionalItem(dimDelimiter, dimensions);

                event.addItem(item);
                for (max = col + numItemMetadata; col < max; ++col) {
                    addToMetadata(item.getMetadata(), header[col], currentRow[col]);
                }
            }
            // Events are attached only after all rows are read, in event-number order, skipping
            // null slots from gaps; the iteration order of sequence names does not matter since
            // each is looked up by name.
            for (String seqName : evList.keySet()) {
                Sequence seq = dataset.getSequence(seqName);
                for (Event event : evList.get(seqName)) {
                    if (event != null) {
                        seq.addEvent(event);
                    }
                }
            }
        } catch (ELLATECException e) {
            // Passing the class lets ELLATECException leave unwrapped. Closer also suppresses
            // exceptions from closing in favor of this one.
            throw closer.rethrow(e, ELLATECException.class);
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    private void readSeqMetadata(Dataset dataset) throws IOException, ELLATECException {
        Closer closer = Closer.create();
        try {
            BufferedReader in = closer.register(Files.newReader(seqFile, Charsets.UTF_8));
            CSVReader csvr = closer.register(new CSVReader(in));
            String[] header = csvr.readNext();
            for (String[] currentRow = csvr.readNext();currentRow != null;currentRow = csvr.readNext()) {
                // Column 0 is the sequence name; every further column becomes metadata under its
                // header name, with empty cells ignored by addToMetadata.
                Sequence seq = new Sequence(currentRow[0]);
                for (int i = 1; i < currentRow.length; i++) {
                    addToMetadata(seq.getMetadata(), header[i], currentRow[i]);
                }
                dataset.addSequence(seq);
            }
        } catch (ELLATECException e) {
            throw closer.rethrow(e, ELLATECException.class);
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }

    
    private void addToMetadata(MetaData md, String key, String value) throws ELLATECException {
        // Null or empty values store nothing, so a cell written empty on saving leaves the key
        // absent after reading.
        if (Strings.isNullOrEmpty(value)) {
            return;
        }
        try {
            // Values are typed by trying integer, then double, then string: "7" stores 7, "7.5"
            // stores 7.5, "3000000000" overflows int and stores 3.0E9, and "abc" stores the
            // string.
            int val = Integer.parseInt(value);
            md.put(key, val);
            return;
        } catch (NumberFormatException e) {
            // not an integer, try a double next
        }
        try {
            double val = Double.parseDouble(value);
            md.put(key, val);
            return;
        } catch (NumberFormatException e) {
            // not a number, store as string
        }
        md.put(key, value);
    }
}
