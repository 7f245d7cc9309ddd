/*
 * Exports a CSV for each selected unit with one row per subject, giving
 * Functions.calcFlounderingTime for eight minimum durations from 3 to 10 minutes. Each subject's
 * coherence graph is loaded into data.coherenceGraph first, and the same graph is passed to all
 * eight calls.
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

public class CalculateDisengagedTime {


    public static void main(String[] args) {
        try {
            DataManager data = new DataManager("data", "content", "tutorial-problems");

            // Units come from the two name prefixes, and each unit writes to a file named after
            // its offeringName.
            for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {

                data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
                // The eight value headers follow the thresholds in the same order as the calls
                // below, with 3 minutes first.
                data.createResultsFile("disengaged-data-" + u.offeringName + ".csv", Lists.newArrayList(
                        "subject_id",
                        "username",
                        "Disgengaged Time - 3 minute minimum (ms)",
                        "Disgengaged Time - 4 minute minimum (ms)",
                        "Disgengaged Time - 5 minute minimum (ms)",
                        "Disgengaged Time - 6 minute minimum (ms)",
                        "Disgengaged Time - 7 minute minimum (ms)",
                        "Disgengaged Time - 8 minute minimum (ms)",
                        "Disgengaged Time - 9 minute minimum (ms)",
                        "Disgengaged Time - 10 minute minimum (ms)"
                ));

                for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
                    data.loadCoherenceGraph(u, s);

                    List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
                    // The threshold is in milliseconds: 3 * 60 * 1000 = 180000, and the last call
                    // uses 600000 for 10 minutes; these products stay well inside int range.
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(3 * 60 * 1000)).getMillis()));
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(4 * 60 * 1000)).getMillis()));
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(5 * 60 * 1000)).getMillis()));
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(6 * 60 * 1000)).getMillis()));
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(7 * 60 * 1000)).getMillis()));
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(8 * 60 * 1000)).getMillis()));
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(9 * 60 * 1000)).getMillis()));
                    nextLine.add(Long.toString(Functions.calcFlounderingTime(data.coherenceGraph, new Duration(10 * 60 * 1000)).getMillis()));
                    // Row layout: subject id, user name, then eight millisecond totals written as
                    // long decimal strings.
                    data.writeResultsLine(nextLine);


                }

                // Closed after all subjects of the unit, before the next unit opens its own file.
                data.closeResultsFile();
            }


            System.out.println("Analysis Complete");
        } catch (Exception e) {
            // One exception stops all remaining subjects and units.
            e.printStackTrace();
        }
    }

}
