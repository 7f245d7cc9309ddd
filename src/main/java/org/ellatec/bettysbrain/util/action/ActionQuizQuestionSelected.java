/*
 * Records a quiz-question-selected action: its quiz, the graded answer chosen and the evidence for
 * each causal link. initActionDetails loads the shared action data through the superclass, then
 * passes this object to the database to fill in these fields. getApplicableEvidence filters the
 * evidence against the quiz's causal map. addDefMD writes an evidence flag, plus the quiz type and
 * name, into an item's metadata.
 */
package org.ellatec.bettysbrain.util.action;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Map;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.CausalMap;
import org.ellatec.bettysbrain.util.models.GradedAnswer;
import org.ellatec.bettysbrain.util.models.LinkConfidence;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.bettysbrain.util.models.QuizData;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionQuizQuestionSelected extends ActionAbstract
{
	public static final String KEY_HAS_EVIDENCE = "has_evidence";
	public static final String KEY_QUIZ_TYPE = "quiz_type";
	public static final String KEY_QUIZ_NAME = "quiz_name";
	
	private QuizData quizData;
	private GradedAnswer selectedQuestion;
	private Map<CausalLink, LinkEvidence> generatedEvidence;
	
	public ActionQuizQuestionSelected(int action_id)
	{
		super(action_id);
	}

	public void setQuizData(QuizData qd) 
	{
		quizData = qd;				
	}
		
	public QuizData getQuizData()
	{
		return(quizData);
	}
	
	public void setGeneratedEvidence(Map<CausalLink, LinkEvidence> generatedEvidence)
	{
		// Stores an immutable Guava copy, so later edits to the caller's map are not seen. Null
		// maps, keys or values throw.
		this.generatedEvidence = ImmutableMap.copyOf(generatedEvidence);
	}

	public Map<CausalLink, LinkEvidence> getGeneratedEvidence()
	{
		return generatedEvidence;
	}
	
	/**
	 * Builds a new HashMap of the evidence still worth acting on. INCORRECT entries are always
	 * kept. CORRECT entries are kept only when the quiz map has a link with the same source and
	 * target names whose confidence annotation is not CORRECT. Any other evidence value is
	 * dropped. For example, {A->B: CORRECT, C->D: INCORRECT}, with A->B annotated CORRECT on the
	 * map, gives {C->D: INCORRECT}.
	 */
	public Map<CausalLink, LinkEvidence> getApplicableEvidence()
	{
		Map<CausalLink, LinkEvidence> applicableEvidence = Maps.newHashMap();
		// Requires generatedEvidence to be set, and quizData too once a CORRECT entry appears;
		// otherwise this throws NullPointerException.
		for (CausalLink link : generatedEvidence.keySet())
		{
			LinkEvidence evidence = generatedEvidence.get(link);
			if (evidence == LinkEvidence.INCORRECT)
			{
				applicableEvidence.put(link, evidence);
			} else if (evidence == LinkEvidence.CORRECT)
			{
				CausalMap map = quizData.getMap();
				CausalLink linkFromMap = map.findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
				// A CORRECT entry with no matching map link is reported on standard output and
				// left out of the result.
				if (linkFromMap == null)
				{
					// then we have a problem with associated evidence
					System.out.println("EVIDENCE THAT LINK IS CORRECT BUT NO LINK ON MAP");
				} else
				{
					LinkConfidence confidence = LinkConfidence.fromString(linkFromMap.getAnnotations().get(LinkConfidence.PROPERTY_NAME));
					if (confidence != LinkConfidence.CORRECT)
						applicableEvidence.put(link, evidence);
				}
			}
		}
		return applicableEvidence;
	}

	public void setSelectedQuestion(GradedAnswer selectedQuestion)
	{
		this.selectedQuestion = selectedQuestion;
	}
	
	public GradedAnswer getSelectedQuestion()
	{
		return selectedQuestion;
	}

	@Override
	public boolean initActionDetails(BBDatabase db, int action_id)
	{
		super.initActionDetails(db, action_id);
		
		try 
		{
			// Only a SQLException or ELLATECException makes this return false; missing fields are
			// just logged.
			db.set_quiz_question_selected_action_info(action_id, this);
			if (quizData == null || selectedQuestion == null || generatedEvidence == null)
				Debug.println("WARNING in ActionQuizQuestionSelected::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".", Debug.normalLevel);
			return(true);
		} catch (SQLException e)
		{
			return(false);
			
		} catch (ELLATECException e)
		{
			return(false);
		}					
	}	

	public void addDefMD(Item item)
	{
		super.addDefMD(item);
		try
		{
			MetaData md = item.getMetadata();
			
			if (md == null)
			{
				md = new MetaData();
				// The new MetaData is attached before any put, so the values land on the item.
				item.setMetadata(md);
			}
						
			if (generatedEvidence != null && generatedEvidence.size() > 0)
				md.put(KEY_HAS_EVIDENCE, 1);
			else
				md.put(KEY_HAS_EVIDENCE, 0);
			
			// We should always have a quizData object, but check just in case.
			if (quizData != null)
			{
				md.put(KEY_QUIZ_TYPE, quizData.getQuizType().getStringValue());
				md.put(KEY_QUIZ_NAME, quizData.getName());				
			} else
			{
				Debug.println("WARNING in ActionQuizQuestionSelected::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.normalLevel);
			}
		} catch (ELLATECException e)
		{
			Debug.println("WARNING in ActionQuizQuestionSelected::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.normalLevel);
		}						
	}
}
