/*
 * Compares a test causal map with a criterion map link by link, matching on source and target
 * entity names and then on sign. Each getX method builds a fresh list and each getNumX takes its
 * size, so counts are recomputed on every call. scoreCausalMap subtracts the incorrect count from
 * the correct count, and the List overloads grade any chosen set of test links instead of a whole
 * map.
 */
package org.belritia.caile.modules.causalmap_quiz.util;

import com.google.common.collect.Lists;

import java.util.List;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;

public class MapScorer {
  /**
   * Each test link is either correct or incorrect, so the score is twice the correct count minus
   * the test map's link count, and it can be negative. For example, 5 links with 3 matching give 3
   * - 2 = 1. Missing criterion links do not lower it.
   */
  public static int scoreCausalMap(CausalMap testMap, CausalMap criterionMap) {
    return getNumCorrectLinks(testMap, criterionMap) - getNumIncorrectLinks(testMap, criterionMap);
  }
  
  public static List<CausalLink> getCorrectLinks(CausalMap testMap, CausalMap criterionMap){
	  List<CausalLink> links = Lists.newArrayList();
	  for(CausalLink testLink: testMap.getCausalLinks()){
		  CausalLink expertLink = criterionMap.findCausalLinkBySourceTargetName(testLink.getSource().getName(), testLink.getTarget().getName());
		  // A null lookup means the criterion map has no link between entities with those names.
		  // The sign must also be equal under ==.
		  if(expertLink != null && testLink.getSign() == expertLink.getSign()){
			    links.add(testLink);
		  }
	  }
	  return links;
  }
  
  public static int getNumCorrectLinks(CausalMap testMap, CausalMap criterionMap){
	  return getCorrectLinks(testMap, criterionMap).size();
  }
  
  public static List<CausalLink> getIncorrectLinks(CausalMap testMap, CausalMap criterionMap){
	  List<CausalLink> links = Lists.newArrayList();
	  for(CausalLink testLink: testMap.getCausalLinks()){
		  CausalLink expertLink = criterionMap.findCausalLinkBySourceTargetName(testLink.getSource().getName(), testLink.getTarget().getName());
		  // This is the exact complement of the test in getCorrectLinks, so it catches both absent
		  // links and wrong signs.
		  if(expertLink == null || testLink.getSign() != expertLink.getSign()){
			  links.add(testLink);
		  }
	  }
	  return links;
  }
  
  public static int getNumIncorrectLinks(CausalMap testMap, CausalMap criterionMap){
	  return getIncorrectLinks(testMap, criterionMap).size();
  }
  
  public static List<CausalLink> getMissingLinks(CausalMap testMap, CausalMap criterionMap){
	  List<CausalLink> links = Lists.newArrayList();
	  for(CausalLink expertLink: criterionMap.getCausalLinks()){
		  CausalLink testLink = testMap.findCausalLinkBySourceTargetName(
				  expertLink.getSource().getName(), expertLink.getTarget().getName());
		  // This walks the criterion map instead of the test map, so a link drawn with the wrong
		  // sign is reported twice: here as the expert link, and by getIncorrectLinks as the test
		  // link.
		  if(testLink == null || testLink.getSign() != expertLink.getSign()){
			  links.add(expertLink);
		  }
	  }
	  return links;
  }
  
  public static int getNumMissingLinks(CausalMap testMap, CausalMap criterionMap){
	  return getMissingLinks(testMap, criterionMap).size();
  }
  
  /**
   * This uses the same matching as the map overload. Each listed link is checked on its own, so a
   * link that appears twice in the list is counted twice.
   */
  public static List<CausalLink> getCorrectLinks(List<CausalLink> testLinks, CausalMap criterionMap){
	  List<CausalLink> links = Lists.newArrayList();
	  for(CausalLink testLink: testLinks){
		  CausalLink expertLink = criterionMap.findCausalLinkBySourceTargetName(testLink.getSource().getName(), testLink.getTarget().getName());
		  if(expertLink != null && testLink.getSign() == expertLink.getSign()){
			    links.add(testLink);
		  }
	  }
	  return links;
  }
  
  public static int getNumCorrectLinks(List<CausalLink> testLinks, CausalMap criterionMap){
	  return getCorrectLinks(testLinks, criterionMap).size();
  }
  
  
  public static List<CausalLink> getIncorrectLinks(List<CausalLink> testLinks, CausalMap criterionMap){
	  List<CausalLink> links = Lists.newArrayList();
	  for(CausalLink testLink: testLinks){
		  CausalLink expertLink = criterionMap.findCausalLinkBySourceTargetName(testLink.getSource().getName(), testLink.getTarget().getName());
		  if(expertLink == null || testLink.getSign() != expertLink.getSign()){
			  links.add(testLink);
		  }
	  }
	  return links;
  }
  
  public static int getNumIncorrectLinks(List<CausalLink> testLinks, CausalMap criterionMap){
	  return getIncorrectLinks(testLinks, criterionMap).size();
  }
}
