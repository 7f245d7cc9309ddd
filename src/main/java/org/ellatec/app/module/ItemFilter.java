package org.ellatec.app.module;

import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;

/**
 * Copies a dataset, keeping or dropping items by mark, metadata or value criteria. Events left
 * empty are dropped. Sequences are always added, even when all their events are gone.
 */
public class ItemFilter extends AbstractDataModule {

    public static OptionsExt runOpts = makeRunOpts();
    // Configuration parameter names
    public static final String PARAMStrItems = "filter.item.items";
    public static final String PARAMStrVals = "filter.item.values";
    public static final String PARAMStrMarkKeys = "filter.item.mark.keys";
    public static final String PARAMStrMarkVals = "filter.item.mark.values";
    public static final String PARAMStrMDCon = "filter.item.mdconstraint";
    public static final String PARAMStrKeepMatches = "filter.item.keep.matches";
    public static final String PARAMStrDSName = "filter.item.out.name";
    protected ModuleInputPort inPort = null;
    protected ModuleOutputPort outPort = null;
    protected String paramStr = "";

    protected List<String> itemsToMatch = null;
    protected Boolean filterByVal = false;
    protected List<String> valFilter = null;
    protected Boolean filterByMarks = false;
    protected List<String> markKeys = null;
    protected List<String> markValues = null;
    protected Boolean filterByMetadata = false;
    protected Constraint<MetaData> mdFilter = null;
    protected String dsName = null;
    protected Boolean keepMatches = true;

    public static OptionsExt makeRunOpts() {
        OptionsExt rO = new OptionsExt();

        OptionBuilderExt.withLongOpt(PARAMStrItems);
        OptionBuilderExt.withDescription("List of items (by value) to consider in filtering (any items not in this list will always be kept). NOTE: If no list provided, all items will be considered for filtering.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("LIST");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(true);
        rO.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrVals);
        OptionBuilderExt.withDescription("List of item values to keep (or to remove, if keep matches flag is false), or empty to ignore values.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("LIST");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(true);
        rO.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrMarkKeys);
        OptionBuilderExt.withDescription("List of item mark keys (in the same order as list of corresponding mark values) to match with list of values to keep if any keys match (or to remove, if keep matches flag is false), or empty to ignore marks.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("LIST");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(true);
        rO.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrMarkVals);
        OptionBuilderExt.withDescription("List of item mark valuse (in the same order as list of corresponding mark keys) to keep if any keys match (or to remove, if keep matches flag is false), or empty to ignore marks.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("LIST");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(true);
        rO.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrMDCon);
        OptionBuilderExt.withDescription("Constraint on item metadata.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("CON");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(true);
        rO.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrKeepMatches);
        OptionBuilderExt.withDescription("Flag for whether to keep items that match (if true), or else to remove items that match (if false).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FLAG");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault("TRUE");
        rO.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrDSName);
        OptionBuilderExt.withDescription("Dataset NAME for output (filtered) dataset (defaults to same as input dataset if no name provided).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("NAME");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        rO.addOption(OptionBuilderExt.create());

        return rO;
    }
    
    //
    // CONSTRUCTOR    
    //

    public ItemFilter() {
        this.inPort = new ModuleInputPort(this, "In", Dataset.class);
        this.inPorts.add(this.inPort);

        this.outPort = new ModuleOutputPort(this, "Out", Dataset.class);
        this.outPorts.add(this.outPort);
    }
    
    //
    // CONFIG AND IO PORT METHODS    
    //

    @Override
    public OptionsExt getConfigOpts() {
        return makeRunOpts();
    }

    @Override
    public void setConfig(Configuration config) {
        this.config = config;
        StringBuilder sb = new StringBuilder();
        sb.append("Item Filter Parameters:  ");

        dsName = config.getString(PARAMStrDSName, null);
        // A blank name counts as unset, so the output keeps the input dataset's name.
        if (dsName == null || dsName.trim().isEmpty()) {
            dsName = null;
        }
        
        // Get the list of items to consider in filtering
        itemsToMatch = config.getList(PARAMStrItems, null);
        // Null means no restriction: every item goes through isMatch. With a list, items whose
        // value is not listed bypass the filter and are always kept.
        if (ConfigHelper.isEmpty(itemsToMatch)) {
            itemsToMatch = null;
        } else {
            sb.append("Items to Consider = " + itemsToMatch + "; ");
        }

        // Get the list of item values for which to filter
        valFilter = config.getList(PARAMStrVals, null);
        if (ConfigHelper.isEmpty(valFilter)) {
            valFilter = null;
            this.filterByVal = false;
        } else {
            this.filterByVal = true;
            sb.append("Item Values = " + valFilter + "; ");
        }

        // Get the list of marks for which to filter
        markKeys = config.getList(PARAMStrMarkKeys, null);
        // Mark filtering needs both lists, non-empty and of equal length. Keys and values are
        // paired by index. For example, keys [a,b] with values [x,y] match an item whose mark a is
        // x or whose mark b is y.
        if (ConfigHelper.isEmpty(markKeys)) {
            // IF no mark keys are specified, NO MARK FILTERING
            markKeys = null;
            markValues = null;
            this.filterByMarks = false;
        } else {
            // BECAUSE this is a parallel list with the mark values, get those now.
            markValues = config.getList(PARAMStrMarkVals, null);
            if (ConfigHelper.isEmpty(markValues)) {
                // IF no mark values are specified, NO MARK FILTERING
                markKeys = null;
                markValues = null;
                this.filterByMarks = false;
            } else if (markKeys.size() != markValues.size()) {
                // A length mismatch disables mark filtering instead of failing the configuration.
                Debug.println("WARNING: Item Filter module parameters for mark keys and mark values were not the same length, so item marks will be ignored during filtering.", Debug.normalLevel);
                markKeys = null;
                markValues = null;
                this.filterByMarks = false;
            } else {
                this.filterByMarks = true;
                sb.append("Item Mark Keys = " + markKeys + "; ");
                sb.append("Item Mark Values = " + markValues + "; ");
            }
        }

        // Get the metadata filters from constraint
        String mdFilterStr = config.getString(PARAMStrMDCon, null);
        if (mdFilterStr != null && !mdFilterStr.trim().isEmpty()) {
            this.filterByMetadata = true;
            // parse a string 
            Debug.println("Constraint String to parse: " + mdFilterStr, Debug.verboseLevel);
            try {
                ANTLRStringStream input = new ANTLRStringStream(mdFilterStr);
                ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(input);
                CommonTokenStream tokens = new CommonTokenStream(lexer);
                ConstraintGrammarParser parser = new ConstraintGrammarParser(tokens);

                mdFilter = parser.expr();
            } catch (RecognitionException e) {
                e.printStackTrace();
                System.err.println("ERROR in " + this.getName() + "(" + this.getDefName() + ") module:  Could not parse metadata constraint from configuration parameters: " + e.getMessage());
                // On a parse failure mdFilter is left null while filterByMetadata stays true,
                // so filterData() refuses to run.
                mdFilter = null;
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("ERROR in " + this.getName() + "(" + this.getDefName() + ") module:  Could not parse metadata constraint from configuration parameters: " + e.getMessage());
                mdFilter = null;
            }
            sb.append("Metadata Constraint = " + mdFilter + "; ");
        } else {
            this.mdFilter = new EmptyConstraint<MetaData>();
            this.filterByMetadata = false;
        }
        
        // Set flag for whether to retain or to remove items that match the above criteria/
        keepMatches = config.getBoolean(PARAMStrKeepMatches, true);
        sb.append("Keep Matches = " + keepMatches + "; ");
        
        // Finalize the "parameters" string to be output in debug
        paramStr = sb.toString();
    }

    //
    // PROCEDURE to filter the data given configuration
    //
    public Dataset filterData(Configuration config, Dataset ds) throws ELLATECException {
        if (config != null) {
            setConfig(config);
        }
        return filterData(ds);
    }

    //
    // PROCEDURE to filter the data with already set configuration
    //
    public Dataset filterData(Dataset ds) throws ELLATECException {
        // filterData needs setConfig to have run first; the criteria fields are only filled there.
        if (config == null) {
            throw new ELLATECException("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure filterData():  No configuration set.");
        }
        if (filterByMetadata && mdFilter == null) {
            throw new ELLATECException("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure filterData():  Metadata constraint could not be parsed.");
        }
        // deep copy the dataset
        Dataset tempDsCopy = ds.deepCopy();
        
        // create output dataset with same information
        Dataset outDS = new Dataset(tempDsCopy.getTaxonomy(), tempDsCopy.getID(), tempDsCopy.getName());
        // Duplicate dataset metadata
        outDS.metadata = ds.metadata;
        
        if (dsName != null) {
            outDS.setName(dsName);
        }
        
        try {

            Debug.println("Filtering items in dataset \"" + ds.getName() + "\" with " + ds.size() + " sequences.", Debug.normalLevel);
            Debug.println(paramStr, Debug.normalLevel);

            // iterating through all sequences in the dataset copy
            for (Sequence curSeq : tempDsCopy) {

                // create empty sequence for outputting
                Sequence outSeq = curSeq.emptyCopy();

                // Iterate through events
                for (Event curEvent : curSeq) {

                    // create empty event for outputting
                    Event newEvent = curEvent.emptyCopy();

                    // iterate through the items
                    for (Item curItem : curEvent) {
                        // if there is a list of items to match and this item is not in it
                        if (itemsToMatch != null && !itemsToMatch.contains(curItem.getValue())) {
                            // add the item to the new event (no filtering)
                            newEvent.addItem(curItem.deepCopy());
                        } else {

                            // Check to see whether this item matches the filter criteria.
                            boolean match = isMatch(curItem);

                            // If it matches, or if we are looking to *keep items that DO NOT* match, clone the item to add to the new event
                            if ((match && keepMatches) || (!match && !keepMatches)) {
                                newEvent.addItem(curItem.deepCopy());
                            }
                        }
                    }

                    // as long as there were some items in the newEvent (i.e., items remaining after the filtering)
                    if (newEvent.size() > 0) {
                        outSeq.addEvent(newEvent);
                    }
                }

                // if we removed events from the input sequence, warn in debug
                if (curSeq.getNumEvents() != outSeq.getNumEvents()) {
                    Debug.println("Sequence " + curSeq.getName() + " filtered from " + curSeq.getNumEvents() + " events to " + outSeq.getNumEvents() + " events.", 1);
                }

                // add the sequence to the output dataset
                outDS.addSequence(outSeq);
            }
        } catch (Exception e) {
            System.err.println("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure filterData():  General ELLATEC error while filtering sequential dataset: " + e.getMessage());
            throw new ELLATECException("ERROR in " + this.getName() + "(" + this.getDefName() + ") module procedure filterData():  General ELLATEC error while filtering sequential dataset: " + e.getMessage());
        }

        return outDS;
    }

    /**
     * Check to see if this item matches based on item marks, metadata or value.
     *
     * @param item the item to check
     * @return boolean
     */
    protected boolean isMatch(Item item) {
        // The enabled criteria are combined with OR. If none is enabled nothing matches, so with
        // keepMatches true every item considered is removed, and with false every one is kept.
        boolean match = false;

        // Filter by mark value
        if (this.filterByMarks) {
            for (int m = 0; m < markKeys.size(); m++) {
                String curKey = markKeys.get(m);
                String curVal = markValues.get(m);
                String curCheck = item.getMark(curKey);
                // The first matching key/value pair is enough. An item without the mark (null)
                // never matches that pair.
                if (curCheck != null && curCheck.equals(curVal)) {
                    match = true;
                    break;
                }
            }
        }

        // Filter by metadata
        if (this.filterByMetadata && mdFilter.check(item.getMetadata())) {
            match = true;
        }

        // Filter by value
        if (this.filterByVal && valFilter.contains(item.getValue())) {
            match = true;
        }
        return match;
    }

    @Override
    protected void resetState() {

        /*----------------------------------------------------------------------
         * This module has no internal state variables, so there is nothing
         * to do for the reset.
         *----------------------------------------------------------------------*/

    }

    @Override
    protected Boolean runAlg() throws ELLATECException {

        /* Before we do anything, make sure the inputs are OK. */
        if (!checkInputs()) {
            Debug.println("WARNING Cancelling execution of "
                    + this.getName() + "(" + this.getDefName()
                    + ") module.", Debug.quietLevel);
            return false;
        }

        try {
            Dataset ds = (Dataset) this.inPort.getData();
            Dataset outData = this.filterData(ds);
            this.outPort.setData(outData);

        } catch (ELLATECException e) {
            Debug.println("WARNING " + this.getName() + "("
                    + this.getDefName()
                    + ") module threw a ELLATECException while attempting to transform data",
                    Debug.quietLevel);
            e.printStackTrace();
            return false;
        }

        /* Make sure the outputs are OK. */
        if (!checkOutputs()) {
            return false;
        }

        return true;
    }

    @Override
    public ModuleInputPort getDefInPort() {
        return inPort;
    }

    @Override
    public ModuleOutputPort getDefOutPort() {
        return outPort;
    }
    
}
