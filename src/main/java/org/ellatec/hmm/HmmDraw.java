package org.ellatec.hmm;

import be.ac.ulg.montefiore.run.jahmm.Hmm;
import be.ac.ulg.montefiore.run.jahmm.draw.GenericHmmDrawerDot;


import org.ellatec.datatools.utils.Debug;

public class HmmDraw
{
    protected  String fname = null; 

    
    public HmmDraw( Hmm<ObservationString> curr, String name)
    {
	// Without a name nothing is drawn and fname stays null.
	if (name == null) return;
	// Set before drawing, so fname names the PNG even when writing or rendering fails.
	fname = name.concat(".png");
        try{
	    (new GenericHmmDrawerDot()).write(curr, name.concat(".dot") );
	    // Renders the dot file to PNG by running dot directly
	    String[] command = { "dot", "-Tpng", name + ".dot", "-o", name + ".png" };
	    // "dot" is looked up on the executable search path.
	    Runtime runtime=Runtime.getRuntime();
	    Process proc=runtime.exec(command);
	    // Blocks until dot exits, so rendering is finished when the constructor returns.
	    proc.waitFor();
	    proc.destroy();
	}
	catch(Exception e){
            Debug.println("WARNING HmmDrawing class threw an Exception while "
            	+ "attempting to analyze data", Debug.quietLevel); 
            e.printStackTrace();
	}	
    }

}
