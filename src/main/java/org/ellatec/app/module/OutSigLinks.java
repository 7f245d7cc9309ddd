/*
 * Takes a SigSeqResults from the input port and builds a SigLinks from it, ranking by the metadata
 * key named in the configuration. It logs every link node and link, puts the SigLinks on the
 * output port, and serializes it to a file. setConfig must run before runAlg, because runAlg reads
 * the key it loads. A missing key falls back to a default, and that default is then kept in the
 * field for later runs.
 */
package org.ellatec.app.module;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.SigSeqResults;
import org.ellatec.seqmine.mdml.linkcollapse.LinkSeqNode;
import org.ellatec.seqmine.mdml.linkcollapse.SigLink;
import org.ellatec.seqmine.mdml.linkcollapse.SigLinks;

/**
 * This module transforms a SigSeqResults object to a SigLinks object
 * 
 */
public class OutSigLinks extends AbstractDataModule {
	/**
	 * Holds the SigLinks built by the latest runAlg. It stays null until a run gets past the
	 * SigLinks constructor.
	 */
	private SigLinks OutLinks; 
	//input ports
	protected ModuleInputPort inPortPatternsTree = new ModuleInputPort(this, "In", SigSeqResults.class);
	//output ports
	protected ModuleOutputPort outPort;

	/**
	 * <code>ImportanceKey</code> - the key string indicating which pattern/result metadata to
	 * use as importance
	 */
	private String ImportanceKey;
	/**
	 * <code>ImportanceCutoff</code> - the cutoff value for the importance value
	 */
	private double ImportanceCutoff;
	
	/**
	 * Configuration keys read by setConfig; the cutoff key has no default passed at read time.
	 */
	public static final String PARAMStrImportanceKey = "outSigLinks.ImportanceKey";
	public static final String PARAMStrCutoff = "outSigLinks.ImportanceCutoff";
	
	/**
     * Constructor.  Initializes ports.
     */
    public OutSigLinks() {
		//add ports to module
		inPorts.add(inPortPatternsTree);
		// The output port carries the SigLinks itself, which is also the object written to the
		// file.
		outPort = new ModuleOutputPort(this, "Out", SigLinks.class);
		outPorts.add(outPort);
		OutLinks = null;
	}
	
	@Override
	protected void resetState(){}
	
	/**
	 * These two options exist only on the instance method; the static makeConfigOpts returns an
	 * empty set.
	 */
	@Override
	//  Get/generate options defined for this module.
	public OptionsExt getConfigOpts() {
		OptionsExt options = new OptionsExt();
		
		OptionBuilderExt.withLongOpt(PARAMStrImportanceKey);
		OptionBuilderExt.withDescription("The name of ImportanceKey");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("EffectSizeDiff");
		options.addOption( OptionBuilderExt.create() );
		
		OptionBuilderExt.withLongOpt(PARAMStrCutoff);
		OptionBuilderExt.withDescription("The cutoff value for ImportanceValue");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("0.5");
		options.addOption( OptionBuilderExt.create() );
		
		return options;
	}
	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		// load parameters
        ImportanceKey = config.getString(PARAMStrImportanceKey, null);
        // Commons Configuration's getDouble without a default throws if the key is absent or not
        // numeric. So a configuration lacking the cutoff fails here, not later in runAlg.
        ImportanceCutoff = config.getDouble(PARAMStrCutoff);
        
        Debug.println("get parameter ImportanceKey: "+ ImportanceKey, Debug.quietLevel);
        Debug.println("get parameter ImportanceCutoff: "+ ImportanceCutoff, Debug.quietLevel);
	}
	/**
	 * run transformation from SigSeqResults to SigLinks
	 * @throws ELLATECException
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		
		//check that input data has been set
		if (!checkInputs()){
			Debug.println("WARNING Cancelling execution of " + getName()
					+ "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		
		// Get input
		try{
			SigSeqResults PatternsTree = (SigSeqResults)inPortPatternsTree.getData();
			List<String> allMetaKeys = PatternsTree.getAllFeatureMetaKeys();
			for(String curKey: allMetaKeys){
				Debug.println("All sigSeqResults has key: "+ curKey, Debug.quietLevel);
			}
			// Applies the same default as the option definition. Because it is assigned to the
			// field, it also holds for every later run on this instance.
			if (ImportanceKey == null) {
				ImportanceKey = new String("EffectSizeDiff");
			}
			OutLinks = new SigLinks(PatternsTree, ImportanceKey);
			ArrayList<LinkSeqNode> OutLinkNodes = OutLinks.getLinkNodes();
			// This local list shadows the field of the same name, so the field is reached below
			// only through this.OutLinks.
			ArrayList<SigLink> OutLinks = this.OutLinks.getLinks();
			// system out
			for(int i=0;i<OutLinkNodes.size();i++) {
				String realname = OutLinkNodes.get(i).getName();
				Debug.println("OutLinkNodes["+i+"]:"+realname+
					": ImportanceValue: "+OutLinkNodes.get(i).getImportanceValue(), Debug.quietLevel);
			}	
			for(int i=0;i<OutLinks.size();i++) {
				int parentId = OutLinks.get(i).getParentId();
				int childId = OutLinks.get(i).getChildId();
				Debug.println("OutLink["+i+"]: parent: "+parentId+" : child: "+childId+
					": ImportanceValue: "+ OutLinks.get(i).getImportanceValue(), Debug.quietLevel);
			}	
			// Data is set on the port before the file write. A later IOException therefore still
			// leaves valid output for checkOutputs.
			outPort.setData(this.OutLinks);
			
			//serialize and save
	         FileOutputStream fileOut = new FileOutputStream("OutSigLinks.ser");
	         // The outer finally closes fileOut even if building the ObjectOutputStream or writing
	         // the object throws. The relative file name resolves against the working directory
	         // and is overwritten on each run.
	         try {
	         ObjectOutputStream out = new ObjectOutputStream(fileOut);
	         out.writeObject(this.OutLinks);
	         out.close();
	         } finally {
	         fileOut.close();
	         }
	         Debug.println("Serialized data is saved in OutSigLinks.ser", Debug.quietLevel);
		} catch (ELLATECException e){
			Debug.println("WARNING " + getName() + "("
					+ getDefName() + ") module threw a ELLATECException"
					+ " while attempting to transform data",
					Debug.quietLevel);
			e.printStackTrace();
			return false;
		} catch (IOException e){
			// Unlike the ELLATECException path, this one does not return, so control goes on to
			// checkOutputs with the data already on outPort.
			Debug.println("WARNING " + getName() + "("
					+ getDefName() + ") module threw a IoException"
					+ " while attempting to transform data",
					Debug.quietLevel);
		     e.printStackTrace();
		}
 
		// Make sure outputs are valid
		if (!checkOutputs()){
			return false;
		}
		return true;
	}
	/**
	 * Returns an empty option set; the options this module reads are only listed by getConfigOpts.
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt options = new OptionsExt();
		return options;
	}
	
	@Override
	public ModuleInputPort getDefInPort() {
		return inPortPatternsTree;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
}
