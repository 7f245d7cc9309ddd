/*
 * Records one occurrence of a sequential pattern inside a sequence: the matched events, their
 * positions, the whole span they cover and the gaps between them. An instance is either built in
 * one step from a list of event indices, or grown step by step. In that case addPatEv appends
 * pattern events and addGapEv appends the events between them, with inGap telling addGapEv whether
 * to extend the last gap. calcDefMD turns the instance into a flat metadata row whose keys are
 * assembled from the constants below, such as "Event2.PtrnItem1.Value".
 */
package org.ellatec.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class SeqPatInstance
{
	/**
	 * Key parts are joined with METADATA_KEY_PART_SEP, giving keys such as "Gap1.Length", or
	 * "Event1.MD." followed by an event metadata key.
	 */
	public static final String METADATA_KEY_PART_SEP = ".";
	public static final String METADATA_KEY_LEN = "Length";
	public static final String METADATA_KEY_LOC_PCT = "LocationPercent";
	public static final String METADATA_KEY_LOC_INDEX = "LocationEvIndex";
	public static final String METADATA_KEY_TIME = "Time(ms)";
	public static final String METADATA_KEY_PTRN = "Pattern";
	public static final String METADATA_KEY_SEQ_NAME = "Seq Name";
	public static final String METADATA_KEY_SEQ_ID = "Seq ID";
	public static final String METADATA_KEY_SEQ_LEN = "Seq Length";
	public static final String METADATA_KEY_BASE_GAP = "Gap";
	public static final String METADATA_KEY_BASE_SEQ = "Seq";
	public static final String METADATA_KEY_BASE_EV = "Event";
	public static final String METADATA_KEY_SUFFIX_EV_IND = "IndexInSeq";
	public static final String METADATA_KEY_SUFFIX_GAP_LEN = "Length";
	public static final String METADATA_KEY_SUFFIX_GAP_SEQ = "Sequence";
	public static final String METADATA_KEY_SUFFIX_EV_PTRN_ITEM = "PtrnItem";
	public static final String METADATA_KEY_SUFFIX_EV_PTRN_ITEM_MD = "MD";
	public static final String METADATA_KEY_SUFFIX_EV_PTRN_ITEM_VALUE = "Value";
	public static final String METADATA_KEY_SUFFIX_EV_ITEMS_PTRN = "PtrnItems";
	public static final String METADATA_KEY_SUFFIX_EV_ITEMS_OTHER = "Items_Other";
	public static final String METADATA_KEY_SUFFIX_EV_MD = "MD";
	
	/**
	 * After the index-based constructor, pat and seq are non-null: missing ones are replaced by
	 * placeholders named "[None]".
	 */
	protected SeqPattern pat = null;
	protected Sequence seq = null;
	/**
	 * match spans seq from the first to the last matched event, gap events included. events holds
	 * only the pattern-matching events, parallel to evIndices.
	 */
	protected Sequence match = null;
	protected ArrayList<Integer> evIndices = null;
	protected ArrayList<Event> events = null;
	/**
	 * Gap sequences between consecutive matched events; inGap is true while the last event added
	 * was a gap event.
	 */
	protected ArrayList<Sequence> gaps = null;
	protected boolean inGap = false;
	
	public SeqPatInstance(SeqPattern pattern, Sequence sequence) { this(pattern, sequence, null); }
	
	public SeqPatInstance(SeqPattern pattern, Sequence sequence, ArrayList<Integer> eventIndices)
	{
		this.inGap = false;
		
		pat = pattern;
		if (pat == null) { pat = new SeqPattern(new Sequence("[None]"), 0, 0); }
		seq = sequence;
		if (seq == null) { seq = new Sequence("[None]"); }
		evIndices = eventIndices;
		if (evIndices == null) { evIndices = new ArrayList<Integer>(); }
		match = null;
		// With no indices, match becomes an empty sequence.
		if (evIndices.size() > 0)
		{
			int start = evIndices.get(0);
			int end = evIndices.get(evIndices.size() - 1);
			match = seq.subSequence(start, end);
		}
		if (match == null) { match = new Sequence(""); }
		events = new ArrayList<Event>();
		for (Integer curIndex : evIndices)
		{
			Event curEv = seq.getEventByIndex(curIndex);
			events.add(curEv);
		}
		gaps = new ArrayList<Sequence>();
		
		// Example: indices [2,5,6] give gapSize 2 for 2→5, covering positions 3 to 4, and gapSize
		// 0 for 5→6, which adds an empty gap. A non-empty index list thus yields one gap fewer
		// than it has indices.
		int gapInd = -1;
		int lastEvInd = -1;
		int curEvInd = -1;
		for (int i = 0; i < evIndices.size(); i++)
		{
			gapInd = i - 1;
			lastEvInd = curEvInd;
			curEvInd = evIndices.get(i);
			// The first index has no preceding event, so no gap is recorded for it.
			if (gapInd >= 0)
			{
				int gapSize = curEvInd - lastEvInd - 1;
				Sequence gap = null;
				// Create a gap even if its size is zero (an empty sequence in that case)
				if (gapSize >= 1) { gap = seq.subSequence(lastEvInd + 1, curEvInd - 1); }
				if (gap == null) { gap = new Sequence(""); }
				gaps.add(gap);
			}
		}
	}
	
	/**
	 * Events, indices, gaps and match are deep copied, while pat and seq are shared with other.
	 */
	public SeqPatInstance(SeqPatInstance other)
	{
		this.events = new ArrayList<Event>();
		for (Event curEv : other.events)
		{
			this.events.add(curEv.deepCopy());
		}
		this.evIndices = new ArrayList<Integer>();
		for (Integer curInd : other.evIndices)
		{
			this.evIndices.add(new Integer(curInd.intValue()));
		}
		this.gaps = new ArrayList<Sequence>();
		for (Sequence curSeq : other.gaps)
		{
			this.gaps.add(curSeq.deepCopy());
		}
		this.match = other.match.deepCopy();
		this.pat = other.pat;
		this.seq = other.seq;
		this.inGap = other.inGap;
	}
	
	public SeqPatInstance deepCopy() { return (new SeqPatInstance(this)); }
	
	/**
	 * Accepts only an index strictly greater than the last one; otherwise it returns false and
	 * changes nothing (after index 4, both 4 and 3 are rejected). Unlike the constructor,
	 * consecutive pattern events add no empty gap.
	 */
	public boolean addPatEv(Event ev, int index)
	{
		if ((evIndices.isEmpty()) || (evIndices.get(evIndices.size() - 1) < index))
		{
			// Closes any open gap, so the next gap event starts a new one.
			inGap = false;
			evIndices.add(new Integer(index));
			events.add(ev);
			match.addEvent(ev);
			return true;
		}
		else { return false; }
	}
	
	/**
	 * Gap events go into match but not into events or evIndices; consecutive calls accumulate in
	 * one gap sequence.
	 */
	public void addGapEv(Event ev)
	{
		match.addEvent(ev);
		if (inGap)
		{
			Sequence curGap = gaps.get(gaps.size() - 1);
			curGap.addEvent(ev);
		}
		else
		{
			Sequence curGap = new Sequence("Pattern Gap");
			curGap.addEvent(ev);
			gaps.add(curGap);
		}
		inGap = true;
	}
	
	public SeqPattern getPattern() { return (pat); }
	
	/**
	 * index is a position among the matched events, not a position in the sequence.
	 */
	public Event getMatchEventByIndex(int index) { return events.get(index); }
	
	/**
	 * initMD is cloned, not changed. A ELLATECException stops filling, and the keys written before
	 * it stay in the returned metadata.
	 */
	public MetaData calcDefMD(MetaData initMD, boolean inclSeqMD, boolean inclEvMD, boolean inclItemMD, boolean inclObjMD, List<String> seqMDKeys, List<String> evMDKeys, List<String> itemMDKeys)
	{
		MetaData md = null;
		// Copy the pre-provided metadata, if any was provided, or create a new set of metadata
		if (initMD == null) { md = new MetaData(); }
		else { md = initMD.clone(); }
		
		try
		{
			// Length counts the sequence positions spanned, gaps included, so indices 3 and 7 give
			// 5. LocationPercent divides the start by the last position: start 3 in an 11-event
			// sequence gives 3/10 = 0.3. A sequence of one event reports 0.
			int start = 0;
			int end = 0;
			if ((evIndices.size() > 0) && (events.size() > 0))
			{
				start = evIndices.get(0);
				end = evIndices.get(evIndices.size() - 1);
				Double locPercent = 0.0;
				if (seq.size() > 1) { locPercent = (new Double(start)) / (new Double(seq.size() - 1)); }
				md.put(METADATA_KEY_LEN, end - start + 1);
				md.put(METADATA_KEY_LOC_PCT, locPercent);
				md.put(METADATA_KEY_LOC_INDEX, start);
				Event startEv = events.get(0);
				Event endEv = events.get(events.size() - 1);
				Date startTime = startEv.getTimestamp();
				Date endTime = endEv.getTimestamp();
				if ((startTime != null) && (endTime != null))
				{
					// Milliseconds from the first to the last matched event's timestamp; this is
					// skipped if either timestamp is missing.
					Long time = endTime.getTime() - startTime.getTime();
					// Durations outside the int range are stored as infinities
					if (time < Integer.MIN_VALUE) { md.put(METADATA_KEY_TIME, Double.NEGATIVE_INFINITY); }
					else if (time > Integer.MAX_VALUE) { md.put(METADATA_KEY_TIME, Double.POSITIVE_INFINITY); }
					else { md.put(METADATA_KEY_TIME, time.intValue()); }
				}
			}
			// Pattern events are joined with " -> " and their items with the default item
			// separator.
			md.put(METADATA_KEY_PTRN, pat.getPatternSequence().toStrEventsOnly(" -> ", Dataset.DEFStrItemSep, null, null, null, null, null));

			// Gaps metadata
			int gapInd = 1;
			// Gaps are numbered from 1, so the keys read "Gap1.Length" and "Gap1.Sequence"; a
			// zero-size gap still records a length of 0.
			for (Sequence curGap : gaps)
			{
				String mdKeyBase = METADATA_KEY_BASE_GAP + String.valueOf(gapInd);
				md.put(mdKeyBase + METADATA_KEY_PART_SEP + METADATA_KEY_SUFFIX_GAP_LEN, curGap.size());
				md.put(mdKeyBase + METADATA_KEY_PART_SEP + METADATA_KEY_SUFFIX_GAP_SEQ, curGap.toStrEventsOnly(Dataset.DEFStrEventSep, Dataset.DEFStrItemSep, null, null, null, null, null));
				gapInd++;
			}
			
			// Pattern instance sequence metadata
			md.put(METADATA_KEY_SEQ_NAME, seq.getName());
			md.put(METADATA_KEY_SEQ_ID, seq.getID());
			md.put(METADATA_KEY_SEQ_LEN, seq.size());
			if (inclSeqMD)
			{
				// The ignore flag passed to merge is !inclObjMD, but false whenever a key list
				// filters the metadata.
				boolean seqIgnoreObjMD = !inclObjMD;
				MetaData seqMD = seq.metadata;
				if (seqMDKeys != null)
				{
					// Filter the metadata using the subset of keys provided (by retaining only metadata items with keys in the provided list)
					seqMD = MetaData.filterMDRetain(seq.metadata, seqMDKeys);
					seqIgnoreObjMD = false;
				}
				// Sequence metadata is merged under the prefix "Seq.".
				md.merge(seqMD, "Seq" + METADATA_KEY_PART_SEP, false, seqIgnoreObjMD);
			}
			
			// Pattern instance sequence event(s) metadata
			Sequence ptrn = pat.getPatternSequence();
			// Event n of the instance is compared with event n of the pattern, and keys are
			// numbered from 1, as in "Event1.IndexInSeq".
			int evInd = 1;
			for (Event curEv : events)
			{
				String mdKeyBase = METADATA_KEY_BASE_EV + String.valueOf(evInd);
				// Add metadata about the index of this event within the larger sequence
				md.put(mdKeyBase + METADATA_KEY_PART_SEP + METADATA_KEY_SUFFIX_EV_IND, evIndices.get(evInd - 1));
				Event ptrnEv = ptrn.getEventByIndex(evInd - 1);
				List<String> evItems = curEv.getItemValues();
				
				// Pattern event items metadata
				List<String> ptrnItems = new ArrayList<String>();
				List<Item> ptrnItemsObj = ptrnEv.getItems();
				String ptrnEvStr = "";
				int itemInd = 1;
				for (Item curPtrnItem : ptrnItemsObj)
				{
					String curItemStr = curPtrnItem.getValue();
					ptrnItems.add(curItemStr);

					// Find the item among the sequence event's items, so that item metadata can be included
					List<Item> curEvItems = curEv.getItemsByVal(curItemStr);
					// A pattern item missing from the matched event throws, which stops filling
					// all remaining keys. When the item appears more than once, the first match's
					// metadata is used.
					if ((curEvItems == null) || (curEvItems.size() == 0)) { throw new ELLATECException("ERROR in SeqPatInstance.calcDefMD():  An item (" + curItemStr + ") in the pattern was not contained in the matching event (" + curEv.toString() + ")."); }
					if (curEvItems.size() > 1) { Debug.println("WARNING in SeqPatInstance.calcDefMD():  An item (" + curItemStr + ") in the pattern was contained multiple times in the matching event (" + curEv.toString() + ").", Debug.quietLevel); }
					Item curEvItem = curEvItems.get(0);

					// Add to the string of pattern item information
					if (ptrnEvStr.isEmpty()) { ptrnEvStr += curItemStr; } else { ptrnEvStr += Dataset.DEFStrItemSep; ptrnEvStr += curItemStr; }
					
					String itemKeyPrefix = mdKeyBase + METADATA_KEY_PART_SEP + METADATA_KEY_SUFFIX_EV_PTRN_ITEM + String.valueOf(itemInd) + METADATA_KEY_PART_SEP;
					md.put(itemKeyPrefix + METADATA_KEY_SUFFIX_EV_PTRN_ITEM_VALUE, curItemStr);
					
					// Check if the item is (as it should be by definition) contained in the original sequence at this location
					boolean isMatch = evItems.contains(curItemStr);
					if (!isMatch) { throw new ELLATECException("ERROR in SeqPatInstance.calcDefMD():  An item (" + curItemStr + ") in the pattern was not contained in the matching event (" + curEv.toString() + ")."); }
					
					// If including item metadata
					if (inclItemMD)
					{
						boolean itemIgnoreObjMD = !inclObjMD;
						// Item metadata goes under a prefix such as "Event1.PtrnItem2.MD.", with
						// the same filter rule as the sequence metadata.
						String itemMDKeyPrefix = itemKeyPrefix + METADATA_KEY_SUFFIX_EV_PTRN_ITEM_MD + METADATA_KEY_PART_SEP;
						MetaData itemMD = curEvItem.metadata;
						if (itemMDKeys != null)
						{
							// Filter the metadata using the subset of keys provided (by retaining only metadata items with keys in the provided list)
							itemMD = MetaData.filterMDRetain(curEvItem.metadata, itemMDKeys);
							itemIgnoreObjMD = false;
						}
						

						md.merge(itemMD, itemMDKeyPrefix, false, itemIgnoreObjMD);
					}
					itemInd++;
				}
				md.put(mdKeyBase + METADATA_KEY_PART_SEP + METADATA_KEY_SUFFIX_EV_ITEMS_PTRN, ptrnEvStr);
				
				// Any other items in the matched event
				List<String> otherItems = new ArrayList<String>(curEv.getItemValues()); // Necessary to create a new array list
				// removeAll drops every occurrence of each pattern value, so an event with items
				// a,b,b and pattern item b yields Items_Other "a".
				otherItems.removeAll(ptrnItems);
				String otherEvStr = "";
				for (String curItem : otherItems)
				{
					if (otherEvStr.isEmpty()) { otherEvStr += curItem; } else { otherEvStr += Dataset.DEFStrItemSep; otherEvStr += curItem; }
				}
				md.put(mdKeyBase + METADATA_KEY_PART_SEP + METADATA_KEY_SUFFIX_EV_ITEMS_OTHER, otherEvStr);
				
				// If including event metadata
				if (inclEvMD)
				{
					boolean evIgnoreObjMD = !inclObjMD;
					MetaData evMD = curEv.metadata;
					if (evMDKeys != null)
					{
						// Filter the metadata using the subset of keys provided (by retaining only metadata items with keys in the provided list)
						evMD = MetaData.filterMDRetain(curEv.metadata, evMDKeys);
						evIgnoreObjMD = false;
					}
					// Event metadata goes under "EventN.MD.", again with a key list overriding
					// inclObjMD.
					md.merge(evMD, mdKeyBase + METADATA_KEY_PART_SEP + METADATA_KEY_SUFFIX_EV_MD + METADATA_KEY_PART_SEP, false, evIgnoreObjMD);
				}
				evInd++;
			}
		}
		catch (ELLATECException e)
		{
			// The error is only logged, and md is still returned to the caller.
			Debug.println(e.getMessage(), Debug.quietLevel);
			e.printStackTrace();
		}
		
		return md;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		String startEvInd = "[None]";
		String endEvInd = "[None]";
		// An instance with no indices prints "[None]" for both ends.
		if (!evIndices.isEmpty())
		{
			startEvInd = "" + evIndices.get(0);
			endEvInd = "" + evIndices.get(evIndices.size() - 1);
		}
		sb.append("Instance of Pattern = " + pat);
		sb.append("  in Sequence " + seq.getName());
		sb.append("  matching Event Indices " + startEvInd + " to " + endEvInd);
		sb.append("  with matching Subsequence = " + match.toStrEventsOnly(Dataset.DEFStrEventSep, Dataset.DEFStrItemSep, null, null, null, null, null));
		
		return sb.toString();
	}
}
