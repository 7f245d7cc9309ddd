/*
 * Factory that the HMM library calls to build the string observation distribution for a state.
 * Each factor call returns a new OpdfString over the same shared value set.
 */
package org.ellatec.hmm;

import be.ac.ulg.montefiore.run.jahmm.OpdfFactory;

import java.util.Set;

public class OpdfStringFactory
                             implements OpdfFactory<OpdfString> 
{
        protected final Set<String> values;
        protected final double[]    probabilities;


        public OpdfStringFactory(Set<String> values)
        {
              this.values = values;
              this.probabilities = null;
        }

        public OpdfStringFactory(Set<String> values, double[] probabilities)
        {
              this.values = values;
              this.probabilities = probabilities;
        }

        @Override
        public OpdfString factor()
        {
                // A null probability array selects the constructor that takes only the values.
                if (this.probabilities == null)
                        return(new OpdfString(this.values));
                else
                        return(new OpdfString(this.values, this.probabilities));
        }
}
