/*
 * Pairs a user name with a subject id; hash maps key it by identity.
 */
package org.belritia.caile.analysis.models;

public class Subject {
    public final String userName;
    public final String subjectId;

    public Subject(String userName, String subjectId) {
        this.userName = userName;
        this.subjectId = subjectId;
    }
}
