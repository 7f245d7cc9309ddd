package org.ellatec.cluster.tree;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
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

public class MedianDecTree {
	class MedianNode extends AbstractFrequencyNode{

		protected int[] scores;
		
		MedianNode(String name, MedianNode pred, int index,	Dataset d) {
			super(pred, index, d);
			scores =  new int[size];
			System.out.println(this.name);
			// When the superclass leaves myPred unset, the predecessor and root are taken from
			// pred.
			if (this.myPred == null) {
				System.out.println("myPred is null!!");
				this.myPred = pred;
				this.myRoot = pred.myRoot;
				System.out.println("Root: " + this.myRoot.name);
				System.out.println("Pred: " + this.myPred.name);
				System.out.println("Data size: " + size);
			}
			int ind=0;
			for (Sequence seq: data) {
				// This reads the best item score that MedianRootNode.initializeData stored in each
				// sequence's metadata. computeThreshold later replaces scores when any pattern
				// exists.
				scores[ind] = (int) seq.getMetadata().getValInt(mapscoreKey);
				ind++;
			}
			
			// Compute optimal threshold
			computeThreshold();

			// Do a stopping criterion check. If this evaluates to true,
			// then it's a leaf, otherwise it gets split recursively
			amILeaf();
			if (!leaf) {
				split();
			}
		}
		
		public MedianNode(String name, MedianRootNode pred, int index,	Dataset d) {
			super(pred, index, d);
			scores =  new int[size];
			System.out.println(this.name);
			if (this.myPred == null) {
				System.out.println("myPred is null!!");
				this.myPred = pred;
				this.myRoot = pred.myRoot;
				System.out.println("Root: " + this.myRoot.name);
				System.out.println("Pred: " + this.myPred.name);
			}
			int ind=0;
			for (Sequence seq: data) {
				scores[ind] = (int) seq.getMetadata().getValInt(mapscoreKey);
				ind++;
			}
			
			// Compute optimal threshold
			computeThreshold();

			// Do a stopping criterion check. If this evaluates to true,
			// then it's a leaf, otherwise it gets split recursively
			amILeaf();
			if (!leaf) {
				split();
			}
		}
		
		/**
		 * Splits node into two children. Assigns each data point to its new node
		 * and calls the MedianNode constructor recursively for these two children
		 */
		public void split() {
			Dataset[] partData = new Dataset[myRoot.branching];
			for (int i = 0; i < myRoot.branching; i++) {
				partData[i] = new Dataset();
			}
			int i = 0;
			// Partition data according to optimal threshold for the best rule, and create a new dataset
			// for each node to be passed on recursively
			for (Sequence s:data) {
				// Frequencies are looked up by s.toString() plus " Frequency", so sequences with
				// equal string forms share one stored value.
				i = (int) pat.getPatternSequence().getMetadata().getInt(s.toString()+ " Frequency");
				// A sequence whose frequency equals splitThresh goes to child 0.
				if (i<=splitThresh) {
					try {
						partData[0].addSequence(s);
					} catch (ELLATECException e) {
						Debug.println("WARNING: Unable to partition data 0 for node "+name+" ", 1);
						e.printStackTrace();
					}
				}
				else {
					try {
						partData[1].addSequence(s);
					} catch (ELLATECException e) {
						Debug.println("WARNING: Unable to partition data 1 for node "+name+" ", 1);
						e.printStackTrace();
					}
				}
			}	
			Set<SeqPattern> patterns = null;
			SPAMcMiner sm = new SPAMcMiner();
			// This node's pattern set starts from the predecessor's set through deepCopy and then
			// gains the patterns mined in each partition.
			newPatts = myPred.newPatts.deepCopy();
			for (int b = 0; b < myRoot.branching; b++) {
				patterns = null;
				try {
					patterns = sm.calcFreqPatterns(partData[b],  minSup, minGap, maxGap, regEx, doNormalize, doIFreq);
				} 
				catch (RegexException e) {
					e.printStackTrace();
					Debug.println("WARNING: RegexException during SPM on dataset: " + e.getMessage(), Debug.quietLevel);
				} 
				catch (ELLATECException e) {
					Debug.println("WARNING: Unable to analyze root data ", 1);
					e.printStackTrace();
				} catch (IOException e) {
					Debug.println("WARNING: Unable to analyze root data " + "IOException ", 1);
					e.printStackTrace();
				}
				
				if (patterns != null)
				for (SeqPattern p: patterns) {
					// Frequencies are stored for every sequence of this node, not just
					// partData[b], so that both children find an entry for each of their sequences
					// under the pattern's metadata key.
					for (Sequence s:data) {
						i = p.calcIntraSeqFreq(s);
						try {
							p.getPatternSequence().getMetadata().put(s.toString() + " Frequency", i);
						}
						catch (ELLATECException e) {
							e.printStackTrace();
							Debug.println("WARNING: Unable to assign metadata to sequence for node "+name+" ", 1);
						}
					}
				}
				// Join patterns
				if (patterns != null) {
					for (SeqPattern p: patterns) {
						newPatts.addResult(p);
					}
				}
			}
			// Create a number of children equal to arity. These will
			// later be initialized in recursive calls to the constructor
			children = new MedianNode[myRoot.branching];
			for (int x = 0; x < myRoot.branching; x++) {
				// Children are built depth-first: each constructor splits recursively, so the
				// whole subtree of child 0 exists before child 1 is started.
				children[x] = new MedianNode(this.name+x, this, x, partData[x]);
			}
			return;
		}
		
		/**
		 * Picks the pattern with the highest total frequency over this node's data
		 * and uses the median of its per-sequence frequencies as splitThresh
		 */
		public void computeThreshold() {
			int[] freqs =  new int[size];
			int maxFreq = -1;
			int freq = 0;
			int ind = 0;
			if (size == 0) {
				return;
			}
			for (SeqPattern p: myPred.newPatts) {
				ind = 0;
				freq = 0;
				int i = 0;
				for (Sequence s:data) {
					i = p.getPatternSequence().getMetadata().getValInt(s.toString()+ " Frequency");
					freqs[ind] = i;
					ind++;
					freq += i;
				}
				// A strict comparison keeps the first pattern among equal totals. Because maxFreq
				// starts at -1, even an all-zero pattern is picked when it is the only one.
				if (freq > maxFreq) {
					maxFreq = freq;
					pat = p;
					// scores is cloned before the sort, so it keeps the best pattern's frequencies
					// in data order. Only this copy is sorted afterwards.
					scores = freqs.clone();
					Arrays.sort(freqs);
					// Index size / 2 is the middle value for odd sizes and the upper of the two
					// middle values for even sizes. For example, sorted {0, 1, 3, 3} gives 3. Size 0
					// returns before the loop, so this index is in bounds.
					splitThresh = freqs[size / 2];
				}
			}
		}
		
		/**
		 * Compares the number of data points in the current node to the 
		 * maximum number of data points allowed in a leaf node (as a fraction
		 * of the total size of the root dataset). If the number of datapoints
		 * in the current node is lower than cutoff, it is labeled as a leaf.
		 * A leaf is classified as 1 if its threshold is at least the root's
		 * threshold, otherwise as 0
		 */
		public void amILeaf() {
			// For example, with a cutoff of 0.1 and a root of 500 sequences, nodes of 50 or fewer
			// sequences become leaves.
			if (size > leafCutoff * myRoot.size) {
				leaf = false;
			}
			else {
				leaf = true;
				// For example, if the root's threshold is 3, a leaf with threshold 3 or higher is
				// labeled 1.
				if (splitThresh >= myRoot.splitThresh) {
					classification = 1;
				}
				else {
					classification = 0;
				}
			}
		}
		
		public int classify(Sequence s) {
			if (leaf) {
				return classification;
			}
			else {
				int i;
				// This reads the frequency stored for this sequence under the pattern's metadata
				// during tree building, or computes it for a sequence not seen then. Frequencies
				// above splitThresh go to child 1.
				Integer f = pat.getPatternSequence().getMetadata().getValInt(s.toString()+ " Frequency");
				i = (f != null) ? f.intValue() : pat.calcIntraSeqFreq(s);
				if (i>splitThresh){
					return children[1].classify(s);
				}
				else {
					return children[0].classify(s);
				}
			}
		}
		
		public AbstractFrequencyNode[] getChildren() {
			return (children);
		}
		public Dataset getDataset() {
			return (data);
		}
		public AbstractRootFrequencyNode getMyRoot() {
			return (myRoot);
		}
		
		public AbstractNode getMyPred() {
			return (myPred);
		}
		
		public String getName() {
			return (name);
		}
		
		public boolean isLeaf() {
			return (leaf);
		}
		
		public int getClassification() {
			// Internal nodes report -1.
			if (leaf) {
				return (classification);
			}
			else return -1;
		}
		public SeqPatResults getNewPatts() {
			return (newPatts);
		}
	}
	
	class MedianRootNode extends AbstractRootFrequencyNode{

		protected int[] scores;
		
		MedianRootNode(int branching, SeqPatResults initial, Dataset d) { 
			super(branching, initial, d);
			scores =  new int[size];
			System.out.println(this.name);
			System.out.println("Data size: "+size);
			// initializeData has to run before any MedianNode is created, since their constructors
			// read mapscoreKey from the sequence metadata.
			initializeData(d);
			
			// Compute optimal threshold for this node
			computeThreshold();

			// Do a stopping criterion check. If this evaluates to true,
			// then it's a leaf, otherwise it gets split recursively
			amILeaf();
			if (!leaf) {
				split();
			}
		}
		
		/**
		 * Splits node into two children (two branches only). Assigns each data point to its new node
		 * and calls the MedianNode constructor recursively for these two children
		 */
		public void split() {
			int[] freqs = new int[size];
			int maxFreq = -1;
			int median = 0;
			int freq = 0;
			int ind = 0;
			SPAMcMiner sm = new SPAMcMiner();
			Set<SeqPattern> patterns = null;
			try {
				patterns = sm.calcFreqPatterns(data, minSup, minGap, maxGap, regEx, doNormalize, doIFreq);
			} 
			catch (RegexException e) {
				e.printStackTrace();
				Debug.println("WARNING: RegexException during SPM on dataset: " + e.getMessage(), Debug.quietLevel);
			} 
			catch (ELLATECException e) {
				Debug.println("WARNING: Unable to analyze root data ", 1);
				e.printStackTrace();
			} catch (IOException e) {
				Debug.println("WARNING: Unable to analyze root data " + "IOException ", 1);
				e.printStackTrace();
			}
			
			patts.addAllResults(patterns);
			for (SeqPattern p: patts) {
				ind = 0;
				freq = 0;
				for (Sequence s:data) {
					int i = p.calcIntraSeqFreq(s);
					try {
						p.getPatternSequence().getMetadata().put(s.toString() + " Frequency", i);
					}
					catch (ELLATECException e) {
						e.printStackTrace();
						Debug.println("WARNING: Unable to assign metadata to sequence for node "+name+" ", 1);
					}
					freqs[ind] = i;
					ind++;
					freq += i;
				}
				// This picks the best pattern again over patts, which now include the newly mined
				// ones. pat and the partition median here can therefore differ from what
				// computeThreshold chose.
				if (freq > maxFreq) {
					maxFreq = freq;
					pat = p;
					Arrays.sort(freqs);
					median = freqs[freqs.length/2];
					splitThresh = median;
				}
			}
			Dataset[] partData = new Dataset[myRoot.branching];
			for (int i = 0; i < myRoot.branching; i++) {
				partData[i] = new Dataset();
			}
			int i = 0;
			// Partition data according to optimal threshold for the best rule, and create a new dataset
			// for each node to be passed on recursively
			for (Sequence s:data) {
				i = (int) pat.getPatternSequence().getMetadata().getInt(s.toString()+ " Frequency");
				if (i<=median) {
					try {
						partData[0].addSequence(s);
					} catch (ELLATECException e) {
						Debug.println("WARNING: Unable to partition data 0 for node "+name+" ", 1);
						e.printStackTrace();
					}
				}
				else {
					try {
						partData[1].addSequence(s);
					} catch (ELLATECException e) {
						Debug.println("WARNING: Unable to partition data 1 for node "+name+" ", 1);
						e.printStackTrace();
					}
				}
			}
			
			// newPatts and patts now refer to the same SeqPatResults, so every addResult below
			// also grows patts.
			newPatts = patts;
			for (int b = 0; b < myRoot.branching; b++) {
				patterns = null;
				try {
					patterns = sm.calcFreqPatterns(partData[b], minSup, minGap, maxGap, regEx, doNormalize, doIFreq);
				} 
				catch (RegexException e) {
					e.printStackTrace();
					Debug.println("WARNING: RegexException during SPM on dataset: " + e.getMessage(), Debug.quietLevel);
				} 
				catch (ELLATECException e) {
					Debug.println("WARNING: Unable to analyze root data ", 1);
					e.printStackTrace();
				} catch (IOException e) {
					Debug.println("WARNING: Unable to analyze root data " + "IOException ", 1);
					e.printStackTrace();
				}
				if (patterns != null)
				for (SeqPattern p: patterns) {
					for (Sequence s:data) {
						i = p.calcIntraSeqFreq(s);
						try {
							p.getPatternSequence().getMetadata().put(s.toString() + " Frequency", i);
						}
						catch (ELLATECException e) {
							e.printStackTrace();
							Debug.println("WARNING: Unable to assign metadata to sequence for node "+name+" ", 1);
						}
					}
				}
				// Join patterns
				if (patterns != null) {
					for (SeqPattern p: patterns) {
						newPatts.addResult(p);
					}
				}
			}
			System.out.println("New Pattern No: "+newPatts.size());

			// Create a number of children equal to arity. These will
			// later be initialized in recursive calls to the constructor
			children = new MedianNode[myRoot.branching];
			for (int x = 0; x < myRoot.branching; x++) {
				children[x] = new MedianNode(this.name+x, this, x, partData[x]);
			}
		}

		/**
		 * Computes the best item map score of each sequence, stores it in the
		 * sequence metadata and in the scores array
		 * @param d 
		 */
		public void initializeData(Dataset d) {
			DescriptiveStatistics stats = new DescriptiveStatistics();
			int ind = 0; 
			for (Sequence curSeq : data) {
				// The best score starts at 0, so a sequence with no scored items, or only negative
				// scores, gets 0. For example, items scored 12, 40 and 7 give 40.
				Integer curBestMapScore = new Integer(0);
				Event curEv;
				Iterator itEv = curSeq.iterator();
				while (itEv.hasNext())
				{	curEv = (Event)itEv.next();
					Item curItem;
					Iterator itItem = curEv.iterator();


					while(itItem.hasNext())
					{	curItem= (Item)itItem.next();
					MetaData curMD = curItem.getMetadata();
					// Items without metadata or without a score under mapscoreKey are skipped.
					if (curMD != null)
					{	Integer curMapScore = curMD.getValInt(mapscoreKey);
					if (curMapScore != null && 
							curMapScore.intValue() > curBestMapScore.intValue())
					{	curBestMapScore = curMapScore;
					}		

					}
					}
				}
				stats.addValue(curBestMapScore.doubleValue());
				scores[ind] = (int) curBestMapScore;
				ind++;
				try {
					curSeq.getMetadata().put(mapscoreKey, curBestMapScore);
				} catch (ELLATECException e) {
					e.printStackTrace();
				}
			}
			return; 	
		}
		
		/**
		 * Picks the pattern with the highest total frequency over the root data
		 * and uses the median of its per-sequence frequencies as splitThresh
		 */
		public void computeThreshold() {
			int[] freqs =  new int[size];
			int maxFreq = -1;
			int freq = 0;
			int ind = 0;
			for (SeqPattern p: patts) {
				ind = 0;
				freq = 0;
				for (Sequence s:data) {
					int i = p.calcIntraSeqFreq(s);
					try {
						p.getPatternSequence().getMetadata().put(s.toString() + " Frequency", i);
					}
					catch (ELLATECException e) {
						e.printStackTrace();
						Debug.println("WARNING: Unable to assign metadata to sequence for node "+name+" ", 1);
					}
					freqs[ind] = i;
					ind++;
					freq += i;
				}
				if (freq > maxFreq) {
					maxFreq = freq;
					pat = p;
					scores = freqs.clone();
					Arrays.sort(freqs);
					splitThresh = freqs[size / 2];
				}
			}
		}
		/**
		 * Unlike MedianNode.amILeaf, this never sets classification.
		 */
		public void amILeaf() {
			if (size > leafCutoff * myRoot.size) {
				leaf = false;
			}
			else {
				leaf = true;
			}
		}
		
		public int getDataSize() {
			return (size);
		}
		
		public SeqPatResults getInitialPatts()
		{
			return (patts);
		}
		
		public int classify(Sequence s) {
			if (leaf) {
				return classification;
			}
			else {
				int i;
				Integer f = pat.getPatternSequence().getMetadata().getValInt(s.toString()+ " Frequency");
				i = (f != null) ? f.intValue() : pat.calcIntraSeqFreq(s);
				if (i>splitThresh){
					return children[1].classify(s);
				}
				else {
					return children[0].classify(s);
				}
			}
		}
		
		public AbstractFrequencyNode[] getChildren() {
			return (children);
		}
		public Dataset getDataset() {
			return (data);
		}
		public AbstractRootFrequencyNode getMyRoot() {
			return (myRoot);
		}
		
		public AbstractFrequencyNode getMyPred() {
			return (myPred);
		}
		
		public String getName() {
			return (name);
		}
		
		public boolean isLeaf() {
			return (leaf);
		}
		
		public int getClassification() {
			if (leaf) {
				return (classification);
			}
			else return -1;
		}
		public SeqPatResults getNewPatts() {
			return (newPatts);
		}
	}
	
	protected float minSup =  new Float(0.93);
	protected int minGap = 0;
	protected int maxGap = 0; 
	protected String regEx = ".*";
	protected boolean doNormalize = false;
	protected boolean doIFreq = true;
	protected String mapscoreKey = "bbmap_score";
	final double leafCutoff;
	MedianRootNode myRoot;
	 
	/**
	 * Constructor. Builds the tree from its root node
	 * 
	 * @param initial Initial pattern results for the root
	 * @param d Dataset which this tree is to be built on
	 * @param cutoff Maximum leaf size as a fraction of the root dataset size
	 */
	public MedianDecTree(SeqPatResults initial, Dataset d, double cutoff) {
		// leafCutoff has to be set before the root is built, because the root constructor already
		// calls amILeaf, which reads it.
		leafCutoff = cutoff;
		// The tree is binary: split only ever fills partData[0] and partData[1], so the branching
		// factor passed here must stay 2.
		myRoot = new MedianRootNode(2, initial, d);
		return;
	}
	
	
	public MedianRootNode getRoot() {
		return (myRoot);
	}
	
	public int classify(Sequence s) {
		return (myRoot.classify(s));
	}
	
}
