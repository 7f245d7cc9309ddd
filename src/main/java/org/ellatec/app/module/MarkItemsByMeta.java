package org.ellatec.app.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.ParserStringToNumber;

/**
 * This module adds a new mark to a dataset's items based on the metadata associated with the item,
 * so item object type is "kept the same" but a mark is added to it.
 * The metadata values are used to partition the item into ranges which are marked differently.
 * 
 * <p><b><i>Data Input Format(s):</i></b><br>
 * Dataset:<br>
 * A dataset of sequences of events of items.
 * 
 * <p><b><i>Data Output Format(s):</i></b><br>
 * Dataset:<br>
 * The same dataset with marks added to items.
 * 
 * <p><b><i>Parameters:</i></b><br>
 * <table border=1 cellspacing=1 class="nonempty">
 * <tr style="font-weight:bold; vertical-align:top"><td>Parameter</td><td>Required?</td><td>Default</td><td>Type</td><td>Description</td></tr>
 * <tr><td>mark.items.bymeta.meta_key</td><td>X</td><td>null</td><td>String</td><td>Key string for metadata used in determining mark.</td></tr>
 * <tr><td>mark.items.bymeta.items</td><td>&nbsp;</td><td>null</td><td>String[]</td><td>List of item types (by item value string) to mark.  NOTE:  ALL items used if no value provided.</td></tr>
 * <tr><td>mark.items.bymeta.mark_key</td><td>X</td><td>null</td><td>String</td><td>Key string for mark.</td></tr>
 * <tr><td>mark.items.bymeta.thresholds</td><td>X</td><td>null</td><td>Double[]</td><td>Ordered list of thresholds/cutoffs defining the ranges of values (of the specified metadata) for which different marks will be applied.  NOTE:  List must be in ascending order.</td></tr>
 * <tr><td>mark.items.bymeta.suffixes</td><td>X</td><td>null</td><td>String[]</td><td>Ordered list of mark suffixes corresponding to range in list of thresholds.</td></tr>
 * <tr><td>mark.items.bymeta.applymark</td><td>X</td><td>"FALSE"</td><td>Boolean</td><td>Whether to directly apply the result (mark key) after calculating.</td></tr>
 * <tr><td>mark.items.bymeta.mark_delim</td><td>&nbsp;</td><td>"-"</td><td>String</td><td>Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when "mark.items.bymeta.applymark" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.</td></tr>
 * </table>
 * 
 */
public class MarkItemsByMeta extends AbstractDataModule {
	
	/** Input (Data) Port. */
	protected ModuleInputPort inPort;
	/** Output (Data) Port. */
	protected ModuleOutputPort outPort;
	
	
	/** Parameters String:  Key string for metadata used in determining mark. */
	public static final String PARAMStrMetaKey		=	"mark.items.bymeta.meta_key";
	/** Parameters String Array: List of item types (by item value string) to mark.  NOTE:  ALL items used if no value provided. */
	public static final String PARAMStrItems		=	"mark.items.bymeta.items";
	/** Parameters String:  Key string for mark. */
	public static final String PARAMStrMarkKey		=	"mark.items.bymeta.mark_key";
	/** Parameters Double Array:  Ordered list of thresholds/cutoffs defining the ranges of values (of the specified metadata) for which different marks will be applied.  NOTE:  List must be in ascending order. */
	public static final String PARAMStrMarkThreshes	=	"mark.items.bymeta.thresholds";
	/** Parameters String Array:  Ordered list of mark suffixes corresponding to range in list of thresholds (e.g., for thresholds [A, B, C], 1st suffix for (-infinity,A), 2nd for [A,B), 3rd for [B,C), and 4th for [C,infinity) ). */
	public static final String PARAMStrSuffixes		=	"mark.items.bymeta.suffixes";
	/** Parameters Boolean:  Whether to directly apply the result (mark key) after calculating. */
	public static final String PARAMStrApplyMarkFlag=	"mark.items.bymeta.applymark";
	/** Parameters String:  Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when "mark.items.bymeta.applymark" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank. */
	public static final String PARAMStrMarkDelim	=	"mark.items.bymeta.mark_delim";
	
	/** Key string for metadata used in determining mark. */
	protected String metaKey			=	null;
	/** List of item types to mark. */
	protected List<String> items		=	null;
	/** Key string for mark. */
	protected String markKey			=	null;
	/** Ordered list of thresholds/cutoffs defining the ranges of values (of the specified metadata) for which different marks will be applied.  NOTE:  List must be in ascending order. */
	protected List<Double> markThreshes	=	null;
	/** Ordered list of mark suffixes corresponding to range in list of thresholds (e.g., for thresholds [A, B, C], 1st suffix for (-infinity,A), 2nd for [A,B), 3rd for [B,C), and 4th for [C,infinity) ). */
	protected List<String> markSuffixes	=	null;
	/** Whether to directly apply the result (mark key) after calculating. */
	protected Boolean applyMarkFlag		=	false;
	
	/** Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when "mark.items.bymeta.applymark" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank. */
	protected String markDelim			=	"";
	/** Holder for current configuration parameters used. */
	protected String paramStr			=	"";
	
	
	/**
	 * Create and return an instance of the OptionsExt class generate for this config class.
	 * NOTE: This is used to allow INTERFACES TO CALL STATIC METHODS from INSTANCES of the object.
	 * This does result in SOME less-than-ideal replication of code,
	 * but this does allows access to the ability to have a config object that can be instantiated for general use (while keeping static methods for direct use).
	 * 
	 * @return	A container specifying the order and actual settings of the options that this module accepts.
	 */
	public static OptionsExt makeConfigOpts(){
		//Prepare tools for Config building.
		OptionsExt optExt;
		// Only used for the items option. The prefix plus "items" spells the same key as
		// PARAMStrItems, so renaming one means renaming the other.
		final String namePrefix	=	"mark.items.bymeta.";
		
		//Initialize our OptionsExt collection.
		optExt	=	new OptionsExt();
		
		//Add parameter/option specifications to the OptionsExt collection.
		OptionBuilderExt.withLongOpt(PARAMStrMetaKey);
		OptionBuilderExt.withDescription("Key string for metadata used in determining mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		optExt.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(namePrefix + "items");
		OptionBuilderExt.withDescription("List of item types (by item value string) to mark. NOTE:  ALL items used if no value provided.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		optExt.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkKey);
		OptionBuilderExt.withDescription("Key string for mark.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		optExt.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkThreshes);
		OptionBuilderExt.withDescription("Ordered list of thresholds/cutoffs defining the ranges of values (of the specified metadata) for which different marks will be applied.  NOTE:  List must be in ascending order.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		optExt.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrSuffixes);
		OptionBuilderExt.withDescription("Ordered list of mark suffixes corresponding to range in list of thresholds (e.g., for thresholds [A, B, C], 1st suffix for (-infinity,A), 2nd for [A,B), 3rd for [B,C), and 4th for [C,infinity) ).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		optExt.addOption(OptionBuilderExt.create());
		
		// Required yet given a default of FALSE; setConfig reads an absent key as false.
		OptionBuilderExt.withLongOpt(PARAMStrApplyMarkFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to apply marks (NOTE: this changes the type/value of items when mark is applied).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		optExt.addOption(OptionBuilderExt.create());
		
		// As with the other delimiter option, setConfig reads an absent key as an empty string,
		// not this "-" default.
		OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
		OptionBuilderExt.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when \"mark.items.bymeta.applymark\" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("-");
		optExt.addOption(OptionBuilderExt.create());
		
		//Return Result.
		return optExt;
	}
	
	/**
	 * Constructor - Creates a new data module responsible for marking items in a dataset (using metadata).
	 */
	public MarkItemsByMeta(){
		//Create (and keep references to) the module's input and output port(s).
		inPort	=	new ModuleInputPort(this, "In", Dataset.class);
		// Each port is kept both in the base class's list and in a field for direct access.
		inPorts.add(inPort);
		outPort	=	new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
	}
	
	
	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}
	
	@Override
	public void setConfig(final Configuration config) {
		//Every time a new config file is used the config variables must be reset based on that configuration.
		this.config		=	config;
		
		// paramStr is rebuilt from scratch on each call. The delimiter is read below but is not
		// added to it.
		paramStr	=	"Item Marking (by Metadata) Parameters:  ";
		
		metaKey		=	config.getString(PARAMStrMetaKey, null);
		paramStr	+=	"MetadataKey = " + metaKey + ";  ";
		
		items		=	config.getList(PARAMStrItems, null);
		// An empty list becomes null, which the item loop in transformData treats as "mark every
		// item".
		if(ConfigHelper.isEmpty(items)) items = null;
		paramStr	+=	"Items = " + items + ";  ";
		
		markKey		=	config.getString(PARAMStrMarkKey, null);
		paramStr	+=	"MarkKey = " + markKey + ";  ";
		
		List<String> strMarkThreshes;
		strMarkThreshes	=	config.getList(PARAMStrMarkThreshes, null);
		// An empty threshold list is kept as an empty list, not null, because transformData calls
		// size() on it. With no thresholds, exactly one suffix is expected, and it covers every
		// value.
		if(ConfigHelper.isEmpty(strMarkThreshes)) strMarkThreshes = new ArrayList<String>();
		markThreshes	=	ParserStringToNumber.create(Double.class).valueOf(strMarkThreshes, null);
		paramStr	+=	"Thresholds = " + markThreshes + ";  ";
		
		markSuffixes	=	config.getList(PARAMStrSuffixes, null);
		// Empty suffixes also become an empty list. The size check in transformData then rejects
		// it, since even zero thresholds need one suffix.
		if(ConfigHelper.isEmpty(markSuffixes)) markSuffixes = new ArrayList<String>();
		paramStr	+=	"Suffixes = " + markSuffixes + ";  ";
		
		applyMarkFlag	=	config.getBoolean(PARAMStrApplyMarkFlag, false);
		paramStr	+=	"ApplyMark = " + applyMarkFlag + ";  ";
		
		markDelim	=	config.getString(PARAMStrMarkDelim, "");
	}
	
	
	/**
	 * Transforms a (given) Data object which has been (properly) labeled according to this object's associated config
	 * by marking the items of its sequences according to the value of their metadata.
	 * 
	 * @param	data	A given Data object that has been properly labeled according to this object's associated configuration.
	 * @param 	config	The configuration settings to use for this transformation (if null then defaults to current one in use).
	 * @return			The given Data object with marks added to its items (based on a value-domain partitioning); item types are modified only if marks are applied.
	 * @throws	ELLATECException	If there is a problem with the configuration or transformation NOT causes by incorrect data ifeself.
	 * @throws	IOException		If there is an issue with io processing of Temporal Data input during transformation.
	 */
	public Dataset transformData(final Dataset data, final Configuration config) throws ELLATECException, IOException {
		//Set the config and transform data.
		if(config != null) setConfig(config);
		// A null configuration keeps the one already set; if none was ever set, the call below
		// throws.
		return transformData(data);
	}
	/**
	 * Transforms a (given) Data object which has been (properly) labeled according to this object's associated config
	 * by marking the items of its sequences according to the value of their metadata.
	 * 
	 * @param	data	A given Data object that has been properly labeled according to this object's associated configuration.
	 * @return			The given Data object with marks added to its items (based on a value-domain partitioning); item types are modified only if marks are applied.
	 * @throws	ELLATECException	If there is a problem with the configuration or transformation NOT causes by incorrect data ifeself.
	 * @throws	IOException		If there is an issue with io processing of Temporal Data input during transformation.
	 */
	public Dataset transformData(final Dataset data) throws ELLATECException, IOException {
		//Check prereqs.
		if (config == null) throw new ELLATECException("ERROR in MarkItemsByMeta.transformData():  No configuration set.");
		// N thresholds split the value line into N+1 ranges, so one suffix per range is needed.
		// For thresholds [10, 20] that is three suffixes: below 10, 10 up to 20, and 20 or more.
		if (markThreshes.size() + 1 != markSuffixes.size()) throw new ELLATECException(new StringBuilder().append("ERROR in MarkItemsByMeta.transformData():  There are a different number of suffixes (").append(markSuffixes.size()).append(") than the number of ranges (").append(markThreshes.size() + 1).append(") implied by the list of thresholds.").toString());
		// The order must be strict, so repeated values such as [10, 10] are rejected. Both checks
		// run before any item is touched, so a rejected configuration leaves the dataset
		// unchanged.
		if (!isSortedAscStrict(markThreshes)) throw new ELLATECException("ERROR in MarkItemsByMeta.transformData():  Thresholds are not in ascending order.");
		
		//Mark items according to which range their metadata value falls into.
		Debug.println(new StringBuilder().append("Calculating (Item) marks based on meta-data \"").append(metaKey).append("\".").toString(), Debug.normalLevel);
		Debug.println(paramStr, Debug.normalLevel);

		// Declared outside the loops. mark is reset to null for every item, so one item's result
		// never carries over to the next.
		Double md;
		int index;
		String mark;
		// Marks are written into the given dataset's items in place.
		for (final Sequence curSeq: data) {
			for (final Event curEvent: curSeq) {
				for (final Item curItem: curEvent) {
					//Skip items not being marked.
					if (items != null && !items.contains(curItem.getValue())) continue;
					
					//Reset mark to indicate none has been found yet.
					mark	=	null;
					
					//Get values to apply thresholds to.
					md	=	curItem.getMetadata().getValDbl(metaKey);
					// A null value means the item has no metadata for metaKey, and such items are
					// left without a mark.
					if (md != null) {
						//Calculate mark based on where in value range the item's metadata value falls.
						Debug.println(new StringBuilder().append("Marking based on (").append(metaKey).append(" = ").append(md).append(") for item (").append(curItem).append(").").toString(), Debug.superverboseLevel);
						// The first threshold above the value picks the suffix at its index. With
						// thresholds [10, 20] and suffixes [lo, mid, hi], 5 gives lo and 15 gives
						// mid. 20 passes the loop without a match and gets hi from the check
						// below.
						for (index = 0; index < markThreshes.size(); index++) {
							if (md < markThreshes.get(index)) { mark = markSuffixes.get(index); break; }
						}
						//With no thresholds the single suffix covers the whole value range.
						if (markThreshes.isEmpty() || md >= markThreshes.get(markThreshes.size() - 1)) { mark = markSuffixes.get(markThreshes.size()); }
					}
					
					//Apply or print a warning based on the result.
					if (mark != null){
						//Add mark to the item.
						curItem.putMark(markKey, mark);
					} else {
						// Missing metadata is logged as a note rather than a warning.
						if (md == null){
							Debug.println(new StringBuilder().append("NOTE: Item (").append(curItem.toString()).append(") not marked because no metadata for given key.").toString(), Debug.verboseLevel);
						} else {
							// With at least one threshold, this is reached only for NaN, which
							// fails every < and >= comparison. With no thresholds, even NaN gets
							// the single suffix.
							Debug.println(new StringBuilder().append("WARNING: Item (").append(curItem.toString()).append(") not marked because metadata for given key did not fall into any given range.").toString(), Debug.normalLevel);
						}
					}
				}
			}
		}
		
		//Apply mark to items (if parameter indicates it should be done now).
		if (applyMarkFlag){
			// Runs only after every item has its mark stored. It applies just this module's mark
			// key, limited by the same items filter (null for all).
			java.util.ArrayList<String> markList = new java.util.ArrayList<String>();
			markList.add(markKey);
			data.applyItemMarks(markList, items, markDelim);
		};
		
		//Return the result.
		return data;
	}
	
	/**
	 * A method for checking that a collection (e.g., the thresholds) is in strictly ascending order.
	 * 
	 * @param <T>		The type of collection being checked (must implement a comparable interface).
	 * @param iterable	The collection to check.
	 * @return			Returns true if the collection is in strictly ascending order, false if not.
	 */
	protected static <T extends Comparable<? super T>> boolean isSortedAscStrict(final Iterable<T> iterable) {
		//Initialize iterator and result, and make sure there is at least one item to worry about.
		Iterator<T> iter = iterable.iterator();
		// An empty sequence counts as sorted, and so does one with a single element; this lets an
		// empty threshold list pass.
		if (!iter.hasNext()) return true;
		
		T prev = iter.next(), next;
		while (iter.hasNext()) {
			next = iter.next();
			// Using >= 0 rather than > 0 makes equal neighbours fail, which is what makes the
			// check strict.
			if (prev.compareTo(next) >= 0) return false;
			prev = next;
		}
		return true;
	}

	@Override
	protected void resetState() {/*Placeholder (no state variables in this model needs to be reset)*/}
	
	/**
	 * Failures are reported as false rather than rethrown, and both checked exceptions are logged
	 * with their stack trace.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		//Check input ports for validity.
		if(!checkInputs()) { Debug.println(new StringBuilder().append("WARNING Cancelling execution of ").append(this.getName()).append("(").append(this.getDefName()).append(") module.").toString(), Debug.quietLevel); return false; }
		
		//Process Data (as appropriate for module).
		Dataset ds;
		try {
			ds		=	(Dataset)inPort.getData();	//Retrieve the dataset from the default input port.
			// If the threshold or suffix checks fail, no item has been marked yet when this path
			// returns false.
			Dataset outData = transformData(ds);	//Transform data.
			outPort.setData(outData);				//Set the outport with our results.
		} catch (ELLATECException e) { Debug.println(new StringBuilder().append("WARNING ").append(this.getName()).append("(").append(this.getDefName()).append(") module threw a ELLATECException while attempting to transform data").toString(), Debug.quietLevel); e.printStackTrace(); return false;
		} catch (IOException e) { Debug.println(new StringBuilder().append("WARNING ").append(this.getName()).append("(").append(this.getDefName()).append(") module threw an IOException while attempting to transform data").toString(), Debug.quietLevel); e.printStackTrace(); return false;
		}
		
		//Check output ports for validity.  NOTE: This call ensures that data we tried to set is not null.
		if(!checkOutputs()) return false;
		
		//Return success.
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
