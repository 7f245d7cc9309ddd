package org.ellatec.bettysbrain.util.reasoning;

import org.ellatec.bettysbrain.util.models.Entity;

public class CausalQuestion {
	private final Entity sourceEntity;
	private final Entity targetEntity;
	private final Effect effect;
	private final String questionString;

	public enum Effect {
		/**
		 * The singular form suits a singular subject ("increases"), and the plural form a plural
		 * one ("increase").
		 */
		INCREASES("increases", "increase", "+"),
		DECREASES("decreases", "decrease", "-");
		
		private String singular;
		private String plural;
		private String symbol;
		
		private Effect(String singular, String plural, String symbol) {
			this.singular = singular;
			this.plural = plural;
			this.symbol = symbol;
		}
		
		/**
		 * Return a string representation of the effect.
		 * 
		 * If plurality is singular, then this will return singular-type effect strings
		 * (e.g., "increases", "decreases")
		 * 
		 * If plurality is plural, this will result in plural-type strings (e.g., "increase", "decrease")
		 */
		public String toString(Entity.Plurality p) {
			// Any plurality other than SINGULAR gets the plural form. A null plurality throws at
			// the switch.
			switch (p) {
			case SINGULAR:
				return this.singular;
			case PLURAL:
				return this.plural;
			default:
				return this.plural;
			}
		}
		
		public String toSingularString() {
			return this.singular;
		}
		
		public String toPluralString() {
			return this.plural;
		}
		
		public String toSymbolString() {
			return this.symbol;
		}
		
		/**
		 * Used when an effect passes through a negative link.
		 */
		public Effect invert() {
			if (this.equals(INCREASES))
				return DECREASES;
			return INCREASES;
		}
		
		/**
		 * Accepts any of the three forms, so "increase", "increases" and "+" all give INCREASES.
		 * Returns null when nothing matches.
		 */
		public static Effect fromString(String str) {
			for (Effect e: values()) {
				if (e.toSingularString().equals(str) || e.toPluralString().equals(str) || e.toSymbolString().equals(str))
					return e;
			}
			return null;
		}
	}

	/**
	 * Constructs a question of the type:
	 * If <Source> <Effect>, then what happens to <Target>?
	 */
	public CausalQuestion(Entity source, Entity target, Effect effect) {
		this.sourceEntity = source;
		this.targetEntity = target;
		this.effect = effect;
		// Built once from the current names, for example "If the cats increase, then what happens
		// to the bunnies?" for a plural source.
		this.questionString = "If " + source.getName() + " " + effect.toString(source.getPlurality()) + 
				", then what happens to " + target.getName() + "?";
	}

	public Entity getSourceEntity() {
		return sourceEntity;
	}

	public Entity getTargetEntity() {
		return targetEntity;
	}
	
	/**
	 * For example, "increases"
	 * This would be used to construct a question of the form:
	 * "If the amount of cats increases, then what happens to the amount 
	 * of bunnies?"
	 */
	public Effect getEffect() {
		return effect;
	}
	
	public String getQuestionString() {
		return questionString;
	}
}
