/*
 * Answers structure questions by searching a structural map's link graph. For a part-of question,
 * getAnswer gathers the links of every part-of-only path from source to target. For a signal
 * question, it finds signal links from any component of the source to any component of the target,
 * plus the part-of links tying those components back. getComponentsOf walks part-of links
 * backwards breadth-first, and depth-first path enumeration feeds getLinksInPartOfLinkPaths.
 * Lookups and visited checks compare entities by name.
 */
package org.belritia.caile.modules.structural_map.reasoning;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;

/**
 * Generates answers to structure questions for a {@link StructuralMap}.
 */
public class StructureReasoner {

  /**
   * Get an answer to a question for the given structural map.
   */
  public static AnsweredQuestion getAnswer(StructuralMap map, StructureQuestion question) {
    // Names are resolved in this map, so a question built elsewhere, such as one read from XML,
    // finds the map's own entities; if either name is absent the answer has no links.
    Entity s = map.findEntityByName(question.getSource().getName());
    Entity t = map.findEntityByName(question.getTarget().getName());
    if (s == null || t == null) {
      return new AnsweredQuestion(question, ImmutableList.<PartOfLink>of(),
          ImmutableList.<SignalLink>of());
    }
    // When source and target share a name, the search would start at its goal and build a LinkPath
    // with no links, which LinkPath rejects, so this case answers with no links.
    if (question.getType() == StructureQuestion.Type.PART_OF) {
      List<PartOfLink> links = s.getName().equals(t.getName())
          ? ImmutableList.<PartOfLink>of()
          : ImmutableList.copyOf(getLinksInPartOfLinkPaths(map, question.getSource(), question.getTarget()));
      return new AnsweredQuestion(question, links, ImmutableList.<SignalLink>of());
    } else if (question.getType() == StructureQuestion.Type.SEND_SIGNALS_TO) {
      // Each side includes the entity itself, so a signal sent directly between the two entities
      // is found too.
      Set<Entity> sourceComponents = getComponentsOf(map, s);
      Set<Entity> targetComponents = getComponentsOf(map, t);
      Set<String> targetStrings = FluentIterable.from(targetComponents)
          .transform(new Function<Entity, String>() {
            @Override public String apply(Entity input) {
              return input.getName();
            }
          }).toSet();
      List<PartOfLink> partOfLinks = Lists.newArrayList();
      List<SignalLink> signalLinks = Lists.newArrayList();
      for (Entity sourceComponent : sourceComponents) {
        // Example: with part-of links X->A and Y->B and a signal link X->Y, asking whether A sends
        // signals to B keeps X->Y and adds X->A and Y->B; repeated links are dropped by the set
        // copy in AnsweredQuestion when equal.
        for (SignalLink l : map.findSignalLinksBySource(sourceComponent)) {
          if (targetStrings.contains(l.getTarget().getName())) {
            signalLinks.add(l);
            // These guards skip the search when a component is the entity itself, which would
            // otherwise build an empty LinkPath.
            if (!sourceComponent.getName().equals(s.getName())) {
              partOfLinks.addAll(getLinksInPartOfLinkPaths(map, sourceComponent, s));
            }
            if (!l.getTarget().getName().equals(t.getName())) {
              partOfLinks.addAll(getLinksInPartOfLinkPaths(map, l.getTarget(), t));
            }
          }
        }
      }
      return new AnsweredQuestion(question, partOfLinks, signalLinks);
    } else {
      // Reached only for a type not handled above; the constructor already rejects a null type.
      throw new RuntimeException("Unknown StructureQuestion type: " + question.getType());
    }
  }

  /**
   * Get the set of {@link Entity Entities} that are, through a chain of {@link PartOfLink}s,
   * part of the given {@code root}, including the {@code root} itself.
   */
  static Set<Entity> getComponentsOf(StructuralMap map, Entity root) {
    root = map.findEntityByName(root.getName());
    if (root == null) {
      return ImmutableSet.of();
    }
    Set<Entity> set = Sets.newHashSet();
    Queue<Entity> queue = Queues.newArrayDeque();
    queue.add(root);
    while (!queue.isEmpty()) {
      Entity s = queue.remove();
      // A false add means the entity was already reached, which stops cyclic part-of links from
      // looping forever.
      if (!set.add(s)) {
        continue;
      }
      // Part-of links point from part to whole, so the sources of links ending at s are its parts.
      for (PartOfLink l : map.findPartOfLinksByTargetName(s.getName())) {
        queue.add(l.getSource());
      }
    }

    return ImmutableSet.copyOf(set);
  }

  /**
   * Keeps only paths made entirely of part-of links. s and t must differ in name, since equal
   * names produce an empty LinkPath.
   */
  static Set<PartOfLink> getLinksInPartOfLinkPaths(StructuralMap map,
      Entity s, Entity t) {
    List<LinkPath> paths = getPathsFromSourceToTarget(map, s, t);
    paths = FluentIterable.from(paths)
        .filter(new Predicate<LinkPath>() {
          @Override public boolean apply(LinkPath input) {
            for (Link link : input.getLinks()) {
              if (!(link instanceof PartOfLink)) {
                return false;
              }
            }
            return true;
          }
        })
        .toList();
    Set<PartOfLink> links = Sets.newLinkedHashSet();
    for (LinkPath path : paths) {
      for (Link link : path.getLinks()) {
        links.add((PartOfLink) link);
      }
    }
    return ImmutableSet.copyOf(links);
  }

  /**
   * Get a list of all {@link LinkPath} from the {@code source} {@link Entity} to the given
   * {@code target} {@link Entity}.
   */
  static List<LinkPath> getPathsFromSourceToTarget(StructuralMap map, Entity source, Entity target) {
    Entity sourceEntity = map.findEntityByName(source.getName());
    Entity targetEntity = map.findEntityByName(target.getName());
    if (sourceEntity == null || targetEntity == null) {
      return ImmutableList.of();
    }
    return depthFirstSearch(map, targetEntity, sourceEntity, ImmutableList.<Link>of(),
        ImmutableSet.of(sourceEntity.getName()));
  }

  private static List<LinkPath> depthFirstSearch(StructuralMap map, Entity finalEntity,
      Concept currentConcept, ImmutableList<Link> traversedLinks,
      ImmutableSet<String> visitedConcepts) {
    if (currentConcept.getName().equals(finalEntity.getName())) {
      return ImmutableList.of(new LinkPath(traversedLinks));
    }
    List<LinkPath> paths = Lists.newArrayList();
    List<Link> outgoingLinks = Lists.newArrayList();
    outgoingLinks.addAll(map.findPartOfLinksBySourceName(currentConcept.getName()));
    outgoingLinks.addAll(map.findSignalLinksBySourceName(currentConcept.getName()));
    for (Link link : outgoingLinks) {
      // Visited names are tracked per path, so a concept may appear on several paths but never
      // twice on one.
      if (visitedConcepts.contains(link.getTarget().getName())) {
        continue;
      }
      // Fresh copies for each branch let sibling branches proceed without undoing each other's
      // additions.
      ImmutableSet<String> newVisited = ImmutableSet.<String>builder().addAll(visitedConcepts)
          .add(link.getTarget().getName()).build();
      ImmutableList<Link> links = ImmutableList.<Link>builder().addAll(traversedLinks)
          .add(link).build();
      paths.addAll(depthFirstSearch(map, finalEntity, link.getTarget(), links, newVisited));
    }
    return paths;
  }

  private StructureReasoner() {

  }
}
