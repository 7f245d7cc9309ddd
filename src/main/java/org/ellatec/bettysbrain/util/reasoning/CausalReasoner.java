package org.ellatec.bettysbrain.util.reasoning;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.CausalMap;
import org.ellatec.bettysbrain.util.models.Entity;

/**
 * Answers questions by listing every simple path from source to target by concept name.
 */
public class CausalReasoner {
	/**
	 * Traverses all the paths through a causal map from the source node to 
	 * the target node. The link signs along each path are multiplied, 
	 * giving either a positive or negative effect along the path. 
	 */
	public static AnsweredQuestion.Answer getAnswer(CausalMap map, CausalQuestion question) {
		Stack<String> visitedConcepts = new Stack<String>();
		// Marking the source as visited stops any path from looping back to it.
		visitedConcepts.push(question.getSourceEntity().getName());
		
		List<CausalPath> paths = depthFirstSearch(map, question, question.getSourceEntity(), new Stack<CausalLink>(), visitedConcepts);
		
		// When source and target share a name, the search returns one empty path, so the answer
		// equals the asked effect.
		if (paths.size() == 0)	// Concepts aren't linked
			return AnsweredQuestion.Answer.UNKNOWN;
		
		int increasePaths = 0;
		int decreasePaths = 0;
		
		for (CausalPath p: paths) {
			int pathAnswer = evaluatePath(map, p, question.getEffect());
			if (pathAnswer == 1)
				increasePaths++;
			else if (pathAnswer == -1)
				decreasePaths++;
		}
		
		// evaluatePath yields only 1 or -1, so the final branch means the paths disagree. For
		// example, one positive path and one negative path give DEPENDS.
		if (increasePaths > 0 && decreasePaths == 0)
			return AnsweredQuestion.Answer.INCREASE;
		else if (increasePaths == 0 && decreasePaths > 0)
			return AnsweredQuestion.Answer.DECREASE;
		else	// Both #IncreaseOutcomes and #DecreaseOutcomes > 0
			return AnsweredQuestion.Answer.DEPENDS;
	}
	
	/**
	 * Get all the possible paths through which a given CausalQuestion
	 * can be answered. 
	 */
	public static List<CausalPath> getPathsInAnswer(CausalMap map, CausalQuestion question) {
		// Each call reruns the full search. Callers needing paths, links and entities pay for it
		// three times.
		Stack<String> visitedConcepts = new Stack<String>();
		visitedConcepts.push(question.getSourceEntity().getName());
		
		List<CausalPath> paths = depthFirstSearch(map, question, 
				question.getSourceEntity(), new Stack<CausalLink>(), visitedConcepts);
		
		return paths;
	}
	
	public static List<CausalLink> getLinksInAnswer(CausalMap map, CausalQuestion question) {
		List<CausalPath> paths = getPathsInAnswer(map, question); 
		List<CausalLink> relationships = new LinkedList<CausalLink>();
		
		for (CausalPath p: paths) {
			for (CausalLink newRelationship: p.getCausalLinks()) {
				boolean found = false;
				// Linear scan using CausalLink.equals. It keeps each link at its first appearance,
				// in path order.
				for (CausalLink oldRelationship: relationships) {
					if (newRelationship.equals(oldRelationship)) {
						found = true;
					}
				}
				if (!found) {
					relationships.add(newRelationship);
				}
			}
		}
		return relationships;
	}
	
	public static List<Entity> getEntitiesInAnswer(CausalMap map, CausalQuestion question) {
		List<CausalPath> paths = getPathsInAnswer(map, question);
		// The HashSet relies on Entity equals/hashCode. The returned list has no defined order.
		Set<Entity> entities = new HashSet<Entity>();
		
		for (CausalPath p: paths) {
			for (CausalLink l: p.getCausalLinks()) {
				entities.add(l.getSource());
				entities.add(l.getTarget());
			}
		}
		
		List<Entity> listOfEntities = new LinkedList<Entity>();
		listOfEntities.addAll(entities);
		return listOfEntities;
	}
	
	/**
	 * Get the directional effect of a given pathway, e.g. +(-)+
	 * The effect is always from the beginning to the end of the path. 
	 * So if the path is A -( - )-> B -( + )-> C -( + )-> D, then the effect
	 * of the path is: A increases, then D decreases. To put it another way, 
	 * the effect of the path is: if A increases, then what happens to D?
	 * @param initialEffect	The initial effect that we apply to the source.
	 */
	public static CausalQuestion.Effect getEffectOfPath(CausalMap map, CausalPath path, CausalQuestion.Effect initialEffect) {
		int value = evaluatePath(map, path, initialEffect);
		
		switch (value) {
		case 1:
			return CausalQuestion.Effect.INCREASES;
		case -1:
			return CausalQuestion.Effect.DECREASES;
		default:
			return null;
		}
	}
	
	/**
	 * Calculates the effect of traversing over a path, given an initial effect
	 * @param path
	 * 		The causal pathway
	 * @param initialEffect
	 * 		The effect applied to the start of the path, e.g. INCREASES means
	 * 		if A increases, what happens to all the things that follow? 
	 * @return	-1 if the effect comes out to be negative (a decrease),
	 * 			otherwise 1 (an increase). 
	 */
	private static int evaluatePath(CausalMap map, CausalPath path, CausalQuestion.Effect initialEffect) {
		// Only the parity of DECREASE links matters. For example, INCREASES through -, +, + gives
		// -1.
		int value;
		if (initialEffect.equals(CausalQuestion.Effect.INCREASES)) {
			value = 1;
		} else {
			value = -1;
		}
		
		for (CausalLink l: path.getCausalLinks()) {
			// For each relationship in the path, invert the value if the
			// relationship is negative, inverting doesn't change a positive
			// relationship.   
			if (l.getSign().equals(CausalLink.Sign.DECREASE))
				value *= -1;
		}
		
		return value;
	}
	
	/**
	 * Depth-first search for traversing between two nodes
	 * in the map and find all the paths by which this interaction can be made
	 * possible.
	 * 
	 * Traverses all the paths from start node to end node. Does not follow a
	 * link to a node that was already visited on the current path.
	 */
	private static List<CausalPath> depthFirstSearch(CausalMap map, CausalQuestion question, Entity currentConcept, 
			Stack<CausalLink> traversedLinks, Stack<String> visitedConcepts) {
	
		List<CausalPath> paths = new LinkedList<CausalPath>();
		
		// A concept not found in the map, including the source itself, ends the branch with no
		// paths.
		if (map.findEntityByName(currentConcept.getName()) == null) {
			return paths;
		}
		
		// If we reach the end concept, then we return the path traversed so far.
		// Otherwise we continue down all the outgoing edges from the current concept.
		if (currentConcept.getName().equals(question.getTargetEntity().getName())) {
			paths.add(new CausalPath(traversedLinks));
			return paths;
		}
		
		Collection<CausalLink> outgoingLinks = map.findCausalLinksBySourceName(currentConcept.getName());
		
		for (CausalLink outgoingRelationship: outgoingLinks) {
			// If we've already visited this node on the current path
			// then don't continue down this path.
			if (!visitedConcepts.contains(outgoingRelationship.getTarget().getName())) {
				// Copy the stack of visitedConcepts but add the next concept as well.
				Stack<String> v = new Stack<String>();
				for (String conceptName: visitedConcepts) {
					v.add(conceptName);
				}
				v.push(outgoingRelationship.getTarget().getName());
				
				// Copy the stack of traversed relationships but add the next outgoing
				// edge onto the stack.
				Stack<CausalLink> links = new Stack<CausalLink>();
				for (CausalLink r: traversedLinks) {
					links.add(r);
				}
				links.push(outgoingRelationship);
				
				List<CausalPath> p = depthFirstSearch(map, question, outgoingRelationship.getTarget(), links, v);
				paths.addAll(p);
			}
		}
		
		return paths;
	}
	
	public static CausalQuestion.Effect chainEffectThroughCausalLink(CausalQuestion.Effect e, CausalLink l) {
		// A single-link step: an INCREASE link keeps the effect, and any other sign inverts it.
		if (l.getSign().equals(CausalLink.Sign.INCREASE))
			return e;
		else
			return e.invert();
	}
}
