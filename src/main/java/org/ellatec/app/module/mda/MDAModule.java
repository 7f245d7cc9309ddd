/*
 * Runs five per-learner trackers over every item of a Dataset. runAlg treats each sequence name as
 * a user ID and creates fresh instances of three effectiveness components and two support
 * components for it. It then sends each item of each event, in sequence order, through all five
 * via processEvent. The received Dataset object itself, not a copy, is placed on the output port,
 * so whatever the components do to the items reaches downstream modules. The
 * SUPPORTING_ACTIONS_KEY entry is what MDAPatInstMeasurement later reads, expecting an ActionSet
 * value.
 */
package org.ellatec.app.module.mda;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class MDAModule extends AbstractDataModule
{
	protected ModuleInputPort inPort = new ModuleInputPort(this, "In", Dataset.class);
	protected ModuleOutputPort outPort;

	// Metadata keys for effectiveness of an action
	public static final String EFFECTIVENESS_KEY = "MDA_Effective";
	/**
	 * Public keys for other code; nothing in this class reads or writes them.
	 */
	public static final String EFFECTIVENESS_NUM_KEY = "MDA_Effective_Num";
	
	// Metadata keys for support of an action
	public static final String SUPPORT_KEY = "MDA_Support";
	public static final String SUPPORT_NUM_KEY = "MDA_Support_Num";
	
	// Metadata key for recording which actions were supported, if any
	public static final String SUPPORTING_ACTIONS_KEY = "MDA_Supporting_Actions";
	
	// Possible effectiveness values of an action
	public static enum Effectiveness
	{
		EFFECTIVE("Effective"),
		INEFFECTIVE("Ineffective"),
		NOT_APPLICABLE("NA");
		
		/**
		 * Label returned by toString, e.g. INEFFECTIVE prints "Ineffective" and NOT_APPLICABLE
		 * prints "NA".
		 */
		private final String text;
		
		Effectiveness(String text)
		{
			this.text = text;
		}
		
		@Override
		public String toString()
		{
			return this.text;
		}	
	}
	
	// Possible support values of an action
	public static enum Support{
		SUPPORTED("Supported"),
		/**
		 * The printed label is "Unsupported", not the constant name.
		 */
		NOT_SUPPORTED("Unsupported"),
		NOT_APPLICABLE("NA");
		
		private final String text;
		
		Support(String text)
		{
			this.text = text;
		}

		@Override
		public String toString()
		{
			return this.text;
		}
	}
	
	// Listing the different forms of follow up
	public static enum FollowUp{
		FOLLOWED_UP_ON("FollowUp"),
		NOT_FOLLOWED_UP_ON("NoFollowUp");
		
		private final String text;
		
		FollowUp(String text)
		{
			this.text = text;
		}
		
		@Override
		public String toString()
		{
			return this.text;
		}
	}
	
	/**
	 * Maps from sequence name to that learner's component; runAlg puts into all five maps
	 * together, so they hold the same keys.
	 */
	private Map<String, SolutionConstructionEffectivenessComponent> solutionConstructionEffectivenessData;
	private Map<String, SolutionAssessmentEffectivenessComponent> solutionAssessmentEffectivenessData;
	private Map<String, ProgressRecordingEffectivenessComponent> progressRecordingEffectivenessData;
	
	private Map<String, SolutionConstructionSupportComponent> solutionConstructionSupportData;
	private Map<String, ProgressRecordingSupportComponent> progressRecordingSupportData;

	public MDAModule()
	{
		inPorts.add(this.inPort);
		outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
		
		this.solutionConstructionEffectivenessData = Maps.newHashMap();
		this.solutionAssessmentEffectivenessData = Maps.newHashMap();
		this.progressRecordingEffectivenessData = Maps.newHashMap();
		
		this.solutionConstructionSupportData = Maps.newHashMap();
		this.progressRecordingSupportData = Maps.newHashMap();
	}

	@Override
	public ModuleInputPort getDefInPort()
	{
		return this.inPort;
	}

	@Override
	public ModuleOutputPort getDefOutPort()
	{
		return this.outPort;
	}

	@Override
	public OptionsExt getConfigOpts()
	{
		return new OptionsExt();
	}

	@Override
	public void setConfig(Configuration config)
	{
		this.config = config;
	}

	/**
	 * The maps are not cleared, so entries for sequence names missing from a later input remain
	 * from the earlier run.
	 */
	@Override
	protected void resetState()
	{
		// nothing to do

	}

	@Override
	protected Boolean runAlg() throws ELLATECException
	{
		try
		{
			Debug.println("Marking any items with Actions in MetaData with Effectiveness and Support (only when applicable)", Debug.normalLevel);
			
			Dataset ds = (Dataset)this.inPort.getData();

			for(Sequence sequence : ds)
			{
				// A repeated sequence name gets new components that replace the earlier ones, so
				// each name's state covers only its last sequence.
				String userId = sequence.getName();
				// Solution Construction effectiveness data
				this.solutionConstructionEffectivenessData.put(userId, new SolutionConstructionEffectivenessComponent());
				// Solution Assessment effectiveness data
				this.solutionAssessmentEffectivenessData.put(userId, new SolutionAssessmentEffectivenessComponent());
				// Progress Recording effectiveness data
				this.progressRecordingEffectivenessData.put(userId, new ProgressRecordingEffectivenessComponent());
				
				// Solution Construction support data
				this.solutionConstructionSupportData.put(userId, new SolutionConstructionSupportComponent());
				// Progress Recording support data
				this.progressRecordingSupportData.put(userId, new ProgressRecordingSupportComponent());

				
				for(Event event : sequence)
					processEvent(userId, event);
			}

			// Reached only if every event was processed.
			this.outPort.setData(ds);
		}
		catch(Exception e)
		{
			// Any exception from a component ends the run with false and no output; components
			// already fed keep their state.
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw an IOException while attempting to save data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	private void processEvent(String userId, Event event)
			throws ELLATECException
	{
		List<Item> items = event.getItems();
		
		// Each item goes through all five components before the next item is read; calling this
		// for a userId that runAlg has not registered makes get return null and throws
		// NullPointerException.
		for(Item item : items)
		{
			this.solutionConstructionEffectivenessData.get(userId).processItem(item);
			this.solutionAssessmentEffectivenessData.get(userId).processItem(item);
			this.progressRecordingEffectivenessData.get(userId).processItem(item);
			
			this.solutionConstructionSupportData.get(userId).processItem(item);
			this.progressRecordingSupportData.get(userId).processItem(item);						
	

		}
	}
}
