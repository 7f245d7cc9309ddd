/*
 * Computes, per unit and per subject, how long a learner read science book pages, writing one CSV
 * row per subject. Only page views in the "science_resources" activity count, and they are split
 * at minReadTime. Long reads are then filtered by whether the page's content disagrees with the
 * learner's map as replayed up to that read, and then by whether a non-page action within
 * supportWindow is supported by the read. main feeds each subject's ordered action list, plus the
 * lesson's resource metadata and expert map, to the four calculators.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.util.MapScorer;

public class CalculateReadingData {
	/**
	 * Five minutes (300000 ms) after a read, within which a supported action must fall.
	 */
	public static Duration supportWindow = new Duration(5*60*1000);
	/**
	 * Ten seconds. Long reads must exceed it and short reads must be below it, so a read of
	 * exactly 10000 ms is counted in neither column.
	 */
	public static Duration minReadTime = new Duration(10*1000);

	public static void main(String[] args) {
		try{
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			for(Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change","thermo"))){
				data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
				data.createResultsFile("reading-data-"+u.offeringName+".csv", Lists.newArrayList(
						"subject_id","username", 
						"Time Reading Science Book (ms - < 10s per read)", 
						"Time Reading Science Book (ms - >= 10s per read)", 
						"Time Reading Science Book Pages that Generate Potential (ms - >= 10s per read)", 
						"Time Reading Science Book Pages that Supported an Edit (ms - >= 10s per read)"));

				// An exception from any subject leaves through the outer catch and ends the whole
				// run, including all later units.
				for(Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")){
					data.loadCoherenceGraph(u, s);

					List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
					nextLine.add(Long.toString(calcScienceBookReadingTimeFromShortReads(data.coherenceGraph, minReadTime).getMillis()));
					nextLine.add(Long.toString(calcScienceBookReadingTimeFromLongReads(data.coherenceGraph, minReadTime).getMillis()));
					nextLine.add(Long.toString(calcPotentialGeneratingScienceBookLongReadTime(data.coherenceGraph, data.findResourceMetaDataByLessonName(u.lessonName), data.findExpertMapByLessonName(u.lessonName), minReadTime).getMillis()));
					nextLine.add(Long.toString(calcPotentialGeneratingScienceBookLongReadTimeThatProvidesSupport(data.coherenceGraph, data.findResourceMetaDataByLessonName(u.lessonName), data.findExpertMapByLessonName(u.lessonName), minReadTime).getMillis()));
					data.writeResultsLine(nextLine);
				}
				data.closeResultsFile();
				System.out.println("***Analysis of "+u.name+" complete***");
			}
			System.out.println("Analysis Complete");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Applies the filters in this order: activity name, length above minTimeOfRead, page potential
	 * against the replayed map, then support. Only reads passing all four add their duration.
	 */
	public static Duration calcPotentialGeneratingScienceBookLongReadTimeThatProvidesSupport(List<AbstractAction> graph, ScienceResourcesMetaData resourcesMetaData, CausalMap expertMap, Duration minTimeOfRead){
		Duration duration = new Duration(0);
		CausalMap currentMap = CausalMap.builder().build();
		for(int i=0; i<graph.size(); i++){
			AbstractAction a = graph.get(i);
			// The map is replayed before the type check, so it includes every action up to and
			// including this read.
			currentMap = Functions.getMapAfterAction(a, currentMap);
			if(ViewPageAction.class.isInstance(a)){
				ViewPageAction action = (ViewPageAction)a;
				if(action.getActivityName().equals("science_resources")){
					if(minTimeOfRead.isShorterThan(a.getDuration())){
						if(pageGeneratesPotential(currentMap, action.getPageId(), resourcesMetaData, expertMap)){
							if(actionProvidesSupport(graph, action, i)){
								duration = duration.plus(a.getDuration());
							}
						}
					}
				}
			}
		}
		return duration;
	}

	/**
	 * Returns true for the first non-page action within supportWindow after the read at index that
	 * the read supports; otherwise returns false.
	 */
	public static boolean actionProvidesSupport(List<AbstractAction> graph, ViewPageAction action, int index){
		List<AbstractAction> possibleSupportedActions = Functions.getActionsInTimeWindowAfterAction(graph, action, index, supportWindow);
		for(AbstractAction a : possibleSupportedActions){
			if(!ViewPageAction.class.isInstance(a))
				if(action.supports(a))
					return true;
		}
		return false;	
	}

	/**
	 * Same as the support variant minus the support check, so for the same inputs it never returns
	 * less.
	 */
	public static Duration calcPotentialGeneratingScienceBookLongReadTime(List<AbstractAction> graph, ScienceResourcesMetaData resourcesMetaData, CausalMap expertMap, Duration minTimeOfRead){
		Duration duration = new Duration(0);
		CausalMap currentMap = CausalMap.builder().build();
		for(AbstractAction a : graph){
			currentMap = Functions.getMapAfterAction(a, currentMap);
			if(ViewPageAction.class.isInstance(a)){
				ViewPageAction action = (ViewPageAction)a;
				if(action.getActivityName().equals("science_resources")){
					if(minTimeOfRead.isShorterThan(a.getDuration())){
						if(pageGeneratesPotential(currentMap, action.getPageId(), resourcesMetaData, expertMap)){
							duration = duration.plus(a.getDuration());
						}
					}
				}
			}
		}
		return duration;
	}

	/**
	 * A page generates potential when some link it shows is missing from the learner's map or has
	 * a different sign there. It also does when a link that MapScorer counts as incorrect against
	 * the expert map has both its source and target entities on the page. Example: the page shows
	 * A to B positive and the learner has no A to B link, which gives true. Link confidence is not
	 * checked here.
	 */
	public static boolean pageGeneratesPotential(CausalMap currentMap, String pageId, ScienceResourcesMetaData resourcesMetaData, CausalMap expertMap){
		for(CausalLink link : resourcesMetaData.causalLinksOnTextPage(pageId)){
			CausalLink mapLink = currentMap.findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
			if(mapLink == null || mapLink.getSign()!=link.getSign())
				return true;
		}
		for(CausalLink link : MapScorer.getIncorrectLinks(currentMap, expertMap))
			if(resourcesMetaData.entityIsOnPage(link.getSource(),pageId) && resourcesMetaData.entityIsOnPage(link.getTarget(), pageId))
				return true;
		return false;
	}

	/**
	 * Sums science book reads strictly shorter than maxTimeOfRead; page views from other
	 * activities are ignored.
	 */
	public static Duration calcScienceBookReadingTimeFromShortReads(List<AbstractAction> graph, Duration maxTimeOfRead){
		Duration duration = new Duration(0);
		for(AbstractAction a : graph){
			if(ViewPageAction.class.isInstance(a)){
				ViewPageAction action = (ViewPageAction)a;
				if(action.getActivityName().equals("science_resources")){
					if(a.getDuration().isShorterThan(maxTimeOfRead)){
						duration = duration.plus(a.getDuration());
					}
				}
			}
		}
		return duration;
	}

	/**
	 * Sums science book reads strictly longer than minTimeOfRead; page views from other activities
	 * are ignored.
	 */
	public static Duration calcScienceBookReadingTimeFromLongReads(List<AbstractAction> graph, Duration minTimeOfRead){
		Duration duration = new Duration(0);
		for(AbstractAction a : graph){
			if(ViewPageAction.class.isInstance(a)){
				ViewPageAction action = (ViewPageAction)a;
				if(action.getActivityName().equals("science_resources")){
					if(minTimeOfRead.isShorterThan(a.getDuration()))
						duration = duration.plus(a.getDuration());
				}
			}
		}
		return duration;
	}
}
