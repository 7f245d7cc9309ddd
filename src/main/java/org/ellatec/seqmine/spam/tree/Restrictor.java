package org.ellatec.seqmine.spam.tree;

import org.ellatec.seqmine.common.SpecialVal;

/** minGap and maxGap constraints */
public class Restrictor {
    private int minGap;
    private int maxGap;
    
    /** no minGap and maxGap constraint */
    public Restrictor() { 
        minGap = 0;
        // SpecialVal.infGapVal stands for no upper gap limit; sStepRelaxedList passes the same
        // value to transform when it ignores maxGap.
        maxGap = SpecialVal.infGapVal;
    }
    
    /** set minGap and maxGap constraint
     * @param _minGap minimum gap
     * @param _maxGap maximum gap
     */
    public Restrictor(int _minGap, int _maxGap) {
        minGap = _minGap;
        maxGap = _maxGap;
    }
    
    /** set minGap */
    public void setMinGap(int newMinGap) { minGap = newMinGap; } 
    /** set maxGap */
    public void setMaxGap(int newMaxGap) { maxGap = newMaxGap; } 
    /** get minGap */
    public int getMinGap() { return minGap; } 
    /** get maxGap */
    public int getMaxGap() { return maxGap; } 
}
