/*
 * Defines the command events that travel on the event bus for a conversation. Each nested class
 * extends BaseEvent, which carries the activity and the acting agent, and adds its own payload,
 * such as a prompt, a list of choices, button text or a user's response. Every event has two
 * constructors: one that takes plain values, and one that rebuilds the event from an XmlReader
 * after handing the identifier and publish time to Event. That reading constructor consumes child
 * elements in exactly the order writeXml emits them, base fields first, so any change to one must
 * be matched in the other. Incoming lists are copied into Guava ImmutableLists when the event is
 * built.
 */
package org.belritia.caile.conversation.protocols;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.eventbus.Event;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ConversationCommandProtocol {
  private ConversationCommandProtocol() {}  // Prevent instantiation.

  /**
   * Common base of the command events. It holds the activity and actor and serializes them as the
   * first two child elements, activity before actor, which is the order every XML constructor in
   * this protocol expects. ConversationUpdateProtocol.BaseEvent writes the same two fields in the
   * opposite order, so the two formats are not interchangeable.
   */
  public static class BaseEvent extends Event {
    public final Activity activity;
    public final Agent actor;

    public BaseEvent(Activity activity, Agent actor) {
      this.activity = activity;
      this.actor = actor;
    }

    /**
     * Protected so that only subclasses call it. It reads activity and then actor, mirroring
     * writeXml. Only the activity name is stored in the XML, so the rebuilt Activity gets that
     * name as both constructor arguments. The actor is resolved from its role string through
     * Agent.forRole.
     */
    protected BaseEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime);
      String activityName = in.readStringElement("activity");
      activity = new Activity(activityName, activityName);
      actor = Agent.forRole(in.readStringElement("actor"));
    }

    public Activity getActivity() {
      return activity;
    }

    public Agent getActor() {
      return actor;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("activity", activity.getName());
      out.writeElement("actor", actor.getRole());
    }
  }

  /**
   * A request from the actor toward an addressee agent, with accompanying text. Like the actor,
   * the addressee is serialized only by its role and resolved again through Agent.forRole when
   * read.
   */
  public static class ConversationRequestEvent extends BaseEvent {
    public final Agent addressee;
    public final String text;

    /**
     * Convenience form that delegates with an empty text, so text is set even when the caller
     * supplies none.
     */
    public ConversationRequestEvent(Activity activity, Agent actor, Agent addressee) {
      this(activity, actor, addressee, "");
    }

    public ConversationRequestEvent(Activity activity, Agent actor, Agent addressee, String text) {
      super(activity, actor);
      this.addressee = addressee;
      this.text = text;
    }

    /**
     * Reads addressee and then text after the base fields, in the same order that writeXml writes
     * them.
     */
    public ConversationRequestEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      addressee = Agent.forRole(in.readStringElement("addressee"));
      text = in.readStringElement("text");
    }

    public String getText() {
      return text;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("addressee", addressee.getRole());
      out.writeElement("text", text);
    }
  }

  /**
   * Carries only the base activity and actor. It adds no XML elements, so the inherited writeXml
   * already describes it completely.
   */
  public static class StartConversationEvent extends BaseEvent {
    public StartConversationEvent(Activity activity, Agent actor) {
      super(activity, actor);
    }

    public StartConversationEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
    }
  }

  /**
   * Same shape as StartConversationEvent: no payload beyond the base fields and no writeXml
   * override. The two are told apart only by their class.
   */
  public static class EndConversationEvent extends BaseEvent {
    public EndConversationEvent(Activity activity, Agent actor) {
      super(activity, actor);
    }

    public EndConversationEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
    }
  }

  /**
   * Carries one Prompt, written as a "prompt" element through Prompt.VALUE_WRITER and read back
   * through Prompt.VALUE_READER.
   */
  public static class PlayMediaPromptEvent extends BaseEvent {
    public final Prompt prompt;

    public PlayMediaPromptEvent(Activity activity, Agent actor, Prompt prompt) {
      super(activity, actor);
      this.prompt = prompt;
    }

    public PlayMediaPromptEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    public Prompt getPrompt() {
      return prompt;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
  }

  /**
   * Same payload and XML layout as PlayMediaPromptEvent: the base fields followed by a single
   * prompt element.
   */
  public static class ShowNullPromptEvent extends BaseEvent {
    public final Prompt prompt;

    public ShowNullPromptEvent(Activity activity, Agent actor, Prompt prompt) {
      super(activity, actor);
      this.prompt = prompt;
    }

    public ShowNullPromptEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    public Prompt getPrompt() {
      return prompt;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
  }

  /**
   * Adds a button label to the prompt. The XML holds the label as a "button-text" element placed
   * after the prompt.
   */
  public static class ShowContinuePromptEvent extends BaseEvent {
    public final Prompt prompt;
    public final String buttonText;

    /**
     * Defaults the label to "Continue" when the caller gives none.
     */
    public ShowContinuePromptEvent(Activity activity, Agent actor, Prompt prompt) {
      this(activity, actor, prompt, "Continue");
    }

    public ShowContinuePromptEvent(Activity activity, Agent actor, Prompt prompt, String buttonText) {
      super(activity, actor);
      this.prompt = prompt;
      this.buttonText = buttonText;
    }

    /**
     * The prompt must be read before button-text, because writeXml emits them in that order.
     */
    public ShowContinuePromptEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
      buttonText = in.readStringElement("button-text");
    }

    public Prompt getPrompt() {
      return prompt;
    }

    public String getButtonText() {
      return buttonText;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
      out.writeElement("button-text", buttonText);
    }
  }

  /**
   * Prompt-only event that uses the same XML layout as the other single-prompt events in this
   * protocol.
   */
  public static class ShowFreeTextPromptEvent extends BaseEvent {
    public final Prompt prompt;

    public ShowFreeTextPromptEvent(Activity activity, Agent actor, Prompt prompt) {
      super(activity, actor);
      this.prompt = prompt;
    }

    public ShowFreeTextPromptEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    public Prompt getPrompt() {
      return prompt;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
  }

  /**
   * Pairs a prompt with an ordered list of choices.
   */
  public static class ShowMultipleChoicePromptEvent extends BaseEvent {
    public final Prompt prompt;
    public final ImmutableList<Choice> choices;

    public ShowMultipleChoicePromptEvent(Activity activity, Agent actor, Prompt prompt, List<Choice> choices) {
      super(activity, actor);
      this.prompt = prompt;
      // ImmutableList.copyOf snapshots the caller's list, so later changes to that list do not
      // reach the event. copyOf throws NullPointerException if the list contains a null element.
      this.choices = ImmutableList.copyOf(choices);
    }

    public ShowMultipleChoicePromptEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
      // Choices are read from a "choices" wrapper with one "choice" child per item, the same names
      // that writeCollection uses below. They keep their document order.
      choices = ImmutableList.copyOf(in.readCollectionElement("choices", "choice", Choice.VALUE_READER));
    }

    public Prompt getPrompt() {
      return prompt;
    }

    public ImmutableList<Choice> getChoices() {
      return choices;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
      out.writeCollection(choices, "choices", "choice", Choice.VALUE_WRITER);
    }
  }

  /**
   * Pairs a prompt with two string lists. Unlike most events here, its fields are private, so
   * callers reach the data only through the getters, which return the immutable copies.
   */
  public static class ShowCausalQuestionPromptEvent extends BaseEvent {
    private final Prompt prompt;
    private final ImmutableList<String> entities;
    private final ImmutableList<String> pluralities;

    public ShowCausalQuestionPromptEvent(Activity activity, Agent actor, Prompt prompt, List<String> entities,
        List<String> pluralities) {
      super(activity, actor);
      this.prompt = prompt;
      this.entities = ImmutableList.copyOf(entities);
      this.pluralities = ImmutableList.copyOf(pluralities);
    }

    public ShowCausalQuestionPromptEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
      // Entities are read from an "entities" wrapper that holds one "entity" string per item.
      entities = ImmutableList.copyOf(in.readCollectionElement("entities", "entity", XmlReader.STRING_READER));
      pluralities = ImmutableList.of();
    }

    public Prompt getPrompt() {
      return prompt;
    }

    public List<String> getEntities() {
      return entities;
    }

    public List<String> getPluralities() {
      return pluralities;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
      out.writeCollection(entities, "entities", "entity", XmlWriter.STRING_WRITER);
    }
  }

  /**
   * Carries a free-form description string, written as a "description" element after the base
   * fields.
   */
  public static class ShowEmoteEvent extends BaseEvent {
    public final String description;

    public ShowEmoteEvent(Activity activity, Agent actor, String description) {
      super(activity, actor);
      this.description = description;
    }

    public ShowEmoteEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      description = in.readStringElement("description");
    }
    
    public String getDescription() {
      return description;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("description", description);
    }
  }

  /**
   * Has the same fields and XML layout as PlayMediaPromptEvent, so the two are distinguished only
   * by their class.
   */
  public static class PlayMediaRequestedEvent extends BaseEvent {
    public final Prompt prompt;

    public PlayMediaRequestedEvent(Activity activity, Agent actor, Prompt prompt) {
      super(activity, actor);
      this.prompt = prompt;
    }

    public PlayMediaRequestedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    public Prompt getPrompt() {
      return prompt;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
  }

  /**
   * Carries the prompt it refers to and is laid out in XML like the other prompt-only events.
   */
  public static class ContinueRequestedEvent extends BaseEvent {
    public final Prompt prompt;

    public ContinueRequestedEvent(Activity activity, Agent actor, Prompt prompt) {
      super(activity, actor);
      this.prompt = prompt;
    }

    public ContinueRequestedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
    }

    public Prompt getPrompt() {
      return prompt;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
    }
  }

  /**
   * Records one Choice against its Prompt. Both are written as elements, prompt first, and are
   * read back in that order.
   */
  public static class ChoiceSelectedEvent extends BaseEvent {
    public final Prompt prompt;
    public final Choice choice;

    public ChoiceSelectedEvent(Activity activity, Agent actor, Prompt prompt, Choice choice) {
      super(activity, actor);
      this.prompt = prompt;
      this.choice = choice;
    }

    public ChoiceSelectedEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
      // Choice is decoded with its own VALUE_READER, so the choice element must hold whatever
      // Choice.VALUE_WRITER produced.
      choice = in.readElement("choice", Choice.VALUE_READER);
    }

    public Prompt getPrompt() {
      return prompt;
    }

    public Choice getChoice() {
      return choice;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
      out.writeElement("choice", choice, Choice.VALUE_WRITER);
    }
  }

  /**
   * Holds the prompt and a text response. The response is written as a "response" string element
   * after the prompt.
   */
  public static class FreeTextEnteredEvent extends BaseEvent {
    public final Prompt prompt;
    public final String response;

    public FreeTextEnteredEvent(Activity activity, Agent actor, Prompt prompt, String response) {
      super(activity, actor);
      this.prompt = prompt;
      this.response = response;
    }

    public FreeTextEnteredEvent(UUID identifier, Long publishTime, XmlReader in) throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
      response = in.readStringElement("response");
    }

    public Prompt getPrompt() {
      return prompt;
    }

    public String getResponse() {
      return response;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
      out.writeElement("response", response);
    }
  }

  /**
   * Holds a prompt and three strings (source name, effect and target name), kept in private fields
   * behind getters.
   */
  public static class CausalQuestionSelectedEvent extends BaseEvent {
    private final Prompt prompt;
    private final String sourceName;
    private final String effect;
    private final String targetName;

    public CausalQuestionSelectedEvent(Activity activity, Agent actor, Prompt prompt, String sourceName, String effect,
        String targetName) {
      super(activity, actor);
      this.prompt = prompt;
      this.sourceName = sourceName;
      this.effect = effect;
      this.targetName = targetName;
    }

    public CausalQuestionSelectedEvent(UUID identifier, Long publishTime, XmlReader in)
        throws XMLStreamException {
      super(identifier, publishTime, in);
      prompt = in.readElement("prompt", Prompt.VALUE_READER);
      // The three strings are read in the order source, effect, target, which must stay aligned
      // with writeXml.
      sourceName = in.readStringElement("sourceName");
      effect = in.readStringElement("effect");
      targetName = in.readStringElement("targetName");
    }

    public Prompt getPrompt() {
      return prompt;
    }

    public String getSourceName() {
      return sourceName;
    }

    public String getEffect() {
      return effect;
    }

    public String getTargetName() {
      return targetName;
    }

    @Override
    public void writeXml(XmlWriter out, boolean compact) throws XMLStreamException {
      super.writeXml(out, compact);
      out.writeElement("prompt", prompt, Prompt.VALUE_WRITER);
      // These element names are camel-case rather than hyphenated like "button-text", and the
      // reading constructor uses the same spelling.
      out.writeElement("sourceName", sourceName, XmlWriter.STRING_WRITER);
      out.writeElement("effect", effect, XmlWriter.STRING_WRITER);
      out.writeElement("targetName", targetName, XmlWriter.STRING_WRITER);
    }
  }
}
