/*
 * Sets one question's value in a skill-diary survey for an agent and waits for the survey to
 * confirm it. createEvent builds the set-value command from the stored activity, section, question
 * and value, and handleQuestionValueSet calls done() when the matching confirmation arrives.
 */
package org.belritia.apps.simself.agents.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.protocols.SurveyCommandProtocol;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol;
import org.belritia.caile.services.EventBusService;

public class SetSkillDiaryValue extends PublishAndWait {
    private final Activity surveyActivity;
    private final Section section;
    private final Question question;
    private final int value;

    public SetSkillDiaryValue(
            EventBusService bus,
            Agent actor,
            Activity surveyActivity,
            Section section,
            Question question,
            int value) {
        super(bus, actor);
        this.surveyActivity = surveyActivity;
        this.section = section;
        this.question = question;
        this.value = value;

    }

    @Override
    protected Event createEvent() {
        return new SurveyCommandProtocol.SetQuestionValueEvent(
                surveyActivity, actor, section, question, value);
    }

    @Subscribe
    public void handleQuestionValueSet(SurveyUpdateProtocol.QuestionValueSetEvent event) {
        // The match covers actor, activity, section and question but not the value, so a
        // confirmation of any value on the same question by the same actor ends the wait.
        if (event.actor.equals(this.actor) && 
            event.activity.equals(this.surveyActivity) &&
            event.section.equals(this.section) &&
            event.question.equals(this.question)) {
            this.done();
        }
    }
}
