package org.ellatec.bettysbrain.util.models;

public enum CausalLinkCategory {
	CORRECT("Correct"),
	OTHER("Other"),
	SHORTCUT("Shortcut"),
	SHORTCUT_WRONG_EFFECT("Shortcut_Wrong_Effect"),
	WRONG_EFFECT("Wrong_Effect"),
	UNCATEGORIZED("Uncategorized");
	
	
	private final String display;
	
	/**
	 * Constructor of CausalLinkCategory
	 * @param display the description of this category
	 */
	private CausalLinkCategory(String display) {
		this.display = display;
	}
	
	/**
	 * To string method
	 */
	@Override
	public String toString() {
		return display;
	}
	
	/**
	 * Get the CausalLinkCategory by a given String
	 * @param category the CausalLinkCategory string value
	 * @return The CausalLinkCategory object
	 */
	public static CausalLinkCategory fromString(String category) {
		// Upper-casing maps each display string back to its constant, e.g. "Shortcut_Wrong_Effect"
		// to SHORTCUT_WRONG_EFFECT. Unknown names throw IllegalArgumentException and null throws
		// NullPointerException.
		return Enum.valueOf(CausalLinkCategory.class, category.toUpperCase(java.util.Locale.ROOT));
	}
} // End of CausalLinkCategory class
