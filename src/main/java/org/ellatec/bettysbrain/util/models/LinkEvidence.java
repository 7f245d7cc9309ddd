package org.ellatec.bettysbrain.util.models;

/**
 * Enum with link evidence values: a link is known to be correct or known to be incorrect.
 */
public enum LinkEvidence {

    CORRECT("correct"), INCORRECT("incorrect");

    private String value;

    LinkEvidence(String value) {
        this.value = value;
    }

    /**
     * Get the value of a link evidence class
     * 
     * @return truth value
     */
    public String getValue() {
        return value;
    }

    /**
     * Make LinkEvidence instance from String value
     * 
     * @return the matching LinkEvidence enum value, or null if none matches
     */
    public static LinkEvidence fromString(String s) {
        // Matches the lower-case value exactly and case-sensitively, so "CORRECT" and null both
        // give null instead of throwing.
        for (LinkEvidence le : LinkEvidence.values()) {
            if (le.getValue().equals(s)) {
                return le;
            }
        }
        return null;
    }

}
