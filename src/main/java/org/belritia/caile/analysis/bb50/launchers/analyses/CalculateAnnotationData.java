/*
 * Exports a CSV for each selected unit with one row per subject, counting that subject's correct
 * link marks in total and split into categories by the Functions helpers. Each subject's coherence
 * graph is loaded into data.coherenceGraph before the counts read it, so loading must come before
 * building the row.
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

public class CalculateAnnotationData {

    /**
     * 5 * 60 * 1000 = 300000 ms; passed, together with minReadTime (10000 ms), to the four counts
     * that take a time window.
     */
    public static Duration supportWindow = new Duration(5 * 60 * 1000); //5 min; in milliseconds
    public static Duration minReadTime = new Duration(10 * 1000); //10 sec

    public static void main(String[] args) {
        try {
            DataManager data = new DataManager("data", "content", "tutorial-problems");

            // Units come from the two name prefixes, and each unit gets its own file named after
            // its offeringName.
            for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {

                data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
                // The header order must match the order in which values are added to nextLine
                // below: the ids first, then six counts.
                data.createResultsFile("link-annotation-data-" + u.offeringName + ".csv", Lists.newArrayList(
                        "subject_id",
                        "username",
                        "num-correct-marks",
                        "num-correct-marks-no_support-no_repeat",
                        "num-correct-marks-repeat",
                        "num-correct-marks-yes_support-effective-no_repeat",
                        "num-correct-marks-yes_support-no_repeat",
                        "num-correct-marks-contradicted-not_effective"
                ));

                for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
                    data.loadCoherenceGraph(u, s);

                    // The row starts with the subject id and user name, and each count is appended
                    // as a decimal string.
                    List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
                    nextLine.add(Integer.toString(Functions.countCorrectLinkMarks(data.coherenceGraph)));
                    nextLine.add(Integer.toString(Functions.countCorrectLinkMarksNoSupportNonRepeat(data.coherenceGraph, supportWindow, minReadTime)));
                    nextLine.add(Integer.toString(Functions.countCorrectLinkMarksRepeat(data.coherenceGraph, supportWindow, minReadTime)));
                    nextLine.add(Integer.toString(Functions.countCorrectLinkMarksSupportedNonRepeatEffective(data.coherenceGraph, supportWindow, minReadTime)));
                    nextLine.add(Integer.toString(Functions.countCorrectLinkMarksSupportedNonRepeat(data.coherenceGraph, supportWindow, minReadTime)));
                    // Like the total in the first count column, this count takes only the graph,
                    // not the window or the read time.
                    nextLine.add(Integer.toString(Functions.countCorrectLinkMarksIneffectiveContradicted(data.coherenceGraph)));
                    data.writeResultsLine(nextLine);


                }

                data.closeResultsFile();
            }


            System.out.println("Analysis Complete");
        } catch (Exception e) {
            // Any exception from any unit lands here, so the remaining units are not processed and
            // "Analysis Complete" is not printed.
            e.printStackTrace();
        }
    }

}
