/*
 * Records a read action together with the page that was read. initActionDetails loads the shared
 * action data through the superclass and then looks up the page by action ID. addDefMD exposes
 * that page in an item's metadata. toStr formats the page with the action ID, optionally followed
 * by the inherited related concepts, links, paths and topics.
 */
package org.ellatec.bettysbrain.util.action;

import java.sql.SQLException;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class ActionRead extends ActionAbstract
{
	/**
	 * Starts empty and stays empty when the database returns no page.
	 */
	protected String page = "";

	public ActionRead(int action_id)
	{
		super(action_id);
	}

	@Override
	public boolean initActionDetails(BBDatabase db, int action_id)
	{
		super.initActionDetails(db, action_id);
		
		try 
		{
			String readPage;
			readPage = db.get_read_page(action_id);
			// A null page keeps the earlier value and still returns true; only the two caught
			// exceptions give false.
			if (readPage != null)
				page = readPage;
			else
				Debug.println("WARNING in ActionRead::initActionDetails(): No page returned from database query for action ID " + action_id + ".", Debug.verboseLevel);
			return(true);
		} catch (SQLException e)
		{
			return(false);
			
		} catch (ELLATECException e) 
		{
			return false;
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
			
			// An empty page writes neither key, so the item carries no readPage or objectOfAction
			// entry.
			if (page != null && !page.isEmpty())
			{ 
				md.put("readPage", page);
				md.put("objectOfAction", page);
			}				
		} catch (ELLATECException e)
		{
			Debug.println("WARNING in ActionRead::addDefMD(): Some action metadata could not be set for Action (ID " + action_id + ") in Item (" + item + ").", Debug.normalLevel);
		}						
	}

	@Override
	public String getObjectCanonicalStr() {
		return page;
	}

	public String getPage()
	{
		return(this.page);
	}

	public String toString()
	{
		return toStr(false);
	}

	public String toStr(boolean verbose)
	{
		String str = "";
		// Builds, for example, "ActionRead: p1(Action ID = 7)" for page p1 and ID 7. Because of
		// getSimpleName, subclasses show their own name here.
		str = this.getClass().getSimpleName() + ": " + this.page + "(Action ID = " + this.action_id + ")";
		if (verbose)
		{
			str += " --- Related concepts = ";
			for (Entity curEnt : this.concepts)
			{
				str += curEnt.toString() + "; ";
			}
			str += " --- Related links =  ";
			for (CausalLink curEnt : this.links)
			{
				str += curEnt.toString() + "; ";
			}
			str += " --- Related paths = ";
			for (CausalPath curEnt : this.paths)
			{
				str += curEnt.toString() + "; ";
			}
			str += " --- Related topics = ";
			for (String curEnt : this.topics)
			{
				str += curEnt.toString() + "; ";
			}

		}
		return (str);
	}
}
