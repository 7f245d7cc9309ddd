/*
 * Builds a Configuration holding only the default values of extended options, so defaults can be
 * read without parsing a command line.
 */
package org.ellatec.common.config;

import org.apache.commons.configuration.BaseConfiguration;

public class OptionDefaultsConfiguration extends BaseConfiguration {
	protected OptionsExt opts;
	
	/**
	 * Creates a configuration holding the default values of the given options.
	 * @param runOpts
	 */
	public OptionDefaultsConfiguration (OptionsExt runOpts) {
        super();
        opts = runOpts;
		addProperties(runOpts);
	}
	
	/**
	 * Starts with an empty option set; properties appear only through addOptions.
	 */
	public OptionDefaultsConfiguration () {
        super();
        opts = new OptionsExt();
	}
	
	public void addOptions (OptionsExt newOpts) {
		opts.addOptions(newOpts);
		addProperties(newOpts);
	}
	
	public OptionsExt getOptions() {return opts;}
	
    /**
     * Options with no default are skipped; one with default "10" under -n/--num adds n=10 and
     * num=10.
     */
    protected void addProperties(OptionsExt newOpts) {
    	for(OptionExt curOpt : newOpts.getAllOptionExt()) {
    		if(curOpt.hasDefault()) {
	    		String longkey = null;
				String key = curOpt.getOpt();
				if(key == null) {key = curOpt.getLongOpt();}
				else {longkey = curOpt.getLongOpt();}
				
				String val = curOpt.getDefValue();
				addProperty(key, val);
				if(longkey != null) {addProperty(longkey, val);}
    		}
    	}
    }
}
