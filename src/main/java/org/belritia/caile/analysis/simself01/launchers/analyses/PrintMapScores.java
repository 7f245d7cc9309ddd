/*
 * Scores subjects' saved causal and structure maps against each unit's expert maps and writes the
 * results as CSV tables, for units matched by the name prefixes in unitStrings. For each unit,
 * main picks every subject's best-scoring causal map with MapScorer and counts how many subjects'
 * best and final maps hold each link. It writes a per-subject file and an aggregate-link file for
 * causal maps. Structure maps get only a per-subject file, scored as correct links minus
 * getNumberOfIncorrectLinks. Rows go to whichever results file the DataManager has open, so each
 * created file is closed before the next one is created.
 */
package org.belritia.caile.analysis.simself01.launchers.analyses;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.models.DataManager;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.util.MapScorer;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map_quiz.QuizGrader;

public class PrintMapScores {

	//This variable specified the path to the data directory (low level pull data).
	public static final String dataDir = "data"; 
	//This variable specifies the directory for the content resources (descriptor files).
	public static final String contentDir = "content";
	
	/**
	 * Name prefixes handed to getUnitsStartingWith to choose which units are scored.
	 */
	public static final HashSet<String> unitStrings = Sets.newHashSet("climate-change", "thermo");
	
	/**
	 * Counts user links whose source and target names both match some expert link, ignoring any
	 * sign. The break makes each user link add at most 1, but duplicate user links each count:
	 * user A->B, A->B, C->D against expert A->B gives 2.
	 */
	private static <L extends Link> int intersection(Collection<L> userLinks, Collection<L> expertLinks) {
		int i = 0;
		for(Link userLink : userLinks) {
			for(Link expertLink : expertLinks) {
				if(userLink.getSource().getName().equals(expertLink.getSource().getName()) && userLink.getTarget().getName().equals(expertLink.getTarget().getName())) {
					i++;
					break;
				}
			}
		}
		return i;
	}
	
	/**
	 * Linear search that compares with hasSameSourceNameTargetNameSignAs, so the sign must match
	 * as well as both names. An empty collection gives false.
	 */
	private static <L extends CausalLink> boolean contains(L testLink, Collection<L> links) {
		boolean isContained = false; 
		for(CausalLink curLink : links) {
			if(testLink.hasSameSourceNameTargetNameSignAs(curLink)) {
				isContained = true;
				break;
			}
		}
		return isContained; 
	}
	
	/**
	 * Builds the histogram key from the two names and the sign: source X, sign s and target Y give
	 * "X -(s)-> Y". Links that agree on all three share one key across subjects.
	 */
	private static <L extends CausalLink> String canonicalString(L link) {
		String linkStr = "";
		linkStr += link.getSource().getName();
		linkStr += " -(";
		linkStr += link.getSign();
		linkStr += ")-> ";
		linkStr += link.getTarget().getName();
		return linkStr; 
	}
	
	//Counts the user's part-of and signal links that have no matching expert link.
	public static int getNumberOfIncorrectLinks(StructuralMap userMap, StructuralMap expertMap) {
		int correct = 0; 
		correct += intersection(userMap.getPartOfLinks(), expertMap.getPartOfLinks());
		correct += intersection(userMap.getSignalLinks(), expertMap.getSignalLinks());
		int total = 0; 
		total += userMap.getPartOfLinks().size();
		total += userMap.getSignalLinks().size();
		// Never negative, because intersection adds at most 1 per user link. Example: 3 part-of
		// and 2 signal user links, of which 2 and 1 match, give 5 - 3 = 2.
		return total - correct; 
	}
	
	public static void main(String[] args) {
		try {
			DataManager data = new DataManager(dataDir, contentDir);
			System.out.println("***Calculating Causal and Structure Map Scores***");

			for (Unit u : data.getUnitsStartingWith(unitStrings)) {
				// Passes the two history keys that this analysis queries below.
				data.setUnitStore(u, Sets.newHashSet("causal_map.causal-map-history", "structure_map.structural-map-history"));
				System.out.println("Processing unit ("+u.name+", offering: "+u.offeringName+")");
				
				//Get Causal and Strucuture Map lists
				Collection<Subject> subjCMap = data.getSubjectsWithStoreKey("causal_map.causal-map-history");
				Collection<Subject> subjSMap = data.getSubjectsWithStoreKey("structure_map.structural-map-history");
				
				//Check for an empty list:
				if ((subjCMap == null || subjCMap.size() <= 0) && (subjSMap == null || subjSMap.size() <= 0)) {
					// Only a warning: both scoring blocks below test their own list and skip, so
					// no files are written for this unit.
					System.out.println("WARNING: Neither causal map nor structure map history found for any subjects in unit: "+u.offeringName);
				}
				
				//Perform for Causal Maps
				if (!(subjCMap == null || subjCMap.size() <= 0)) {
					//Try to load expert causal map
					CausalMap expCMap = data.findExpertCausalMapByLessonName(u.lessonName);
					// Without an expert causal map, neither causal CSV is created for this unit.
					if (expCMap == null) {
						System.out.println("WARNING: Skipping causal maps for unit "+u.offeringName+" because no expert causal map found.");
					} else {
					data.createResultsFile("causal-map-score-data-"+u.offeringName+".csv", Lists.newArrayList("subject_id", "username", "max_map_score", "best_map_correct_links", "best_map_incorrect_links", "final_map_correct_links", "final_map_incorrect_links"));
					System.out.println("Calculating Causal map scores for unit "+u.offeringName+".");
					CausalMap expMap = expCMap;
					// Keyed by canonicalString: how many subjects' best maps hold each link, and
					// separately their final maps. linkEval keeps one Correct/Incorrect verdict
					// per key, and it depends only on the link, so setting it again from the
					// final-map tally gives the same value.
					HashMap<String, Integer> linkCntBest = new HashMap<String,Integer>();
					HashMap<String, Integer> linkCntFinal = new HashMap<String,Integer>();
					HashMap<String, String> linkEval = new HashMap<String,String>();
					// The maximum score is the expert link count, written unchanged in every row.
					int maxMapScore = expMap.getCausalLinks().size();
					// Loops over all subjects, not just subjCMap; storeDataContains filters out
					// those without history.
					for (Subject s : data.subjects.subjects) {
						// MIN_VALUE lets the first map always win. The strict > keeps the earliest
						// map on ties.
						int bestMapScore = Integer.MIN_VALUE;
						CausalMap bestMap = null; 
						if (data.storeDataContains(s, "causal_map.causal-map-history")) {
							data.loadCausalMapHistory(s);
							for (CausalMap map: data.causalMapHistory) {
								int mapScore = MapScorer.scoreCausalMap(map, expMap);
								if (mapScore > bestMapScore) {
									bestMapScore = mapScore; 
									bestMap = map; 
								}
							}
							//Tally historgram of links
							for (CausalLink curLink : bestMap.getCausalLinks()) {
								String curStr = canonicalString(curLink);
								if (linkCntBest.containsKey(curStr)) {
									int curVal = linkCntBest.get(curStr);
									linkCntBest.put(curStr, curVal+1);
								} else {
									linkCntBest.put(curStr, 1);
									if (contains(curLink, expMap.getCausalLinks())) {
										linkEval.put(curStr, "Correct");
									} else {
										linkEval.put(curStr, "Incorrect");
									}
								}
							}
							// The final map is the last entry in the loaded history.
							CausalMap finalMap = Iterables.getLast(data.causalMapHistory);
							//Tally historgram of links
							for (CausalLink curLink : finalMap.getCausalLinks()) {
								String curStr = canonicalString(curLink);
								if (linkCntFinal.containsKey(curStr)) {
									int curVal = linkCntFinal.get(curStr);
									linkCntFinal.put(curStr, curVal+1);
								} else {
									linkCntFinal.put(curStr, 1);
									if (contains(curLink, expMap.getCausalLinks())) {
										linkEval.put(curStr, "Correct");
									} else {
										linkEval.put(curStr, "Incorrect");
									}
								}
							}
							List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
							nextLine.add(Integer.toString(maxMapScore));
							// Correct and incorrect counts are reported for the best map and then
							// for the final map, both against the same expert map.
							nextLine.add(Integer.toString(MapScorer.getNumCorrectLinks(bestMap, expMap)));
							nextLine.add(Integer.toString(MapScorer.getNumIncorrectLinks(bestMap, expMap)));
							nextLine.add(Integer.toString(MapScorer.getNumCorrectLinks(Iterables.getLast(data.causalMapHistory), expMap)));
							nextLine.add(Integer.toString(MapScorer.getNumIncorrectLinks(Iterables.getLast(data.causalMapHistory), expMap)));
							data.writeResultsLine(nextLine);
						} else {
							System.out.println("WARNING: Skipping subject  "+s.subjectId+" because no causal map history found.");
						}
					}
					// Closes the per-subject file before creating the aggregate one.
					data.closeResultsFile();
					data.createResultsFile("causal-map-agg-links-"+u.offeringName+".csv", Lists.newArrayList("link", "countBestMap", "countFinalMap", "type"));
					// Union of both key sets, so a link seen only in final maps still gets a row,
					// with a best count of 0.
					Set<String> links = new HashSet<String>();
					links.addAll(linkCntBest.keySet());
					links.addAll(linkCntFinal.keySet());
					for(String curLink : links) {
						Integer curCntBest = linkCntBest.get(curLink);
						Integer curCntFinal = linkCntFinal.get(curLink);
						if(curCntBest == null) { curCntBest = 0; }
						if(curCntFinal == null) { curCntFinal = 0; }
						// Always found, since every key was put into linkEval when it was first
						// tallied.
						String curType = linkEval.get(curLink);
						List<String> nextLine = Lists.newArrayList(curLink, Integer.toString(curCntBest), Integer.toString(curCntFinal), curType);
						data.writeResultsLine(nextLine);
					}
					data.closeResultsFile();
					}
				}
				
				if (!(subjSMap == null || subjSMap.size() <= 0)) {
					data.createResultsFile("structure-map-score-data-"+u.offeringName+".csv", Lists.newArrayList("subject_id", "username", "max_map_score", "best_map_correct_links", "best_map_incorrect_links", "final_map_correct_links", "final_map_incorrect_links"));
					StructuralMap expMap = data.findExpertStructureMapByLessonName(u.lessonName);
					// An expert map with no entities is treated the same as a missing one.
					if (expMap == null || expMap.getEntities().size() == 0) {
						System.out.println("WARNING: Skipping unit "+u.offeringName+" because no expert causal or structure map found.");
						data.closeResultsFile();
					} else {
						System.out.println("Calculating Structure map scores for unit "+u.offeringName+".");
						// The maximum is the expert's part-of plus signal link counts.
						int maxMapScore = expMap.getPartOfLinks().size()+expMap.getSignalLinks().size();
						for (Subject s : data.subjects.subjects) {
							int bestMapScore = Integer.MIN_VALUE;
							StructuralMap bestMap = null; 
							if (data.storeDataContains(s, "structure_map.structural-map-history")) {
								data.loadStructureMapHistory(s);
								for (StructuralMap map: data.structureMapHistory) {
									int correctScore = QuizGrader.getNumberOfCorrectLinks(map, expMap);
									int incorrectScore = getNumberOfIncorrectLinks(map, expMap);
									// Penalises wrong links: 4 correct and 1 incorrect scores 3,
									// which beats 5 correct and 3 incorrect at 2.
									int mapScore = correctScore - incorrectScore;
									if (mapScore > bestMapScore) {
										bestMapScore = mapScore; 
										bestMap = map; 
									}
								}
								List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
								nextLine.add(Integer.toString(maxMapScore));
								nextLine.add(Integer.toString(QuizGrader.getNumberOfCorrectLinks(bestMap, expMap)));
								nextLine.add(Integer.toString(getNumberOfIncorrectLinks(bestMap, expMap)));
								// The final map is the last entry in the loaded structure map
								// history.
								nextLine.add(Integer.toString(QuizGrader.getNumberOfCorrectLinks(Iterables.getLast(data.structureMapHistory), expMap)));
								nextLine.add(Integer.toString(getNumberOfIncorrectLinks(Iterables.getLast(data.structureMapHistory), expMap)));
								data.writeResultsLine(nextLine);
							} else {
								System.out.println("WARNING: Skipping subject  "+s.subjectId+" because no structure map history found.");
							}
						}
						data.closeResultsFile();
					}
				}
			}			

			System.out.println("***Analysis Complete***");
			System.out.println();
		} catch (Exception e) {
			// Any exception stops the remaining units; the stack trace and the message are both
			// printed.
			e.printStackTrace();
			System.out.println("ERROR: Exception caught: "+e.getMessage());
		}
	}
}
