/*
 * Turns a Dataset into training input for the HMM code, with one list of ObservationString per
 * sequence and one observation per event. Each observation is taken from the value of the event's
 * first item. The distinct values seen across all events are collected at the same time, and
 * everything is done in the constructor.
 */
package org.ellatec.hmm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;

public class HmmIn
{
    private ArrayList< ArrayList<ObservationString> > seqs = null; 
    private Set< String > values = null; 

    public HmmIn(Dataset ds)
    {
	setSeqs(new ArrayList< ArrayList<ObservationString> >() );
	// A TreeSet keeps the collected values unique and in sorted order.
	setValues(new TreeSet< String >() );

	ArrayList<ObservationString> temp = null;
	Iterator< Sequence > i = ds.iterator();
	
	while(i.hasNext())
	{
	    Sequence s = i.next();	    
	    temp = new ArrayList<ObservationString>();
	    Iterator< Event > j = s.iterator();
	    
	    while( j.hasNext())
	    {	
		Event e = j.next();
		// Only the first item of each event is used as the observation
		Item it = e.iterator().next();
		getValues().add(it.getValue());
		temp.add(new ObservationString(it.getValue()));
	    }
	    // A sequence with no events still adds an empty list here.
	    getSeqs().add(temp); 
	}
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getValues()
    {
        return values;
    }

    private void setValues(Set<String> values)
    {
        this.values = values;
    }

    public ArrayList< ArrayList<ObservationString> > getSeqs()
    {
        return seqs;
    }

    private void setSeqs( ArrayList< ArrayList<ObservationString> > seqs)
    {
        this.seqs = seqs;
    }

}
