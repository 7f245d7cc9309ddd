package org.ellatec.app.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ResultMerge extends AbstractDataModule{
	
	// Option setup
	
	public static OptionsExt makeConfigOpts() {
		OptionsExt ret = new OptionsExt();
		
		String l;
		
		l = PARAMStrRSName;
		OptionBuilderExt.withLongOpt(l);
		OptionBuilderExt.withDescription("Result set NAME for output (merged) results (defaults to concatenation of result subset names if no name provided).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		ret.addOption(OptionBuilderExt.create());
		
		return ret;
	}
	
	// defaults, member variables, and Ctor:
	
	// PARAMETERS
	// output name for merged results set
	public static final String PARAMStrRSName = "merge.rs.out.name";
	
	// INPUT / OUTPUT
	protected ModuleInputPort inPortDS;
	protected ArrayList<ModuleInputPort> inPortsSubsets = new ArrayList<ModuleInputPort>();
	protected static int DEFMaxSubsets = 10;
	protected ModuleOutputPort outPort;
	
	// config/parameter-related values
	protected String paramStr = null;
	protected String rsName = null;

	public ResultMerge() {
		super();
		// (re)set input data object so that it is of the correct type 
		inPortDS = new ModuleInputPort(this, "Dataset", Dataset.class, true);
		inPorts.add(inPortDS);
		// The number of subset ports is fixed when the module is built. Changing DEFMaxSubsets
		// later does not affect existing instances.
		for(int i=1; i<=DEFMaxSubsets; i++) {
			String curName="Subset"+i;
			ModuleInputPort curPort =
					new ModuleInputPort(this, curName, SeqPatResults.class, false);
			inPortsSubsets.add(curPort);
			inPorts.add(curPort);
		}
		outPort = new ModuleOutputPort(this, "Out", SeqPatResults.class);
		outPorts.add(outPort);
	}
	
	// methods
	
	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}
    
	@Override
	public void setConfig(Configuration config) {
    	// Needs to be run everytime, fully changes local variables, meaning all fields are dirty.
    	//    NO IDEA if configuration is actually different or not.
    	this.config = config;
    	this.paramStr = "";
    	
    	// explicitly set output result set name (otherwise will default to concatenation of subset names)
    	
    	this.rsName = config.getString(PARAMStrRSName,null);
    	
		// A missing or blank name becomes null, which makes merge() build the default from the
		// subset names.
		if( ((rsName == null) || rsName.trim().isEmpty() ) )  { 
	    	// note user-provided name to output results set (or NULL for no input from user)
			rsName = null;
		}
    }
    
    public SeqPatResults merge(Dataset ds, 
							   List<SeqPatResults> subsets,
    						   Configuration config
    						   ) throws ELLATECException, IOException {
    	// A null config keeps the configuration set earlier.
    	if(config!=null) { setConfig(config); }
    	return merge(ds, subsets);
    }
    
    
    /**
     * Merge the given result subsets by simply combining them
     * and then recalculating all features on the given dataset.
     * 
     * @param ds
     * @param subsets
     * @return
     * @throws ELLATECException
     * @throws IOException
     */
    public SeqPatResults merge(	Dataset ds, 
    							List<SeqPatResults> subsets 
    							) throws ELLATECException, IOException {
    	
    	if (config == null) { 
    		throw new ELLATECException("ERROR in ResultMerge.merge():  No configuration set."); }
    	
    	Debug.println("Merging results and recalculating values for the given dataset \"" + ds.getName() 
    				+ "\" and " + subsets.size() + " result sets.", Debug.normalLevel);
    	
    	String sep = "-";
    	String name = "";
    	
    	// The default name joins the subsets' short names, leaving a trailing separator. For
    	// example, "A" and "B" give "A-B-", and no subsets give an empty name.
    	if( this.rsName == null ) {
	    	// default result set name
    		for(SeqPatResults curRS : subsets) {
	    		name += curRS.getShortName() + sep;
	    	}
    	} else {
    		name = rsName;
    	}
    	    	
    	// With an empty subset list, this placeholder is what gets recalculated and returned.
    	// Otherwise it is replaced by a copy of the first subset.
    	SeqPatResults outRS = new SeqPatResults(name, "", "");
    	
    	// combine results
    	boolean firstRS = true;
    	for(SeqPatResults curRS : subsets) {
    		if(firstRS==true) {
    			// avoid name+description setup stuff by copying first result set
    			outRS = curRS.deepCopy();
    			firstRS = false;
    		} else {
    			outRS.merge(curRS);
    		}
    	}
    	
    	// recalculate all results
    	outRS.recalcAllFeatures(ds);    	
		
		// The name is set after the copy because the deep copy carries the first subset's short
		// name.
		outRS.setShortName(name);
		
		return outRS;
    }
     
    @Override
    protected void resetState() {}
	
	// interface methods
	
	@Override
	protected Boolean runAlg() throws ELLATECException {

		// short-circuit at invalid status
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		
		// execute
		try {
			Dataset ds = (Dataset) inPortDS.getData();
			List<SeqPatResults> subsets = new ArrayList<SeqPatResults>();
			// Only ports holding data are merged, in port order from Subset1 to Subset10, so empty
			// ports may sit between filled ones.
			for(ModuleInputPort curPort : inPortsSubsets) {
				if(curPort!=null && curPort.hasData()) {
					SeqPatResults curSubset = (SeqPatResults) curPort.getData();
					subsets.add(curSubset);
				}
			}
			SeqPatResults outRS = this.merge(ds, subsets);
			
			//  set the out datum
			outPort.setData(outRS);
		} catch (IOException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to analyze data",Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to analyze data",Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		// finish if no errors
		// NOTE:  Can do a more thorough job of checking at this point
		if (!checkOutputs()) return false;

		return true;
	}
	
	@Override
	public ModuleInputPort getDefInPort() {
		// This module has several inputs and none is the default, so this returns null.
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
	
}
