package org.belritia.caile.modules.structural_map.reasoning;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.belritia.caile.modules.conceptmap.models.Link;

/**
 * A non-empty path of links from the {@link Link#getSource} of the first link to the
 * {@link Link#getTarget} of the last link in a
 * {@link org.belritia.caile.modules.structural_map.models.StructuralMap}.
 */
final class LinkPath {

  private final ImmutableList<Link> links;

  public LinkPath(List<Link> links) {
    // An empty path has no first source, which toString and callers start from.
    Preconditions.checkArgument(!links.isEmpty(), "A LinkPath must have at least 1 link.");
    this.links = ImmutableList.copyOf(links);
  }

  public List<Link> getLinks() {
    return links;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The start is printed once, then each target: links A->B and B->C give "A -> B -> C".
    sb.append(links.get(0).getSource().getName());
    for (Link link : links) {
      sb.append(" -> ").append(link.getTarget().getName());
    }
    return sb.toString();
  }
}
