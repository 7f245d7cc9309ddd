/*
 * Builds a decision tree over a dataset of sequences, in which each inner node divides its data by
 * one sequential pattern and each node that stops splitting becomes a leaf. The constructor mines
 * frequent patterns from the root data, records each pattern's frequency in every root sequence
 * and optionally derives per-sequence map scores. It then calls trySplit on the root, which
 * recurses through build, so the whole tree exists once the constructor returns. Five decider
 * objects, made from a DecTreeInstructions, choose the split count, the candidate patterns, how
 * data is divided, which patterns children receive and how nodes are classified. Every node is
 * registered by its path name in myNodes and nodeData, and progress is written to the given writer
 * or to standard output.
 */
package org.ellatec.cluster.tree;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.cmdline.main.SPAMcMiner;
import org.ellatec.seqmine.spam.regex.RegexException;

public class DecTree
{
	/**
	 * Metadata key read from items and written on sequences by maxMapScore; its presence on the
	 * first sequence tells the constructor the scores already exist.
	 */
	public static final String mapscoreKey = "bbmap_score";
	public static final String lineSep = System.getProperty("line.separator");
	
	private NumSplitsDecider dNS;
	private Classifier classifier;
	private MyPattDecider dMP;
	private DataSplitter dS;
	private ChildPattsDecider dCP;
	private SeqPatResults initialPatts;
	private Dataset rootData;
	private TreeNode root;
	private Integer depth = new Integer(0);
	private Integer numLeaves = 0;
	private Integer numNodes = 0;
	/**
	 * Best map score per sequence in dataset iteration order, filled only by maxMapScore; it stays
	 * null otherwise, as does sortedScores.
	 */
	private int[] scores;
	private int[] sortedScores;
	/**
	 * Assigned only from the first sequence's "median" metadata; otherwise it keeps 0.0.
	 */
	private double medianScore;
	/**
	 * Keyed by path name: the root is "" and a child appends its index to its parent's name, so
	 * "01" is child 1 of child 0. Leaves are stored a second time under "Leaf 0", "Leaf 1" and so
	 * on, in the order they are reached, and getMyLeaves depends on that. Path names hold only
	 * digits, so the two key forms never clash.
	 */
	private HashMap<String, TreeNode> myNodes;
	/**
	 * Data each node was built with, under the same path names as myNodes.
	 */
	private HashMap<String, Dataset> nodeData;
	   
	public DecTree(String rootName, Dataset data, SeqPatResults initialPatts, DecTreeInstructions i, FileWriter fw) throws ELLATECException
	{
		myNodes = new HashMap<String,TreeNode>();
		nodeData = new HashMap<String, Dataset>();
		dNS = new NumSplitsDecider( i.getSplitsMethod(), i.getCutoff() );
		classifier = new Classifier( i.getClassifierMethod(), i.getDataSplitMethod() );
		dMP = new MyPattDecider( i.getMyPattMethod(), i.getMyPattEval() );
		dS = new DataSplitter( i.getDataSplitMethod() );
		dCP = new ChildPattsDecider( i.getChildPattsMethod(), i.getMinSup(), i.getMinGap(), i.getMaxGap(), i.getRegEx(), i.getDoNormalize(), i.getDoIFreq() );
		rootData = data;
		this.initialPatts = initialPatts;
		if( this.initialPatts == null ) throw new ELLATECException("Initial patterns cannot be null (make empty instead).");
		// mineData adds into the field initialPatts, so the assignment and null check above must
		// come first; initialFreqs runs afterwards so that mined patterns get frequencies too.
		mineData(data, i);
		initialFreqs( data, this.initialPatts );
		root = new TreeNode( "", null );
		numNodes += 1;
		myNodes.put("", root);
		nodeData.put("", data);
		
		//Let's try initializing the data
		Iterator iterator = data.iterator();
		// Only the first sequence is inspected: if it carries a bbmap_score, the whole dataset is
		// taken as scored and medianScore is read from its metadata. An empty dataset skips both
		// branches, leaving sortedScores null and medianScore 0.0.
		if( iterator.hasNext() ){
			Sequence s = (Sequence)iterator.next();
			if( s.getMetadata().getValInt(DecTree.mapscoreKey) == null )
				initializeData( data, i.getInitializeDataMethod() );
			else{
				//Ok, we got info from metadata on the dataset
				this.medianScore = s.getMetadata().getValDbl("median");
			}
		}
		
		// Builds the entire tree depth-first before the constructor returns.
		trySplit(root, data, initialPatts, dMP, dNS, classifier, dS, dCP, fw);
	}
	
	/**
	 * Mines frequent patterns with the same support, gap, regex and normalisation settings that
	 * the child-pattern decider receives, and appends them to the field initialPatts. Any mining
	 * exception is logged and leaves initialPatts unchanged.
	 */
	private void mineData( Dataset data, DecTreeInstructions i )
	{
		SPAMcMiner sm = new SPAMcMiner();
		Set<SeqPattern> patterns = null;
		try {
			patterns = sm.calcFreqPatterns(data, i.getMinSup(), i.getMinGap(), i.getMaxGap(), i.getRegEx(), i.getDoNormalize(), i.getDoIFreq());
		}
		catch (RegexException e) {
			e.printStackTrace();
			Debug.println("WARNING: RegexException during SPM on dataset: " + e.getMessage(), Debug.quietLevel);
		} catch (ELLATECException e)
		{
			Debug.println("WARNING: Unable to analyze root data ", 1);
			e.printStackTrace();
		} catch (IOException e) {
			Debug.println("WARNING: Unable to analyze root data IOException ", 1);
			e.printStackTrace();
		}
		if( patterns == null ) return;
		for( SeqPattern p : patterns ){
			initialPatts.addResult(p);
			try {
				// An empty "First Appeared" value makes trySplit skip its name rewrite and read
				// the rank under the bare key " Rank".
				p.getPatternSequence().getMetadata().put("First Appeared", "");
			} catch (ELLATECException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores on each pattern's metadata, under "<sequence name> Frequency", how often it occurs
	 * inside each root sequence; P patterns and S sequences take P×S calcIntraSeqFreq calls.
	 */
	private void initialFreqs( Dataset data, SeqPatResults patterns )
	{
		//Do this only for the parent data overall, not for the initial splits
		for( SeqPattern p : patterns ){
			for( Sequence s : data ){
				int i = p.calcIntraSeqFreq(s);
				try {
					p.getPatternSequence().getMetadata().put(s.getName() + " Frequency", i);
				} catch (ELLATECException e) {
					e.printStackTrace();
					Debug.println("WARNING: Unable to assign metadata to sequence for initial pattern set", 1);
				}
			}
		}
	}

	/**
	 * A null or unknown method name throws, which aborts the constructor; the empty string skips
	 * initialization.
	 */
	private void initializeData( Dataset data, String method ) throws ELLATECException
	{
		if( "compute max map score".equals(method) ){
			maxMapScore(data);
		} else if( "".equals(method) ){
			//Do nothing...
		} else throw new ELLATECException("Invalid instruction for initializing data");
	}
	
	//this method puts each seq's best item bbmap score on the seq's own metadata and collects the scores sorted descending
	private void maxMapScore(Dataset data)
	{
		this.scores = new int[data.size()];
		int i = 0;
		Sequence curSeq;
		Event curEv;
		Item curItem;
		for( Iterator i1 = data.iterator(); i1.hasNext(); )
		{
			curSeq = (Sequence)i1.next();
			// Starting at 0 means a sequence with no scored items, or only scores of 0 or below,
			// records 0.
			Integer curBestMapScore = 0;
			for( Iterator i2 = curSeq.iterator(); i2.hasNext(); )
			{
				curEv = (Event)i2.next();
				for( Iterator i3 = curEv.iterator(); i3.hasNext(); )
				{
					curItem = (Item)i3.next();
					MetaData curMD = curItem.getMetadata();
					if( curMD != null ){
						Integer curMapScore = curMD.getValInt(DecTree.mapscoreKey);
						if( (curMapScore != null) && (curMapScore > curBestMapScore) ){
							curBestMapScore = curMapScore;
						}
					}
				}
			}
			this.scores[i] = curBestMapScore;
			i += 1;
			try {
				curSeq.getMetadata().put(DecTree.mapscoreKey, curBestMapScore);
			} catch (ELLATECException e) {
				e.printStackTrace();
			}
		}
		this.scores = this.scores;
		// Copying before sorting keeps scores in iteration order; sorting and then reversing gives
		// descending order, e.g. [3, 9, 0] → [0, 3, 9] → [9, 3, 0].
		this.sortedScores = this.scores.clone();
		Arrays.sort(this.sortedScores);
		ArrayUtils.reverse(this.sortedScores);
	}
	
	/**
	 * Creates child number index of pred, registers it and its data, then recurses via trySplit,
	 * so the returned node is already a complete subtree.
	 */
	public TreeNode build(TreeNode pred, Dataset data, int index, SeqPatResults myPatts, MyPattDecider dMP, NumSplitsDecider dNS, Classifier c, DataSplitter dS, ChildPattsDecider dCP, FileWriter fw)
	{
		String newName = pred.getName() + "" + index;
		TreeNode x =  new TreeNode(newName, pred);
		numNodes += 1;
		myNodes.put(newName, x);
		nodeData.put(newName, data);
		
		trySplit(x, data, myPatts, dMP, dNS, c, dS, dCP, fw);
		
		return x;
	}
	
	private void trySplit( TreeNode x, Dataset data, SeqPatResults myPatts, MyPattDecider dMP, NumSplitsDecider dNS, Classifier c, DataSplitter dS, ChildPattsDecider dCP, FileWriter fw)
	{
		println(fw, lineSep + lineSep + "Node: " + x.getName());
		println(fw, "");
		int dataSize = data.size();
		int numSplits = 0;
		// Nodes too small to give two supporting sequences become leaves without asking the
		// decider: 10 sequences at minSup 0.6 give 6 ≥ 2 and may split, while 3 give 1.8 and stop.
		if( dataSize * dCP.getMinSup() >= 2f ) numSplits = setSplits(x, data, dNS, c);
		if( numSplits != 0 )
		{
			// The pattern decider returns the candidates in the order the loop below tries them;
			// their evaluation values are read under the data name followed by the eval name.
			myPatts = setPatt( x, data, myPatts, dMP );
			
			println(fw, "Data Size: " + data.size());
			println(fw, "");
			println(fw, "# Patterns: " + myPatts.size() + lineSep);
			
			print( fw, dMP.getEval() + " values: " );
			for( SeqPattern pat : myPatts ) print(fw, pat.getPatternSequence().getMetadata().getValDbl( data.getName() + dMP.getEval() ) + " ");
			println( fw, "" );
			println( fw, "" );
			
			int i=0;
			Dataset[] childData = null;
			//take the first pattern that actually splits the data (neither child keeps all of it)
			for( SeqPattern pat : myPatts )
			{
				x.setMyPatt( pat );
				x.setSplittingValue( pat.getPatternSequence().getMetadata().getValDbl(data.getName() + " Splitting Value") );
				childData = setChildData( numSplits, x, data, dS );
				// Only child 0 is checked: the split is accepted once it receives at least one
				// sequence but not all of them, e.g. 4 of 10.
				if( childData[0].size() < dataSize && childData[0].size() > 0 ) break;
				i++;
			}
			// i reaches the size only when no pattern split the data, so this node becomes a leaf.
			if( i == myPatts.size() )
			{
				//this means that every splitting pattern splits the data the same way as the parent data is
				setClassification(x, data, c);
				x.makeLeaf();
				myNodes.put("Leaf " + numLeaves, x);
				numLeaves += 1;
				println(fw, "LATE-LEAF! (no good splits available)" + lineSep);
				println(fw, "Classification: " + x.getClassification() + lineSep);
				println(fw, lineSep + lineSep + lineSep);
				return;
			}
			
			println(fw, "Splitting Pattern: " + x.getMyPatt().toString().trim() + lineSep);
			println(fw, "Splitting Value (Freq): " + x.getSplittingValue() + lineSep);
			println(fw, dMP.getEval() + " value: " + x.getMyPatt().getPatternSequence().getMetadata().getValDbl(data.getName() + dMP.getEval()) + lineSep);
			String firstAppeared = x.getMyPatt().getPatternSequence().getMetadata().getStr("First Appeared");
			// A non-empty origin name has its last character replaced by this node's character at
			// that position: origin "01" at node "100" becomes "0" + '0' = "00". The result
			// prefixes the " Rank" metadata key.
			if( !"".equals(firstAppeared) )
			{
				firstAppeared = firstAppeared.substring(0, firstAppeared.length()-1);
				firstAppeared += x.getName().charAt(firstAppeared.length());
			}
			int firstRank = x.getMyPatt().getPatternSequence().getMetadata().getValInt(firstAppeared + " Rank");
			println(fw, "First Appeared at PredNode " + firstAppeared + " with Rank: " + firstRank);
			println(fw, lineSep);
			
			// The child-pattern decider works on a deep copy so it can change the list without
			// altering myPatts; the size difference is logged.
			SeqPatResults newPatts = myPatts.deepCopy();
			setMyChildPatts(x, numSplits, data, newPatts, childData, dCP);
			println(fw, "# Child Patts : " + newPatts.size() );
			int pattSizeDiff = newPatts.size() - myPatts.size();
			println(fw, "My Children have " + pattSizeDiff + " more patterns." + lineSep);
			
			// Children are built in index order, each subtree finished before the next starts,
			// which fixes the order of the Leaf keys.
			for( int j = 0; j < numSplits; j ++ ){
				try {
					x.setMyChild(j, build( x, childData[j], j, newPatts, dMP, dNS, c, dS, dCP, fw ));
				} catch (ELLATECException e) {
					e.printStackTrace();
				}
			}
		} else
		{
			x.makeLeaf();
			myNodes.put("Leaf " + numLeaves, x);
			numLeaves += 1;
			println(fw, "LEAF!" + lineSep);
			println(fw, "Classification: " + x.getClassification() + lineSep);
			println(fw, lineSep + lineSep + lineSep);
			return;
		}
	}
	
	/**
	 * Asks the decider for the child count, classifies the node when the answer is 0, and sizes
	 * the child array to match; a decider exception yields 0, which makes the node a leaf.
	 */
	private int setSplits(TreeNode x, Dataset data, NumSplitsDecider dL, Classifier c)
	{
	    try {
			int numSplits = dL.decide( x, data, this );
			if( numSplits == 0 ) setClassification(x, data, c);
			TreeNode[] children = new TreeNode[numSplits];
			x.setChildren( children );
			return numSplits;
		} catch (ELLATECException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	private void setClassification(TreeNode x, Dataset data, Classifier c)
	{
		try {
			x.setClassification( c.classify( x, data, this ) );
		} catch (ELLATECException e) {
			e.printStackTrace();
		}
		return;
	}
	
	private SeqPatResults setPatt(TreeNode x, Dataset data, SeqPatResults myPatts, MyPattDecider dMP)
	{
		try {
			return dMP.decide(x, data, myPatts);
		} catch (ELLATECException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Creates numSplits empty datasets for the splitter to fill from data, using the pattern and
	 * splitting value that trySplit has just set on x; returns null if the splitter fails.
	 */
	private Dataset[] setChildData(int numSplits, TreeNode x, Dataset data, DataSplitter dS)
	{
		Dataset[] childData = new Dataset[numSplits];
		for(int j=0; j<numSplits; j++ )
		{
			childData[j] = new Dataset();
		}
		try {
			dS.splitMyData(x, data, childData);
		} catch (ELLATECException e) {
			e.printStackTrace(); return null;
		}
		return childData;
	}
	
	private void setMyChildPatts(TreeNode x, int numSplits, Dataset data, SeqPatResults myPatts, Dataset[] childData, ChildPattsDecider dCP)
	{
		try {
			dCP.decide(x, numSplits, data, myPatts, childData);
		} catch (ELLATECException e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Relies on leaves being registered under consecutive keys "Leaf 0" to "Leaf numLeaves-1".
	 */
	public TreeNode[] getMyLeaves()
	{
		TreeNode[] leaves = new TreeNode[numLeaves];
		for( int i = 0; i < numLeaves; i ++ ){
			leaves[i] = myNodes.get("Leaf " + i);
		}
		return leaves;
	}
	
	/**
	 * Walks the tree from the root with the tree's own classifier; -1 signals a classification
	 * exception.
	 */
	public int classify( Sequence s ){
		try {
			return this.root.classify(s, classifier);
		} catch (ELLATECException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/*
	 * These methods allow user to change certain aspects without having to rebuild the tree
	 */
	public void updateSplitsMethod( String s ){
		this.dNS.overwriteCondition( s );
	}
	
	public void updateCutoff( double d ){
		this.dNS.setCutoff( d );
	}
	
	public void updateClassifierMethod( String s ){
		this.classifier.setClassificationMethod( s );
	}
	
	public void updateBranchingMethod( String s ){
		this.classifier.setBranchingMethod( s );
	}
	
	public void updateMyPattMethod( String s ){
		this.dMP.setMethod(s);
	}
	
	public void updateDataSplitMethod( String s ){
		this.dS.setMethod(s);
	}
	
	public void updateChildPattsMethod( String s ){
		this.dCP.setMethod(s);
	}
	
	public void updateChildPattsMinGap( int min ){
		this.dCP.setMinGap(min);
	}
	
	public void updateChildPattsMaxGap( int max ){
		this.dCP.setMaxGap(max);
	}
	
	public void updateChildPattsRegEx( String s ){
		this.dCP.setRegEx(s);
	}
	
	public void updateChildPattsDoNormalize( boolean b ){
		this.dCP.setDoNormalize(b);
	}
	
	public void updateChildPattsDoIFreq( boolean b ){
		this.dCP.setDoIFreq(b);
	}
	
	/**
	 * The getters return the same decider objects the tree was built with, so changes made through
	 * them also affect later classify calls.
	 */
	public NumSplitsDecider getNSD(){
		return dNS;
	}
	
	public Classifier getClassifier(){
		return classifier;
	}
	
	public MyPattDecider getMPD(){
		return dMP;
	}
	
	public DataSplitter getDS(){
		return dS;
	}
	
	public ChildPattsDecider getcPD(){
		return dCP;
	}
	
	public TreeNode getRoot()
	{
		return this.root;
	}
	
	public void setDepth( int x )
	{
		this.depth = x;
	}
	
	public int getDepth()
	{
		return this.depth;
	}
	
	public Dataset getRootData()
	{
		return this.rootData;
	}
	
	public void setRootData( Dataset data )
	{
		this.rootData = data;
	}
	
	public int[] getSortedScores()
	{
		return this.sortedScores;
	}
	
	public double getMedianScore()
	{
		return this.medianScore;
	}
	
	public int getNumLeaves(){
		return this.numLeaves;
	}
	
	public int getNumNodes(){
		return this.numNodes;
	}
	
	
	//Helper methods
	private void print(FileWriter fw, String s){
		if( fw == null ) System.out.print(s);
		else{
			try{
				fw.write(s);
			} catch( IOException e ){
				e.printStackTrace();
			}
		}
	}
	
	private void println(FileWriter fw, String s){
		if( fw == null ) System.out.println(s);
		else{
			try{
				fw.write(s + lineSep);
			} catch( IOException e ){
				e.printStackTrace();
			}
		}
	}
	
	
}
