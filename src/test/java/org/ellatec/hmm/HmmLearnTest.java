package org.ellatec.hmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.junit.Test;

import be.ac.ulg.montefiore.run.jahmm.Hmm;

/**
 * Baum-Welch learning as HmmGen and StateTransGraph use it: HmmIn turns a dataset into
 * observation sequences, HmmLearn trains, HmmStats decodes.
 */
public class HmmLearnTest {

	@Test
	public void learnsAlternatingSequences() throws Exception {
		Dataset ds = new Dataset("alternating");
		ds.addSequence(new Sequence("s1", "a;b;a;b;a;b;a;b", ";", ":", null, null));
		ds.addSequence(new Sequence("s2", "a;b;a;b;a;b", ";", ":", null, null));
		ds.addSequence(new Sequence("s3", "a;b;a;b;a;b;a;b;a;b", ";", ":", null, null));
		HmmIn in = new HmmIn(ds);
		assertEquals(new TreeSet<String>(Arrays.asList("a", "b")), in.getValues());

		Hmm<ObservationString> start = new Hmm<ObservationString>(new double[] {0.6, 0.4},
				new double[][] {{0.3, 0.7}, {0.6, 0.4}},
				Arrays.asList(new OpdfString(in.getValues(), new double[] {0.7, 0.3}),
						new OpdfString(in.getValues(), new double[] {0.2, 0.8})));
		Hmm<ObservationString> learnt = new HmmLearn(start, 40, in.getSeqs()).getLearnedHmm();

		// state 0 emits a, state 1 emits b, and they alternate
		assertEquals(1.0, learnt.getPi(0), 1e-3);
		assertEquals(1.0, learnt.getAij(0, 1), 1e-3);
		assertEquals(1.0, learnt.getAij(1, 0), 1e-3);
		ObservationString a = new ObservationString("a");
		ObservationString b = new ObservationString("b");
		assertEquals(1.0, ((OpdfString) learnt.getOpdf(0)).probability(a), 1e-3);
		assertEquals(1.0, ((OpdfString) learnt.getOpdf(1)).probability(b), 1e-3);
		assertTrue(learnt.lnProbability(in.getSeqs().get(0)) > start.lnProbability(in.getSeqs().get(0)));
		// the start model is left as it was
		assertEquals(0.3, start.getAij(0, 0), 0.0);

		HmmStats stats = new HmmStats(learnt, Arrays.asList("a", "b", "a"));
		assertArrayEquals(new int[] {0, 1, 0}, stats.stateSeq);
		assertEquals(1.0, stats.oSeqProb, 1e-3);
		// a value never seen has probability 0
		assertEquals(0.0, new HmmStats(learnt, Arrays.asList("a", "c")).oSeqProb, 0.0);
	}

	@Test
	public void forwardProbabilityOfAKnownModel() {
		TreeSet<String> vals = new TreeSet<String>(Arrays.asList("a", "b"));
		Hmm<ObservationString> hmm = new Hmm<ObservationString>(new double[] {0.5, 0.5},
				new double[][] {{0.9, 0.1}, {0.2, 0.8}},
				Arrays.asList(new OpdfString(vals, new double[] {0.8, 0.2}),
						new OpdfString(vals, new double[] {0.3, 0.7})));
		// sum over the four state paths of P(a, b)
		double expected = 0.5 * 0.8 * (0.9 * 0.2 + 0.1 * 0.7) + 0.5 * 0.3 * (0.2 * 0.2 + 0.8 * 0.7);
		HmmStats stats = new HmmStats(hmm, Arrays.asList("a", "b"));
		assertEquals(expected, stats.oSeqProb, 1e-12);
		// best path 1 -> 1 (0.5*0.3*0.8*0.7 = 0.084) beats 0 -> 0 (0.5*0.8*0.9*0.2 = 0.072)
		assertArrayEquals(new int[] {1, 1}, stats.stateSeq);
	}
}
