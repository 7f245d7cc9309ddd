package org.belritia.caile.modules.conceptmap.reasoning;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.belritia.caile.modules.conceptmap.models.Link;

/**
 * A path of links from the {@link Link#getSource} of the first link to the {@link Link#getTarget}
 * of the last link in a {@link org.belritia.caile.modules.conceptmap.models.ConceptMap}. The path
 * from a concept to itself has no links.
 */
public final class LinkPath {

    private final ImmutableList<Link> links;

    public LinkPath(List<Link> links) {
        this.links = ImmutableList.copyOf(links);
    }

    public List<Link> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        if (links.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The start is printed once, then each target: links A->B and B->C give "A -> B -> C".
        sb.append(links.get(0).getSource().getName());
        for (Link link : links) {
            sb.append(" -> ").append(link.getTarget().getName());
        }
        return sb.toString();
    }
}
