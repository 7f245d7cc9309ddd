package org.ellatec.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.ELLATECException;

/** Maintains a partition of a dataset.  Sequences that do not have a partition set belong
 * to a default partition identified by the ID of the original dataset.  Metadata
 * records are dynamically created if they are requested for a partition that doesn't have
 * a metadata record.
 */
public class DSPartition {

  protected Dataset ds = null;
  protected Map<UUID,String> seqPartition = null;
  protected Map<String,Set<UUID>> subsets = null;
  protected Map<String,MetaData> partMD = null; // partition-specific MD
  
  /**
   * Create an empty partition for the specified Dataset
   */
  public DSPartition(Dataset ds) {
    this.ds = ds;
    subsets = new HashMap<String,Set<UUID>>();
    seqPartition = new HashMap<UUID,String>();
    partMD = new HashMap<String,MetaData>();
  }
  
  /** Adds the sequence to the specified parition name.  Note that partition descriptors
   * are case-sensitive.
   * 
   * @param seq
   * @param partition Name of the partition to which the sequence should be added
   * @return True on success
   */
  public boolean addToPartition(Sequence seq, String partition) throws ELLATECException {
    if (!ds.contains(seq)) {
      return false;
    }
    return addToPartition(seq.getID(), partition);
  }

  /** Adds the sequence to the specified parition name.  Note that partition descriptors
   * are case-sensitive.
   * 
   * @param seqID ID of the sequence to be added
   * @param partition Name of the partition to which the sequence should be added
   * @return True on success
   */
  public boolean addToPartition(UUID seqID, String partition) throws ELLATECException {
    if (ds.getSequence(seqID) == null) { // don't add sequences that aren't in the dataset
      return false; 
    }
    // Clears any earlier assignment first, because setPartition throws if the sequence already has
    // one; this moves the sequence.
    unsetPartition(seqID);
    setPartition(seqID, partition);
    return true;
  }

  /** Returns the partition the specified sequence is assigned to.
   * 
   * @param seq
   * @return
   */
  public String getSeqPartition(Sequence seq) {
    // Returns null for a sequence that is neither assigned nor in the dataset. An assigned
    // sequence returns its partition without the dataset check.
    String part = seqPartition.get(seq.getID());
    if ((part == null) && ds.contains(seq)) {
      return getDefaultPartID();
    }
    return part;
  }

  /** Creates and returns the ID for the default partition.  This basically returns
   * the parent dataset ID.  This is unique so long as Dataset IDs are unique.
   * 
   * @return A String with the ID of the dataset assigned to the default partition
   */
  protected String getDefaultPartID() {
    // If an explicit partition uses this same string, getAllPartitions puts the default partition
    // under that name in its place.
    return ds.getID().toString();
  }

  /** Removes the specified sequence from its partition, returning the name
   * of the partition it was removed from (null if none).
   * 
   * @param seqID ID of the sequence to be removed
   * @return
   */
  protected String unsetPartition(UUID seqID) {
    String prevPart = seqPartition.get(seqID);
    if (prevPart != null) {
      Set<UUID> subset = subsets.get(prevPart);
      if (subset != null) {
        subset.remove(seqID);
        // Empty sets are dropped, so every key in subsets names a partition with at least one
        // sequence.
        if (subset.isEmpty()) {
          subsets.remove(prevPart);
        }
      }
    }
    seqPartition.remove(seqID);
    return prevPart;
  }

  /** Sets the sequence for the specified partition.  An exception is thrown if the sequence is
   * already assigned to a partition (call unsetPartition before setting).
   * 
   * @param seqID ID of the sequence to be added
   * @param partition Name of the partition to which the sequence should be added
   */
  protected void setPartition(UUID seqID, String partition) throws ELLATECException {
    // Callers must call unsetPartition first; addToPartition does so.
    if (seqPartition.get(seqID) != null) {
      throw new ELLATECException("Attempted to set the partition of a sequence that" +
      " already had a partition set.");
    }
    seqPartition.put(seqID, partition);
    Set<UUID> subset = subsets.get(partition);
    if (subset == null) {
      subset = new HashSet<UUID>();
      subsets.put(partition, subset);
    }
    subset.add(seqID);
  }
  
  /** Returns all partitions as a map from partition name to dataset.  The metadata
   * stored for each partition is assigned to the metadata field of the corresponding
   * dataset.
   * 
   * Applying the parition to the dataset requires a pass over the entire dataset, so use this
   * function sparingly.
   * 
   * @return A map of partitions (name->dataset)
   */
  public Map<String,Dataset> getAllPartitions() throws ELLATECException {
    HashMap<String, Dataset> parts = new HashMap<String, Dataset>();
    // Only sequences with no assignment go here, and the default partition is returned only if it
    // ends up non-empty.
    Dataset defPart = new Dataset(getDefaultPartID());
    Iterator<Sequence> curIT = ds.iterator();
    while (curIT.hasNext()) {
      Sequence curSeq = curIT.next();
      UUID curID = curSeq.getID();
      // Only sequences still in ds are visited, so assigned IDs no longer in the dataset are
      // skipped.
      String curPartName = seqPartition.get(curID);
      if (curPartName == null) {
        defPart.addSequence(curSeq);
      } else {
        Dataset curPartDS = parts.get(curPartName);
        if (curPartDS == null) {
          curPartDS = new Dataset(curPartName);
          parts.put(curPartName, curPartDS);
        }
        curPartDS.addSequence(curSeq);
      }
    }
    if (defPart.size() > 0) {
      parts.put(getDefaultPartID(), defPart);
    }
    // give each partition the appropriate metadata -- note that this
    // requires waiting to run this loop until after everything has been populated
    for (String curPartName : parts.keySet()) {
      MetaData curMD = partMD.get(curPartName);
      Dataset curPartDS = parts.get(curPartName);
      // Partitions with no stored metadata keep whatever the new Dataset starts with.
      if ((curMD != null) && (curPartDS != null)) {
        curPartDS.metadata = curMD;
      }
    }
    return parts;
  }

  /** Returns just the dataset for the specified partition, built from the sequences
   * explicitly assigned to it.
   * 
   * @param partition Name of the partition to return -- note that this is case sensitive
   * @return
   * @throws ELLATECException
   */
  public Dataset getPartition(String partition) throws ELLATECException {
    Dataset partDS = new Dataset(partition);
    // Only explicit assignments are stored in subsets, so asking for the default partition ID
    // gives an empty dataset.
    Set<UUID> seqIDs = subsets.get(partition);
    if (seqIDs != null) {
      for (UUID curID : seqIDs) {
        // IDs whose sequence is no longer in ds are skipped.
        Sequence curSeq = ds.getSequence(curID);
        if (curSeq != null) {
          partDS.addSequence(curSeq);
        }
      }
    }
    MetaData curMD = partMD.get(partition);
    if (curMD != null) {
      partDS.metadata = curMD;
    }
    return partDS;
  }
  
  /** Returns the metadata corresponding to this partition.  If no metadata was set, a new 
   * MetaData object is returned.  Note this creates a reference to the object in the metadata map
   * to allow for updates.
   * 
   * @param partition Name of the partition to return the metadata for -- note this is case-sensitive
   * @return
   */
  public MetaData getMD(String partition) {
    MetaData md = partMD.get(partition);
    if (md == null) {
      // A lookup by itself adds an entry, so partMD may hold names that have no sequences.
      md = new MetaData();
      partMD.put(partition, md);
    }
    return md;
  }
  
  /** Sets the MetaData for the specified partition -- note this is case-sensitive.  If there
   * is existing meta data for the specified partition, it will be overriden.
   * 
   * @param partition
   * @param md
   */
  public void setMD(String partition, MetaData md) {
    partMD.put(partition, md);
  }
  
  /** Returns the dataset associated with this partition object
   * 
   * @return
   */
  public Dataset getFullDataset() {
    return ds;
  }
}
