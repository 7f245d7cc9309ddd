package org.ellatec.bettysbrain.util.action;

import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ellatec.app.module.mda.ProgramModeComponent;
import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.data.Item;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/** This class represents an Action in general.
 * Methods are specified for retrieving data about the Action object.
 * @see ActionConceptAdd
 * @see ActionConceptDelete
 * @see ActionConceptEdit
 * @see ActionCausalLinkAdd
 * @see ActionCausalLinkDelete
 * @see ActionCausalLinkEditSign
 * @see ActionQuery
 * @see ActionRead
 * @see ActionQuizTaken
 */
public abstract class ActionAbstract implements Action {

    /**
     * These sets are filled through their getters, which hand out the live instance rather than a
     * copy. They are never reassigned, so the same set is seen for the whole life of the action.
     */
    protected final int action_id;
    protected final HashSet<Entity> concepts;
    protected final HashSet<CausalLink> links;
    protected final HashSet<CausalPath> paths;
    protected final HashSet<String> topics;
    
    /** Program mode of this action, set from the database. */
    protected ProgramModeComponent.ProgramMode programMode;
    // Metadata key under which the program mode is stored
    public final static String KEY_PROGRAM_MODE = "program_mode";

    public static final String DEFKEY_OBJECT = "objectOfAction";
    public static final String DEFKEY_OBJ_LINK = "actionObjectLink";
    public static final String DEFKEY_OBJ_PAGE = "readPage";

    protected ActionAbstract (int action_id) {
        this.action_id=action_id;
        concepts=new HashSet<Entity>();
        links=new HashSet<CausalLink>();
        paths=new HashSet<CausalPath>();
        topics=Sets.newHashSet();
    }
    
    /** Set the basic details each Action will have */
    public boolean initActionDetails (BBDatabase db, int action_id) {
	// Returns true whenever set_program_mode does not throw, even if programMode is still null
	// afterwards. A SQLException or ELLATECException is swallowed and gives false. The action_id
	// parameter is used for the query, not the field.
	boolean okay = false;
	  try {
		  db.set_program_mode(action_id, this);
		  okay = true;
		  // A missing mode is only logged; callers cannot tell it from success by the return
		  // value.
		  if (programMode == null){
		      Debug.println("WARNING in AbstractAction::initActionDetails(): Action details could not be set from database query for action ID "+action_id+".", Debug.normalLevel);
		  }
	  }
	  catch (SQLException e) {
	  }
	  catch (ELLATECException e) {
	  }
	  return okay;
    }

    //******************************************
    /** Basic accessor methods */
    //******************************************
    public void setProgramMode(ProgramModeComponent.ProgramMode newMode){
	this.programMode = newMode;
    }
    public ProgramModeComponent.ProgramMode getProgramMode(){
	return this.programMode;
    }

    //******************************************
    /** Add definite MetaData associated with this action to @item.
     *  Here only the program mode is added; sub-classes add information about the object (if any) of the action.
      */
    //******************************************
    @Override
    public void addDefMD(Item item){
	// Creates and attaches a MetaData when the item has none, so sub-classes that call this first
	// normally find one. A ELLATECException is only logged, leaving whatever was written before it.
	try{
	    MetaData md = item.getMetadata();
	    if (md == null) {
		md = new MetaData();
		item.setMetadata(md);
	    }
	    // With no program mode the key is left out rather than stored as an empty value.
	    if (programMode != null){
		md.put(KEY_PROGRAM_MODE,programMode.toString());
	    }
	    else{
		Debug.println("WARNING in ActionAbstract::addDefMD(): Some action metadata could not be set for Action (ID "+action_id+") in Item ("+item+").", Debug.verboseLevel);
	    }
	}catch (ELLATECException e){
	  Debug.println("WARNING in ActionAbstract::addDefMD(): Some action metadata could not be set for Action (ID "+action_id+") in Item ("+item+").", Debug.verboseLevel);
	}
    }
    
    
    //******************************************
    /** Basic accessor methods */
    //******************************************
    public HashSet<Entity> getConcepts () {
        return concepts;
    }
    public int getID () {
        return action_id;
    }
    public HashSet<CausalLink> getLinks () {
        return links;
    }
    
    public HashSet<CausalPath> getPaths () {
        return paths;
    }
    
    public HashSet<String> getTopics () {
        return topics;
    }

    //******************************************
    /** Returns all the concepts affected by the action explicitly or by implication. For example, CausalLinkAdd actions imply that two Entities are in the graph. Now, unlike @getConcepts, the implication of a concept is taken into account here. For example, if the action is related to Happiness -> Sadness, and both of these Entities are added to the returned list. The sign of the connection has NO bearing on the matter, in fact, there is no direction meaning: it is assumed that the action is related to any Entity occuring on the LHS or RHS of a causal link or causal path it is linked with. */
    //******************************************
    @Override
    public HashSet<Entity> getAllRelatedConcepts () {
        // Works on a copy, so this.concepts is not changed. Endpoints are matched by name, not by
        // Entity equality. Entities already held win over link endpoints of the same name.
        // Example: concepts {A}, link A->B gives {A (original), B}. Sign and direction are
        // ignored.
        HashSet<Entity> concepts=new HashSet<Entity>(this.concepts);
        boolean foundit;
        for (CausalLink thisLink:this.links) {
            foundit=false;
            for (Entity thisEnt:concepts) {
                if (thisEnt.getName().equals(thisLink.getSource().getName())) {
                    foundit=true;
                    break;
                }
            }
            if (!foundit) {
                concepts.add(thisLink.getSource());
            }
            foundit=false;
            for (Entity thisEnt:concepts) {
                if (thisEnt.getName().equals(thisLink.getTarget().getName())) {
                    foundit=true;
                    break;
                }
            }
            if (!foundit) {
                concepts.add(thisLink.getTarget());
            }
        }
        // Links inside paths are merged the same way, after the direct links. Each lookup scans
        // the whole growing set, so cost grows with the product of links and concepts.
        for (CausalPath thisPath:this.paths) {
            for (CausalLink thisLink:thisPath.getCausalLinks()) {
                foundit=false;
                for (Entity thisEnt:concepts) {
                    if (thisEnt.getName().equals(thisLink.getSource().getName())) {
                        foundit=true;
                        break;
                    }
                }
                if (!foundit) {
                    concepts.add(thisLink.getSource());
                }
                foundit=false;
                for (Entity thisEnt:concepts) {
                    if (thisEnt.getName().equals(thisLink.getTarget().getName())) {
                        foundit=true;
                        break;
                    }
                }
                if (!foundit) {
                    concepts.add(thisLink.getTarget());
                }
            }
        }
        return concepts;
    }


    //******************************************
    /** Returns all the links occuring explicitly or by implication as links and/or part of paths. */
    //******************************************
    @Override
    public HashSet<CausalLink> getAllRelatedLinks () {
        // Copy of this.links; path links are added only when no held link has the same source
        // name, target name and sign. Duplicates already inside this.links are kept as they are.
        HashSet<CausalLink> links=new HashSet<CausalLink>(this.links);
        boolean foundit=false;
        for (CausalPath thisPath:this.paths) {
            for (CausalLink pLink:thisPath.getCausalLinks()) {
                foundit=false;
                for (CausalLink lLink:links) {
                    if (pLink.hasSameSourceNameTargetNameSignAs(lLink)) {
                        foundit=true;
                        break;
                    }
                }
                if (!foundit) {
                    links.add(pLink);
                }
            }
        }
        return links;
    }

    //******************************************
    /** Dumps the object to a pretty String */
    //******************************************
    @Override
    public String toString () {
        return toStr(false);
    }

    /**
     * Verbose output lists only this action's own sets, not the implied concepts and links from
     * getAllRelated*.
     */
    public String toStr (boolean verbose) {
        String str=this.getClass().getSimpleName()+"(Action ID = "+action_id+")";
        if (verbose) {
            str+=" --- Related concepts = ";
            for (Entity curEnt:concepts) {
                str+=curEnt.toString()+"; ";
            }
            str+=" --- Related links =  ";
            for (CausalLink curEnt:links) {
                str+=curEnt.toString()+"; ";
            }
            str+=" --- Related paths = ";
            for (CausalPath curEnt:paths) {
                str+=curEnt.toString()+"; ";
            }
            str+=" --- Related topics = ";
            for (String curEnt:topics) {
                str+=curEnt.toString()+"; ";
            }
        }
        return str;
    }

    //******************************************
    /** Default handling of this function. This should be overriden to something more useful for each sub-class.
     * @return null, which indicates no object.
     */
    //******************************************
    @Override
    public String getObjectCanonicalStr () {
        return null;
    }

    /* Relatedness of actions: relateTo dispatches on the concrete type of the other action to the matching are_related overload below. */
    
    @Override
    public final int relateTopicsTo(Action a) {
    	// Guava's intersection is a view, so nothing is copied; only emptiness is checked. An
    	// empty topic set on either side always gives 0.
    	Set<String> intersection = Sets.intersection(this.topics, a.getTopics());
    	if(intersection.isEmpty()) {
    		return 0;
    	}else{
    		return 1;
    	}
    }

    /**
     * Java picks an overload from the static type, so the instanceof chain is what routes to the
     * are_related overload for the runtime type. Sub-classes override are_related to specialise.
     * Types not listed here go straight to intersect.
     */
    @Override
    final public int relateTo (Action action) {
        if (action instanceof ActionConceptAdd) {
            return are_related((ActionConceptAdd) action);
        }else if (action instanceof ActionConceptDelete) {
            return are_related((ActionConceptDelete) action);
        }else if (action instanceof ActionConceptEdit) {
            return are_related((ActionConceptEdit) action);
        }else if (action instanceof ActionExplanation) {
            return are_related((ActionExplanation) action);
        }else if (action instanceof ActionCausalLinkAdd) {
            return are_related((ActionCausalLinkAdd) action);
        }else if (action instanceof ActionCausalLinkDelete) {
            return are_related((ActionCausalLinkDelete) action);
        }else if (action instanceof ActionCausalLinkEditSign) {
            return are_related((ActionCausalLinkEditSign) action);
        }else if (action instanceof ActionQuery) {
            return are_related((ActionQuery) action);
        }else if (action instanceof ActionQuizTaken) {
            return are_related((ActionQuizTaken) action);
        }else if (action instanceof ActionRead) {
            return are_related((ActionRead) action);
        }else {
            return intersect(action);
        }
    }
    protected int are_related (ActionConceptAdd action) {
        return intersect(action);
    }
    protected int are_related (ActionConceptDelete action) {
        return intersect(action);
    }
    protected int are_related (ActionConceptEdit action) {
        return intersect(action);
    }
    protected int are_related (ActionExplanation action) {
        return intersect(action);
    }
    
    protected int are_related (ActionCausalLinkAdd action) {
        return intersect(action);
    }
    protected int are_related (ActionCausalLinkDelete action) {
        return intersect(action);
    }
    protected int are_related (ActionCausalLinkEditSign action) {
        return intersect(action);
    }
    protected int are_related (ActionQuery action) {
        return intersect(action);
    }
    protected int are_related (ActionQuizTaken action) {
        return intersect(action);
    }
    protected int are_related (ActionRead action) {
        return intersect(action);
    }
    /**
     * Tiered test returning 0 or 1. Paths are compared only when both sides have paths. Otherwise
     * implied links are compared when both have some, and concepts are the last resort. Only one
     * tier is checked. Two actions with paths that share none give 0 even if their links or
     * concepts overlap.
     */
    final protected int intersect (Action a) {
        //
        // Lets check if any paths intersect
        //
        if (!this.paths.isEmpty()&&!a.getPaths().isEmpty()) {
            HashSet<CausalPath> intersection=Sets.newHashSet();
            Iterator<CausalPath> itthis, itother;
            itthis=this.getPaths().iterator();
            boolean foundit;
            CausalPath thispath, otherpath;
            while (itthis.hasNext()) {
                thispath=itthis.next();
                itother=a.getPaths().iterator();
                foundit=false;
                while (itother.hasNext()) {
                    otherpath=itother.next();
                    // Paths are matched with CausalPath.equals, unlike links and concepts, which
                    // are matched by names.
                    if (thispath.equals(otherpath)) {
                        foundit=true;
                        break;
                    }
                }
                if (foundit) {
                    intersection.add(thispath);
                }
            }
            // The full intersection is built, but only whether it is empty is used.
            return ((intersection.isEmpty())? 0:1);
        }else if (!this.getAllRelatedLinks().isEmpty()&&!a.getAllRelatedLinks().isEmpty()) {
            //
            // Lets check if any links intersect
            //
            HashSet<CausalLink> intersection=Sets.newHashSet();
            Iterator<CausalLink> itthis, itother;
            // getAllRelatedLinks rebuilds its set on every call. The other side's set is rebuilt
            // once per link on this side.
            itthis=this.getAllRelatedLinks().iterator();
            boolean foundit;
            CausalLink thislink, otherlink;
            while (itthis.hasNext()) {
                thislink=itthis.next();
                itother=a.getAllRelatedLinks().iterator();
                foundit=false;
                while (itother.hasNext()) {
                    otherlink=itother.next();
                    if (thislink.hasSameSourceNameTargetNameSignAs(otherlink)) {
                        foundit=true;
                        break;
                    }
                }
                if (foundit) {
                    intersection.add(thislink);
                }
            }
            return ((intersection.isEmpty())? 0:1);
        }else {
            //
            // Lets check if any concepts intersect
            //
            HashSet<Entity> intersection=Sets.newHashSet();
            Iterator<Entity> itthis, itother;
            // Also reached when either side has no links. Two actions with no concepts at all give
            // 0.
            itthis=this.getAllRelatedConcepts().iterator();
            boolean foundit;
            Entity thisent, otherent;
            while (itthis.hasNext()) {
                thisent=itthis.next();
                itother=a.getAllRelatedConcepts().iterator();
                foundit=false;
                while (itother.hasNext()) {
                    otherent=itother.next();
                    // Concepts count as shared when their names are equal.
                    if (thisent.getName().equals(otherent.getName())) {
                        foundit=true;
                        break;
                    }
                }
                if (foundit) {
                    intersection.add(thisent);
                }
            }
            return ((intersection.isEmpty())? 0:1);
        }
    }
}
