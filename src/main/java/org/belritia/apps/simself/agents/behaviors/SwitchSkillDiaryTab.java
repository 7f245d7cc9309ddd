/*
 * Switches an agent's skill-diary survey to a given section and waits until the survey reports the
 * switch. createEvent sends only the section's id, and handleSurveyTabSwitched calls done() on the
 * matching report.
 */
package org.belritia.apps.simself.agents.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.protocols.SurveyCommandProtocol;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class SwitchSkillDiaryTab extends PublishAndWait {
    private final Activity surveyActivity;
    private final Section section;

    public SwitchSkillDiaryTab(
            EventBusService bus,
            Agent actor,
            Activity surveyActivity,
            Section section) {
        super(bus, actor);
        this.surveyActivity = surveyActivity;
        this.section = section;

    }

    @Override
    protected Event createEvent() {
        return new SurveyCommandProtocol.SwitchSurveyTabEvent(
                surveyActivity, actor, section.id);
    }

    @Subscribe
    public void handleSurveyTabSwitched(SurveyUpdateProtocol.SurveyTabSwitchedEvent event) {
        // The reply is matched by section id rather than by Section object, together with actor
        // and activity; any other report leaves the behavior waiting.
        if (event.actor.equals(this.actor) && 
            event.activity.equals(this.surveyActivity) &&
            event.sectionId.equals(this.section.id)) {
            this.done();
        }
    }
}
