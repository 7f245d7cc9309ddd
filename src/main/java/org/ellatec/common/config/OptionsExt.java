/*
 * Adds lookups of the extended settings by option name on top of the standard option set. Each
 * lookup goes through getOptionExt, and an unknown name yields null or false rather than an
 * exception.
 */
package org.ellatec.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.ellatec.util.constraint.Constraint;

public class OptionsExt extends Options {
	private static final long serialVersionUID = 1L;

	public OptionsExt () {
		super();
	}
	
	/**
	 * An option already in the set under the same key is replaced, because the base class stores
	 * options by name.
	 */
	public void addOptions (Options opts) {
		for (Option curOpt : opts.getOptions()) {
			addOption (curOpt);
		}
	}
	
	public List<OptionExt> getAllOptionExt() {
		List<OptionExt> optsExt = new ArrayList<OptionExt>();
		Collection<Option> opts = getOptions();
        for(Option curOpt : opts) {
        	String key = curOpt.getOpt();
			if(key == null) {key = curOpt.getLongOpt();}
			
			// Plain options arrive here as new wrappers without a default or constraint.
			OptionExt curOptExt = getOptionExt(key);
        	if(curOptExt != null) { optsExt.add(curOptExt); }
        }
        return optsExt;
	}
	
	/**
	 * A plain Option yields a fresh OptionExt on each call, so it never has a default or
	 * constraint, and any setting made on the result is not kept in the set.
	 */
	public OptionExt getOptionExt (String optName) {
		Option opt = super.getOption (optName);
		if(opt == null) {return null;}
		
		if(OptionExt.class.isInstance(opt)) {return (OptionExt)opt;}
		else {
			return new OptionExt(opt);
		}
	}
	
	public String getDefault (String optName) {
		OptionExt opt = getOptionExt (optName);
		if(opt == null) {return null;}
		else {return opt.getDefValue();}
	}
	public boolean hasDefault (String optName) {
		OptionExt opt = getOptionExt (optName);
		if(opt == null) {return false;}
		else {return opt.hasDefault();}
	}
	
	/**
	 * Returns null for an unknown name, but an EmptyConstraint for a known option without one.
	 */
	public Constraint<String> getConstraint (String optName) {
		OptionExt opt = getOptionExt (optName);
		if(opt == null) {return null;}
		else {return opt.getConstraint();}
	}
	public boolean hasConstraint (String optName) {
		OptionExt opt = getOptionExt (optName);
		if(opt == null) {return false;}
		else {return opt.hasConstraint();}
	}
	
	public boolean isAlgRequired (String optName) {
		OptionExt opt = getOptionExt (optName);
		if(opt == null) {return false;}
		else {return opt.isAlgRequired();}
	}
	
	public boolean isPrimary (String optName) {
		OptionExt opt = getOptionExt (optName);
		if(opt == null) {return false;}
		else {return opt.isPrimary();}
	}
}
