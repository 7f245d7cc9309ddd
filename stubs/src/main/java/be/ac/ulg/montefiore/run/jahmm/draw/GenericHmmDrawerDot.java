/*
 * Stand-in for the class of the same name in the jahmm HMM library (not served by Maven
 * Central). Written for this project from its callers; only the members they use.
 */
package be.ac.ulg.montefiore.run.jahmm.draw;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import be.ac.ulg.montefiore.run.jahmm.Hmm;

/**
 * Writes a hidden Markov model as a Graphviz dot graph: one node per state, labelled with its
 * number, initial probability and observation distribution, and one edge per transition of
 * non-zero probability, labelled with that probability.
 */
public class GenericHmmDrawerDot {

	private final NumberFormat probabilityFormat = new DecimalFormat("0.##");

	public GenericHmmDrawerDot() {
	}

	/**
	 * @param hmm the model
	 * @param filename the dot file to write
	 * @throws IOException if the file can not be written
	 */
	public void write(Hmm<?> hmm, String filename) throws IOException {
		Writer out = new FileWriter(filename);
		try {
			out.write("digraph {\n");
			for (int i = 0; i < hmm.nbStates(); i++) {
				String label = i + " - Pi= " + probabilityFormat.format(hmm.getPi(i)) + " - "
						+ hmm.getOpdf(i).toString(probabilityFormat);
				out.write("\t" + i + " [shape=box, label=\"" + escape(label) + "\"];\n");
			}
			for (int i = 0; i < hmm.nbStates(); i++) {
				for (int j = 0; j < hmm.nbStates(); j++) {
					double aij = hmm.getAij(i, j);
					if (aij > 0.0) {
						out.write("\t" + i + " -> " + j + " [label=\"" + probabilityFormat.format(aij) + "\"];\n");
					}
				}
			}
			out.write("}\n");
		} finally {
			out.close();
		}
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}
}
