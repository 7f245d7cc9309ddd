/*
 * Records a quiz-selected action, which carries only the selected quiz's data. initActionDetails
 * loads the shared action fields through the superclass and then passes this object to the
 * database to fill in the quiz. addDefMD copies the quiz type and name into an item's metadata,
 * creating the metadata first if the item has none.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.QuizData;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionQuizSelected extends ActionAbstract
{
	public static final String KEY_QUIZ_TYPE = "quiz_type";
	public static final String KEY_QUIZ_NAME = "quiz_name";
	
	private QuizData quizData;
	
	public ActionQuizSelected(int action_id)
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
	
	@Override
	public boolean initActionDetails(BBDatabase db, int action_id)
	{
		super.initActionDetails(db, action_id);
		
		try 
		{
			// The result is true even if no quiz was set; only a SQLException or ELLATECException
			// gives false.
			db.set_quiz_selected_action_info(action_id, this);
			if (quizData == null)
				Debug.println("WARNING in ActionQuizSelected::initActionDetails(): Action details could not be set from database query for action ID " + action_id + ".", Debug.normalLevel);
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
			
			// We should always have a quizData object, but check just in case.
			if (quizData != null)
			{
				md.put(KEY_QUIZ_TYPE, quizData.getQuizType().getStringValue());
				md.put(KEY_QUIZ_NAME, quizData.getName());				
			} else
			{
				// When no quiz is set, the quiz type and name keys are not written, and only this
				// warning marks the gap.
				Debug.println("WARNING in ActionQuizSelected::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.normalLevel);
			}
		} catch (ELLATECException e)
		{
			Debug.println("WARNING in ActionQuizSelected::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.normalLevel);
		}						
	}
}
