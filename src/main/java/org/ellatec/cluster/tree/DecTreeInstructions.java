/*
 * Holds the settings a DecTree reads once, in its constructor: method names for data
 * initialization, split counting with its cutoff, classification, pattern choice and its
 * evaluation, data splitting and child patterns, plus the pattern-mining parameters. DecTree
 * passes these values into its deciders and keeps no reference to this object, so changing it
 * afterwards does not alter a built tree; DecTree's update methods change the deciders instead.
 */
package org.ellatec.cluster.tree;

public class DecTreeInstructions
{
	/**
	 * Must be "compute max map score" or the empty string, otherwise the DecTree constructor
	 * throws.
	 */
	private String initializeDataMethod;
	private String splitsMethod;
	private double cutoff;
	private String classifierMethod;
	private String myPattMethod;
	private String dataSplitMethod;
	private String childPattsMethod;
	private String myPattEval;
	
	/**
	 * Defaults used by the eight-argument constructor: support 0.6, both gaps 0, a regex matching
	 * anything, no normalization and doIFreq on. minSup also limits when DecTree tries to split,
	 * since a node needs size × minSup ≥ 2.
	 */
	private float minSup = new Float(0.6);
	private int minGap = 0;
	private int maxGap = 0;
	private String regEx = ".*";
	private boolean doNormalize = false;
	private boolean doIFreq = true;
	
	/**
	 * The argument order puts myPattEval right after myPattMethod and before dataSplitMethod,
	 * unlike the field order, so positional callers must follow the parameter list.
	 */
	public DecTreeInstructions( String initial, String splitsMethod, double cutoff, String classifierMethod, String myPattMethod, String myPattEval, String dataSplitMethod, String childPattsMethod, float minSup, int minGap, int maxGap, String regEx, boolean doNormalize, boolean doIFreq ){
		this.initializeDataMethod = initial;
		this.splitsMethod = splitsMethod;
		this.cutoff = cutoff;
		this.classifierMethod = classifierMethod;
		this.myPattMethod = myPattMethod;
		this.dataSplitMethod = dataSplitMethod;
		this.childPattsMethod = childPattsMethod;
		this.myPattEval = myPattEval;
		
		this.minSup = minSup;
		this.minGap = minGap;
		this.maxGap = maxGap;
		this.regEx = regEx;
		this.doNormalize = doNormalize;
		this.doIFreq = doIFreq;
	}
	
	/**
	 * Leaves the six mining parameters at their field defaults.
	 */
	public DecTreeInstructions( String initial, String splitsMethod, double cutoff, String classifierMethod, String myPattMethod, String myPattEval, String dataSplitMethod, String childPattsMethod ){
		this.initializeDataMethod = initial;
		this.splitsMethod = splitsMethod;
		this.cutoff = cutoff;
		this.classifierMethod = classifierMethod;
		this.myPattMethod = myPattMethod;
		this.dataSplitMethod = dataSplitMethod;
		this.childPattsMethod = childPattsMethod;
		this.myPattEval = myPattEval;
	}
	
	public void setInitializeDataMethod( String s ){
		this.initializeDataMethod = s;
	}
	
	public String getInitializeDataMethod(){
		return this.initializeDataMethod;
	}
	
	public void setSplitsMethod( String s ){
		this.splitsMethod = s;
	}
	
	public String getSplitsMethod(){
		return this.splitsMethod;
	}
	
	public void setCutoff( double d ){
		this.cutoff = d;
	}
	
	public double getCutoff(){
		return this.cutoff;
	}
	
	public void setClassifierMethod( String s ){
		this.classifierMethod = s;
	}
	
	public String getClassifierMethod(){
		return this.classifierMethod;
	}
	
	public void setMyPattMethod( String s ){
		this.myPattMethod = s;
	}
	
  	public String getMyPattMethod(){
  		return this.myPattMethod;
  	}
	
  	public void setDataSplitMethod( String s ){
  		this.dataSplitMethod = s;
  	}
  	
  	public String getDataSplitMethod(){
  		return this.dataSplitMethod;
  	}
  	
  	public void setChildPattsMethod( String s ){
  		this.childPattsMethod = s;
  	}
  	
  	public String getChildPattsMethod(){
  		return this.childPattsMethod;
  	}
  	
  	public void setMinSup( float f ){
  		this.minSup = f;
  	}
  	
  	public float getMinSup(){
  		return this.minSup;
  	}
  	
  	public void setMinGap( int g ){
  		this.minGap = g;
  	}
  	
  	public int getMinGap(){
  		return this.minGap;
  	}
  	
  	public void setMaxGap( int g ){
  		this.maxGap = g;
  	}
  	
  	public int getMaxGap(){
  		return this.maxGap;
  	}
  	
  	public void setRegEx( String s ){
  		this.regEx = s;
  	}
  	
  	public String getRegEx(){
  		return this.regEx;
  	}
  	
  	public void setdoNormalize( boolean d ){
  		this.doNormalize = d;
  	}
  	
  	public boolean getDoNormalize(){
  		return this.doNormalize;
  	}
  	
  	public void setdoIFreq( boolean d ){
  		this.doIFreq = d;
  	}
  	
  	public boolean getDoIFreq(){
  		return this.doIFreq;
  	}
  	
  	public void setMyPattEval( String s ){
  		this.myPattEval = s;
  	}
  	
  	public String getMyPattEval(){
  		return this.myPattEval;
  	}
  	
}
