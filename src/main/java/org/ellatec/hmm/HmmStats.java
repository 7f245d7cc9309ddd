/*
 * For a given model and list of observation strings, computes the most likely state sequence and
 * the probability of the sequence. A null list leaves all three fields unset, and exceptions are
 * logged rather than thrown.
 */
package org.ellatec.hmm;

import be.ac.ulg.montefiore.run.jahmm.Hmm;

import java.util.ArrayList;
import java.util.List;

import org.ellatec.datatools.utils.Debug;

public class HmmStats 
{
    protected List <String> oSeq;
    protected int[]  stateSeq;
    protected double oSeqProb;

    public HmmStats( Hmm<ObservationString> curr, List<String> oSequence)
    {
        try{
            if(oSequence != null)
            {
		this.oSeq = oSequence;  
		// This local list shadows the field of the same name and holds the wrapped observations.
		ArrayList<ObservationString> oSeq = new ArrayList<ObservationString>();
		for(String str: oSequence)
	    	{  oSeq.add(new ObservationString(str));}
		    stateSeq = curr.mostLikelyStateSequence(oSeq);
		oSeqProb = curr.probability(oSeq);
	    }
	}
	catch(Exception e){
            Debug.println("WARNING HmmStats class threw an Exception while attempting to analyze data", Debug.quietLevel); 
            e.printStackTrace();
	}
	
    }
}
