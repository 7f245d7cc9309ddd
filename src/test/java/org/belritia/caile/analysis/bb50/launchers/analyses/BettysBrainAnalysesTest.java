/*
 * Checks the figures that each Betty's Brain analysis program writes for the rewritten recorded
 * sessions. startAll takes the shared working directory from RecordedSessions.bettysBrain. It
 * starts every class in PROGRAMS as a child JVM through a four-thread pool and keeps each future
 * in runs. Each test calls run, which waits for its program, fails if the output mentions
 * "Exception", and returns the directory. The test then reads the results/ files, mostly through
 * result, which picks one subject's row keyed by header. A test's program must be listed in
 * PROGRAMS, or runs.get returns null and run throws NullPointerException.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import static org.belritia.caile.analysis.RecordedSessions.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.belritia.caile.analysis.RecordedSessions;
import org.belritia.caile.analysis.WorkDir;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each program run from the working directory of the recorded Betty's Brain sessions (see
 * RecordedSessions), after the store rewriters. Both units of units.csv share the offering
 * "Climate Change", so the per-offering files hold bob (B01) and carol (C01).
 */
public class BettysBrainAnalysesTest {

	/**
	 * Per-offering result files embed this name, for example "map-edit-data-Climate Change.csv".
	 */
	private static final String OFF = "Climate Change";

	/**
	 * Lists every program started in startAll; any program a test passes to run must appear here.
	 */
	private static final List<Class<?>> PROGRAMS = ImmutableList.<Class<?>>of(CalcViewTimes.class,
			CalculateAnnotationData.class, CalculateDisengagedTime.class, CalculateEditData.class,
			CalculateHintUseData.class, CalculateNumSupportingActionsPerEdit.class,
			CalculatePerDayActionCounts.class, CalculatePerDayAnnotationData.class,
			CalculatePerDayDisengagedTime.class, CalculatePerDayEditData.class,
			CalculatePerDayMapScoreData.class, CalculatePerDayQuizViewData.class,
			CalculatePerDayReadingData.class, CalculateQuizSkillUse.class, CalculateQuizViewData.class,
			CalculateReadingData.class, CalculateReadingSkillUse.class, CalculateSupportData.class,
			CalculateTutorialPerformanceData.class, GenerateActionCSVs.class,
			PrintMapScoreLineGraphs.class, PrintMapScores.class, PrintNotes.class,
			PrintPerDayDefaultContextData.class, PrintPrePostData.class, PrintPrePostScores.class,
			PrintUsageData.class);

	/**
	 * Assigned once in startAll before any task is submitted. It is then read by the pool tasks
	 * and by every test.
	 */
	private static WorkDir dir;
	/**
	 * Filled only on the JUnit thread in startAll before any test runs; after that, tests only
	 * read it.
	 */
	private static final Map<Class<?>, Future<String>> runs = Maps.newHashMap();

	/** Starts every program at once (each in its own JVM; they write different files). */
	@BeforeClass
	public static void startAll() throws Exception {
		// bettysBrain is synchronized and caches its result, so the store rewriters run at most
		// once per JVM even if other test classes ask for the same directory.
		dir = RecordedSessions.bettysBrain();
		// At most four child JVMs run at once; the remaining programs wait in the pool's queue.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (final Class<?> program : PROGRAMS) {
			runs.put(program, pool.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					// WorkDir.run waits up to 120 s, then throws IOException. That exception
					// reaches the test as the ExecutionException thrown by Future.get in run.
					return dir.run(program);
				}
			}));
		}
		// shutdown lets the queued programs finish but does not wait for them, so startAll returns
		// while programs are still running.
		pool.shutdown();
	}

	private static WorkDir run(Class<?> program) throws Exception {
		// Blocks until this program's JVM has exited. A second call for the same program returns
		// the same finished output without running it again.
		String out = runs.get(program).get();
		// The whole log is the failure message, so a program that prints a stack trace but exits
		// normally still fails here.
		assertFalse(out, out.contains("Exception"));
		return dir;
	}

	/**
	 * Throws AssertionError when the file has no row whose first column is the subject id.
	 */
	private static Map<String, String> result(WorkDir dir, String file, String subjectId) throws Exception {
		return row(dir.csv("results/" + file), subjectId);
	}

	/**
	 * rows.get(2) is the second data row, bob's second page view, and its second column holds
	 * 15164 ms for the 15 s read.
	 */
	@Test
	public void calcViewTimesListsEachPageAndGradedQuestionsView() throws Exception {
		List<String[]> rows = run(CalcViewTimes.class).csv("results/view-data-" + OFF + ".csv");
		List<String> kinds = Lists.newArrayList();
		for (String[] r : rows.subList(1, rows.size())) kinds.add(r[0]);
		// bob: 2 pages, quiz, 2 pages, quiz; carol: 2 pages, quiz
		assertEquals(Lists.newArrayList("science-book-page", "science-book-page", "graded-questions",
				"science-book-page", "science-book-page", "graded-questions",
				"science-book-page", "science-book-page", "graded-questions"), kinds);
		assertEquals("15164", rows.get(2)[1]);
	}

	@Test
	public void calculateAnnotationDataFindsNoCorrectMarks() throws Exception {
		WorkDir dir = run(CalculateAnnotationData.class);
		assertEquals("0", result(dir, "link-annotation-data-" + OFF + ".csv", "B01").get("num-correct-marks"));
		assertEquals("0", result(dir, "link-annotation-data-" + OFF + ".csv", "C01").get("num-correct-marks"));
	}

	/**
	 * The header key must match the text this program writes exactly, character for character.
	 */
	@Test
	public void calculateDisengagedTimeFindsNoLongIdleSpell() throws Exception {
		WorkDir dir = run(CalculateDisengagedTime.class);
		Map<String, String> bob = result(dir, "disengaged-data-" + OFF + ".csv", "B01");
		assertEquals("0", bob.get("Disgengaged Time - 3 minute minimum (ms)"));
	}

	/**
	 * Bob made two link adds and one deletion, all supported and none repeated. Two of them count
	 * as effective: the vehicle emissions add and the trees deletion, while the trees add is
	 * marked INEFFECTIVE in the action CSV.
	 */
	@Test
	public void calculateEditDataCountsTheLinkEdits() throws Exception {
		WorkDir dir = run(CalculateEditData.class);
		Map<String, String> bob = result(dir, "map-edit-data-" + OFF + ".csv", "B01");
		assertEquals("3", bob.get("num-edits"));
		assertEquals("3", bob.get("num-edits-yes_support-no_repeat"));
		assertEquals("2", bob.get("num-edits-yes_support-effective-no_repeat"));
		assertEquals("0", bob.get("num-edits-repeat"));
		Map<String, String> carol = result(dir, "map-edit-data-" + OFF + ".csv", "C01");
		assertEquals("1", carol.get("num-edits"));
		assertEquals("1", carol.get("num-edits-yes_support-effective-no_repeat"));
	}

	@Test
	public void calculateHintUseDataCountsTheFirstFeedbackRound() throws Exception {
		WorkDir dir = run(CalculateHintUseData.class);
		// the first feedback (link correctness + read hint) is closed by the second quiz's
		// feedback prompt, and the deletion and the reading followed it
		Map<String, String> bob = result(dir, "hint-use-data-" + OFF + ".csv", "B01");
		assertEquals("1", bob.get("num hints received that made potential"));
		assertEquals("1", bob.get("num hints received that provided support"));
		assertEquals("1", bob.get("num link correctness hints that provided support"));
		assertEquals("1", bob.get("num read supporting hints"));
		assertEquals("0", result(dir, "hint-use-data-" + OFF + ".csv", "C01").get("num hints received that made potential"));
		// The program must leave no results/data entry behind.
		assertFalse(dir.file("results/data").exists());
	}

	@Test
	public void calculateNumSupportingActionsPerEditCountsReadsAndFeedback() throws Exception {
		List<String[]> rows = run(CalculateNumSupportingActionsPerEdit.class).csv("results/supporting-action-counts.csv");
		// one file for all units: both units of the offering count the same 4 supported edits
		assertEquals(Lists.newArrayList("Num Supported Actions", "8"), Lists.newArrayList(rows.get(1)));
		// The second data row counts 2 link-correctness feedback actions, one per unit for bob's
		// deletion.
		assertEquals(Lists.newArrayList("Num Supporting LinkCorrectnessFeedbackActions (1m)", "2"), Lists.newArrayList(rows.get(2)));
	}

	@Test
	public void calculatePerDayActionCountsCountsTheOneDay() throws Exception {
		List<String[]> rows = run(CalculatePerDayActionCounts.class).csv("results/per-day-data-" + OFF + ".csv");
		// Bob's total row matches his single day: 77 actions and 120572 ms. The 77 is the same
		// count of bob rows checked in the action CSV.
		assertEquals(Lists.newArrayList("B01", "bob", "total - all days", "77", "120572"), Lists.newArrayList(rows.get(1)));
		assertEquals(Lists.newArrayList("B01", "bob", "1", "77", "120572"), Lists.newArrayList(rows.get(2)));
		// The 5 rows are the header, then a total row and a day-1 row for each of the two
		// subjects.
		assertEquals(5, rows.size());
	}

	@Test
	public void calculatePerDayAnnotationDataHasOneDayPerSubject() throws Exception {
		WorkDir dir = run(CalculatePerDayAnnotationData.class);
		Map<String, String> bob = result(dir, "link-annotation-per-day-data-" + OFF + ".csv", "B01");
		assertEquals("1", bob.get("day number"));
		assertEquals("0", bob.get("num-correct-marks"));
	}

	@Test
	public void calculatePerDayDisengagedTimeHasOneDayPerSubject() throws Exception {
		WorkDir dir = run(CalculatePerDayDisengagedTime.class);
		Map<String, String> carol = result(dir, "disengaged-per-day-data-" + OFF + ".csv", "C01");
		assertEquals("1", carol.get("day number"));
		assertEquals("0", carol.get("Disengaged Time - 3 minute minimum (ms)"));
	}

	@Test
	public void calculatePerDayEditDataCountsTheDaysEdits() throws Exception {
		WorkDir dir = run(CalculatePerDayEditData.class);
		Map<String, String> bob = result(dir, "map-per-day-edit-data-" + OFF + ".csv", "B01");
		assertEquals("1", bob.get("day num"));
		assertEquals("3", bob.get("num-edits"));
	}

	@Test
	public void calculatePerDayMapScoreDataScoresTheMapAtStartAndEnd() throws Exception {
		WorkDir dir = run(CalculatePerDayMapScoreData.class);
		Map<String, String> bob = result(dir, "map-score-per-day-data-" + OFF + ".csv", "B01");
		// Bob's map scores 0 at the start and 1 at the end, matching the one correct link left
		// after the trees link was deleted.
		assertEquals("0", bob.get("starting map score"));
		assertEquals("1", bob.get("ending map score"));
	}

	@Test
	public void calculatePerDayQuizViewDataAddsUpTheGradedQuestionViews() throws Exception {
		WorkDir dir = run(CalculatePerDayQuizViewData.class);
		Map<String, String> bob = result(dir, "quiz-view-per-day-data-" + OFF + ".csv", "B01");
		// There is only one day, so this equals the 25824 ms that CalculateQuizViewData reports
		// for bob's two quizzes.
		assertEquals("25824", bob.get("Time Viewing Graded Questions (ms - >= 2s per view)"));
	}

	@Test
	public void calculatePerDayReadingDataAddsUpTheReads() throws Exception {
		WorkDir dir = run(CalculatePerDayReadingData.class);
		Map<String, String> bob = result(dir, "reading-per-day-data-" + OFF + ".csv", "B01");
		// The single day's total equals the 30227 ms of reads of 10 s or longer in
		// CalculateReadingData.
		assertEquals("30227", bob.get("Time Reading Science Book (ms - >= 10s per read)"));
	}

	@Test
	public void calculateQuizSkillUseFindsNoEditFromQuizResults() throws Exception {
		WorkDir dir = run(CalculateQuizSkillUse.class);
		Map<String, String> bob = result(dir, "quiz-skill-use-" + OFF + ".csv", "B01");
		// Bob's row has 14 columns, including the subject id.
		assertEquals(14, bob.size());
		assertEquals("0", bob.get("quiz: num delete edits supported by incorrect questions"));
	}

	@Test
	public void calculateQuizViewDataAddsUpTheGradedQuestionViews() throws Exception {
		WorkDir dir = run(CalculateQuizViewData.class);
		// two quizzes of about 11 and 14 s
		assertEquals("25824", result(dir, "quiz-view-data-" + OFF + ".csv", "B01").get("Time Viewing Graded Questions (ms - >= 2s per view)"));
		// Carol's single quiz view adds up to 50641 ms.
		assertEquals("50641", result(dir, "quiz-view-data-" + OFF + ".csv", "C01").get("Time Viewing Graded Questions (ms - >= 2s per view)"));
	}

	@Test
	public void calculateReadingDataSeparatesShortViewsFromReads() throws Exception {
		WorkDir dir = run(CalculateReadingData.class);
		Map<String, String> bob = result(dir, "reading-data-" + OFF + ".csv", "B01");
		// two 15 s reads, two 1 s views of the page shown first
		assertEquals("2078", bob.get("Time Reading Science Book (ms - < 10s per read)"));
		assertEquals("30227", bob.get("Time Reading Science Book (ms - >= 10s per read)"));
		assertEquals("15164", bob.get("Time Reading Science Book Pages that Supported an Edit (ms - >= 10s per read)"));
		// Carol's one read of about 12 s gives 12241 ms.
		assertEquals("12241", result(dir, "reading-data-" + OFF + ".csv", "C01").get("Time Reading Science Book (ms - >= 10s per read)"));
	}

	@Test
	public void calculateReadingSkillUseFindsTheEditFromAPlainPassage() throws Exception {
		WorkDir dir = run(CalculateReadingSkillUse.class);
		assertEquals("1", result(dir, "reading-skill-use-" + OFF + ".csv", "B01").get("num effective edits/annotations supported by std-inc passages"));
	}

	@Test
	public void calculateSupportDataListsEachSupportedEdit() throws Exception {
		List<String[]> rows = run(CalculateSupportData.class).csv("results/support-data.csv");
		// one file for all units; each unit lists carol's link, bob's two links and bob's deletion
		assertEquals(9, rows.size());
		// Row 4 is the fourth edit of the first unit: bob's deletion, supported by
		// link-correctness feedback.
		assertEquals(Lists.newArrayList("DeleteCausalLinkAction", "LinkCorrectnessFeedbackAction", "0", "22037"), Lists.newArrayList(rows.get(4)));
		// Row 2 is bob's link add, supported by the page view of 15164 ms.
		assertEquals(Lists.newArrayList("AddCausalLinkAction", "ViewPageAction", "15164", "12709"), Lists.newArrayList(rows.get(2)));
	}

	@Test
	public void calculateTutorialPerformanceDataFindsNoGuidedPractice() throws Exception {
		List<String[]> rows = run(CalculateTutorialPerformanceData.class).csv("results/tutorial-performance-data-" + OFF + ".csv");
		// Only the header is written, and its fifth column is "attempts".
		assertEquals(1, rows.size());
		assertEquals("attempts", rows.get(0)[4]);
	}

	@Test
	public void generateActionCsvsWritesOneRowPerAction() throws Exception {
		List<String[]> rows = run(GenerateActionCSVs.class).csv("results/action-csv-data-" + OFF + ".csv");
		// Besides the header, there are 77 rows for bob, matching his action count in the per-day
		// file, and 49 rows for carol.
		assertEquals(1 + 77 + 49, rows.size());
		List<String> bob = Lists.newArrayList();
		// Capability and causal-map-view rows are skipped. Column 2 holds the action text and
		// column 5 its effectiveness label, or NA.
		for (String[] r : rows) if (r[0].equals("B01") && !r[2].startsWith("Capability") && !r[2].startsWith("View Causal Map")) bob.add(r[2] + " " + r[5]);
		assertTrue(bob.contains("Add causal link: vehicle emissions (+) greenhouse gases EFFECTIVE"));
		assertTrue(bob.contains("Add causal link: trees (+) greenhouse gases INEFFECTIVE"));
		assertTrue(bob.contains("Delete causal link: trees (+) greenhouse gases EFFECTIVE"));
		assertTrue(bob.contains("Add Note: Cars give off greenhouse gases. NA"));
		assertTrue(bob.contains("View science_resources Page cc-sources for 15s NA"));
	}

	@Test
	public void printMapScoreLineGraphsDrawsOneChartPerSubject() throws Exception {
		WorkDir dir = run(PrintMapScoreLineGraphs.class);
		for (String subject : new String[] {"B01", "C01"}) {
			// The charts are written to the directory root rather than results/, with the offering
			// name in lower case.
			BufferedImage chart = ImageIO.read(dir.file("climate change - " + subject + ".png"));
			assertEquals(1024, chart.getWidth());
			assertEquals(768, chart.getHeight());
		}
	}

	@Test
	public void printMapScoresScoresTheBestAndFinalMap() throws Exception {
		WorkDir dir = run(PrintMapScores.class);
		Map<String, String> bob = result(dir, "map-score-data-" + OFF + ".csv", "B01");
		// Bob's best map scored 6, while his final map holds one correct link and no incorrect
		// ones.
		assertEquals("6", bob.get("max_map_score"));
		assertEquals("1", bob.get("final_map_correct_links"));
		assertEquals("0", bob.get("final_map_incorrect_links"));
		assertEquals("1", result(dir, "map-score-data-" + OFF + ".csv", "C01").get("final_map_correct_links"));
	}

	@Test
	public void printNotesWritesTheNote() throws Exception {
		WorkDir dir = run(PrintNotes.class);
		// The file holds the subject name, a blank line, the note text and a blank line.
		assertEquals("bob\n\nCars give off greenhouse gases.\n\n", Files.toString(dir.file("notes-" + OFF + ".txt"), Charsets.UTF_8));
	}

	@Test
	public void printPerDayDefaultContextDataSplitsTheSessionTime() throws Exception {
		WorkDir dir = run(PrintPerDayDefaultContextData.class);
		Map<String, String> bob = result(dir, "default-context-per-day-data-" + OFF + ".csv", "B01");
		assertEquals("120572", bob.get("total_system_time_ms"));
		// Of bob's 120572 ms session, 120569 ms fall in the default context, leaving 3 ms outside
		// it.
		assertEquals("120569", bob.get("time_in_default_context_ms"));
	}

	@Test
	public void printPrePostDataShowsTheAnsweredPretestProblem() throws Exception {
		WorkDir dir = run(PrintPrePostData.class);
		Map<String, String> bob = result(dir, "pre-post-data.csv", "B01");
		// Bob's row has 770 columns. Problem 2 is blank because the app stopped after problem 1,
		// and carol answered no pretest problem at all.
		assertEquals(770, bob.size());
		assertEquals("DECREASE", bob.get("Pretest-1-CR-Problem-1-answer"));
		assertEquals("true", bob.get("Pretest-1-CR-Problem-1-answer-is-correct"));
		assertEquals("1", bob.get("Pretest-1-CR-Problem-1-links-selected-correctly"));
		assertEquals("", bob.get("Pretest-1-CR-Problem-2-answer"));
		assertEquals("", result(dir, "pre-post-data.csv", "C01").get("Pretest-1-CR-Problem-1-answer"));
	}

	@Test
	public void printPrePostScoresScoresTheAnsweredPretestProblem() throws Exception {
		WorkDir dir = run(PrintPrePostScores.class);
		Map<String, String> bob = result(dir, "pre-post-scores.csv", "B01");
		// Bob's row has 98 columns. His one correct single-link answer scores 1 both on its own
		// and in the total, and 0 in the single-chain score.
		assertEquals(98, bob.size());
		assertEquals("1", bob.get("Pretest-1-CR-SINGLELINK-answer-score"));
		assertEquals("1", bob.get("Pretest-1-CR-TOTAL-answer-score"));
		assertEquals("0", bob.get("Pretest-1-CR-SINGLECHAIN-answer-score"));
	}

	@Test
	public void printUsageDataCountsTheSessionsActivities() throws Exception {
		WorkDir dir = run(PrintUsageData.class);
		Map<String, String> bob = result(dir, "usage-data-" + OFF + ".csv", "B01");
		assertEquals("2", bob.get("num_quizzes_taken"));
		assertEquals("1", bob.get("num_note_adds"));
		assertEquals("3", bob.get("num_entity_adds"));
		assertEquals("2", bob.get("num_causal_link_adds"));
		assertEquals("1", bob.get("num_causal_link_deletions"));
		// The 4 page views are bob's two 15 s reads plus the two short views of the page shown
		// first.
		assertEquals("4", bob.get("num_science_book_page_views"));
		assertEquals("16197", bob.get("time_viewing_Where Greenhouse Gases Come From_ms"));
		Map<String, String> carol = result(dir, "usage-data-" + OFF + ".csv", "C01");
		assertEquals("1", carol.get("num_quizzes_taken"));
		assertEquals("0", carol.get("num_note_adds"));
	}

	@Test
	public void printUsageDataCountsThePageViewThatSupportedTheNextEdit() throws Exception {
		// Asks for the same future as the previous test, so PrintUsageData runs only once.
		WorkDir dir = run(PrintUsageData.class);
		// bob's 15 s read is followed within seconds by the link it supports
		assertEquals("1", result(dir, "usage-data-" + OFF + ".csv", "B01").get("num_5s_page_views_providing_support_120s"));
	}
}
