/*
 * Truncates each learner's event sequence at the point the learning task was completed. runAlg
 * reads a Dataset from the input port, passes it to filterData, and publishes the result on the
 * output port; no state carries between runs. filterData walks a deep copy sequence by sequence.
 * It copies events until it has copied a final quiz with a perfect score, then skips everything
 * except the next shutdown event, after which the rest of the sequence is dropped.
 */
package org.ellatec.app.module.mda;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.bettysbrain.util.action.Action;
import org.ellatec.bettysbrain.util.action.ActionQuizTaken;
import org.ellatec.bettysbrain.util.action.ActionShutdown;
import org.ellatec.bettysbrain.util.models.QuizData;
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

public class FilterActionsAfterCompletion extends AbstractDataModule
{
	protected ModuleInputPort inPort = new ModuleInputPort(this, "In", Dataset.class);
	protected ModuleOutputPort outPort;

	public FilterActionsAfterCompletion()
	{
		inPorts.add(this.inPort);
		outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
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
			Dataset ds = (Dataset)this.inPort.getData();
			
			// Filter the data

			Dataset outData = filterData(ds);

			this.outPort.setData(outData);
		}
		catch(ELLATECException e)
		{
			// On this path the output port is not set and false is returned.
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	private Dataset filterData(Dataset ds)
	{
		// Building the output from a deep copy, and deep-copying each kept event again, keeps the
		// output's events separate from the input's events.
		Dataset tempDsCopy = ds.deepCopy();
		Dataset outDS = new Dataset(tempDsCopy.getTaxonomy(), tempDsCopy.getID(), tempDsCopy.getName());
		// Only the metadata reference is assigned, so the output shares the input's metadata
		// object.
		outDS.metadata = ds.metadata;
		
		try{
			
			Debug.println("Filtering dataset \"" + ds.getName() + "\" by removing all events that took place after the student completed their learning task", Debug.normalLevel);
			
			// Iterate through each sequence
			for(Sequence curSeq : tempDsCopy)
			{
				// Reset for each sequence; once true, the sequence stays in the after-completion
				// state.
				boolean endFound = false;
				Sequence outSeq = curSeq.emptyCopy();
				// Iterate through each event of each sequence
				for(Event event : curSeq)
				{
					List<Item> items = event.getItems();
					// Only the first item of each event is checked for an action. An event with no
					// items, or whose object is not an Action, is treated as having no action.
					Object actionObj = items.isEmpty() ? null : items.get(0).getMetadata().getObj("action");
					Action action = (actionObj instanceof Action) ? (Action)actionObj : null;
					// Example: events [A, perfect final quiz, B, Shutdown, C, Shutdown] yield [A,
					// quiz, Shutdown], logged as truncated from 6 to 3; a sequence with no perfect
					// final quiz is copied whole.
					if(!endFound){
						// isInstance is false for a null action, so events without an action are
						// simply copied.
						if(ActionQuizTaken.class.isInstance(action)){
							ActionQuizTaken quizAction = (ActionQuizTaken)action;
							if((quizAction.getQuizData().getQuizType() == QuizData.QuizType.FINAL) && (quizAction.getQuizData().isPerfect())){
								// The student took their final quiz and scored 100%
								endFound = true;
							}
						}
						Event newEvent = event.deepCopy();
						outSeq.addEvent(newEvent);
					}
					else{
						// Copy the shutdown event and break
						if(ActionShutdown.class.isInstance(action)){
							Event newEvent = event.deepCopy();
							outSeq.addEvent(newEvent);
							// Stopping here drops all later events, including any further
							// shutdowns.
							break;
						}
					}
				}
				if(curSeq.getNumEvents() != outSeq.getNumEvents()){
					Debug.println("Sequence " + curSeq.getName() + " truncated from " + curSeq.getNumEvents() + " to " + outSeq.getNumEvents() + " events.", Debug.normalLevel);
				}
				outDS.addSequence(outSeq);
			}
		}
		catch(Exception e)
		{
			// The exception is only reported; sequences added before it are still returned.
			System.err.println("ERROR in " + getName() + "(" + getDefName() + ") "
					+ "module procedure filterData():  General ELLATEC error while filtering sequential dataset: " + e.getMessage());
	}
		
		Debug.println("Dataset filtering complete.", Debug.normalLevel);
		return outDS;
	}
}
