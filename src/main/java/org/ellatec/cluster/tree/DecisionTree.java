/*
 * Builds a binary decision tree over a dataset of sequences: each inner node splits its sequences
 * on how often one frequent pattern occurs in them, and each leaf labels sequences 0 or 1 by
 * comparing their median map score with a tree-wide median. buildTree mines frequent patterns on
 * the whole dataset and hands them to the root Node. buildSplits stores each sequence's best map
 * score and sets the shared median, then starts the recursive trySplit. Each split mines both
 * partitions again and passes the patterns down. classify must follow buildTree and replays the
 * same pattern-and-median tests from the root to a leaf.
 */
package org.ellatec.cluster.tree;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.ellatec.app.module.SeqPatternMine;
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

public class DecisionTree {


    /**
     * Size of the whole dataset; a node with fewer than 1% of this many sequences becomes a leaf,
     * e.g. 500 root sequences make every node under 5 a leaf.
     */
    private int rootDataSize;
    /**
     * Deepest level reached, taken as node name length plus one, since each level appends one
     * digit to the name.
     */
    private int height;
    private Node root;
    /**
     * Median over all root sequences of their best map score, set once in buildSplits and used by
     * every leaf as its threshold.
     */
    private int treeMedian;

    /**
     * Mining settings passed to calcFreqPatterns for the root only; the per-split mining in
     * trySplit does not take them.
     */
    protected float minSup = new Float(.8);
    protected int minGap = 0;
    protected int maxGap = 1;
    protected String regEx = ".*";
    protected boolean doNormalize = false;
    protected boolean doIFreq = true;
    /**
     * Key read from item metadata and then written onto each sequence to hold its highest score.
     */
    protected String mapscoreKey = "bbmap_score";

    public DecisionTree() {
        rootDataSize = 0;
        height = 1;
    }

    public void buildTree(Dataset data) {

    	rootDataSize = data.size();
        height = 1;
        SPAMcMiner sm = new SPAMcMiner();
        Set<SeqPattern> patterns = null;
    	try {
			patterns = sm.calcFreqPatterns(data, minSup, minGap, maxGap, regEx, doNormalize, doIFreq);
		} catch (RegexException e) {
			e.printStackTrace();
			Debug.println("WARNING: RegexException during SPM on dataset: "+e.getMessage(), Debug.quietLevel);
		} catch (ELLATECException e) {
			Debug.println("WARNING: Unable to analyze root data ",1);
			e.printStackTrace();
		} catch (IOException e) {
			Debug.println("WARNING: Unable to analyze root data IOException ",1);
			e.printStackTrace();
		} 
		SeqPatResults results = new SeqPatResults("SPM Frequent Patterns (" + data.getName() + ")", "", "Dataset: " + data.getName());
		results.addAllResults(patterns);
        // The root gets the empty name, so child names are strings of 0s and 1s tracing the path,
        // and these names prefix the frequency metadata keys.
        root = new Node("", data, results);
        root.buildSplits();
    }


    /**
     * Inner class, so every node reads and updates the enclosing tree's rootDataSize, height and
     * treeMedian.
     */
    private class Node {
        String name;
        Dataset data;
        SeqPatResults patts;
        boolean leaf;
        int classification;
        SeqPattern pat;
        /**
         * Split threshold on the chosen pattern's frequency; sequences at or below it go to child
         * 0.
         */
        int median = -1;
        int numSplits = 2;
        Node[] children;
        /**
         * Starts as a copy of this node's patterns and gains those mined in both partitions; both
         * children receive this same object.
         */
        SeqPatResults newPatts;


        Node(String nodeName, Dataset nodeData, SeqPatResults nodePatterns) {

        	System.out.println("Node: "+nodeName);
        	System.out.println("Data size: "+nodeData.size());
        	System.out.println("Patterns size: "+nodePatterns.size());


            name = nodeName;
            data = nodeData;
            patts = nodePatterns;
            newPatts = new SeqPatResults(patts);
        }
        
        

        public void buildSplits() {

        	//set best BBmap score and calculate initial median
        	// from all of the items in each sequence
        	DescriptiveStatistics stats = new DescriptiveStatistics();
        	
        	for(Sequence curSeq : data) {
        		// Starts at 0, so a sequence with no scored item records 0.
        		Integer curBestMapScore = 0;
        		for(Event curEv : curSeq) {
        			for(Item curItem : curEv) {
        				MetaData curMD = curItem.getMetadata();
        				if(curMD!=null) {
        					Integer curMapScore = curMD.getValInt(mapscoreKey);
        					if(curMapScore!=null) {
        						if(curMapScore>curBestMapScore) {
        							curBestMapScore = curMapScore;
        						}
        					}
        				}
        			}
        		}
        		stats.addValue(curBestMapScore);
        		try {
					// Stored on the sequence so leaves can read the score without rescanning
					// items; children only call trySplit, so this runs once, at the root.
					curSeq.getMetadata().put(mapscoreKey, curBestMapScore);
				} catch (ELLATECException e) {
					e.printStackTrace();
				}
        	}
        	treeMedian = (int) stats.getPercentile(50);

        	
        	trySplit();
        }

        void trySplit() {
            int dataLength = data.size();

            // leaf is already true when a failed split calls back in here.
            if (leaf || dataLength < rootDataSize * 0.01) {

                leaf = true;
                // We are at the end of the tree, the classification is 1 if the median bbmap score
            	// is higher than the tree joint median.
                int[] scores = new int[dataLength];
                int ind = 0;
                for (Sequence seq : data) {
                   scores[ind] = seq.getMetadata().getValInt(mapscoreKey);
                   ind++;
                }
                Arrays.sort(scores);
                // Takes the upper middle after sorting, e.g. scores 3, 5, 9, 12 give 9; an empty
                // node falls back to treeMedian, which yields class 0.
                int med = dataLength > 0 ? scores[dataLength / 2] : treeMedian;
                if( med > treeMedian ) {
                	classification = 1;
                } else {
                	classification = 0;
                }
                return;
            }

            int f1 = 0;

            if (name.length() + 1 > height) {
                height = name.length() + 1;
            }

            // Reused across patterns; every slot is overwritten before each sort.
            int[] freqs = new int[dataLength];
            for (SeqPattern p : patts) {
                int ind = 0;
                int freq = 0;
                for (Sequence s : data) {
                    int i = p.calcIntraSeqFreq(s);
                    try {
                    	// Counts are kept in the pattern's metadata under node name and sequence
                    	// text so the partition loop can read them back for the chosen pattern.
                    	p.getPatternSequence().getMetadata().put(name + " " + s.toString() + " Frequency", i);
                    } catch (ELLATECException e) {
                    	e.printStackTrace();
                    	Debug.println("WARNING: Unable to assign metadata to sequence for node "+ name+" ", 1);
                    }
                   	freqs[ind] = i;
                    ind++;
                    freq += i;
                }
                // Strictly greater, so the first pattern wins ties and a pattern that never occurs
                // is never chosen.
                if (freq > f1) {
                    f1 = freq;
                    pat = p;
                    Arrays.sort(freqs);
                    median = freqs[dataLength / 2];
                }
            }

            // No pattern occurred in any sequence; the repeat call takes the leaf branch.
            if (pat == null) {
                leaf = true;
                trySplit();
                return;
            }

            Dataset[] partData = new Dataset[numSplits];
            for (int i = 0; i < numSplits; i++) {
                partData[i] = new Dataset();
            }
            for (Sequence s : data) {
            	int i  = pat.getPatternSequence().getMetadata().getInt(name + " " + s.toString() + " Frequency");
                    // Same rule as classify, so new sequences follow the branches training
                    // sequences took.
                    if (i <= median) {
                    	try {
                    		partData[0].addSequence(s);
                    	} catch (ELLATECException e) {
                    		Debug.println("WARNING: Unable to partition data 0 for node "+ name+" ", 1);
                    		e.printStackTrace();
                    	}
                    } else {
                        try {
                    		partData[1].addSequence(s);
                    	} catch (ELLATECException e) {
                    		Debug.println("WARNING: Unable to partition data 1 for node "+ name+" ", 1);
                    		e.printStackTrace();
                    	}
                    }
                
            }

            // A split that leaves every sequence in child 0 would be made again there, without end.
            if (partData[0].size() == dataLength) {
                leaf = true;
                trySplit();
                return;
            }
            
            SeqPatternMine miner = new SeqPatternMine();
            SeqPatResults results = null;

            for (int i = 0; i < numSplits; i++) {

				results = null;
				try {
					// Each partition is mined afresh; a failure only logs, and that partition adds
					// no patterns.
					results = miner.analyzeData(partData[i]);
				} catch (ELLATECException e) {
					Debug.println("WARNING: Unable to analyze data for node "+ name+" ", 1);
					e.printStackTrace();
				} catch (IOException e) {
					Debug.println("WARNING: Unable to analyze data IOException for node "+ name+" ", 1);
					e.printStackTrace();
				}
                if(results!=null){
                	for(SeqPattern p : results) {
                    newPatts.addResult(p);
                	}
                }
            }

            children = new Node[numSplits];
            for (int i = 0; i < numSplits; i++) {
                Integer x = new Integer(i);
                children[i] = new Node(name + x.toString(), partData[i], newPatts);
                // Calls trySplit rather than buildSplits, so the root's treeMedian and stored
                // scores are kept.
                children[i].trySplit();
            }

            leaf = false;
        }

        int classify(Sequence seq) {

            if (leaf) {
                return classification;
            } else {
                // Recomputes the chosen pattern's frequency in seq rather than reading stored
                // metadata, since seq may be new.
                int i = pat.calcIntraSeqFreq(seq);
                if (i > median) {
                    return children[1].classify(seq);
                } else {
                    return children[0].classify(seq);
                }
            }
        }
    }

    int classify(Sequence seq) {
        return root.classify(seq);
    }

}
