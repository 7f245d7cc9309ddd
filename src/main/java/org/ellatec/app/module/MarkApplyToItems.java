package org.ellatec.app.module;

import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Adds marks to items in sequences by combining a given (or from a Taxonomy) list of mark (keys) in a given delimited and applying it to item types.
 * 
 * <p><b><i>Data Input Format(s):</i></b><br>
 * Dataset:<br>
 * A dataset of sequences of events of items.
 * 
 * <p><b><i>Data Output Format(s):</i></b><br>
 * Dataset:<br>
 * The same dataset with marks added.
 * 
 * <p><b><i>Parameters:</i></b><br>
 * <table border=1 cellspacing=1 class="nonempty">
 * <tr style="font-weight:bold; vertical-align:top"><td>Parameter</td><td>Required?</td><td>Default</td><td>Type</td><td>Description</td></tr>
 * <tr><td>mark.apply.toitems.mark_keys</td><td>&nbsp;</td><td>null</td><td>String[]</td><td>Ordered list of marks (by mark key strings) to apply, in order.  NOTE:  ALL marks used if no value provided.</td></tr>
 * <tr><td>mark.apply.toitems.items</td><td>&nbsp;</td><td>null</td><td>String[]</td><td>List of item types (by item value string) to mark.  NOTE:  ALL items used if no value provided.</td></tr>
 * <tr><td>mark.apply.toitems.mark_delim</td><td>&nbsp;</td><td>"-"</td><td>String</td><td>Delimiter string to use between item value (or previous mark suffix) and a mark suffix.  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.</td></tr>
 * <tr><td>mark.apply.toitems.use_taxonomy</td><td>X</td><td>"FALSE"</td><td>Boolean</td><td>Whether to use the Taxonomy to apply marks.  If so, fills in the root node for a "missing" dimension.</td></tr>
 * </table>
 * 
 */
public class MarkApplyToItems extends AbstractDataModule {
	
	/** Input (Data) Port. */
	protected ModuleInputPort inPort;
	/** Output (Data) Port. */
	protected ModuleOutputPort outPort;
	
	/** Parameters String Array:  Ordered list of marks (by mark key strings) to apply, in order.  NOTE:  ALL marks used if no value provided. */
	public static final String PARAMStrMarkKeys		=	"mark.apply.toitems.mark_keys";
	/** Parameters String Array:  List of item types (by item value string) to mark.  NOTE:  ALL items used if no value provided. */
	public static final String PARAMStrItems		=	"mark.apply.toitems.items";
	/** Parameters String:  Delimiter string to use between item value (or previous mark suffix) and a mark suffix.  NOTE: If mark suffixes already include a delimiter this parameter should be left blank. */
	public static final String PARAMStrMarkDelim	=	"mark.apply.toitems.mark_delim";
	/** Parameters Boolean:  Whether to use the Taxonomy to apply marks.  If so, fills in the root node for a "missing" dimension. */
	public static final String PARAMStrUseTaxonomy	=	"mark.apply.toitems.use_taxonomy";
	
	/** List of marks (by mark key strings) to apply, in order. */
	protected List<String> markKeys	=	null;
	/** List of item types to mark. */
	protected List<String> items	=	null;
	/** Delimiter string to use between item value (or previous mark suffix) and a mark suffix. */
	protected String markDelim	=	"";
	/** Whether to use the Taxonomy to apply marks.  If so, fills in the root node for a "missing" dimension. */
	protected boolean useTaxonomy	=	false;
	/** Holder for current configuration parameters used. */
	protected String paramStr	=	"";
	
	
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
		
		//Initialize our OptionsExt collection.
		optExt	=	new OptionsExt();
		
		//Add parameter/option specifications to the OptionsExt collection.
		OptionBuilderExt.withLongOpt(PARAMStrMarkKeys);
		// Not required: when absent or empty, setConfig stores null, and that null is what
		// applyItemMarks receives as the list of mark keys.
		OptionBuilderExt.withDescription("Ordered list of marks (by mark key strings) to apply, in order.  NOTE:  ALL marks used if no value provided.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		optExt.addOption(OptionBuilderExt.create());
		
		// Same rule as the mark keys: setConfig turns an absent or empty value into null.
		OptionBuilderExt.withLongOpt(PARAMStrItems);
		OptionBuilderExt.withDescription("List of item types (by item value string) to mark. NOTE:  ALL items used if no value provided.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(true);
		optExt.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
		OptionBuilderExt.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix.  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		// This declared default is not what setConfig falls back to; setConfig reads an absent key
		// as an empty string.
		OptionBuilderExt.withDefault("-");
		optExt.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrUseTaxonomy);
		OptionBuilderExt.withDescription("Whether to use the Taxonomy to apply marks. If so, fills in the root node for a \"missing\" dimension.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("BOOLEAN");
		// Marked required yet given a default of FALSE; setConfig itself reads an absent key as
		// false.
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		optExt.addOption(OptionBuilderExt.create());
		
		//Return Result.
		return optExt;
	}
	
	/**
	 * Constructor - Creates a new data module responsible for applying marks to items.
	 */
	public MarkApplyToItems() {
		//Create (and keep references to) the module's input and output port(s).
		inPort	=	new ModuleInputPort(this, "In", Dataset.class);
		// Each port is kept both in the base class's list and in a field, so runAlg and the
		// getDef*Port methods can reach it directly.
		inPorts.add(inPort);
		outPort	=	new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
	}
	
	
	@Override
	public OptionsExt getConfigOpts() {
		// Builds a new OptionsExt on every call, so callers never share one instance.
		return makeConfigOpts();
	}
	
	/**
	 * Stores the configuration first, since transformData only checks that this field is non-null.
	 * Every derived field is then reassigned from it, so nothing carries over from an earlier
	 * configuration.
	 */
	@Override
	public void setConfig(final Configuration config) {
		//Every time a new config file is used the config variables must be reset based on that configuration.
		this.config		=	config;
		
		StringBuilder	sb;
		sb			=	new StringBuilder();
		sb.append("Item Mark Application Parameters:  ");
		
		useTaxonomy	=	config.getBoolean(PARAMStrUseTaxonomy, false);
		sb.append("Use Taxonomy = ").append(useTaxonomy).append(";  ");
		
		items		=	config.getList(PARAMStrItems, null);
		// An empty list is collapsed to null so that a missing value and an empty one both reach
		// applyItemMarks as null.
		if(ConfigHelper.isEmpty(items)) items = null;
		sb.append(new StringBuilder().append("Items = ").append(items).toString()).append(";  ");
		
		markKeys	=	config.getList(PARAMStrMarkKeys, null);
		if(ConfigHelper.isEmpty(markKeys)) markKeys = null;
		sb.append(new StringBuilder().append("MarkKeys = ").append(markKeys).toString()).append(";  ");
		
		markDelim	=	config.getString(PARAMStrMarkDelim, "");
		sb.append("MarkDelim = ").append(markDelim).append(";  ");
		
		// Only a summary for debug output; transformData prints it after marking.
		paramStr	=	sb.toString();
	}
	
	
	/**
	 * Transforms a (given) Data object which has been (properly) labeled according to this object's associated config
	 * by applying marks to items in sequences based configuration parameters (e.g., string delimiter for each mark).
	 * 
	 * @param	data	A given Data object that has been properly labeled according to this object's associated configuration.
	 * @param 	config	The configuration settings to use for this transformation (if null then defaults to current one in use).
	 * @return			The given Data object with marks applied to its items.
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
	 * by applying marks to items in sequences based configuration parameters (e.g., string delimiter for each mark).
	 * 
	 * @param	data	A given Data object that has been properly labeled according to this object's associated configuration.
	 * @return			The given Data object with marks applied to its items.
	 * @throws	ELLATECException	If there is a problem with the configuration or transformation NOT causes by incorrect data ifeself.
	 * @throws	IOException		If there is an issue with io processing of Temporal Data input during transformation.
	 */
	public Dataset transformData(final Dataset data) throws ELLATECException, IOException {
		//Check prereqs.
		if (config == null) throw new ELLATECException("ERROR in MarkApplyToItems.transformData():  No configuration set.");
		
		//Apply mark to items (based on whether we are using the taxonomy or not).
		if (useTaxonomy) {
			// The taxonomy path receives only the delimiter; markKeys and items are read from
			// configuration but not passed on here.
			data.applyItemMarksFromTaxonomy(markDelim);
		} else {
			Debug.println(new StringBuilder().append("Applying single-dimensional item marks (").append(markKeys).append(").").toString(), Debug.normalLevel);
			// Either list may be null here, because setConfig collapses empty values to null.
			data.applyItemMarks(markKeys, items, markDelim);
		}
		
		//Print Processing information to Debugging output.
		Debug.println(paramStr, Debug.normalLevel);
		
		//Return resulting data from processing.
		return data;
	}
	
	
	@Override
	protected void resetState() {/*Placeholder (no state variables in this model needs to be reset)*/}
	
	/**
	 * Failures are reported as false rather than rethrown: both checked exceptions from
	 * transformData are logged together with their stack trace.
	 */
	@Override
	protected Boolean runAlg() throws ELLATECException {
		//Check input ports for validity.
		if(!checkInputs()) { Debug.println(new StringBuilder().append("WARNING Cancelling execution of ").append(this.getName()).append("(").append(this.getDefName()).append(") module.").toString(), Debug.quietLevel); return false; }
		
		//Process Data (as appropriate for module).
		Dataset ds;
		// The dataset is changed in place, and that same object is handed to the output port.
		try {
			ds		=	(Dataset)inPort.getData();	//Retrieve the dataset from the default input port.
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
