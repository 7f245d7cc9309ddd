/*
 * Answers a CausalQuestion against a CausalMap by finding every path of causal links from the
 * source entity to the target entity and combining the signs along each path. depthFirstSearch
 * builds these paths and tracks visited entity names, so no entity repeats within a path.
 * evaluatePath turns each path into +1 or -1: it starts from the question's effect and flips once
 * per decreasing link. getAnswer tallies those results, and the other public methods rerun the
 * full search to return the paths, links or entities involved.
 */
package org.belritia.caile.modules.causalmap.util.reasoning;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;

public class CausalReasoner {

    /**
     * Counts paths by overall sign. Only positive paths gives INCREASE, only negative gives
     * DECREASE, a mix gives DEPENDS, and no path gives UNKNOWN. For example, with an INCREASES
     * question, a path of two increase links yields +1 and a path with one decrease link yields
     * -1, so the answer is DEPENDS.
     */
    public static AnsweredQuestion.Answer getAnswer(CausalMap map, CausalQuestion question) {
            
        Stack<String> visitedConcepts = new Stack<String>();
        // The source is marked visited before the search, so no path can loop back through it.
        visitedConcepts.push(question.getSourceEntity().getName());
        
        List<CausalPath> paths = depthFirstSearch(map, question, question.getSourceEntity(), new Stack<CausalLink>(), visitedConcepts);
        
        // Also reached when the source is absent from the map, because the search then returns no
        // paths.
        if(paths.size() == 0){
            return AnsweredQuestion.Answer.UNKNOWN;
        }
        
        int increasePaths = 0;
        int decreasePaths = 0;
        
        for(CausalPath p : paths) {
            int pathAnswer = evaluatePath(map, p, question.getEffect());
            
            if(pathAnswer == 1) increasePaths++;
            else if(pathAnswer == -1) decreasePaths++;
        }
        
        if(increasePaths > 0 && decreasePaths == 0)return AnsweredQuestion.Answer.INCREASE;
        else if(increasePaths == 0 && decreasePaths > 0) return AnsweredQuestion.Answer.DECREASE;
        else return AnsweredQuestion.Answer.DEPENDS;
    }
    

    public static List<CausalPath> getPathsInAnswer(CausalMap map, CausalQuestion question){
        Stack<String> visitedConcepts = new Stack<String>();
        visitedConcepts.push(question.getSourceEntity().getName());
        
        List<CausalPath> paths = depthFirstSearch(map, question, question.getSourceEntity(), new Stack<CausalLink>(), visitedConcepts);
        
        return paths;
    }
    
    public static List<CausalPath> getIncreasePathsInAnswer(CausalMap map, CausalQuestion question){
        List<CausalPath> paths = getPathsInAnswer(map, question);
        List<CausalPath> increasePaths = Lists.newArrayList();
        
        for(CausalPath p : paths){
            // evaluatePath only yields 1 or -1, so each path lands in exactly one of the increase
            // or decrease lists.
            if(getEffectOfPath(map, p, question.getEffect()) == CausalQuestion.Effect.INCREASES){
                increasePaths.add(p);
            }
        }
        
        return increasePaths;
    }
    
    public static List<CausalPath> getDecreasePathsInAnswer(CausalMap map, CausalQuestion question){
        List<CausalPath> paths = getPathsInAnswer(map, question);
        List<CausalPath> decreasePaths = Lists.newArrayList();
        
        for(CausalPath p : paths){
            if(getEffectOfPath(map, p, question.getEffect()) == CausalQuestion.Effect.DECREASES){
                decreasePaths.add(p);
            }
        }
        
        return decreasePaths;
    }
    
    public static List<CausalLink> getLinksInAnswer(CausalMap map, CausalQuestion question){
        List<CausalPath> paths = getPathsInAnswer(map, question);
        List<CausalLink> relationships = new LinkedList<CausalLink>();
        
        for(CausalPath path : paths) {
           
            for(CausalLink newRelationship : path.getCausalLinks()) {
                // Duplicates are found by a linear scan with CausalLink.equals, which keeps links
                // in order of first appearance; the cost grows with the square of the link count.
                boolean found = false;
                for(CausalLink oldRelationship : relationships)
                    if(newRelationship.equals(oldRelationship))
                        found = true;
                
                if(!found)
                    relationships.add(newRelationship);
            }
        }
        return relationships;
    }
    
    public static List<Entity> getEntitiesInAnswer(CausalMap map, CausalQuestion question){
        List<CausalPath> paths = getPathsInAnswer(map, question);
        // The HashSet removes entities shared by several paths, so the returned list has no set
        // order.
        Set<Entity> entities = new HashSet<Entity>();
        for(CausalPath path : paths) {
            for(CausalLink link : path.getCausalLinks()) {
                entities.add(link.getSource());
                entities.add(link.getTarget());
            }
        }
        List<Entity> listOfEntities = new LinkedList<Entity>();
        listOfEntities.addAll(entities);
        return listOfEntities;
    }
    
    /**
     * Maps -1 to DECREASES and +1 to INCREASES; the null default is not reached, since
     * evaluatePath returns only those two values.
     */
    public static CausalQuestion.Effect getEffectOfPath(CausalMap map, CausalPath path, CausalQuestion.Effect initialEffect){
        int value = evaluatePath(map, path, initialEffect);
        switch(value) {
            case -1: return CausalQuestion.Effect.DECREASES;
            case  1: return CausalQuestion.Effect.INCREASES;
            default: return null;
        }
    }
    
    /**
     * Only DECREASE links flip the value, and any other sign keeps it. For example, a DECREASES
     * question starts at -1; through one DECREASE link and one other link it ends at +1.
     */
    private static int evaluatePath(CausalMap map, CausalPath path, CausalQuestion.Effect initialEffect) {
        int value;
        if(initialEffect.equals(CausalQuestion.Effect.INCREASES)) {
            value = 1;
        }
        else{
            value = -1;
        }
        
        for(CausalLink l : path.getCausalLinks()) {
            if(l.getSign().equals(CausalLink.Sign.DECREASE)) {
                value *= -1;
            }
        }
        return value;
    }
    
    private static List<CausalPath> depthFirstSearch(CausalMap map, CausalQuestion question, Entity currentConcept, Stack<CausalLink> traversedLinks, Stack<String> visitedConcepts){
        List<CausalPath> paths = new LinkedList<CausalPath>();

        // Ends the branch when the current entity's name is not in the map, which also covers a
        // source the map lacks.
        if(map.findEntityByName(currentConcept.getName()) == null){   
            return paths;
        }
        
        // Reaching the target ends the branch, so paths never continue past it. If the source is
        // the target, one empty path is recorded, and it evaluates to the question's own effect.
        if(currentConcept.getName().equals(question.getTargetEntity().getName())) {   
            paths.add(new CausalPath(traversedLinks));
        } else {
            Collection<CausalLink> outgoingLinks = map.findCausalLinksBySourceName(currentConcept.getName());

            for(CausalLink l : outgoingLinks) {
                if(!visitedConcepts.contains(l.getTarget().getName())){
                    // Each branch gets fresh copies of the visited names and traversed links, so
                    // sibling branches never see each other's steps and nothing has to be popped
                    // on return.
                    Stack<String> v = new Stack<String>();
                    for(String conceptName : visitedConcepts){
                        v.add(conceptName);
                    }
                    v.push(l.getTarget().getName());
                    
                    Stack<CausalLink> relationships = new Stack<CausalLink>();
                    for(CausalLink r : traversedLinks){
                        relationships.add(r);
                    }
                    relationships.push(l);
                    
                    List<CausalPath> p = depthFirstSearch(map, question, l.getTarget(), relationships, v);
                    paths.addAll(p);
                }
            }
        }
        return paths;
    }
    
    /**
     * Keeps the effect across an INCREASE link and inverts it across any other sign, the one-step
     * form of the rule in evaluatePath.
     */
    public static CausalQuestion.Effect chainEffectThroughCausalLink(CausalQuestion.Effect e, CausalLink l){
        if(l.getSign().equals(CausalLink.Sign.INCREASE)){
            return e;
        } else {
            return e.invert();
        }
    }
}
