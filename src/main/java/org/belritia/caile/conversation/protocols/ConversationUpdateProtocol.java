/*
 * Defines the update events that describe conversation state, such as a conversation starting or
 * ending, media being played, prompts being shown and new log entries. Most classes extend
 * BaseEvent, which stores the actor and activity, and the prompt events go through
 * BasePromptShownEvent, which adds a Prompt. The writeXml overrides call super first, and most are
 * marked @OverridingMethodsMustInvokeSuper, so the XML holds the base fields, then the prompt,
 * then the subclass payload, and the XML constructors read in that same order.
 * ConversationLogUpdatedEvent stands apart: it extends Event directly and carries an activity with
 * a batch of ConversationEvent entries.
 */
package org.belritia.caile.conversation.protocols;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.ConversationEvent;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ConversationUpdateProtocol {
  private ConversationUpdateProtocol() {}  // Prevent instantiation.

  /**
   * Unlike the command protocol's BaseEvent, this one takes the actor before the activity, both in
   * its constructor and in the XML.
   */
  public static class BaseEvent extends Event {
    public final Activity activity;
    public final Agent actor;

    public BaseEvent(Agent actor, Activity activity) {
      this.actor = actor;
      this.activity = activity;
    }

    /**
     * Reads actor and then activity, matching writeXml. The Activity is rebuilt from its name
     * alone, which is passed as both constructor arguments.
     */
    protected BaseEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime);
      actor = Agent.forRole(in.readStringElement("actor"));
      String activityName = in.readStringElement("activity");
      activity = new Activity(activityName, activityName);
    }

    public Activity getActivity() {
      return activity;
    }

    public Agent getActor() {
      return actor;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("actor", actor.getRole());
      out.writeElement("activity", activity.getName());
    }
  }

  /**
   * Shared base for the prompt-shown events. It writes the Prompt right after the base fields, so
   * subclasses append their own elements after it.
   */
  public static class BasePromptShownEvent extends BaseEvent {
    public final Prompt prompt;

    public BasePromptShownEvent(Agent actor, Activity activity, Prompt prompt) {
      super(actor, activity);
      this.prompt = prompt;
    }

    public BasePromptShownEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    public Prompt getPrompt() {
      return prompt;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
  }

  public static class ConversationStartedEvent extends BaseEvent {
    public ConversationStartedEvent(Agent actor, Activity activity) {
      super(actor, activity);
    }

    public ConversationStartedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
    }
  }

  public static class ConversationEndedEvent extends BaseEvent {
    public ConversationEndedEvent(Agent actor, Activity activity) {
      super(actor, activity);
    }

    public ConversationEndedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
    }
  }

  /**
   * Keeps a private prompt reference alongside the inherited public field. Both constructors set
   * it to the same Prompt that the superclass holds, and getPrompt returns it.
   */
  public static class AgentMediaPlayedEvent extends BasePromptShownEvent {
    private final Prompt prompt;

    public AgentMediaPlayedEvent(Agent actor, Activity activity, Prompt prompt) {
      super(actor, activity, prompt);
      this.prompt = prompt;
    }

    public AgentMediaPlayedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      // super.getPrompt() is needed here because this class's own getPrompt override would return
      // the private field, which is still unassigned at this point.
      prompt = super.getPrompt();
    }

    @Override
    public Prompt getPrompt() {
      return prompt;
    }

    /**
     * Adds no elements, so the XML is identical to that of BasePromptShownEvent.
     */
    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
    }
  }

  public static class NullPromptShownEvent extends BasePromptShownEvent {
    public NullPromptShownEvent(Agent actor, Activity activity, Prompt prompt) {
      super(actor, activity, prompt);
    }

    public NullPromptShownEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
    }
  }

  /**
   * Adds the button label, written as "button-text" after the prompt. Unlike the command event, it
   * has no constructor that supplies a default label.
   */
  public static class ContinuePromptShownEvent extends BasePromptShownEvent {
    private final String buttonText;

    public ContinuePromptShownEvent(Agent actor, Activity activity, Prompt prompt, String buttonText) {
      super(actor, activity, prompt);
      this.buttonText = buttonText;
    }

    public ContinuePromptShownEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime, in);
      buttonText = in.readStringElement("button-text");
    }

    public String getButtonText() {
      return buttonText;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("button-text", buttonText);
    }
  }

  /**
   * Choices are copied into an ImmutableList and serialized after the prompt as a "choices"
   * wrapper containing "choice" items.
   */
  public static class MultipleChoicePromptShownEvent extends BasePromptShownEvent {
    public final ImmutableList<Choice> choices;

    public MultipleChoicePromptShownEvent(Agent actor, Activity activity, Prompt prompt, List<Choice> choices) {
      super(actor, activity, prompt);
      this.choices = ImmutableList.copyOf(choices);
    }

    public MultipleChoicePromptShownEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime, in);
      choices = ImmutableList.copyOf(in.readCollectionElement("choices", "choice", Choice.VALUE_READER));
    }

    public ImmutableList<Choice> getChoices() {
      return choices;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeCollection(choices, "choices", "choice", Choice.VALUE_WRITER);
    }
  }

  /**
   * Has no payload beyond the prompt, so it keeps the base XML layout unchanged.
   */
  public static class FreeTextPromptShownEvent extends BasePromptShownEvent {
    public FreeTextPromptShownEvent(Agent actor, Activity activity, Prompt prompt) {
      super(actor, activity, prompt);
    }

    public FreeTextPromptShownEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime, in);
    }
  }

  /**
   * Adds entity and plurality lists, copied into immutable lists. The XML carries the entities
   * after the prompt as "entity" items under "entities".
   */
  public static class CausalQuestionPromptShownEvent extends BasePromptShownEvent {
    private final ImmutableList<String> entities;
    private final ImmutableList<String> pluralities;

    public CausalQuestionPromptShownEvent(Agent actor, Activity activity, Prompt prompt, List<String> entities,
        List<String> pluralities) {
      super(actor, activity, prompt);
      this.entities = ImmutableList.copyOf(entities);
      this.pluralities = ImmutableList.copyOf(pluralities);
    }

    public CausalQuestionPromptShownEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime, in);
      entities = ImmutableList.copyOf(in.readCollectionElement("entities", "entity", XmlReader.STRING_READER));
      pluralities = ImmutableList.of();
    }

    public ImmutableList<String> getEntities() {
      return entities;
    }

    public ImmutableList<String> getPluralities() {
      return pluralities;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeCollection(entities, "entities", "entity", XmlWriter.STRING_WRITER);
    }
  }

  /**
   * Extends Event directly, so it has no actor. It carries only an activity and the
   * ConversationEvent entries, kept in the order they were given.
   */
  public static class ConversationLogUpdatedEvent extends Event {
    public final Activity activity;
    public final ImmutableList<ConversationEvent> newEvents;

    public ConversationLogUpdatedEvent(Activity activity, List<ConversationEvent> newEvents) {
      this.activity = activity;
      this.newEvents = ImmutableList.copyOf(newEvents);
    }

    /**
     * Single-entry form. ImmutableList.of rejects a null entry, just as copyOf does in the list
     * form.
     */
    public ConversationLogUpdatedEvent(Activity activity, ConversationEvent newEvent) {
      this.activity = activity;
      this.newEvents = ImmutableList.of(newEvent);
    }

    /**
     * Reads the activity and then the "new-events" collection of "conversation-event" items, which
     * is the order writeXml uses.
     */
    public ConversationLogUpdatedEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime);
      String activityName = in.readStringElement("activity");
      activity = new Activity(activityName, activityName);
      newEvents = ImmutableList.copyOf(in.readCollectionElement("new-events", "conversation-event",
          ConversationEvent.VALUE_READER));
    }

    public Activity getActivity() {
      return activity;
    }

    public ImmutableList<ConversationEvent> getNewEvents() {
      return newEvents;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("activity", activity.getName());
      out.writeCollection(newEvents, "new-events", "conversation-event", ConversationEvent.VALUE_WRITER);
    }
  }
}
