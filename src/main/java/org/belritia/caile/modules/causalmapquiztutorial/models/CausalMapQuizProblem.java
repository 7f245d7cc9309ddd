/*
 * Holds one causal-map quiz problem under a UUID, with its quiz data, a solution map whose links
 * carry confidence marks, and an inference level, and grades a submitted map against it. A
 * submission carries the problem UUID and its own map. isCorrect compares whole link sets, while
 * the other checks and list builders look at one confidence mark at a time, either from the
 * submission's side or from the solution's side. Graded answers in the quiz data drive the
 * per-grade question checks. The problem round-trips through XML as four child elements in a fixed
 * order that the reader relies on.
 */
package org.belritia.caile.modules.causalmapquiztutorial.models;

import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalMapQuizProblem
{
	/**
	 * Random for problems built by callers and restored from XML otherwise; isCorrect rejects any
	 * submission that does not carry this same value.
	 */
	private final UUID identifier;
	
	private final QuizData quizData;
	private final CausalMap solutionMap;
	/**
	 * Only stored and serialized here; no check in this class reads it.
	 */
	private final int inferenceLevel;
	
	/**
	 * Private so that only readXml can supply an existing identifier; the public constructor
	 * always generates a fresh random one.
	 */
	private CausalMapQuizProblem(UUID identifier, QuizData quizData, CausalMap solution, int inferenceLevel)
	{
		this.identifier = identifier;
		this.quizData = quizData;
		this.solutionMap = solution;
		this.inferenceLevel = inferenceLevel;
	}
	
	public CausalMapQuizProblem(QuizData quizData, CausalMap solution, int inferenceLevel)
	{
		this(UUID.randomUUID(), quizData, solution, inferenceLevel);
	}
	
	public UUID getIdentifier()
	{
		return identifier;
	}
	
	public QuizData getQuizData()
	{
		return quizData;
	}
	
	public CausalMap getSolution()
	{
		return solutionMap;
	}
	
	public int getInferenceLevel()
	{
		return inferenceLevel;
	}
	
	/**
	 * Counts graded answers, so quiz data with no graded answers reports zero questions.
	 */
	public int getNumQuestions()
	{
		return quizData.getGradedAnswers().size();
	}
	
	/**
	 * Each of the three has-checks scans the graded answers and stops at the first one with the
	 * given grade; an empty answer list gives false.
	 */
	public boolean hasCorrectQuestion()
	{
		for (GradedAnswer answer : quizData.getGradedAnswers())
			if (answer.getGrade().equals(GradedAnswer.Grade.CORRECT))
				return true;
		
		return false;
	}
	
	public boolean hasRightSoFarQuestion()
	{
		for (GradedAnswer answer : quizData.getGradedAnswers())
			if (answer.getGrade().equals(GradedAnswer.Grade.RIGHT_SO_FAR))
				return true;
		
		return false;
	}
	
	public boolean hasIncorrectQuestion()
	{
		for (GradedAnswer answer : quizData.getGradedAnswers())
			if (answer.getGrade().equals(GradedAnswer.Grade.INCORRECT))
				return true;
		
		return false;
	}
	
	/**
	 * Checks run in order: problem id first, then equal link counts, then each submitted link
	 * against the solution. Example: the solution has A->B CORRECT and B->C INCORRECT; a
	 * submission with A->B CORRECT and B->C MAYBE_WRONG passes the id and count tests but fails on
	 * confidence for B->C.
	 */
	public boolean isCorrect(CausalMapQuizProblemSolution submission)
	{
		if (!submission.getProblemId().equals(identifier))
			return false;
		
		if (submission.getMap().getCausalLinks().size() != solutionMap.getCausalLinks().size())
			return false;
		
		for (CausalLink link : submission.getMap().getCausalLinks())
		{
			// Links are matched by source and target names rather than by object, so the two maps
			// can be separate instances.
			CausalLink otherLink = solutionMap.findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());

			// A missing counterpart, a differing sign or a differing confidence each makes the
			// whole submission wrong.
			if (otherLink == null || !link.hasSameSourceNameTargetNameSignAs(otherLink) || link.getLinkConfidence() != otherLink.getLinkConfidence())
				return false;
		}
		
		return true;
	}
	
	/**
	 * Walks the submission's links marked CORRECT and returns true on the first whose solution
	 * counterpart, found by names, carries a different mark. The MaybeWrong and Wrong variants
	 * below do the same for their own mark.
	 */
	public boolean improperLinksMarkedCorrect(CausalMapQuizProblemSolution submission)
	{
		for (CausalLink submissionLink : submission.getMap().getCausalLinks())
		{
			if (submissionLink.getLinkConfidence().equals(LinkConfidence.CORRECT))
			{
				CausalLink solutionLink = solutionMap.findCausalLinkBySourceTargetName(
						submissionLink.getSource().getName(), submissionLink.getTarget().getName());

				if (!solutionLink.getLinkConfidence().equals(LinkConfidence.CORRECT))
					return true;
			}
		}
		
		return false;
	}
	
	public boolean improperLinksMarkedMaybeWrong(CausalMapQuizProblemSolution submission)
	{
		for (CausalLink submissionLink : submission.getMap().getCausalLinks())
		{
			if (submissionLink.getLinkConfidence().equals(LinkConfidence.MAYBE_WRONG))
			{
				CausalLink solutionLink = solutionMap.findCausalLinkBySourceTargetName(
						submissionLink.getSource().getName(), submissionLink.getTarget().getName());

				if (!solutionLink.getLinkConfidence().equals(LinkConfidence.MAYBE_WRONG))
					return true;
			}
		}
		
		return false;
	}
	
	public boolean improperLinksMarkedWrong(CausalMapQuizProblemSolution submission)
	{
		for (CausalLink submissionLink : submission.getMap().getCausalLinks())
		{
			if (submissionLink.getLinkConfidence().equals(LinkConfidence.INCORRECT))
			{
				CausalLink solutionLink = solutionMap.findCausalLinkBySourceTargetName(
						submissionLink.getSource().getName(), submissionLink.getTarget().getName());

				if (!solutionLink.getLinkConfidence().equals(LinkConfidence.INCORRECT))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For each answer graded CORRECT, takes the links that CausalReasoner finds behind that
	 * question and returns true if the submission marks any of them as something other than
	 * CORRECT.
	 */
	public boolean correctQuestionsNotMarked(CausalMapQuizProblemSolution submission)
	{
		for (GradedAnswer answer : quizData.getGradedAnswers())
		{
			if (answer.getGrade() == GradedAnswer.Grade.CORRECT)
			{
				// The reasoning runs over the quiz data's map, not the solution map; the links it
				// finds are then looked up by name in the submission.
				List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(quizData.getMap(), answer.getQuestion().getQuestion());
				
				for (CausalLink link : linksInAnswer)
				{
					CausalLink solutionLink = submission.getMap().findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
					
					if (!solutionLink.getLinkConfidence().equals(LinkConfidence.CORRECT))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same walk as correctQuestionsNotMarked, but over answers graded RIGHT_SO_FAR; the links
	 * found are still compared against CORRECT in the submission.
	 */
	public boolean rightSoFarQuestionsNotMarked(CausalMapQuizProblemSolution submission)
	{
		for (GradedAnswer answer : quizData.getGradedAnswers())
		{
			if (answer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR)
			{
				List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(quizData.getMap(), answer.getQuestion().getQuestion());
				
				for (CausalLink link : linksInAnswer)
				{
					CausalLink solutionLink = submission.getMap().findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
					
					if (!solutionLink.getLinkConfidence().equals(LinkConfidence.CORRECT))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Works from the solution side: every solution link marked INCORRECT or MAYBE_WRONG must
	 * appear in the submission with exactly the same mark. Example: solution B->C MAYBE_WRONG and
	 * submission B->C INCORRECT gives true.
	 */
	public boolean incorrectQuestionsNotMarked(CausalMapQuizProblemSolution submission)
	{
		for (CausalLink link : solutionMap.getCausalLinks())
		{
			if (link.getLinkConfidence().equals(LinkConfidence.INCORRECT) || link.getLinkConfidence().equals(LinkConfidence.MAYBE_WRONG))
			{
				CausalLink submissionLink = submission.getMap().findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
				
				if (submissionLink.getLinkConfidence() != link.getLinkConfidence())
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Collects the submission's copy of each solution link marked CORRECT that the submission
	 * marks differently. The list holds submission links, so callers see the student's marks. An
	 * empty list means every CORRECT solution link was matched, and the next two methods do the
	 * same for MAYBE_WRONG and INCORRECT.
	 */
	public List<CausalLink> getLinksNotMarkedCorrect(CausalMapQuizProblemSolution submission)
	{
		List<CausalLink> links = Lists.newArrayList();
		for (CausalLink link : solutionMap.getCausalLinks())
		{
			if (link.getLinkConfidence().equals(LinkConfidence.CORRECT))
			{
				CausalLink submissionLink = submission.getMap().findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
				
				if (submissionLink.getLinkConfidence() != LinkConfidence.CORRECT)
					links.add(submissionLink);
			}
		}
		
		return links;
	}
	
	public List<CausalLink> getLinksNotMarkedMaybeWrong(CausalMapQuizProblemSolution submission)
	{
		List<CausalLink> links = Lists.newArrayList();
		for (CausalLink link : solutionMap.getCausalLinks())
		{
			if (link.getLinkConfidence().equals(LinkConfidence.MAYBE_WRONG))
			{
				CausalLink submissionLink = submission.getMap().findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
				
				if (submissionLink.getLinkConfidence() != LinkConfidence.MAYBE_WRONG)
					links.add(submissionLink);
			}
		}
		
		return links;
	}
	
	public List<CausalLink> getLinksNotMarkedWrong(CausalMapQuizProblemSolution submission)
	{
		List<CausalLink> links = Lists.newArrayList();
		for (CausalLink link : solutionMap.getCausalLinks())
		{
			if (link.getLinkConfidence().equals(LinkConfidence.INCORRECT))
			{
				CausalLink submissionLink = submission.getMap().findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
				
				if (submissionLink.getLinkConfidence() != LinkConfidence.INCORRECT)
					links.add(submissionLink);
			}
		}
		
		return links;
	}
	
	/**
	 * Works from the submission side: returns the submitted links marked CORRECT whose solution
	 * counterpart is not, in submission order. This list is non-empty exactly when
	 * improperLinksMarkedCorrect returns true, and the two methods below pair the same way with
	 * their own marks.
	 */
	public List<CausalLink> getLinksImproperlyMarkedCorrect(CausalMapQuizProblemSolution submission)
	{
		List<CausalLink> links = Lists.newArrayList();
		for (CausalLink submissionLink : submission.getMap().getCausalLinks())
		{
			if (submissionLink.getLinkConfidence().equals(LinkConfidence.CORRECT))
			{
				CausalLink solutionLink = solutionMap.findCausalLinkBySourceTargetName(
						submissionLink.getSource().getName(), submissionLink.getTarget().getName());

				if (!solutionLink.getLinkConfidence().equals(LinkConfidence.CORRECT))
					links.add(submissionLink);
			}
		}
		
		return links;
	}
	
	public List<CausalLink> getLinksImproperlyMarkedMaybeWrong(CausalMapQuizProblemSolution submission)
	{
		List<CausalLink> links = Lists.newArrayList();
		for (CausalLink submissionLink : submission.getMap().getCausalLinks())
		{
			if (submissionLink.getLinkConfidence().equals(LinkConfidence.MAYBE_WRONG))
			{
				CausalLink solutionLink = solutionMap.findCausalLinkBySourceTargetName(
						submissionLink.getSource().getName(), submissionLink.getTarget().getName());

				if (!solutionLink.getLinkConfidence().equals(LinkConfidence.MAYBE_WRONG))
					links.add(submissionLink);
			}
		}
		
		return links;
	}
	
	public List<CausalLink> getLinksImproperlyMarkedWrong(CausalMapQuizProblemSolution submission)
	{
		List<CausalLink> links = Lists.newArrayList();
		for (CausalLink submissionLink : submission.getMap().getCausalLinks())
		{
			if (submissionLink.getLinkConfidence().equals(LinkConfidence.INCORRECT))
			{
				CausalLink solutionLink = solutionMap.findCausalLinkBySourceTargetName(
						submissionLink.getSource().getName(), submissionLink.getTarget().getName());

				if (!solutionLink.getLinkConfidence().equals(LinkConfidence.INCORRECT))
					links.add(submissionLink);
			}
		}
		
		return links;
	}
	
	/**
	 * Writes the four children inside whatever element the caller has opened; readXml reads them
	 * back in this same sequence, so the two must change together.
	 */
	public void writeXml(XmlWriter out) throws XMLStreamException
	{
		out.writeElement("identifier", identifier.toString());
		
		out.writeElement("quiz-data", quizData, QuizData.VALUE_WRITER);
		out.writeElement("solution-map", solutionMap, CausalMap.VALUE_WRITER);
		// Widened to long for the writer; readIntegerElement reads it back as an int.
		out.writeElement("inference-level", (long) inferenceLevel);
	}
	
	public void writeXml(Writer out) throws XMLStreamException
	{
		// Wraps the content in a causal-map-quiz-problem root, the same name readXml(Reader)
		// expects.
		XmlWriter xmlOut = new XmlWriter(out, "causal-map-quiz-problem");
		writeXml(xmlOut);
		xmlOut.close();
	}
	
	public static CausalMapQuizProblem readXml(XmlReader in) throws XMLStreamException
	{
		// A malformed identifier string makes UUID.fromString throw IllegalArgumentException
		// before anything else is read.
		UUID identifier = UUID.fromString(in.readStringElement("identifier"));
		
		QuizData quizData = in.readElement("quiz-data", QuizData.VALUE_READER);
		CausalMap solutionMap = in.readElement("solution-map", CausalMap.VALUE_READER);
		int inferenceLevel = in.readIntegerElement("inference-level");
		
		// Uses the private constructor so the stored identifier survives the round trip and
		// earlier submissions still pass isCorrect's id check.
		return new CausalMapQuizProblem(identifier, quizData, solutionMap, inferenceLevel);
	}
	
	public static CausalMapQuizProblem readXml(Reader in) throws XMLStreamException
	{
		XmlReader xmlIn = new XmlReader(in, "causal-map-quiz-problem");
		CausalMapQuizProblem problem = readXml(xmlIn);
		xmlIn.close();
		return problem;
	}
	
	/**
	 * These adapters let a problem be nested as an element value inside other XmlWriter and
	 * XmlReader documents.
	 */
	public static final XmlWriter.ValueWriter<CausalMapQuizProblem> VALUE_WRITER = new XmlWriter.ValueWriter<CausalMapQuizProblem>()
	{
		public void writeXml(XmlWriter out, CausalMapQuizProblem problem) throws XMLStreamException
		{
			problem.writeXml(out);
		}
	};
	
	public static final XmlReader.ValueReader<CausalMapQuizProblem> VALUE_READER = new XmlReader.ValueReader<CausalMapQuizProblem>()
	{
		public CausalMapQuizProblem readXml(XmlReader in) throws XMLStreamException
		{
			return CausalMapQuizProblem.readXml(in);
		}
	};
}
