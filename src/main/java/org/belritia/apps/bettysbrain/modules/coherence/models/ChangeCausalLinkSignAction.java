/*
 * Records a user changing the sign of a causal link, keeping the sign before and after the edit
 * alongside the link-edit state held by the base class. The two signs are persisted as "old-sign"
 * and "new-sign" elements after the base fields. Support is checked first against
 * explanation-viewing actions, falling back to the superclass. That check groups
 * ViewGradedCausalQuestionExplanationAction instances by the graded-questions view they came from.
 * It then needs some group to back adding the link with the new sign, and some group to back
 * deleting it with the old sign. Each per-group test builds a question-to-grade map and passes it
 * to an inherited helper, along with a link rebuilt with the relevant sign and the group's map.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ChangeCausalLinkSignAction extends AbstractCausalLinkEditAction
{
	/**
	 * Sign of the link before the change; used to rebuild the link that the delete checks test.
	 */
	private final CausalLink.Sign oldSign;
	/**
	 * Sign after the change; used to rebuild the link that the add checks test.
	 */
	private final CausalLink.Sign newSign;

	public ChangeCausalLinkSignAction( DateTime time, Agent actor, AbstractAction.Effectiveness effectiveness, BehaviorUtils utils, CausalLink link,
			CausalMap resultingMap, long resultingMapSerialNumber, CausalLink.Sign oldSign, CausalLink.Sign newSign )
	{
		super( time, actor, effectiveness, utils, link, resultingMap, resultingMapSerialNumber );

		this.oldSign = oldSign;
		this.newSign = newSign;
	}

	public ChangeCausalLinkSignAction(  XmlReader in, BehaviorUtils utils ) throws XMLStreamException
	{
		super( in, utils );
		// Must run after the base constructor has read its elements, and in the order writeXml
		// emits them. valueOf throws IllegalArgumentException if the stored text is not an enum
		// constant name.
		oldSign = CausalLink.Sign.valueOf( in.readStringElement( "old-sign" ) );
		newSign = CausalLink.Sign.valueOf( in.readStringElement( "new-sign" ) );
	}

	@Override
	public String toString( )
	{
		// Shows the old sign between the source and target names, then the new sign, for example
		// "A (+) B to -".
		return "Change sign of " + link.getSource().getName() + " (" + oldSign.toSignString() + ") " + link.getTarget().getName() + " to "
				+ newSign.toSignString();
	}

	public CausalLink.Sign getOldSign( )
	{
		return oldSign;
	}

	public CausalLink.Sign getNewSign( )
	{
		return newSign;
	}

	@Override
	public boolean isSupportedBy( Set<AbstractAction> actions )
	{
		// The || short-circuits, so the superclass is consulted only when the explanation-based
		// check fails.
		return isSupportedByViewGradedCausalQuestionExplanationActions( actions ) || super.isSupportedBy( actions );
	}

	private boolean isSupportedByViewGradedCausalQuestionExplanationActions( Set<AbstractAction> actions )
	{
		// The multimap keeps every action under its key, so several explanations viewed from one
		// graded-questions view stay together.
		ArrayListMultimap<UUID,ViewGradedCausalQuestionExplanationAction> explActionsByQuiz = ArrayListMultimap.create();
		for ( AbstractAction a : actions )
		{
			// Any action that is not an explanation view is ignored. An empty or unrelated set
			// leaves the multimap empty, every check below returns false, and the decision falls
			// to the superclass.
			if ( ViewGradedCausalQuestionExplanationAction.class.isInstance( a ) )
			{
				ViewGradedCausalQuestionExplanationAction action = ( ViewGradedCausalQuestionExplanationAction )a;
				explActionsByQuiz.put( action.getViewGradedQuestionsActionId(), action );
			}
		}

		// A sign change is judged as a delete of the old-signed link plus an add of the new-signed
		// one, and both halves must hold. If one group backs the new sign but no group backs
		// removing the old sign, the result is false. The two halves may be satisfied by different
		// groups.
		return  ( addIsSupportedByCorrectExplanationActions( explActionsByQuiz ) || addIsSupportedByRightSoFarExplanationActions( explActionsByQuiz ) ) &&
                ( deleteIsSupportedByIncorrectExplanationActions( explActionsByQuiz ) || deleteIsSupportedByIncorrectAndRightSoFarExplanationActions( explActionsByQuiz )
				|| deleteIsSupportedByIncorrectAndCorrectExplanationActions( explActionsByQuiz ) || deleteIsSupportedByAllExplanationActions( explActionsByQuiz ) );

	}

	public boolean addIsSupportedByCorrectExplanationActions( ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz )
	{
		for ( UUID quizId : explActionsByQuiz.keySet() )
		{
			// If two explanations in one group share a question, the later one's grade overwrites
			// the earlier in this map.
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for ( ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get( quizId ) )
			{
				gradedQuestions.put( action.getQuestion(), action.getGrade() );
			}

			// all of these view graded quiz actions will come from the same quiz so we know the grading criteria are applicable
			CausalMap map = explActionsByQuiz.get( quizId ).iterator().next().getMap();
			// Tests the link as it would exist with the new sign against this group's grades and
			// map.
			if ( addCorrectSupported( gradedQuestions, CausalLink.builder( link ).setSign( newSign ).build(), map ) )
			{
				// Returns at the first group that passes; grades from different groups are never
				// merged.
				return true;
			}
		}
		return false;
	}

	/**
	 * Same per-group loop as the correct-answer check, but asks the right-so-far helper about the
	 * new-signed link.
	 */
	public boolean addIsSupportedByRightSoFarExplanationActions( ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz )
	{
		for ( UUID quizId : explActionsByQuiz.keySet() )
		{
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for ( ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get( quizId ) )
			{
				gradedQuestions.put( action.getQuestion(), action.getGrade() );
			}

			// all of these view graded quiz actions will come from the same quiz so we know the grading criteria are applicable
			CausalMap map = explActionsByQuiz.get( quizId ).iterator().next().getMap();
			if ( addRightSoFarSupported( gradedQuestions, CausalLink.builder( link ).setSign( newSign ).build(), map ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the inherited helper whether correct and right-so-far grades together back removing the
	 * link with its old sign.
	 */
	public boolean deleteIsSupportedByAllExplanationActions( ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz )
	{
		for ( UUID quizId : explActionsByQuiz.keySet() )
		{
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for ( ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get( quizId ) )
			{
				gradedQuestions.put( action.getQuestion(), action.getGrade() );
			}

			// all of these view graded quiz actions will come from the same quiz so we know the grading criteria are applicable
			CausalMap map = explActionsByQuiz.get( quizId ).iterator().next().getMap();
			if ( deleteCorrectAndRightSoFarSupported( gradedQuestions, CausalLink.builder( link ).setSign( oldSign ).build(), map ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete check that asks the correct-grade helper about the old-signed link.
	 */
	public boolean deleteIsSupportedByIncorrectAndCorrectExplanationActions( ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz )
	{
		for ( UUID quizId : explActionsByQuiz.keySet() )
		{
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for ( ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get( quizId ) )
			{
				gradedQuestions.put( action.getQuestion(), action.getGrade() );
			}

			// all of these view graded quiz actions will come from the same quiz so we know the grading criteria are applicable
			CausalMap map = explActionsByQuiz.get( quizId ).iterator().next().getMap();
			if ( deleteCorrectSupported( gradedQuestions, CausalLink.builder( link ).setSign( oldSign ).build(), map ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete check that asks the right-so-far helper about the old-signed link.
	 */
	public boolean deleteIsSupportedByIncorrectAndRightSoFarExplanationActions( ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz )
	{
		for ( UUID quizId : explActionsByQuiz.keySet() )
		{
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for ( ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get( quizId ) )
			{
				gradedQuestions.put( action.getQuestion(), action.getGrade() );
			}

			// all of these view graded quiz actions will come from the same quiz so we know the grading criteria are applicable
			CausalMap map = explActionsByQuiz.get( quizId ).iterator().next().getMap();
			if ( deleteRightSoFarSupported( gradedQuestions, CausalLink.builder( link ).setSign( oldSign ).build(), map ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete check that relies only on the incorrect-grade helper for the old-signed link.
	 */
	public boolean deleteIsSupportedByIncorrectExplanationActions( ArrayListMultimap<UUID, ViewGradedCausalQuestionExplanationAction> explActionsByQuiz )
	{
		for ( UUID quizId : explActionsByQuiz.keySet() )
		{
			Map<CausalQuestion,GradedAnswer.Grade> gradedQuestions = Maps.newHashMap();
			for ( ViewGradedCausalQuestionExplanationAction action : explActionsByQuiz.get( quizId ) )
			{
				gradedQuestions.put( action.getQuestion(), action.getGrade() );
			}

			// all of these view graded quiz actions will come from the same quiz so we know the grading criteria are applicable
			CausalMap map = explActionsByQuiz.get( quizId ).iterator().next().getMap();
			if ( deleteIncorrectOnlySupported( gradedQuestions, CausalLink.builder( link ).setSign( oldSign ).build(), map ) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void writeXml( XmlWriter out ) throws XMLStreamException
	{
		super.writeXml( out );
		// Uses name() so the constructor's valueOf restores the same constant. The base fields go
		// first, then old-sign, then new-sign, which is the order the reading constructor expects.
		out.writeElement( "old-sign", oldSign.name() );
		out.writeElement( "new-sign", newSign.name() );
	}
}
