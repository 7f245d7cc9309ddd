/*
 * Holds a named set of sequences, indexed both by name and by UUID, along with a taxonomy and
 * dataset-level metadata. Sequences come in one by one through addSequence, or in bulk from
 * delimited text files: one row per sequence in loadFileSeq, or one row per event in loadFileEv.
 * The name map and the ID map must always hold the same sequences, so every add, remove, clear and
 * re-sort touches both. Copies, merges, sorting by a metadata value and several text exports all
 * read the sequences in the name map's insertion order.
 */
package org.ellatec.data;

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.collections.map.MultiValueMap;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.Taxonomy;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;

public class Dataset implements Iterable<Sequence>
{
	/**
	 * Name given whenever a constructor receives a null or empty name.
	 */
	public static String DEF_DS_NAME = "Dataset";

	/**
	 * Casting null picks the String constructor, so the result gets a random ID, the default name
	 * and a single-dimension default taxonomy.
	 */
	public Dataset()
	{
		this((String) null);
	}
	
	/**
	 * Create a dataset with an optional name and taxonomy. If one of the UUID
	 * or name are null, defaults will be set for them.
	 * 
	 * @param tax
	 * @param id
	 * @param name
	 */
	public Dataset(Taxonomy tax, UUID id, String name) {
		
		metadata=new MetaData();
    sequences=new LinkedHashMap<String, Sequence>();
    seqs_uuid=new HashMap<UUID, Sequence>();
      
    if (id == null) {
    	this.id=UUID.randomUUID();
    } else {
    	this.id = id;
    }
    
    if (name == null || name.isEmpty()) {
    	this.name = DEF_DS_NAME;
    } else {
    	this.name = name;
    }
    
		// Guava's checkNotNull throws NullPointerException for a null taxonomy.
		this.taxonomy = Preconditions.checkNotNull(tax);
	}
	
	public Taxonomy getTaxonomy() {
		return taxonomy;
	}
	
	public Dataset(String name) {
		this(
				Taxonomy.newSingleDimension("defaultPrimaryKey", "defaultPrimaryRoot"),
				null,
				name
				);
	}
  
  /**
   * The file path doubles as the dataset name.
   */
  private Dataset(String inFileStr, int headRows, String colSepRX, String evSepRX,
          String itemSepRX, String dateFormat, int nameCol, int seqCol,
          Constraint<String[]> lineConstraint) throws ELLATECException, IOException {
  	this(
  			inFileStr,
  			inFileStr,
  			headRows,
  			colSepRX,
  			evSepRX,
  			itemSepRX,
  			dateFormat,
  			nameCol,
  			seqCol,
  			lineConstraint
  			);
  }
  
  private Dataset(String inFileStr, String name, int headRows, String colSepRX, String evSepRX,
          String itemSepRX, String dateFormat, int nameCol, int seqCol,
          Constraint<String[]> lineConstraint) throws ELLATECException, IOException {
  	// The last header row becomes the metadata header row, e.g. headRows 3 gives index 2, but
  	// getMetadata is false, so no per-sequence metadata is attached along this path.
  	this(
  			inFileStr,
  			name,
  			headRows,
  			headRows - 1,
  			false,
  			colSepRX,
  			evSepRX,
  			itemSepRX,
  			dateFormat,
  			nameCol,
  			seqCol,
  			lineConstraint
  			);
  }
  
  private Dataset(String inFileStr, String name, int headRows, int headRowIndex,
  		boolean getMetadata, String colSepRX, String evSepRX, String itemSepRX,
  		String dateFormat, int nameCol, int seqCol, Constraint<String[]> lineConstraint
  		) throws ELLATECException, IOException {
  	
  	this(name);
  	
  	// With headRows 0 the index is -1 here and is clamped to 0; the header loop in loadFileSeq
  	// then never runs and metadata is switched off.
  	if (headRowIndex < 0){
  		headRowIndex = 0;
  	}
  	
  	// Lets loadFileSeq call check on the constraint without testing for null.
  	if (lineConstraint == null) {
  		lineConstraint = new EmptyConstraint<String[]>();
  	}
  	
  	loadFileSeq(inFileStr, headRows, headRowIndex, getMetadata, colSepRX, evSepRX,
    		itemSepRX, dateFormat, nameCol, seqCol, lineConstraint);
  }

  /**
   * Gives the copy the same ID and name, a deep-copied taxonomy and cloned metadata, and re-adds
   * each sequence as a deep copy in the original order.
   */
  protected Dataset(Dataset other) {
  	taxonomy = other.taxonomy.deepCopy();
  	metadata = other.metadata.clone();
  	
    this.sequences = new LinkedHashMap<String, Sequence>();
    this.seqs_uuid = new HashMap<UUID, Sequence>();
    this.id = other.id;
    this.name = other.name;

    for (Sequence entry : other.sequences.values()){
    	Sequence new_seq = entry.deepCopy();
    	
			// A failed add is only logged, so the copy goes on and simply lacks that sequence.
			try {
				this.addSequence(new_seq);
			} catch (ELLATECException e) {
				Debug.println("WARNING: Unexpected error when attempting to add sequence \"" +
						new_seq.getName() + "\" to new dataset in Dataset copy constructor.",
						Debug.normalLevel);
			}
    }
  }

  /* Create a deep copy. */
  public Dataset deepCopy() {
    Dataset ds = new Dataset(this);

    return ds;
  }
  
  /**
   * Returns a empty Dataset copy for subsequently, selectively adding
   * cloned sequences. This will also copy the Dataset's name and MetaData.
   * @return The new, empty Dataset.
   */
  public Dataset emptyCopy() {
  	// The copy keeps this dataset's ID, so it and the original share an ID even though they hold
  	// different sequences.
  	Dataset copy = new Dataset(taxonomy.deepCopy(), id, name);
  	copy.metadata = metadata.clone();
  	
  	return copy;
  }

  /**
   * Add a Sequence to a Dataset.
   * 
   * @param seq The Sequence to add.
   * @throws ELLATECException If this method tries to add a Sequence with a 
   * duplicate name or ID.
   */
  public void addSequence(Sequence seq) throws ELLATECException {
    // A null sequence is ignored without error.
    if ( seq != null ){
      // The name and the ID must both be unused. The sequence goes into both maps or neither,
      // which keeps them in step.
      if ( (this.sequences.get(seq.getName()) == null) && 
              (this.seqs_uuid.get(seq.getID()) == null) ) {
        this.sequences.put(seq.getName(), seq);
        this.seqs_uuid.put(seq.getID(), seq);
      } else {
        String msg = "Tried to add a sequence to dataset \"" + name + "\" " +
        		"with a duplicate name or ID.";
        
        throw new ELLATECException(msg);
      }
    }
  }

  /**
   * Remove a sequence from a dataset based on its ID.
   * @param seq_id The ID of the sequence to be removed.
   * @return Whether the sequence was removed or not.
   */
  public boolean remSequence(UUID seq_id) {
  	// Attempt to retrieve the sequence from ID map. If not found, take no 
  	// further action.
  	Sequence seq = seqs_uuid.get(seq_id);
  	if (seq == null) {
  		return false;
  	}
  
  	String seq_name = seq.getName();
  	
  	Debug.println("Removing sequence ID=" + seq_id +
  			", name=" + seq_name + " from ID map.", Debug.superverboseLevel);
  	// The sequence leaves both maps, matching how addSequence inserts it.
  	seqs_uuid.remove(seq_id);
  
  	Debug.println("Removing sequence ID=" + seq_id +
  			", name=" + seq_name + " from name map.", Debug.superverboseLevel);
  	if (sequences.containsKey(seq_name)) {
  		sequences.remove(seq_name);
  	}
  	
  	Debug.println("Sequence ID=" + seq_id +
  			", name=" + seq_name + " SUCCESSFULLY REMOVED.", Debug.superverboseLevel);
  	
  	return true;
  }

  public UUID getID() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Sequence getSequence(String name) {
    return this.sequences.get(name);
  }

  public Sequence getSequence(UUID id) {
    return this.seqs_uuid.get(id);
  }
  
  /**
   * Matches by ID only, so a different sequence with the same name reports false. A null argument
   * throws NullPointerException.
   */
  public boolean contains(Sequence seq){
  	if (this.getSequence(seq.getID()) == null) {
  		return false;
  	}
  
  	return true;
  }
  
	/**
	 * Allows iteration through the <code>Sequence</code>s in insertion order.
	 * The iterator does not support removal.
	 * @see org.ellatec.data.Sequence
	 */
	@Override 
	public Iterator<Sequence> iterator() {
		// Removal through this iterator throws UnsupportedOperationException, so callers must use
		// remSequence, which updates both maps.
		return Collections.unmodifiableCollection(sequences.values()).iterator();
	}
  
  // Sort sequences by a specific metadata value, and set behaviour for a default value.
  public void sortByMD(String seqMDKey, Double defMDVal, boolean sortDesc){
  	// Temporary sequence group arrays
  	Collection<Sequence> oldSeqs = sequences.values();
  	// clear swaps in new maps, so oldSeqs still views the old name map and can be read after the
  	// dataset is emptied.
  	clear();

  	// Populate group arrays
  	Vector<Double> mdValues = new Vector<Double>();
  	// Groups sequences by their metadata value, with the missing or null values folded into
  	// defMDVal, so that equal values form one bucket.
  	MultiValueMap seqMap = new MultiValueMap();
  	
	  for (Sequence curSeq : oldSeqs){
	  	MetaData curMD;
	  	Double curVal = defMDVal;
	  	
	  	curMD = curSeq.getMetadata();
	  	if (curMD != null){
	  		curVal = curMD.getValDbl(seqMDKey);
	  		if (curVal == null){
	  			curVal = defMDVal;
	  		}
	  	}
	  	
	  	// mdValues keeps each distinct value once, so each bucket is visited once below.
	  	if (!mdValues.contains(curVal)){
	  		mdValues.add(curVal);
	  	}
	  	
	  	seqMap.put(curVal, curSeq);
	  } // for (Sequence curSeq : oldSeqs)
	  
	  // With values 3.0, 1.0, 2.0 the order becomes 1.0, 2.0, 3.0, or 3.0, 2.0, 1.0 when sortDesc
	  // is set.
	  Collections.sort(mdValues);
	  if (sortDesc){
	  	Collections.reverse(mdValues);
	  }
	  
  	int allPat = 0;
  	for (Double curVal : mdValues){
  		@SuppressWarnings("unchecked")
			List<Sequence> curSeqList = (List<Sequence>) seqMap.get(curVal);
  		// Within one value, sequences keep their previous relative order, since each bucket was
  		// filled in iteration order.
  		for (Sequence curSeq : curSeqList){
  			Debug.println("Adding back in sequence " + 
  					curSeq.getName() + " in sorted order.", Debug.superverboseLevel);
  			
  			// The sequences came from maps with unique names and IDs, so re-adding them is
  			// expected to succeed. A failure is logged at quiet level and that sequence is
  			// dropped.
  			try {
					addSequence(curSeq);
				} catch (ELLATECException e) {
					Debug.println("WARNING: When sorting sequences in dataset \"" + getName() +
						"\" could not re-add sequence \"" + curSeq.getName() +"\".",
						Debug.quietLevel);
					e.printStackTrace();
				}
  		}  		
  	}
  }
  
  /**
   * Remove all sequences from the dataset.
   */
  public void clear() {
  	// Replaces the maps rather than emptying them, so collection views taken earlier keep the old
  	// contents.
  	sequences = new LinkedHashMap<String, Sequence>();
  	seqs_uuid = new HashMap<UUID, Sequence>();
  }
  
  public void loadFileEv(String inFileStr, int headRows, String colSepRX, int seqNameCol,
          int eventTimeCol, int itemStartCol, Constraint<String[]> lineConstraint) 
          throws ELLATECException, IOException {
    BufferedReader reader = null;
    try {
      // Each data row is one event: rows sharing a value in seqNameCol go to the same sequence,
      // which is created the first time its name appears, in file order.
      reader = new BufferedReader(new FileReader(inFileStr));

      // skip headRows header lines (if any)
      for (int r=0; r<headRows; r++)
        reader.readLine();

      // now read lines of actual data
      String aLine = reader.readLine();
      while (aLine != null) {
        String [] columns = aLine.split(colSepRX);

        if ( !aLine.isEmpty() ) {
          // Every needed column index must exist. For example, with columns 0, 1 and 2 a row must
          // split into at least 3 columns, or the whole load stops with an exception.
          if ( columns.length <= Math.max(Math.max(seqNameCol, eventTimeCol),itemStartCol) ) {
            StringBuilder errMsg = new StringBuilder("Dataset.loadFileEv() - ");
            errMsg.append("Invalid input file '").append(inFileStr);
            errMsg.append("'. Not enough columns in line: ").append(aLine);
            throw new ELLATECException(errMsg.toString());
          }

          // check constraint
          if (lineConstraint.check(columns)) {
            
            // get sequence or create on the fly if necessary
            Sequence curr_seq = this.sequences.get(columns[seqNameCol]);
            // The event takes its time text from eventTimeCol and its items from every column from
            // itemStartCol to the end of the row.
            if (curr_seq == null) {
              curr_seq = new Sequence(columns[seqNameCol]);
              this.addSequence(curr_seq);
            }
            
            // split items and add event
            curr_seq.addEvent(columns[eventTimeCol], Arrays.copyOfRange(columns, itemStartCol, columns.length));
          }
        }
        
        aLine = reader.readLine();
      } // lines loop
    } catch (FileNotFoundException fnfex) {
      throw fnfex;
    } catch (IOException ioex) {
      throw ioex;
    } finally {
      try {
        if (reader != null)
          reader.close();
      } catch (IOException ioex) {
        throw ioex;
      }
    }

  }

  /**
   * Each data row becomes one sequence, built from the name column and the sequence column using
   * the event and item separators and the date format. The row at headRowIndex among the first
   * headRows lines can supply metadata keys.
   */
  public void loadFileSeq(String inFileStr, int headRows, int headRowIndex, 
  		boolean getMetadata, String colSepRX, String evSepRX, String itemSepRX,
  		String dateFormat, int nameCol, int seqCol, Constraint<String[]> lineConstraint
  		) throws ELLATECException, IOException {
  	
  	BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(inFileStr));

      String hdrLine = null;
      String curLine;
    	// Temp var for keeping track of set of columns that
    	//  can be ignored by the MetaData import.
      Set<Integer> hdrIgnoreCols = new HashSet<Integer>();
      List<String> headers = null;

      /* skip headRows header lines (if any); the line at headRowIndex
	*  is kept as the MetaData header line. */
      for (int r=0; r<headRows; r++) {
      	curLine = reader.readLine();
      	
      	// If the line index is the desired index for MetaData headers,
      	//  record the line for later.
      	if (r == headRowIndex){
      		// When headRowIndex is not below headRows, no header line is kept and metadata loading
      		// is turned off below.
      		hdrLine = curLine;
      	}
      }
      
      // If no headers, metadata extraction is impossible
      if (hdrLine != null){
      	// The name and sequence columns hold the sequence itself, so they are kept out of the
      	// metadata.
      	hdrIgnoreCols.add(nameCol);
      	hdrIgnoreCols.add(seqCol);
      	headers = Arrays.asList(hdrLine.split(colSepRX));
      } else {
      	// Metadata keys come only from the header line, so without one the caller's request for
      	// metadata is overridden.
      	getMetadata = false;
      }

      // now read lines of actual data
      int seqCtr = 0;
      String aLine = reader.readLine();
      while (aLine != null) {
      	// Counts every data line read, including empty lines and lines the constraint rejects, and
      	// this count is what the log line reports.
      	seqCtr++;
        String[] columns = aLine.split(colSepRX);

        if ( !aLine.isEmpty() ) {
          // For example, with nameCol 0 and seqCol 1, a line splitting into a single column fails
          // here because 1 <= 1.
          if ( (columns.length <= Math.max(nameCol, seqCol)) ) {
            String errMsg = "Dataset.loadFileSeq() - ";
            errMsg += "Invalid input file '" + inFileStr;
            errMsg += "'. Not enough columns in line: " + aLine;
            throw new ELLATECException(errMsg);
          }

          // check constraint
          if (lineConstraint.check(columns)) {
            Sequence seq = new Sequence(columns[nameCol], columns[seqCol],
                    evSepRX, itemSepRX, dateFormat, null);
            
            // Add metadata to sequence if applicable
            if (getMetadata){
            	// Each row's columns are paired with the header names, apart from the ignored name
            	// and sequence columns.
            	seq.setMetadata(new MetaData(headers, columns, hdrIgnoreCols));
            }
            // A repeated sequence name throws here and ends the load partway. Sequences already
            // added stay, and the finally block still closes the reader.
            this.addSequence(seq);
          }
        }
        aLine = reader.readLine();
      }
      
      Debug.println("Loaded " + seqCtr + " sequences into dataset.", Debug.normalLevel);
    } catch (FileNotFoundException fnfex) {
    	throw fnfex;
    } catch (IOException ioex) {
    	throw ioex;
    } finally {
      try {
        if (reader != null) {
        	reader.close();
        }
      } catch (IOException ioex) {
        throw ioex;
      }
    }
  }
  
  public void applyItemMarks(List<String> markKeys, List<String> itemVals,
                             String markDelim) {
    for (Sequence curSeq : sequences.values()) {
      curSeq.applyItemMarks(markKeys, itemVals, markDelim);
    }
  }
  
  public void applyItemMarksFromTaxonomy(String markDelim) {
    Preconditions.checkNotNull(markDelim);
    Preconditions.checkNotNull(this.taxonomy);
    
    // A null itemVals applies marks to every item
    List<String> itemVals = null;
    // Marks every item in every event of every sequence using this dataset's taxonomy and
    // delimiter.
    for (Sequence curSeq : sequences.values()) {
      for (Event curEv : curSeq) {
        for (Item curItem : curEv) {
          if (itemVals == null || itemVals.contains(curItem.getValue())) {
            curItem.applyMarks(markDelim, this.taxonomy);
          }
        }
      }
    }
  }
  
  public int size() {
  	return sequences.size();
  }
  
  /**
   * Adds up each sequence's size.
   */
  public int getNumEvents() {
    int evCount = 0;
    
    for (Sequence curSeq : sequences.values()) {
      evCount += curSeq.size();
    }
    
    return evCount;
  }

  /**
   * Default delimiters used by toFile and toString. Each regex variant holds the same text as its
   * plain-string form.
   */
  public static String DEFStrColSep = ",";
  public static String DEFRegexColSep = DEFStrColSep;
  public static String DEFStrEventSep = ";";
  public static String DEFRegexEventSep = DEFStrEventSep;
  public static String DEFStrItemSep = ":";
  public static String DEFRegexItemSep = DEFStrItemSep;
  public static String DEFStrItemDimSep = "|";
  public static String DEFRegexItemDimSep = DEFStrItemDimSep;
  
  public void toFile(String outFileStr, String colDelimiter,
      String eventDelimiter, String itemDelimiter, DateFormat dateFormat,
      String markDelimiter, String[] markKeys, String metadataDelimiter,
      String[] metadataKeys) throws IOException {
    
    // The whole dataset is rendered to one string in memory before writing, and the writer is
    // closed in finally even if rendering throws.
    BufferedWriter writer = new BufferedWriter(new FileWriter(outFileStr));
    try {
      writer.write(this.toStr(colDelimiter, eventDelimiter, itemDelimiter,
          dateFormat, markDelimiter, markKeys, metadataDelimiter, metadataKeys));
    } finally {
      writer.close();
    }
  }
  
  public void toFile(String outFileStr) throws IOException {
    this.toFile(outFileStr, DEFStrColSep, DEFStrEventSep, DEFStrItemSep, null,
        null, null, null, null);
  }

  @Override
  public String toString() {
    return this.toStr(DEFStrColSep, DEFStrEventSep, DEFStrItemSep, null,
        null, null, null, null);
  }

  public String toStr(String colDelimiter,
          String eventDelimiter, String itemDelimiter, DateFormat dateFormat,
          String markDelimiter, String [] markKeys,
          String metadataDelimiter, String [] metadataKeys) {
    
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    
    // Get an aggregated list of all the sequences' md headers for correct positioning of sequence MD values
    List<String> mdHdrs = getAllSeqMetaKeys(this.sequences.values());

    for (Sequence sequence : this.sequences.values()) {
      // The header row is written only when there is a first sequence, so an empty dataset yields
      // an empty string. Its metadata columns are the union of all sequences' keys, and each row
      // is aligned to them.
      if (first) {
        first = false;
        sb.append("Identifier").append(colDelimiter);
        sb.append("Sequence");
        
        for (String curHdr : mdHdrs){
        	sb.append(colDelimiter).append(curHdr);
        }
      }
      
      // The line separator goes before each row rather than after, so the output has no trailing
      // newline.
      sb.append(System.getProperty("line.separator"));
      sb.append(sequence.toStr(colDelimiter, eventDelimiter, itemDelimiter,
              dateFormat, mdHdrs,
              markDelimiter, markKeys,
              metadataDelimiter, metadataKeys));
    }

    return sb.toString();
  }
  
  public List<String> getAllSeqMetaKeys(Collection<Sequence> seqs){
  	// A null collection falls back to this dataset's own sequences.
  	if (seqs == null){
  		seqs = this.sequences.values();
  	}
  	
  	// Drops duplicate keys but keeps the order in which they are first seen across the sequences,
  	// which fixes the column order in toStr.
  	LinkedHashSet<String> allKeys = new LinkedHashSet<String>();
  	for (Sequence curSeq : seqs){
  		allKeys.addAll(curSeq.getMetadata().keySet());
  	}
  	
  	return new ArrayList<String>(allKeys);
  }
  
  public List<String> getAllSeqMetaKeys(){
  	return getAllSeqMetaKeys(sequences.values());
  }
  
  public String toStrVerbose(String colDelimiter, String [] metadataKeys) {
    
    StringBuilder sb = new StringBuilder();
		
    sb.append("UserID").append(colDelimiter);
    sb.append("Session Start").append(colDelimiter);
    sb.append("Offset in Session").append(colDelimiter);
    sb.append("Action Time").append(colDelimiter);
    sb.append("Action Number").append(colDelimiter);
    sb.append("Action Full Name").append(colDelimiter);
    sb.append("Action Name").append(colDelimiter);
    sb.append("Metadata Key").append(colDelimiter);
    sb.append("Metadata Value");
    
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    for (Sequence sequence : this.sequences.values()) {
      // The action number restarts for each sequence but keeps counting across all of that
      // sequence's events, one per item.
      int i = 1;
      for (Event event : sequence) {
        
        for (Item item : event) {
          sb.append(System.getProperty("line.separator"));
          sb.append(sequence.getName()).append(colDelimiter);
          sb.append(dateFormat.format(event.getMetadata().getObj("session_timestamp"))).append(colDelimiter);
          sb.append(event.getMetadata().getInt("timestamp_offset")).append(colDelimiter);
          sb.append(dateFormat.format(event.getTimestamp())).append(colDelimiter);
          sb.append(i).append(colDelimiter);
          sb.append(item.getValue()).append(colDelimiter);
          // Each pattern swallows the rest of the value, so for example "quiz_submit" becomes
          // "QUIZ" and "causal_link_add" becomes "LINK_EDIT". Values matching none of them pass
          // through unchanged.
          sb.append(item.getValue().replaceAll("causal_link.*", 
              "LINK_EDIT").replaceAll("concept.*", 
              "CONCEPT_EDIT").replaceAll("query.*", 
              "QUER").replaceAll("quiz.*", 
              "QUIZ").replaceAll("resources.*","READ")).append(colDelimiter);
          // Removes braces and turns each "=" into the column delimiter, so metadata keys and
          // values land in separate columns.
          sb.append(item.metadata.toStr(colDelimiter, metadataKeys, true).replaceAll("[{}]","").replaceAll("=",colDelimiter));
          i++;
        } // for (Item item : event)
        
      } // for (Event event : sequence)
    } // for (Sequence sequence : this.sequences.values())

    return sb.toString();
  }
  
  public String toStrEventCSV(String colDelimiter, boolean verbose) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    
    for (Map.Entry<String, Sequence> entry : this.sequences.entrySet() ) {
      if (first) {
        first = false;
      } else {
        // A separator goes between sequences only, never before the first one or after the last.
        sb.append(System.getProperty("line.separator"));
      }
      
      sb.append(entry.getValue().toStrEventCSV(colDelimiter,verbose));
    }

    return sb.toString();
  }

  public static Dataset mergeDS(Set<Dataset> datasets) throws ELLATECException {
    
    // Null or empty input gives a new default dataset rather than null.
    if ( (datasets == null) || (datasets.isEmpty())) {
      return new Dataset();
    }
    
    Dataset tempDS;
    Sequence curSeq, newSeq;
    Iterator<Dataset> dsIter = datasets.iterator();
    Dataset outDS = null;
    
    while (dsIter.hasNext()) {
      tempDS = (dsIter.next()).deepCopy();
      
      if (outDS == null) {
      	// The merged dataset takes the ID and taxonomy of whichever dataset the set's iterator
      	// returns first.
      	outDS = new Dataset(tempDS.getTaxonomy(), tempDS.getID(), "Merged");
      }
      // Names accumulate in iteration order, e.g. datasets "A" then "B" give "Merged_A_B".
      outDS.setName(outDS.getName() + "_" + tempDS.getName());
    
      outDS.metadata = MetaData.mergeMD(outDS.metadata, tempDS.metadata, false);
      
      Iterator<Sequence> seqIter = tempDS.iterator();
      while (seqIter.hasNext()) {
        curSeq = seqIter.next();
        
        newSeq = curSeq.deepCopy();
        // A sequence name or ID already present from an earlier dataset makes addSequence throw,
        // which aborts the whole merge.
        outDS.addSequence(newSeq);
        
      } // seqIter
    } // datasets
    return outDS;
  }
  
  protected final UUID id;
  protected String name;
  public MetaData metadata = null;
  protected Taxonomy taxonomy;
  /**
   * Keyed by sequence name and kept in insertion order, which iteration, sorting and every text
   * export follow.
   */
  protected Map<String,Sequence> sequences = null;
  /**
   * Keyed by sequence ID and must hold exactly the same sequences as the name map.
   */
  protected Map<UUID,Sequence> seqs_uuid = null;
}
