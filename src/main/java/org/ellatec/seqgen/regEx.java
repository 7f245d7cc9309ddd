package org.ellatec.seqgen;

import java.util.ArrayList;
import java.util.Random;

import org.ellatec.datatools.utils.ELLATECException;

/**
 * Class definition to convert a regular expression into a sequence (only works for extended BNF regular expressions)
 * Two kinds of regular expressions:
 * 1. Lexical production rules for built-in elements: 
 * <final_element> ::= <symbolic_unit><multi> | [<symbolic_unit><multi>]
 * <combination_term> ::= <final_element> <combination_term>| [<final_element> <combination_term>]
 * <symbolic_unit> ::= any character
 * <multi> ::= + | * | {n-m} | -
 * 2. Syntactic production rules for user-defined symbols:
 * <define_symbol> ::= dim1value dim2value ... dimNvalue : <symbolic_unit>
 */
public class regEx{
	
	// int field denoting the ID of the current production rule
	private int ruleID;
	// the symbol on the right side of the production
	private String symbolUnit;
	// optional lower bound on the repetitions
	private int repLowerBound;
	// optional upper bound on the repetitions
	private int repUpperBound;
	// optional char field denoting the repetitions of the symbol (by default, 1)
	private char repetition;
	// recursive data structure to store all the children (elements) on the right side of the current production rule
	private ArrayList<regEx> children = new ArrayList<regEx>();
	// set to true if the expression has no '[', ']' or symbol delimiter, therefore is a terminal element
	private boolean isTerminal;
	// characters for multiplicity
	static public String multiplicityDelim = "+*{}-";
	// multiplicity begin and end symbol
	static public char multiplicityLeft = '{';
	static public char multiplicityRight = '}';
	// character delimiting the symbols of an expression
	static public char symbolDelim = ' ';
	// characters for symbols with length not equal to 1
	static public char leftBracketSymbolUnit = '(';
	static public char rightBracketSymbolUnit = ')';
	static public char leftBracketSymbol = '[';
	static public char rightBracketSymbol = ']';
	// zero to many and one to many char
	static public char zeroToManyChar = '*';
	static public char oneToManyChar = '+';
		
	public regEx(int id, String expression) throws ELLATECException{
		// set the current production rule's id
		ruleID = id;
		
		// if no brackets or delimiters, then this is a terminal expression
		if(this.checkBase(expression)){
			this.isTerminal = true;

			// the symbol has form (<symbol>)<repetition> or alternatively <symbol><repetition>
			if(expression.charAt(0) == leftBracketSymbolUnit) {  
				int matchingRightBracket = matchingBracketIndex("symbolUnit", 0, expression);
				symbolUnit = expression.substring(0, matchingRightBracket+1);
			} else{
				// single symbol
				symbolUnit = Character.toString(expression.charAt(0));
			}
			

			// if no further characters:
			if(expression.length() == 1){
				// the default repetition is 1
				repetition = '1';
			} else{
				// else set repetition
				if(expression.charAt(0) != leftBracketSymbolUnit){					
					this.setRepetition(1, expression);
				} else{
					// if the first element is a symbol with ( and ), then find its repetition
					int matchingRightBracket = matchingBracketIndex("symbolUnit", 0, expression);
					setRepetition(matchingRightBracket+1, expression);
				}
			}
		} else{
			// this is not a terminal expression
			// collect characters into the string symbolUnit until either reaching a bracket or the end of string
			int braceSetsCount = 0;
			for(int i=0; i<expression.length(); i++){
				
				// first consider the cases when the expression starts with or contains '[' or ']'
				// if encounter ']' or ')', it means no matching '[' or '(' is found
				if(expression.charAt(i) == rightBracketSymbol || expression.charAt(i) == rightBracketSymbolUnit){
					throw new ELLATECException("Invalid expression: Matching left bracket '[' or '(' not found for production rule with id " 
				+ ruleID);
				} 
				
				// if encounter '[', substring within the brackets can become a child
				else if(expression.charAt(i) == leftBracketSymbol){
					braceSetsCount++;
					int matchingRightBracket = matchingBracketIndex("symbol", i, expression);
					String symbol = expression.substring(i+1, matchingRightBracket);
					
					// find the end of the multiplicity following the group
					int repEnd = matchingRightBracket+1;
					while(repEnd < expression.length() && (multiplicityDelim.contains(expression.charAt(repEnd)+"") || Character.isDigit(expression.charAt(repEnd)))) repEnd++;
					
					// get the repetition if the group is the whole expression, otherwise make the group with its repetition a child
					regEx tempChild;
					if(i == 0 && repEnd == expression.length()){
						this.setRepetition(matchingRightBracket+1, expression);
						// create a child
						tempChild = new regEx(ruleID, symbol);
					}else{
						this.repetition = '1';
						// create a child
						tempChild = new regEx(ruleID, leftBracketSymbol + expression.substring(i, repEnd) + rightBracketSymbol);
					}
					children.add(tempChild);
					
					// go to the next index outside the brackets
					i = matchingRightBracket;
				}
				
				// special situation for symbol unit with length not equal to 1 enclosed by ()
				else if(expression.charAt(i) == leftBracketSymbolUnit){
					int matchingRightBracket = matchingBracketIndex("symbolUnit", i, expression);
					String symbolWithRep = collectString(i, symbolDelim, expression);
					this.repetition = '1';
					// create a child
					regEx tempChild = new regEx(ruleID, symbolWithRep);
					children.add(tempChild);
					i = matchingRightBracket;
				}				
				
				// when reach a multiplicity specification, a digit or the symbol delimiter, skip
				else if(multiplicityDelim.contains(expression.charAt(i)+"") || Character.isDigit(expression.charAt(i)) || expression.charAt(i) == symbolDelim) continue;
				else{
					String symbolWithRep = collectString(i, symbolDelim, expression);
					this.repetition = '1';
					// create a child
					regEx tempChild = new regEx(ruleID, symbolWithRep);
					children.add(tempChild);
				}
			}
		}
	}
	
	// return a new string from current index up to the given stop point
	public String collectString(int curIndex, char stopPoint, String expression){
		String collectedString = "";
		for(int i=curIndex; i<expression.length(); i++){
			// if reach stop point, return the collected string
			if(expression.charAt(i) == stopPoint){
				return collectedString;
			}
			collectedString = collectedString + expression.charAt(i);
		}
		return collectedString;
	}
	
	public boolean checkBase(String expression){
		// check if the string contains any bracket or delimiter character:
		for(int i=0; i<expression.length(); i++){
			if(expression.charAt(i) == leftBracketSymbol || expression.charAt(i) == rightBracketSymbol || expression.charAt(i) == symbolDelim){
				// if any of these chars exists, then this is not a base condition
				return false;
			}
		}
		// this is a base condition
		return true;		
	}
	
	public String getSymbolUnit(){
		return symbolUnit;
	}
	
	public String getRepetition(){
		// if range multiplication
		if(this.repetition == '\u0000') return this.repLowerBound + " " + this.repUpperBound;
			
		return this.repetition+"";
	}
	
	// set up the repetition from the character at the given index
	public void setRepetition(int repetitionIndex, String expression){
		// if the index exceeds the string length, default to 1
		if(repetitionIndex >= expression.length()){
			this.repetition = '1';
		}
		else if(expression.charAt(repetitionIndex) == oneToManyChar){
			this.repetition = oneToManyChar;
		}
		else if(expression.charAt(repetitionIndex) == zeroToManyChar){
			this.repetition = zeroToManyChar;
		}
		// if there is a range {n-m} at the repetition index:
		else if(expression.charAt(repetitionIndex) == '{'){
			String lowerBound = collectString(repetitionIndex+1, '-', expression);
			String upperBound = collectString(repetitionIndex+2+lowerBound.length(), '}', expression);
			this.repLowerBound = Integer.parseInt(lowerBound);
			this.repUpperBound = Integer.parseInt(upperBound);
			
		} else{
			this.repetition = '1';
		}
	}
	
	// find the next matching bracket given a certain option(symbol or symbolUnit)
	// left index should point to '[' or '('
	public int matchingBracketIndex(String option, int leftIndex, String expression) throws ELLATECException{
		// right bracket index
		int rightBracketIndex = 0;
		// bracket count
		int leftBracketCount = 0;
		// set up the brackets for option
		char leftBracket, rightBracket;
		if(option.equals("symbol")){
			leftBracket = leftBracketSymbol;
			rightBracket = rightBracketSymbol;
		}
		else{
			leftBracket = leftBracketSymbolUnit;
			rightBracket = rightBracketSymbolUnit;
		}

		for(int i=leftIndex+1; i<expression.length(); i++){
			// encountered a left bracket, increment by 1 (enclosed within the current bracket)
			if(expression.charAt(i) == leftBracket){
				leftBracketCount++;
				
			} 
			// right but not matched
			else if(expression.charAt(i) == rightBracket && leftBracketCount > 0){
				leftBracketCount--;
			}
			// could be matched
			else if(expression.charAt(i) == rightBracket && leftBracketCount == 0){
				rightBracketIndex = i;
				break;
			}
		}
		
		// if not matched, throw an exception
		if(rightBracketIndex == 0){
			throw new ELLATECException("Invalid expression: Matching right bracket ']' or ')' not found for production rule with id "+ruleID);
		}else return rightBracketIndex;
	}
	
	// getter for children
	public ArrayList<regEx> getChildren(){
		return this.children;
	}
	
	// print out all its children
	public String printChildren(){
		String result = "";
		for(int i=0; i<this.children.size(); i++){
			result = result + this.children.get(i).toString() + "\n";
		}
		return result;
	} 
	
	// print out itself
	@Override
	public String toString(){
		return symbolUnit+" "+repetition;
	}
	
	// expand the current regular expression recursively into a concrete sequence, with repLimit denoting the upper bound for
	// multiplication when * and + multiplicity specifications are encountered
	public String expand(int repLimit){
		String expandedString = ""; 
		String tempString = "";
		Random rand = new Random();
		// repetition value to be assigned to the expression
		int rep = 0;
		
		// select a repetition value
		if(getRepetition().length() > 1){
			// if there are multiple symbols denoting the range of multiplication{n m} (especially when rep = 0)
			rep = rand.nextInt(repUpperBound-repLowerBound+1) + repLowerBound;
		}else if(this.repetition == '*'){
			rep = rand.nextInt(repLimit);
		}else if(this.repetition == '+'){
			// +
			rep = rand.nextInt(repLimit) + 1;
		}
		else rep = 1;
		

		// if this is a terminal expression, then return the result directly
		if(this.isTerminal){ 
			for (int i = 0; i < rep; i++) {
				expandedString = expandedString + this.symbolUnit;
			}
			return expandedString;
		} else{
			// recursively expand all the children of the current node
			for(int i = 0; i < children.size(); i++){
				tempString = tempString + children.get(i).expand(repLimit);
			}

			for (int j = 0; j < rep; j++) {
				expandedString = expandedString + tempString;
			}
			return expandedString;		
		}
	}

	
}
