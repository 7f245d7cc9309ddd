package org.ellatec.data;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.ellatec.datatools.models.MetaData;
import org.ellatec.seqmine.mdml.Taxonomy;
import org.ellatec.seqmine.spam.data.Customer;
import org.ellatec.seqmine.spam.data.Itemset;

public class Sequence implements Iterable<Event>, Serializable {
	
	public static final String METADATA_KEY_AVG_REL_SCORE = "Average Relevance Score";
		
	//Orders events by their timestamps
	protected enum EventComparator implements Comparator<Event> {
				
		TIMESTAMP_ASC {
			public int compare(Event ev1, Event ev2) {				
				// Throws a NullPointerException if either timestamp is null.
				return ev1.getTimestamp().compareTo(ev2.getTimestamp());
			}},;
		
		public abstract int compare(Event ev1, Event ev2);
	}
	
	protected MetaData metadata = null;
	
	protected ArrayList<Event> events = null;
	
	/** This map keeps track of the objects in events by a key so we can return them by ID later */
	protected HashMap<UUID, Event> eventsMap = null;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected String  name;
	protected final UUID  id;
	protected boolean sorted;	//set to true when events have been sorted by timestamp
	protected boolean hasNullTimestamp; //set to true after adding an Event with a null Timestamp
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public Sequence(String name) {
		this(name,null);
	}
		
	public Sequence(String name, UUID id) {		
		if (name == null)
			throw new NullPointerException("Sequence constructor - Name must not be null.");
		
		metadata = new MetaData();
		events = new ArrayList<Event>();
		eventsMap = new HashMap<UUID,Event>();
		this.name = name;
		// A null id gets a random UUID, and deepCopy and emptyCopy keep this id.
		if (id == null) {
			this.id = UUID.randomUUID();
		} else
			this.id = id;
		sorted = true;
		hasNullTimestamp = false;
	}
	
	
	
	/**
	 * Basic constructor.
	 * @param name The name of the new Sequence.
	 * @param seqStr A sequence string representing all events and items of the new Sequence.
	 * @param evSepRX A regular expression used to split sequence string into event strings.
	 * @param itemSepRX A regular expression used to split event strings into item strings.
	 * @param dateFormat A date format passed to each new Event. May be null.
	 * @param id The ID of the new Sequence. A random ID is generated if null.
	 */
	public Sequence(String name, String seqStr, 
			 		String evSepRX, String itemSepRX, String dateFormat,
			 		UUID id) {
		this(name, id);
		initFromStr(seqStr, evSepRX, itemSepRX, dateFormat);
	}
	
	public Sequence(org.ellatec.seqmine.spam.data.Sequence seq,
					String name, UUID id) {
		// A null or empty name falls back to the ID of the SPAM sequence. The other constructors
		// throw on a null name instead.
		if( (name == null) || (name.isEmpty()) )
			this.name = seq.getID();
		else
			this.name = name;
		
		metadata = new MetaData();
		events = new ArrayList<Event>();
		eventsMap = new HashMap<UUID,Event>();
		if (id == null) {
			this.id = UUID.randomUUID();
		} else
			this.id = id;
		sorted = true;
		hasNullTimestamp = false;
		
		//We need to make up dummy date stamps
		Date curTimestamp = new Date();
		// Made-up timestamps start 1 ms after now and rise by 1 ms per itemset, so that time order
		// matches itemset order.
		long curMs	= curTimestamp.getTime();
		
		ArrayList<Itemset> evSeq = seq.getSeq();
		for( Itemset is : evSeq ) {
			curMs++;
			curTimestamp.setTime(curMs);
			Event new_event = new Event(is,curTimestamp,null);
			addEvent(new_event);
		}
	}
	
	/**
	 * Creates a deep copy of another Sequence. I.e., the new Sequence has newly instantiated
	 * Events and Items but those have the same values (including IDs and timestamps).
	 * @param other
	 */
	protected Sequence(Sequence other) {
		
		metadata = other.metadata.clone();
		events = new ArrayList<Event>();
		eventsMap = new HashMap<UUID,Event>();
		name = other.name;
		id = other.id;
		hasNullTimestamp = other.hasNullTimestamp;
		
		for(Event event : other.events) {
			Event newEvent = event.deepCopy();
			addEvent(newEvent);
		}	
		sorted = other.sorted;
	}
	
	public Sequence deepCopy() {
		Sequence newSeq = new Sequence(this);
		
		return newSeq;
	}
	
	/**
	 * Creates a new Sequence for this one, with the same name and ID, but without events.
	 * E.g. Copies metadata.
	 */
	public Sequence emptyCopy() {
		//Keeps the same ID
		Sequence copy = new Sequence(name, id);
		
		// The copy keeps name, id and cloned metadata but has no events, is marked sorted and has
		// no null timestamps.
		copy.metadata = metadata.clone();
		
		return copy;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////
								
	/**
	 * Returns the number of events in this Sequence.
	 */
	public int size() {
		return events.size();
	}
	
	public void addEvent(Event event) {
		if (event != null) {
			events.add(event);
			eventsMap.put(event.getID(), event);
			// Any addition clears the sorted flag, even when events arrive in time order, so
			// sortEvents must run before getEvent(Date) or subSequence(Date, ...).
			sorted = false;
			if (event.getTimestamp() == null)
				hasNullTimestamp = true;
		}
	}
	
	public MetaData getMetadata() {
		return metadata;
	}

	public void setMetadata(MetaData metadata) {
		this.metadata = metadata;
	}	
	
	public void addEvent(String eventTime, String[] items) {
		Event event = new Event(eventTime);
		event.addItems(items);
		addEvent(event);
	}
	 
	public void addEvent(Date eventTime, String[] items) {
		Event event = new Event(eventTime);
		event.addItems(items);
		addEvent(event);
	}
	
	/**
	 * Returns the first Event with a timestamp equal or greater to timestamp. This Sequence must be
	 * sorted and must not contain null timestamps. If no such Event exists, then returns null
	 */
	public Event getEvent(Date timestamp) {
	
		if (timestamp == null)
			throw new NullPointerException("Sequence.getEvent(Date) - The given date is null.");
		
		// Both checks come first, because a null timestamp or an unsorted list would make the scan
		// below throw or give a wrong answer.
		validateNoNullTimestamps();
		validateSorted();
	
		// Linear scan. Because the events are sorted, the first event not before the timestamp is
		// the answer.
		for( Event event : events) {
			
			int compare = event.getTimestamp().compareTo(timestamp);
			
			if (compare >= 0)
				return event;
		}
	
		return null;
	}
	
	public Event getEvent(UUID id) {
		return eventsMap.get(id);	
	}
	
	public Event getEventByIndex(int index) {
		// An index out of range throws IndexOutOfBoundsException.
		return events.get(index);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the ID for this Sequence.
	 */
	public UUID getID() {
		return id;
	}
	
	public void initFromStr(String seqStr, String evSepRX, String itemSepRX, String dateFormat) {
		
		// String.split keeps a leading empty part but drops trailing ones, and an empty seqStr
		// gives a single empty event string.
		String[] events = seqStr.split(evSepRX);
		
		for(String evStr : events) {
			Event event = new Event(evStr, itemSepRX, dateFormat, null);
			addEvent(event);
		}
	}
	
	public void initFromStr(String seqStr) {
		initFromStr(seqStr, Dataset.DEFRegexEventSep, Dataset.DEFRegexItemSep, null);
	}
	
	@Override
	public Iterator<Event> iterator() {
		// The read-only wrapper makes iterator removal throw, so events and eventsMap cannot get
		// out of step.
		return Collections.unmodifiableList(events).iterator();
	}
	
	public void sortEvents() {
		// EventComparator dereferences timestamps, so null timestamps are rejected before sorting.
		validateNoNullTimestamps();
		
		Collections.sort(events, EventComparator.TIMESTAMP_ASC);
		sorted = true;
	}
	
	/**
	 * Finds a subsequence, using the timestamps to indicate begin and end events
	 * @param begin
	 * @param end
	 * @return Subsequence
	 */
	public Sequence subSequence(Date begin, Date end) {
		return subSequence(begin, true, end, true);
	}

	/**
	 * This method is for finding a subsequence, using the timestamps to indicate begin and end events, 
	 *  and includes booleans for inclusiveness. 
	 * @param begin
	 * @param beginInclusive
	 * @param end
	 * @param endInclusive
	 * @return
	 */
	public Sequence subSequence(Date begin, boolean beginInclusive, Date end, boolean endInclusive) {
		if ((begin == null) || (end == null))
			throw new NullPointerException("Sequence.subSequence - Cannot have a null Date.");
		
		validateNoNullTimestamps();
		validateSorted();
		
		Sequence subseq = new Sequence(name + "_subseq");
		subseq.metadata = metadata.clone();
		subseq.hasNullTimestamp = hasNullTimestamp;
		
		// The break below is valid only because validateSorted has passed. Once an event lies past
		// end, every later event does too.
		for( Event event : events) {
			
			int compareBegin = event.getTimestamp().compareTo(begin);
			int compareEnd = event.getTimestamp().compareTo(end);
			// If less than begin, continue to next event
			if( (compareBegin < 0) || (compareBegin == 0 && !beginInclusive))
				continue;
			// If less than end, add to sub sequence, else break because we've gone far enough
			if(compareEnd < 0 || (compareEnd == 0 && endInclusive))
				subseq.addEvent(event);
			else
				break;
		}
		
		//Due to taking from a sorted sequence, we should be good
		subseq.sorted = this.sorted;
		
		return subseq;
	}
	
	/**
	 * Find a subsequene from a range of events (inclusive)
	 * @param begin
	 * @param end
	 * @return
	 */
	public Sequence subSequence(Event begin, Event end) {
		
		// Returns null when either event is not in this Sequence. A null begin or end throws a
		// NullPointerException here.
		if(!eventsMap.containsKey(begin.getID()))
			return null;
		if(!eventsMap.containsKey(end.getID()))
			return null;
		
		Sequence subseq = new Sequence(name + "_subseq");
		subseq.metadata = metadata.clone();
		subseq.hasNullTimestamp = hasNullTimestamp;
		boolean _switch = false;
		// Events are matched by identity, not by ID. If end comes before begin, the loop breaks at
		// end before begin is reached, and the result is empty.
		for( Event event : events) {
			
			if( event == begin )
				_switch = true;
			
			if( _switch)
				subseq.addEvent(event);
			
			if(event == end)
				break;
		}
		
		//The subsequence keeps the sort state of this sequence
		subseq.sorted = this.sorted;
		
		return subseq;		
	}
	
	/**
	 * Find a subsequene from a range of index numbers (inclusive)
	 * @param begin
	 * @param end
	 * @return
	 */
	public Sequence subSequence(int begin, int end) {
		
		if(begin < 0)
			return null;
		// Indexes outside 0..size()-1 return null rather than throwing.
		if(end >= this.size())
			return null;
		
		Sequence subseq = new Sequence(name + "_subseq_" + begin + "_" + end);
		subseq.metadata = metadata.clone();
		subseq.hasNullTimestamp = hasNullTimestamp;
		// The subsequence holds the same Event objects as this one, not copies. For begin 2 and
		// end 4 it takes events 2, 3 and 4. A begin greater than end yields an empty subsequence.
		for( int i = begin; i <= end; i++)
			subseq.addEvent(this.getEventByIndex(i));
		
		//The subsequence keeps the sort state of this sequence
		subseq.sorted = this.sorted;
		
		return subseq;		
	}
	
	public void applyItemMarks(List<String> markKeys, List<String> itemVals, String markDelim) {
		
		for(Event curEv : events) {
			curEv.applyItemMarks(markKeys, itemVals, markDelim);
		}		
	}
	
	/**
	 * Returns a string representing this Sequence. The string uses the default delimiters:
	 * See the static Strings Dataset.DEFStrEventSep, Dataset.DEFStrItemSep, and Dataset.DEFStrColSep.
	 */
	@Override
	public String toString() {	
		return toStr(Dataset.DEFStrColSep, Dataset.DEFStrEventSep, Dataset.DEFStrItemSep, null, new ArrayList<String>(), null, null, null, null);
	}
	
	/**
	 * Returns a string representing this Sequence.
	 * @param colDelimiter A delimiter that separates sequence name and sequence string.
	 * @param eventDelimiter A delimiter that separates individual events.
	 * @param itemDelimiter A delimiter that separates items in each event (except timestamps).
	 * @param dateFormat A format for timestamps. If null then no time stamps will be included.
	 */
	public String toStr(String colDelimiter, String eventDelimiter, String itemDelimiter, DateFormat dateFormat,
					  List<String> seqMetadataKeys, String markDelimiter, String[] markKeys, String metadataDelimiter, String[] metadataKeys) {
		
		StringBuilder sb = new StringBuilder(name);
		sb.append(colDelimiter);
		
		Iterator<Event> iter = events.iterator();

		// The first event is written without a leading delimiter, so delimiters only go between
		// events.
		if( iter.hasNext() )
			sb.append(iter.next().toStr(itemDelimiter, dateFormat, markDelimiter, markKeys, metadataDelimiter, metadataKeys));
		
		while( iter.hasNext() ) {
			sb.append(eventDelimiter);
			sb.append(iter.next().toStr(itemDelimiter, dateFormat, markDelimiter, markKeys, metadataDelimiter, metadataKeys));
		}
		
		// A null key list writes all sequence metadata as one extra column. A non-null list writes
		// one column per key, so toString's empty list writes no metadata at all.
		if( seqMetadataKeys == null && !metadata.isEmpty() ) {
			sb.append(colDelimiter);
			sb.append(metadata.toStr(null, null, null, colDelimiter, null, false));
		} else if( seqMetadataKeys != null ) {
			for( String curKey : seqMetadataKeys ) {
				sb.append(colDelimiter).append(metadata.getToStr(curKey));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns a string representing this Sequence.
	 * @param eventDelimiter A delimiter that separates individual events.
	 * @param itemDelimiter A delimiter that separates items in each item (except timestamps).
	 * @param dateFormat A format for timestamps. If null then no time stamps will be included.
	 */
	public String toStrEventsOnly(String eventDelimiter, String itemDelimiter, DateFormat dateFormat,
					  String markDelimiter, String[] markKeys, String metadataDelimiter, String[] metadataKeys ) {
		
		StringBuilder sb = new StringBuilder();
		
		Iterator<Event> iter = events.iterator();

		if( iter.hasNext() )
			sb.append(iter.next().toStr(itemDelimiter, dateFormat, markDelimiter, markKeys, metadataDelimiter, metadataKeys));
		
		while( iter.hasNext() ) {
			sb.append(eventDelimiter);
			sb.append(iter.next().toStr(itemDelimiter, dateFormat, markDelimiter, markKeys, metadataDelimiter, metadataKeys));
		}
		
		return sb.toString();
	}
	
	/**
	 * This method returns a CSV String containing all of the events, one line per event,
	 * each line starting with the name of this Sequence.
	 * @param colDelimiter A delimiter that separates the columns of each line.
	 * @param verbose Passed on to each Event when it is written.
	 */
	public String toStrEventCSV(String colDelimiter, boolean verbose) {
		
		Iterator<Event> iter = events.iterator();
		StringBuilder sb = new StringBuilder();
		// An empty Sequence gives an empty string. Lines are joined with the platform line
		// separator, with none after the last.
		if( iter.hasNext() ) {
			sb.append(name);
			sb.append(colDelimiter);
			sb.append(iter.next().toStrEvent(colDelimiter, verbose));
		}
		while( iter.hasNext() ) {
			// Each line repeats the sequence name as its first column.
			sb.append( System.getProperty( "line.separator" ) );
			sb.append(name);
			sb.append(colDelimiter);
			sb.append(iter.next().toStrEvent(colDelimiter, verbose));
		}
			
		
		return sb.toString();
	}
	
	/**
	 * Make a SPAM Customer from the Sequence.
	 * The customer ID is taken from the digits in the name, or chosen at random if there are none.
	 * Transaction numbers will start at 1.
	 * Note: Times will be lost!
	 */
	public Customer toSPAMCustomer() {

		String seqName = getName();
		// Keeps only the digits of the name, so "seq42a7" gives "427". Too many digits overflow
		// int and make parseInt throw, which falls back to a random ID below.
		String seqNumStr = seqName.replaceAll("\\D","");
		Integer seqNum = null;
		try {
			if( !seqNumStr.equals("") )
				seqNum = Integer.parseInt(seqNumStr);
		} catch(NumberFormatException e) {
			seqNum = null;
		}
		
		if( seqNum == null ) {
			Random randNumGen = new Random();
			// A random ID lies between 1000000000 and 1999999999, which still fits in an int.
			seqNum = 1000000000 + randNumGen.nextInt(1000000000);
		}
		
		int custID = seqNum.intValue();
		
		Customer curCust = new Customer(custID);
		
		int transID = 1;
		// Transaction IDs follow list order, one per event starting at 1, and an event with no
		// items still uses up an ID.
		for( Event curEv : this ) {
			for( Item curItem : curEv ) {
				curCust.purchase(curItem.getValue(), transID);
			}
			transID++;
		}
		
		return curCust;
	}

	/**
	 * Make a SPAM Sequence from the Sequence.
	 */
	public org.ellatec.seqmine.spam.data.Sequence toSPAMSeq() {
		return toSPAMCustomer().getSeq();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void validateNoNullTimestamps() {
		if (hasNullTimestamp)
			throw new NullPointerException("This Sequence has an Event with a null Timestamp.");
	}
	
	private void validateSorted() {
		if (sorted == false)
			throw new IllegalStateException("The events in this Sequence have not been sorted by date.");
	}
	
	
	/**
	 * This method configures the DataToRegex that converts the sequence to a regex pattern.
	 * 
	 * @param eventSep
	 * 		  The event separator.
	 * @param itemSep
	 * 		  The item separator.
	 * @param minGap
	 * @param maxGap
	 * @param tax
	 * 		  The taxonomy object.
	 * @param dimensionSeparator
	 * @param levelSeparator
	 */
	public String toRegexPattern(char eventSep,
							     char itemSep,
									int minGap,
									int maxGap,
									Taxonomy tax,
									String dimensionSeparator,
									String levelSeparator) {
		DataToRegex convert = new DataToRegex(String.valueOf(eventSep), String.valueOf(itemSep), tax, dimensionSeparator, levelSeparator);
		return convert.toRegexPattern(this, minGap, maxGap);
	}
	
	/**
	 *  This method builds a regex matcher string from the events of this sequence.
	 *
	 * 	@param eventSeparator
	 * 		  The event separator.
	 * 	@param itemSeparator
	 * 		  The item separator.
	 * 	@param tax
	 * 		  The taxonomy object.
	 * 	@param dimensionSeparator
	 * 		  The dimension seperator in a dimensional item.
	 * 	@param levelSeparator
	 */
	public String toRegexMatcher(String eventSeparator,
						        	String itemSeparator,
									Taxonomy tax,
									String dimensionSeparator,
									String levelSeparator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(Event event : events) {
			if(first)
				first = false;
			else
				sb.append(eventSeparator);
			String itemStr = event.toRegexMatcher(itemSeparator, tax, dimensionSeparator, levelSeparator);
			sb.append(itemStr);
		}
		return sb.toString();
	}
	
	public int getNumEvents(){
		return this.events.size();
	}
}
