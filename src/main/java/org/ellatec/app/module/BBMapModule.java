/*
 * Computes Betty's Brain causal maps per student from the database and writes them as delimited
 * text to a file. The static option set declares four settings, and setConfig reads them into
 * fields. resetState then builds the MapScorer by reflection from the configured class name, so
 * setConfig must come first. runAlg checks inputs, picks one of three database queries by the
 * algorithm setting, and writes one header plus one row per returned map. Failures are logged and
 * reported as a false result rather than thrown.
 */
package org.ellatec.app.module;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.commons.configuration.Configuration;
import org.ellatec.bettysbrain.util.map.MapScorer;
import org.ellatec.bettysbrain.util.map.MapScorerCorrectMinusRest;
import org.ellatec.bettysbrain.util.models.CausalMap;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * This Module calculates a Betty's Brain Map for each student and writes
 * the collection of Maps to a CSV file.
 */
public class BBMapModule extends DBModuleBB {
	
	/**
	 * Each key is both declared as an option in makeConfigOpts and looked up in setConfig, so one
	 * string keeps the two in step.
	 */
	public static final String PARAMAlgorithm    = "bbmap.algorithm";
	public static final String PARAMStrMapScorer = "bbmap.mapscorer";
	public static final String PARAMOutFileStr   = "bbmap.out.filename";
	public static final String PARAMColDelimiter = "bbmap.out.col_delim";
	//Defaults
	public static final String
		DEFScorerClass = MapScorerCorrectMinusRest.class.getName();
	//Algorithm commands
	private static final String ALGORITHM_BEST = "best";
	/**
	 * Accepted algorithm values; runAlg compares them with equalsIgnoreCase, while the option
	 * constraint uses EqualsConstraint.
	 */
	private static final String ALGORITHM_FINAL = "final";
	private static final String ALGORITHM_BEST_PER_DAY = "best_per_day";
	
	/**
	 * Filled by setConfig; mapScorer is rebuilt from mapScorerClass by initScorer on every
	 * resetState.
	 */
	protected String algorithm = null;
	protected MapScorer mapScorer = null;
	protected String mapScorerClass = null;
	protected String outFileStr = null;
	protected String colDelimiter = null;
	
	protected String paramStr    = null;
	
	
	// Standard methods
	public static OptionsExt makeConfigOpts() 
	{
		//Create the options object
		OptionsExt optsInput = new OptionsExt();
		
		//Algorithm
		OptionBuilderExt.withLongOpt(PARAMAlgorithm);
		// The static builder calls configure one option and create() turns them into it, so each
		// sequence from withLongOpt to create must stay together.
		OptionBuilderExt.withDescription(
				"Type of Betty's Brain maps to obtain for each student."
				+ " (TYPE='best' OR 'final' OR 'best_per_day')");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("TYPE");
		// Nesting two OrConstraints admits one of the three algorithm strings: best or final, or
		// else best_per_day.
		Constraint<String> conAlg = new OrConstraint<String>( //Ensure one of the allowed alg choices was provided
				new OrConstraint<String>(
						new EqualsConstraint(ALGORITHM_BEST),
						new EqualsConstraint(ALGORITHM_FINAL)
					),
				new EqualsConstraint(ALGORITHM_BEST_PER_DAY)
			);
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(ALGORITHM_BEST);
		OptionBuilderExt.withConstraint(conAlg);
		optsInput.addOption(OptionBuilderExt.create());
		
		//MapScorer
		OptionBuilderExt.withLongOpt(PARAMStrMapScorer);
		OptionBuilderExt.withDescription("Class name of MapScorer to use.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("CLASS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// The default is MapScorerCorrectMinusRest's fully qualified name, which Class.forName in
		// initScorer can load directly.
		OptionBuilderExt.withDefault(DEFScorerClass);
		optsInput.addOption(OptionBuilderExt.create());
		
		//Output file name
		OptionBuilderExt.withLongOpt(PARAMOutFileStr);
		OptionBuilderExt.withDescription("Output FILE for the map data."
			+ " (Edit the output_* variables in the code for output format customization.)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FILE");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// A relative name like this is resolved by FileWriter against the working directory.
		OptionBuilderExt.withDefault("BBMaps.csv");
		optsInput.addOption(OptionBuilderExt.create());
		
		//Column delimiter
		OptionBuilderExt.withLongOpt(PARAMColDelimiter);
		OptionBuilderExt.withDescription(
				"Delimiter between columns in output file (separating sequence ID and values).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DELIMITER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		// The delimiter is passed unchanged to CausalMap.header and CausalMap.toStr.
		OptionBuilderExt.withDefault(",");
		optsInput.addOption(OptionBuilderExt.create());
		
		return optsInput;
	}
	
	@Override
	public OptionsExt getConfigOpts() 
	{
		// Adds this module's options to those of the superclass, so the returned set covers both
		// levels.
		OptionsExt opts = super.getConfigOpts();
		opts.addOptions(makeConfigOpts());
		return opts; 
	}
	
	@Override
	public void setConfig(Configuration config)
	{
		// Call the superclass' version of this method.
		super.setConfig(config);
		
		// Store the configuration in this class.
		this.config = config;
		
		// grab the values from the configuration
		algorithm = config.getString(PARAMAlgorithm, null);
		// Only the scorer class has a fallback here; a missing algorithm, output file or delimiter
		// leaves the field null.
		mapScorerClass = config.getString(PARAMStrMapScorer, DEFScorerClass);
		outFileStr = config.getString(PARAMOutFileStr, null);
		colDelimiter = config.getString(PARAMColDelimiter, null);
	}
	
	protected void initScorer() throws ELLATECException
	{
		// config is assigned in setConfig, so calling this before setConfig fails at once.
		if (config == null)
			throw new ELLATECException("ERROR in BBMapModule.initScorer():  No configuration set.");
				
		
		// Instantiate a new class using the named scorer class.
		try
		{
			// Retrieve the class object.
			Class<?> scorerClass = Class.forName(mapScorerClass);
			// Ensure it's a subclass of MapScorer.
			Class<? extends MapScorer> scorerSubclass = 
				scorerClass.asSubclass(MapScorer.class);
			// Retrieve the constructor which takes no arguments.
			Constructor<? extends MapScorer> constructor = scorerSubclass.getConstructor();
			// Instantiate an object using the constructor.
			mapScorer = constructor.newInstance();
		}// try to instantiate entered class
		catch (ClassCastException cce)
		{
			// asSubclass throws ClassCastException when the loaded class does not extend
			// MapScorer, for example java.lang.String.
			throw new ELLATECException("BBMapModule - '" 
					+ mapScorerClass + "' is not a subclass of MapScorer.");
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new ELLATECException("BBMapModule - '" 
					+ mapScorerClass + "' is not a valid class.");
		}
		catch (SecurityException se)
		{
			throw new ELLATECException("BBMapModule - SecurityException: " + se.getMessage());
		}
		catch ( NoSuchMethodException nsme )
		{
			// getConstructor finds only a public constructor with no parameters, so a scorer that
			// needs arguments ends here.
			throw new ELLATECException("BBMapModule - There is not an accessible " 
					+ mapScorerClass + " constructor: " + nsme.getMessage());
		}
		catch (IllegalArgumentException iae)
		{
			throw new ELLATECException("BBMapModule - Illegal argument in " 
					+ mapScorerClass + " constructor: " + iae.getMessage());
		}
		catch (InstantiationException ie)
		{
			throw new ELLATECException("BBMapModule - Cannot instantiate an " 
					+ mapScorerClass + " object. (Possibly an abstract class?)");
		}
		catch (IllegalAccessException iae)
		{
			throw new ELLATECException("BBMapModule - IllegalAccessException: The " 
					+ mapScorerClass + " constructor is inaccessible.");
		}
		catch (InvocationTargetException ite)
		{
			// The constructor's own exception is wrapped, so its cause is what gets reported.
			throw new ELLATECException("BBMapModule - The " 
					+ mapScorerClass +  " constructor threw an Exception:\n"
					+ ite.getCause().toString());
		}
		
	}// end of initScorer()
	
	protected void resetState()
	{
		super.resetState();
		
		// Re-run initialization of the MapScorer.
		try
		{
			// A failure is logged and mapScorer is cleared, so runAlg() cancels instead of using
			// a missing or outdated scorer.
			initScorer();
		}
		catch (ELLATECException e)
		{
			mapScorer = null;
			Debug.println("ERROR in BBMapModule.initScorer() while resetting state", Debug.normalLevel);
			e.printStackTrace();
		}
	}
	
	protected Boolean runAlg() throws ELLATECException
	{
		// A false result from the superclass check cancels the run without touching the database
		// or the output file.
		if (!checkInputs())
		{
			Debug.println("WARNING Cancelling execution of " + getName()
							+ "(" + getDefName() +") module.", Debug.quietLevel);
			return false;// Cancelled module execution (due to incompatible inputs).
		}
		try
		{
			Debug.println("Calculating Betty's Brain maps for each student.", Debug.normalLevel);
			//Execute the algorithm
			Collection<CausalMap> maps = null;
			
			// mapScorer is null when initScorer failed during resetState; throwing here routes to
			// the ELLATECException handler, which returns false.
			if (mapScorer == null)
				throw new ELLATECException("BBMapModule - No MapScorer is available.");
			Debug.println("Using MapScorer class: " + mapScorer.getClass().getSimpleName(), Debug.normalLevel );
			
			// At most one branch runs; a value matching none leaves maps null, which leads to the
			// warning at the end instead of a file.
			if (algorithm.equalsIgnoreCase(ALGORITHM_BEST))
			{
				Debug.println("Finding the best map for each student.",Debug.quietLevel );
				// Only the values of the query result are written; its keys do not reach the
				// output.
				maps = db.bestMaps(this.mapScorer).values();
			}
			else if (algorithm.equalsIgnoreCase(ALGORITHM_FINAL))
			{
				Debug.println("Finding the final map for each student.",Debug.quietLevel );
				maps = db.finalMaps(this.mapScorer).values();
			}
			else if (algorithm.equalsIgnoreCase(ALGORITHM_BEST_PER_DAY))
			{
				Debug.println("Finding the best map per day for each student.",Debug.quietLevel );
				maps = db.bestMapsPerDay(this.mapScorer).values();
			}
			
			// Now if output list is non-empty...
			if ((maps != null) && (!maps.isEmpty()) )
			{
				//Write maps to output file.
				BufferedWriter writer = new BufferedWriter(new FileWriter(outFileStr));
				// The finally block closes the writer even if an append fails; the IOException
				// then reaches the handler below.
				try
				{
					//Write header and get all data.
					boolean first = true;
					for (CausalMap map : maps) 
					{
						// The header comes from the first map alone, so every row is written under
						// that map's columns.
						if (first)
						{
							first = false;
							writer.append(map.header(colDelimiter));
						}
						// The separator is written before each row rather than after, so two maps
						// give header, separator, row one, separator, row two, with no trailing
						// newline.
						writer.append( System.getProperty("line.separator") );
						writer.append( map.toStr(colDelimiter) );
					}//end for(all data) loop
				}//end try
				finally
				{
					writer.close();
				}
				Debug.println("BBMap collection saved to " + outFileStr, Debug.quietLevel);
			}
			else
			{
				Debug.println("WARNING: BBMap collection was null or empty and was not saved.", Debug.quietLevel);
			}
		
		}// try (Module-specific code)
		catch (IOException e)
		{
			// All three handlers log, print the stack trace and return false, so none of these
			// exceptions leaves runAlg.
			Debug.println("WARNING BBMapModule module threw an IOException while attempting to analyze data", Debug.quietLevel );
			e.printStackTrace();
			return false;
		}
		catch (ELLATECException e)
		{
			Debug.println("WARNING BBMapModule module threw a ELLATECException while attempting to analyze data", Debug.quietLevel );
			e.printStackTrace();
			return false;
		}
		catch (SQLException e) 
		{
			Debug.println("WARNING BBMapModule module threw a SQLException while attempting to analyze data", Debug.quietLevel );
			e.printStackTrace();
			return false;
		}		
		
		// Runs only after a successful write or the empty-result warning; false here marks failure
		// even though the file may already exist.
		if (!checkOutputs()) return false;
		return true;//Normal end
	}// end runAlg()
	
	/**
	 * No default input or output port is defined for this module; both getters return null.
	 */
	public ModuleInputPort getDefInPort() { return null; } 
	public ModuleOutputPort getDefOutPort() { return null; }
		

}// end BBMapModule class
