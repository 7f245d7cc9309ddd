/*
 * Builds a CSV of pre- and post-test scores, one row per subject, from stored test answers and the
 * tutorial problem definitions held by a DataManager. main writes a header row from
 * getHeadersForTest for four tests, then fills each subject's row with calcTestData for the four
 * matching preference-key prefixes. Both methods walk the same 20 causal-reasoning, 10 reading and
 * 14 quiz slots, with 6, 3 and 3 columns each, so headers and data line up. Each answer is XML
 * that is parsed into a solution, paired with its problem by id, and scored by the small
 * link-counting helpers.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.bb50.utils.TutorialProblemManager;
import org.belritia.caile.analysis.models.PrefData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;

/**
 * Creates a table of performance of pre-post test data.
 */
public class PrintPrePostData {

    /**
     * Performs an analysis and writes a CSV file.
     * @param args arguments
     */
    public static void main(final String[] args) {
        try {
            // The subjects, prefs and problems fields used below all come from this manager.
            DataManager data = new DataManager("data", "content", "tutorial-problems");

            List<String> headers = Lists.newArrayList("subject_id", "username");
            headers.addAll(getHeadersForTest("Pretest-1"));
            headers.addAll(getHeadersForTest("Posttest-1"));
            headers.addAll(getHeadersForTest("Pretest-2"));
            headers.addAll(getHeadersForTest("Posttest-2"));
            // The results file must exist before any writeResultsLine call. The order of these
            // four header groups must match the order of the four calcTestData calls in the loop,
            // because columns are matched by position only. That gives 2 + 4 × 192 = 770 columns.
            data.createResultsFile("pre-post-data.csv", headers);

            for (Subject s : data.subjects.subjects) {
                System.out.println("\tprocessing subject: " + s.subjectId);
                List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
                // The preference data is fetched again for each test. Each call appends 192 cells,
                // so the row length always equals the header length.
                nextLine.addAll(calcTestData(data.prefs.get(s), "unit1-pretest-key", data.problems));
                nextLine.addAll(calcTestData(data.prefs.get(s), "unit1-posttest-key", data.problems));
                nextLine.addAll(calcTestData(data.prefs.get(s), "unit2-pretest-key", data.problems));
                nextLine.addAll(calcTestData(data.prefs.get(s), "unit2-posttest-key", data.problems));
                data.writeResultsLine(nextLine);
            }

            // Runs only after every subject has been written.
            data.closeResultsFile();

            System.out.println("Analysis Complete");
        } catch (Exception e) {
            // Any exception ends the run here, whether from XML parsing or from a lookup that
            // found nothing. Subjects after the failing one are not written.
            e.printStackTrace();
        }
    }

    /**
     * Produces 192 names per test: 20 × 6 + 10 × 3 + 14 × 3. Labels count from 1, while
     * calcTestData reads keys from 0, so column "Problem-1" holds the answer stored under slot 0.
     */
    private static List<String> getHeadersForTest(final String testName) {
        List<String> headers = Lists.newArrayList();

        for (int j = 1; j <= 20; j++) {
            headers.add(testName + "-CR-Problem-" + Integer.toString(j) + "-links-selected-correctly");
            headers.add(testName + "-CR-Problem-" + Integer.toString(j) + "-links-selected-incorrectly");
            headers.add(testName + "-CR-Problem-" + Integer.toString(j) + "-num-chains");
            headers.add(testName + "-CR-Problem-" + Integer.toString(j) + "-num-chains-is-correct");
            headers.add(testName + "-CR-Problem-" + Integer.toString(j) + "-answer");
            headers.add(testName + "-CR-Problem-" + Integer.toString(j) + "-answer-is-correct");
        }

        for (int j = 1; j <= 10; j++) {
            headers.add(testName + "-Read-Problem-" + Integer.toString(j) + "-solution");
            headers.add(testName + "-Read-Problem-" + Integer.toString(j) + "-correct-concepts");
            headers.add(testName + "-Read-Problem-" + Integer.toString(j) + "-correct-sign");
        }

        for (int j = 1; j <= 14; j++) {
            headers.add(testName + "-Quiz-Problem-" + Integer.toString(j) + "-links-marked-when-should-be-blank");
            headers.add(testName + "-Quiz-Problem-" + Integer.toString(j) + "-links-marked-with-wrong-annotation");
            headers.add(testName + "-Quiz-Problem-" + Integer.toString(j) + "-links-marked-with-correct-annotation");
        }
        return headers;
    }

    /**
     * Returns exactly 192 cells for one test. The testName prefix selects which stored answers are
     * read from the subject's preference map.
     */
    private static List<String> calcTestData(final PrefData data, final String testName,
            final TutorialProblemManager problems) throws XMLStreamException {
        List<String> nextLine = Lists.newArrayList();

        // Causal Reasoning Problems
        for (int j = 0; j < 20; j++) {
            // For example, prefix "unit1-pretest-key" with j = 0 reads
            // "unit1-pretest-key:causal-reasoning-problem0".
            String problemString = data.data.get(testName + ":causal-reasoning-problem" + Integer.toString(j));

            // Six blanks keep an unanswered slot as wide as an answered one, so later columns do
            // not shift.
            if (problemString == null) {
                nextLine.add("");
                nextLine.add("");
                nextLine.add("");
                nextLine.add("");
                nextLine.add("");
                nextLine.add("");
            } else {
                StringReader reader = new StringReader(problemString);
                CausalReasoningProblemSolution solution = CausalReasoningProblemSolution.readXml(reader);
                reader.close();
                // The problem is found by the id stored in the answer, not by the slot index.
                // Which problem a column describes can therefore differ between subjects.
                CausalReasoningProblem problem = problems.causalReasoningProblems.get(solution.getProblemId());

                nextLine.add(Integer.toString(calcLinksSelectedCorrectly(problem, solution)));
                nextLine.add(Integer.toString(calcLinksSelectedIncorrectly(problem, solution)));
                nextLine.add(Integer.toString(solution.getNumCausalPaths()));
                // Compares the learner's chain count with the number of paths CausalReasoner
                // derives from the problem's map and question.
                nextLine.add(Boolean.toString(solution.getNumCausalPaths()
                        == CausalReasoner.getPathsInAnswer(problem.getMap(), problem.getQuestion()).size()));
                // Records the enum constant name of the learner's answer.
                nextLine.add(solution.getAnswer().name());
                nextLine.add(Boolean.toString(solution.getAnswer().equals(CausalReasoner.getAnswer(
                        problem.getMap(), problem.getQuestion()))));
            }
        }

        // Reading Problems
        for (int j = 0; j < 10; j++) {
            String problemString = data.data.get(testName + ":reading-problem" + Integer.toString(j));

            if (problemString == null) {
                nextLine.add("");
                nextLine.add("");
                nextLine.add("");
            } else {
                StringReader reader = new StringReader(problemString);
                ReadingProblemSolution solution = ReadingProblemSolution.readXml(reader);
                reader.close();
                ReadingProblem problem = problems.readingProblems.get(solution.getProblemId());

                // Records the learner's link as the text produced by Presentation.
                nextLine.add(Presentation.getLinkString(solution.getLink()));
                // Checks the source and target concept names; the sign is checked on its own in the
                // next column.
                nextLine.add(Boolean.toString(problem.getSolution().getSource().getName().equals(solution.getLink()
                        .getSource().getName())
                        && problem.getSolution().getTarget().getName().equals(solution.getLink()
                        .getTarget().getName())));
                // The sign is compared on its own, so a reversed or wrong pair of concepts can
                // still score a correct sign.
                nextLine.add(Boolean.toString(problem.getSolution().getSign().equals(solution.getLink().getSign())));
            }
        }

        // Quiz Problems
        for (int j = 0; j < 14; j++) {
            String problemString = data.data.get(testName + ":quiz-problem" + Integer.toString(j));

            // Three blanks match the three quiz columns.
            if (problemString == null) {
                nextLine.add("");
                nextLine.add("");
                nextLine.add("");
            } else {
                StringReader reader = new StringReader(problemString);
                CausalMapQuizProblemSolution solution = CausalMapQuizProblemSolution.readXml(reader);
                reader.close();
                // The quiz problem is also looked up by the id held in the answer.
                CausalMapQuizProblem problem = problems.quizProblems.get(solution.getProblemId());

                nextLine.add(Integer.toString(calcLinksMarkedWhenShouldBeLeftBlank(problem, solution)));
                nextLine.add(Integer.toString(calcLinksMarkedWithWrongAnnotation(problem, solution)));
                nextLine.add(Integer.toString(calcLinksMarkedWithRightAnnotation(problem, solution)));
            }
        }

        return nextLine;
    }

    /**
     * Walks the answer-key links and finds the learner's link with the same id. It counts a link
     * when the key marks it (anything but UNCHECKED) and the learner gave the same confidence. For
     * example, take a key of A = X, B = UNCHECKED, C = Y and learner marks A = X, B = X, C =
     * UNCHECKED. That scores right 1, wrong 0, and marked-when-blank 1. C falls into none of the
     * three counts.
     */
    private static int calcLinksMarkedWithRightAnnotation(final CausalMapQuizProblem problem,
            final CausalMapQuizProblemSolution solution) {
        int numLinks = 0;
        for (org.belritia.caile.modules.causalmap.models.CausalLink solutionLink
                : problem.getSolution().getCausalLinks()) {
            // The result is used without a check, so every key link id is expected in the
            // learner's map.
            org.belritia.caile.modules.causalmap.models.CausalLink userSolutionLink = solution.getMap()
                    .findCausalLink(solutionLink.getId());

            if (!solutionLink.getLinkConfidence().equals(LinkConfidence.UNCHECKED)
                    && solutionLink.getLinkConfidence().equals(userSolutionLink.getLinkConfidence())) {
                numLinks++;
            }
        }

        return numLinks;
    }

    /**
     * Counts links that both the key and the learner marked, but with different confidences. A
     * link the learner left UNCHECKED is excluded even if the key marks it.
     */
    private static int calcLinksMarkedWithWrongAnnotation(final CausalMapQuizProblem problem,
            final CausalMapQuizProblemSolution solution) {
        int numLinks = 0;
        for (org.belritia.caile.modules.causalmap.models.CausalLink solutionLink
                : problem.getSolution().getCausalLinks()) {
            org.belritia.caile.modules.causalmap.models.CausalLink userSolutionLink = solution.getMap()
                    .findCausalLink(solutionLink.getId());

            if (!solutionLink.getLinkConfidence().equals(LinkConfidence.UNCHECKED)
                    && !userSolutionLink.getLinkConfidence().equals(LinkConfidence.UNCHECKED)
                    && !solutionLink.getLinkConfidence().equals(userSolutionLink.getLinkConfidence())) {
                numLinks++;
            }
        }

        return numLinks;
    }

    /**
     * Counts links the key leaves UNCHECKED but the learner marked with any confidence.
     */
    private static int calcLinksMarkedWhenShouldBeLeftBlank(final CausalMapQuizProblem problem,
            final CausalMapQuizProblemSolution solution) {
        int numLinks = 0;
        for (org.belritia.caile.modules.causalmap.models.CausalLink solutionLink
                : problem.getSolution().getCausalLinks()) {
            org.belritia.caile.modules.causalmap.models.CausalLink userSolutionLink = solution.getMap()
                    .findCausalLink(solutionLink.getId());

            if (solutionLink.getLinkConfidence().equals(LinkConfidence.UNCHECKED)
                    && !userSolutionLink.getLinkConfidence().equals(LinkConfidence.UNCHECKED)) {
                numLinks++;
            }
        }

        return numLinks;
    }

    /**
     * Counts the learner's selected link ids that are also in the answer set CausalReasoner
     * derives. Each id is first resolved in the problem's map and then compared by id. The answer
     * set is recomputed for every selected link. A repeated id is counted each time it appears.
     */
    private static int calcLinksSelectedCorrectly(final CausalReasoningProblem problem,
            final CausalReasoningProblemSolution solution) {
        int linksSelectedCorrectly = 0;
        for (UUID linkId : solution.getLinksInAnswer()) {
            org.belritia.caile.modules.causalmap.models.CausalLink linkInUserSolution =
                    problem.getMap().findCausalLink(linkId);

            boolean found = false;
            for (org.belritia.caile.modules.causalmap.models.CausalLink linkInSolution
                    : CausalReasoner.getLinksInAnswer(problem.getMap(), problem.getQuestion())) {
                // The lookup result is dereferenced directly, so each selected id must exist in
                // the problem's map.
                if (linkInSolution.getId().equals(linkInUserSolution.getId())) {
                    found = true;
                    break;
                }
            }

            if (found) {
                linksSelectedCorrectly++;
            }
        }

        return linksSelectedCorrectly;
    }

    /**
     * Counts exactly the selected ids that calcLinksSelectedCorrectly skips, using the same
     * membership test. The two results always add up to the number of selected ids; for example, 5
     * selections with 3 in the answer set give 3 and 2.
     */
    private static int calcLinksSelectedIncorrectly(final CausalReasoningProblem problem,
            final CausalReasoningProblemSolution solution) {
        int linksSelectedIncorrectly = 0;
        for (UUID linkId : solution.getLinksInAnswer()) {
            org.belritia.caile.modules.causalmap.models.CausalLink linkInUserSolution = problem.getMap()
                    .findCausalLink(linkId);

            boolean found = false;
            for (org.belritia.caile.modules.causalmap.models.CausalLink linkInSolution
                    : CausalReasoner.getLinksInAnswer(problem.getMap(), problem.getQuestion())) {
                if (linkInSolution.getId().equals(linkInUserSolution.getId())) {
                    found = true;
                    break;
                }
            }

            // A selection outside the derived answer set counts here. A repeated id counts each
            // time.
            if (!found) {
                linksSelectedIncorrectly++;
            }
        }

        return linksSelectedIncorrectly;
    }

}
