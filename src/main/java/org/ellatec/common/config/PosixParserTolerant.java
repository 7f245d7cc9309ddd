package org.ellatec.common.config;

import java.util.ListIterator;

import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * A PosixParser that skips options it does not know instead of failing.
 * Modules add their options after the command line was parsed the first time and
 * the arguments are parsed again each time, so an option not known yet must not stop parsing.
 * The value of a skipped option is left over as a plain argument.
 */
@SuppressWarnings("deprecation")
public class PosixParserTolerant extends PosixParser {

	public PosixParserTolerant() {
		super();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void processOption(String arg, ListIterator iter) throws ParseException {
		if(!getOptions().hasOption(arg)) {return;}
		super.processOption(arg, iter);
	}
}
