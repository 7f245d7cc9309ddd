package org.ellatec.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Wraps a parsed CommandLine with the extended options, so values can be checked against
 * constraints, fall back to defaults, or be asked for on the console.
 */
public class CommandLineExt {
	private OptionsExt opts;
	private CommandLine cl;
	private String clStr;
	private static final BufferedReader KEYBOARD = new BufferedReader(new InputStreamReader(System.in));
	
	public CommandLineExt(CommandLine commandLine, OptionsExt ext, String clName) {
		cl = commandLine;
		opts = ext;
		clStr = clName;
	}
	
	public CommandLine getCommandLine() {return cl;}
	public OptionsExt getExtOptions() {return opts;}
	public Options getBasicOptions() {return opts;}
	public boolean hasOption(char opt) {return cl.hasOption(opt);}
	public boolean hasOption(String opt) {return cl.hasOption(opt);}
	
	/**
	 * Gets the value for the given option that is of type float.  This value is checked against 
	 * any given constraints.
	 * @note This method will never return an invalid value.
	 * @param optStr
	 * @param canAsk - determines if can ask if not given the value on command line.
	 * @param ignoreCurrent - don't check the current value 
	 * @return null || The float value of the option.
	 * @throws NumberFormatException
	 * @throws IOException 
	 */
	public Float getOptionFloat (String optStr, boolean canAsk, boolean ignoreCurrent) throws NumberFormatException, IOException {
		// Order is command-line value, then default, then console prompt. ignoreCurrent skips the
		// first two; with canAsk also false the result is null.
		if(cl.hasOption(optStr) && !ignoreCurrent) {
			try{
				String valStr = cl.getOptionValue(optStr);
				// A value that fails its constraint is not an error and falls through to the
				// default.
				if(!opts.hasConstraint(optStr) || opts.getConstraint(optStr).check(valStr)) {
					return Float.valueOf(valStr);
				}
			}
			catch(NumberFormatException e) {
				System.err.println("Error: Invalid argument.");
				HelpFormatter help = new HelpFormatter();
	            help.printHelp(clStr, opts);
	            throw e;
			}
		}
		if(opts.hasDefault(optStr) && !ignoreCurrent) {
			try {
				String valStr = opts.getDefault(optStr);
				if(!opts.hasConstraint(optStr) || opts.getConstraint(optStr).check(valStr)) {
					return Float.valueOf(valStr);
				}
			}
			catch(NumberFormatException e) {
				System.err.println("Error: Invalid default for " + optStr + " IN CODE.");
				throw e;
			}
		}
		if(canAsk) {
			boolean correct = true;
			BufferedReader keyboard = KEYBOARD;
			String prompt = optStr + ": ";
			// A long name "rate" and a plain description "Step size" give the prompt "rate - Step
			// size: ".
			if(opts.getOption(optStr) != null) {	// prompt will just be "optStr: " if we don't have the Option.
				prompt = opts.getOption(optStr).hasLongOpt() ? opts.getOption(optStr).getLongOpt() : opts.getOption(optStr).getOpt();
				if(!prompt.isEmpty() && !opts.getOption(optStr).getDescription().isEmpty()) {
					prompt += " - ";
				}
				prompt += opts.getOption(optStr).getDescription() + ": ";
			}
			
			do{
				correct = true;
				System.out.print(prompt);
				try {
					String valStr = keyboard.readLine();
					if(valStr == null) {return null;}
					// An empty line takes the default, which is still checked against the
					// constraint.
					if(valStr.isEmpty() && opts.hasDefault(optStr)) {valStr = opts.getDefault(optStr);}
					if(!opts.hasConstraint(optStr) || opts.getConstraint(optStr).check(valStr)) {					
						return Float.valueOf(valStr);
					}
					// The loop repeats until a value both passes the constraint and parses, so
					// once asking starts this returns null only at the end of input.
					correct = false;
				}
				catch(NumberFormatException e) {correct = false;}
			} while(!correct);
		}
		return null;
	}
	
	/**
	 * Gets the value for the given option that is of type integer.  This value is checked against 
	 * any given constraints.
	 * @note This method will never return an invalid value.
	 * @param optStr
	 * @param canAsk - determines if can ask if not given the value on command line.
	 * @param ignoreCurrent - don't check the current value 
	 * @return null || The integer value of the option.
	 * @throws NumberFormatException
	 * @throws IOException 
	 */
	public Integer getOptionInteger (String optStr, boolean canAsk, boolean ignoreCurrent) throws NumberFormatException, IOException {
		if(cl.hasOption(optStr) && !ignoreCurrent) {
			try{
				String valStr = cl.getOptionValue(optStr);
				if(!opts.hasConstraint(optStr) || opts.getConstraint(optStr).check(valStr)) {
					return Integer.valueOf(valStr);
				}
			}
			catch(NumberFormatException e) {
				System.err.println("Error: Invalid argument.");
				HelpFormatter help = new HelpFormatter();
	            help.printHelp(clStr, opts);
	            throw e;
			}
		}
		if(opts.hasDefault(optStr) && !ignoreCurrent) {
			try{
				String valStr = opts.getDefault(optStr);
				if(!opts.hasConstraint(optStr) || opts.getConstraint(optStr).check(valStr)) {
					return Integer.valueOf(valStr);
				}
			}
			catch(NumberFormatException e) {
				System.err.println("Error: Invalid default for " + optStr + " IN CODE.");
				throw e;
			}
		}
		if(canAsk) {
			boolean correct = true;
			BufferedReader keyboard = KEYBOARD;
			String prompt = optStr + ": ";
			if(opts.getOption(optStr) != null) {	// prompt will just be "optStr: " if we don't have the Option.
				prompt = opts.getOption(optStr).hasLongOpt() ? opts.getOption(optStr).getLongOpt() : opts.getOption(optStr).getOpt();
				if(!prompt.isEmpty() && !opts.getOption(optStr).getDescription().isEmpty()) {
					prompt += " - ";
				}
				prompt += opts.getOption(optStr).getDescription() + ": ";
			}

			do{
				correct = true;
				System.out.print(prompt);
				try {
					String valStr = keyboard.readLine();
					if(valStr == null) {return null;}
					if(valStr.isEmpty() && opts.hasDefault(optStr)) {valStr = opts.getDefault(optStr);}
					// Same as the float loop: asks again until the value passes the constraint and
					// parses.
					if(opts.hasConstraint(optStr)) {
						if(opts.getConstraint(optStr).check(valStr)) {
							return Integer.valueOf(valStr);
						}
						else {correct = false;}
					}
					else {return Integer.valueOf(valStr);}
				}
				catch(NumberFormatException e) {correct = false;}
			} while(!correct);
		}
		return null;
	}
	
	/**
	 * Same order as the numeric getters, but with no parsing. Only a failed constraint causes a
	 * fall-through or another prompt.
	 */
	public String getOptionString(String optStr, boolean canAsk, boolean ignoreCurrent) throws IOException {
		if(cl.hasOption(optStr) && !ignoreCurrent) {
			String valStr = cl.getOptionValue(optStr);
			if(!opts.hasConstraint(optStr) || opts.getConstraint(optStr).check(valStr)) {
				return valStr;
			}
		}
		if(opts.hasDefault(optStr) && !ignoreCurrent) {
			String valStr = opts.getDefault(optStr);
			if(!opts.hasConstraint(optStr) || opts.getConstraint(optStr).check(valStr)) {
				return valStr;
			}
		}
		if(canAsk) {
			boolean correct = true;
			BufferedReader keyboard = KEYBOARD;
			String prompt = optStr + ": ";
			if(opts.getOption(optStr) != null) {	// prompt will just be "optStr: " if we don't have the Option.
				prompt = opts.getOption(optStr).hasLongOpt() ? opts.getOption(optStr).getLongOpt() : opts.getOption(optStr).getOpt();
				if(!prompt.isEmpty() && !opts.getOption(optStr).getDescription().isEmpty()) {
					prompt += " - ";
				}
				prompt += opts.getOption(optStr).getDescription() + ": ";
			}
			
			do{
				correct = true;
				System.out.print(prompt);
		
				String valStr = keyboard.readLine();
				if(valStr == null) {return null;}
				if(valStr.isEmpty() && opts.hasDefault(optStr)) {valStr = opts.getDefault(optStr);}
				if(!opts.hasConstraint(optStr)) {return valStr;}
				if(opts.getConstraint(optStr).check(valStr)) {return valStr;}
				else {correct = false;}
			}while(!correct);
		}
		return null;
	}
	
	/**
	 * Values failing the constraint are dropped. If all fail, the result is an empty array. Null
	 * means the option was absent or had no values.
	 */
	public String[] getOptionValues (String opt) {
		String []origValues = cl.getOptionValues (opt);
		if(origValues == null) {return null;}
		if(opts.hasConstraint(opt)) {
			ArrayList<String> rtnValues = new ArrayList<String>();
			for(String val : origValues) {
				if(opts.getConstraint(opt).check(val)) {rtnValues.add(val);}
			}
			return rtnValues.toArray(new String[0]);
		}
		return origValues;
	}
}
