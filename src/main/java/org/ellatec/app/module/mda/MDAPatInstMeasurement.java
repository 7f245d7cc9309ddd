package org.ellatec.app.module.mda;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.data.Item;
import org.ellatec.data.SeqPatInstResults;
import org.ellatec.data.SeqPatInstance;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.ptrninstantiation.InstanceMeasure;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;

/**
 * Pattern Instantiation measure to copy information
 * from action items a pattern matched to the metadata
 *
 */
public class MDAPatInstMeasurement implements InstanceMeasure
{
	protected String actionMetaKey;
	/**
	 * Keys written by the latest per-instance call; the calc methods append to it.
	 */
	protected List<String> keysUsed;
	/**
	 * Read by the calc methods, so it must be set before they run.
	 */
	protected String mdKeyPrefix;
	
	/**
	 * For instance, "action" needs to be saved with an action object into an event metadata for this to work
	 */
	public MDAPatInstMeasurement(String actionMetaKey)
	{
		this.actionMetaKey = actionMetaKey;
		this.keysUsed = Lists.newArrayList();
		this.mdKeyPrefix = "";
	}
	
	/**
	 * For every pair of pattern events i before j, writes pair measures into md under keys built
	 * from 1-based positions. Example: a 3-event pattern gives pairs 1_2, 1_3 and 2_3, with keys
	 * such as prefix + "Event1_Event3_Coherence". Returns only this call's keys, since keysUsed is
	 * reset first.
	 */
	@Override
	public List<String> addMeasureToMD(SeqPatInstance instance, MetaData md, String mdKeyPrefix)
	{
		this.keysUsed = Lists.newArrayList();
		this.mdKeyPrefix = mdKeyPrefix;
		// Iterate through each event pair
		int numI, numJ;
		// Stops one short so j always has a later event; a pattern with fewer than two events
		// writes nothing.
		for(int i=0; i<instance.getPattern().getPatternSequence().getNumEvents()-1; i++)
		{
			for(int j=i+1; j<instance.getPattern().getPatternSequence().getNumEvents(); j++)
			{
				if(i!=j) // Event j follows event i
				{
					// Key numbering is 1-based while match indices are 0-based.
					numI = i+1;
					numJ = j+1;
					
					// Get the item associated with event i
					Item itemI = instance.getMatchEventByIndex(i).getItems().get(0);
					// Get the item associated with event j
					Item itemJ = instance.getMatchEventByIndex(j).getItems().get(0);
					
					// Get metadata objects for each action item
					Object objI = itemI.getMetadata().getObj(this.actionMetaKey);
					Object objJ = itemJ.getMetadata().getObj(this.actionMetaKey);
					
					// Check to make sure objects were found. If not, print a warning and move on to next pair
					if(objI == null || objJ == null){
						Debug.println("WARNING in " + this.getClass().getSimpleName() + ": No action object found in metadata.", Debug.verboseLevel);
						continue;
					}

					// Dispatch on the action classes (Betty's Brain 4, Betty's Brain 5 or SimSelf 0.1); otherwise print a warning and move on to next pair.
					if(objI instanceof Action && objJ instanceof Action)
					{
						Action actionI = (Action)objI;
						Action actionJ = (Action)objJ;
						calcBBFourMeasures(actionI, actionJ, itemI, itemJ, numI, numJ, md);
					}
					else if(objI instanceof AbstractAction && objJ instanceof AbstractAction)
					{
						AbstractAction actionI = (AbstractAction)objI;
						AbstractAction actionJ = (AbstractAction)objJ;
						calcBBFiveMeasures(actionI, actionJ, itemI, itemJ, numI, numJ, md);
					}
					else if(objI instanceof org.belritia.caile.analysis.simself01.coherence.models.AbstractAction && objJ instanceof org.belritia.caile.analysis.simself01.coherence.models.AbstractAction)
					{
						org.belritia.caile.analysis.simself01.coherence.models.AbstractAction actionI = (org.belritia.caile.analysis.simself01.coherence.models.AbstractAction)objI;
						org.belritia.caile.analysis.simself01.coherence.models.AbstractAction actionJ = (org.belritia.caile.analysis.simself01.coherence.models.AbstractAction)objJ;
						calcSSOneMeasures(actionI, actionJ, itemI, itemJ, numI, numJ, md);
					}
					else
					{
						// A mixed pair or an unknown class writes no keys for this pair.
						Debug.println("WARNING in " + this.getClass().getSimpleName() + ": Action objects did not match SimSelf 0.1 or Betty's Brain 4 or 5 action classes.", Debug.normalLevel);
					}
				}
			}
		}

		return this.keysUsed;
	}
	
	@Override
	public List<String> addMeasureToMD(SeqPatInstResults instances, String mdKeyPrefix)
	{
		Set<String> keysUsed = Sets.newHashSet(); // Set so each key appears only once
		
		// Add the measure to each instancesMD
		for(SeqPatInstance instance : instances)
		{
			// Each instance writes into its own result metadata; only the key lists are merged.
			keysUsed.addAll(addMeasureToMD(instance, instances.getResultFeatures(instance), mdKeyPrefix));
		}
		
		// The returned order follows the hash set, not the pattern order.
		return Lists.newArrayList(keysUsed);
	}
	
	/**
	 * For Action pairs, supporting actions come from each item's ActionSet metadata. Writes
	 * DirectSupport, Coherence and SameObject as 0 or 1, and the relateTo and relateTopicsTo
	 * results as returned.
	 */
	protected void calcBBFourMeasures(Action actionI, Action actionJ, Item itemI, Item itemJ,
			int numI, int numJ, MetaData md)
	{
		// Get the set of supporting actions
		Object actionISupportSetObj = itemI.getMetadata().getObj(MDAModule.SUPPORTING_ACTIONS_KEY);
		Object actionJSupportSetObj = itemJ.getMetadata().getObj(MDAModule.SUPPORTING_ACTIONS_KEY);
		Set<String> actionISupportingActions = Sets.newHashSet();
		Set<String> actionJSupportingActions = Sets.newHashSet();
		
		if(actionISupportSetObj != null)
		{
			// Exact class check, so a subclass of ActionSet is ignored as well.
			if(actionISupportSetObj.getClass() != ActionSet.class)
			{
				Debug.println("WARNING in " + this.getClass().getSimpleName() + ": Supporting actions metadata for " + itemI.toString() + " is not an ActionSet.  Ignoring supporting actions for this item.", Debug.normalLevel);
			}
			else
			{
				ActionSet set = (ActionSet)actionISupportSetObj;
				actionISupportingActions.addAll(set.getActionIDs());
			}
		}
		if(actionJSupportSetObj != null)
		{
			if(actionJSupportSetObj.getClass() != ActionSet.class)
			{
				Debug.println("WARNING in " + this.getClass().getSimpleName() + ": Supporting actions metadata for " + itemJ.toString() + " is not an ActionSet.  Ignoring supporting actions for this item.", Debug.normalLevel);
			}
			else
			{
				ActionSet set = (ActionSet)actionJSupportSetObj;
				actionJSupportingActions.addAll(set.getActionIDs());
			}
		}
		
		// Create the metadata keys
		String mdKeyIJDirectSup = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "DirectSupport";
		String mdKeyIJCoherence = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "Coherence";
		String mdKeyIJObject = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "SameObject";
		String mdKeyIJRelated = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "RelatedByObjects";
		String mdKeyIJTopic = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "RelatedByTopic";
		// Keys are recorded before the puts, so they are still reported when a put fails.
		this.keysUsed.add(mdKeyIJDirectSup);
		this.keysUsed.add(mdKeyIJCoherence);
		this.keysUsed.add(mdKeyIJObject);
		this.keysUsed.add(mdKeyIJRelated);
		this.keysUsed.add(mdKeyIJTopic);
		
		// Initialize the values to add to the metadata
		int hasDirectSup = 0;
		int isCoherent = 0;
		int isSameObject = 0;
		int relatedByObjs = 0;
		int relatedByTopic = 0;

		// Calculate the measures
		relatedByObjs = actionI.relateTo(actionJ);
		relatedByTopic = actionI.relateTopicsTo(actionJ);
		// Compare action objects
		String objectOfI = actionI.getObjectCanonicalStr();
		String objectOfJ = actionJ.getObjectCanonicalStr();
		// Counts as the same only when both are non-empty; two missing objects do not match.
		if(objectOfI != null && objectOfJ != null && !objectOfI.isEmpty() && !objectOfJ.isEmpty() && objectOfI.equals(objectOfJ))
			isSameObject = 1;

		// Check for direct support
		if(actionJSupportingActions.contains(Integer.toString(actionI.getID())))
		{
			hasDirectSup = 1;
			isCoherent = 1;
		}

		// Check if they have any directly supporting actions in common
		actionISupportingActions.retainAll(actionJSupportingActions);
		if(!actionISupportingActions.isEmpty())
			isCoherent = 1;
		
		try {
			// Add to metadata
			md.put(mdKeyIJDirectSup, hasDirectSup);
			md.put(mdKeyIJCoherence, isCoherent);
			md.put(mdKeyIJObject, isSameObject);
			md.put(mdKeyIJRelated, relatedByObjs);
			md.put(mdKeyIJTopic, relatedByTopic);
		} catch (ELLATECException e) {
			Debug.println("WARNING in " + this.getClass().getSimpleName() + ":  Exception while attempting to add instance metadata.", Debug.normalLevel);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same checks as calcBBFourMeasures, but support comes from the actions themselves, objects
	 * from each item's "actionObject" metadata, and only three keys are written.
	 */
	protected void calcBBFiveMeasures(AbstractAction actionI, AbstractAction actionJ, Item itemI, Item itemJ,
			int numI, int numJ, MetaData md)
	{
		// Get the set of supporting actions
		@SuppressWarnings("unchecked")
		ImmutableList<ImmutableSet<UUID>> actionISupportSetObj = actionI.getSupportingActions();
		@SuppressWarnings("unchecked")
		ImmutableList<ImmutableSet<UUID>> actionJSupportSetObj = actionJ.getSupportingActions();
		Set<UUID> actionISupportingActions = Sets.newHashSet();
		Set<UUID> actionJSupportingActions = Sets.newHashSet();
		
		if(actionISupportSetObj != null)
		{
			// The list of sets is flattened into one set, so which inner set an ID came from is
			// lost.
			for(ImmutableSet<UUID> curSet : actionISupportSetObj){
				actionISupportingActions.addAll(curSet);
			}
		}
		if(actionJSupportSetObj != null)
		{
			for(ImmutableSet<UUID> curSet : actionJSupportSetObj){
				actionJSupportingActions.addAll(curSet);
			}
		}
		
		// Create the metadata keys
		String mdKeyIJDirectSup = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "DirectSupport";
		String mdKeyIJCoherence = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "Coherence";
		String mdKeyIJObject = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "SameObject";
		this.keysUsed.add(mdKeyIJDirectSup);
		this.keysUsed.add(mdKeyIJCoherence);
		this.keysUsed.add(mdKeyIJObject);
		
		// Initialize the values to add to the metadata
		int hasDirectSup = 0;
		int isCoherent = 0;
		int isSameObject = 0;
		
		// Compare action objects
		String objectOfI = itemI.getMetadata().getStr("actionObject");
		String objectOfJ = itemJ.getMetadata().getStr("actionObject");
		if(objectOfI != null && objectOfJ != null && !objectOfI.isEmpty() && !objectOfJ.isEmpty() && objectOfI.equals(objectOfJ))
			isSameObject = 1;
		
		// Check for direct support
		if(actionJSupportingActions.contains(actionI.getId()))
		{
			hasDirectSup = 1;
			isCoherent = 1;
		}

		// Check if they have any directly supporting actions in common
		actionISupportingActions.retainAll(actionJSupportingActions);
		if(!actionISupportingActions.isEmpty())
			isCoherent = 1;
		
		try {
			// Add to metadata
			md.put(mdKeyIJDirectSup, hasDirectSup);
			md.put(mdKeyIJCoherence, isCoherent);
			md.put(mdKeyIJObject, isSameObject);
		} catch (ELLATECException e) {
			Debug.println("WARNING in " + this.getClass().getSimpleName() + ":  Exception while attempting to add instance metadata.", Debug.normalLevel);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same logic as calcBBFiveMeasures, applied to the other AbstractAction class.
	 */
	protected void calcSSOneMeasures(org.belritia.caile.analysis.simself01.coherence.models.AbstractAction actionI,
			org.belritia.caile.analysis.simself01.coherence.models.AbstractAction actionJ,
			Item itemI, Item itemJ,
			int numI, int numJ, MetaData md)
	{
		// Get the set of supporting actions
		@SuppressWarnings("unchecked")
		ImmutableList<ImmutableSet<UUID>> actionISupportSetObj = actionI.getSupportingActions();
		@SuppressWarnings("unchecked")
		ImmutableList<ImmutableSet<UUID>> actionJSupportSetObj = actionJ.getSupportingActions();
		Set<UUID> actionISupportingActions = Sets.newHashSet();
		Set<UUID> actionJSupportingActions = Sets.newHashSet();
		
		if(actionISupportSetObj != null)
		{
			for(ImmutableSet<UUID> curSet : actionISupportSetObj){
				actionISupportingActions.addAll(curSet);
			}
		}
		if(actionJSupportSetObj != null)
		{
			for(ImmutableSet<UUID> curSet : actionJSupportSetObj){
				actionJSupportingActions.addAll(curSet);
			}
		}
		
		// Create the metadata keys
		String mdKeyIJDirectSup = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "DirectSupport";
		String mdKeyIJCoherence = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "Coherence";
		String mdKeyIJObject = this.mdKeyPrefix + "Event" + numI + "_" + "Event" + numJ + "_" + "SameObject";
		this.keysUsed.add(mdKeyIJDirectSup);
		this.keysUsed.add(mdKeyIJCoherence);
		this.keysUsed.add(mdKeyIJObject);
		
		// Initialize the values to add to the metadata
		int hasDirectSup = 0;
		int isCoherent = 0;
		int isSameObject = 0;
		
		// Compare action objects
		String objectOfI = itemI.getMetadata().getStr("actionObject");
		String objectOfJ = itemJ.getMetadata().getStr("actionObject");
		if(objectOfI != null && objectOfJ != null && !objectOfI.isEmpty() && !objectOfJ.isEmpty() && objectOfI.equals(objectOfJ))
			isSameObject = 1;
		
		// Check for direct support
		if(actionJSupportingActions.contains(actionI.getId()))
		{
			hasDirectSup = 1;
			isCoherent = 1;
		}

		// Check if they have any directly supporting actions in common
		actionISupportingActions.retainAll(actionJSupportingActions);
		if(!actionISupportingActions.isEmpty())
			isCoherent = 1;
		
		try {
			// Add to metadata
			md.put(mdKeyIJDirectSup, hasDirectSup);
			md.put(mdKeyIJCoherence, isCoherent);
			md.put(mdKeyIJObject, isSameObject);
		} catch (ELLATECException e) {
			Debug.println("WARNING in " + this.getClass().getSimpleName() + ":  Exception while attempting to add instance metadata.", Debug.normalLevel);
			e.printStackTrace();
		}
	}

}
