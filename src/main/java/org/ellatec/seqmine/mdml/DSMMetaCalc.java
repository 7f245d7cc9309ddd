package org.ellatec.seqmine.mdml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.ellatec.data.DSMPatResults;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.SeqPatternComp;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.models.Results;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Calculates meta-data for sequences in DSM results.
 */
public class DSMMetaCalc {
  
  private final Dataset dsLeft;
  private final Dataset dsRight;
  private final int minGapSize;
  private final int maxGapSize;
  private final Taxonomy tax;
  
  private String dsLeftName;
  private String dsRightName;
  
  private final double minSup;

  /**
   * Creates an instance which calculates the patterns and the meta-data based on the dataset parameters.
   * @param dsLeft Dataset with the labelled results on which DSM was performed.
   * @param dsRight Reference dataset on which DSM was performed.
   * @param minGapSize Minimum gap size for pattern discovery.
   * @param maxGapSize Maximum gap size for pattern discovery.
   * @param tax Taxonomy used for pattern discovery.
   * @param minSup Minimum (relative) support used for pattern discovery.
   */
  public DSMMetaCalc(Dataset dsLeft, Dataset dsRight,
          int minGapSize, int maxGapSize, Taxonomy tax, double minSup) {
    this.dsLeft = dsLeft;
    this.dsRight = dsRight;
    this.minGapSize = minGapSize;
    this.maxGapSize = maxGapSize;
    this.minSup = minSup;
    this.tax = tax;

    dsLeftName = dsLeft.getName();
    // A null, empty or default name falls back to "Left" or "Right", which then labels the title,
    // the description and each comparison.
    if(dsLeftName==null || dsLeftName.isEmpty() || dsLeftName.equals(Dataset.DEF_DS_NAME))
      this.dsLeftName = "Left";
    
    dsRightName = dsRight.getName();
    if(dsRightName==null || dsRightName.isEmpty() || dsRightName.equals(Dataset.DEF_DS_NAME))
      this.dsRightName = "Right";
  }

  /**
   * Finds patterns in the provided sequences and their frequency in the datasets dsLeft/dsRight and
   * stores these rules as meta-data in the results.
   */
  public void calcMetadata(Results<SequenceNode> results) throws ELLATECException, IOException {

    List<Sequence> seqsLeft;
    List<Sequence> seqsRight;

    seqsLeft = ImmutableList.copyOf(dsLeft);
    seqsRight = ImmutableList.copyOf(dsRight);

    List<SeqPatternComp> patComps = Lists.newArrayList();
    Map<SequenceNode, SeqPattern> seqMap = Maps.newHashMap();
    
    for (SequenceNode result:results) {
      // Both patterns come from the same sequence, gap limits and taxonomy, so their statistics
      // differ only by dataset.
      SeqPattern leftSeqPattern = new HierarchicalSeqPattern(result.getSeq(), minGapSize, maxGapSize, tax);
      leftSeqPattern.calcIntraStats(seqsLeft, true, false); // applySTE=true, absCountGapmeas=false

      SeqPattern rightSeqPattern = new HierarchicalSeqPattern(result.getSeq(), minGapSize, maxGapSize, tax);
      rightSeqPattern.calcIntraStats(seqsRight, true, false);

      // minSup is relative and is compared with relative support. A side counts as frequent when
      // it reaches minSup, e.g. support 0.25 with minSup 0.25.
      boolean isLeftFreq = leftSeqPattern.getSupportRel() >= (float) minSup;
      boolean isRightFreq = rightSeqPattern.getSupportRel() >= (float) minSup;

      SeqPatternComp curComp = new SeqPatternComp(leftSeqPattern, rightSeqPattern, dsLeftName, dsRightName,
              isLeftFreq, isRightFreq);

      patComps.add(curComp);
      // The left pattern is the key used below to fetch metadata from dsmResults, so each result
      // receives the features of its own comparison.
      seqMap.put(result, leftSeqPattern);
    }

    DSMPatResults dsmResults = new DSMPatResults("DSM Patterns (" + dsLeftName + " vs. " + dsRightName + ")",
            "No Data Description", "Dataset Left: " + dsLeftName + "; Dataset Right: " + dsRightName + ".", dsLeftName, dsRightName);
    
    dsmResults.addAllCompResults(patComps);

    // HashMap order is arbitrary, which is harmless because each entry is set by its key.
    for (Entry<SequenceNode, SeqPattern> entry : seqMap.entrySet()) {
      MetaData md = dsmResults.getResultFeatures(entry.getValue());
      results.setResultFeatures(entry.getKey(), md);
    }

    results.setAllFeatureNames(dsmResults.getAllFeatureNames());
  }
}
