/*
 * Takes a Dataset on its single input port, reads a sequence percentage in [0, 1], builds an empty
 * pattern result set and decision-tree instructions, and constructs a DecTree that writes to a
 * text file in the working directory. setConfig must run before transformData, because
 * transformData throws when no configuration is set. runAlg pulls the dataset from the port, runs
 * the transform, and reports any failure by returning false. The module declares no output port,
 * and transformData returns the dataset it was given.
 */
package org.ellatec.app.module;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.ellatec.cluster.tree.DecTree;
import org.ellatec.cluster.tree.DecTreeInstructions;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.AndConstraint;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.LessThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

public class PatternTreeCluster extends AbstractDataModule {
	
   /**
    * Input port
    */
   protected ModuleInputPort inPort;
   
   public static final String PARAMStrSeqPercent = "bb.editanalysis.seqpercent";
   public static final String DEFSeqPercent = "0.33";
   
   /**
    * Stays null until setConfig runs, and is null afterwards too if the key is absent from the
    * configuration.
    */
   protected Double seqPercent = null;   
   
   protected String paramStr = "";
   
   
	/**
	 * Creates the configuration options for this module.
	 * 
	 * @return Options holding the sequence percentage, constrained to [0, 1].
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt opts = new OptionsExt();

		OptionBuilderExt.withLongOpt(PARAMStrSeqPercent);
		OptionBuilderExt.withDescription("Percentage of sequence (in terms of total actions) to analyze at beginning and end.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DECIMAL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFSeqPercent);
		// Accepts x only when (x > 0 or x == 0) and (x < 1 or x == 1), which is the closed range
		// [0, 1]. For example, 0.33 passes both clauses, while 1.5 fails the second.
		@SuppressWarnings("unchecked")
		Constraint<String> conSup = new AndConstraint<String>(new OrConstraint<String>(new GreaterThanStrNumConstraint(0.0),  new EqualsStrNumConstraint(0.0)),
				new OrConstraint<String>(new LessThanStrNumConstraint(1.0),  new EqualsStrNumConstraint(1.0)));
		OptionBuilderExt.withConstraint(conSup);
		opts.addOption(OptionBuilderExt.create());				
		
		return opts;
	}

   /**
    *   Constructs the module with one input port that carries a Dataset.
    * 
    */
	public PatternTreeCluster() {
	   inPort = new ModuleInputPort(this, "In", Dataset.class);
	   this.inPorts.add(inPort);
   }


	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}

	
	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		this.paramStr = "BB Edit Analysis Parameters:  ";
		// The default passed here is null rather than DEFSeqPercent, so a missing key leaves
		// seqPercent null and paramStr reads "Percentage of Actions = null".
		this.seqPercent = config.getDouble(PARAMStrSeqPercent, null);
		this.paramStr += "Percentage of Actions = " + seqPercent + ";  ";
	}
	
	public Dataset transformData(Dataset data, Configuration config) throws ELLATECException, IOException {
		if(config != null) this.setConfig(config);
		return transformData(data);
	}
			  
	public Dataset transformData(Dataset data) throws ELLATECException, IOException {
		
		// config is assigned only in setConfig, so calling this overload on a fresh instance
		// always throws.
		if(config == null) throw new ELLATECException("ERROR in BBMetaMapScore.transformData():  No configuration set.");
		
		// The result set starts empty and is handed to the tree as its pattern source.
		SeqPatResults patts = new SeqPatResults(("SPM Frequent Patterns (" + data.getName() + ")"), "", ("Dataset: " + data.getName() ));
		
		DecTreeInstructions instructions = new DecTreeInstructions("compute max map score", "relative size", .1, "mapscore median Hi/Lo", "2-k-means wrapper", "likelihood", "pattern frequency median Hi/Lo", "child data frequency");
		// The relative path resolves against the working directory, and the file is overwritten on
		// each run. The writer is closed even on failure. IOExceptions from opening, writing or
		// closing are passed to the caller.
		try (FileWriter fw = new FileWriter("dectree_out.txt")) {
			// The tree receives the open writer, so anything it writes lands in the file before
			// try-with-resources closes it.
			DecTree temp = new DecTree("", data, patts, instructions, fw);
	       int counter=0;
	       int[] classifications = new int[data.size()];
	       System.out.println("");
		} catch (IOException e) {
			throw e;
		}
		
		// Returns the same Dataset reference that was passed in.
		return data;
	}		

	@Override
	protected void resetState() {
		// This algorithm does not have any state that needs to be reset.
	}

	@Override
	protected Boolean runAlg() throws ELLATECException {		
		if(!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + this.getName() + "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		
		try {
			Dataset ds = (Dataset)inPort.getData();
			ds = this.transformData(ds);
		} catch(ELLATECException e) {
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch(IOException e) {
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw an IOException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		if(!checkOutputs()) return false;
		return true;
	}

	@Override
	public ModuleInputPort getDefInPort() {
		// The input port carries a Dataset, as set up in the constructor.
		return inPort;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		// The constructor registers no output port, so there is no default to return.
		return null;
	}
}
