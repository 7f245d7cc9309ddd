/*
 * Adds metadata to the sequences of a dataset, using a delimited setup file whose rows each pair a
 * constraint expression with metadata values. setConfig copies configuration values into fields,
 * and transformData needs it to have run first so that config is non-null. runAlg takes the
 * dataset from the input port, transforms a deep copy and publishes the copy on the output port.
 * Each data row's constraint is parsed with the ANTLR constraint grammar and checked against every
 * sequence's metadata. A matching sequence gets metadata built from the header keys and that row's
 * columns, combined with what it already has.
 */
package org.ellatec.app.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;

/**
 * One Dataset input port ("In") and one Dataset output port ("Out"), created in the constructor
 * and returned as the default ports.
 */
public class SeqMDAddByConstraints extends AbstractDataModule {

	/**
	 * These strings are both the long option names in makeRunOpts and the configuration keys read
	 * in setConfig.
	 */
	public static final String PARAMStrInput = "seqmdadd.byconstraints.setup.filename";
	public static final String PARAMStrConCol = "seqmdadd.byconstraints.constraintcol";
	public static final String PARAMStrNumHeadRows = "seqmdadd.byconstraints.numheadrows";
	public static final String PARAMStrColDelimiter = "seqmdadd.byconstraints.col_delimrx";
	public static final String PARAMStrHeadRowIndex = "seqmdadd.byconstraints.headrow";

	protected ModuleInputPort inPort;
	protected ModuleOutputPort outPort;

	protected File input = null;
	protected Integer conCol = null;
	protected Integer numHeadRows = null;
	protected Integer headRowIndex = null;
	protected String colDelimRX = null;

	public SeqMDAddByConstraints() {
		inPort = new ModuleInputPort(this, "In", Dataset.class);
		this.inPorts.add(inPort);
		outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		this.outPorts.add(outPort);
	}

	@SuppressWarnings("unchecked")
	public static OptionsExt makeRunOpts() {

		OptionsExt opts = new OptionsExt();

		// One OR constraint that combines the greater-than-0 and equals-0 checks, attached to the
		// column, header-row-count and header-row-index options.
		Constraint<String> con = new OrConstraint<String>(
				new GreaterThanStrNumConstraint(0),
				new EqualsStrNumConstraint(0));

		// The builder is driven through static calls up to create(), so each option's calls must
		// stay together before its addOption.
		OptionBuilderExt.withLongOpt(PARAMStrInput);
		OptionBuilderExt
				.withDescription("Setup FILE specifying sequence metadata and constraints for identifying sequences to which to add the metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		opts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrConCol);
		OptionBuilderExt
				.withDescription("Column (0-based) containing sequence metadata constraints.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(con);
		opts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrNumHeadRows);
		OptionBuilderExt
				.withDescription("Number of header rows to ignore.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		OptionBuilderExt.withConstraint(con);
		opts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrHeadRowIndex);
		OptionBuilderExt
				.withDescription("Row (0-based) containing headers for metadata keys.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROW");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		OptionBuilderExt.withConstraint(con);
		opts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt
				.withDescription("Delimiter between columns, as a Java regular expression.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("RXSTRING");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		opts.addOption(OptionBuilderExt.create());

		return opts;

	}

	@Override
	public OptionsExt getConfigOpts() {
		return makeRunOpts();
	}

	@Override
	public void setConfig(Configuration config) {
		this.config = config;

		// The input key must be present, because the File constructor throws NullPointerException
		// on a null path.
		input = new File(config.getString(PARAMStrInput, null));
		// Absent integer keys leave these fields null; transformData unboxes conCol, numHeadRows
		// and headRowIndex, so those keys must be set before it runs.
		conCol = config.getInteger(PARAMStrConCol, null);
		numHeadRows = config.getInteger(PARAMStrNumHeadRows, null);
		headRowIndex = config.getInteger(PARAMStrHeadRowIndex, null);
		colDelimRX = config.getString(PARAMStrColDelimiter, null);
		// An empty regex would split a line between every character, so it falls back to a comma.
		if (colDelimRX == null || colDelimRX.isEmpty()) {
			// Set to default
			colDelimRX = ",";
		}
	}

	public Dataset transformData(Configuration config, Dataset ds)
			throws ELLATECException {

		// A null config keeps whatever setConfig stored earlier.
		if (config != null) {
			setConfig(config);
		}
		return transformData(ds);
	}

	public Dataset transformData(Dataset ds) throws ELLATECException {
		if (config == null) {
			throw new ELLATECException("ERROR in " + this.getName() + "("
					+ this.getDefName() + ") module:  " + "No configuration set.");
		}

		Debug.println("Adding sequence metadata to dataset \"" + ds.getName()
				+ "\" with " + ds.size() + " sequences from metadata file: "
				+ input.getName(), Debug.normalLevel);

		// Matches are applied to the copy, so the input dataset's sequences are left unchanged.
		Dataset outDS = ds.deepCopy(); // Copy of input DS
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(input));
			String aLine;

			// The constraint column is not added as metadata
			HashSet<Integer> ignoreMDCols = new HashSet<Integer>();
			ignoreMDCols.add(conCol);

			int lineCtr = 0, rowIdx = 0;
			List<String> hdrs = new ArrayList<String>();

			// Up to numHeadRows lines are consumed. Header keys come only from the line whose
			// 0-based index equals headRowIndex, so an index at or past numHeadRows leaves hdrs
			// empty.
			for (rowIdx = 0; rowIdx < numHeadRows; rowIdx++) {
				// Skip Header Rows
				String curLine = in.readLine();
				if (curLine == null) {
					break;
				}
				// Example: with numHeadRows=2 and headRowIndex=1, both lines are skipped and the
				// second one supplies the keys.
				if (rowIdx == this.headRowIndex) {
					hdrs = Arrays.asList(curLine.split(this.colDelimRX));
				}
				lineCtr++;
			}

			aLine = in.readLine();
			while (aLine != null) {
				lineCtr++;

				// String.split drops trailing empty strings, so "a,b,," gives two columns, not
				// four.
				String[] columns = aLine.split(this.colDelimRX);
				if (aLine.isEmpty()) {
					aLine = in.readLine();
					continue;
				}
				// Example: conCol=2 needs at least three columns. This exception is not caught
				// below, so it ends the whole transform after the finally block closes the reader.
				if (columns.length <= conCol) {
					throw new ELLATECException(
							"ERROR: In " + this.getName() + "(" + this.getDefName() + ") module: " + 
									"Invalid input file '"
									+ input.getName()
									+ "', not enough columns in line: "
									+ aLine);
				}
				// else : valid Line to add

				// Parse Constraint Definition
				Constraint<MetaData> curCon = null;

				String curConStr = columns[conCol];
				if (curConStr == null || curConStr.trim().isEmpty()) {
					curCon = new EmptyConstraint<MetaData>();
				} else {
					Debug.println("Constraint String to parse: " + curConStr,
							Debug.verboseLevel);

					curConStr = curConStr.replaceAll("^\"", ""); // Strip
																	// enclosing
																	// quotes and
																	// unescape ""
					curConStr = curConStr.replaceAll("\"$", "");
					// Example: the field "age > ""3""" becomes age > "3" after stripping the outer
					// quotes and collapsing doubled quotes.
					curConStr = curConStr.replaceAll("\"\"", "\"");

					try {
						// run antlr over the input
						ANTLRStringStream input = new ANTLRStringStream(
								curConStr);
						// tokenizes the input
						ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(
								input);
						// create token stream
						CommonTokenStream tokens = new CommonTokenStream(lexer);
						// parse the tokens
						ConstraintGrammarParser parser = new ConstraintGrammarParser(
								tokens);
						// call the start rule to get the return value
						curCon = (Constraint<MetaData>) parser.expr();
					} catch (RecognitionException ex) {
						// A row whose constraint fails to parse is logged and skipped, so it adds
						// no metadata, and processing moves on to the next line.
						ex.printStackTrace();
						System.err.println("ERROR in "
								+ this.getName() + "("
								+ this.getDefName() + ") module:  " + 
								"Could not parse metadata constraint: "
								+ ex.getMessage());
						aLine = in.readLine();
						continue;
					} catch (Exception e) {
						e.printStackTrace();
						System.err.println("ERROR in "
								+ this.getName() + "(" + this.getDefName()  + ") module:  " + 
								"Could not parse metadata constraint: "
								+ e.getMessage());
						aLine = in.readLine();
						continue;
					}
				}

				// Every row is checked against every sequence. Because setMetadata replaces the
				// sequence's metadata, later rows test metadata that earlier rows have already
				// extended.
				for (Sequence curSeq : outDS) {
					if (curCon.check(curSeq.getMetadata())) {
						// For matching sequences, add curMD
						MetaData addMD = new MetaData(hdrs, columns,
								ignoreMDCols);
						// The new row metadata is the base, the sequence's existing metadata is
						// merged into it, and the result becomes the sequence's metadata.
						addMD.merge(curSeq.getMetadata(), false);
						// Existing metadata should always take priority
						curSeq.setMetadata(addMD);
					}
				}

				// Prep for next iteration
				aLine = in.readLine();
			}

		} catch (FileNotFoundException e) {
			// A missing file is only logged, so the unmodified copy is still returned. A read
			// error partway through returns the copy with the rows read so far applied.
			System.err.println("ERROR in " + this.getName() + "("
					+ this.getDefName() + ") module getData():  "
					+ "Input file not found: " + e.getMessage());
		} catch (IOException e) {
			System.err.println("ERROR in " + this.getName() + "("
					+ this.getDefName() + ") module getData():  " + 
					"Problem in IO with reading input file: " + e.getMessage());
		} finally {
			// This runs on every exit from the try block, including the ELLATECException thrown
			// for short lines.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("ERROR in " + this.getName() + "("
						+ this.getDefName() + ") module getData():  " + 
						"Problem in IO with closing input file: "
						+ e.getMessage());
			}
		}

		return outDS;
	}

	/**
	 * Nothing to reset; the state this module uses is the configuration fields set by setConfig.
	 */
	@Override
	protected void resetState() {
	}

	@Override
	protected Boolean runAlg() throws ELLATECException {
		// When the inputs fail the check, it returns false and neither port is touched.
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + this.getName()
					+ "(" + this.getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		try {
			Dataset ds = (Dataset) inPort.getData();
			Dataset outData = transformData(ds);
			outPort.setData(outData);
		} catch (ELLATECException e) {
			Debug.println("WARNING " + this.getName() + "(" + this.getDefName()
					+ ") module threw a ELLATECException while "
					+ "attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}

		// Even after a successful transform, the result depends on checkOutputs accepting the data
		// placed on the output port.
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
