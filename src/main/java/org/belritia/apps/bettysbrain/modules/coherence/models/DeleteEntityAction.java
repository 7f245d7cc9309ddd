/*
 * Models deleting an entity together with its incident causal links, and judges whether earlier
 * actions justify it. A deletion with no links is never supported. Otherwise it is supported when
 * an earlier action supports it directly, when every deleted link has both endpoints named on
 * viewed text pages, or when every link passes one of the graded-explanation tests on
 * AbstractCausalLinkEditAction. isPartiallySupportedBy asks a weaker question of a single action,
 * turning each link into a DeleteCausalLinkAction to reuse the per-link rules. Only quiz-related
 * actions are consulted for contradiction, and the XML reader and writer share one element order.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class DeleteEntityAction extends AbstractAction {

	private final Entity entity;
	/**
	 * Links removed along with the entity, copied into an immutable list so later changes to the
	 * caller's collection do not reach the action.
	 */
	private final ImmutableList<CausalLink> deletedLinks;
	private final CausalMap resultingMap;
	/**
	 * The serial number is only written to XML and passed on to the per-link actions built in
	 * isPartiallySupportedBy.
	 */
	private final long resultingMapSerialNumber;

	public DeleteEntityAction(
			DateTime startTime, 
			Agent actor, 
			Effectiveness effectiveness, 
			BehaviorUtils utils, 
			Entity entity, 
			Collection<CausalLink> deletedLinks,
            CausalMap resultingMap,
            long resultingMapSerialNumber) 
	{
		// The start time is passed for both time arguments of the superclass.
		super(startTime, startTime, actor, effectiveness, utils);
		this.entity = entity;
		// ImmutableList.copyOf throws NullPointerException if the collection holds a null link.
		this.deletedLinks = ImmutableList.copyOf(deletedLinks);
		this.resultingMap = resultingMap;
		this.resultingMapSerialNumber = resultingMapSerialNumber;
	}

	public DeleteEntityAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
		super(in, utils);
		// Elements are read after the superclass fields and in the order writeXml writes them;
		// changing either order breaks the round trip.
		entity = in.readElement("entity", Entity.VALUE_READER);
		deletedLinks = ImmutableList.copyOf(in.readCollectionElement("deleted-links", "causal-link", CausalLink.VALUE_READER));
		resultingMap = in.readElement("resulting-map", CausalMap.VALUE_READER);
        resultingMapSerialNumber = in.readElement("resulting-map-serial-number",XmlReader.LONG_READER);
	}

	@Override
	public String toString() {
		String text = "Delete Entity: " + entity.getName();
		for(CausalLink link : deletedLinks) {
			// Adds one tab-indented line per deleted link, so an entity with two links yields
			// three lines.
			text += "\n\tDelete Incident Link: " + link.getSource().getName() + " (" + link.getSign().toSignString() + ") " + link.getTarget().getName();
		}
		return text;
	}
	
	public Entity getEntity() {
		return entity;
	}
	
	public ImmutableList<CausalLink> getDeletedLinks() {
		return deletedLinks;
	}
	
	public CausalMap getResultingMap() {
		return resultingMap;
	}

	@Override
	public boolean supports(AbstractAction action) {
		// An entity deletion never supports or contradicts another action; it only receives
		// support.
		return false;
	}

	@Override
	public boolean contradicts(AbstractAction action) {
		return false;
	}

	@Override
	public boolean isSupportedBy(Set<AbstractAction> actions) {
		//the delete only makes sense if it's removing at least one link.
		if (deletedLinks.size() == 0) {
			return false;
		}
		//some actions directly support a delete entity action
		for(AbstractAction a : actions) {
			if (a.supports(this)) {
				return true;
			}
		}
		//otherwise every deleted link must be supported by reading or by explanations
		return isReadSupported(actions) || isExplanationSupported(actions);
	}

	public boolean isReadSupported(Set<AbstractAction> actions) {
		//both ends of a link must appear on viewed text pages
		int numLinksReadSupported = 0;
		for(CausalLink link : deletedLinks) {
			boolean sourceEntityReadSupported = false;
			boolean targetEntityReadSupported = false;
			for(AbstractAction a : actions) {
				if (a instanceof ViewPageAction) {
					ViewPageAction action = (ViewPageAction)a;
					for(Entity e : utils.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
						if (e.getName().equals(link.getSource().getName())) {
							sourceEntityReadSupported = true;
						}
						if (e.getName().equals(link.getTarget().getName())) {
							targetEntityReadSupported = true;
						}
					}
					// Stops scanning pages once both ends are found for this link; the flags start
					// false again for the next link.
					if (sourceEntityReadSupported && targetEntityReadSupported) {
						break;
					}
				}
			}
			if (sourceEntityReadSupported && targetEntityReadSupported) {
				numLinksReadSupported++;
			}
		}
		//every link had been read
		return (numLinksReadSupported == deletedLinks.size());
	}

	public boolean isExplanationSupported(Set<AbstractAction> actions) {
		// Groups the viewed explanations by the graded-questions view they came from, as
		// DeleteCausalLinkAction does.
		ArrayListMultimap<UUID,ViewGradedCausalQuestionExplanationAction> explActionsByQuiz 
			= ArrayListMultimap.create();
		
		for(AbstractAction a : actions) {
			if (ViewGradedCausalQuestionExplanationAction.class.isInstance(a)) {
				ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction)a;
				explActionsByQuiz.put(action.getViewGradedQuestionsActionId(), action);
			}
		}
		
		int numLinksExplanationSupported = 0;
		for(CausalLink link : deletedLinks) {
			// A link counts when any of the four tests passes for any quiz group, so different
			// links may be justified by different groups or tests.
			if (isSupportedByIncorrectExplanationActions(explActionsByQuiz, link) ||
				isSupportedByIncorrectAndRightSoFarExplanationActions(explActionsByQuiz, link) ||
				isSupportedByIncorrectAndCorrectExplanationActions(explActionsByQuiz, link) ||
				isSupportedByAllExplanationActions(explActionsByQuiz, link)) {
				numLinksExplanationSupported++;
			}
		}
		// All links must qualify here; since isSupportedBy ORs the whole reading result with this
		// one, some links justified by reading and others by explanations do not count.
		return (numLinksExplanationSupported == deletedLinks.size());
	}

	/**
	 * Asks whether one action supports the deletion in part: a single viewed page naming both ends
	 * of any one link, or the action supporting the deletion of any one link by itself.
	 */
	public boolean isPartiallySupportedBy(AbstractAction a) {
		//the delete only makes sense if it's removing at least one link.
		if (deletedLinks.size() == 0) {
			return false;
		}
		//at least one link was read
		for(CausalLink link : deletedLinks) {
			boolean sourceEntityReadSupported = false;
			boolean targetEntityReadSupported = false;
			// Unlike isReadSupported, both ends must appear on this one page because only one
			// action is examined.
			if (a instanceof ViewPageAction) {
				ViewPageAction action = (ViewPageAction)a;
				for(Entity e : utils.resourcesMetaData.entitiesOnTextPage(action.getPageId())) {
					if (e.getName().equals(link.getSource().getName())) {
						sourceEntityReadSupported = true;
					}
					if (e.getName().equals(link.getTarget().getName())) {
						targetEntityReadSupported = true;
					}
				}
			}
			if (sourceEntityReadSupported && targetEntityReadSupported) {
				return true;
			}
		}
		//the action supports deleting at least one of the links
		Set<DeleteCausalLinkAction> deleteLinkActions = Sets.newHashSet();
		for(CausalLink link : deletedLinks) {
			// Each per-link action takes this deletion's start time, actor, effectiveness,
			// resulting map and serial number, so the supports check sees the same context as the
			// entity deletion.
			deleteLinkActions.add(new DeleteCausalLinkAction(
                getStartTime(),
			    getActor(),
			    getEffectiveness(),
			    utils,
			    link,
			    resultingMap,
			    resultingMapSerialNumber));
		}
		//the action directly supports a delete link action
		for(DeleteCausalLinkAction action : deleteLinkActions) {
			if (a.supports(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The four per-link helpers repeat DeleteCausalLinkAction's checks but take the link as an
	 * argument and call the static tests on AbstractCausalLinkEditAction; each returns true as
	 * soon as one quiz group passes.
	 */
	public boolean isSupportedByAllExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz,
			CausalLink link) 
	{
		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				// A repeated question in a group keeps the grade of the explanation visited last.
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			// A key in keySet always has at least one explanation, so next() returns the first,
			// whose map stands for the whole group.
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (AbstractCausalLinkEditAction.deleteCorrectAndRightSoFarSupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}

	public boolean isSupportedByIncorrectAndCorrectExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz,
			CausalLink link) 
	{

		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (AbstractCausalLinkEditAction.deleteCorrectSupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}
	
	public boolean isSupportedByIncorrectAndRightSoFarExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz,
			CausalLink link) 
	{

		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (AbstractCausalLinkEditAction.deleteRightSoFarSupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}
	
	public boolean isSupportedByIncorrectExplanationActions(
			ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz,
			CausalLink link) 
	{

		for(UUID quizId : explActionsByQuiz.keySet()) {
			//gather the questions in the quiz
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for(ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get(quizId)) {
				gradedQuestions.put(action.getQuestion(),action.getGrade());
			}
			CausalMap map = explActionsByQuiz.get(quizId).iterator().next().getMap();
			if (AbstractCausalLinkEditAction.deleteIncorrectOnlySupported(gradedQuestions, link, map)) {
				return true;
			}
		}
			
		return false;
	}

	@Override
	public boolean isContradictedBy(Set<AbstractAction> actions) {
        for(AbstractAction a : actions) {
            // only quiz-related actions can contradict an entity deletion
            if (a instanceof ViewGradedQuestionsAction ||
                    a instanceof ViewGradedCausalQuestionExplanationAction ||
                    a instanceof QuizTakenAction) 
            {
                if (a.contradicts(this)) {
                    return true;
                }
            }
        }
        return false;
	}
	
	@Override
	public void writeXml(XmlWriter out) throws XMLStreamException {
		// Superclass fields come first, then these fields in the order the XML constructor reads
		// them.
		super.writeXml(out);
		out.writeElement("entity", entity, Entity.VALUE_WRITER);
		out.writeCollection(deletedLinks, "deleted-links", "causal-link", CausalLink.VALUE_WRITER);
		out.writeElement("resulting-map", resultingMap, CausalMap.VALUE_WRITER);
        out.writeElement("resulting-map-serial-number", resultingMapSerialNumber);
	}

}
