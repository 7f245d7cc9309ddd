/*
 * Watches survey submissions by the user agent in one survey activity. Through sense, it writes
 * true under the activity's name and the no-new-answers key when a submission has no newly
 * answered question.
 */
package org.belritia.apps.simself.agents.sensors;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.protocols.SurveyUpdateProtocol;
import org.belritia.caile.services.EventBusService;

/**
 * Flags when a survey is submitted without any answer whose ChangeType is ANSWERED.
 */
public class SurveySameAnswersSensor extends AbstractEventSensor {
  public static final String NO_NEW_ANSWERS = "no-new-answers";
  private final Activity activity;
  private final Agent userAgent;
  private final String namespace;
  private final AtomicBoolean setFlag = new AtomicBoolean(false);

  public SurveySameAnswersSensor(EventBusService bus, Activity surveyActivity, Agent userAgent) {
    super(bus);
    this.activity = surveyActivity;
    this.userAgent = userAgent;
    this.namespace = activity.getName();
  }

  @Override
  public void sense(BlackboardWriter nextState) {
    // The flag is cleared as it is read, so several unchanged submissions before one sense call
    // produce a single write.
    if (this.setFlag.compareAndSet(true, false)) {
      nextState.set(this.namespace, NO_NEW_ANSWERS, true);
    }
  }

  @Subscribe
  public void handleSurveySubmitted(SurveyUpdateProtocol.SurveySubmittedEvent event) {
    if (event.activity.equals(this.activity) &&
         event.actor.equals(this.userAgent)) {
      if (!anAnswerHasChanged(event.getAnswers())) {
        this.setFlag.set(true);
      }
    }
  }

  /**
   * Returns true at the first answer whose change type is ANSWERED; an empty list returns false,
   * so a submission with no answers also sets the flag.
   */
  private boolean anAnswerHasChanged(List<Answer> answers) {
    for (Answer answer : answers) {
      if (answer.getChangeType() == Answer.ChangeType.ANSWERED)
        return true;      
    }

    return false;
  }
}
