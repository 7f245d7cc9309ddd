package org.ellatec.seqmine.mdml;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Implementation of phase 1 algorithm in MDML
 */
public class Algorithm {

  private Taxonomy taxonomy;
  private Dataset originalDataset;
  private Dataset ds;
  /**
   * Absolute number of sequences, compared against support(), which also counts sequences.
   */
  private int minsup;

  @VisibleForTesting
  List<ItemDimensions> L1;


  public Algorithm(Taxonomy taxonomy, Dataset ds, int minsup) {
    this.taxonomy = Preconditions.checkNotNull(taxonomy);
    this.originalDataset = Preconditions.checkNotNull(ds);
    this.minsup = minsup;
    // ds starts as the input dataset; findMAFSequences and support read ds, while transformDataset
    // reads originalDataset.
    this.ds = ds;
  }

  public Dataset run() {
    List<ItemDimensions> MAFS = findMAFSequences();

    //tranform ds to solve MDML
    Dataset result = transformDataset(MAFS);

    return result;
  }

  //DS has i dimensions, the tax has j
  //for every item, check if there are missing dimensions,
  //insert missing dimensions with ALL node
  private void fillInMissingDimensions() {
    try {
      ds = originalDataset.emptyCopy();
      for (Sequence seq : originalDataset) {
        Sequence transformedSeq = new Sequence(seq.getName());
        ds.addSequence(transformedSeq);

        for (Event ev : seq) {
          Event transformedEv = new Event(ev.getTimestamp());
          transformedSeq.addEvent(transformedEv);

          for (Item item : ev) {
            //fill in missing dimensions
            Map<String, String> itemDim = Maps.newLinkedHashMap(item.getDimensions());

            for (Entry<String, HNode> entry : taxonomy.getDimensionMap().entrySet()) {
              String node = itemDim.get(entry.getKey());
              if (node == null) {
                itemDim.put(entry.getKey(), entry.getValue().getName());
              }
            }
            transformedEv.addItem(Item.newMultiDimensionalItem(taxonomy.getDimensionSeparator(), itemDim));
          }
        }
      }
    } catch (ELLATECException impossible) {
      throw new Error("Impossible exception occurred.", impossible);
    }
  }

  /**
   * Transforms the dataset to use elements in the minimal AFS and returns the result
   * @param MAFS Minimal AFS sequences
   * @return Dataset transformed to remove ambiguity
   */
  public Dataset transformDataset(List<ItemDimensions> MAFS) {
    try {
      Dataset transformedDs = originalDataset.emptyCopy();

      for (Sequence seq: originalDataset) {
        Sequence transformedSeq = seq.emptyCopy();
        transformedDs.addSequence(transformedSeq);

        for (Event ev : seq) {
          Event transformedEv = new Event(ev.getTimestamp());

          //indexes of MAFSs to prevent multiple additions of the same MAFS
          Set<Integer> usedMAFS = Sets.newHashSet();

          //check whether elements of sequence are more specific than MAFS
          for (Item item : ev) {

            ListIterator<ItemDimensions> iter = MAFS.listIterator();
            while (iter.hasNext()) {
              int mafsIndex = iter.nextIndex();
              ItemDimensions mafsItem = iter.next();

              if (!usedMAFS.contains(mafsIndex) && SpecificityRelation.isMoreSpecificThanOrEqualTo(taxonomy.itemToNodes(item.getDimensions()), mafsItem.getDimensions())) {
                //MAFS is added once per event
                usedMAFS.add(mafsIndex);

                // map node names to string
                Map<String, String> map = Maps.transformValues(mafsItem.getDimensions(), Taxonomy.nodeToName);

                //keep only the dimensions which are found in the original item
                map = Maps.filterKeys(map, Predicates.in(item.getDimensions().keySet()));

                //create new item
                Item newItem = Item.newMultiDimensionalItem(taxonomy.getDimensionSeparator(), map);

                transformedEv.addItem(newItem);
              }
            }
          }

          //Add the event if it is not empty
          if (!usedMAFS.isEmpty()) {
            transformedSeq.addEvent(transformedEv);
          }
        }
      }
      return transformedDs;
    } catch (ELLATECException impossible) {
      throw new Error("Impossible exception occurred.", impossible);
    }
  }

  public List<ItemDimensions> findMAFSequences() {
    //phi_smd
    //1. 1-pass: determine frequent elements

    //init counts for all nodes to 0
    for(HNode node : taxonomy.getAllNodes())
      node.setCount(0);

    for(Sequence seq : ds) {
      for (Event ev : seq) {
        for (Item item : ev) {
          for (Entry<String, String> entry : item.getDimensions().entrySet()) {
            HNode node = taxonomy.getNode(entry.getKey(), entry.getValue());
            node.increaseCount(seq);
          }
        }
      }
    }

    //remove all nodes with count < minsup
    for (HNode node : taxonomy.getAllNodes())
      if (node.getCount() < minsup)
        node.remove();

    //2.1 generate L1 MDML - in each dimension, the root is replaced by each of its direct children
    List<ItemDimensions> L1 = new ArrayList<>();
    Map<String, HNode> dimensions = taxonomy.getDimensionMap();

    for (Entry<String, HNode> entry : dimensions.entrySet())
    //new item instance from the rest of entries
      for (HNode child : entry.getValue().children()) {
        // Every other dimension keeps its root, so each L1 item specializes exactly one dimension
        // by one level.
        LinkedHashMap<String, HNode> copy = Maps.newLinkedHashMap(dimensions);
        copy.put(entry.getKey(), child);
        L1.add(ItemDimensions.newInstance(copy));
      }
    this.L1 = L1;

    //2.2 run algorithm
    List<ItemDimensions> MAFS = new ArrayList<>();
    for (ItemDimensions item : L1) {
      get_rec_maf_seq(item, MAFS);
    }

    //3. Prune MAFS sequences
    //walk through all MAFS and remove all elements which contain at least one dimension that is not specific enough
    prune(MAFS);

    return MAFS;
  }

  private void prune(List<ItemDimensions> MAFS) {
    ListIterator<ItemDimensions> iter = MAFS.listIterator();

    // Drops every MAF with a dimension value the taxonomy does not find specific enough. A second
    // iter.remove() for the same element would throw IllegalStateException, hence the labelled
    // continue.
    mafsItemsFor:
    while (iter.hasNext()) {
      ItemDimensions item = iter.next();

      for (Entry<String, HNode> entry : item.getDimensions().entrySet()) {

        if (!taxonomy.isSpecificEnough(entry.getKey(), entry.getValue().getName())) {
          //remove the item, check the next MAFS item
          iter.remove();
          continue mafsItemsFor;
        }
      }
    }
  }

  /**
   * Depth-first search from one item. It recurses into every frequent direct specialization. The
   * item is recorded as a MAF only when none of its specializations is frequent and no MAF found
   * so far is at least as specific as it.
   */
  private void get_rec_maf_seq(ItemDimensions items, List<ItemDimensions> MAFS) {
    List<ItemDimensions> cand = gen_definition9(items);

    //filter cand using Apriori
    ListIterator<ItemDimensions> iter = cand.listIterator();

    // Cheap filter before scanning the dataset: a candidate holding any node counted below minsup
    // is dropped, so support() runs only for the rest. The labelled continue stops after one
    // removal, because ListIterator.remove may be called only once per next().
    candidateFor:
    while(iter.hasNext()) {
      ItemDimensions candItem = iter.next();

      for(HNode node : candItem.getDimensions().values()) {
        if(node.getCount() < minsup) {
          iter.remove();
          continue candidateFor;
        }
      }
    }


    List<ItemDimensions> freq = new ArrayList<>();
    for (final ItemDimensions alpha : cand) {
      if (support(alpha) >= minsup) {
        freq.add(alpha);
      }
    }

    if(freq.isEmpty()) {
      boolean isMafSequence = true;

      //check that the item is not a subset of any maf
      for (final ItemDimensions alphaPrime : MAFS) {
        if (SpecificityRelation.isMoreSpecificThanOrEqualTo(alphaPrime.getDimensions(), items.getDimensions())) {
          isMafSequence = false;
          break;
        }
      }

      if (isMafSequence) {
        //phi_maf
        MAFS.add(items);
      }
    }
    else {
      for (final ItemDimensions alpha : freq) {
        get_rec_maf_seq(alpha, MAFS);
      }
    }
  }

  /**
   * Counts the support of MDMLItem in the dataset
   * @param mdItem item whose support is counted
   * @return number of sequences containing an item at least as specific as mdItem
   */
  private int support(ItemDimensions mdItem) {
    // Counts sequences, not occurrences: the labelled break moves on to the next sequence after
    // its first matching item. Returns 0 for an empty dataset.
    int support = 0;

    for (Sequence seq : ds) {

      //support is counted only once for each sequence
      eventFor:
      for (Event ev : seq) {

        for (Item item : ev) {

          if (SpecificityRelation.isMoreSpecificThanOrEqualTo(taxonomy.itemToNodes(item.getDimensions()), mdItem.getDimensions())) {
            support++;
            break eventFor;
          }
        }
      }
    }

    return support;
  }

  /**
   * Generator functions.
   * @param dim dimensions of an item
   * @return generated items
   */
  @VisibleForTesting
  static List<ItemDimensions> gen_definition9(ItemDimensions dim) {
    //1. find rho
    List<Entry<String, HNode>> dimensions = ImmutableList.copyOf(dim.getDimensions().entrySet());
    int rho = 0;

    // rho is the index of the last dimension that is not at its root, or 0 when all are roots.
    // Only dimensions from rho on are specialized, so each item is reached along a single path.
    // With location then product, (ALL_loc, food) has rho 1 and yields only (ALL_loc, sweet) and
    // (ALL_loc, salted), while (USA, ALL_prod) has rho 0 and specializes both dimensions.
    for (ListIterator<Entry<String, HNode>> iter = dimensions.listIterator(dimensions.size()); iter.previousIndex() >= 0; ) {
      int index = iter.previousIndex();
      Entry<String, HNode> entry = iter.previous();
      HNode node = entry.getValue();

      if (!node.isRoot()) {
        rho = index;
        break;
      }
    }

    List<ItemDimensions> generated = new LinkedList<>();

    //2. linearly generate specialized items in the dimension i using nodes of rank i
    for (int i = rho; i < dimensions.size(); i++) {
      Entry<String, HNode> entry = dimensions.get(i);

      for (HNode child : entry.getValue().children()) {
        LinkedHashMap<String, HNode> copy = Maps.newLinkedHashMap(dim.getDimensions());
        copy.put(entry.getKey(), child);

        generated.add(ItemDimensions.newInstance(copy));
      }
    }

    return generated;
  }
}
