/*
 * Holds the details of a question-evaluation action: the evaluated question, its grade and the
 * evidence it produced for each causal link. initActionDetails loads the shared action data
 * through the superclass and then passes this object to the database to fill in these fields.
 * addDefMD then writes a has_evidence flag into an item's metadata, based on whatever evidence is
 * set at that moment.
 */
package org.ellatec.bettysbrain.util.action;

import com.google.common.collect.ImmutableMap;

import java.sql.SQLException;
import java.util.Map;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.GradedAnswer;
import org.ellatec.bettysbrain.util.models.LinkEvidence;
import org.ellatec.bettysbrain.util.reasoning.CausalQuestion;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionQuestionEval extends ActionAbstract
{	
	public static final String KEY_HAS_EVIDENCE = "has_evidence";
	
	private CausalQuestion evaluatedQuestion;
	private GradedAnswer.Grade questionGrade;
	private Map<CausalLink, LinkEvidence> generatedEvidence;
	
	public ActionQuestionEval(int action_id)
	{
		super(action_id);
	}

	public void setEvaluatedQuestion(CausalQuestion evaluatedQuestion)
	{
		this.evaluatedQuestion = evaluatedQuestion;
	}
	
	public CausalQuestion getEvaluatedQuestion()
	{
		return evaluatedQuestion;
	}

	public void setQuestionGrade(GradedAnswer.Grade questionGrade)
	{
		this.questionGrade = questionGrade;
	}
	
	public GradedAnswer.Grade getQuestionGrade()
	{
		return questionGrade;
	}

	public void setGeneratedEvidence(Map<CausalLink, LinkEvidence> generatedEvidence)
	{
		// Guava's copyOf stores an immutable snapshot, so later changes to the caller's map are
		// not seen here. A null map, key or value throws NullPointerException.
		this.generatedEvidence = ImmutableMap.copyOf(generatedEvidence);
	}

	public Map<CausalLink, LinkEvidence> getGeneratedEvidence()
	{
		return generatedEvidence;
	}
	
	@Override
	public boolean initActionDetails(BBDatabase db, int action_id)
	{
		super.initActionDetails(db, action_id);
		
		try 
		{
			// The database call receives this object to fill in. The null check that follows only
			// logs, so the method still returns true when fields are missing; only a SQLException
			// or ELLATECException gives false, and the superclass result is ignored.
			db.set_questioneval_action_info(action_id, this);
			if (evaluatedQuestion == null || questionGrade == null || generatedEvidence == null)
				Debug.println("WARNING in ActionQuestionEval::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".", Debug.normalLevel);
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
			
			// The flag is 1 only for a non-null, non-empty evidence map; null and empty both give
			// 0.
			if (generatedEvidence != null && generatedEvidence.size() > 0)
				md.put(KEY_HAS_EVIDENCE, 1);
			else
				md.put(KEY_HAS_EVIDENCE, 0);			
		} catch (ELLATECException e)
		{
			Debug.println("WARNING in ActionQuestionEval::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.normalLevel);
		}						
	}	
}
