/*
 * Sorts a score into one of four bands, best first, and tests whether a band falls below
 * proficient or below advanced.
 */
package org.belritia.apps.bettysbrain.models;

public enum Proficiency {
    ADVANCED,
    PROFICIENT,
    BASIC,
    BELOW_BASIC;

    public static Proficiency ofScore(double score) {
        // Scores above 1.0 give null, not a band; for example, 0.9 is ADVANCED, 0.55 is BASIC, and
        // negative scores and NaN fall through to BELOW_BASIC.
        if (score > 1.0) {
            return null;
        }
        else if (score >= 0.9) {
            return ADVANCED;
        }
        else if (score >= 0.6) {
            return PROFICIENT;
        }
        else if (score >= 0.5) {
            return BASIC;
        }
        else {
            return BELOW_BASIC;
        }
    }

    public boolean isBelowProficient() {
        return this == BASIC || this == BELOW_BASIC;
    }

    public boolean isBelowAdvanced() {
        return this != ADVANCED;
    }
}
