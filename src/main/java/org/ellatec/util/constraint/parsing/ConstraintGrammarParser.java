/*
 * Parses a tokenized constraint expression into a Constraint tree using the ANTLR 3 runtime, with
 * one recursive-descent method per grammar rule. The entry rule expr reads either a typed
 * constraint or a metadata group, and typedCon first reads a value type and then a constraint. A
 * constraint is a parenthesized AND/OR group, a comparison against a number or string, a nested
 * metadata group, or TRUE. The value type is stored in static fields holding the builders, number
 * parser and TRUE constraint. setType or setStrType replaces them before each typed constraint's
 * body is parsed, so every rule below reads whichever type was set most recently.
 */
package org.ellatec.util.constraint.parsing;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.datatools.utils.ParserStringToNumber;
import org.ellatec.util.constraint.ComparisonConstraintBuilder;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.DefCompConBuilder;
import org.ellatec.util.constraint.DefLogicConBuilder;
import org.ellatec.util.constraint.DefStrNumCompConBuilder;
import org.ellatec.util.constraint.EmptyConstraint;
import org.ellatec.util.constraint.LogicConstraintBuilder;
import org.ellatec.util.constraint.MetadataConstraint;

public class ConstraintGrammarParser extends Parser
{
	/**
	 * Indexed by token type, so tokenNames[4] is "A", matching A=4; the first four entries are the
	 * runtime's reserved types 0 to 3.
	 */
	public static final String[] tokenNames = new String[] {
		"<invalid>", "<EOR>", "<DOWN>", "<UP>", "A", "AND", "B", "C", "CHAR", 
		"D", "DBLQUOTE", "DBLTYPE", "E", "EQL", "ESC_SEQ", "EXPONENT", "F", "FLOAT", 
		"G", "GREATER", "GREATER_EQL", "GRPLFT", "GRPRGT", "H", "HEX_DIGIT", 
		"I", "ID", "INT", "INTTYPE", "J", "K", "L", "LESS", "LESS_EQL", "M", 
		"MDCONSEP", "MDGRPLFT", "MDGRPRGT", "MDTYPE", "MDTYPESEP", "N", "NOT_EQL", 
		"O", "OCTAL_ESC", "OR", "P", "Q", "R", "S", "STRING", "STRNUMTYPE", 
		"STRTYPE", "STR_EQL", "T", "TRUE", "U", "UNICODE_ESC", "V", "VALTYPESEP", 
		"W", "WS", "X", "Y", "Z"
	};
	/**
	 * Token type values are what input.LA(1) returns, and several rules compare them as numeric
	 * ranges, so their relative order matters.
	 */
	public static final int EOF=-1;
	public static final int A=4;
	public static final int AND=5;
	public static final int B=6;
	public static final int C=7;
	public static final int CHAR=8;
	public static final int D=9;
	public static final int DBLQUOTE=10;
	public static final int DBLTYPE=11;
	public static final int E=12;
	public static final int EQL=13;
	public static final int ESC_SEQ=14;
	public static final int EXPONENT=15;
	public static final int F=16;
	public static final int FLOAT=17;
	public static final int G=18;
	public static final int GREATER=19;
	public static final int GREATER_EQL=20;
	public static final int GRPLFT=21;
	public static final int GRPRGT=22;
	public static final int H=23;
	public static final int HEX_DIGIT=24;
	public static final int I=25;
	public static final int ID=26;
	public static final int INT=27;
	public static final int INTTYPE=28;
	public static final int J=29;
	public static final int K=30;
	public static final int L=31;
	public static final int LESS=32;
	public static final int LESS_EQL=33;
	public static final int M=34;
	public static final int MDCONSEP=35;
	public static final int MDGRPLFT=36;
	public static final int MDGRPRGT=37;
	public static final int MDTYPE=38;
	public static final int MDTYPESEP=39;
	public static final int N=40;
	public static final int NOT_EQL=41;
	public static final int O=42;
	public static final int OCTAL_ESC=43;
	public static final int OR=44;
	public static final int P=45;
	public static final int Q=46;
	public static final int R=47;
	public static final int S=48;
	public static final int STRING=49;
	public static final int STRNUMTYPE=50;
	public static final int STRTYPE=51;
	public static final int STR_EQL=52;
	public static final int T=53;
	public static final int TRUE=54;
	public static final int U=55;
	public static final int UNICODE_ESC=56;
	public static final int V=57;
	public static final int VALTYPESEP=58;
	public static final int W=59;
	public static final int WS=60;
	public static final int X=61;
	public static final int Y=62;
	public static final int Z=63;

	// delegates
	public Parser[] getDelegates() {
		// Returns a new empty array on each call because this parser combines no other parsers.
		return new Parser[] {};
	}


	/**
	 * Starts with a fresh RecognizerSharedState, which holds the follow stack and error-recovery
	 * flag used by every rule method.
	 */
	public ConstraintGrammarParser(TokenStream input) {
		this(input, new RecognizerSharedState());
	}
	public ConstraintGrammarParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
	}

	/**
	 * Error messages from the runtime use this array to turn token types into names.
	 */
	public String[] getTokenNames() { return ConstraintGrammarParser.tokenNames; }
	public String getGrammarFileName() { return "C:\\BB-TAG\\datatools\\datamining\\LASAT\\SeqMine\\src\\java\\org\\ellatec\\util\\constraint\\parsing\\ConstraintGrammar.g"; }



	/**
	 * These fields are static, so all parser instances share them, and setType or setStrType on
	 * one parse changes what every later rule on any instance sees.
	 */
	static boolean verbose = false;  // for toStr call
	/**
	 * Until setType or setStrType runs, the comparison and logic builders, TRUE constraint and
	 * number parser all work on Float values.
	 */
	static Object defType = new Float(5.0f);  // Default
	static ComparisonConstraintBuilder compBuilder = new DefCompConBuilder<Float>(Float.class);
	static LogicConstraintBuilder logicBuilder = new DefLogicConBuilder<Float>(Float.class);
	static Constraint trueCon = new EmptyConstraint<Float>();  // for TRUE - nothing
	static ParserStringToNumber strToNum =
					new ParserStringToNumber<Float>(Float.class);

	/**
	 * Removes every double quote, not only the surrounding pair; for example, the token text "abc"
	 * in quotes yields abc, and a"b yields ab.
	 */
	static String removeQuotes(final String str)
	{
		return str.replaceAll("\"", "");
	}

	/**
	 * Matches the type name ignoring case and installs the matching builders, TRUE constraint and
	 * number parser for String, Integer, Double or Metadata. It returns the value class that mdCon
	 * later uses to choose where a nested entry is filed.
	 */
	static Class<?> setType(final String typeStr)
	{
		// Starts as String.class, so an unrecognized name returns String.class, and the static
		// builders stay as the previous call left them.
		Class<?> clazz = String.class;
		if (typeStr.equalsIgnoreCase("String"))  {
			clazz = String.class;
			defType = new String("string");
			compBuilder = new DefCompConBuilder<String>(String.class);
			logicBuilder = new DefLogicConBuilder<String>(String.class);
			trueCon = new EmptyConstraint<String>();  // for TRUE - nothing
			strToNum = new ParserStringToNumber<String>(String.class);
		}
		else if (typeStr.equalsIgnoreCase("Integer")) {
			clazz = Integer.class;
			defType = new Integer(0);
			compBuilder = new DefCompConBuilder<Integer>(Integer.class);
			logicBuilder = new DefLogicConBuilder<Integer>(Integer.class);
			trueCon = new EmptyConstraint<Integer>();  // for TRUE - nothing
			strToNum = new ParserStringToNumber<Integer>(Integer.class);
		}
		else if (typeStr.equalsIgnoreCase("Double")) {
			clazz = Double.class;
			defType = new Double(0.0);
			compBuilder = new DefCompConBuilder<Double>(Double.class);
			logicBuilder = new DefLogicConBuilder<Double>(Double.class);
			trueCon = new EmptyConstraint<Double>();  // for TRUE - nothing
			strToNum = new ParserStringToNumber<Double>(Double.class);
		}
		else if (typeStr.equalsIgnoreCase("Metadata")) {
			clazz = MetaData.class;
			defType = new MetaData();
			compBuilder = null;  // metadata comparison not supported
			logicBuilder = new DefLogicConBuilder<MetaData>(MetaData.class);
			trueCon = new EmptyConstraint<MetaData>();  // for TRUE - nothing
			strToNum = null;
		}
		else {
				// Only logs at quiet level, so parsing continues with the unchanged builders
				// instead of failing.
				Debug.println("ConstraintGrammarParser:  Unknown type for constraint: " +
																				typeStr, Debug.quietLevel);
		}  

		return clazz;
	}

	/**
	 * Handles "number stored as string" constraints: values are Strings for logic grouping, but
	 * comparisons parse them as Integer or Double through DefStrNumCompConBuilder. The TRUE
	 * constraint is not changed here.
	 */
	static Class<?> setStrType(final String typeStr)
	{
		defType = new String("string");
		logicBuilder = new DefLogicConBuilder<String>(String.class);

		if (typeStr.equalsIgnoreCase("Integer")) {
			compBuilder = new DefStrNumCompConBuilder<Integer>(Integer.class);
			strToNum = new ParserStringToNumber<Integer>(Integer.class);
		}
		else if (typeStr.equalsIgnoreCase("Double")) {
			compBuilder = new DefStrNumCompConBuilder<Double>(Double.class);
			strToNum = new ParserStringToNumber<Double>(Double.class);
		}
		else {  // error - unknown number type for "Number as String"comparison
				// For an unknown number type, compBuilder and strToNum keep their previous values
				// while defType and logicBuilder are still switched to String.
				Debug.println("ConstraintGrammarParser:  Unknown Number type " +
								"for (String as Number) comparison constraint: " +
																	typeStr, Debug.quietLevel);
		}

		// Always returns String.class, so mdCon files these entries with addStrConstraint whatever
		// the number type is.
		return String.class;
	}



	// $ANTLR start "expr"
	// expr returns [Constraint con] : ( typedCon | mdCon );
	public final Constraint expr() throws RecognitionException {
		// Entry rule: returns the whole parsed constraint, or whatever was assigned before a
		// syntax error was recovered from, which may be null.
		Constraint con = null;


		typedCon_return typed =null;
		Constraint meta =null;

		 
		try {
			int alt1=2;
			int LA1_0 = input.LA(1);
			// Uses one token of lookahead; for example, STRNUMTYPE=50 and STRTYPE=51 are both
			// covered by the range test, while MDGRPLFT selects a metadata group.
			if ( (LA1_0==INTTYPE||LA1_0==DBLTYPE||LA1_0==MDTYPE||(LA1_0 >= STRNUMTYPE && LA1_0 <= STRTYPE)) ) {
				alt1=1;
			}
			else if ( (LA1_0==MDGRPLFT) ) {
				alt1=2;
			}

			else {
				// Any other first token has no valid alternative; the catch below reports and
				// recovers, so expr returns null.
				NoViableAltException nvae =
					new NoViableAltException("", 1, 0, input);
				throw nvae;
			}

			switch (alt1) {
				case 1 :
					{
					// pushFollow records what may follow this call for error recovery, and the
					// matching state._fsp-- pops it. Every sub-rule call must keep this pairing,
					// or later recovery resyncs on the wrong tokens.
					pushFollow(FOLLOW_typedCon_in_expr94);
					typed=typedCon();
					state._fsp--;

					Debug.println("Parsed typed (" +
										(typed!=null?typed.type:null) + ") constraint = "
								+
					(typed!=null?typed.con:null).toStr(verbose), Debug.normalLevel);
					// A typed constraint's result is the constraint itself; typed.type is only
					// used for logging here.
					con = (typed!=null?typed.con:null);
					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_mdCon_in_expr121);
					meta=mdCon();
					state._fsp--;

					Debug.println("Parsed metadata constraint = " + meta.toStr(verbose), Debug.verboseLevel);
					con = meta;
					}
					break;

			}
		}
		catch (final RecognitionException re) {
			// Syntax errors are reported and then recovered by skipping tokens. RuntimeExceptions
			// thrown from builder failures in lower rules are not caught here and leave the
			// parser.
			reportError(re);
			recover(input,re);
		}
		return con;
	}
	// $ANTLR end "expr"



	// $ANTLR start "mdCon"
	// mdCon returns [Constraint con] : MDGRPLFT ( ID MDTYPESEP typedCon ( MDCONSEP )? )+ MDGRPRGT ;
	public final Constraint mdCon() throws RecognitionException {
		// Parses MDGRPLFT, then one or more entries of the form ID MDTYPESEP typedCon with an
		// optional MDCONSEP, then MDGRPRGT. Each entry's constraint is added to a single
		// MetadataConstraint under its ID.
		Constraint con = null;


		Token ID1=null;
		typedCon_return typed =null;


		        // A new MetadataConstraint is made on each call, so nested metadata groups each
		        // build their own object.
		        MetadataConstraint mdCon = new MetadataConstraint();
		 
		try {
			{
			match(input,MDGRPLFT,FOLLOW_MDGRPLFT_in_mdCon163); 
			int cnt3=0;
			loop3:
			while (true) {
				int alt3=2;
				int LA3_0 = input.LA(1);
				// The loop continues only while the next token is an ID. Because the separator is
				// optional, two entries may also follow each other with no MDCONSEP between them.
				if ( (LA3_0==ID) ) {
					alt3=1;
				}

				switch (alt3) {
				case 1 :
					{
					ID1=(Token)match(input,ID,FOLLOW_ID_in_mdCon175); 
					match(input,MDTYPESEP,FOLLOW_MDTYPESEP_in_mdCon177); 
					pushFollow(FOLLOW_typedCon_in_mdCon179);
					typed=typedCon();
					state._fsp--;

					// optional MDCONSEP
					int alt2=2;
					// The MDCONSEP is consumed if present; a trailing separator before MDGRPRGT is
					// accepted because the loop then sees a non-ID token and exits.
					int LA2_0 = input.LA(1);
					if ( (LA2_0==MDCONSEP) ) {
						alt2=1;
					}
					switch (alt2) {
						case 1 :
							{
							match(input,MDCONSEP,FOLLOW_MDCONSEP_in_mdCon181); 
							}
							break;

					}

					 
							// The entry is filed by the exact class typedCon returned: String,
							// Integer or Double. Any other class, including MetaData.class, is
							// only logged, and that entry is left out of the group.
							if ((typed!=null?typed.type:null) == String.class)
									mdCon.addStrConstraint((ID1!=null?ID1.getText():null),
																					(typed!=null?typed.con:null));
							else if ((typed!=null?typed.type:null) == Integer.class)
									mdCon.addIntConstraint((ID1!=null?ID1.getText():null),
																					(typed!=null?typed.con:null));
							else if ((typed!=null?typed.type:null) == Double.class)
									mdCon.addDblConstraint((ID1!=null?ID1.getText():null),
																					(typed!=null?typed.con:null));
							else {
									Debug.println("ConstraintGrammarParser:  " +
										 "Unknown type for metadata constraint: " +
																(ID1!=null?ID1.getText():null), Debug.quietLevel);
							}  // constraint type unknown

					}
					break;

				default :
					// The loop counter makes the group need at least one entry; an empty group
					// such as MDGRPLFT directly followed by MDGRPRGT raises EarlyExitException.
					if (cnt3 >= 1) break loop3;
					EarlyExitException eee = new EarlyExitException(3, input);
					throw eee;
				}
				cnt3++;
			}

			match(input,MDGRPRGT,FOLLOW_MDGRPRGT_in_mdCon204); 

			// The group is returned only after the closing token matches. If that match fails,
			// recovery leaves con null even though entries were added.
			con = mdCon;
			}

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return con;
	}
	// $ANTLR end "mdCon"


	public static class typedCon_return extends ParserRuleReturnScope {
		/**
		 * The value class chosen by setType or setStrType, used by mdCon to pick the add method.
		 */
		public Class<?> type;
		/**
		 * The constraint parsed after VALTYPESEP, built with the builders installed for this type.
		 */
		public Constraint con;
	};



	// $ANTLR start "typedCon"
	// typedCon returns [Class<?> type, Constraint con] : ( valType | strValType ) VALTYPESEP constraint ;
	public final typedCon_return typedCon() throws RecognitionException {
		// Reads the value type, installs its builders, then parses the constraint, so the builders
		// must be in place before constraint runs.
		final typedCon_return retval = new typedCon_return();
		// start and stop bracket the tokens this rule matched so a caller can recover their text
		// with input.toString.
		retval.start = input.LT(1);
		valType_return valType2 = null;
		String strValType3 =null;
		Constraint constraint4 = null;

		 
		try {
			{
			int alt4=2;
			int LA4_0 = input.LA(1);
			// STRNUMTYPE is left out of this test on purpose, so number-as-string types go to
			// strValType; the other four type tokens are handled by valType.
			if ( (LA4_0==INTTYPE||LA4_0==DBLTYPE||LA4_0==MDTYPE||LA4_0==STRTYPE) ) {
				alt4=1;
			}
			else if ( (LA4_0==STRNUMTYPE) ) {
				alt4=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 4, 0, input);
				throw nvae;
			}

			switch (alt4) {
				case 1 :
					{
					pushFollow(FOLLOW_valType_in_typedCon236);
					valType2=valType();
					state._fsp--;

					// The raw text of the matched type token is passed to setType, so which branch
					// runs depends on that text equaling a name compared there, ignoring case.
					retval.type = setType((valType2!=null?input.toString(valType2.start,valType2.stop):null));
									Debug.println("Parsed Type: " +
											(valType2!=null?input.toString(valType2.start,valType2.stop):null), Debug.verboseLevel);
					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_strValType_in_typedCon263);
					strValType3=strValType();
					state._fsp--;

					retval.type = setStrType(strValType3);
									Debug.println("Parsed StringNum Type: " +
																strValType3, Debug.verboseLevel);
					}
					break;

			}

			// The separator between the type and the constraint is required; a missing one raises
			// a mismatch that the catch below recovers from.
			match(input,VALTYPESEP,FOLLOW_VALTYPESEP_in_typedCon287); 
			pushFollow(FOLLOW_constraint_in_typedCon293);
			constraint4=constraint();
			state._fsp--;


			   retval.con = constraint4;
							Debug.println("Parsed constraint (in typed " +
																	"constraint) = " + constraint4.toStr(verbose) + "\n\n", Debug.verboseLevel);
			 
			}

			// LT(-1) is the last token consumed, marking the end of this rule's token range.
			retval.stop = input.LT(-1);

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "typedCon"



	// $ANTLR start "constraint"
	// constraint returns [Constraint con] : ( logicCon | compCon | mdCon | trueCon );
	public final Constraint constraint() throws RecognitionException {
		// Chooses one of four forms from a single lookahead token: GRPLFT for a logic group, a
		// comparison operator or STR_EQL for a comparison, MDGRPLFT for a nested metadata group,
		// or TRUE.
		Constraint con = null;


		Constraint logicCon5 =null;
		Constraint compCon6 =null;
		Constraint mdCon7 =null;
		Constraint trueCon8 =null;

		 
		try {
			int alt5=4;
			// Any token outside these cases, including a number or string with no operator before
			// it, raises NoViableAltException.
			switch ( input.LA(1) ) {
			case GRPLFT:
				{
				alt5=1;
				}
				break;
			case EQL:
			case GREATER:
			case GREATER_EQL:
			case LESS:
			case LESS_EQL:
			case NOT_EQL:
			case STR_EQL:
				{
				alt5=2;
				}
				break;
			case MDGRPLFT:
				{
				alt5=3;
				}
				break;
			case TRUE:
				{
				alt5=4;
				}
				break;
			default:
				NoViableAltException nvae =
					new NoViableAltException("", 5, 0, input);
				throw nvae;
			}
			switch (alt5) {
				case 1 :
					{
					pushFollow(FOLLOW_logicCon_in_constraint316);
					logicCon5=logicCon();
					state._fsp--;

					con = logicCon5;
									Debug.println("Parsed logicCon (in constraint): " +
							con.toStr(verbose), Debug.verboseLevel);
					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_compCon_in_constraint333);
					compCon6=compCon();
					state._fsp--;

					con = compCon6;
									Debug.println("Parsed compCon (in constraint): " +
							con.toStr(verbose), Debug.verboseLevel);
					}
					break;
				case 3 :
					{
					pushFollow(FOLLOW_mdCon_in_constraint350);
					mdCon7=mdCon();
					state._fsp--;

					con = mdCon7;
									Debug.println("Parsed mdCon (in constraint): " +
							con.toStr(verbose), Debug.verboseLevel);
					}
					break;
				case 4 :
					{
					pushFollow(FOLLOW_trueCon_in_constraint370);
					trueCon8=trueCon();
					state._fsp--;

					con = trueCon8;
									Debug.println("Parsed trueCon (in constraint): " +
							con.toStr(verbose), Debug.verboseLevel);
					}
					break;

			}
		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return con;
	}
	// $ANTLR end "constraint"



	// $ANTLR start "logicCon"
	// logicCon returns [Constraint con] : GRPLFT constraint ( andCon | orCon ) ;
	public final Constraint logicCon() throws RecognitionException {
		// Parses GRPLFT, a first constraint, then an AND or an OR tail from andCon or orCon. The
		// tail returns a builder already holding the later operands, and the first constraint is
		// added to it here before the result is built.
		Constraint con = null;


		LogicConstraintBuilder andCon9 =null;
		Constraint constraint10 =null;
		LogicConstraintBuilder orCon11 =null;

		 
		try {
			{
			match(input,GRPLFT,FOLLOW_GRPLFT_in_logicCon393); 
			pushFollow(FOLLOW_constraint_in_logicCon395);
			// The first operand is parsed before the operator is known, and only one operator kind
			// is allowed per group, so mixing AND and OR requires nested parentheses.
			constraint10=constraint();
			state._fsp--;

			int alt6=2;
			int LA6_0 = input.LA(1);
			if ( (LA6_0==AND) ) {
				alt6=1;
			}
			else if ( (LA6_0==OR) ) {
				alt6=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 6, 0, input);
				throw nvae;
			}

			switch (alt6) {
				case 1 :
					{
					pushFollow(FOLLOW_andCon_in_logicCon406);
					andCon9=andCon();
					state._fsp--;

					 
							// Trace for ( c1 AND c2 AND c3 ): andCon adds c2 then c3, and this
							// line adds c1 last, so the builder receives the order c2, c3, c1.
							LogicConstraintBuilder conBuilder = andCon9;
							// If addConstraint or buildConstraint throws ELLATECException, the
							// exception is rethrown wrapped in a RuntimeException.
							try {
								conBuilder.addConstraint(constraint10);
								con = conBuilder.buildConstraint();
									Debug.println("Parsed rest of AND " +
							"constraint (in logic constraint): " +
																con.toStr(verbose), Debug.verboseLevel);
							}
							catch (final ELLATECException e) { throw new RuntimeException(e); }
					 
					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_orCon_in_logicCon431);
					orCon11=orCon();
					state._fsp--;

					 
							// Same as the AND case: the first operand goes into the builder last,
							// and a builder failure is rethrown unchecked.
							LogicConstraintBuilder conBuilder = orCon11;
							try {
								conBuilder.addConstraint(constraint10);
								con = conBuilder.buildConstraint();
									Debug.println("Parsed rest of OR " +
							"constraint (in logic constraint): " +
																con.toStr(verbose), Debug.verboseLevel);
							}
							catch (final ELLATECException e) { throw new RuntimeException(e); }
					 
					}
					break;

			}

			}

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return con;
	}
	// $ANTLR end "logicCon"



	// $ANTLR start "andCon"
	// andCon returns [LogicConstraintBuilder conBuilder] : ( AND constraint )+ GRPRGT ;
	public final LogicConstraintBuilder andCon() throws RecognitionException {
		// Consumes one or more AND constraint pairs and the closing GRPRGT, adding each constraint
		// to a copy of the current logic builder. The copy is returned unbuilt so logicCon can add
		// the first operand.
		LogicConstraintBuilder conBuilder = null;


		Constraint constraint12 =null;

		 
		try {
			{
			 // Copying and then resetting gives each group its own empty builder, so nested groups
			 // do not share operands through the static logicBuilder.
			 conBuilder = logicBuilder.copy();
			 conBuilder.reset().operator("AND");
			int cnt7=0;
			loop7:
			while (true) {
				int alt7=2;
				int LA7_0 = input.LA(1);
				if ( (LA7_0==AND) ) {
					alt7=1;
				}

				switch (alt7) {
				case 1 :
					{
					match(input,AND,FOLLOW_AND_in_andCon475); 
					pushFollow(FOLLOW_constraint_in_andCon477);
					constraint12=constraint();
					state._fsp--;

					 
							// A builder rejection is wrapped in RuntimeException, which the
							// RecognitionException handler does not catch.
							try {  conBuilder.addConstraint(constraint12); }
							catch (final ELLATECException e) { throw new RuntimeException(e); }
									Debug.println("Parsed additional constraint in AND: " +
																		constraint12.toStr(verbose), Debug.verboseLevel);
					 
					}
					break;

				default :
					// At least one AND is required; zero raises EarlyExitException. After the
					// loop, a token other than AND must be GRPRGT.
					if (cnt7 >= 1) break loop7;
					EarlyExitException eee = new EarlyExitException(7, input);
					throw eee;
				}
				cnt7++;
			}

			match(input,GRPRGT,FOLLOW_GRPRGT_in_andCon497); 
			}

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return conBuilder;
	}
	// $ANTLR end "andCon"



	// $ANTLR start "orCon"
	// orCon returns [LogicConstraintBuilder conBuilder] : ( OR constraint )+ GRPRGT ;
	public final LogicConstraintBuilder orCon() throws RecognitionException {
		// Mirrors andCon with the OR operator: one or more OR constraint pairs, then GRPRGT, with
		// each operand added to a fresh copy of logicBuilder.
		LogicConstraintBuilder conBuilder = null;


		Constraint constraint13 =null;

		 
		try {
			{
			 conBuilder = logicBuilder.copy();
			 conBuilder.reset().operator("OR");
			int cnt8=0;
			loop8:
			while (true) {
				int alt8=2;
				int LA8_0 = input.LA(1);
				if ( (LA8_0==OR) ) {
					alt8=1;
				}

				switch (alt8) {
				case 1 :
					{
					match(input,OR,FOLLOW_OR_in_orCon525); 
					pushFollow(FOLLOW_constraint_in_orCon527);
					constraint13=constraint();
					state._fsp--;

					 
							try {  conBuilder.addConstraint(constraint13); }
							catch (final ELLATECException e) { throw new RuntimeException(e); }
									Debug.println("Parsed additional constraint in OR: " +
																		constraint13.toStr(verbose), Debug.verboseLevel);
					 
					}
					break;

				default :
					// At least one OR is required; an AND in the middle of the tail ends the loop
					// and then fails the GRPRGT match.
					if (cnt8 >= 1) break loop8;
					EarlyExitException eee = new EarlyExitException(8, input);
					throw eee;
				}
				cnt8++;
			}

			match(input,GRPRGT,FOLLOW_GRPRGT_in_orCon544); 
			}

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return conBuilder;
	}
	// $ANTLR end "orCon"



	// $ANTLR start "compCon"
	// compCon returns [Constraint con] : ( comp num | STR_EQL STRING );
	public final Constraint compCon() throws RecognitionException {
		// Builds a single comparison: an operator followed by a number, or STR_EQL followed by a
		// quoted string, using a copy of the current comparison builder.
		Constraint con = null;


		Token STRING14=null;
		comp_return comp15 =null;
		num_return num16 =null;

		 
		try {
			int alt9=2;
			int LA9_0 = input.LA(1);
			// Ranges rely on adjacent type values: GREATER=19 to GREATER_EQL=20 and LESS=32 to
			// LESS_EQL=33, plus EQL and NOT_EQL.
			if ( (LA9_0==EQL||(LA9_0 >= GREATER && LA9_0 <= GREATER_EQL)||(LA9_0 >= LESS && LA9_0 <= LESS_EQL)||LA9_0==NOT_EQL) ) {
				alt9=1;
			}
			else if ( (LA9_0==STR_EQL) ) {
				alt9=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 9, 0, input);
				throw nvae;
			}

			switch (alt9) {
				case 1 :
					{
					pushFollow(FOLLOW_comp_in_compCon564);
					comp15=comp();
					state._fsp--;

					pushFollow(FOLLOW_num_in_compCon566);
					num16=num();
					state._fsp--;


									Debug.println("Parsed comparison constraint: " +
												(comp15!=null?input.toString(comp15.start,comp15.stop):null) + " " + 
												(num16!=null?input.toString(num16.start,num16.stop):null), Debug.verboseLevel);

					try {
						// Copying and resetting keeps each comparison separate from the shared
						// static builder.
						ComparisonConstraintBuilder conBuilder = compBuilder.copy();
						// The operator's token text is passed as the comparison, and the number's
						// token text is converted by the current strToNum. For example, after
						// setType("Integer"), the text 5 becomes an Integer value for the builder.
						con = conBuilder.reset().comparison(
						(comp15!=null?input.toString(comp15.start,comp15.stop):null)).value(strToNum.valueOf(
																					(num16!=null?input.toString(num16.start,num16.stop):null))).buildConstraint();
					}
					catch (final ELLATECException e) { throw new RuntimeException(e); }

					}
					break;
				case 2 :
					{
					match(input,STR_EQL,FOLLOW_STR_EQL_in_compCon579); 
					STRING14=(Token)match(input,STRING,FOLLOW_STRING_in_compCon581); 
					Debug.println("Parsed StringEqual constraint for string: " +
																				removeQuotes((STRING14!=null?STRING14.getText():null)), Debug.verboseLevel);

					try {
						ComparisonConstraintBuilder conBuilder = compBuilder.copy();
						// String equality is built as the comparison "==" with the token text
						// after removeQuotes; the value is not passed through strToNum.
						con = conBuilder.reset().comparison("==").value(removeQuotes(
																					(STRING14!=null?STRING14.getText():null))).buildConstraint();
					}
					catch (final ELLATECException e) { throw new RuntimeException(e); }

					}
					break;

			}
		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return con;
	}
	// $ANTLR end "compCon"



	// $ANTLR start "trueCon"
	// trueCon returns [Constraint con] : TRUE ;
	public final Constraint trueCon() throws RecognitionException {
		// Matches TRUE and returns the TRUE constraint installed by the latest setType, or the
		// Float default if none ran.
		Constraint con = null;


		try {
			{
			match(input,TRUE,FOLLOW_TRUE_in_trueCon604); 

			Debug.println("Parsed TRUE constraint.", Debug.verboseLevel);
			// The same static instance is returned for each TRUE parsed under one type, so several
			// places in the tree may refer to one object.
			con = trueCon;  // return - nothing
			}

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return con;
	}
	// $ANTLR end "trueCon"


	public static class valType_return extends ParserRuleReturnScope {
	};


	// $ANTLR start "valType"
	// valType : ( INTTYPE | DBLTYPE | MDTYPE | STRTYPE );
	public final valType_return valType() throws RecognitionException {
		// Matches exactly one of the four plain type tokens. The caller reads its text through the
		// start and stop tokens, so this returns no value of its own.
		final valType_return retval = new valType_return();
		retval.start = input.LT(1);
		try {
			{
			if ( input.LA(1)==INTTYPE||input.LA(1)==DBLTYPE||input.LA(1)==MDTYPE||input.LA(1)==STRTYPE ) {
				input.consume();
				// Clearing errorRecovery after a successful match lets later syntax errors be
				// reported again rather than suppressed.
				state.errorRecovery=false;
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				throw mse;
			}
			}

			retval.stop = input.LT(-1);

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "valType"



	// $ANTLR start "strValType"
	// strValType returns [String numTypeStr] : STRNUMTYPE VALTYPESEP (t= INTTYPE | t= DBLTYPE ) ;
	public final String strValType() throws RecognitionException {
		// Parses STRNUMTYPE VALTYPESEP and then INTTYPE or DBLTYPE, returning that last token's
		// text for setStrType. typedCon then expects a second VALTYPESEP before the constraint.
		String numTypeStr = null;


		Token t=null;

		 
		try {
			{
			match(input,STRNUMTYPE,FOLLOW_STRNUMTYPE_in_strValType651); 
			match(input,VALTYPESEP,FOLLOW_VALTYPESEP_in_strValType653); 
			// The token is captured before consume; after consume, LT(1) would already be the
			// following token.
			t=input.LT(1);
			if ( input.LA(1)==INTTYPE||input.LA(1)==DBLTYPE ) {
				input.consume();
				state.errorRecovery=false;
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				throw mse;
			}


			 		// Returns the number type's token text, or stays null if the set match failed
			 		// and was recovered.
			 		numTypeStr = ((t!=null?t.getText():null));
			 
			}

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return numTypeStr;
	}
	// $ANTLR end "strValType"


	public static class comp_return extends ParserRuleReturnScope {
	};


	// $ANTLR start "comp"
	// comp : ( EQL | GREATER_EQL | GREATER | LESS_EQL | LESS | NOT_EQL );
	public final comp_return comp() throws RecognitionException {
		// Matches one comparison operator token; compCon reads the matched text through start and
		// stop and passes it on as the comparison.
		final comp_return retval = new comp_return();
		retval.start = input.LT(1);
		try {
			{
			if ( input.LA(1)==EQL||(input.LA(1) >= GREATER && input.LA(1) <= GREATER_EQL)||(input.LA(1) >= LESS && input.LA(1) <= LESS_EQL)||input.LA(1)==NOT_EQL ) {
				input.consume();
				state.errorRecovery=false;
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				throw mse;
			}
			}

			retval.stop = input.LT(-1);

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "comp"


	public static class num_return extends ParserRuleReturnScope {
	};


	// $ANTLR start "num"
	// num : ( FLOAT | INT );
	public final num_return num() throws RecognitionException {
		// Accepts an INT or FLOAT token; its text is later converted by the current strToNum, so
		// the token kind does not decide the value's class.
		final num_return retval = new num_return();
		retval.start = input.LT(1);
		try {
			{
			if ( input.LA(1)==FLOAT||input.LA(1)==INT ) {
				input.consume();
				state.errorRecovery=false;
			}
			else {
				MismatchedSetException mse = new MismatchedSetException(null,input);
				throw mse;
			}
			}

			retval.stop = input.LT(-1);

		}
		catch (final RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		return retval;
	}
	// $ANTLR end "num"


	public static final BitSet FOLLOW_typedCon_in_expr94 = new BitSet(new long[]{0x0000000000000002L});
	/**
	 * Each FOLLOW set belongs to one call site and is pushed by pushFollow before that call;
	 * recovery consults the stack of these sets to decide which tokens to resynchronize on.
	 */
	public static final BitSet FOLLOW_mdCon_in_expr121 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_MDGRPLFT_in_mdCon163 = new BitSet(new long[]{0x0000000004000000L});
	public static final BitSet FOLLOW_ID_in_mdCon175 = new BitSet(new long[]{0x0000008000000000L});
	public static final BitSet FOLLOW_MDTYPESEP_in_mdCon177 = new BitSet(new long[]{0x000C004010000800L});
	public static final BitSet FOLLOW_typedCon_in_mdCon179 = new BitSet(new long[]{0x0000002804000000L});
	public static final BitSet FOLLOW_MDCONSEP_in_mdCon181 = new BitSet(new long[]{0x0000002004000000L});
	public static final BitSet FOLLOW_MDGRPRGT_in_mdCon204 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_valType_in_typedCon236 = new BitSet(new long[]{0x0400000000000000L});
	public static final BitSet FOLLOW_strValType_in_typedCon263 = new BitSet(new long[]{0x0400000000000000L});
	public static final BitSet FOLLOW_VALTYPESEP_in_typedCon287 = new BitSet(new long[]{0x0050021300382000L});
	public static final BitSet FOLLOW_constraint_in_typedCon293 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_logicCon_in_constraint316 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_compCon_in_constraint333 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_mdCon_in_constraint350 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_trueCon_in_constraint370 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_GRPLFT_in_logicCon393 = new BitSet(new long[]{0x0050021300382000L});
	public static final BitSet FOLLOW_constraint_in_logicCon395 = new BitSet(new long[]{0x0000100000000020L});
	public static final BitSet FOLLOW_andCon_in_logicCon406 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_orCon_in_logicCon431 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_AND_in_andCon475 = new BitSet(new long[]{0x0050021300382000L});
	public static final BitSet FOLLOW_constraint_in_andCon477 = new BitSet(new long[]{0x0000000000400020L});
	public static final BitSet FOLLOW_GRPRGT_in_andCon497 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_OR_in_orCon525 = new BitSet(new long[]{0x0050021300382000L});
	public static final BitSet FOLLOW_constraint_in_orCon527 = new BitSet(new long[]{0x0000100000400000L});
	public static final BitSet FOLLOW_GRPRGT_in_orCon544 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_comp_in_compCon564 = new BitSet(new long[]{0x0000000008020000L});
	public static final BitSet FOLLOW_num_in_compCon566 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_STR_EQL_in_compCon579 = new BitSet(new long[]{0x0002000000000000L});
	public static final BitSet FOLLOW_STRING_in_compCon581 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_TRUE_in_trueCon604 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_STRNUMTYPE_in_strValType651 = new BitSet(new long[]{0x0400000000000000L});
	public static final BitSet FOLLOW_VALTYPESEP_in_strValType653 = new BitSet(new long[]{0x0000000010000800L});
	public static final BitSet FOLLOW_set_in_strValType657 = new BitSet(new long[]{0x0000000000000002L});
}
