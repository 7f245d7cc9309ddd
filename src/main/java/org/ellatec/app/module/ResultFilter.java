/*
 * Filters a result set of sequential patterns by two parsed constraints: one on each result's
 * metadata and one on its pattern length. setConfig reads three configuration keys and turns the
 * two constraint strings into mdFilter and lenFilter through the ANTLR lexer and parser. It falls
 * back to an EmptyConstraint when a string is missing, blank or fails to parse, and builds
 * paramStr to describe what was applied. filter needs a prior setConfig, directly or through its
 * two-argument overload, and copies the results that pass into an empty copy of the input. runAlg
 * connects this to the module's single input and output port.
 */
package org.ellatec.app.module;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.parsing.ConstraintGrammarLexer;
import org.ellatec.util.constraint.parsing.ConstraintGrammarParser;

/**
 * A module with one SeqPatResults input port and one SeqPatResults output port; all filtering
 * settings come from the Configuration passed to setConfig.
 */
public class ResultFilter extends AbstractDataModule{
	
	// Option Setup
	
	public static OptionsExt runOpts = makeRunOpts();
	
	/**
	 * Called both for the static runOpts field and from getConfigOpts, so each call returns a new
	 * OptionsExt. It can run during static initialization because the PARAM and DEF strings it
	 * reads are compile-time constants.
	 */
	public static OptionsExt makeRunOpts() {
		OptionsExt ret = new OptionsExt();
		
		String l;
		
		l = PARAMStrResultMDCon;
		// The builder is driven through static calls, so each option's settings are made in
		// sequence and then collected by create() before the next option starts.
		OptionBuilderExt.withLongOpt(l);
		OptionBuilderExt.withDescription("Constraint on result metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("CON<MD>");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// The default is a constraint string, and setConfig parses it like any user-supplied
		// value.
		OptionBuilderExt.withDefault(DEFResultMDConStr);
		ret.addOption(OptionBuilderExt.create());
		
		l = PARAMStrLenCon;
		OptionBuilderExt.withLongOpt(l);
		OptionBuilderExt.withDescription("Constraint on sequential pattern length.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("CON<INT>");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault(DEFLenConStr);
		ret.addOption(OptionBuilderExt.create());
		
		// This option has no default; setConfig treats an absent or blank value as null, which
		// keeps the input result set's name.
		l = PARAMStrRSName;
		OptionBuilderExt.withLongOpt(l);
		OptionBuilderExt.withDescription("Result set name for output (filtered) result set (defaults to same as input result set if none provided).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		ret.addOption(OptionBuilderExt.create());
		
		return ret;
	}

	// defaults, member variables, and Ctor:
	
	// filtering parameters
	public static final String PARAMStrResultMDCon    = "filter.result.mdconstraint";
	public static final String PARAMStrLenCon         = "filter.result.length.constraint";
	public static final String PARAMStrRSName         = "filter.result.out.name";  // optional
	protected ModuleInputPort  inPort;
	protected ModuleOutputPort outPort;
	
	protected String paramStr = null;
	/**
	 * Default constraint expressions, parsed by the same grammar as configured values.
	 */
	public static final String DEFResultMDConStr = "Metadata: TRUE";
	public static final String DEFLenConStr = "Integer: TRUE";
	/**
	 * Joins the parts of paramStr and also separates the input description from paramStr in
	 * filter's output description.
	 */
	public static final String DEFStrParamSep = "; ";


	/**
	 * Both filters stay null until setConfig runs; setConfig assigns each of them on every branch.
	 */
	protected Constraint<MetaData> mdFilter = null;
	protected Constraint<Integer> lenFilter = null;
	protected String rsName = null;

	/**
	 * The ports are added to the superclass's inPorts and outPorts lists, which is how the
	 * framework sees them.
	 */
	public ResultFilter() {
		super();
		inPort = new ModuleInputPort(this, "In", SeqPatResults.class);
		inPorts.add(inPort);
		outPort = new ModuleOutputPort(this, "Out", SeqPatResults.class);
		outPorts.add(outPort);
	}
	
	// methods
	
	@Override
	public OptionsExt getConfigOpts() {
		// Builds a new option set on each call instead of returning the shared static runOpts.
		return makeRunOpts();
	}
    
	@Override
	public void setConfig(Configuration config) {
    	// Needs to be run everytime, fully changes local variables, meaning all fields are dirty.
    	//    NO IDEA if configuration is actually different or not.
    	this.config = config;
    	// paramStr is reset here, so repeated setConfig calls replace the description instead of
    	// appending to it.
    	this.paramStr = "Result Set Filtering Parameters: ";
    	
		// get and set indescriminate parameters
		
		rsName = config.getString(PARAMStrRSName, null);
		// A whitespace-only name such as "  " becomes null, so filter keeps the input's short
		// name.
		if( ((rsName != null) && rsName.trim().isEmpty() ) )  {
			rsName = null;
		}
		
		// parse and set metadata expression constraint
    	
		String mdFilterStr = config.getString(PARAMStrResultMDCon,null);
		// A missing or blank metadata constraint skips parsing and uses the no-filtering branch
		// below.
		if( ((mdFilterStr != null) && !mdFilterStr.trim().isEmpty() ) )  { 
			Debug.println("Constraint String to parse: " + mdFilterStr, Debug.verboseLevel);
			try {
				// setup metadata expression constraint
				ANTLRStringStream inputStr = new ANTLRStringStream(mdFilterStr);
				ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(inputStr);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				ConstraintGrammarParser parser = new ConstraintGrammarParser(tokens);
				// expr() parses the whole string and returns the Constraint object that filter
				// checks against each result's MetaData.
				mdFilter = parser.expr();
				paramStr += "Result metadata filter constraint = "+mdFilterStr+DEFStrParamSep;
			} catch (RecognitionException re) {
				re.printStackTrace();
				System.err.println("ERROR in " + getName() + "(" + getDefName()
									+ ") module:  Could not parse metadata constraint from configuration parameters: "
									+ re.getMessage());
				mdFilter = new EmptyConstraint<MetaData>();
				paramStr += "Result metadata filter constraint = TRUE (NO FILTERING)" + DEFStrParamSep;
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("ERROR in " + getName() + "(" + getDefName()
						+ ") module:  Could not parse metadata constraint from configuration parameters: "
						+ e.getMessage());
				mdFilter = new EmptyConstraint<MetaData>();
				paramStr += "Result metadata filter constraint = TRUE (NO FILTERING)" + DEFStrParamSep;
			}
		} else {
			// no expression provided, use "true" by default
			mdFilter = new EmptyConstraint<MetaData>();
			paramStr += "Result metadata filter constraint = TRUE (NO FILTERING)" + DEFStrParamSep;
		}
		
		// parse and set result length expression constraint
    	
		String lenFilterStr = config.getString(PARAMStrLenCon,null);
		// Same handling as the metadata constraint: a missing or blank string means no length
		// filtering.
		if( ((lenFilterStr != null) && !lenFilterStr.trim().isEmpty() ) )  { 
			Debug.println("Constraint String to parse: " + lenFilterStr, Debug.verboseLevel);
			try {
				// setup length expression constraint
				ANTLRStringStream inputStr = new ANTLRStringStream(lenFilterStr);
				ConstraintGrammarLexer lexer = new ConstraintGrammarLexer(inputStr);
				CommonTokenStream tokens = new CommonTokenStream(lexer);
				ConstraintGrammarParser parser = new ConstraintGrammarParser(tokens);
				// This constraint is later checked against curPat.length(), so it works on
				// integers.
				lenFilter = parser.expr();
				paramStr += "Result pattern length filter constraint = "+lenFilterStr+DEFStrParamSep;
			} catch (RecognitionException re) {
				re.printStackTrace();
				System.err.println("ERROR in " + getName() + "(" + getDefName()
									+ ") module:  Could not parse pattern length constraint from configuration parameters: "
									+ re.getMessage());
				lenFilter = new EmptyConstraint<Integer>();
				paramStr += "Result pattern length filter constraint = TRUE (NO FILTERING)" + DEFStrParamSep;
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("ERROR in " + getName() + "(" + getDefName()
						+ ") module:  Could not parse pattern length constraint from configuration parameters: "
						+ e.getMessage());
				lenFilter = new EmptyConstraint<Integer>();
				paramStr += "Result pattern length filter constraint = TRUE (NO FILTERING)" + DEFStrParamSep;
			}
		} else {
			// no expression provided, use "true" by default
			lenFilter = new EmptyConstraint<Integer>();
			paramStr += "Result pattern length filter constraint = TRUE (NO FILTERING)" + DEFStrParamSep;
		}
    }
    
	// applies the given configuration (if any) before filtering
    public SeqPatResults filter(Configuration config, SeqPatResults rs) throws ELLATECException {
    	// A null config keeps the configuration already set, so filter(null, rs) behaves like
    	// filter(rs).
    	if(config != null) { setConfig(config); }
    	return this.filter(rs);
    }
    
    
    public SeqPatResults filter(SeqPatResults rs) throws ELLATECException {
    	
    	// Precondition: setConfig must have run at least once, otherwise this throws.
    	if (config == null) { throw new ELLATECException("ERROR in " + getName() + "(" + getDefName()
				+ ") module procedure filter():  No configuration set."); }
    	
    	// Chains descriptions; for example, an input description "D" becomes "D; Result Set
    	// Filtering Parameters: ...".
    	String outGenDes = rs.getGenDescription() + DEFStrParamSep + paramStr;
    	String outShortName = rs.getShortName();
    	if( rsName != null ) {
    		outShortName = rsName;
    	}
    	// The output starts as an empty copy of the input, and only the results that pass are
    	// added to it.
    	SeqPatResults outRS = rs.emptyCopy();
    	outRS.setShortName(outShortName);
    	outRS.setGenDescription(outGenDes);

    	
    	// Exceptions inside the loop are reported and rethrown, so the caller never receives a
    	// partially filled result set.
    	try {
	    	Debug.println("Filtering result set \"" + rs.getGenDescription() + "\" with " + rs.size() 
	    					+ " results by metadata constraint: " + mdFilter.toStr(false), Debug.normalLevel);
	    	
	    	for (SeqPattern curPat : rs) {
				// Metadata may be null and is then passed to mdFilter as null; when present, it is
				// cloned so the output holds its own MetaData object.
				MetaData curMD = rs.getResultFeatures(curPat);
				if (curMD != null)
					curMD = curMD.clone();
				// Both constraints are evaluated, and a pattern is kept only when it passes both.
				boolean remove = false;
				if( ! mdFilter.check(curMD) ) {
					// if result does not trivially satisfy metadata requirements, remove it
					remove = true;
				}
				if( ! lenFilter.check(curPat.length()) ) {
					// if result does not trivially satisfy length requirements, remove it
					remove = true;
				}
				if(remove) {
					Debug.println("Removing result " + curPat.toString() + "(Features: " + curMD + ")", Debug.verboseLevel);
				} else {
					Debug.println("Keeping result " + curPat.toString() + "(Features: " + curMD + ")", Debug.verboseLevel);
					// The pattern is deep-copied and stored with the cloned metadata.
					outRS.addResult(curPat.deepCopy(), curMD);
				}
			} // for loop through patterns
    	} catch (Exception e) {
    		// The error message is printed and also carried in the new ELLATECException; the loop
    		// stops at the first failure.
    		System.err.println("ERROR in " + getName() + "(" + getDefName()
    					+ ") module procedure filter():  General ELLATEC error while filtering result set: "
    					+ e.getMessage());
    		throw new ELLATECException("ERROR in " + getName() + "(" + getDefName()
    					+ ") module procedure filter():  General ELLATEC error while filtering result set: "
    					+ e.getMessage());
    	}
    	// The size reported here counts only the results that were kept.
    	Debug.println("Filtered result set \"" + outRS.getGenDescription() + "\" contains " 
    						+ outRS.size() + " results.", Debug.normalLevel);
    	return outRS;
    } 
    
    /**
     * Nothing to reset: all state is rebuilt by setConfig.
     */
    @Override
	protected void resetState() { }
	
	
	// interface methods

	
	@Override
	protected Boolean runAlg() throws ELLATECException {
		
		// short-circuit at invalid status
		if (!checkInputs()) {
			// When the inputs are invalid, nothing is read or written to the output port.
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}

		// execute
		try {
			// The cast matches the SeqPatResults type declared for inPort in the constructor.
			SeqPatResults rs = (SeqPatResults) inPort.getData();
			SeqPatResults outRS = this.filter(rs);
			
			//  set the out datum
			outPort.setData(outRS);
		} catch (ELLATECException e) {
			// A filtering failure is logged and reported as false; the output port is left unset.
			Debug.println("WARNING " + getName() + "(" + getDefName() + ") module threw a ELLATECException while attempting to transform data",Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		
		// finish if no errors
		// NOTE:  Can do a more thorough job of checking at this point
		if (!checkOutputs()) return false;
		// Success is reported only after the output check passes.
		return true;
	}

	/**
	 * The single input port also serves as the default input.
	 */
	@Override
	public ModuleInputPort getDefInPort() {
		return inPort;
	}

	/**
	 * The single output port also serves as the default output.
	 */
	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
	
}
