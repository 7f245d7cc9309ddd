/*
 * Keeps the state of one conversation activity: whether a conversation is active, the current
 * prompt and the history of utterances and emotes. Command events for its activity are turned into
 * update events on the bus. Most commands also add to the history. updateHistory keeps the history
 * in memory, appends each event as an XML string in the store under a per-activity key, and
 * publishes it in a ConversationLogUpdatedEvent. Startup retains the store and session and reloads
 * the history, and appStarted then republishes all of it. Prompt, emote and answer commands are
 * ignored unless a conversation has been started and not yet ended.
 */
package org.belritia.caile.conversation.controllers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.models.ConversationEvent;
import org.belritia.caile.conversation.models.Emote;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.conversation.models.Utterance;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * Controller for an {@link Activity} during which a conversation takes place. Maintains the current
 * conversational state.
 */
public class ConversationActivityController extends AbstractActivityController {
    /** The key under which the conversation history will be stored. */
    private static final String HISTORY_KEY = "conversationHistory";

    /** The underlying persistence service used to persist conversation history. */
    private final PersistenceService store;

    /** The session service provides access to the current simulation time. */
    private final SessionService session;

    /** The key under which this controller's conversation history is stored. */
    @VisibleForTesting
    protected final String historyKey;

    /** The active state of the conversation. */
    private boolean conversationActive;

    /** The current prompt, if any. */
    private Prompt currentPrompt;

    /**
     * The history of the conversation thus far. Each element is either an {@link Utterance} or an
     * {@link org.belritia.caile.conversation.models.Emote}.
     */
    private List<ConversationEvent> history;

    /**
     * Starts inactive with no prompt and an empty history; the stored history is loaded only in
     * activityControllerStartUp.
     */
    @Inject
    public ConversationActivityController(EventBusService bus,
                                          PersistenceService store,
                                          SessionService session,
                                          Activity activity,
                                          @UserAgent Agent userAgent) {
        super(bus, activity, userAgent);
        this.store = store;
        this.session = session;
        // Built from the activity name and HISTORY_KEY, so each activity keeps its history under
        // its own key.
        historyKey = makeStoreKey(activity.getName(), HISTORY_KEY);
        conversationActive = false;
        currentPrompt = null;
        history = Lists.newArrayList();
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent e) {
        // An empty history publishes nothing. Otherwise the whole loaded history is sent at once,
        // so log views can show earlier exchanges.
        if(!history.isEmpty()) {
            bus.publish(new ConversationUpdateProtocol.ConversationLogUpdatedEvent(activity, history));
        }
    }

    @Override
    protected boolean canExit() {
        // Exit is refused while a conversation is active, and exitDeniedMessage gives the reason.
        if(!conversationActive) {
            return true;
        } else {
            exitDeniedMessage = "You need to finish your conversation before you can exit the program.";
            return false;
        }
    }

    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
        notifyReadyToExit();
    }

    @Override
    protected void activityControllerStartUp() throws Exception {
        // Retained in this order and released in reverse in activityControllerShutDown.
        store.retain();
        session.retain();
        // Cleared before reloading so that a repeated startup does not duplicate entries.
        history.clear();
        // Each stored value holds one event's XML under the root "conversation-event", the same
        // root that eventToXmlString writes.
        for(String eventXml : store.getValues(historyKey)) {
            history.add(ConversationEvent.readXml(new XmlReader(new StringReader(eventXml), "conversation-event")));
        }
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
        session.release();
        store.release();
    }

    @VisibleForTesting
    protected static String eventToXmlString(ConversationEvent event) {
        // Serializes one event to a string; an XMLStreamException is rethrown unchecked.
        try {
            StringWriter eventXml = new StringWriter();
            XmlWriter out = new XmlWriter(eventXml, "conversation-event");
            event.writeXml(out);
            out.close();
            return eventXml.toString();
        } catch(XMLStreamException e) {
            throw Throwables.propagate(e);
        }
    }

    @VisibleForTesting
    private void updateHistory(ConversationEvent event) {
        // Memory is updated first, then the store, then listeners. If the append fails, the event
        // stays in memory, the exception propagates unchecked and nothing is published. Only the
        // new event is published, unlike the full list sent by appStarted.
        history.add(event);
        try {
            store.appendValue(historyKey, eventToXmlString(event));
        } catch(PersistenceException e) {
            throw Throwables.propagate(e);
        }
        bus.publish(new ConversationUpdateProtocol.ConversationLogUpdatedEvent(activity, ImmutableList.of(event)));
    }

    @Subscribe
    public void handleStartConversation(ConversationCommandProtocol.StartConversationEvent event) {
        // A start for an already active conversation publishes nothing.
        if(event.activity.equals(activity) && !conversationActive) {
            conversationActive = true;
            bus.publish(new ConversationUpdateProtocol.ConversationStartedEvent(event.getActor(), activity));
        }
    }

    @Subscribe
    public void handleEndConversation(ConversationCommandProtocol.EndConversationEvent event) {
        // An end is honored only while active; it also clears the current prompt.
        if(event.activity.equals(activity) && conversationActive) {
            conversationActive = false;
            currentPrompt = null;
            bus.publish(new ConversationUpdateProtocol.ConversationEndedEvent(event.getActor(), activity));
        }
    }

    @Subscribe
    public void handlePlayMediaPromptEvent(ConversationCommandProtocol.PlayMediaPromptEvent event) {
        // Media prompts are forwarded whether or not a conversation is active, and they are not
        // recorded in the history.
        if(event.activity.equals(activity)) {
            bus.publish(new ConversationUpdateProtocol.AgentMediaPlayedEvent(event.getActor(), activity, event.prompt));
        }
    }

    @Subscribe
    public void handleShowNullPrompt(ConversationCommandProtocol.ShowNullPromptEvent event) {
        // The shown event is published before the history is updated, so listeners see the prompt
        // before the log entry. The prompt text is logged as the actor's utterance.
        if(event.activity.equals(activity) && conversationActive) {
            currentPrompt = event.prompt;
            bus.publish(new ConversationUpdateProtocol.NullPromptShownEvent(event.getActor(), activity, currentPrompt));
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor, event.prompt.text));
        }
    }

    @Subscribe
    public void handleShowContinuePrompt(ConversationCommandProtocol.ShowContinuePromptEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            currentPrompt = event.prompt;
            bus.publish(new ConversationUpdateProtocol.ContinuePromptShownEvent(event.getActor(), activity, currentPrompt, event.getButtonText()));
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor, event.prompt.text));
        }
    }

    @Subscribe
    public void handleShowMultipleChoicePrompt(ConversationCommandProtocol.ShowMultipleChoicePromptEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            currentPrompt = event.prompt;
            bus.publish(new ConversationUpdateProtocol.MultipleChoicePromptShownEvent(event.getActor(), activity, currentPrompt, event.getChoices()));
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor, event.prompt.text));
        }
    }

    @Subscribe
    public void handleShowFreeTextPrompt(ConversationCommandProtocol.ShowFreeTextPromptEvent event) {
        // Free-text prompts update currentPrompt and are announced but add nothing to the history;
        // the reply is logged later by handleFreeTextEntered.
        if(event.activity.equals(activity) && conversationActive) {
            currentPrompt = event.prompt;
            bus.publish(new ConversationUpdateProtocol.FreeTextPromptShownEvent(event.getActor(), activity, currentPrompt));
        }
    }

    @Subscribe
    public void handleShowCausalQuestionPrompt(ConversationCommandProtocol.ShowCausalQuestionPromptEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            currentPrompt = event.getPrompt();
            bus.publish(new ConversationUpdateProtocol.CausalQuestionPromptShownEvent(event.getActor(),
                    activity,
                    currentPrompt,
                    event.getEntities(), event.getPluralities()));
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor, event.getPrompt().getText()));
        }
    }

    @Subscribe
    public void handleShowEmote(ConversationCommandProtocol.ShowEmoteEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            // Emotes go into the history but leave currentPrompt unchanged.
            updateHistory(new Emote(session.getCurrentEnvironmentTime(), event.actor, event.description));
        }
    }

    @Subscribe
    public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            // A continue request is logged as the fixed utterance "Continue." from the actor.
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor, "Continue."));
        }
    }

    @Subscribe
    public void handleChoiceSelected(ConversationCommandProtocol.ChoiceSelectedEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            // The text of the selected choice is logged as the actor's utterance.
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor, event.getChoice().getText()));
        }
    }

    @Subscribe
    public void handleFreeTextEntered(ConversationCommandProtocol.FreeTextEnteredEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor, event.getResponse()));
        }
    }

    @Subscribe
    public void handleCausalQuestionSelected(ConversationCommandProtocol.CausalQuestionSelectedEvent event) {
        if(event.activity.equals(activity) && conversationActive) {
            // The selection is rebuilt as a question. For example, source "rain", effect
            // "increases" and target "river level" give "If rain increases, then what will happen
            // to river level?"
            updateHistory(new Utterance(session.getCurrentEnvironmentTime(), event.actor,
                    "If " + event.getSourceName() +
                    " " + event.getEffect() +
                    ", then what will happen to " +
                    event.getTargetName() + "?"));
        }
    }

    @VisibleForTesting
    ConversationEvent lastConversationEvent() {
        // Returns null when the history is empty, otherwise the most recently added event.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }
}
