/*
 * Runs Baum-Welch training on a given model for a set number of iterations and stores the learned
 * model for getLearnedHmm. Any exception is caught and logged at quietLevel with a stack trace, so
 * a failed run leaves the learned model null.
 */
package org.ellatec.hmm;

import be.ac.ulg.montefiore.run.jahmm.Hmm;
import be.ac.ulg.montefiore.run.jahmm.learn.BaumWelchLearner;

import java.util.ArrayList;

import org.ellatec.datatools.utils.Debug;

public class HmmLearn
{
    private Hmm<ObservationString> lcurr = null; 

    public HmmLearn(Hmm<ObservationString> curr, 
		    int nbIter,
		    ArrayList< ArrayList<ObservationString> > os)
    {
	try{
	    BaumWelchLearner bw = new BaumWelchLearner();
	    bw.setNbIterations(nbIter);

	    // Sequences shorter than two observations are left out of learning
	    ArrayList< ArrayList<ObservationString> > oSeqf =
			new ArrayList< ArrayList<ObservationString> >();
	    for(ArrayList<ObservationString> tmp: os)
	    {
		// A sequence needs at least two observations to be kept, so 0- and 1-element lists are
		// dropped.
		if(tmp.size()>=2)
		{  oSeqf.add(tmp);}
	    } 
	    setLearnedHmm(bw.learn(curr,oSeqf));
	}
	catch(Exception e){
            Debug.println("WARNING HmmLearn class threw an Exception while "
            	+ "attempting to analyze data", Debug.quietLevel); 
            e.printStackTrace();
	}	
    }   

    /**
     * Returns null when learning threw.
     */
    public Hmm<ObservationString> getLearnedHmm()
    {
        return lcurr;
    }

    private void setLearnedHmm(Hmm<ObservationString> curr)
    {
        this.lcurr = curr;
    }



}
