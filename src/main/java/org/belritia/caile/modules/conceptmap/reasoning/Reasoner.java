/*
 * Enumerates every cycle-free route of links from one concept to another in a concept map, and
 * gathers the links used by such routes. getPathsFromSourceToTarget checks that both concepts are
 * on the map and then starts a recursive depth-first search that carries the links walked so far
 * and the concepts already visited. getLinksInPaths can then merge the resulting paths into one
 * set of links.
 */
package org.belritia.caile.modules.conceptmap.reasoning;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;

public class Reasoner {

    /**
     * Flattens the links of all paths into one set, so a link shared by several paths appears
     * once; an empty list gives an empty set.
     */
    public static ImmutableSet<Link> getLinksInPaths(
            List<LinkPath> paths) {

        ImmutableSet<Link> links = FluentIterable.from(paths).transformAndConcat(
                LinkPath::getLinks).toSet();

        return links;

    }

    public static List<LinkPath> getPathsFromSourceToTarget(
            ConceptMap map, Concept source, Concept target) {

        // A concept absent from the map yields no paths rather than a search.
        if (!map.getConcepts().contains(source) ||
                !map.getConcepts().contains(target)) {
            return ImmutableList.of();
        }

        // The source is pre-marked as visited so no path can loop back to it.
        return depthFirstSearch(map, source, target, ImmutableList.of(),
                ImmutableSet.of(source));

    }

    private static List<LinkPath> depthFirstSearch(ConceptMap map,
                                                   Concept currentConcept, Concept finalConcept,
                                                   ImmutableList<Link> traversedLinks,
                                                   ImmutableSet<Concept>
                                                           visitedConcepts) {

        // Reaching the target ends this branch with one path made of the links walked so far; when
        // source equals target this is a single path with no links.
        if (currentConcept.equals(finalConcept)) {
            return ImmutableList.of(new LinkPath(traversedLinks));
        }

        List<LinkPath> paths = new ArrayList<>();

        List<Link> outgoingLinks = new ArrayList<>(
                map.findLinksBySource(currentConcept));

        for (Link link : outgoingLinks) {

            // Skipping visited targets keeps each path simple, which also stops the recursion on
            // cycles; a concept may still appear in several different paths.
            if (visitedConcepts.contains(link.getTarget())) {
                continue;
            }

            // Fresh immutable copies per branch keep sibling branches from seeing each other's
            // steps.
            ImmutableSet<Concept> newVisitedConcepts =
                    ImmutableSet.<
                            Concept>builder()
                            .addAll(visitedConcepts)
                            .add(link.getTarget())
                                    .build();

            ImmutableList<Link> links =
                    ImmutableList.<Link>builder().addAll(traversedLinks)
                            .add(link)
                            .build();

            paths.addAll(depthFirstSearch(map, link.getTarget(),
                    finalConcept, links, newVisitedConcepts));

        }

        return paths;

    }

}
