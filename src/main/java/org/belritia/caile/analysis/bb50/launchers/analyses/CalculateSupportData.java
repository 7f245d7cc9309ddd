/*
 * Scans the coherence graph of each subject in units whose names start with "climate-change" or
 * "thermo", and for each causal-link edit looks back up to 120 minutes for the nearest earlier
 * action that supports it. One CSV row is written per edit that finds a qualifying supporter. The
 * row holds the edit's class, the supporter's class, the supporter's duration and the gap from the
 * supporter's end to the edit's start. The DataManager holds the open results file, the unit store
 * and the loaded graph, so the file is created before the unit loop and closed after it.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;

public class CalculateSupportData
{
	public static void main(String[] args)
	{
		try
		{
			final DataManager data = new DataManager("data", "content", "tutorial-problems");
			
			data.createResultsFile("support-data.csv", 
					Lists.newArrayList("Supported Action", "Supporting Action", "Duration of Supporting Action (ms)", "Time Between Actions"));

			// Loop through the units
			for(Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo")))
			{
				// Sets the unit's store before subjects are listed by the same store key below.
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));

				// Loop through each subject with a coherence graph
				for(Subject s : data.getSubjectsWithStoreKey("default.coherence-graph"))
				{
					data.loadCoherenceGraph(u, s);
					
					for(int i = 0; i < data.coherenceGraph.size(); i++)
					{
						AbstractAction graphAction = data.coherenceGraph.get(i);
						
						// Entity deletions count as link edits only when they removed at least one
						// causal link.
						if(AddCausalLinkAction.class.isInstance(graphAction)
								|| ChangeCausalLinkSignAction.class.isInstance(graphAction)
								|| DeleteCausalLinkAction.class.isInstance(graphAction)
								|| (DeleteEntityAction.class.isInstance(graphAction) && ((DeleteEntityAction)graphAction).getDeletedLinks().size() > 0)
								|| MarkCausalLinkCorrectAction.class.isInstance(graphAction))
						{
							// 120 * 60 * 1000 = 7,200,000 ms, a two-hour window ending at this
							// action; the index i is passed along with the action.
							final List<AbstractAction> possibleSupportingActions120m = Functions.getActionsInTimeWindowBeforeAction(data.coherenceGraph, graphAction, i, new Duration(120L * 60L * 1000L));
							
							// Walk backwards from the action and record the nearest qualifying supporting action
							for(AbstractAction possibleSupportingAction : Lists.reverse(possibleSupportingActions120m))
							{
								// Each candidate is wrapped in a one-element set, so support is
								// judged for that single action on its own.
								if(graphAction.isSupportedBy(Sets.newHashSet(possibleSupportingAction)))
								{
									// Graded-question views qualify only when longer than 2,000
									// ms; isLongerThan is strict, so a view of exactly 2 s fails
									// and the scan goes on to earlier actions.
									if(ViewGradedQuestionsAction.class.isInstance(possibleSupportingAction) || ViewGradedCausalQuestionExplanationAction.class.isInstance(possibleSupportingAction))
									{
										if(possibleSupportingAction.getDuration().isLongerThan(new Duration(2L * 1000L)))
										{
											// The last column is the time from the supporter's end
											// to the edit's start, e.g. an end at 10:00:05 and a
											// start at 10:00:35 give 30000.
											data.writeResultsLine(Lists.newArrayList(graphAction.getClass().getSimpleName(),
													possibleSupportingAction.getClass().getSimpleName(),
													Long.toString(possibleSupportingAction.getDuration().getMillis()),
													Long.toString(new Duration(possibleSupportingAction.getEndTime(), graphAction.getStartTime()).getMillis())));										
											// Stopping here keeps only the nearest qualifying
											// supporter, so each edit yields at most one row.
											break;
										}
									}
									else if(ViewPageAction.class.isInstance(possibleSupportingAction))
									{
										// Page views need more than 10,000 ms; shorter ones are
										// skipped and the backward scan continues.
										if(possibleSupportingAction.getDuration().isLongerThan(new Duration(10L * 1000L)))
										{
											data.writeResultsLine(Lists.newArrayList(graphAction.getClass().getSimpleName(),
													possibleSupportingAction.getClass().getSimpleName(),
													Long.toString(possibleSupportingAction.getDuration().getMillis()),
													Long.toString(new Duration(possibleSupportingAction.getEndTime(), graphAction.getStartTime()).getMillis())));										
											break;
										}
									}
									else
									{
										// Any other supporting action type qualifies whatever its
										// duration.
										data.writeResultsLine(Lists.newArrayList(graphAction.getClass().getSimpleName(),
												possibleSupportingAction.getClass().getSimpleName(),
												Long.toString(possibleSupportingAction.getDuration().getMillis()),
												Long.toString(new Duration(possibleSupportingAction.getEndTime(), graphAction.getStartTime()).getMillis())));										
										break;
									}
								}
							}
						}
					}
				}
			}

			// Runs once, after every unit and subject has been written.
			data.closeResultsFile();
			
			System.out.println("Analysis Complete");
			
		}
		catch(Exception e)
		{
			// Any exception ends the whole run here, so "Analysis Complete" is printed only when
			// every unit finished.
			e.printStackTrace();
		}	
	}
}
