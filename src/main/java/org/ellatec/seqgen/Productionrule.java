/*
 * Holds one grammar production rule, set only by the constructor: its ID, left-hand symbol,
 * relative probability and expanded right-hand string. Grammar.loadGrammar creates these, and
 * Grammar's weighted rule picking and decomposition read them.
 */
package org.ellatec.seqgen;

public class Productionrule {
	private String id;
	private String LHS;
	private double probability;
	private String RHS;
	
	public Productionrule(String [] columns, String newID , String newLHS, Double newProb, String newRHS) {
		this.id = newID;
		this.LHS = newLHS;
		this.probability = newProb;
		this.RHS = newRHS;
	}
	
	public String getID() {
		return id;
	}
	
	public String getLHS() {
		return LHS;
	}
	
	public String getRHS() {
		return RHS;
	}
	
	public double getProbability() {
		return probability;
	}
	
	@Override
	public String toString() {
		return this.id + " " + this.LHS + " " + this.probability + " " + this.RHS + "\n";
	}
}
