/*
 * Computes each subject's scores on two units' pretests and posttests and writes one CSV row per
 * subject. main builds the header row, then calls calcTestData once per test key for each subject
 * and appends the results in the same order as the headers. calcTestData reads each stored answer
 * as XML from the subject's PrefData map and looks up the matching problem in
 * TutorialProblemManager by the answer's problem id. It then counts how many answers are correct
 * in each aspect, per problem group. The results file is created before any row is written and
 * closed after the subject loop.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.bb50.utils.TutorialProblemManager;
import org.belritia.caile.analysis.models.PrefData;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblemSolution;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblemSolution;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemSolution;

public class PrintPrePostScores {
	
	/**
	 * Each row has 2 identifying columns plus 4 tests of 24 score columns each, so 98 cells,
	 * matching the header row built above.
	 */
	public static void main(String[] args) {
		// Any exception, including XML parse failures from calcTestData, ends the whole run with a
		// printed stack trace, so subjects after the failing one get no rows.
		try {
			DataManager data = new DataManager("data", "content", "tutorial-problems");
			
			// The four header prefixes pair by position with the four test keys passed to
			// calcTestData in the loop below, so both lists must keep the same order.
			List<String> headers = Lists.newArrayList("subject_id", "username");
			headers.addAll(getHeadersForTest("Pretest-1"));
			headers.addAll(getHeadersForTest("Posttest-1"));
			headers.addAll(getHeadersForTest("Pretest-2"));
			headers.addAll(getHeadersForTest("Posttest-2"));
			data.createResultsFile("pre-post-scores.csv", headers);
			
			// Every subject is looked up in data.prefs; the test keys build the map keys used
			// inside calcTestData.
			for (Subject s : data.subjects.subjects) {
				System.out.println("\tprocessing subject: " + s.subjectId);
				List<String> nextLine = Lists.newArrayList(s.subjectId, s.userName);
				// With testName "unit1-pretest-key", the answer to causal reasoning problem 3 is
				// read from the key "unit1-pretest-key:causal-reasoning-problem3".
				nextLine.addAll(calcTestData(data.prefs.get(s), "unit1-pretest-key", data.problems));
				nextLine.addAll(calcTestData(data.prefs.get(s), "unit1-posttest-key", data.problems));
				nextLine.addAll(calcTestData(data.prefs.get(s), "unit2-pretest-key", data.problems));
				nextLine.addAll(calcTestData(data.prefs.get(s), "unit2-posttest-key", data.problems));
				data.writeResultsLine(nextLine);
			}
			
			data.closeResultsFile();
			System.out.println("Analysis Complete");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces exactly 24 column names per test, in the same order as the values calcTestData
	 * appends: 12 causal reasoning, 9 reading, then 3 quiz columns.
	 */
	private static List<String> getHeadersForTest(String testName) {
		List<String> headers = Lists.newArrayList();
		headers.add(testName + "-CR-SINGLELINK-selecting-links-score");
		headers.add(testName + "-CR-SINGLELINK-chains-score");
		headers.add(testName + "-CR-SINGLELINK-answer-score");
		headers.add(testName + "-CR-SINGLECHAIN-selecting-links-score");
		headers.add(testName + "-CR-SINGLECHAIN-chains-score");
		headers.add(testName + "-CR-SINGLECHAIN-answer-score");
		headers.add(testName + "-CR-MULTICHAIN-selecting-links-score");
		headers.add(testName + "-CR-MULTICHAIN-chains-score");
		headers.add(testName + "-CR-MULTICHAIN-answer-score");
		// The TOTAL columns hold the sums of the three group columns above for the same measure.
		headers.add(testName + "-CR-TOTAL-selecting-links-score");
		headers.add(testName + "-CR-TOTAL-chains-score");
		headers.add(testName + "-CR-TOTAL-answer-score");
		
		headers.add(testName + "-reading-beginner-correct-concepts-score");
		headers.add(testName + "-reading-beginner-correct-sign-score");
		headers.add(testName + "-reading-beginner-score");
		headers.add(testName + "-reading-intermediate-correct-concepts-score");
		headers.add(testName + "-reading-intermediate-correct-sign-score");
		headers.add(testName + "-reading-intermediate-score");
		headers.add(testName + "-reading-advanced-correct-concepts-score");
		headers.add(testName + "-reading-advanced-correct-sign-score");
		headers.add(testName + "-reading-advanced-score");
		
		headers.add(testName + "-quiz-beginner-score");
		headers.add(testName + "-quiz-intermediate-score");
		headers.add(testName + "-quiz-advanced-score");
		return headers;
	}
	
	// data line formatter method
		private static List<String> calcTestData(PrefData data, String testName, TutorialProblemManager problems) throws XMLStreamException {
			// Each section looks up prefs keys of the form testName + ":" + problem kind + index,
			// parses the stored XML answer, and compares it with the problem found by the answer's
			// own problem id.
			List<String> nextLine = Lists.newArrayList();
			
			// Counters start at zero, so a test with no stored answers yields a row of zeros
			// rather than empty cells.
			int singleLinkSelectingLinksScore = 0;
			int singleLinkChainsScore = 0;
			int singleLinkAnswerScore = 0;
			
			int singleChainSelectingLinksScore = 0;
			int singleChainChainsScore = 0;
			int singleChainAnswerScore = 0;
			
			int multiChainSelectingLinksScore = 0;
			int multiChainChainsScore = 0;
			int multiChainAnswerScore = 0;
			
			// Calculate single-link CR scores
			for (int i = 0; i < 8; ++i) {
				// Causal reasoning indices 0 to 7 form the single-link group, 8 to 15 the
				// single-chain group and 16 to 19 the multi-chain group; each index is read once.
				String problemString = data.data.get(testName + ":causal-reasoning-problem" + Integer.toString(i));
				// An unanswered or unsaved problem has no prefs entry and is skipped, so it adds
				// nothing to any score.
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				CausalReasoningProblemSolution solution = CausalReasoningProblemSolution.readXml(reader);
				reader.close();
				// The problem is chosen by the id inside the answer XML, not by the loop index, so
				// the group an answer lands in depends only on the key index it was stored under.
				CausalReasoningProblem problem = problems.causalReasoningProblems.get(solution.getProblemId());
				
				// The three checks are independent, so one answer can add to any combination of
				// the three counters. An answer that passes only the links and answer checks adds
				// 1 to each of those two.
				if (problem.answerHasCorrectLinksSelected(solution)) {
					singleLinkSelectingLinksScore++;
				}
				if (problem.answerHasCorrectNumCausalPaths(solution)) {
					singleLinkChainsScore++;
				}
				if (problem.answerIsCorrect(solution)) {
					singleLinkAnswerScore++;
				}
			}
			
			// Calculate single-chain CR scores
			for (int i = 8; i < 16; ++i) {
				String problemString = data.data.get(testName + ":causal-reasoning-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				CausalReasoningProblemSolution solution = CausalReasoningProblemSolution.readXml(reader);
				reader.close();
				// Same lookup and scoring as the single-link loop, over indices 8 to 15.
				CausalReasoningProblem problem = problems.causalReasoningProblems.get(solution.getProblemId());
				
				if (problem.answerHasCorrectLinksSelected(solution)) {
					singleChainSelectingLinksScore++;
				}
				if (problem.answerHasCorrectNumCausalPaths(solution)) {
					singleChainChainsScore++;
				}
				if (problem.answerIsCorrect(solution)) {
					singleChainAnswerScore++;
				}
			}
			
			// Calculate multi-chain CR scores
			for (int i = 16; i < 20; ++i) {
				String problemString = data.data.get(testName + ":causal-reasoning-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				CausalReasoningProblemSolution solution = CausalReasoningProblemSolution.readXml(reader);
				reader.close();
				// Same lookup and scoring over indices 16 to 19, a group of four problems against
				// eight in each earlier group.
				CausalReasoningProblem problem = problems.causalReasoningProblems.get(solution.getProblemId());
				
				if (problem.answerHasCorrectLinksSelected(solution)) {
					multiChainSelectingLinksScore++;
				}
				if (problem.answerHasCorrectNumCausalPaths(solution)) {
					multiChainChainsScore++;
				}
				if (problem.answerIsCorrect(solution)) {
					multiChainAnswerScore++;
				}
			}
			
			// Add CR scores to current prefData row.
			nextLine.add(Integer.toString(singleLinkSelectingLinksScore));
			nextLine.add(Integer.toString(singleLinkChainsScore));
			nextLine.add(Integer.toString(singleLinkAnswerScore));
			nextLine.add(Integer.toString(singleChainSelectingLinksScore));
			nextLine.add(Integer.toString(singleChainChainsScore));
			nextLine.add(Integer.toString(singleChainAnswerScore));
			nextLine.add(Integer.toString(multiChainSelectingLinksScore));
			nextLine.add(Integer.toString(multiChainChainsScore));
			nextLine.add(Integer.toString(multiChainAnswerScore));
			// If, say, 5, 3 and 2 answers had correct links in the three groups, this column holds
			// 10.
			nextLine.add(Integer.toString(singleLinkSelectingLinksScore+singleChainSelectingLinksScore+multiChainSelectingLinksScore));
			nextLine.add(Integer.toString(singleLinkChainsScore+singleChainChainsScore+multiChainChainsScore));
			nextLine.add(Integer.toString(singleLinkAnswerScore+singleChainAnswerScore+multiChainAnswerScore));
			
			
			// Now calculate reading module scores
			// Problem indices for each difficulty level:
			// 0, 4, 6 and 7 are beginner problems
			// 2 and 9 are intermediate problems
			// 1, 3, 5 and 8 are advanced problems
			
			int[] beginnerProblemNumbers = {0,4,6,7};
			int[] intermediateProblemNumbers = {2,9};
			int[] advancedProblemNumbers = {1,3,5,8};
			
			// The index arrays above split the ten reading problems 0 to 9 into three groups with
			// no overlaps, so each reading problem counts toward exactly one level.
			int correctConceptsScoreBeginner = 0;
			int correctSignScoreBeginner = 0;
			int correctOverallScoreBeginner = 0;
			
			int correctConceptsScoreIntermediate = 0;
			int correctSignScoreIntermediate = 0;
			int correctOverallScoreIntermediate = 0;
			
			int correctConceptsScoreAdvanced = 0;
			int correctSignScoreAdvanced = 0;
			int correctOverallScoreAdvanced = 0;
			
			for (int i : beginnerProblemNumbers) {
				// Reading answers use keys such as "unit1-pretest-key:reading-problem4".
				String problemString = data.data.get(testName + ":reading-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				ReadingProblemSolution solution = ReadingProblemSolution.readXml(reader);
				reader.close();
				ReadingProblem problem = problems.readingProblems.get(solution.getProblemId());
				
				// The names of the link's source and target concepts are compared with the expected
				// answer.
				boolean correctConcepts = problem.getSolution().getSource().getName().equals(solution.getLink().getSource().getName())
						&& problem.getSolution().getTarget().getName().equals(solution.getLink().getTarget().getName());
				// The sign is compared with equals on the expected solution's sign, so two
				// separate sign objects of equal value still count as a match.
				boolean correctSign = problem.getSolution().getSign().equals(solution.getLink().getSign());
				
				if (correctConcepts) {
					++correctConceptsScoreBeginner;
				}
				if (correctSign) {
					++correctSignScoreBeginner;
				}
				// The overall score needs both the concepts and the sign to match. An answer with
				// the right concepts and the wrong sign raises only the concepts counter.
				if (correctConcepts && correctSign) {
					++correctOverallScoreBeginner;
				}
			}
			
			for (int i : intermediateProblemNumbers) {
				String problemString = data.data.get(testName + ":reading-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				ReadingProblemSolution solution = ReadingProblemSolution.readXml(reader);
				reader.close();
				ReadingProblem problem = problems.readingProblems.get(solution.getProblemId());
				
				// Same comparison as in the beginner loop: both the source and target concept
				// names must match the expected link.
				boolean correctConcepts = problem.getSolution().getSource().getName().equals(solution.getLink().getSource().getName())
						&& problem.getSolution().getTarget().getName().equals(solution.getLink().getTarget().getName());
				boolean correctSign = problem.getSolution().getSign().equals(solution.getLink().getSign());
				
				if (correctConcepts) {
					++correctConceptsScoreIntermediate;
				}
				if (correctSign) {
					++correctSignScoreIntermediate;
				}
				if (correctConcepts && correctSign) {
					++correctOverallScoreIntermediate;
				}
			}
			
			for (int i : advancedProblemNumbers) {
				String problemString = data.data.get(testName + ":reading-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				ReadingProblemSolution solution = ReadingProblemSolution.readXml(reader);
				reader.close();
				ReadingProblem problem = problems.readingProblems.get(solution.getProblemId());
				
				// Same comparison for the advanced problems 1, 3, 5 and 8.
				boolean correctConcepts = problem.getSolution().getSource().getName().equals(solution.getLink().getSource().getName())
						&& problem.getSolution().getTarget().getName().equals(solution.getLink().getTarget().getName());
				boolean correctSign = problem.getSolution().getSign().equals(solution.getLink().getSign());
				
				if (correctConcepts) {
					++correctConceptsScoreAdvanced;
				}
				if (correctSign) {
					++correctSignScoreAdvanced;
				}
				if (correctConcepts && correctSign) {
					++correctOverallScoreAdvanced;
				}
			}
			
			// Add reading scores to current prefData row.
			nextLine.add(Integer.toString(correctConceptsScoreBeginner));
			nextLine.add(Integer.toString(correctSignScoreBeginner));
			nextLine.add(Integer.toString(correctOverallScoreBeginner));
			nextLine.add(Integer.toString(correctConceptsScoreIntermediate));
			nextLine.add(Integer.toString(correctSignScoreIntermediate));
			nextLine.add(Integer.toString(correctOverallScoreIntermediate));
			nextLine.add(Integer.toString(correctConceptsScoreAdvanced));
			nextLine.add(Integer.toString(correctSignScoreAdvanced));
			nextLine.add(Integer.toString(correctOverallScoreAdvanced));
			
			// And finally, calculate quiz scores.
			int beginnerScore = 0;
			int intermediateScore = 0;
			int advancedScore = 0;
			
			// Definitions for problem difficulty classes
			Set<Integer> beginnerProblemNums = Sets.newHashSet(0,1,2,3,4,5,6,7,8);
			// Quiz indices 0 to 8 are beginner, 9 to 12 intermediate and 13 advanced. Hash set
			// iteration order is unspecified, but the loops only count, so the order has no
			// effect.
			Set<Integer> intermediateProblemNums = Sets.newHashSet(9,10,11,12);
			Set<Integer> advancedProblemNums = Sets.newHashSet(13);
			
			
			for (Integer i: beginnerProblemNums) {
				// Quiz answers use keys such as "unit2-posttest-key:quiz-problem10".
				String problemString = data.data.get(testName + ":quiz-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				CausalMapQuizProblemSolution solution = CausalMapQuizProblemSolution.readXml(reader);
				reader.close();
				CausalMapQuizProblem problem = problems.quizProblems.get(solution.getProblemId());
				// Each quiz problem is scored as a whole: isCorrect adds at most one point, so the
				// beginner score ranges from 0 to 9.
				if (problem.isCorrect(solution)) {
					++beginnerScore;
				}
			}
			
			for (Integer i: intermediateProblemNums) {
				String problemString = data.data.get(testName + ":quiz-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				CausalMapQuizProblemSolution solution = CausalMapQuizProblemSolution.readXml(reader);
				reader.close();
				CausalMapQuizProblem problem = problems.quizProblems.get(solution.getProblemId());
				if (problem.isCorrect(solution)) {
					++intermediateScore;
				}
			}
			
			
			for (Integer i: advancedProblemNums) {
				String problemString = data.data.get(testName + ":quiz-problem" + Integer.toString(i));
				if (problemString == null) {
					continue;
				}
				StringReader reader = new StringReader(problemString);
				CausalMapQuizProblemSolution solution = CausalMapQuizProblemSolution.readXml(reader);
				reader.close();
				// The advanced set holds only index 13, so this score is either 0 or 1.
				CausalMapQuizProblem problem = problems.quizProblems.get(solution.getProblemId());
				if (problem.isCorrect(solution)) {
					++advancedScore;
				}
			}
			
			// These three quiz values end the row, bringing the list to 24 entries to match
			// getHeadersForTest.
			nextLine.add(Integer.toString(beginnerScore));
			nextLine.add(Integer.toString(intermediateScore));
			nextLine.add(Integer.toString(advancedScore));
			
			// The caller appends this list directly after the previous test's values, so its
			// length and order must not change without matching header changes.
			return nextLine;
		}

}
