package org.ellatec.datatools.utils;

/** Standard checked exception used by the ELLATEC tools. */
public class ELLATECException extends Exception {

    /**
     * Checked, so callers must catch it or declare it in their throws clause.
     */
    public ELLATECException(String message) {
        super(message);
    }

}
