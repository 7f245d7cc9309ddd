package org.ellatec.app.module;

import java.io.IOException;
import java.util.ArrayList;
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
 * Module that tags items whose metadata satisfies configured constraints, with one mark key and
 * suffix per constraint, and can optionally apply those marks to the item values.
 */
public class MarkItemsByMetaConstraint extends AbstractDataModule {
    
    // These variables contain any input and output ports for the module (these should be set in the constructor)
    protected ModuleInputPort inPort;
    protected ModuleOutputPort outPort;
    
    // Configuration defaults and variable containers
    public static final String PARAMStrItems = "mark.items.bymetacon.items";           // The items of interest (NOTE: if none are given then ALL items are used)
    public static final String PARAMStrMetaCons = "mark.items.bymetacon.constraints";  // The metadata constraints that identify items of interest (these are checked in order)
    public static final String PARAMStrMarkKeys = "mark.items.bymetacon.mark_keys";    // The mark keys corresponding to the order of the metadata constraints
    public static final String PARAMStrSuffixes = "mark.items.bymetacon.suffixes";      // The suffixes (i.e. substrings) for marking item values that correspond to given metadata, with each corresponding to a mark key (ordered as well)
    public static final String PARAMStrApplyMarkFlag = "mark.items.bymetacon.applymark";  // String flag representing whether to apply the marks to the item values
    public static final String PARAMStrMarkDelim = "mark.items.bymetacon.mark_delim";      // Markup string to use to delim previous item value and a mark suffix
    
    protected List<String> items = null;               // The item value types used in marking (maybe null -> use all items)
    protected List<Constraint<MetaData>> metaCons = null;  // The metadata constraints used to check items for marking (checked in list order)
    protected List<String> markKeys = null;            // The mark keys (order should correspond to metaCons)
    protected List<String> markSuffixes = null;        // The mark suffixes (order should correspond to metaCons)
    
    protected Boolean applyMarkFlag = false;          // Whether to apply the marks to the item values
    protected String markDelim = "";                  // The markup string to use to delim previous item value from a mark suffix
    
    protected String paramStr = "";  // A string representation of the input parameter names and values (for printing as a parameter summary under various debug levels)
    
    public static OptionsExt makeConfigOpts() {
      // constructs the configuration options made available for this module
      final OptionsExt opts = new OptionsExt();

      // Each group of OptionBuilderExt calls configures the next create() call, so settings for
      // different options must not be interleaved.
      OptionBuilderExt.withLongOpt(PARAMStrItems);
      OptionBuilderExt.withDescription("List of item types (by item value string) to mark. NOTE:  ALL items used if no value provided.");
      OptionBuilderExt.hasArg();
      OptionBuilderExt.withArgName("LIST");
      OptionBuilderExt.isRequired(false); 
      OptionBuilderExt.isPrimary(true);
      opts.addOption(OptionBuilderExt.create());      
        
      OptionBuilderExt.withLongOpt(PARAMStrMetaCons);
      OptionBuilderExt.withDescription("Ordered list of metadata constraints used in determining marks.");
      OptionBuilderExt.hasArg();
      OptionBuilderExt.withArgName("LIST");
      OptionBuilderExt.isRequired(true); 
      OptionBuilderExt.isPrimary(true);
      opts.addOption(OptionBuilderExt.create());
      
      OptionBuilderExt.withLongOpt(PARAMStrMarkKeys);
      OptionBuilderExt.withDescription("Ordered list of key strings for marks, corresponding to order of metadata constraints.");
      OptionBuilderExt.hasArg();
      OptionBuilderExt.withArgName("LIST");
      OptionBuilderExt.isRequired(true); 
      OptionBuilderExt.isPrimary(true);
      opts.addOption(OptionBuilderExt.create());

      OptionBuilderExt.withLongOpt(PARAMStrSuffixes);
      OptionBuilderExt.withDescription("Ordered list of mark suffixes, corresponding to order of metadata constraints.");
      OptionBuilderExt.hasArg();
      OptionBuilderExt.withArgName("LIST");
      OptionBuilderExt.isRequired(true); 
      OptionBuilderExt.isPrimary(true);
      opts.addOption(OptionBuilderExt.create());
      
      OptionBuilderExt.withLongOpt(PARAMStrApplyMarkFlag);
      OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to apply marks (NOTE: this changes the type/value of items when mark is applied).");
      OptionBuilderExt.hasArg();
      OptionBuilderExt.withArgName("FLAG");
      OptionBuilderExt.isRequired(true); 
      OptionBuilderExt.isPrimary(true);
      OptionBuilderExt.withDefault("FALSE");
      opts.addOption(OptionBuilderExt.create());

      OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
      OptionBuilderExt.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when \"" + PARAMStrApplyMarkFlag + 
                                       "\" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
      OptionBuilderExt.hasArg();
      OptionBuilderExt.withArgName("STRING");
      OptionBuilderExt.isRequired(false); 
      OptionBuilderExt.isPrimary(false);
      OptionBuilderExt.withDefault("-");
      opts.addOption(OptionBuilderExt.create());

      return opts;
    }  
  
    public MarkItemsByMetaConstraint() {
      // initializes the input and output ports
      inPort = new ModuleInputPort(this, "In", Dataset.class);
      inPorts.add(inPort);
      outPort = new ModuleOutputPort(this, "Out", Dataset.class);
      outPorts.add(outPort);
    }  

    @Override
    public OptionsExt getConfigOpts() {
      return makeConfigOpts();
    }
    
    /**
     * A method to set configuration parameters.
     * Note:  This does some initial processing of the input to save computation later.
     */
    @Override
    public void setConfig(Configuration config) {
      // transformData(Dataset) refuses to run until this has been set.
      this.config = config;
      
      // Rebuilt on every call, so the summary reflects only the latest configuration.
      paramStr = "Item Marking (by Metadata Constraints) Parameters:  ";
      
      // Parse the metadata constraints (and store for comparisons later)
      List<String> metaConStrs = config.getList(PARAMStrMetaCons, null);
      paramStr += "MetadataConstraints = " + metaConStrs +";  ";
      metaCons = new ArrayList<Constraint<MetaData>>();
      if ( metaConStrs != null ) {
        for ( String conStr: metaConStrs ) {
          // Blank or unparsable constraints still take a slot in metaCons, so the index of every
          // later constraint stays lined up with its mark key and suffix.
          Constraint<MetaData> curCon = new EmptyConstraint<MetaData>();
    
          // Only a null, empty or single-space string is treated as blank; any other whitespace
          // goes to the parser.
          if ( conStr != null && !conStr.isEmpty() && !conStr.equals(" ") ) {
            // The string representation of the constraint isn't empty, so parse it
            Debug.println("Constraint String to parse: " + conStr, Debug.verboseLevel);
    
            try {
              // parse the constraint
              ANTLRStringStream    input  = new ANTLRStringStream( conStr );
              ConstraintGrammarLexer      lexer  = new ConstraintGrammarLexer( input );
              CommonTokenStream           tokens = new CommonTokenStream( lexer );
              ConstraintGrammarParser     parser = new ConstraintGrammarParser( tokens );
    
              curCon = parser.expr();
            } catch (RecognitionException e) {
              e.printStackTrace();
              System.err.println("WARNING in MarkItemsByMetaConstraint:  Could not parse metadata constraint (" 
                                 + conStr + "), so it is being skipped; message: " + e.getMessage());
              // curCon will remain the EmptyConstraint 
            } catch (Exception e) {
              e.printStackTrace();
              System.err.println("WARNING in MarkItemsByMetaConstraint:  Could not parse metadata constraint (" 
                                 + conStr + "), so it is being skipped; message: " + e.getMessage());
              // curCon will remain the EmptyConstraint 
            }                    
          }
          // Add this constraint (might be the EmptyConstraint) to the constraint list
          metaCons.add(curCon);        
        }
      } else {
        // With no constraints, metaCons stays empty. If keys and suffixes are also empty,
        // transformData passes its checks and marks nothing.
        System.err.println("WARNING in MarkItemsByMetaConstraints:  No metadata constraints found.");        
      }
      
      
      // Get the item types ("items") to check for marking
      items = config.getList(PARAMStrItems, null);
      // An empty list is normalised to null, which transformData reads as "use all items".
      if ( ConfigHelper.isEmpty(items) )  {
        items = null;
      }
      paramStr += "Items = " + items +";  ";
      
      // Get the other configuration parameters in their ordinary forms
      markKeys = config.getList(PARAMStrMarkKeys, null);
      // A missing key list becomes an empty list, so the size check in transformData reports the
      // problem instead of failing on null.
      if ( ConfigHelper.isEmpty(markKeys) ) {
        System.err.println("WARNING in MarkItemsByMetaConstraint:  No mark keys found in configuration.");        
        markKeys = new ArrayList<String>();
      }
      paramStr += "MarkKeys = " + markKeys +";  ";
      
      markSuffixes = config.getList(PARAMStrSuffixes, null);
      // As with the mark keys, an empty list here turns a missing setting into a size-mismatch
      // error later.
      if ( ConfigHelper.isEmpty(markSuffixes) ) {
        System.err.println("WARNING in MarkItemsByMetaConstraint:  No mark suffixes found in configuration.");        
        markSuffixes = new ArrayList<String>();
      }    
      paramStr += "MarkSuffixes = " + markSuffixes +";  ";
      
      // Reads the "TRUE"/"FALSE" flag as a boolean; false when the key is absent.
      applyMarkFlag = config.getBoolean(PARAMStrApplyMarkFlag, false);
      paramStr += "ApplyMark = " + applyMarkFlag +";  ";
      
      markDelim = config.getString(PARAMStrMarkDelim, "");
    }
    
    public Dataset transformData(Dataset data, Configuration config)
        throws ELLATECException, IOException {
      // A null config keeps whatever settings the previous setConfig call left.
      if ( config != null ) {
        setConfig(config);
      }
      return transformData(data);
    }
    
    
    
    /** 
     * Transforms the input data (adds marks to items based on their metadata).
     * 
     * @param data the input dataset.
     * @return the transformed data.
     */
    public Dataset transformData(Dataset data) throws ELLATECException, IOException {
      if ( config == null ) {
        throw new ELLATECException("ERROR in MarkItemsByMetaConstraint.transformData():  No configuration set.");
      }

      // Constraints, keys and suffixes are paired by position (conNum), so all three lists must be
      // the same length. setConfig does not check this, so a mismatch only shows up here.
      if ( markKeys.size() != metaCons.size() ) {
        throw new ELLATECException("ERROR in MarkItemsByMetaConstraint.transformData():  There are a different number of mark keys (" 
                                 + markKeys.size() +") than the number of metadata constraints (" + metaCons.size() + ").");
      }

      if ( markSuffixes.size() != metaCons.size() ) {
        throw new ELLATECException("ERROR in MarkItemsByMetaConstraint.transformData():  There are a different number of mark suffixes ("
                                 + markSuffixes.size() +") than the number of metadata constraints (" + metaCons.size() + ").");
      }
      
      Debug.println("Calculating (Item) marks based on metadata constraints.", Debug.normalLevel);
      Debug.println(paramStr, Debug.normalLevel);
      
      for (Sequence curSeq : data) {
        for (Event curEvent : curSeq) {
          for (Item curItem : curEvent) {
            // The item-type filter runs once per item, before any constraint is checked. If
            // applying a mark changes the item's value, the remaining constraints for that item
            // still run.
            if ( items != null && !items.contains(curItem.getValue()) ) continue;
            
            // The item is of a "relevant" type
            for ( int conNum = 0; conNum < metaCons.size(); conNum++ ) {
              Constraint<MetaData> curCon = metaCons.get(conNum);
              
              // Each constraint is checked against the item's own metadata.
              if ( curCon.check(curItem.getMetadata()) ) {
                // The item satisfied the constraint;  add the mark (overwrites any existing mark for the same key)
                String curMarkKey = markKeys.get(conNum);
                String curSuffix = markSuffixes.get(conNum);
                if ( curItem.getMark(curMarkKey) != null ) {
                  System.err.println("WARNING in MarkItemsByMetaConstraint.transformData():  Mark (key = " + curMarkKey +", value = " + curItem.getMark(curMarkKey)
                                     + ") is being overwritten with value (" + curSuffix + ").");
                }
                curItem.putMark(curMarkKey, curSuffix);
                
                // Apply the mark if requested
                if ( applyMarkFlag ) {
                  // A fresh single-key list means only the mark just set is applied, not other
                  // marks already on the item.
                  List<String> markList = new ArrayList<String>();
                  markList.add(curMarkKey);
                  curItem.applyMarks(markList, markDelim);
                }
              }
            }
          }
        }
      }
      
      // Items are marked in place; the returned dataset is the same object that was passed in.
      return data;
    }
  
    @Override
    protected void resetState() { }
  
    @Override
    protected Boolean runAlg() throws ELLATECException {
      // Bad inputs cancel the run with false rather than throwing.
      if (checkInputs() == false) {
        Debug.println("WARNING Cancelling execution of " + getName() + "(" +getDefName() + ") module.", Debug.quietLevel);
        return false;
      }
  
      // Transform errors are printed and turned into a false result, so the output port is not
      // set.
      try {
        Dataset ds = (Dataset)inPort.getData();
        Dataset outData = transformData(ds);
        outPort.setData(outData);
      } catch (ELLATECException e) {
        Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
        e.printStackTrace();
        return false;
      } catch (IOException e) {
        Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to transform data", Debug.quietLevel);
        e.printStackTrace();
        return false;
      }
  
      if (checkOutputs() == false) {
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
