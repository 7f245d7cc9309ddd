/*
 * Reads six problem XML files through a ResourceLoader and indexes each problem by its identifier
 * in an immutable map. Each of the three kinds (causal reasoning, causal map quiz and reading)
 * comes from a main file and a pre/post file, and both files are merged into one map. Any
 * identifier seen twice, whether within one file or across the pair, aborts loading with
 * IOException. The constructor only copies the three maps it is given.
 */
package org.belritia.caile.analysis.bb50.utils;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.util.ResourceLoader;
import org.belritia.util.XmlReader;

public class TutorialProblemManager {
	
	public final ImmutableMap<UUID, CausalReasoningProblem> causalReasoningProblems;
	public final ImmutableMap<UUID, CausalMapQuizProblem> quizProblems;
	public final ImmutableMap<UUID, ReadingProblem> readingProblems;
	
	public TutorialProblemManager(Map<UUID, CausalReasoningProblem> causalReasoningProblems, Map<UUID, CausalMapQuizProblem> quizProblems,
			Map<UUID, ReadingProblem> readingProblems) {
		// copyOf takes a snapshot, so later changes to the caller's maps do not reach this object.
		this.causalReasoningProblems = ImmutableMap.copyOf(causalReasoningProblems);
		this.quizProblems = ImmutableMap.copyOf(quizProblems);
		this.readingProblems = ImmutableMap.copyOf(readingProblems);

	}
	
	public static TutorialProblemManager loadTutorialProblems(ResourceLoader loader) throws IOException, XMLStreamException {
		
		//Load causal reasoning problems
		XmlReader reader;
		List<CausalReasoningProblem> causalReasoningProblems;
		// Every problem file is read as UTF-8; the XmlReader is closed explicitly and
		// try-with-resources closes the underlying Reader.
		try (Reader in = loader.getResourceAsReader("causal-reasoning-problems.xml", Charsets.UTF_8)) {
			reader = new XmlReader(in, "causal-reasoning-problem-list");
			// Expects a causal-reasoning-problem-list root with a problems element holding problem
			// children, each parsed by VALUE_READER.
			causalReasoningProblems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", CausalReasoningProblem.VALUE_READER).iterator()); 
			reader.close();
		}
		
		Map<UUID, CausalReasoningProblem> causalReasoningProblemMap = Maps.newHashMap();
		for (CausalReasoningProblem problem : causalReasoningProblems) {
			// put returns the previous value for the key, so a non-null result means the id was
			// already seen; two entries with the same UUID fail here.
			CausalReasoningProblem oldProblem = causalReasoningProblemMap.put(problem.getIdentifier(), problem);
			if (oldProblem != null) throw new IOException("problem with repeat id!");
		}

		//Load pre- and post-test problems
		try (Reader in = loader.getResourceAsReader("pre-post-causal-reasoning-problems.xml", Charsets.UTF_8)) {
			reader = new XmlReader(in, "causal-reasoning-problem-list");
			causalReasoningProblems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", CausalReasoningProblem.VALUE_READER).iterator()); 
			reader.close();
		}
		
		for (CausalReasoningProblem problem : causalReasoningProblems) {
			// Pre/post problems go into the same map as the main set, so an id shared between the
			// two files also throws.
			CausalReasoningProblem oldProblem = causalReasoningProblemMap.put(problem.getIdentifier(), problem);
			if (oldProblem != null) throw new IOException("causal reasoning problem with repeat id!");
		}


		List<CausalMapQuizProblem> quizProblems;
		try (Reader in = loader.getResourceAsReader("causal-quiz-problems.xml", Charsets.UTF_8)) {
			// Quiz files use the same causal-reasoning-problem-list root name as the reasoning
			// files.
			reader = new XmlReader(in, "causal-reasoning-problem-list");
			quizProblems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", CausalMapQuizProblem.VALUE_READER).iterator()); 
			reader.close();
		}

		Map<UUID, CausalMapQuizProblem> quizProblemMap = Maps.newHashMap();
		for (CausalMapQuizProblem problem : quizProblems) {
			CausalMapQuizProblem oldProblem = quizProblemMap.put(problem.getIdentifier(), problem);
			if (oldProblem != null) throw new IOException("quiz problem with repeat id!");
		}

		try (Reader in = loader.getResourceAsReader("pre-post-causal-quiz-problems.xml", Charsets.UTF_8)) {
			reader = new XmlReader(in, "causal-reasoning-problem-list");
			quizProblems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", CausalMapQuizProblem.VALUE_READER).iterator()); 
			reader.close();
		}
		
		for (CausalMapQuizProblem problem : quizProblems) {
			CausalMapQuizProblem oldProblem = quizProblemMap.put(problem.getIdentifier(), problem);
			if (oldProblem != null) throw new IOException("quiz problem with repeat id!");
		}

		List<ReadingProblem> readingProblems;
		try (Reader in = loader.getResourceAsReader("reading-problems.xml", Charsets.UTF_8)) {
			// Reading files use their own reading-problem-list root.
			reader = new XmlReader(in, "reading-problem-list");
			readingProblems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", ReadingProblem.VALUE_READER).iterator()); 
			reader.close();
		}

		Map<UUID, ReadingProblem> readingProblemMap = Maps.newHashMap();
		for (ReadingProblem problem : readingProblems) {
			ReadingProblem oldProblem = readingProblemMap.put(problem.getIdentifier(), problem);
			if (oldProblem != null) throw new IOException("reading problem with repeat id!");
		}
		
		try (Reader in = loader.getResourceAsReader("pre-post-reading-problems.xml", Charsets.UTF_8)) {
			reader = new XmlReader(in, "reading-problem-list");
			readingProblems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", ReadingProblem.VALUE_READER).iterator()); 
			reader.close();
		}

		for (ReadingProblem problem : readingProblems) {
			ReadingProblem oldProblem = readingProblemMap.put(problem.getIdentifier(), problem);
			if (oldProblem != null) throw new IOException("reading problem with repeat id!");
		}
		
		// Each map holds the problems from both files of its kind.
		return new TutorialProblemManager(causalReasoningProblemMap, quizProblemMap, readingProblemMap);


	}

}
