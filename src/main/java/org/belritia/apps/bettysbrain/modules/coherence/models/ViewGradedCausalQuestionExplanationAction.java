/*
 * Records a learner viewing the explanation of one graded causal question and judges other
 * map-editing and viewing actions against it. Both constructors store the map, question and grade,
 * then derive three link lists from the grade and from CausalReasoner.getLinksInAnswer on that map
 * and question. Two entity sets are then built from those lists. supports and contradicts compare
 * another action's links with the lists by source name, target name and sign. isSupportedBy and
 * isContradictedBy ask the view actions in a set to judge this one, and writeXml stores only the
 * four inputs, so reading recomputes the derived fields.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

// Viewing the explanation for a graded causal question
public class ViewGradedCausalQuestionExplanationAction extends AbstractViewAction {
	
	

	private final CausalMap map;

	private final CausalQuestion question;
	
	private final GradedAnswer.Grade grade;
	
	private final UUID viewGradedQuestionsActionId;

	/**
	 * Filled only for CORRECT or RIGHT_SO_FAR grades; the other two lists are filled only for
	 * INCORRECT grades, so at most one kind of verdict is non-empty per instance.
	 */
	public final ImmutableList<CausalLink> linksProvenCorrect;
	public final ImmutableList<CausalLink> linksProvenIncorrect;
	public final ImmutableList<CausalLink> linksProvenMaybeWrong;
	
	/**
	 * Entities from all links in the answer: links proven correct, incorrect or maybe wrong.
	 * When calculating supportive actions, check if a ViewPageAction's pageID has entities whose names match these.
	 */
	public final ImmutableSet<Entity> entitiesFromQuestion;
	
	/**
	 * Entities from links proven not correct, so links proven incorrect or maybe wrong.  
	 * When calculating supportive actions, check if a ViewPageAction's pageID has entities whose names match these.
	 */
	public final ImmutableSet<Entity> entitiesFromNotCorrectLinks;

	public ViewGradedCausalQuestionExplanationAction(final DateTime startTime,
			final Agent actor,
			final Effectiveness effectiveness,
			final BehaviorUtils utils,
			final CausalMap map,
			final CausalQuestion question,
			final GradedAnswer.Grade grade,
			final UUID viewGradedQuestionsActionId,
			Trigger trigger) {
		super(startTime, actor, effectiveness, utils, trigger);
		this.map = map;
		this.question = question;
		this.grade = grade;
		this.viewGradedQuestionsActionId = viewGradedQuestionsActionId;
		
		// The three lists must be computed before the two entity sets, because the entity
		// calculations read these fields and would hit null if reordered. Likewise map, question
		// and grade must already be assigned.
		this.linksProvenCorrect = ImmutableList.copyOf(this.calculateLinksProvenCorrect());
		this.linksProvenIncorrect = ImmutableList.copyOf(this.calculateLinksProvenIncorrect());
		this.linksProvenMaybeWrong = ImmutableList.copyOf(this.calculateLinksProvenMaybeWrong());
		this.entitiesFromNotCorrectLinks = ImmutableSet.copyOf(this.calculateEntitiesFromNotCorrectLinks());
		this.entitiesFromQuestion = ImmutableSet.copyOf(this.calculateEntitiesFromQuestion());
	}
	
	public ViewGradedCausalQuestionExplanationAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
		super(in, utils);
		// Elements are read in the same order writeXml emits them; an unknown grade name makes
		// valueOf throw IllegalArgumentException, and a malformed id makes UUID.fromString throw.
		this.map = in.readElement("causal-map", CausalMap.VALUE_READER);
		this.question = in.readElement("question", CausalQuestion.VALUE_READER);
		this.grade = GradedAnswer.Grade.valueOf(in.readStringElement("grade"));
		this.viewGradedQuestionsActionId = UUID.fromString(in.readStringElement("view-graded-questions-action-id"));

		// Same derivation order as the other constructor, for the same reason.
		this.linksProvenCorrect = ImmutableList.copyOf(this.calculateLinksProvenCorrect());
		this.linksProvenIncorrect = ImmutableList.copyOf(this.calculateLinksProvenIncorrect());
		this.linksProvenMaybeWrong = ImmutableList.copyOf(this.calculateLinksProvenMaybeWrong());
		this.entitiesFromNotCorrectLinks = ImmutableSet.copyOf(this.calculateEntitiesFromNotCorrectLinks());
		this.entitiesFromQuestion = ImmutableSet.copyOf(this.calculateEntitiesFromQuestion());
	}
	
	@Override
	public String toString() {
		String string = "View Graded Explanation for ";
		// Zero-valued fields are left out by the builder's default, so a 65-second duration prints
		// as "1m5s"; milliseconds are not shown.
		PeriodFormatter formatter = new PeriodFormatterBuilder()
				.appendDays().appendSuffix("d")
				.appendHours().appendSuffix("h")
				.appendMinutes().appendSuffix("m")
				.appendSeconds().appendSuffix("s")
				.toFormatter();
		string += formatter.print(this.getDuration().toPeriod());
		// Each link prints as source, sign string in parentheses, then target, one tab-indented
		// line per link.
		for (CausalLink link : linksProvenCorrect) {
			string = string + "\n\tPROVEN CORRECT: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
		}
		for (CausalLink link : linksProvenMaybeWrong) {
			string = string + "\n\tPROVEN MAYBE-WRONG: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
		}
		for (CausalLink link : linksProvenIncorrect) {
			string = string + "\n\tPROVEN WRONG: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
		}
		return string;
	}
	
	public UUID getViewGradedQuestionsActionId() {
		return viewGradedQuestionsActionId;
	}
	
	/**
	 * Union of the source and target entities of every link in all three lists; a set, so an
	 * entity shared by several links appears once.
	 */
	private Set<Entity> calculateEntitiesFromQuestion() {
		Set<Entity> entitiesFromQuestion = Sets.newHashSet();
		for (CausalLink link : linksProvenIncorrect) {
			entitiesFromQuestion.add(link.getSource());
			entitiesFromQuestion.add(link.getTarget());
		}
		for (CausalLink link : linksProvenMaybeWrong) {
			entitiesFromQuestion.add(link.getSource());
			entitiesFromQuestion.add(link.getTarget());
		}
		for (CausalLink link : linksProvenCorrect) {
			entitiesFromQuestion.add(link.getSource());
			entitiesFromQuestion.add(link.getTarget());
		}
		return entitiesFromQuestion;
	}
	
	/**
	 * Like calculateEntitiesFromQuestion but skips the correct list; used by
	 * supportsViewPageAction for INCORRECT grades.
	 */
	private Set<Entity> calculateEntitiesFromNotCorrectLinks() {
		Set<Entity> entitiesNotCorrect = Sets.newHashSet();
		for (CausalLink link : linksProvenIncorrect) {
			entitiesNotCorrect.add(link.getSource());
			entitiesNotCorrect.add(link.getTarget());
		}
		for (CausalLink link : linksProvenMaybeWrong) {
			entitiesNotCorrect.add(link.getSource());
			entitiesNotCorrect.add(link.getTarget());
		}
		return entitiesNotCorrect;
	}

	public CausalMap getMap() {
		return this.map;
	}

	public CausalQuestion getQuestion() {
		return this.question;
	}
	
	public GradedAnswer.Grade getGrade() {
		return this.grade;
	}

	/**
	 * For a correct or right-so-far answer, every link the reasoner reports for the answer counts
	 * as proven correct; any other grade yields an empty list.
	 */
	private List<CausalLink> calculateLinksProvenCorrect() {
		if (this.grade != GradedAnswer.Grade.CORRECT && this.grade != GradedAnswer.Grade.RIGHT_SO_FAR) {
			return Lists.newArrayList();
		} else {
			return CausalReasoner.getLinksInAnswer(this.map, this.question);
		}
	}
	
	/**
	 * With an INCORRECT grade, if exactly one link in the answer is not marked CORRECT, that link
	 * alone must be the wrong one. Example: three links, two marked correct, leaves one link,
	 * returned as proven incorrect.
	 */
	private List<CausalLink> calculateLinksProvenIncorrect() {
		if (this.grade == GradedAnswer.Grade.INCORRECT) {
			List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(this.map, this.question);
			List<CausalLink> linksNotMarkedCorrect = Lists.newArrayList();
			for (CausalLink link : linksInAnswer) {
				if (link.getLinkConfidence() != LinkConfidence.CORRECT) {
					linksNotMarkedCorrect.add(link);
				}
			}
			// Zero or several unmarked links leave this list empty; several go to
			// calculateLinksProvenMaybeWrong instead.
			if (linksNotMarkedCorrect.size() == 1) {
				return linksNotMarkedCorrect;
			} 
		} 
		return Lists.newArrayList();
	}
	
	/**
	 * With an INCORRECT grade and more than one link not marked CORRECT, the fault cannot be
	 * pinned to one link, so all of them are maybe wrong. Example: three links, one marked
	 * correct, gives two maybe-wrong links.
	 */
	private List<CausalLink> calculateLinksProvenMaybeWrong() {
		if (this.grade == GradedAnswer.Grade.INCORRECT) {
			List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(this.map, this.question);
			List<CausalLink> linksNotMarkedCorrect = Lists.newArrayList();
			for (CausalLink link : linksInAnswer) {
				if (link.getLinkConfidence() != LinkConfidence.CORRECT) {
					linksNotMarkedCorrect.add(link);
				}
			}
			if (linksNotMarkedCorrect.size() > 1) {
				return linksNotMarkedCorrect;
			} 
		} 
		return Lists.newArrayList();
	}

	@Override
	public boolean supports(final AbstractAction action) {
		if (action instanceof AddCausalLinkAction) {
			return this.provesLinkCorrect(((AddCausalLinkAction) action).getLink());
		}
		if (action instanceof ChangeCausalLinkSignAction) {
			CausalLink addedLink = ((ChangeCausalLinkSignAction) action).getLink();
			CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) action).getOldSign();
			// The sign change is treated as deleting the old-signed link and adding the new one,
			// so the old link is rebuilt with the old sign for comparison.
			CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
			return this.provesLinkCorrect(addedLink) && this.provesLinkIncorrectOrMaybeWrong(deletedLink);
		}
		if (action instanceof ClearCausalLinkCorrectnessMarkAction) {
			return this.provesLinkIncorrectOrMaybeWrong(((ClearCausalLinkCorrectnessMarkAction) action).getLink());
		}
		if (action instanceof ClearCausalLinkMaybeWrongMarkAction) {
			// Clearing a maybe-wrong mark is supported once the explanation gave a definite
			// verdict, correct or incorrect, for that link.
			return this.provesLinkCorrectOrIncorrect(((ClearCausalLinkMaybeWrongMarkAction) action).getLink());
		}
		if (action instanceof DeleteCausalLinkAction) {
			return this.provesLinkIncorrectOrMaybeWrong(((DeleteCausalLinkAction) action).getLink());
		}
		if (action instanceof DeleteEntityAction) {
			return this.supportsDeleteEntityAction((DeleteEntityAction) action);
		}
		if (action instanceof MarkCausalLinkCorrectAction) {
			return this.provesLinkCorrect(((MarkCausalLinkCorrectAction) action).getLink());
		}
		if (action instanceof MarkCausalLinkMaybeWrongAction) {
			return this.provesLinkMaybeWrong(((MarkCausalLinkMaybeWrongAction) action).getLink());
		}
		if (action instanceof ViewGradedCausalQuestionExplanationAction) {
			ViewGradedCausalQuestionExplanationAction explanation = (ViewGradedCausalQuestionExplanationAction) action;
			return this.supportsViewingGradedQuestionExplanation(explanation.getMap(),explanation.getQuestion());
		}
		if (action instanceof ViewGradedQuestionsAction) {
			return this.supportsViewGradedQuestionsAction((ViewGradedQuestionsAction)action);
		}
		if (action instanceof ViewPageAction){
			return this.supportsViewPageAction((ViewPageAction)action);
		}
		return false;
	}
	
	/**
	 * Matching is by source name, target name and sign, not object identity, so links from
	 * different map snapshots can match.
	 */
	private boolean provesLinkCorrect(CausalLink link) {
		for (CausalLink l : linksProvenCorrect) {
			if (l.hasSameSourceNameTargetNameSignAs(link)){
				return true;
			}
		}
		return false;
	}

	private boolean provesLinkMaybeWrong(CausalLink link) {
		for (CausalLink l : linksProvenMaybeWrong) {
			if (l.hasSameSourceNameTargetNameSignAs(link)){
				return true;
			}
		}
		return false;
	}

	private boolean provesLinkIncorrect(CausalLink link){
		for (CausalLink l : linksProvenIncorrect) {
			if (l.hasSameSourceNameTargetNameSignAs(link)){
				return true;
			}
		}
		return false;
		
	}
	
	private boolean provesLinkIncorrectOrMaybeWrong(CausalLink link) {
		return (this.provesLinkIncorrect(link) || this.provesLinkMaybeWrong(link));
	}
	
	private boolean provesLinkCorrectOrIncorrect(CausalLink link) {
		return (this.provesLinkCorrect(link) || this.provesLinkIncorrect(link));
	}
		
	private boolean supportsDeleteEntityAction(DeleteEntityAction action) {
		// Deleting an entity with no links gives no evidence either way, so it is not supported.
		if (action.getDeletedLinks().size() == 0) {
			return false;
		}
		// Every link removed with the entity must be proven incorrect or maybe wrong; one correct
		// or unjudged link makes the whole deletion unsupported.
		for (CausalLink link : action.getDeletedLinks()) {
			if (!this.provesLinkIncorrectOrMaybeWrong(link)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decides whether this explanation justifies going on to view another question's answer, given
	 * that question and its map.
	 */
	private boolean supportsViewingGradedQuestionExplanation(CausalMap map, CausalQuestion question) {
		
		// A fully correct answer gives no reason to look further.
		if (this.grade == GradedAnswer.Grade.CORRECT) {
			return false;
		}
		
		if (this.grade == GradedAnswer.Grade.INCORRECT) {
			// With one or zero maybe-wrong links the fault is already located, so checking another
			// question adds nothing.
			if (this.linksProvenMaybeWrong.size() <= 1) {
				return false;
			}

		}
		
		if (this.grade == GradedAnswer.Grade.RIGHT_SO_FAR) {
			// A right-so-far answer with one or zero links gives too little shared structure to
			// extend.
			if (this.linksProvenCorrect.size() <= 1) {
				return false;
			}
		}

		List<CausalLink> secondQueryLinksFromFirstQuery = Lists.newArrayList();
		// Links of the other answer that also occur in this answer are collected; any other link
		// must be marked CORRECT, otherwise the result is false. The reasoner is re-run for this
		// answer on each pass of the outer loop.
		for (CausalLink secondQueryLink : CausalReasoner.getLinksInAnswer(map, question)) {
			boolean found = false;
			for (CausalLink firstQueryLink : CausalReasoner.getLinksInAnswer(this.map, this.question)) {
				if (secondQueryLink.hasSameSourceNameTargetNameSignAs(firstQueryLink)) {
					found = true;
					break;
				}
			}
			if (found) {
				secondQueryLinksFromFirstQuery.add(secondQueryLink);
			} else {
				if (secondQueryLink.getLinkConfidence() != LinkConfidence.CORRECT) {
					return false;
				}
			}
		}
		// True only if the other answer has at least one link outside this answer, all of them
		// marked correct. Example: this answer A→B, B→C; other answer adds C→D marked correct; 2
		// shared is less than 3, so true.
		return (secondQueryLinksFromFirstQuery.size() < CausalReasoner.getLinksInAnswer(map, question).size());
	}
	private boolean supportsViewGradedQuestionsAction(ViewGradedQuestionsAction action){
		// Only a view of exactly one graded answer is judged; its map and inner question are then
		// checked as a graded explanation view.
		if (action.getGradedAnswers().size() != 1) {
			return false;
		}
		CausalMap map = action.getMap();
		CausalQuestion question = action.getGradedAnswers().get(0).getQuestion().getQuestion();
		return this.supportsViewingGradedQuestionExplanation(map, question);
	}
	
	private boolean supportsViewPageAction(ViewPageAction action){
		// Only INCORRECT and RIGHT_SO_FAR grades can make reading a page supported; CORRECT and
		// any other grade fall through to false.
		if (this.grade == GradedAnswer.Grade.CORRECT) {
			return false;
		}
		
		if (this.grade == GradedAnswer.Grade.INCORRECT) {
			// Entities are compared by name because the page's entities come from resource
			// metadata, not from this map.
			Set<Entity> entitiesFromPage = utils.resourcesMetaData.entitiesOnTextPage(action.getPageId());
			for (Entity entityFromPage : entitiesFromPage) {
				for (Entity entityFromNotCorrectLink : entitiesFromNotCorrectLinks) {
					if(entityFromPage.getName().equals(entityFromNotCorrectLink.getName())) {
						return true;
					}
				}
			}
		}
		
		// For a right-so-far answer any entity of the answer counts, since the learner is still
		// building on all of it.
		if (this.grade == GradedAnswer.Grade.RIGHT_SO_FAR) {
			Set<Entity> entitiesFromPage = utils.resourcesMetaData.entitiesOnTextPage(action.getPageId());
			for (Entity entityFromPage : entitiesFromPage) {
				for (Entity entityFromQuestion : entitiesFromQuestion) {
					if(entityFromPage.getName().equals(entityFromQuestion.getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	

	@Override
	public boolean contradicts(final AbstractAction action) {
		if (action instanceof AddCausalLinkAction) {
			return this.provesLinkIncorrect(((AddCausalLinkAction) action).getLink());
		}
		if (action instanceof ChangeCausalLinkSignAction) {
			CausalLink addedLink = ((ChangeCausalLinkSignAction) action).getLink();
			CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) action).getOldSign();
			CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
			// Contradicted if the new-signed link was proven incorrect, or the removed old-signed
			// link was proven correct.
			return this.provesLinkIncorrect(addedLink) || this.provesLinkCorrect(deletedLink);
		}
		if (action instanceof ClearCausalLinkCorrectnessMarkAction) {
			return this.provesLinkCorrect(((ClearCausalLinkCorrectnessMarkAction) action).getLink());
		}
		if (action instanceof ClearCausalLinkMaybeWrongMarkAction) {
			return this.provesLinkMaybeWrong(((ClearCausalLinkMaybeWrongMarkAction) action).getLink());
		}
		if (action instanceof DeleteCausalLinkAction) {
			return this.provesLinkCorrect(((DeleteCausalLinkAction) action).getLink());
		}
		if (action instanceof DeleteEntityAction) {
			return this.contradictsDeleteEntityAction((DeleteEntityAction) action);
		}
		if (action instanceof MarkCausalLinkCorrectAction) {
			return this.provesLinkIncorrectOrMaybeWrong(((MarkCausalLinkCorrectAction) action).getLink());
		}
		if (action instanceof MarkCausalLinkMaybeWrongAction) {
			// Marking maybe wrong conflicts with any definite verdict on that link, correct or
			// incorrect.
			return this.provesLinkCorrectOrIncorrect(((MarkCausalLinkMaybeWrongAction) action).getLink());
		}
		return false;
	}
	
	private boolean contradictsDeleteEntityAction(DeleteEntityAction action) {
		// One proven-correct link among the deleted ones is enough to contradict; no deleted links
		// means no contradiction.
		if (action.getDeletedLinks().size() == 0) {
			return false;
		}
		for (CausalLink link : action.getDeletedLinks()) {
			if (this.provesLinkCorrect(link)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isSupportedBy(Set<AbstractAction> actions) {
		for (AbstractAction action : actions) {
			if (action instanceof ViewGradedQuestionsAction
					|| action instanceof ViewGradedCausalQuestionExplanationAction) {
				if (action.supports(this)) {
					return true;
				}
			}
		}
		return false;
	}
		
	@Override
	public boolean isContradictedBy(Set<AbstractAction> actions) {
		for (AbstractAction action : actions) {
			if (action instanceof ViewGradedQuestionsAction
					|| action instanceof ViewGradedCausalQuestionExplanationAction) {
				if (action.contradicts(this)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		// Element order here must match the reading constructor; the derived lists and entity sets
		// are not written and are recomputed on load.
		super.writeXml(out);
		out.writeElement("causal-map", this.map, CausalMap.VALUE_WRITER);
		out.writeElement("question", this.question, CausalQuestion.VALUE_WRITER);
		out.writeElement("grade", this.grade.name());
		out.writeElement("view-graded-questions-action-id", this.viewGradedQuestionsActionId.toString());
	}

}
