package org.ellatec.bettysbrain.util.action;

import java.util.HashSet;

import org.ellatec.bettysbrain.util.database.BBDatabase;
import org.ellatec.bettysbrain.util.models.CausalLink;
import org.ellatec.bettysbrain.util.models.Entity;
import org.ellatec.bettysbrain.util.reasoning.CausalPath;
import org.ellatec.data.Item;

/**
 * This class represents an Action in general.
 * Methods are specified for retrieving data about the Action object.
 * @see ActionAbstract
 */
public interface Action {

    /** Set the action details from the database. */
    public boolean initActionDetails (BBDatabase db, int action_id);

    /** Return the Action (database) ID.
     *
     * @return the Action ID.
     */
    public int getID ();

    /** Returns the Entities (concepts) directly affected by the action. These do not neccessarily directly arise from only looking at the Action. See @getAllRelatedConcepts for that. For example, CausalLinkAdd actions do not get the concepts for the new link. Whereas ConceptAdd actions contain Entities for the Concepts added.
     *
     * @return HashSet<Entity> with connected concepts
     */
    public HashSet<Entity> getConcepts ();

    /** Retuns the CausalLinks directly affected by the action. These do not neccessarily directly arise from only looking at the Action. See @getAllRelatedLinks for that. For example, CausalLinkAdd actions get the link that this action is related to.
     *
     * @return HashSet<CausalLink> with directly related links.
     */
    public HashSet<CausalLink> getLinks ();
    
    /** Retuns the CausalPaths directly affected by the action.
     *
     * @return HashSet<CausalPath> with directly related paths.
     */
    public HashSet<CausalPath> getPaths ();
    
    /**
     * Gets the set of Topics/activities related to this Action.
     * @return HashSet containing all related activity names
     */
    public HashSet<String> getTopics ();
    
    /** Returns the Entities (concepts) for ALL the Concepts that this action implies are in the graph, even if not directly. See @getConcepts if only directly related concepts are desired
     *
     * @return HashSet<Entity> with connected concepts
     */
    public HashSet<Entity> getAllRelatedConcepts ();

    /** Retuns the CausalLinks related to this action in any way. Basically what you get if you combine link and path information.
     *
     * @return HashSet<CausalLink> with directly related links.
     */
    public HashSet<CausalLink> getAllRelatedLinks ();
    
    /** Add metadata describing this action to the given item */
    public void addDefMD (Item item);

    /** Many actions concern an object. This is the simple String representation of it
     *
     * @return The String representation of the object
     */
    public String getObjectCanonicalStr ();
    
    /** Will be 1 if the two actions share a topic, otherwise 0 */
    public int relateTopicsTo (Action a);
    
    /** See how much these are related: Will be 1 iff they share notions (links and paths) or entities, otherwise 0.
     */
    public int relateTo (Action a);
}
