package org.belritia.apps.simself.agents.behaviors;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.actions.PublishAndWait;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.services.EventBusService;

/**
 * Shows a prompt with a single continue button and stays running until the UI reports that this
 * prompt was continued.
 */
public class SendContinuePromptBehavior extends PublishAndWait {

  /**
   * The Activity on which to publish the UpdateEvent, and from which to receive a
   * corresponding update from the UI.
   */
  final private Activity conversationActivity;
  /**
   * The prompt to be displayed.
   */
  final private Prompt prompt;
  /**
   * The text for the continue button.
   */
  final private String buttonText;


  /**
   * Constructor.
   *
   * @param bus                  The EventBus on which to publish the event.
   * @param conversationActivity The activity on which to signal continuation, and from which to
   *                             receive
   *                             the continuation signal.
   * @param actor                The "bot" sending the question.
   * @param prompt               A Prompt to be displayed in the UI.
   * @param buttonText           The text for the continue button.
   */
  public SendContinuePromptBehavior(EventBusService bus, Activity conversationActivity,
                                    Agent actor, Prompt prompt, String buttonText) {
    // The argument order here is activity then actor, the reverse of
    // SendMultipleChoicePromptBehavior.
    super(bus, actor);
    this.conversationActivity = conversationActivity;
    this.prompt = prompt;
    this.buttonText = buttonText;
  }

  @Subscribe
  public void handleContinueRequested(
    ConversationCommandProtocol.ContinueRequestedEvent event) {
    // Matching is on activity and prompt only, not on actor, so continue events for other
    // conversations or prompts are ignored.
    if (event.getActivity().equals(this.conversationActivity) && event.getPrompt().equals(
      this.prompt)) {
      this.done();
    }
  }

  @Override
  protected Event createEvent() {
    return new ConversationCommandProtocol.ShowContinuePromptEvent(conversationActivity, actor,
                                                        prompt, buttonText);
  }

}
