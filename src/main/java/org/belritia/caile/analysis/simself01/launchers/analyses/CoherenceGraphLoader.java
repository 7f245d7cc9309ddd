/*
 * Walks every unit known to a DataManager built over the "data" and "content" directories. For
 * each subject that the unit's store lists under the "default.coherence-graph" key, it loads that
 * subject's coherence graph, causal map history and structure map history, then prints their sizes
 * from the DataManager's fields. Any exception ends the whole run, and only its stack trace is
 * printed.
 */
package org.belritia.caile.analysis.simself01.launchers.analyses;

import java.util.Collection;

import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.analysis.simself01.models.DataManager;

public class CoherenceGraphLoader {

	public static void main(String[] args) {
		try {
			DataManager data = new DataManager("data", "content");
			//Go through the units, ensure that our store is open to all subjects who have coherence-graph data
			for (Unit u : data.units.units) {
				data.setUnitStore(u);
				Collection<Subject> subjCGrph = data.getSubjectsWithStoreKey("default.coherence-graph");
				for (Subject s : subjCGrph) {
					data.loadCoherenceGraph(u, s); 
					data.loadCausalMapHistory(s);
					data.loadStructureMapHistory(s);
					System.out.println("Loaded "+data.coherenceGraph.size()+" actions, "+data.causalMapHistory.size()+" causal maps, and "+data.structureMapHistory.size()+" structure maps.");
				}
				System.out.println("***Analysis of "+u.name+" complete***");
			}
			System.out.println("Analysis Complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
