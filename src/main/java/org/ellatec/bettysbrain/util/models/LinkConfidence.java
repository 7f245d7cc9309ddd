package org.ellatec.bettysbrain.util.models;

/**
 * Enum with links confidence values, whether a links exist in the map (the modeler is confident it should be there), or not, or whether he is unsure of its existence
 */
public enum LinkConfidence {

    CORRECT("correct"), INCORRECT("incorrect"), UNCHECKED("unchecked");

    public static String PROPERTY_NAME = "confidence";

    private String text;

    LinkConfidence(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Make LinkConfidence instance from String value
     * 
     * @return the matching LinkConfidence enum value
     */
    public static LinkConfidence fromString(String s) {
        // Upper-cases s to match constant names, so "unchecked" gives UNCHECKED and toString
        // output round-trips. Unknown text throws IllegalArgumentException, and null throws
        // NullPointerException.
        return Enum.valueOf(LinkConfidence.class, s.toUpperCase(java.util.Locale.ROOT));
    }

}
