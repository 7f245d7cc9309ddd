package org.ellatec.seqgen;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * Grammar converts each column in a file to a data structure and pairs the key with attribute values. 
 * A file may contain multiple grammars.
 */
public class Grammar {

	/**
	 * Opening bracket of a group of characters in a RHS string that is treated as a single symbol.
	 */
	public static char leftBracketSymbolUnit = '(';
	/**
	 * Closing bracket of a group of characters in a RHS string that is treated as a single symbol.
	 */
	public static char rightBracketSymbolUnit = ')';
	public static int sequenceLength = 20; 
	/**
	 * the limit of the number of times the repetition operation {AJ}* or {AJ}+ can be applied in generating each sequence of each grammar to avoid very long sequences or 
	 * endless number of decompositions
	 */
	public static int repetitionLimit = 5; 	
	/**
	 * Every generated sequence starts from a rule whose LHS is this symbol.
	 */
	private static String startSymbol = "AS"; 
	
	private ArrayList<Productionrule> productionRules = new ArrayList<Productionrule>();
	
	public void addProductionrule(Productionrule prodcutionRule) {
		productionRules.add(prodcutionRule);
	}
	
	public ArrayList<Productionrule> getProductionrule() {
		return productionRules;
	}
	
	/**
	 * Reads the production rules of one or more grammars from the input file.
	 * A line without any columns starts a new grammar.
	 */

	public static ArrayList<Grammar> loadGrammar( String inFileStr, int idCol, int LHSCol, int probCol, int RHSCol, int headRows, String colDelim, String multiplicityDelim, String symbolDelim) throws ELLATECException, IOException{
		ArrayList<Grammar> grammarList = new ArrayList<Grammar>();
        try (BufferedReader reader = new BufferedReader(new FileReader(inFileStr)))
        {
			int lineNum = 0;
			// Header lines are skipped unread. lineNum counts data lines from 1, so with one
			// header row, line 1 is the second line of the file.
			for(int r = 0; r < headRows; r++)
				reader.readLine();
			String aLine = reader.readLine();
			lineNum += 1;
			Grammar tempGrammar = new Grammar();
			
			while (aLine != null) {
			
				// split treats colDelim as a regular expression and drops trailing empty strings.
				// A line of only delimiters such as ",,," yields no columns and ends the current
				// grammar, while a fully empty line yields one empty column.
				String[] columns = aLine.split(colDelim);		
				
				// we check if we have moved to a new grammar in the file
				// which has started by a blank line
				if(columns.length == 0)
				{
					grammarList.add(tempGrammar);
					// The line after the boundary is parsed in this same pass as the first rule of
					// the new grammar.
					aLine = reader.readLine();
					if (aLine == null)
						return grammarList;
					// reset the temp variables for a new grammar
					columns = aLine.split(colDelim);
					tempGrammar = new Grammar();
				}
				if (columns.length <= Math.max(Math.max(idCol, LHSCol),Math.max(probCol, RHSCol)))
					throw new ELLATECException("Invalid input file: Not enough columns in line " + lineNum);
				
				String id = columns[idCol];
				String LHS = columns[LHSCol];
				Double probability = Double.parseDouble(columns[probCol]);
				regEx regexRHS = new regEx(lineNum, (columns[RHSCol]));
				// The stored RHS is the expanded form, with repetitions capped by repetitionLimit.
				String RHS = regexRHS.expand(repetitionLimit);							
				Productionrule productionRule = new Productionrule(columns, id, LHS, probability, RHS);
				tempGrammar.addProductionrule(productionRule);
				
				aLine = reader.readLine();
				lineNum += 1;
			}
		
			// The last grammar is added here because no boundary line follows it.
			grammarList.add(tempGrammar);
			
			return grammarList;
        }
		catch (IOException e) 
		{
			throw e;
		}
		catch (NumberFormatException e) 
		{
			throw new NumberFormatException("\nInvalid number format: Error while converting a string to a double.\n" +
											"Check values for probability in the input file.");
		}
	}
	
	/**
	 * isDecomposable checks if the LHS of the Production rule is the same as a specific symbol in the RHS string of a production rule 
	 * to determine if the symbol is decomposable
	 */
	 public boolean isDecomposable(String symbol) {
		// A symbol is decomposable exactly when some rule has it as LHS; any other symbol is
		// written out as it is.
		for(Productionrule item: productionRules){
			if(item.getLHS().equals(symbol))
				return true;
		}
		return false;
	 }
	 
	 /**
	  * calculateTotalProbability sums the probabilities of all production rules with the given LHS
	  **/

	 public double calculateTotalProbability(String symbol) {
		 double totalProbability = 0;
		 for(Productionrule item: productionRules){
				if(item.getLHS().equals(symbol) )
					totalProbability += item.getProbability();
			}	
		 return totalProbability;
	}
	 /** pickProductionRule randomly picks a production rule with the given LHS, weighted by the rules' probabilities
	  */
	public Productionrule pickProductionRule(String symbol) {
		// Returns null when no rule has the symbol as LHS.
		Productionrule picked = null;
		// Weights are relative and need not sum to 1. Each rule owns the interval (prev, prev +
		// p]; with weights 0.2, 0.3 and 0.5, a draw of 0.35 picks the second rule.
		double totalProbability = calculateTotalProbability(symbol);
		Random rand = new Random();
		double random = rand.nextDouble() * totalProbability;
		// nextDouble may return 0, which lies in no interval.
		if (random == 0)
			random = 1;
		
		/* find the intervals to which the corresponding productionID relates to determine which productionID should be returned  */				
		double prevProbability = 0;
		for (Productionrule item : productionRules) {

				if ((item.getLHS().equals(symbol))){

					if (random  <= item.getProbability() + (prevProbability) && random > (prevProbability))
						picked = item;
					
					prevProbability = prevProbability + item.getProbability();	
				}
		}	
	    
		return picked;	
		
	}
  /**
   * 
   * The generateSeq method generates sequences and closes the writer afterwards
  * @param grammarNum The number of the grammar (not used)
  * @param numOfSeq The number of sequences to be created
  * @param writer The stream to write a list of activities to
  * @param colDelim the column delimiter
   */

	public void generateSeq(int grammarNum, int numOfSeq, PrintWriter writer, String colDelim) {

		for(int i = 0; i < numOfSeq; i++){
			Productionrule start = pickProductionRule(startSymbol);
			// Each line ends with colDelim, since decompose appends it after every terminal.
			String actSeq = decompose(start, colDelim);
			writer.println(actSeq);
		}
		writer.close();
	}
	
	/**
	 * decompose decomposes every symbol in the RHS string into its decomposable elements and joins the results with the column delimiter
	 * This method uses isDecomposable method to check if the parsed RHS is decomposable
	 * The grammars are visited recursively till all symbols are decomposed	
	 */
	public String decompose(Productionrule rule, String colDelim) {
		
		// The recursion ends only when the chosen rules eventually lead to terminals.
		String seq = "", symbol;
		String rhs = rule.getRHS();
		
		// Each character is one symbol unless it opens a bracket, so "A(BC)D" gives A, BC and D. A
		// bracketed symbol that is not decomposable keeps its brackets in the output.
		for(int i = 0; i < rhs.length(); i ++){			
			if(rhs.charAt(i) != leftBracketSymbolUnit){
			
				symbol = Character.toString(rhs.charAt(i));
				if (isDecomposable(symbol) == false) 					
					seq += symbol + colDelim;
				else 
					seq += decompose(pickProductionRule(symbol), colDelim);
			
			}
			else{
				// In "A(BC)D", '(' is at index 1 and symbol is "BC". The skip below moves i to 4,
				// the ')', and the loop's i++ reaches D at 5.
				symbol = collectString(i + 1, rightBracketSymbolUnit, rhs);
				if (isDecomposable(symbol) == false) 							
					seq += leftBracketSymbolUnit + symbol + rightBracketSymbolUnit + colDelim;
				else
					seq += decompose(pickProductionRule(symbol), colDelim);
					 
				// skip past the bracketed symbol and the closing bracket
				i += symbol.length() + 1;
			}
		}
	return seq;
	}

	/** collectString returns the string contained within the brackets
	 */
	public String collectString(int curIndex, char stopPoint, String expression)
	{
		String  collectedString = "";
		
		// If there is no closing bracket, the rest of the string is returned.
		for(int i = curIndex; i < expression.length() && expression.charAt(i) != stopPoint; i++ )
			collectedString += expression.charAt(i);
		
		return collectedString;
	}

	@Override
	public String toString() {
		String grammar = "";
		
		for(Productionrule item: productionRules) 
			grammar += item;
		
		if (grammar.length() == 0)
			return "Grammar not processed yet";
		else
			return grammar;
	}
	
}
