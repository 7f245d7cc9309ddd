/*
 * Records when a given user agent last acted and publishes that time, in milliseconds, to the
 * blackboard. Each bus handler checks that the event came from userAgent and then calls
 * recordActivityTime, which stores the session time and raises the newData flag. Map, quiz, tab
 * and conversation events are checked by their actor; notebook and resource library events by the
 * requester of the triggering event. sense writes the stored time only while the flag is raised
 * and lowers it in the same atomic step, so each recorded change is published once. initialize
 * must run before sense or any handler, since it creates the flag and sets the starting time.
 */
package org.belritia.apps.bettysbrain.agents.sensors;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.joda.time.DateTime;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.SessionService;

public class UserActivitySensor extends AbstractEventSensor {

    public static final String LAST_USER_ACTION_TIME_KEY = "last-user-action-time-key";

    /**
     * userAgent decides whose actions count; owner only supplies its role to the namespace and is
     * not stored.
     */
    private final Agent userAgent;
    private final SessionService session;

    /**
     * Written by the handlers and read by sense; it starts as the session time taken in
     * initialize.
     */
    private DateTime lastUserActionTime;
    /**
     * True while lastUserActionTime holds a value that has not yet been written to the blackboard.
     */
    private AtomicBoolean newData;

    private final String namespace;

    public UserActivitySensor(EventBusService bus, Agent userAgent, SessionService session, Agent owner) {
        super(bus);
        this.userAgent = userAgent;
        this.session = session;
        this.namespace = getNamespaceFor(owner);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void initialize() {
        super.initialize();
        // Starting at true makes the first sense call publish the initialization time. Readers
        // such as UserIdleReasoner therefore measure idleness from startup, even before any user
        // action.
        newData = new AtomicBoolean(true);
        try {
            // The session is retained before getCurrentTime is called below, and terminate
            // releases it.
            session.retain();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        lastUserActionTime = session.getCurrentTime();
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void terminate() {
        // super.terminate runs before the release, mirroring initialize, where super.initialize
        // runs first.
        super.terminate();
        try {
            session.release();
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // compareAndSet both tests and clears the flag. A value recorded between two sense calls
        // is therefore written once, and a sense call with no new activity writes nothing.
        if(newData.compareAndSet(true, false)) {
            nextState.set(
                    namespace,
                    LAST_USER_ACTION_TIME_KEY,
                    lastUserActionTime.getMillis());
        }
    }

    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(
                agent.getRole(),
                "user-activity-sensor");
    }

    @Subscribe
    public void handleTabSwitched(AppUpdateProtocol.TabSwitchedEvent event) {
        // Map, quiz, tab and conversation events all compare the event's actor with userAgent
        // using equals; events from any other actor are ignored.
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleEntityAdded(CausalMapUpdateProtocol.EntityAddedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleEntityDeleted(CausalMapUpdateProtocol.EntityDeletedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleCausalLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleCausalLinkEffectChanged(CausalMapUpdateProtocol.CausalLinkSignChangedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleCausalLinkLabelChanged(CausalMapUpdateProtocol.CausalLinkLabelChangedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleMapObjectsMoved(CausalMapUpdateProtocol.MapObjectsMovedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleCausalLinkConfidenceChanged(CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleActiveQuizSelected(QuizUpdateProtocol.ActiveQuizSelectedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleQuizQuestionSelected(QuizUpdateProtocol.QuizQuestionSelectedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleContinueRequested(ConversationCommandProtocol.ContinueRequestedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleChoiceSelected(ConversationCommandProtocol.ChoiceSelectedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleCausalQuestionSelected(ConversationCommandProtocol.CausalQuestionSelectedEvent event) {
        if(event.getActor().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleNoteAdded(NotebookUpdateProtocol.NoteAddedEvent event) {
        // For notebook events, the user is identified by the requester of the request that
        // triggered the update, read from the public triggerEvent field.
        if(event.triggerEvent.getRequester().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleNoteRemoved(NotebookUpdateProtocol.NoteRemovedEvent event) {
        if(event.triggerEvent.getRequester().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleNoteTextUpdated(NotebookUpdateProtocol.NoteTextUpdatedEvent event) {
        if(event.triggerEvent.getRequester().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleNoteTagsUpdated(NotebookUpdateProtocol.NoteTagsUpdatedEvent event) {
        if(event.triggerEvent.getRequester().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleNavigationHistoryUpdated(ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent event) {
        // Resource library events expose the triggering request through a getter instead of a
        // field, but the requester check is the same.
        if(event.getTriggerEvent().getRequester().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleSearchResultsUpdated(ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent event) {
        if(event.getTriggerEvent().getRequester().equals(userAgent)) {
            recordActivityTime();
        }
    }

    @Subscribe
    public void handleSearchResultsCleared(ResourceLibraryUpdateProtocol.SearchResultsClearedEvent event) {
        if(event.getTriggerEvent().getRequester().equals(userAgent)) {
            recordActivityTime();
        }
    }

    /**
     * The time is stored before the flag is raised, so a sense call that sees the raised flag
     * reads this time. compareAndSet(false, true) leaves an already raised flag as it is. Several
     * actions between two sense calls therefore collapse into one write of the latest time.
     */
    private void recordActivityTime() {
        this.lastUserActionTime = session.getCurrentTime();
        newData.compareAndSet(false, true);
    }
}
