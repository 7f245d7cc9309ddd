/*
 * Holds the outcome of one HMM run in public fields: the name, model and BIC, the values taken
 * from an HmmStats and an HmmDraw, and the per-integer average BIC and best-model maps.
 */
package org.ellatec.hmm;

import be.ac.ulg.montefiore.run.jahmm.Hmm;

import java.util.HashMap;
import java.util.List;

public class HmmResult
{
    public String       hmmName = null;
    public Hmm<ObservationString>  curr = null;
    public Double bic  = null;  
    public List<String> oSeq = null; 
    public double oSeqProb = 0; 
    public int[] oSeqSSeq = null; 
    public HashMap< Integer, Double> avgBIC = null; 
    public HashMap< Integer, Hmm<ObservationString> > bestHmms = null; 
    public HmmStats stats = null;  
    public String fname = null; 

    public HmmResult(String rhmmName,
		     Hmm<ObservationString>  rcurr,
		     Double rbic,
		     HmmStats rstats,
		     HashMap< Integer, Double > ravgBIC,
		     HashMap < Integer, Hmm<ObservationString> > rbestHmms,
		     HmmDraw      rdraw )
    {
	hmmName  = rhmmName;
	curr     = rcurr;
	bic      = rbic;
	// Both rstats and rdraw are dereferenced, so neither may be null.
	oSeq     = rstats.oSeq;
	oSeqProb = rstats.oSeqProb;
	oSeqSSeq = rstats.stateSeq;
	avgBIC   = ravgBIC;
	bestHmms = rbestHmms;
	// This stays null when the HmmDraw was built with a null name.
	fname    = rdraw.fname;
    }
}
