/*
 * Parses the stored argument array against an extended option set and loads the results as
 * Configuration properties. The constructor and addOptions both parse the whole argument list
 * again with the current options. They then copy values only for the options just supplied, under
 * the short name and also under the long name when both exist. Values that fail an option's
 * constraint are dropped by CommandLineExt.
 */
package org.ellatec.common.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.BaseConfiguration;

public class CLIConfiguration extends BaseConfiguration {
	protected CommandLineExt cmdLine;
	protected OptionsExt opts;
	protected String clStr;	/* The Command Line String used to run the application using these options*/
	protected List<String> argList;
	
	/**
	 * Creates a new CLI Configuration for the given arguments.
	 * @param runOpts
	 * @param clStr (Command Line String)
	 * @param args
	 * @throws ParseException
	 */
	public CLIConfiguration (OptionsExt runOpts, String clStr, String[] args) throws ParseException {
        super();
        opts = runOpts;
        this.clStr = clStr;
        argList = Arrays.asList(args); 
		createCL();
		addProperties(runOpts);
	}
	
	public void addOptions (OptionsExt newOpts) throws ParseException {
		opts.addOptions(newOpts);
		// The earlier parse did not know the new options, so the merged set is parsed again before
		// their values are read.
		createCL();
		addProperties(newOpts);
	}
	
	public OptionsExt getOptions() {return opts;}
	public CommandLineExt getCmdLine() {return cmdLine;}
	
    protected void addProperties(OptionsExt newOpts) {
    	Set<String> doneKeys = new HashSet<String>();
    	for(Option curOpt : cmdLine.getCommandLine().getOptions()) {
    		String longkey = null;
			String key = curOpt.getOpt();
			if(key == null) {key = curOpt.getLongOpt();}
			else {longkey = curOpt.getLongOpt();}
			if(!newOpts.hasOption(key)) {continue;}
			// An option listed more than once is handled once, since getOptionValues already
			// returns all of its values.
			if(!doneKeys.add(key)) {continue;}
			
			String []vals = cmdLine.getOptionValues(key);
			if(vals != null) {
				for(String val : vals) {
					addProperty(key, val);
					if(longkey != null) {addProperty(longkey, val);}
				}
			}
			else if(cmdLine.getCommandLine().hasOption(key) && !cmdLine.getBasicOptions().getOption(key).hasArg()) {
				addProperty(key, true);
			}
    	}
    }

	protected void createCL() throws ParseException {
	    CommandLineParser parser = new PosixParserTolerant();
	    CommandLine oldCL = parser.parse(opts, argList.toArray(new String[0]), false);
	    CommandLineExt cl = new CommandLineExt (oldCL, opts, clStr);
	    cmdLine = cl;
	}
}
