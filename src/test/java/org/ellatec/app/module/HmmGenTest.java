/*
 * Trains a model on a two-sequence dataset through the module's ports. It then recomputes the
 * score from the returned model and checks it against the reported value.
 */
package org.ellatec.app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.ellatec.hmm.HmmIn;
import org.ellatec.hmm.HmmResult;
import org.ellatec.hmm.ObservationString;
import org.junit.Test;

import be.ac.ulg.montefiore.run.jahmm.Hmm;

/**
 * HmmGen scores its models with BIC = -2 ln L + k ln N, k = n(v-1) + n*n free parameters for n
 * states and v observed values, N observations; it runs without a drawing file name.
 */
public class HmmGenTest {

	@Test
	@SuppressWarnings("unchecked")
	public void bicPenaltyAndNoDrawing() throws Exception {
		// s1 holds 6 actions and s2 holds 7, so N is 13. The observed values are a, b and c, which
		// is why v is 3 below.
		Dataset ds = new Dataset("data");
		ds.addSequence(new Sequence("s1", "a;b;a;b;c;a", ";", ":", null, null));
		ds.addSequence(new Sequence("s2", "b;a;b;c;c;a;b", ";", ":", null, null));

		BaseConfiguration config = new BaseConfiguration();
		config.setProperty(HmmGen.PARAMHmmName, "test");
		config.setProperty(HmmGen.PARAMMaxNbStates, "2");
		config.setProperty(HmmGen.PARAMRepeat, "2");
		config.setProperty(HmmGen.PARAMNbIter, "5");
		HmmGen gen = new HmmGen();
		gen.setConfig(config);
		gen.getDefInPort().setData(ds);
		assertTrue(gen.run());

		// The result is read from the port named after the module plus .ResultsInfo. fname stays
		// null because no drawing file name is configured.
		HmmResult result = (HmmResult) gen.getPortByName(gen.getName() + ".ResultsInfo").getData();
		assertNull(result.fname);
		Hmm<ObservationString> hmm = result.curr;
		double lnL = 0;
		int obs = 0;
		// Each sequence adds its log-probability under the returned model to ln L and its length
		// to N.
		for (List<ObservationString> seq : new HmmIn(ds).getSeqs()) {
			lnL += hmm.lnProbability(seq);
			obs += seq.size();
		}
		int n = hmm.nbStates();
		// For example, with n = 2, k = 2*2 + 2*2 = 8. The 1e-9 tolerance leaves room only for
		// rounding.
		double k = n * (3 - 1) + n * n;
		assertEquals(-2 * lnL + k * Math.log(obs), result.bic, 1e-9);
	}
}
