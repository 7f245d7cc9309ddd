/*
 * Stores results of comparing sequence patterns between two groups, called left and right, with
 * each SeqPatternComp filed under its left pattern. Up to nine features are attached to it as
 * MetaData. The key constants name those features and the header constants give their display
 * headers. initFeatureNameMap maps every key to a default header, and updateFeatureNameMap
 * rewrites the six group-specific headers using caller-supplied group names. The copy constructor
 * rebuilds each pattern and clones its metadata, and emptyCopy makes such a copy and then clears
 * it.
 */
package org.ellatec.data;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.apache.commons.math.MathException;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/** Meant for results from supervised pattern mining algorithms. 
 * Results are SeqPatternComp objects
 */
public class DSMPatResults extends SeqPatResults {

  static public String DEFIFreqDiffKey = "IFreqDiff";
  static public String DEFSSupDiffKey = "SSupDiff";
  static public String DEFSFreqGrpKey = "SFreqGrp";
  static public String DEFtTestKey = "tTest";
  static public String DEFSSupLeftKey = "SSupLeft";
  static public String DEFSSupRightKey = "SSupRight";
  static public String DEFISupLeftKey = "ISupLeft";
  static public String DEFISupRightKey = "ISupRight";
  static public String DEFEffectSizeKey = "EffectSize";
  
  static public String DEFEffectSizeHdr = "Effect Size";
  static public String DEFLeftHdrStr = "Left";
  static public String DEFRightHdrStr = "Right";
  static public String DEFIFreqDiffHdrBase = "I-Frequency Diff";
  /**
   * Evaluates to "I-Frequency Diff (Left - Right)"; the other composed headers follow the same
   * base-plus-group pattern.
   */
  static public String DEFIFreqDiffHdr = DEFIFreqDiffHdrBase + " (" + DEFLeftHdrStr + " - " + DEFRightHdrStr + ")";
  static public String DEFSSupDiffHdrBase = "S-Support Diff";
  static public String DEFSSupDiffHdr = DEFSSupDiffHdrBase + " (" + DEFLeftHdrStr + " - " + DEFRightHdrStr + ")";
  static public String DEFSFreqGrpHdr = "S-Frequent Group";
  static public String DEFtTestHdr = "t-test (p value)";
  static public String DEFSSupHdrBase = "S-Support";
  static public String DEFSSupLeftHdr = DEFSSupHdrBase + " (" + DEFLeftHdrStr + ")";
  static public String DEFSSupRightHdr = DEFSSupHdrBase + " (" + DEFRightHdrStr + ")";
  static public String DEFISupHdrBase = "I-Support";
  static public String DEFISupLeftHdr = DEFISupHdrBase + " (" + DEFLeftHdrStr + ")";
  static public String DEFISupRightHdr = DEFISupHdrBase + " (" + DEFRightHdrStr + ")";
  static public String DEFNullValStr = "N/A"; // used if there is a null value to prevent metadata failure

  public DSMPatResults(String shortName, String genDescription, String dataDescription) {
    super(shortName, genDescription, dataDescription);
  }

  public DSMPatResults(String shortName, String genDescription, String dataDescription,
      String leftHdrStr, String rightHdrStr) {
    super(shortName, genDescription, dataDescription);
    // Group names replace Left and Right in six headers; e.g. "Pass" and "Fail" give "S-Support
    // Diff (Pass - Fail)".
    updateFeatureNameMap(leftHdrStr, rightHdrStr);
  }

  /** Constructs a deep copy
   * 
   * @param other The results to copy
   */
  public DSMPatResults(DSMPatResults other) {
    super(other);
    clear();
    // Each stored pattern is re-added as a new SeqPattern together with a clone of the metadata
    // found under the other set's result key.
    for (SeqPattern curPat : other.results.values()) {
      SeqPattern newPat = new SeqPattern(curPat);
      MetaData newMD = null;
      try {
        newMD = other.featureMap.get(other.getResultKey(curPat));
        // A pattern without a metadata record is added with null metadata.
        if (newMD != null) {
          newMD = newMD.clone();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ELLATECException e) {
        e.printStackTrace();
      }
      addResult(newPat, newMD);
    }
    featureNameMap = (LinkedHashMap) other.featureNameMap.clone(); // does a shallow copy of the map
  }
  
  @Override
  protected void initFeatureNameMap() {
    // Cleared first so only the nine default entries remain, iterating in the order they are put
    // here.
    featureNameMap.clear();
    featureNameMap.put(DEFIFreqDiffKey, DEFIFreqDiffHdr);
    featureNameMap.put(DEFSSupDiffKey, DEFSSupDiffHdr);
    featureNameMap.put(DEFSFreqGrpKey, DEFSFreqGrpHdr);
    featureNameMap.put(DEFtTestKey, DEFtTestHdr);
    featureNameMap.put(DEFSSupLeftKey, DEFSSupLeftHdr);
    featureNameMap.put(DEFSSupRightKey, DEFSSupRightHdr);
    featureNameMap.put(DEFISupLeftKey, DEFISupLeftHdr);
    featureNameMap.put(DEFISupRightKey, DEFISupRightHdr);
    featureNameMap.put(DEFEffectSizeKey, DEFEffectSizeHdr);
  }
  
  @Override
  public DSMPatResults deepCopy() {
    return new DSMPatResults(this);
  }

  @Override
  public DSMPatResults emptyCopy() {
    DSMPatResults copy = deepCopy(); // a deep copy of the metadata -- don't replace with shallow
    // The copy is a separate object, so clearing it leaves this set's results untouched.
    copy.clear();
    return copy;
  }

  /** Update the feature name map for the left and right type names 
   * 
   * @param leftHdrStr Name for the left sequences dataset
   * @param rightHdrStr Name for the right sequences dataset
   */
  protected void updateFeatureNameMap(String leftHdrStr, String rightHdrStr) {
    // Effect size, S-frequent group and t-test headers do not depend on group names and keep their
    // defaults.
    String iFreqDiffHdr = DEFIFreqDiffHdrBase + " (" + leftHdrStr + " - " + rightHdrStr + ")";
    String sSupDiffHdr = DEFSSupDiffHdrBase + " (" + leftHdrStr + " - " + rightHdrStr + ")";
    String sSupLeftHdr = DEFSSupHdrBase + " (" + leftHdrStr + ")";
    String sSupRightHdr = DEFSSupHdrBase + " (" + rightHdrStr + ")";
    String iSupLeftHdr = DEFISupHdrBase + " (" + leftHdrStr + ")";
    String iSupRightHdr = DEFISupHdrBase + " (" + rightHdrStr + ")";
    
    featureNameMap.put(DEFIFreqDiffKey, iFreqDiffHdr);
    featureNameMap.put(DEFSSupDiffKey, sSupDiffHdr);
    featureNameMap.put(DEFSSupLeftKey, sSupLeftHdr);
    featureNameMap.put(DEFSSupRightKey, sSupRightHdr);
    featureNameMap.put(DEFISupLeftKey, iSupLeftHdr);
    featureNameMap.put(DEFISupRightKey, iSupRightHdr);
  }

  /** Adds the results to the group.
   * 
   * @param result The seq pattern comp to create metadata for
   */
  public void addResult(SeqPatternComp result) {
    MetaData md = new MetaData();
    try {
      // If any getter throws, the remaining puts are skipped, yet the pattern is still added below
      // with the partial metadata.
      md.put(DEFIFreqDiffKey, result.getIntraFreqDiff());
      md.put(DEFSSupDiffKey, result.getSupportDiff());
      md.put(DEFSFreqGrpKey, result.getSFreqGroup());
      md.put(DEFtTestKey, result.getTTestP());
      md.put(DEFEffectSizeKey, result.getIntraEffectSize());
      Double leftSup = null;
      Float leftSupFlt = result.getLeft().getSupportRel();
      // A null or NaN relative support is recorded as "N/A"; otherwise it is widened to double,
      // e.g. 0.25f becomes 0.25.
      if ((leftSupFlt != null) && !leftSupFlt.isNaN()) {
        leftSup = (double) leftSupFlt;
      } else {
        leftSup = null;
      }
      if (leftSup == null) {
        md.put(DEFSSupLeftKey, DEFNullValStr);
      } else {
        md.put(DEFSSupLeftKey, leftSup);
      }
      Double rightSup = null;
      Float rightSupFlt = result.getRight().getSupportRel();
      if ((rightSupFlt != null) && !rightSupFlt.isNaN()) {
        rightSup = (double) rightSupFlt;
      } else {
        rightSup = null;
      }
      if (rightSup == null) {
        md.put(DEFSSupRightKey, DEFNullValStr);
      } else {
        md.put(DEFSSupRightKey, rightSup);
      }
      // I-support for each side is the mean of that pattern's intra statistics.
      md.put(DEFISupLeftKey, result.getLeft().getIntraStats().getMean());
      md.put(DEFISupRightKey, result.getRight().getIntraStats().getMean());
    } catch (ELLATECException e) {
      e.printStackTrace();
      Debug.println("WARNING unable to add some features of result pattern ("
          + result.toString() + ") in result set.", Debug.quietLevel);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      Debug.println("WARNING unable to add some features of result pattern ("
          + result.toString() + ") in result set due to illegal argument exception."
          , Debug.quietLevel);
    } catch (MathException e) {
      e.printStackTrace();
      Debug.println("WARNING unable to add some features of result pattern ("
          + result.toString() + ") in result set due to math exception."
          , Debug.quietLevel);
    }
    // The left pattern is registered before its features are attached, and the right pattern is
    // not stored as a result of its own.
    addResult(result.left);
    setResultFeatures(result.left, md); // uses left pattern as key
  }

  /** Add all of the specified results and metadata
   * 
   * @param results The results to be added
   */
  public void addAllCompResults(Collection<SeqPatternComp> results) {
    for (SeqPatternComp curResult : results) {
      // Each comparison is processed in the collection's iteration order, and one that fails
      // feature extraction is still added.
      addResult(curResult);
    }
  }
}
