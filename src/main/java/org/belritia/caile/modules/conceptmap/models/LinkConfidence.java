package org.belritia.caile.modules.conceptmap.models;

/**
 * What the student thinks about the correctness of the link.
 */
public enum LinkConfidence {
	
	//Descriptive text for each enum value
	CORRECT("This link is right."),
	UNCHECKED("I don't know if this is right or wrong."),
	MAYBE_WRONG("This link might be wrong."),
	INCORRECT("This link is not right."),
	
	//There are more specific versions for CORRECT, to account for the evidence.
	CORRECT_READ_EVIDENCE("This link is right. I found it while reading."), 
	CORRECT_QUIZ_EVIDENCE("This link is right. It was in a correct quiz question."),
	CORRECT_NO_EVIDENCE("This link is right.");

	private String text;
	
	private LinkConfidence(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Returns the constant name, not the descriptive text; use getText for display.
	 */
	public String toString() {
		return name();
	}
	
	/**
	 * Returns the first match in declaration order, or null. "This link is right." therefore maps
	 * to CORRECT, never to CORRECT_NO_EVIDENCE. A null text throws NullPointerException.
	 */
	public static LinkConfidence fromText(String text) {
		for(LinkConfidence candidate : values())
			if(text.equals(candidate.getText()))
				return candidate;
		return null;
	}
}
