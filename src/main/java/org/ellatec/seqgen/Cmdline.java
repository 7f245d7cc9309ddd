/*
 * Command-line entry point that reads grammar-file settings, loads every grammar from the input
 * file and writes generated sequences for each grammar to its own CSV file. The option table is
 * built once into the static runOpts, which main parses with a POSIX parser and wraps in
 * CommandLineExt, so each value can be fetched by its long name. Grammar.loadGrammar turns the
 * file into a list of Grammar objects, and each grammar's generateSeq writes numOfSeq sequences
 * through a writer that it closes itself. File, IO, parsing and ELLATEC errors print a message and
 * end the program with exit status -1.
 */
package org.ellatec.seqgen;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.ellatec.common.config.CommandLineExt;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * The command line interface
 */
public class Cmdline {
	
	/* Options that main() can use */
	/** Apache Commons CLI way of describing options */
	public static OptionsExt runOpts = makeRunOpts();
	/** The string used to describe the command line */
	public static String clStr = "Cmdline";
	/** The delimiter used in the input and output files. Currently only one type of file delimiter is used in input and output files	**/
	public static String colDelim = ",";
	/** The collection of multiplicity delimiters; currently input from user is not requested for this	**/
	public static String multiplicityDelim = "+*{}";
	/** The delimiter used to separate symbols; currently input from user is not requested for this	**/
	public static String symbolDelim = " ";
	/** The number of sequences to be generated	**/
	public static int numOfSeq = 20;
	/** This determines whether the discovered individual grammars should be printed to the standard output	**/
	public static boolean printGrammars = false;

	/**
	 * Holds command-line options.
	 * 
	 * @return The command-line options.
	 */
	public static OptionsExt makeRunOpts()
	{
	
		// Each group of builder calls below, ending in create, describes one option; the long
		// names given here are the keys main later reads.
		OptionsExt ext = new OptionsExt();
	
		ext.addOption("h", "help", false, "Show help.");
		ext.addOption("a", "ask", false, "Ask user for parameter values.");
		ext.addOption("?", false, "Show help.");
	
		// Input and output are the primary options, with short forms i and o; their defaults name
		// the grammar file and the prefix for output files.
		OptionBuilderExt.withArgName("i");
		OptionBuilderExt.withLongOpt("input");
		OptionBuilderExt.withDescription("Input FILE containing grammar");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("Grammars.csv");
		ext.addOption(OptionBuilderExt.create("i"));
		
		OptionBuilderExt.withArgName("o");
		OptionBuilderExt.withLongOpt("output");
		OptionBuilderExt.withDescription("Output FILE containing multiple sequences for each grammar in Input file.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("Presentation");
		ext.addOption(OptionBuilderExt.create("o"));
		
		// The four column options give 0-based positions in each grammar line, defaulting to 0
		// through 3 for ID, left side, probability and right side. loadGrammar rejects any line
		// with too few columns for the largest of them.
		OptionBuilderExt.withLongOpt("idcol");
		OptionBuilderExt.withDescription("Column (0-based) containing production rule ID");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("0");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt("LHScol");
		OptionBuilderExt.withDescription("Column (0-based) containing production start symbol (Left Hand Side) of production rules");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt("probcol");
		OptionBuilderExt.withDescription("Column (0-based) containing relative probability of production rules");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("2");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt("RHScol");
		OptionBuilderExt.withDescription("Column (0-based) containing product (Right Hand Side) of production rules");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("COL");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("3");
		ext.addOption(OptionBuilderExt.create());
		
		// loadGrammar skips these header rows once at the start of the file, not once per grammar.
		OptionBuilderExt.withLongOpt("headrows");
		OptionBuilderExt.withDescription("Number of header rows to ignore (in sequences formatted files)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("ROWS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("1");
		ext.addOption(OptionBuilderExt.create());
		
		return ext;
	}
	
	/**
	 * the main method in the command-line interface
	 **/

	public static void main(String[] args)
	{
		try {
			/* Parse the command line */
			CommandLineParser parser = new PosixParser();
			// A malformed command line raises ParseException, which is reported below with exit
			// status -1.
			CommandLine oldCL = parser.parse(runOpts, args);
			CommandLineExt cl = new CommandLineExt(oldCL, runOpts, clStr);
	
			/* Print an "invitation" to let the user know we're here */
			Debug.println("****************************************", Debug.quietLevel);
			Debug.println("* Welcome to ELLATEC Sequence Generation *", Debug.quietLevel);
			Debug.println("****************************************", Debug.quietLevel);
	
			/* Print help message if needed */
			if (cl.hasOption('h') || cl.hasOption('?')) {
				HelpFormatter help = new HelpFormatter();
				help.printHelp(clStr, runOpts);
				System.exit(0);
			}
	
			/* Prompt user for options if needed */
			boolean forceInput = false;
			// forceInput is passed to every option lookup below, so -a makes the values be asked
			// for from the console.
			if (cl.hasOption('a')) {
				forceInput = true;
				Debug.println("Warning: Forcing input of parameters from console.", Debug.quietLevel);
			}
			
			String inFileStr = cl.getOptionString("input", true, forceInput);
			Debug.println("Loading Grammars", Debug.normalLevel);
			int idCol = cl.getOptionInteger("idcol", true, forceInput);
			int LHSCol = cl.getOptionInteger("LHScol", true, forceInput);
			int probCol = cl.getOptionInteger("probcol", true, forceInput);
			int RHSCol = cl.getOptionInteger("RHScol", true, forceInput);
			int headRows = cl.getOptionInteger("headrows", true, forceInput);
			String outFileStr = cl.getOptionString("output", true, forceInput);
			
			ArrayList<Grammar> grammarList = Grammar.loadGrammar(inFileStr, idCol, LHSCol, probCol, RHSCol, headRows, colDelim, multiplicityDelim, symbolDelim);
			Debug.println("Grammars Successfully Loaded", Debug.normalLevel);
			// Grammars are listed only if the static printGrammars flag has been set to true
			// before main runs.
			if(printGrammars == true)
			{
				for(int i = 0; i < grammarList.size(); i++)
				{
					Debug.println("\n" + grammarList.get(i).toString(), Debug.quietLevel);
				}
		
			}
			

			Debug.println("Generating Sequences", Debug.normalLevel);
			// Output files are numbered from 0 as prefix + i + .csv, while generateSeq receives i
			// + 1; for example, prefix Presentation and two grammars give Presentation0.csv and
			// Presentation1.csv.
			for(int i = 0; i < grammarList.size(); i++){
				PrintWriter writer  = new PrintWriter(new FileWriter(outFileStr + i + ".csv"));	
				// generateSeq closes the writer after writing numOfSeq lines, so it is not closed
				// here.
				grammarList.get(i).generateSeq(i + 1, numOfSeq, writer, colDelim);
			}
			
			Debug.println("*  ELLATEC Sequence Generation Complete  *", Debug.quietLevel);		
		}
	
		catch (FileNotFoundException e)
		{
			System.err.println("ERROR:  File not found: " + e.getMessage());
			System.exit(-1);
		}
		catch (IOException e)
		{
			System.err.println("ERROR:  Problem in IO: " + e.getMessage());
			System.exit(-1);
		}
		catch (ParseException e)
		{
			System.err.println("ERROR:  Parsing command line arguments: " + e.getMessage());
			System.exit(-1);
		}
		catch (ELLATECException e)
		{
			System.err.println("ERROR:  General ELLATEC error: " + e.getMessage());
			System.exit(-1);
		}
	}
}
