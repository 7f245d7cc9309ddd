/*
 * Holds evidence drawn from two taken quizzes: the ids of both quiz actions and the causal links
 * whose correctness follows from the score change between them. The two-quiz constructor starts
 * with empty lists and lets calculateProvenLinks replace them only when the scores differ and the
 * two maps differ by one or two links; every other case leaves the lists empty. The data travels
 * through XML under the root quiz-edit-quiz-data, with the three collections written and read in
 * the same order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Extra data we need for quiz editing.
 */
public class QuizEditQuizData {
	
	public ImmutableSet<UUID> supportingActionIds;
	public ImmutableList<CausalLink> linksProvenCorrect;
	public ImmutableList<CausalLink> linksProvenIncorrect;
	
	public QuizEditQuizData() {
		this.supportingActionIds = ImmutableSet.of();
		this.linksProvenCorrect = ImmutableList.of();
		this.linksProvenIncorrect = ImmutableList.of();
	}
	
	public QuizEditQuizData(QuizTakenAction quizAction1, QuizTakenAction quizAction2) {
		// ImmutableSet.of keeps one entry if both actions return the same id.
		this.supportingActionIds = ImmutableSet.of(quizAction1.getId(), quizAction2.getId());
		// Empty lists are set before the calculation so that each early return leaves empty lists
		// rather than null.
		this.linksProvenCorrect = ImmutableList.of();
		this.linksProvenIncorrect = ImmutableList.of();
		this.calculateProvenLinks(quizAction1.quiz, quizAction2.quiz);
	}
	
	/**
	 * Used only by readXml to rebuild stored data without recalculating anything.
	 */
	private QuizEditQuizData(Set<UUID> supportingActionIds, List<CausalLink> linksProvenCorrect,
			List<CausalLink> linksProvenIncorrect) {
		this.supportingActionIds = ImmutableSet.copyOf(supportingActionIds);
		this.linksProvenCorrect = ImmutableList.copyOf(linksProvenCorrect);
		this.linksProvenIncorrect = ImmutableList.copyOf(linksProvenIncorrect);
	}	
	
	public ImmutableSet<UUID> getSupportingActionIds() {
		return supportingActionIds;
	}
	
	public List<CausalLink> getLinksProvenCorrect() {
		return linksProvenCorrect;
	}
	
	public List<CausalLink> getLinksProvenIncorrect() {
		return linksProvenIncorrect;
	}
	
	/**
	 * quiz1 is taken as the earlier map: a deleted link is in quiz1's map but not quiz2's, an
	 * added link the reverse.
	 */
	private void calculateProvenLinks(QuizData quiz1, QuizData quiz2) {
		if (quiz1.getScore() == quiz2.getScore()) {
			// Nothing can be proven from tied quiz scores
			return;
		}
		
	
		// Since we know the two quiz scores are different, calculate which
		// links were added and which were deleted.  If more than two links were
		// added and deleted, assume that nothing can be proven about those
		// links.
		List<CausalLink> addedLinks = Lists.newArrayList();
		List<CausalLink> deletedLinks = Lists.newArrayList();
		
		// Pairwise scan costing the product of the two link counts; matching uses source name,
		// target name and sign, so a sign change counts as one deletion plus one addition, two
		// mutations.
		for (CausalLink link1 : quiz1.getMap().getCausalLinks()) {
			boolean found = false;
			for (CausalLink link2 : quiz2.getMap().getCausalLinks()) {
				if (link1.hasSameSourceNameTargetNameSignAs(link2)) {
					found = true;
					break;
				}
			}
			if (!found) {
				deletedLinks.add(link1);
			}
		}
		
		for (CausalLink link2 : quiz2.getMap().getCausalLinks()) {
			boolean found = false;
			for (CausalLink link1 : quiz1.getMap().getCausalLinks()) {
				if (link2.hasSameSourceNameTargetNameSignAs(link1)) {
					found = true;
					break;
				}
			}
			if (!found) {
				addedLinks.add(link2);
			}
		}
		
		int mutations = addedLinks.size() + deletedLinks.size();
		// Zero mutations means the maps hold the same links; three or more changes make any single
		// link's effect ambiguous.
		if (mutations < 1 || mutations > 2) {
			return;
		}
		
		// Example: quiz1 scores 6, quiz2 scores 4, and quiz2's map lacks A (+) B; the drop is laid
		// on the deletion, so A (+) B is proven correct and any added link is proven incorrect.
		if (quiz1.getScore() > quiz2.getScore()) {
			this.linksProvenCorrect = ImmutableList.copyOf(deletedLinks);
			this.linksProvenIncorrect = ImmutableList.copyOf(addedLinks);
		} else {
			this.linksProvenCorrect = ImmutableList.copyOf(addedLinks);
			this.linksProvenIncorrect = ImmutableList.copyOf(deletedLinks);
		}
		
	}
	
	public void writeXml(XmlWriter out) throws XMLStreamException {
		out.writeCollection(this.supportingActionIds, "supporting-action-ids", "action-id", XmlWriter.UUID_WRITER);
		out.writeCollection(this.linksProvenCorrect, "links-proven-correct", "link", CausalLink.VALUE_WRITER);
		out.writeCollection(this.linksProvenIncorrect, "links-proven-incorrect", "link", CausalLink.VALUE_WRITER);
	}
	
	public void writeXml(Writer out) throws XMLStreamException {
		// Wraps the three collections in the quiz-edit-quiz-data root and closes the writer, so
		// this overload suits a standalone document only.
		XmlWriter xmlOut = new XmlWriter(out, "quiz-edit-quiz-data");
		this.writeXml(xmlOut);
		xmlOut.close();
	}
	
	/**
	 * Lets a parent object write this data as a nested value.
	 */
	public static final XmlWriter.ValueWriter<QuizEditQuizData> VALUE_WRITER = new XmlWriter.ValueWriter<QuizEditQuizData>() {
		public void writeXml(XmlWriter out, QuizEditQuizData data) throws XMLStreamException {
			data.writeXml(out);
		}
	};
	
	public static QuizEditQuizData readXml(XmlReader in) throws XMLStreamException {
		// Duplicate ids in the stream collapse into one set entry.
		Set<UUID> supportingActionIds = Sets.newHashSet(in.readCollectionElement("supporting-action-ids", "action-id", XmlReader.UUID_READER).iterator());
		List<CausalLink> linksProvenCorrect = Lists.newArrayList(in.readCollectionElement("links-proven-correct", "link", CausalLink.VALUE_READER).iterator());
		List<CausalLink> linksProvenIncorrect = Lists.newArrayList(in.readCollectionElement("links-proven-incorrect", "link", CausalLink.VALUE_READER));
		return new QuizEditQuizData(supportingActionIds, linksProvenCorrect, linksProvenIncorrect);
	}
	
	public static QuizEditQuizData readXml(Reader in) throws XMLStreamException {
		// Expects the same root element that writeXml(Writer) produces, and closes the reader
		// after parsing.
		XmlReader xmlIn = new XmlReader(in, "quiz-edit-quiz-data");
		QuizEditQuizData data = QuizEditQuizData.readXml(xmlIn);
		xmlIn.close();
		return data;
	}
	
	public static final XmlReader.ValueReader<QuizEditQuizData> VALUE_READER = new XmlReader.ValueReader<QuizEditQuizData>() {
		public QuizEditQuizData readXml(XmlReader in) throws XMLStreamException {
			return QuizEditQuizData.readXml(in);
		}
	};	

}
