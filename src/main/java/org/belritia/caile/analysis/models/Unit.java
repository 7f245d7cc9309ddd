/*
 * Names a unit with its offering, app and lesson; StoreData checks each loaded row's offering and
 * app names against this unit.
 */
package org.belritia.caile.analysis.models;

public class Unit {
    public final String name;
    public final String offeringName;
    public final String appName;
    public final String lessonName;

    public Unit(String name, String offeringName, String appName, String lessonName) {
        this.name = name;
        this.offeringName = offeringName;
        this.appName = appName;
        this.lessonName = lessonName;
    }
}
