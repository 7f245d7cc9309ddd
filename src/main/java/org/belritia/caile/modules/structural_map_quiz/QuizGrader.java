package org.belritia.caile.modules.structural_map_quiz;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.structural_map.reasoning.StructureQuestion;
import org.belritia.caile.modules.structural_map.reasoning.StructureReasoner;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuestion;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuestion.Grade;

/**
 * Grades a user's structural map against an expert map one question at a time. Links match when
 * source and target names are equal in the same direction, so user B→A does not match expert A→B.
 */
public class QuizGrader {

	public static List<GradedQuestion> gradeQuestions(
			StructuralMap userMap,
			StructuralMap expertMap,
			List<StructureQuestion> questions) {
		// One graded entry per question, in question order. The immutable copy keeps callers from
		// changing the result.
		List<GradedQuestion> result = Lists.newArrayListWithCapacity(questions.size());
		for (StructureQuestion question : questions)
			result.add(gradeQuestion(userMap, expertMap, question));
		return ImmutableList.copyOf(result);
	}

	static GradedQuestion gradeQuestion(
			StructuralMap userMap,
			StructuralMap expertMap,
			StructureQuestion question) {
		// Both maps answer the same question, so their link sets cover the same part of the map
		// and can be compared.
		AnsweredQuestion user = StructureReasoner.getAnswer(userMap, question);
		AnsweredQuestion expert = StructureReasoner.getAnswer(expertMap, question);
		Grade grade;
		// Any user link the expert lacks makes the answer INCORRECT, even if the counts match. The
		// count checks run only once every user link matches. If the expert also has no links, an
		// empty user answer is CORRECT rather than UNKNOWN.
		if (hasOnlyExpertLinks(user.getPartOfLinks(), expert.getPartOfLinks()) &&
				hasOnlyExpertLinks(user.getSignalLinks(), expert.getSignalLinks()))
			// The question answer has some or all expert-specified structural elements
			// and does not have any links not specified by the expert.
			if (user.getPartOfLinks().size() == expert.getPartOfLinks().size() &&
					user.getSignalLinks().size() == expert.getSignalLinks().size())
				// The question answer has the same number of links of each type as the
				// expert answer.
				grade = Grade.CORRECT;
			else if (user.getPartOfLinks().isEmpty() && user.getSignalLinks().isEmpty())
				// The user hasn't drawn any links to answer this question.
				grade = Grade.UNKNOWN;
			else
				// Right so far; the user still has more structural elements to specify
				// for this question.
				grade = Grade.RIGHT_SO_FAR;
		else
			// The question answer has valid structural elements and/or links that the
			// expert did not specify.
			grade = Grade.INCORRECT;
		GradedQuestion graded = new GradedQuestion(user, grade);
		return graded;
	}

	/**
	 * Vacuously true for an empty user collection.
	 */
	private static <L extends Link> boolean hasOnlyExpertLinks(
			Collection<L> userLinks,
			Collection<L> expertLinks) {
		int numberCorrect = intersection(userLinks, expertLinks);
		return numberCorrect == userLinks.size();
	}

	private static <L extends Link> boolean hasOnlyExpertLinks2(
			Iterable<L> userLinks,
			Iterable<L> expertLinks) {
		for (Link userLink : userLinks) {
			boolean found = false;
			for (Link expertLink : expertLinks) {
				if (userLink.getSource().getName().equals(expertLink.getSource().getName()) &&
						userLink.getTarget().getName().equals(expertLink.getTarget().getName())) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * Counts user links that match at least one expert link. The break counts each user link once
	 * even if several expert links match. Example: user A→B and C→D against expert A→B gives 1.
	 */
	private static <L extends Link> int intersection(
			Collection<L> userLinks,
			Collection<L> expertLinks) {
		int i = 0;
		for (Link userLink : userLinks)
			for (Link expertLink : expertLinks)
				if (userLink.getSource().getName().equals(expertLink.getSource().getName()) &&
						userLink.getTarget().getName().equals(expertLink.getTarget().getName())) {
					i++;
					break;
				}
		return i;
	}

	/**
	 * Part-of links are compared only with part-of links, and signal links only with signal links.
	 */
	public static int getNumberOfCorrectLinks(StructuralMap userMap, StructuralMap expertMap) {
		int result = 0;
		result += intersection(userMap.getPartOfLinks(), expertMap.getPartOfLinks());
		result += intersection(userMap.getSignalLinks(), expertMap.getSignalLinks());
		return result;
	}

}
