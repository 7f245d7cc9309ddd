package org.ellatec.app.module;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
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
 * DataModule which writes a file containing a "flat" representation of the Item metadata in a Dataset, i.e. as a single, delimited string
 * per Sequence containing the metadata values in order.  Can filter by Item value and specification of a constraint on Item metadata.
 * If a metadata value is missing, the placeholder string provided by the user is used instead.  The option is provided to include
 * sequence metadata in the same file as well.
 * 
 */
public class OutItemMetadata extends AbstractDataModule {
	
	protected ModuleInputPort inPort;
	
	public static final String PARAMStrOutFileStr = "out.item.meta.filename";	
	public static final String PARAMStrColDelimiter = "out.item.meta.col_delim";
	public static final String PARAMStrItemDelimiter = "out.item.meta.item_delim";	
	public static final String PARAMStrItems = "out.item.meta.items";
	public static final String PARAMStrItemMDCon = "out.item.meta.mdconstraint"; 
	public static final String PARAMStrMetaKey = "out.item.meta.meta_key"; 
	public static final String PARAMStrEmptyItemMDFlag = "out.item.meta.out_missing_item_md";
	public static final String PARAMStrEmptyItemMDStr = "out.item.meta.missing_item_md_string";
	public static final String PARAMStrSeqMDFlag = "out.item.meta.out_seq_md";
	public static final String PARAMStrEmptySeqMDStr = "out.item.meta.missing_seq_md_string";
	
	protected String outFileStr = null;
	protected String colDelimiter = null;
	protected String itemDelimiter = null;
	protected List<String> itemValues = null;	
	protected Boolean filterByMetadata = false;
	protected Constraint<MetaData> mdFilter = null;
	protected String metadataKey = null;
	protected Boolean outputEmptyItemMD = false;
	protected String emptyItemMDValue = "";
	protected Boolean outputSeqMD = false;
	protected String emptySeqMDValue = "";
	
	/**
	 * @return  OptionsExt class object containing information on command-line and configuration parameters used by this module
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt opts = new OptionsExt();

		// Each option is a run of static builder calls closed by create(). The settings belong to
		// the option whose create() follows them, so the order within a group matters.
		OptionBuilderExt.withLongOpt(PARAMStrOutFileStr);
		OptionBuilderExt.withDescription("The name of the file to which to write aggregate item metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILENAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// The default file name embeds the metadata key through ${...} variable interpolation, so
		// each key gets its own file.
		OptionBuilderExt.withDefault("output_item_md_${" + PARAMStrMetaKey + "}.csv"); 		
		opts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns in output file (separating sequence name, sequence metadata, and sequential item metadata string).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DELIMITER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		opts.addOption(OptionBuilderExt.create());		
		
		OptionBuilderExt.withLongOpt(PARAMStrItemDelimiter);
		OptionBuilderExt.withDescription("Delimiter between item metadata values in output.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DELIMITER");
		OptionBuilderExt.isRequired(true);		
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(";");		
		opts.addOption(OptionBuilderExt.create());		
		
		OptionBuilderExt.withLongOpt(PARAMStrItems);
		OptionBuilderExt.withDescription("The value/type strings of Items for which to output metadata (if parameter not set, all Items will be included).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ITEMS");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());			

		OptionBuilderExt.withLongOpt(PARAMStrItemMDCon);
		OptionBuilderExt.withDescription("Constraint on item metadata (if set, metadata will be included in output only for items meeting the constraint).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("CON");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());	
	
		OptionBuilderExt.withLongOpt(PARAMStrMetaKey);
		OptionBuilderExt.withDescription("The key string indicating which Item metadata to output.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());		
		
		OptionBuilderExt.withLongOpt(PARAMStrEmptyItemMDFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to output placeholder value when item metadata is missing.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");	
		opts.addOption(OptionBuilderExt.create());	
	
		OptionBuilderExt.withLongOpt(PARAMStrEmptyItemMDStr);
		OptionBuilderExt.withDescription("The string to use as a placeholder when item metadata is missing (applicable if \"" + PARAMStrEmptyItemMDFlag + "\"=TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STR");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());			
		
		OptionBuilderExt.withLongOpt(PARAMStrSeqMDFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to output sequence metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");	
		opts.addOption(OptionBuilderExt.create());				
	
		OptionBuilderExt.withLongOpt(PARAMStrEmptySeqMDStr);
		OptionBuilderExt.withDescription("The string to use as a placeholder when sequence metadata is missing (applicable if \"" + PARAMStrSeqMDFlag + "\"=TRUE).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STR");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		opts.addOption(OptionBuilderExt.create());			
		
		return opts;
	}
	
	/**
	 *  Class constructor.
	 */
	public OutItemMetadata() {
		// Set up data module:
		super();
		
		// The port accepts a Dataset, which runAlg casts the port data to.
		this.inPort = new ModuleInputPort(this, "In", Dataset.class);
		inPorts.add(inPort);
	}
	
	@Override
	public OptionsExt getConfigOpts() {
		return makeConfigOpts();
	}
	
	@Override
	public void setConfig(Configuration config) {
		this.config = config;
		// Get relevant configuration data:
		outFileStr = config.getString(PARAMStrOutFileStr, null);
		colDelimiter = config.getString(PARAMStrColDelimiter, null);
		itemDelimiter = config.getString(PARAMStrItemDelimiter, null);
		// getList may return several values if the parameter is given more than once or as a
		// delimited list.
		itemValues = config.getList(PARAMStrItems);
		// An empty list is stored as null so the item filter treats it the same as an unset
		// parameter and includes every Item.
		if(ConfigHelper.isEmpty(itemValues))
			itemValues = null;  // Set to null if not configured / nothing found.
		metadataKey = config.getString(PARAMStrMetaKey);
		if(metadataKey == null || metadataKey.isEmpty() || metadataKey.equals(" ")) {
		} 
		String mdFilterStr = config.getString(PARAMStrItemMDCon, null);
		// An empty string or a single space means no constraint, so metadata filtering is off.
		if(mdFilterStr == null || mdFilterStr.isEmpty() || mdFilterStr.equals(" ")) {			
			this.mdFilter = new EmptyConstraint<MetaData>();
			filterByMetadata = false;
		} else {
			Debug.println("Constraint String to parse: " + mdFilterStr, Debug.verboseLevel);
			filterByMetadata = true;
			try {			
				ANTLRStringStream conStream = new ANTLRStringStream(mdFilterStr);
				ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(conStream);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				ConstraintGrammarParser parser = new ConstraintGrammarParser(tokens);
				this.mdFilter = parser.expr();
			} catch (RecognitionException e) {
				e.printStackTrace();
				System.err.println("ERROR in OutItemMetadata:  Could not parse metadata constraint from configuration parameters: "
						+ e.getMessage());
				// filterByMetadata stays true here and mdFilter null, so saveData() refuses to run.
				this.mdFilter = null;
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("ERROR in OutItemMetadata:  Could not parse metadata constraint from configuration parameters: "
						+ e.getMessage());
				this.mdFilter = null;
			}
		}		
		// The flags are read as booleans, so "TRUE" and "FALSE" in the configuration map to true
		// and false.
		outputEmptyItemMD = config.getBoolean(PARAMStrEmptyItemMDFlag, false);
		emptyItemMDValue = config.getString(PARAMStrEmptyItemMDStr, "");
		outputSeqMD = config.getBoolean(PARAMStrSeqMDFlag, false);
		emptySeqMDValue = config.getString(PARAMStrEmptySeqMDStr, "");
	}
	
	/**
	 * Saves the metadata in the provided Dataset to file using information from the provided Configuration parameter object.
	 * @param data The Dataset to save
	 * @param config The Configuration parameter object containing settings to use in saving the data.
	 * @throws ELLATECException Thrown if any ELLATEC-specific exception occurs.
	 * @throws IOException Thrown if any I/O exception occurs.
	 */
	public void saveData(Dataset data, Configuration config) throws ELLATECException, IOException {
		// With a null config, the settings stored by an earlier setConfig call are used.
		if (config != null) {
			setConfig(config);
		}
		saveData(data);
	}
	
	/**
	 * Saves the metadata in the provided Dataset to file, according to stored configuration parameters.
	 * @param data The Dataset for which to save metadata
	 * @throws ELLATECException Thrown if module is not configured.
	 * @throws IOException Thrown if an exception occurs during I/O.
	 */
	public void saveData(Dataset data) throws ELLATECException, IOException {
		// config is set only through setConfig, so this stops a run on an unconfigured module.
		if (config == null) {
			throw new ELLATECException("ERROR in OutItemMetadata.saveData():  No configuration set.");
		};
		if (filterByMetadata && (mdFilter == null)) {
			throw new ELLATECException("ERROR in OutItemMetadata.saveData():  Metadata constraint could not be parsed.");
		}
		Debug.println("Saving item metadata (as series of values for each sequence in dataset) to file: \"" 
				+ outFileStr + "\".", Debug.normalLevel);

		// Without a key, no file is opened and any existing file is left untouched. The method
		// still returns normally.
		if(metadataKey == null || metadataKey.isEmpty()) {
			Debug.println("WARNING: No output file generated because no metadata key was provided.", Debug.normalLevel);
		} else {
			// FileWriter replaces any existing file at this path.
			PrintWriter outFile = new PrintWriter(new FileWriter(outFileStr));
			// Print header line(s):
			List<String> seqMDKeys = data.getAllSeqMetaKeys();  // Get sequence metadata keys in use (not needed if outputSeqMD flag is not set)			
			Boolean firstMD = true;
			outFile.print("Sequence ID");			
			if(outputSeqMD) {
				for(String curStr : seqMDKeys) {
					outFile.print(this.colDelimiter + curStr);  // Print header value for each sequence metadata key found in dataset
				}				
			}
			// The last header column is named after the key, because that column holds the joined
			// item values.
			outFile.println(this.colDelimiter + metadataKey + " (Values in order)");  
			// Loop through all data and write out requested metadata values (with request flags):
			for(Sequence curSeq : data) {
				outFile.print(curSeq.getName());
				if(outputSeqMD) {
					for(String curKey : seqMDKeys) {
						String mdVal = curSeq.getMetadata().getValStr(curKey);
						if(mdVal == null) {
							// Sequence metadata is always padded, unlike item metadata, which
							// needs the flag.
							mdVal = this.emptySeqMDValue;  // Use placeholder string for missing metadata values			
						} 	
						outFile.print(this.colDelimiter + mdVal);  // Print sequence metadata value for each key found in dataset
					}						
				}				
				// This column delimiter is printed even when no item value follows, so every row
				// has the same number of columns as the header.
				outFile.print(this.colDelimiter);
				firstMD = true;
				for(Event curEv : curSeq) {
					for(Item curItem : curEv) {
						// An Item is written only if it passes both filters: the metadata
						// constraint, when one was configured, and the value list, when one was
						// given. A null itemValues means every value is accepted.
						if( (filterByMetadata && !(mdFilter.check(curItem.getMetadata()))) || ! ((itemValues == null) || itemValues.contains(curItem.getValue())) ) {
							continue;  // Skip Items which do not meet specified criteria (if metadata filtering requested and/or item values to filter by specified)
						}
						String mdVal = curItem.getMetadata().getValStr(metadataKey);
						// A missing item value becomes the placeholder only when the flag is set.
						// Otherwise the Item adds nothing, not even a delimiter. For example,
						// values "a", missing, "c" give "a;c" with the flag off, and "a;NA;c" with
						// the flag on and placeholder "NA".
						if(mdVal == null && this.outputEmptyItemMD) {
							mdVal = this.emptyItemMDValue;  // Use placeholder string for missing metadata values			
						} 						
						if(mdVal != null) {
							// firstMD is reset for each sequence, so item delimiters go only
							// between values and never before the first one.
							if(firstMD) {
								firstMD = false;
							} else {
								outFile.print(itemDelimiter);
							}
							outFile.print(mdVal);
						}
					}
				}
				outFile.println();
			}			
			outFile.close();
		}		
	}

	@Override
	protected void resetState() {	
		
	}

	@Override
	protected Boolean runAlg() throws ELLATECException {
		// Make sure that constraints are met before processing:
		if(!checkInputs()) {  // Check I/O connections:
	  		Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
	  		return false;
		}
		try {
			// Set up local variables and get data from input port:
			Dataset ds = (Dataset) this.inPort.getData();
			
			// Generate output file:
			saveData(ds);
			
		} catch (IOException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw an IOException while attempting to save data", Debug.quietLevel);
			e.printStackTrace();
			// Save failures are reported by returning false rather than being rethrown.
			return false;
		} catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to save data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		
		// Make sure that constraints are met after processing:
		if(!checkOutputs()) {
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
		// This module only writes a file and passes no data on.
		return null;  // No output ports for file-output module.
	}
	
}
