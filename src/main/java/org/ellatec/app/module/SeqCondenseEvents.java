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
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;

/**
 * Collapses each run of consecutive events whose first Item has the same value. A run at least
 * window events long is replaced by its first event, with the suffix appended to that event's Item
 * value. Shorter runs are copied unchanged.
 */
public class SeqCondenseEvents extends AbstractDataModule {
	
	protected ModuleInputPort inPort = null;
	protected ModuleOutputPort outPort = null;

	/**
	 * Constants (Strings):  Param Names  
	 */	
	// Parameter string
	public static final String PARAMStrWindow              = "seqcondense.window";	
	public static final String PARAMStrCondSuffix          = "seqcondense.suffix";		

	/**
	 * Global Objects 
	 */
	protected Integer  window         = null;
	protected String   condSuffix     = null;
	/**
	 * Default suffix, offered through the option default.
	 */
	protected static  String     DEFStrSuffix  = "-MULT";
	
	protected String paramStr = null;
	
	// Default constructor
	public SeqCondenseEvents () {
		
		inPort= new ModuleInputPort(this, "In", Dataset.class);
		inPorts.add(inPort);
		outPort= new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);		
	}	
	
	// Construct option set (for help/command line)
	@SuppressWarnings("rawtypes")
	public static OptionsExt makeConfigOpts(){

		OptionsExt opts = new OptionsExt();
		
		OptionBuilderExt.withLongOpt(PARAMStrWindow);
		OptionBuilderExt.withDescription("Minimum window (integer > 0) of sequential events with the same Item values/types to condense.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("WINDOW");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// Only window values > 0 pass validation.
		Constraint conWinRel = new GreaterThanStrNumConstraint(0);
		OptionBuilderExt.withConstraint(conWinRel);
		opts.addOption(OptionBuilderExt.create());		
		
		OptionBuilderExt.withLongOpt(PARAMStrCondSuffix);
		OptionBuilderExt.withDescription("Suffix to add to Item value/type when condensing.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFStrSuffix);
		opts.addOption(OptionBuilderExt.create());		

		return opts;
	}

	// Get config params
	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}
	
	// Set config
	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		
		this.paramStr = "Event Condensing Parameters:";
		
		// The literal keys here are the same strings as PARAMStrWindow and PARAMStrCondSuffix.
		this.window = config.getInteger("seqcondense.window", null);		
		this.paramStr = this.paramStr + "  MinWindow = " + this.window + ";";
		
		this.condSuffix = config.getString("seqcondense.suffix", null);
	}	
	
	//--------------------------------------------------------------------------------
	/**
	 * Condense runs of sequential events with the same Item value to one instance and append
	 * the configured suffix to that instance's Item value.
	 * @param ds
	 * @param config
	 * @return condensed dataset
	 * @throws ELLATECException
	 * @throws IOException
	 */
	// Transform data
	public Dataset transformData(Dataset ds, Configuration config) 
			throws ELLATECException, IOException {
		
		// Apply settings
		if (config != null) {
			setConfig(config);
		}
		return transformData(ds);
	}
	
	// Transform data with preset config
	public Dataset transformData(Dataset data) throws ELLATECException {
		
		// transformData(Dataset) needs setConfig to have been called first, either directly or
		// through the two-argument overload.
		if (this.config == null)
			throw new ELLATECException("ERROR in SeqCondenseEvents.transformData():  No configuration set.");
		
		Debug.println("Condensing sequences of Events with same Item values.", Debug.quietLevel);
		Debug.println(this.paramStr, Debug.normalLevel);
		
		// Dataset to return
		Dataset newDS = new Dataset();;
		// The output dataset is given the same metadata object as the input, not a new one.
		newDS.metadata=data.metadata;
		newDS.setName(data.getName());

		// Create new dataset with condensed sequences
		for (Sequence curSeq : data) {

			// New Sequence for current event
			Sequence newSeq = new Sequence(curSeq.getName(), curSeq.getID());

			// Metadata
			newSeq.setMetadata(curSeq.getMetadata());
			
			// Event count:  Condensing counter
			Integer evCounter = 1;
			
			// Current, previous values
			String curVal = "";
			// prevVal starts empty, so the first non-empty event always closes the still-empty
			// group and starts a new one.
			String prevVal = "";
			
			// Current events to examine (consecutive events with same item/value)
			List<Event> curEvents = new ArrayList<Event>();
			
			// Loop sequence
			for (Event curEv : curSeq) {
				
				// Set current item (first item in event)
				if (curEv.iterator().hasNext()) {
					// Only the first Item of an event decides which run the event belongs to; any
					// further items are ignored.
					curVal = curEv.iterator().next().getValue();
				
					// Worked example with window = 3 and values A A A B. The counter reaches 3 on
					// the third A. B then closes the run, which is emitted as one event valued
					// "A-MULT", and B follows.
					if (curVal.equals(prevVal)) {
						evCounter = evCounter + 1;
					}   
				
					else {
						// The run that just ended is shorter than window, so its events are kept
						// as they are.
						if (evCounter < this.window || curEvents.isEmpty() || !curEvents.get(0).iterator().hasNext()) {
							for (Event ev : curEvents) {
								newSeq.addEvent(ev);
							}
						}
						else {  // Condense events
						
							Event firstEv = curEvents.get(0);
							Item firstItem = firstEv.iterator().next();
							// The suffix is set on the Item reached through the input sequence's
							// event, in place, instead of on a new Item.
							firstItem.setValue(firstItem.getValue() + this.condSuffix);
							newSeq.addEvent(firstEv);
						}   
						// The group restarts with the current event, which is added to curEvents
						// below.
						curEvents.clear();
						evCounter = 1;
					}   
				} // End of:  if (curEv.iterator().hasNext())  
				else {
					// An event with no items always closes the current group. Such an event is
					// never compared with its neighbours, so it is never condensed when window >
					// 1.
					curVal = "";
						
					if (evCounter < this.window || curEvents.isEmpty() || !curEvents.get(0).iterator().hasNext()) {
						for (Event ev : curEvents) {
							newSeq.addEvent(ev);
						}
					}
					else {  // Condense events
							
						Event firstEv = curEvents.get(0);
						Item firstItem = firstEv.iterator().next();
						firstItem.setValue(firstItem.getValue() + this.condSuffix);
						newSeq.addEvent(firstEv);
					}   
					curEvents.clear();
					evCounter = 1;
				} // End of:  else:  if (curEv.iterator().hasNext())  			
				
				// Add current event to current set of events
				curEvents.add(curEv);
				
				// Set previous value (ensure this happens with empty-item events as well !
				prevVal = curVal;
				// Cleared so that an event with no items does not carry over the previous value.
				curVal = "";  // Reset for empty item

			}  // End of:  for (Event curEv : curSeq)  
			
			// Handle final group of events
			if (evCounter < this.window || curEvents.isEmpty() || !curEvents.get(0).iterator().hasNext()) {
				for (Event ev : curEvents) {
					newSeq.addEvent(ev);
				}
			}
			else {  // Condense events
				
				Event firstEv = curEvents.get(0);
				Item firstItem = firstEv.iterator().next();
				firstItem.setValue(firstItem.getValue() + this.condSuffix);
				newSeq.addEvent(firstEv);
			}   		
			
			// Add new sequence to output dataset
			newDS.addSequence(newSeq);
		}	
		
		return newDS;
	}

	// Reset internal state
	@Override
	protected void resetState(){	
	}
	

	@Override
	protected Boolean runAlg() throws ELLATECException {
		
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			Dataset ds = (Dataset) inPort.getData();
			Dataset outData = transformData(ds);
			outPort.setData(outData);
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		if (!checkOutputs())
			return false;
		return true;
	}
	
	@Override
	public ModuleInputPort           getDefInPort       ()                   { return inPort; }		

	@Override
	public ModuleOutputPort          getDefOutPort       ()                  { return outPort; }		
	
}  // End of:  SeqCondenseEvents
