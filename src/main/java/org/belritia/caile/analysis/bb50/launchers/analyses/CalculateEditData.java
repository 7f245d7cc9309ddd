/*
 * Exports a CSV for each selected unit with one row per subject, counting causal map edits in
 * total and in categories computed by the Functions helpers from that subject's coherence graph.
 * The order of calls is: prepare the unit store, open the results file, load each subject's graph
 * into data.coherenceGraph, write its row, and then close the file.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.joda.time.Duration;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;

public class CalculateEditData {

    /**
     * 300000 ms here and 10000 ms for minReadTime; both are used only by the four counts that take
     * a window.
     */
    public static Duration supportWindow = new Duration(5 * 60 * 1000); //5 min; in milliseconds
    public static Duration minReadTime = new Duration(10 * 1000); //10 sec

    public static void main(String[] args) {
        try {
            DataManager data = new DataManager("data", "content", "tutorial-problems");

            for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {

                data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
                // The header order must match the order of the nextLine.add calls: the ids, then
                // six counts.
                data.createResultsFile("map-edit-data-" + u.offeringName + ".csv", Lists.newArrayList(
                        "subject_id",
                        "username",
                        "num-edits",
                        "num-edits-no_support-no_repeat",
                        "num-edits-repeat",
                        "num-edits-yes_support-effective-no_repeat",
                        "num-edits-yes_support-no_repeat",
                        "num-edits-contradicted-ineffective"
                ));

                for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
                    data.loadCoherenceGraph(u, s);

                    List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
                    // The total and the contradicted-ineffective count take only the graph.
                    nextLine.add(Integer.toString(Functions.countCausalMapEdits(data.coherenceGraph)));
                    nextLine.add(Integer.toString(Functions.countNoSupportNoRepeatEdits(data.coherenceGraph, supportWindow, minReadTime)));
                    nextLine.add(Integer.toString(Functions.countRepeatedCausalMapEdits(data.coherenceGraph, supportWindow, minReadTime)));
                    nextLine.add(Integer.toString(Functions.countSupportedEffectiveNoRepeatEdits(data.coherenceGraph, supportWindow, minReadTime)));
                    nextLine.add(Integer.toString(Functions.countSupportedNoRepeatEdits(data.coherenceGraph, supportWindow, minReadTime)));
                    nextLine.add(Integer.toString(Functions.countContradictedIneffectiveEdits(data.coherenceGraph)));
                    // One row per subject, written as soon as its six counts are computed.
                    data.writeResultsLine(nextLine);


                }

                data.closeResultsFile();
            }


            System.out.println("Analysis Complete");
        } catch (Exception e) {
            // Any exception ends the whole run, leaving later units unprocessed.
            e.printStackTrace();
        }
    }

}
