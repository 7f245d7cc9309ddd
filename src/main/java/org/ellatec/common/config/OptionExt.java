/*
 * Extends a command-line option with a default value, a value constraint and two flags. It folds
 * the default, the constraint and an optional marker into the description text that help output
 * and prompts show.
 */
package org.ellatec.common.config;

import org.apache.commons.cli.Option;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;

public class OptionExt extends Option {
	protected String defValue = null;
	protected Constraint<String> constraint = null;
    /**
     * Separate from the inherited required setting; when false the description gains an [Optional
     * Parameter] marker.
     */
    protected boolean isAlgRequired = false;
    protected boolean isPrimary = false;
    
	public OptionExt(String opt, String description)
            throws IllegalArgumentException {
		super(opt, description);
	}
	public OptionExt(String opt, boolean hasArg, String description)
            throws IllegalArgumentException {
		super(opt, hasArg, description);
	}
	public OptionExt(String opt, String longOpt, boolean hasArg, String description)
            throws IllegalArgumentException {
		super(opt, longOpt, hasArg, description);
	}
	/**
	 * Copies the base option's name, description, argument and type settings; the extended fields
	 * keep their initial null and false values.
	 */
	public OptionExt(Option opt) throws IllegalArgumentException {
		super(opt.getOpt (), opt.getDescription ());
		this.setArgName (opt.getArgName ());
		this.setArgs (opt.getArgs ());
		this.setLongOpt (opt.getLongOpt ());
		this.setOptionalArg (opt.hasOptionalArg ());
		this.setRequired (opt.isRequired ());
		this.setType (opt.getType ());
		this.setValueSeparator (opt.getValueSeparator ());
	}
	
	public boolean hasDefault() {
		if(defValue == null) {return false;}
		return true;
	}
	
	public String getDefValue() {return defValue;}
	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}
	
	public boolean hasConstraint() {
		if(constraint == null) {return false;}
		return true;
	}
	
	/**
	 * Returns an EmptyConstraint instead of null so callers can call check or toStr directly,
	 * while hasConstraint still reports false.
	 */
	public Constraint<String> getConstraint() {
		if(this.hasConstraint()) {return constraint;}
		else {return new EmptyConstraint<String>();}
	}
	public void setConstraint(Constraint<String> constraint) {
		this.constraint = constraint;
	}
	
	public boolean isAlgRequired() {
		return isAlgRequired;
	}
	public void setAlgRequired(boolean isRequired) {
		isAlgRequired = isRequired;
	}
	
	public boolean isPrimary() {
		return isPrimary;
	}
	public void setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}
	
	@Override
	public String getDescription() {
		return getFormatDescription("", "", "", "");
	}
	
    /**
     * Markers are appended in a fixed order: description "Iterations", default "10", no constraint
     * and not required gives "Iterations [ Default Value = 10 ] [Optional Parameter]". The four
     * marker strings wrap the default and constraint parts, for example with bold or italic
     * markup.
     */
    public String getFormatDescription(String boldStart, String boldEnd, String italicStart, String italicEnd) {
    	String curDescrip = super.getDescription();
    	if(hasDefault())	{curDescrip += " " + boldStart   + "[ " + "Default Value" + " = " + getDefValue () + " ]" + boldEnd;}
    	if(hasConstraint()) {curDescrip += " " + italicStart + "[ " + "Value Constraint" + " = " + getConstraint().toStr (false) + " ]" + italicEnd;}
    	if(!isAlgRequired())	{curDescrip += " [Optional Parameter]";}
    	return curDescrip;
    }
}
