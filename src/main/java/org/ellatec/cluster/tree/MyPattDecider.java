package org.ellatec.cluster.tree;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Class to decide split value given node information.
 */
public class MyPattDecider {

	// stopping conditions data members
	/**
	 * Method to use for computing splitting pattern (i.e. mean, k-means, etc.)
	 */
	private String method;

	/**
	 * Method to use for evaluating splitting patterns (silhouette, BIC, etc.).
	 * Its values are stored in pattern metadata and used for ranking. Not
	 * specified in method call, but set at initialization.
	 */
	private String eval;

	/**
	 * Splitting value for this tree node (i.e. class splitting pattern). This
	 * is calculated in other methods and then assigned to this variable.
	 */
	private double splittingValueHolder;

	/**
	 * Keyed by node name. Each pattern processed for a node overwrites the previous entry, so
	 * after kMeansWrapper these hold the values of the last pattern only.
	 */
	private HashMap<String, double[][]> parameters = new HashMap<String, double[][]>();
	private HashMap<String, int[]> lowClusters = new HashMap<String, int[]>();
	private HashMap<String, int[]> highClusters = new HashMap<String, int[]>();

	/**
	 * Five decimals is coarse enough that k-means runs converging to nearly the same center round
	 * to one value, which mode() can then count.
	 */
	private DecimalFormat decFormat = new DecimalFormat("#.#####");

	// ----------------------------------------------------------------------------
	/**
	 * Initialize MyPattDecider with method and evaluator
	 * 
	 * @param method
	 *            "median frequency" or "2-k-means wrapper"
	 * @param eval
	 *            "scattSep", "likelihood", or "silhouette"
	 */
	MyPattDecider(String method, String eval) {
		this.method = method;
		this.eval = eval;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Function to allow appropriate method to be used to decide pattern, i.e.
	 * just calls medianFrequency() or kMeansWrapper()
	 * 
	 * @param x
	 *            {@link TreeNode} to be split
	 * @param data
	 *            {@link Dataset} at this node (may not be root)
	 * @param myPatts
	 *            {@link SeqPatResults} of patterns independent of sequence
	 *            class
	 * @throws ELLATECException
	 * @return {@link SeqPatResults} of ranked {@link SeqPattern}s
	 */
	public SeqPatResults decide(TreeNode x, Dataset data, SeqPatResults myPatts)
			throws ELLATECException {
		if ("median frequency".equals(method)) {
			return medianFrequency(x, data, myPatts);
		} else if ("2-k-means wrapper".equals(method)) {
			return kMeansWrapper(x, data, myPatts);
		} else
			throw new ELLATECException(
					"Invalid method for computing splitting pattern.");
	}

	// ----------------------------------------------------------------------------
	/**
	 * Use median splitting criterion to find patterns for node x.
	 * 
	 * @param x
	 *            {@link TreeNode} to be split
	 * @param data
	 *            {@link Dataset} object corresponding to this node
	 * @param myPatts
	 *            {@link SeqPatResults} to be ranked
	 * @throws ELLATECException
	 * @return {@link SeqPatResults} ranked by total frequency for this node
	 */
	private SeqPatResults medianFrequency(TreeNode x, Dataset data,
			SeqPatResults myPatts) throws ELLATECException {

		int myPattsSize = myPatts.size();
		int dataSize = data.size();
		String dataName = data.getName();
		// Reused for every pattern. Each pass overwrites all dataSize slots, so nothing carries
		// over between patterns.
		int[] freqs = new int[dataSize];
		double[] totalFreqs = new double[myPattsSize];

		int j = 0;
		for (SeqPattern p : myPatts) {
			int ind = 0;
			int freq = 0;
			int i = 0;

			for (Sequence s : data) {
				i = p.getPatternSequence().getMetadata().getValInt(
						s.getName() + " Frequency");
				freqs[ind] = i;
				ind++;
				freq += i;
			}

			// store splitting value and total frequency metadata
			int[] freqsCopy = freqs.clone();
			int length = freqs.length;
			double median = -1.;
			Arrays.sort(freqsCopy);

			// For even length both middle elements are averaged. For example, length 4 uses
			// indices 1 and 2, so [1,3,5,9] gives 0.5*(3+5) = 4.
			if (length % 2 == 0) {
				median = 0.5 * (freqsCopy[(length - 1) / 2] + freqsCopy[length / 2]);
			} else
				median = freqsCopy[length / 2];

			p.getPatternSequence().getMetadata().put(
					dataName + " Splitting Value", new Double(median));
			// total frequency metadata

			p.getPatternSequence().getMetadata().put(dataName + " Total Frequency",
					new Integer(freq));
			totalFreqs[j] = freq;
			j++;
		}

		// The key is appended to dataName for the lookup, so it must match a metadata key written
		// for every pattern. Patterns with no matching value are not returned.
		return sortMyPattsByKey(" Total Frequency", x, data, myPatts, totalFreqs);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Method to compute k-means statistics for every pattern.
	 * 
	 * @param x
	 *            {@link TreeNode} to be split
	 * @param data
	 *            {@link Dataset} corresponding to this node
	 * @param myPatts
	 *            {@link SeqPatResults} to be ranked
	 * @return {@link SeqPatResults} ranked by evaluation criterion for this node
	 */
	private SeqPatResults kMeansWrapper(TreeNode x, Dataset data,
			SeqPatResults myPatts) {

		// determine frequency for each sequence for each pattern

		int dataSize = data.size();
		String dataName = data.getName();
		int evalCounter;
		// Reused across patterns. The inner loop refills every slot before it is read.
		int[] freqs = new int[dataSize];
		double[] evals = new double[myPatts.size()];
		int totalFreq = 0;
		double[] centers;

		int freqsCounter = 0;
		evalCounter = 0;

		for (SeqPattern pat : myPatts) {
			totalFreq = 0;
			freqsCounter = 0;

			for (Sequence seq : data) {
				freqs[freqsCounter] = pat.getPatternSequence()
						.getMetadata().getValInt(
								seq.getName() + " Frequency");
				totalFreq += freqs[freqsCounter];
				freqsCounter++;
			}

			// calculate total frequency for metadata
			try {
				pat.getPatternSequence().getMetadata().put(
						dataName + " Total Frequency", new Integer(totalFreq));
			} catch (ELLATECException e) {
				e.printStackTrace();
			}

			// do k-means hence to get splitting value

			centers = kMeans(freqs);
			double[][] params = computeParams(centers[0], centers[1], freqs);
			// Sets splittingValueHolder, which the low/high counting below reads. This call must
			// stay before those loops.
			setSplitValue(params);

              // now figure out number that will be low and hi

              int lowCount = 0, hiCount = 0;
              for(int j = 0; j < freqs.length; j++)
              {
                // A value equal to the split goes to the high side.
                if(freqs[j] < splittingValueHolder)
                {
                  lowCount++;
                }
                else
                {
                  hiCount++;
                }
              }

              // now make new arrays of ints and capture data points

              int[] lowCluster = new int[lowCount];
              int[] hiCluster = new int[hiCount];

              // The counters are reset so they can serve as fill indices. After the second loop
              // they again equal the cluster lengths, which the eval guard below relies on.
              lowCount = 0;
              hiCount = 0;	

              for(int j = 0; j < freqs.length; j++)
              {
                if(freqs[j] < splittingValueHolder)
                {
                  lowCluster[lowCount] = freqs[j];
                  lowCount++;
                }
                else
                {
                  hiCluster[hiCount] = freqs[j];
                  hiCount++;
                }
              }

              parameters.put(x.getName(), params);
              lowClusters.put(x.getName(), lowCluster);
              highClusters.put(x.getName(), hiCluster);
	
				

			// now compute eval criterion
			try {
				// Silhouette divides by each cluster's length minus one, so clusters of one or
				// zero are rejected first. A split below 1.0 is also rejected. -Double.MAX_VALUE
				// makes these patterns sort last.
				if (lowCount <= 1 || hiCount <= 1 || splittingValueHolder < 1.0)
					evals[evalCounter] = -Double.MAX_VALUE;
				else {
					if ("scattSep".equals(eval)) {
						evals[evalCounter] = scatterSeparability(params);
					} 
					else if("likelihood".equals(eval)) {
						evals[evalCounter] = bICLikelihood(params, freqs);
					}
					else if("silhouette".equals(eval)) {
						evals[evalCounter] = silhouette(params, lowCluster, hiCluster);

					}
				}
				// NaN is mapped to the lowest score. Otherwise Arrays.sort would put it last and
				// the reverse would move it to the top, and it never compares equal when patterns
				// are matched back.
				if(Double.isNaN(evals[evalCounter])) { evals[evalCounter] = -Double.MAX_VALUE; }
				
				// This key has no separating space, unlike the other metadata keys.
				// sortMyPattsByKey builds the same key from dataName + eval.
				pat.getPatternSequence().getMetadata().put(
						dataName + eval, new Double(evals[evalCounter]));
				pat.getPatternSequence().getMetadata().put(
						dataName + " Splitting Value", splittingValueHolder);
				evalCounter++;
			} catch (ELLATECException e) {
				e.printStackTrace();
			}
		}

		return sortMyPattsByKey(eval, x, data, myPatts, evals);
	}

	// ----------------------------------------------------------------------------
	/**
	 * Helper method to calculate k-means.
	 * 
	 * @param freqs
	 *            Frequency array to be split into clusters
	 * @return centers for the two clusters determined by 2-means.
	 */
	private double[] kMeans(int[] freqs) {
		// intialize variables
		int freqMax = Collections.max(Arrays.asList(ArrayUtils
				.toObject(freqs)));
		int freqMin = Collections.min(Arrays.asList(ArrayUtils
				.toObject(freqs)));
		double[] means = new double[2];
		double[] mean1 = new double[500];
		double[] mean2 = new double[500];
		double oldMean1, oldMean2;
		int sum1, sum2, counter1, counter2;

		// repeat many times
		for (int k = 0; k < 500; k++) {
			// initialize a pair of means
			mean1[k] = freqMin + (freqMax - freqMin) * Math.random();
			// If freqMax equals freqMin, both means start equal. Every value then ties and goes to
			// the first cluster.
			mean2[k] = freqMin + (freqMax - freqMin) * Math.random();

			// iterate until convergence
			while (true) {
				// store old means in variable
				oldMean1 = mean1[k];
				oldMean2 = mean2[k];
				sum1 = 0;
				sum2 = 0;
				counter1 = 0;
				counter2 = 0;

				// add values to the two classes
				for (int j = 0; j < freqs.length; j++) {
					// Ties go to the first mean.
					if (Math.abs(freqs[j] - mean1[k]) <= Math
							.abs(freqs[j] - mean2[k])) {
						sum1 = sum1 + freqs[j];
						counter1++;
					} else {
						sum2 = sum2 + freqs[j];
						counter2++;
					}
				}
				// update the means unless one is empty
				if (counter1 != 0)
					mean1[k] = (double) sum1 / counter1;
				if (counter2 != 0)
					mean2[k] = (double) sum2 / counter2;
				// break unless one of the means moved a lot
				if (Math.abs(oldMean1 - mean1[k]) >= 0.00000001
						|| Math.abs(oldMean2 - mean2[k]) >= 0.00000001)
					continue;
				else
					break;
			}
			// round to 5 digits
			mean1[k] = Double.valueOf(decFormat.format(mean1[k]));
			mean2[k] = Double.valueOf(decFormat.format(mean2[k]));
		}
		// set means at the mode
		means[0] = mode(mean1);
		means[1] = mode(mean2);
		
		return means;
	}
  
  // ----------------------------------------------------------------------------
  /**
   * Computes size, weight, center, and variance of the low and hi clusters,
   * assigning each value to the nearer of the two centers.
   */
  private double[][] computeParams(double center1, double center2, int[] data)
  {

        // Row layout: [0] count, [1] fraction of all values, [2] mean of members, [3] sum of
        // squared deviations from the given center. That last entry is not divided by the count.
        double[][] params = new double[2][4];

        int[] cluster1 = new int[data.length];
        int[] cluster2 = new int[data.length];

        int size1 = 0;
        int size2 = 0;

        // determine which elements of array belong to which class

        int size = data.length;
        for(int k = 0; k < size; k++)
        {
          // Ties go to cluster 1, matching the assignment in kMeans.
          if(Math.abs(data[k] - center1) <= Math.abs(data[k] - center2))
          {
            cluster1[size1] = data[k];
            size1++;
          }
          else
          {
            cluster2[size2] = data[k];
            size2++;
          }
        }
      	
	      // collect and store n, q, avg, and var

	      params[0][0] = size1;
	      params[1][0] = size2;
	
	      params[0][1] = ((double) size1)/size;
	      params[1][1] = ((double) size2)/size;

	
	      try {	        
	        params[0][2] = center(cluster1, size1);
	        params[1][2] = center(cluster2, size2);
  
  
	        // Deviations are measured from the k-means center passed in, not from the member mean
	        // computed just above.
	        params[0][3] = variance(cluster1, size1, center1);
	        params[1][3] = variance(cluster2, size2, center2);
	      }
	      catch(ELLATECException e)
	      {
	        e.printStackTrace();
	      }	

        // make sure first set has lower mean

        if(params[0][2] > params[1][2])
        {
          double[] temp = new double[4];
          temp = params[0];
          params[0] = params[1];
          params[1] = temp;
        }

        return params;
  }
	
  // ----------------------------------------------------------------------------
  /**
   * Finds the point between the two cluster means where their gaussians meet
   * by bisection, and stores it as the splitting value.
   */
  private void setSplitValue(double[][] params)
  {
    // collect parameters
    
    double size1 = params[0][0];
    double mean1 = params[0][2];
    double variance1 = params[0][3];
    double size2 = params[1][0];
    double mean2 = params[1][2];
    double variance2 = params[1][3];
    
    // setup to capture split value
    
    double length = mean2-mean1;
    double walker = 0.5*(mean1+mean2);
    // Bisection starts at the midpoint with a quarter-gap step that halves each round. The total
    // travel is under half the gap, so the result stays between the two means. For example, means
    // 2 and 10 start the search at 6 with a step of 2.
    double step = 0.25*length;
    int sign = 1;
    double x1, x2;
    
    do
    {
      x1 = gaussian(mean1, variance1/size1, walker);
      x2 = gaussian(mean2, variance2/size2, walker);
      
      // When the high cluster's density is at least as large, the crossing lies toward mean1, so
      // the walker moves down.
      if(x2 >= x1)
      {
        sign = -1;
      }
      else
      {
        sign = 1;
      }
      
      walker += sign*step;
      step = step/2;
      
    }
    while(step >= 0.00000001);
    
    splittingValueHolder = walker;
  }
  
  // ----------------------------------------------------------------------------
  /**
   * Computes gaussian variable with given mean, variance, and (x) value.
   */
  private double gaussian(double mean, double var, double x)
  {
    // A zero var gives a division by zero here, yielding NaN or infinity rather than an exception.
    double density = (x-mean)*(x-mean)/(2*var);
    density = Math.exp(-density)/Math.sqrt(2*Math.PI*var);
    return density;
  }
    
  // ----------------------------------------------------------------------------
  /**
   * Computes scatter separability, given parameter set created.
   */
  private double scatterSeparability(double[][] params)
  {
    
    // compute weighted average
    
    double weightedCenter = params[0][1]*params[0][2]+params[1][1]*params[1][2];
    
    // compute within class variance
    
    double within = params[0][1]*params[0][3] + params[1][1]*params[1][3];
    
    // compute between class variance 

    double between = params[0][1]*(params[0][2]-weightedCenter)*(params[0][2]-weightedCenter) +
            params[1][1]*(params[1][2]-weightedCenter)*(params[1][2]-weightedCenter);
    
    // return separability criterion
    
    return between/(1+within);
  }
  
  // ----------------------------------------------------------------------------
  /**
   * Computes (approximate) likelihood for a set of parameters assuming each class
   * is a gaussian.
   */
    
  private double bICLikelihood(double[][] params, int[] freqs)
  {
    
    // collect parameters
    
    double lowSize = params[0][0];
    double lowWeight = params[0][1];
    double lowMean = params[0][2]; 
    double lowVar = params[0][3];
    
    double hiSize = params[1][0];
    double hiWeight = params[1][1]; 
    double hiMean = params[1][2]; 
    double hiVar = params[1][3];
    
    // now compute likelihood
    
    double value = 0;
    double x;
    
    for(int i = 0; i < freqs.length; i++)
    {
      // Each term is the log of the weighted two-component mixture density at one value. Negated
      // terms are summed, and NaN terms are skipped.
      x = Math.log(lowWeight*gaussian(lowMean, lowVar/lowSize, freqs[i]) +
    		  hiWeight*gaussian(hiMean, hiVar/hiSize, freqs[i]));
      
      if(!Double.isNaN(x)) { value -= x; }
    }
    
    return value;
  } 
  // ----------------------------------------------------------------------------
  /**
   * computes summed silhouette internal validation criteria.  This is pretty 
   * slow. Extend criteria by defining a distance measure between two classes
   * and then make appropriate changes in a and b formulas.
   */
  
  private double silhouette(double[][] params, int[] lowCluster, int[] hiCluster)
  {
    // go through low cluster and compute silhouette
    
    double a = 0, b = 0;
    double s = 0;
    
    for(int j = 0; j < lowCluster.length; j++)
    {
      a = 0; b = 0;     
      
      // calculate a
      
      for(int k = 0; k < lowCluster.length; k++)
      {
        a += Math.abs(lowCluster[j] - lowCluster[k]);     
      }
    
      // The sum includes the zero self-distance, hence the divide by length - 1. The caller
      // guarantees both lengths are at least 2.
      a = a/(lowCluster.length - 1);
      
      // calculate b
      
      for(int k = 0; k < hiCluster.length; k++)
      {
        b += Math.abs(lowCluster[j] - hiCluster[k]);
      }
      
      b = b/(hiCluster.length);
      
      // sum silhouette
      
      s += (b - a)/Math.max(a,b);
    }
    
   // do same for hi cluster
    
   for(int j = 0; j < hiCluster.length; j++)
   {
     a = 0; b = 0;     
     
     // calculate a
     
     for(int k = 0; k < hiCluster.length; k++)
     {
       a += Math.abs(hiCluster[j] - hiCluster[k]);     
     }
   
     a = a/(hiCluster.length - 1);
     
     // calculate b
     
     for(int k = 0; k < lowCluster.length; k++)
     {
       b += Math.abs(hiCluster[j] - lowCluster[k]);
     }
     
     b = b/(lowCluster.length);
     
     // sum silhouette
     
     s += (b - a)/Math.max(a,b);
    }

  // The result is the summed silhouette, not the average, so it grows with the number of values.
  return s;   
  }
  
  // ----------------------------------------------------------------------------
  /**
   * Sorts {@link SeqPatResults} by Pattern metadata key value.
   * 
   * @param key
   *            Metadata key to sort by
   * @param x
   *            {@link TreeNode} to be split
   * @param data
   *            {@link Dataset} corresponding to the node at x
   * @param myPatts
   *            {@link SeqPatResults} to be sorted
   * @param totals
   *            Array of pattern key values to be sorted
   * @return {@link SeqPatResults} ranked by key value for this node
   */
	private SeqPatResults sortMyPattsByKey(String key, TreeNode x, Dataset data,
			SeqPatResults myPatts, double[] totals) {

		String dataName = data.getName();
		// Sorts the caller's array in place, then reverses it into descending order.
		Arrays.sort(totals);
		ArrayUtils.reverse(totals);

		// add patterns from totals back to patterns
		// but remove equal elements
		SeqPatResults patts = new SeqPatResults("SPM Frequent Patterns ("
				+ data.getName() + ")", "", "Dataset: " + data.getName());

		// for all values
		for (int i = 0; i < totals.length; i++) {
			// except the first, skip values equal to the previous one
			if (i > 0 && totals[i - 1] == totals[i])
				continue;

			for (SeqPattern pat : myPatts) {
				double currFreq = pat.getPatternSequence().getMetadata()
						.getValDbl(dataName + key);
				// order rank and add it

				if (currFreq == totals[i]) {
					patts.addResult(pat);
					try {
						pat.getPatternSequence().getMetadata().put(
								x.getName() + " Rank", new Integer(i));
					} catch (ELLATECException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return patts;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Computes the most frequent value of an array.
	 * 
	 * @param nums
	 *            Values to search.
	 * @return first value with the highest count, or -1 if empty
	 */
	private double mode(double[] nums) {
		double mode = -1;
		int modeFreq = 0;
		int currFreq = 0;
		// O(n^2). Counting only later duplicates is enough because the first occurrence of a value
		// gets the full count. Ties keep the earliest value.
		for (int k = 0; k < nums.length; k++) {
			currFreq = 0;
			double current = nums[k];
			for (int j = k + 1; j < nums.length; j++) {
				if (nums[j] == current) {
					currFreq++;
				}
			}
			if (currFreq + 1 > modeFreq) {
				modeFreq = currFreq + 1;
				mode = current;
			}
		}
		return mode;
	}

	// ----------------------------------------------------------------------------
	public void setMethod(String s) {
		method = s;
	}

	public String getMethod() {
		return method;
	}

	public void setEval(String s) {
		eval = s;
	}

	public String getEval() {
		return eval;
	}

	// ----------------------------------------------------------------------------
	/**
	 * Helper functions.
	 */

	private void print(int[] data, String name) {
		System.out.print(name);
		for (int i = 0; i < data.length; i++) {
			System.out.print(data[i] + "  ");
		}
	}

	private void print(double[] data, String name) {
		System.out.print(name);
		for (int i = 0; i < data.length; i++) {
			System.out.print(data[i] + "  ");
		}
	}

	private double center(int[] cluster, int size) throws ELLATECException {
		int total = 0;

		if (size > cluster.length) {
			throw new ELLATECException("Can't compute cluster centroid.");
		}

		for (int i = 0; i < size; i++) {
			total += cluster[i];
		}

		// A size of 0 gives 0.0/0 = NaN.
		return ((double) total) / size;
	}

	private double variance(int[] cluster, int size, double center)
			throws ELLATECException {
		double total = 0;
		if (size > cluster.length) {
			throw new ELLATECException("Can't compute cluster variance.");
		}

		for (int i = 0; i < size; i++) {
			total += (cluster[i] - center) * (cluster[i] - center);
		}

		// Returns the sum of squared deviations. Callers divide by the cluster size where a
		// variance is needed.
		return total;
	}

}
