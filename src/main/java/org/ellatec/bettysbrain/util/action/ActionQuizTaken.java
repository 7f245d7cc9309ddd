/*
 * Records a quiz-taken action: the quiz's data and the evidence it produced for each causal link.
 * initActionDetails loads the shared action fields through the superclass and then hands this
 * object to the database to fill these in. getApplicableEvidence narrows the evidence using the
 * link confidence annotations on the quiz's causal map. addDefMD writes an evidence flag and the
 * quiz type and name into an item's metadata, logging its warnings at verbose level.
 */
package org.ellatec.bettysbrain.util.action;

import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Map;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.CausalMap;
import org.ellatec.bettysbrain.util.models.LinkConfidence;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.bettysbrain.util.models.QuizData;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionQuizTaken extends ActionAbstract
{
	public static final String KEY_HAS_EVIDENCE = "has_evidence";
	public static final String KEY_QUIZ_TYPE = "quiz_type";
	public static final String KEY_QUIZ_NAME = "quiz_name";
	
	private QuizData quizData;
	private Map<CausalLink, LinkEvidence> generatedEvidence;
	
	public ActionQuizTaken(int action_id)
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
		// Stores the caller's map itself, not a copy, so later changes to that map show up here
		// and in the evidence flag.
		this.generatedEvidence = generatedEvidence;
	}

	public Map<CausalLink, LinkEvidence> getGeneratedEvidence()
	{
		return generatedEvidence;
	}
	
	/**
	 * Returns a new map holding every INCORRECT entry, plus those CORRECT entries whose link,
	 * found on the quiz map by source and target names, is not annotated CORRECT. For instance, a
	 * CORRECT A->B whose map link is marked CORRECT is dropped. Needs generatedEvidence to be set,
	 * and quizData whenever a CORRECT entry is reached.
	 */
	public Map<CausalLink, LinkEvidence> getApplicableEvidence()
	{
		Map<CausalLink, LinkEvidence> applicableEvidence = Maps.newHashMap();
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
				// Unmatched CORRECT evidence is printed to standard output and excluded.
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
	
	@Override
	public boolean initActionDetails(BBDatabase db, int action_id)
	{
		super.initActionDetails(db, action_id);
		
		try 
		{
			db.set_quiz_taken_action_info(action_id, this);
			// Missing fields only trigger a log line; the method still returns true.
			if (quizData == null || generatedEvidence == null)
				Debug.println("WARNING in ActionQuizTaken::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".", Debug.normalLevel);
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
				item.setMetadata(md);
			}

			// Writes 1 for non-null, non-empty evidence, otherwise 0.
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
				Debug.println("WARNING in ActionQuizTaken::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.verboseLevel);
			}
		} catch (ELLATECException e)
		{
			Debug.println("WARNING in ActionQuizTaken::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.verboseLevel);
		}						
	}
	
}
