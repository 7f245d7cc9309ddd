/*
 * A pipeline module that takes a pattern result set plus a left and a right dataset, wraps the
 * patterns in a SigSeqResults built with the left dataset's taxonomy, adds metadata when the
 * patterns are DSMPatResults, writes the result to a file and publishes it on its output port.
 * setConfig must run before transformData, which reads the filename and gap bounds stored in
 * fields and also reads dsm.minsupport from the same configuration. runAlg pulls the three inputs,
 * calls transformData and turns IOException and ELLATECException into a false return.
 */
package org.ellatec.app.module;

import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.DSMPatResults;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.common.SpecialVal;
import org.ellatec.seqmine.mdml.DSMMetaCalc;
import org.ellatec.seqmine.mdml.SigSeqResults;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

public class OutSignificantSequences extends AbstractDataModule {
	
	/**
	 * Ports are created and registered in the constructor; runAlg reads the three inputs and
	 * writes the single output.
	 */
	protected ModuleInputPort inPortLeftDataset;
	protected ModuleInputPort inPortRightDataset;
	protected ModuleInputPort inPortPatterns;
	protected ModuleOutputPort outPort;
	
	/**
	 * These keys link the option definitions in makeConfigOpts to the lookups in setConfig, so a
	 * rename must change both places.
	 */
	public static final String PARAMStrOutFileStr = "outSignificantSequences.filename";
	public static final String PARAMStrMinGap     = "outSignificantSequences.mingap";
	public static final String PARAMStrMaxGap     = "outSignificantSequences.maxgap";
	
	/**
	 * Stays null until setConfig runs and is passed unchanged to SigSeqResults.toFile.
	 */
	protected String outFileStr = null;
	protected int minGap;
	protected int maxGap;
	
	/**
	 * Rebuilt from scratch by each setConfig call and records only the two gap settings, not the
	 * filename.
	 */
	protected String paramStr = "";
	
	/**
	 * Static so the option set can be built without an instance; getConfigOpts builds a fresh copy
	 * on each call. Each run of static builder calls ends with create(), so the settings made
	 * before it belong to that one option.
	 */
	public static OptionsExt makeConfigOpts(){
		OptionsExt opts = new OptionsExt();
		
		// Create Output FileName Parameter
		OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
		OptionBuilderExt.withDescription("The name of the file to which to write sequence hierarchy data.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("output_significant_sequences.csv");
		opts.addOption(OptionBuilderExt.create());
		
		// Create MinGap Parameter
		OptionBuilderExt.withLongOpt(PARAMStrMinGap);
		OptionBuilderExt.withDescription("Minimum gap between events in pattern (VALUE=[0,maxgap]).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		//Constraint: MinGap must be >= 0
		Constraint<String> conMinGap = new OrConstraint<String>(
				new GreaterThanStrNumConstraint(0),
				new EqualsStrNumConstraint(0));
		// The OR of "greater than 0" and "equals 0" gives ">= 0": "0" passes through the equality
		// check, while "-1" fails both checks.
		OptionBuilderExt.withConstraint(conMinGap);
		opts.addOption(OptionBuilderExt.create());
		
		// Create MaxGap Parameter
		OptionBuilderExt.withLongOpt(PARAMStrMaxGap);
		OptionBuilderExt.withDescription(
				"Maximum gap between events in pattern (VALUE=[mingap,infinity], "+
				"NOTE: Use "+SpecialVal.infGapVal+" for infinity / no max).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("0");
		//Constraint: MaxGap must be the infinite gap value or >= 0
		Constraint<String> conMaxGap = new OrConstraint<String>(
				new EqualsStrNumConstraint(SpecialVal.infGapVal),
				new OrConstraint<String>(
						new GreaterThanStrNumConstraint(0),
						new EqualsStrNumConstraint(0)));
		// The special infinite-gap value is accepted even though it may fail the ">= 0" branch;
		// any other value must be 0 or more.
		OptionBuilderExt.withConstraint(conMaxGap);
		opts.addOption(OptionBuilderExt.create());
		
		return opts;
	}
	
	/**
	 * Inputs are added in the order Left, Right, Patterns, and there is one output, Out, carrying
	 * SigSeqResults.
	 */
	public OutSignificantSequences(){
		super();
		
		// Create Input/Output Ports
		inPortLeftDataset = new ModuleInputPort(this, "Left", Dataset.class);
		inPortRightDataset = new ModuleInputPort(this, "Right", Dataset.class);
		inPortPatterns = new ModuleInputPort(this, "Patterns", SeqPatResults.class);
		inPorts.add(inPortLeftDataset);
		inPorts.add(inPortRightDataset);
		inPorts.add(inPortPatterns);
		outPort = new ModuleOutputPort(this, "Out", SigSeqResults.class); 
		outPorts.add(outPort);		
	}
	
	/**
	 * Configuration Opts for this module
	 */
	@Override
	public OptionsExt getConfigOpts(){
		return makeConfigOpts();
	}
	
	/**
	 * Set the Config for the module
	 * @param c Configuration with at least the parameters established above
	 */
	@Override
	public void setConfig(Configuration c){
		// The config is stored before any parameter is read; transformData's null check depends on
		// this field.
		this.config = c;
		
		// Get Params ---------------------------
		this.paramStr = "Significant Sequence Parameters:  ";
		
		// A missing filename key gives null here rather than an error.
		outFileStr = config.getString(PARAMStrOutFileStr, null);
		
		// getInt has no default here, so a missing key or a non-integer value makes the Commons
		// Configuration call throw.
		minGap = config.getInt(PARAMStrMinGap);
		// With minGap 1 and maxGap 5 the text becomes "Significant Sequence Parameters:  ;  MinGap
		// = 1;  MaxGap = 5".
		paramStr += ";  MinGap = " + minGap;
		maxGap = config.getInt(PARAMStrMaxGap);
		paramStr += ";  MaxGap = " + maxGap;
	}
	
	public SigSeqResults transformData(SeqPatResults patterns, Dataset dsLeft, Dataset dsRight)
			throws ELLATECException, IOException{
		// Guards against a call before setConfig, because the gaps and the filename would not be
		// set yet.
		if(config==null)
			throw new ELLATECException("ERROR in OutSignificantSequences.transformData()"+
					":  No configuration set.");
		
		Debug.println("OutSignificantSequences - Starting transformation", Debug.quietLevel);
		// Only the left dataset's taxonomy is used, both here and for the metadata calculator.
		SigSeqResults sigSeqRes = new SigSeqResults(patterns, dsLeft.getTaxonomy());
		
		// Add Metadata to the Patterns -----------------------------------------------------
		Debug.println("OutSignificantSequences - Calculating MetaData", Debug.quietLevel);
		if(patterns instanceof DSMPatResults){
			// This key belongs to another module's configuration. The null default turns a missing
			// key into the explicit exception below rather than a lookup error.
			Double minSup = config.getDouble("dsm.minsupport",null);
			if(minSup==null){
				throw new ELLATECException("OutSignificantSequences.transformData()"+
						": Cannot get min support parameter (from  dsm.minsupport)");
			}
			// Both datasets and the configured gap bounds feed the calculator, which fills
			// metadata into sigSeqRes in place.
			DSMMetaCalc msc = new DSMMetaCalc(dsLeft,dsRight,minGap,maxGap,dsLeft.getTaxonomy(),minSup);
			msc.calcMetadata(sigSeqRes);
		} else {
			Debug.println("OutSignificantSequences - Do not know how to calculate MetaData.", Debug.quietLevel);
		}
		
		// Write to file
		Debug.println("OutSignificantSequences - Writing to file: "+outFileStr, Debug.quietLevel);
		// The file is written whether or not metadata was calculated.
		sigSeqRes.toFile(outFileStr);
		
		return sigSeqRes;
	}
	
	/**
	 * Nothing extra to reset
	 */
	@Override
	protected void resetState(){};
	
	/**
	 * Do The Actual Work of the Module --
	 * Uses algorithms to transform the input data to the output data
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException{
		// Check that the inputports are ready
		if(!checkInputs()){
			Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.", Debug.quietLevel);
			return false;
		}
		
		// Transform -----------------------------
		try{
			// Only IOException and ELLATECException are caught below, so a ClassCastException from
			// a wrongly typed input would reach the caller.
			SeqPatResults pItemsData = (SeqPatResults)inPortPatterns.getData();
			Dataset dsLeftData = (Dataset)inPortLeftDataset.getData();
			Dataset dsRightData = (Dataset)inPortRightDataset.getData();
			SigSeqResults outData = transformData(pItemsData, dsLeftData, dsRightData);
			outPort.setData(outData);
		} catch(IOException ioe){
			Debug.println("WARNING "+getName()+"("+getDefName()+
					") module threw an IOException while attempting to transform data",Debug.quietLevel);
			ioe.printStackTrace();
			return false;
		} catch(ELLATECException le){
			Debug.println("WARNING "+getName()+"("+getDefName()+
					") module threw a ELLATECException while attempting to transform data",Debug.quietLevel);
			le.printStackTrace();
			return false;
		}
		
		// Runs only after the output port has data, so it checks the value just set.
		if(!checkOutputs()) return false;
		
		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		// No input port is marked as the default; callers get null.
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return this.outPort;
	}

}
