/*
 * Compares one sequence pattern as measured in two named datasets, called left and right.
 * Caller-supplied flags say on which side it counts as frequent; these drive the group label and
 * the support difference. The intra-frequency difference, t-test and effect size read the
 * per-sequence statistics each SeqPattern stores from calcIntraStats, so that must have run on
 * both sides first.
 */
package org.ellatec.data;

import org.apache.commons.math.MathException;
import org.apache.commons.math.stat.inference.TestUtils;
import org.ellatec.datatools.utils.ELLATECException;

public class SeqPatternComp {

	static public String DEFBothSFreqGrpStr="BOTH";
	static public String DEFNoneSFreqGrpStr="NONE";
	
	protected SeqPattern left=null;
	protected SeqPattern right=null;
	protected Boolean leftFreq=false;
	protected Boolean rightFreq=false;
	protected String leftDSName="";
	protected String rightDSName="";
	

	
	public SeqPatternComp(SeqPattern leftPat, SeqPattern rightPat, String leftDSName, String rightDSName) {
		this(leftPat, rightPat, leftDSName, rightDSName, true, true);
		return;
	}
	
	/**
	 * The four-argument constructor passes true for both flags.
	 */
	public SeqPatternComp(SeqPattern leftPat, SeqPattern rightPat, String leftDSName, String rightDSName, boolean isLeftFreq, boolean isRightFreq) {
		this.left = leftPat;
		this.right = rightPat;
		this.leftFreq=isLeftFreq;
		this.rightFreq=isRightFreq;
		this.leftDSName=leftDSName;
		this.rightDSName=rightDSName;
		return;
	}
	
	
	// General methods	
	public Boolean leftFreq() {
		return leftFreq;
	}
	public Boolean rightFreq() {
		return rightFreq;
	}
	public Boolean bothFreq() {
		if (leftFreq() && rightFreq()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Both flags set gives BOTH, only left gives the left dataset name, only right gives the right
	 * name, neither gives NONE; whether the patterns are null plays no part.
	 */
	public String getSFreqGroup() {
		if (this.bothFreq()) {
			return DEFBothSFreqGrpStr;
		}
		if (leftFreq()) {
			return leftDSName;
		}
		if (this.rightFreq()) {
			return rightDSName;
		}
		return DEFNoneSFreqGrpStr;
	}
	
	
	
	
	
	
	public boolean hasLeft() {
		if (left != null) return true;
		return false;
	}
	public boolean hasRight() {
		if (right != null) return true;
		return false;
	}
	public boolean hasBoth() {
		if (this.hasLeft() && this.hasRight()) return true;
		return false;
	}
	
	
	
	/**
	 * Prefers the left pattern's sequence, falls back to the right one, and returns null when
	 * neither is present.
	 */
	public Sequence getSeqPattern() {
		if (hasLeft()) {
			return left.getPatternSequence();
		}
		else if (hasRight()) {
			return right.getPatternSequence();
		}
		else {
			return null;
		}
	}
	public SeqPattern getLeft() {
		if (hasLeft()) {
			return this.left;
		}
		return null;
	}
	public SeqPattern getRight() {
		if (hasRight()) {
			return this.right;
		}
		return null;
	}
	
	
	public Double getIntraFreqDiff() throws ELLATECException {
		// Both need to be there
		if (!this.hasBoth()) {
			throw new ELLATECException("ERROR in SeqPatternComp.getIntraFeqDiff:  This pattern comparison does not have both left and right sequence pattern objects.");
		}
		
		// Difference of mean per-sequence match counts (per-length rates if calcIntraStats
		// normalised), e.g. 2.5 − 1.0 = 1.5.
		double diff = this.left.getIntraStats().getMean() - this.right.getIntraStats().getMean();
		
		return diff;
	}
	
	public Double getTTestP() throws ELLATECException, IllegalArgumentException, MathException {
		// Both need to be there
		if (!this.hasBoth()) {
			throw new ELLATECException("ERROR in SeqPatternComp.getIntraFeqDiff:  This pattern comparison does not have both left and right sequence pattern objects.");
		}
		
		// Two-sample t-test p-value computed straight from the stored summaries, with no raw
		// values passed.
		double tTestP = TestUtils.tTest(this.left.getIntraStats(), this.right.getIntraStats());
		return tTestP;
	}
	
	
	
	public Double getSupportDiff() throws ELLATECException {
		// Both need to be there
		if (!this.hasBoth()) {
			throw new ELLATECException("ERROR in SeqPatternComp.getIntraFeqDiff:  This pattern comparison does not have both left and right sequence pattern objects.");
		}
		
		// Relative support must have been set on each side used here, for example by calcAllStats.
		// Frequent on both gives left minus right, e.g. 0.4 − 0.1 = 0.3; only left treats right as
		// 0; only right gives the negated right support; neither gives null.
		if (this.bothFreq()) {
			return Double.valueOf(this.left.getSupportRel()) - Double.valueOf(this.right.getSupportRel());
		}

		if (this.leftFreq()) {
			return (double) this.left.getSupportRel();
		}
		if (this.rightFreq()) {
			return 0 - Double.valueOf(this.right.getSupportRel());
		}
		
		return null;
	}
	
	
	
	public Double getIntraEffectSize() throws ELLATECException {
		// Both need to be there
		if (!this.hasBoth()) {
			throw new ELLATECException("ERROR in SeqPatternComp.getIntraFeqDiff:  This pattern comparison does not have both left and right sequence pattern objects.");
		}
	
		Double Left_Mean, Right_Mean, Left_SD, Right_SD, Total_SD;
		Double Effect_size;
		long Left_N,Right_N;
		
		Left_Mean = left.getIntraStats().getMean();
		Right_Mean = right.getIntraStats().getMean();
		
		Left_N = left.getIntraStats().getN();
		Right_N = right.getIntraStats().getN();

		//Sample variance and SD
		Left_SD	= left.getIntraStats().getStandardDeviation();
		Right_SD = right.getIntraStats().getStandardDeviation();
		
		// Pooled SD weights each variance by N−1; with N=10 on both sides and SDs 2 and 4, (9·4 +
		// 9·16)/18 = 10, so about 3.16, and means 5 and 3 then give an effect size of about 0.63.
		Total_SD = Math.sqrt(((Left_N - 1) * Left_SD * Left_SD + (Right_N - 1) * Right_SD * Right_SD) / (Left_N + Right_N - 2));
		
		Effect_size = Math.abs(Left_Mean - Right_Mean) / Total_SD;

		return Effect_size;
	}
	
	
}
