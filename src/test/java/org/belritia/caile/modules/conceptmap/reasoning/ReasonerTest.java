/*
 * Builds a three-concept map with links a to b, b to c, a to c and c to a. It checks that Reasoner
 * lists each route from a to c once and collects the links on those routes. It also checks that
 * Reasoner returns a single path with no links from a to itself.
 */
package org.belritia.caile.modules.conceptmap.reasoning;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.junit.Test;

/**
 * Paths between concepts: every route is found once, and a concept reaches itself by one path
 * with no links.
 */
public class ReasonerTest {

	@Test
	public void findsEveryRouteAndTheEmptyPathFromAConceptToItself() {
		Concept a = Concept.create("a");
		Concept b = Concept.create("b");
		Concept c = Concept.create("c");
		Link ab = Link.create(a, b);
		Link bc = Link.create(b, c);
		Link ac = Link.create(a, c);
		// The back link ca closes a cycle; it must neither appear in the routes to c nor lengthen
		// the path from a to a.
		Link ca = Link.create(c, a);
		ConceptMap map = ConceptMap.builder().addConcept(a).addConcept(b).addConcept(c)
				.addLink(ab).addLink(bc).addLink(ac).addLink(ca).build();

		List<LinkPath> toC = Reasoner.getPathsFromSourceToTarget(map, a, c);
		// The two paths are compared as a set because their order is not fixed; the size check
		// below rules out duplicates that a set would hide.
		assertEquals(ImmutableSet.of(ImmutableList.of(ab, bc), ImmutableList.of(ac)),
				ImmutableSet.of(toC.get(0).getLinks(), toC.get(1).getLinks()));
		assertEquals(2, toC.size());
		// The union of both routes' links is ab, bc and ac; ca lies on neither.
		assertEquals(ImmutableSet.of(ab, bc, ac), Reasoner.getLinksInPaths(toC));

		// With c to a present, a reaches itself by a cycle too, yet only the single empty path is
		// expected.
		List<LinkPath> toA = Reasoner.getPathsFromSourceToTarget(map, a, a);
		assertEquals(1, toA.size());
		assertEquals(ImmutableList.of(), toA.get(0).getLinks());
	}
}
