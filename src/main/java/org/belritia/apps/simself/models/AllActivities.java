/*
 * Gathers five Activity instances, each picked by its Guice binding annotation, into one object
 * whose public final fields expose them; the constructor only stores each argument.
 */
package org.belritia.apps.simself.models;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import org.belritia.apps.simself.SimModule;
import org.belritia.caile.Activity;

/**
 * Holds the app's injected activities in one object.
 */
public class AllActivities {
    public final Activity conversation;
    /**
     * Filled from the binding marked with the SkillDiary qualifier.
     */
    public final Activity survey;
    public final Activity scienceResources;
    public final Activity notebook;
    public final Activity flowline;

    @Inject
    public AllActivities(@Named("CONVERSATION") Activity conversation,
                         @SimModule.SkillDiary Activity survey,
                         @Named("science_resources") Activity scienceResources,
                         @Named("notebook") Activity notebook,
                         @SimModule.FlowLineAnnotation Activity flowline) {
        this.conversation = conversation;
        this.survey = survey;
        this.scienceResources = scienceResources;
        this.notebook = notebook;
        this.flowline = flowline;
    }
}
