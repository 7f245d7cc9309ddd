/*
 * Reads a serialized SigLinks graph from OutSigLinks.ser and prunes its links until their count
 * falls to a configured fraction of the starting count. Each round takes the first link of the
 * sorted list and detaches the child from its parent. It then links the child directly to each of
 * that parent's own parents and re-sorts. Results go only to the debug log, and both default port
 * getters return null.
 */
package org.ellatec.app.module;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.linkcollapse.LinkSeqNode;
import org.ellatec.seqmine.mdml.linkcollapse.SigLink;
import org.ellatec.seqmine.mdml.linkcollapse.SigLinks;

public class OutCollapseLinks extends AbstractDataModule {

	/**
	 * Set from config, then replaced in runAlg by the key stored in the deserialized links; new
	 * links are built with that stored key.
	 */
	private String ImportanceKey;
   /**
    * Fraction of the starting link count to keep; 0.5 keeps half.
    */
   private double CollapseRatio;
	
	public final static String PARAMStrImportanceKey = "outCollapseLinks.ImportanceKey";	
	public final static String PARAMStrCollapseRatio = "outCollapseLinks.CollapseRatio";	
	
	@Override
	public ModuleInputPort getDefInPort() {
		return null;
	}

	@Override
	public ModuleOutputPort getDefOutPort() {
		return null;
	}

	/**
	 * Get a new config opts object
	 * 
	 * @return New config options object
	 */
	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}

	/**
	 * Both options are marked required and primary and carry defaults: EffectSizeDiff for the key
	 * and 0.5 for the ratio.
	 */
	@SuppressWarnings("static-access")
	public static OptionsExt makeConfigOpts() {
		OptionsExt result = new OptionsExt();
		
		OptionBuilderExt.withLongOpt(PARAMStrImportanceKey);
		OptionBuilderExt.withDescription("The name of ImportanceKey");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("EffectSizeDiff");
		result.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrCollapseRatio);
		OptionBuilderExt.withDescription("The value for CollapseRatio");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("VALUE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("0.5");
		result.addOption(OptionBuilderExt.create());
		
		return result;
	}
	
	public void setConfig(Configuration config) {
		this.config = config;
		this.ImportanceKey = config.getString(OutCollapseLinks.PARAMStrImportanceKey, null);
		// getDouble with no default throws when the ratio key is missing or not a number, while a
		// missing importance key just yields null.
		this.CollapseRatio = config.getDouble(OutCollapseLinks.PARAMStrCollapseRatio);
		
		Debug.println("get parameter ImportanceKey: " + ImportanceKey, Debug.quietLevel);
		Debug.println("get parameter CollapseRatio: " + CollapseRatio, Debug.quietLevel);
	}
	
	/**
	 * Reset the state of the module
	 */
	protected void resetState() {
	}

	/**
	 * Run the algorithm for the module
	 * 
	 * @return True if successful
	 */
	protected Boolean runAlg() throws ELLATECException {
		if(!checkInputs()){
			Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.",Debug.quietLevel);
			return false;
		}
		
		SigLinks PatternLinks = null;
		
	    try
	      {
	         // The relative path resolves against the process working directory; a missing file
	         // raises FileNotFoundException, an IOException, and runAlg returns false.
	         FileInputStream fileIn =
	                            new FileInputStream("OutSigLinks.ser");
	         ObjectInputStream in = new ObjectInputStream(fileIn);
	         // The cast expects a SigLinks object; ClassNotFoundException arises when the stored
	         // class cannot be loaded.
	         PatternLinks = (SigLinks) in.readObject();
	         in.close();
	         fileIn.close();
	      }catch(IOException i)
	      {
	          i.printStackTrace();
	          return false;
	      }catch(ClassNotFoundException c)
	      {
	          System.out.println("SigLinks class not found");
	          c.printStackTrace();
	          return false;
	      }
	    
	    List<String> allMetaKeys = PatternLinks.getAllFeatureMetaKeys();
	    for (String curKey: allMetaKeys){
	    	Debug.println("All sigSeqResults has key: " + curKey, Debug.quietLevel);
	    }
	    
	    //importance key:
	    ImportanceKey = PatternLinks.getImportanceKey();
	    
	    //patternLinkNodes (feature):
        ArrayList<LinkSeqNode> OutLinkNodes = PatternLinks.getLinkNodes();
        // The loops below use the parent and child ids stored in each link as indexes into
        // OutLinkNodes, so those ids must be valid positions in that list.
        ArrayList<SigLink> OutLinks = PatternLinks.getLinks();
        
        for (int i=0; i<OutLinkNodes.size(); i++){
        	String name = OutLinkNodes.get(i).getName();
        	ArrayList<Integer> children = OutLinkNodes.get(i).getChildren();
        	ArrayList<Integer> parent = OutLinkNodes.get(i).getParent();
        	
        	for (int j=0; j<parent.size(); j++){
        		name = OutLinkNodes.get(parent.get(j)).getName();
        	}
        	for (int j=0; j<children.size(); j++){
        		name = OutLinkNodes.get(children.get(j)).getName();
        	}
        }
        
        //======================================================================
        //prepare to sort the link:
        Debug.println("Before sorting::", Debug.quietLevel);
        Collections.sort(OutLinks);
        for (int i=0; i<OutLinks.size(); i++){
        	OutLinks.get(i).getParentId();
        	OutLinks.get(i).getChildId();
        }
        
        Debug.println("After sorting::", Debug.quietLevel);
        Collections.sort(OutLinks);
        for (int i=0; i<OutLinks.size(); i++){
        	OutLinks.get(i).getParentId();
        	OutLinks.get(i).getChildId();
        }
        
        //======================================================================        
        
        int CollapseCutoff = (int)(OutLinks.size()*CollapseRatio);
        // Collapse parameter, collapse link with smallest value
        
        Debug.println("CollapsCutoff::" + CollapseCutoff, Debug.quietLevel);
        
        // The cutoff above truncates toward zero: 7 links with ratio 0.5 give 3.5, so the loop
        // runs while more than 3 links remain.
        int count=0;
                
        // Each round removes one link and adds one per parent of the removed link's parent. The
        // count therefore drops by one when that parent has no parents, stays level when it has
        // one and grows when it has more.
        while (OutLinks.size() > CollapseCutoff) {	
        	// Progress is logged on rounds 0, 100, 200 and so on, since count is tested before it
        	// is incremented.
        	if(count % 100 == 0){
        		Debug.println("Round::" + count + "::CollapseLeft::" + OutLinks.size(), Debug.quietLevel);
        	}
        	count ++;
        	
        	// Index 0 is the link the preceding sort placed first.
        	SigLink minLink = OutLinks.get(0);
        	int parent = minLink.getParentId();
    		int child = minLink.getChildId();
    		
    		OutLinks.remove(0);
    		OutLinkNodes.get(parent).removeChild(child);
    		ArrayList<Integer> newParentList = OutLinkNodes.get(parent).getParent();
    						
    		for (int i=0; i<newParentList.size(); i++){
    		  // retrieve parent and child link node, add new link
    			OutLinkNodes.get(newParentList.get(i)).addChild(child);
    			    			    		
    			// Each new link joins a grandparent node to the child and uses ImportanceKey,
    			// which by now holds the key read from the file.
    			SigLink newLink = new SigLink(OutLinkNodes.get(newParentList.get(i)), OutLinkNodes.get(child), ImportanceKey);
    			OutLinks.add(newLink);
    		}
    		// Re-sorting after the additions keeps index 0 on the link to collapse next round.
    		Collections.sort(OutLinks);
        }
        
        Debug.println("After collapsing::", Debug.quietLevel);
        Collections.sort(OutLinks);
        for (int i=0; i< OutLinks.size(); i++){
        	// Log every surviving link with both node importance values, the link's own importance
        	// value and both pattern names.
        	int parentId = OutLinks.get(i).getParentId();
        	int childId = OutLinks.get(i).getChildId();
        	
        	Debug.println("-------------------------------",Debug.quietLevel);
        	Debug.println("OutLink[" + i +"]: parent: "+parentId +":value: "+ OutLinkNodes.get(parentId).getImportanceValue() +" : child: " + childId +":value: " +OutLinkNodes.get(childId).getImportanceValue() + ": ImportanceValueDiff: " + OutLinks.get(i).getImportanceValue(),Debug.quietLevel);
        	Debug.println("parent pattern:: " + OutLinkNodes.get(parentId).getName(), Debug.quietLevel);
        	Debug.println("child pattern:: " + OutLinkNodes.get(childId).getName(), Debug.quietLevel);
        }
    	
		if(!checkOutputs())
		{
			return false;
		}		
		return true;
	}

}
