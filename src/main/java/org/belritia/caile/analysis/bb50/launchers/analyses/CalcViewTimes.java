/*
 * Exports a CSV for each selected unit recording how long students spent viewing three kinds of
 * resources, read from each subject's coherence graph. DataManager holds the shared state:
 * setUnitStore and createResultsFile prepare a unit, loadCoherenceGraph replaces
 * data.coherenceGraph for each subject, and writeResultsLine appends rows to the open file until
 * closeResultsFile.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedCausalQuestionExplanationAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewGradedQuestionsAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;

public class CalcViewTimes {

    public static void main(String[] args) {
        try {
            DataManager data = new DataManager("data", "content", "tutorial-problems");
            // Units come from the two name prefixes, and each unit gets its own output file named
            // after its offeringName.
            for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change", "thermo"))) {
                data.setUnitStore(u, Sets.newHashSet("default.coherence-graph"));
                data.createResultsFile("view-data-" + u.offeringName + ".csv", Lists.newArrayList("resource-viewed", "time-viewing"));
                for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
                    data.loadCoherenceGraph(u, s);
                    // Rows from all subjects go into one file with no subject column, one row per
                    // matching action; other action types are skipped.
                    for (AbstractAction a : data.coherenceGraph) {
                        // The checks run in this order, so an action matching more than one class
                        // is written only under the first label.
                        if (ViewGradedCausalQuestionExplanationAction.class.isInstance(a)) {
                            // Durations are written in milliseconds, so a 90-second view appears
                            // as 90000.
                            data.writeResultsLine(Lists.newArrayList(
                                    "explanation",
                                    Long.toString(a.getDuration().getMillis())
                            ));
                        } else if (ViewGradedQuestionsAction.class.isInstance(a)) {
                            data.writeResultsLine(Lists.newArrayList(
                                    "graded-questions",
                                    Long.toString(a.getDuration().getMillis())
                            ));
                        } else if (ViewPageAction.class.isInstance(a)) {
                            ViewPageAction action = (ViewPageAction) a;
                            // Page views count only for the science_resources activity; a null
                            // activity name throws here and ends the whole run through the outer
                            // catch.
                            if (action.getActivityName().equals("science_resources")) {
                                data.writeResultsLine(Lists.newArrayList(
                                        "science-book-page",
                                        Long.toString(a.getDuration().getMillis())
                                ));
                            }
                        }
                    }
                }
                data.closeResultsFile();
                System.out.println("***Analysis of " + u.name + " complete***");
            }

            System.out.println("Analysis Complete");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
