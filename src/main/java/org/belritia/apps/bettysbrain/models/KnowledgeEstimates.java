/*
 * Plain mutable holder of nine double estimates, one per topic area, with no methods, defaults or
 * range checks.
 */
package org.belritia.apps.bettysbrain.models;

public class KnowledgeEstimates {
    public double resourcesStructure;
    public double causalMapDef;
    public double conceptDef;
    public double causalRelationDef;
    public double sourceConceptDef;
    public double targetConceptDef;
    public double increaseDef;
    public double decreaseDef;
    public double subQuizVsFinalQuiz;
}
