/*
 * Defines the common state of every coherence action: a UUID, a UTC start time and an optional end
 * time, the acting agent, an effectiveness value, the shared lesson data, and four collections of
 * action IDs that record support and contradiction. Subclasses decide the relations through the
 * four abstract predicates, the add methods record the results, and the getters hand out immutable
 * copies. writeXml emits the class name and then the common fields in a fixed order, and
 * subclasses append their own elements after calling super. readXml reads the class name and then
 * reflectively calls the subclass constructor that takes an XmlReader, which must consume the
 * elements in that same order.
 */
package org.belritia.caile.analysis.simself01.coherence.models;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.chrono.ISOChronology;
import org.belritia.caile.Agent;
import org.belritia.caile.analysis.simself01.models.LessonData;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * An action taken by CAILE that supports or contradicts other actions, or is supported or contradicted by actions.
 * These actions are used to determine whether the agent's behavior was coherent or incoherent.
 * Using elementary coherence theory, actions cohere if they support each other, and incoherence if they contradict.
 */
public abstract class AbstractAction {
    /** Whether an action was effective, ineffective, or effectiveness does not apply. */
    public enum Effectiveness { EFFECTIVE, INEFFECTIVE, NA }

    /**
     * Generated randomly for new actions and restored from XML otherwise, so an action keeps its
     * identity across a write and read; the ID collections below refer to other actions by this
     * value.
     */
    private final UUID id;
    private final DateTime startTime;
    /**
     * Not final because an action may be created without an end and closed later through
     * setEndTime; null means no end time yet.
     */
    private DateTime endTime;
    private final Agent actor;
    private final Effectiveness effectiveness;

    protected final LessonData lessonData;

    /**
     * Single IDs of actions this one supports or contradicts; writeXml does not emit them, so an
     * action read from XML starts with both sets empty.
     */
    private Set<UUID> supportedActionIds;
    private Set<UUID> contradictedActionIds;
    /**
     * Each entry is one set of IDs added as a unit by addSupportingActions or
     * addContradictingActions, kept in insertion order; only these two lists round-trip through
     * XML.
     */
    private List<Set<UUID>> supportingActionIds;
    private List<Set<UUID>> contradictingActionIds;

    protected AbstractAction(
            DateTime startTime, DateTime endTime, Agent actor, Effectiveness effectiveness, LessonData lessonData) {
        this.id = UUID.randomUUID();
        // Only the chronology and zone change, not the instant: a time of 10:00 at offset +02:00
        // becomes 08:00 UTC.
        this.startTime = startTime.toDateTime(ISOChronology.getInstanceUTC());
        // A null end time is accepted and left null, marking an action whose end is not yet known.
        if (endTime != null)
            this.endTime = endTime.toDateTime(ISOChronology.getInstanceUTC());
        this.actor = actor;
        this.effectiveness = effectiveness;

        this.lessonData = lessonData;

        this.supportedActionIds = Sets.newHashSet();
        this.contradictedActionIds = Sets.newHashSet();
        this.supportingActionIds = Lists.newArrayList();
        this.contradictingActionIds = Lists.newArrayList();
    }

    protected AbstractAction(
            DateTime startTime, Agent actor, Effectiveness effectiveness, LessonData lessonData) {
        this(startTime, null, actor, effectiveness, lessonData);
    }

    protected AbstractAction(XmlReader in, LessonData lessonData) throws XMLStreamException {
        // Elements must be read in exactly the order writeXml writes them, starting after the
        // class-name element that readXml has already consumed.
        this.id = UUID.fromString(in.readStringElement("id"));
        this.startTime = DateTime.parse(in.readStringElement("start-time"));
        String endTimeText = in.readStringElement("end-time");
        // writeXml stores a missing end time as an empty string, so both empty and absent text map
        // back to null.
        this.endTime = (endTimeText == null || endTimeText.isEmpty()) ? null : DateTime.parse(endTimeText);
        this.actor = Agent.forRole(in.readStringElement("actor"));
        this.effectiveness = Effectiveness.valueOf(in.readStringElement("effectiveness"));

        this.lessonData = lessonData;

        supportedActionIds = Sets.newHashSet();
        contradictedActionIds = Sets.newHashSet();

        supportingActionIds = Lists.newArrayList();
        // Each child element becomes one set, preserving the list order written by writeXml; an
        // empty wrapper yields an empty list.
        in.enterElement("supporting-action-sets");
        while (in.hasMoreElements()) {
            supportingActionIds.add(
                    Sets.newHashSet(
                            in.readCollectionElement(
                                    "supporting-action-set", "action-id", XmlReader.UUID_READER).iterator()));
        }
        in.exitElement();

        contradictingActionIds = Lists.newArrayList();
        in.enterElement("contradicting-action-sets");
        while (in.hasMoreElements()) {
            contradictingActionIds.add(
                    Sets.newHashSet(
                            in.readCollectionElement(
                                    "contradicting-action-set", "action-id", XmlReader.UUID_READER).iterator()));
        }
        in.exitElement();
    }

    public UUID getId() {
        return id;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setEndTime(DateTime endTime) {
        // Requires a non-null time, which is converted to UTC in the same way the constructor
        // converts it.
        this.endTime = endTime.toDateTime(ISOChronology.getInstanceUTC());
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public Duration getDuration() {
        // Throwables.propagate wraps the checked Exception in a RuntimeException and throws it, so
        // with no end time the method never returns. For a start of 10:00:00 and an end of
        // 10:00:05 it returns 5000 ms.
        if (this.endTime == null)
            Throwables.propagate(
                    new Exception("Cannot get the duration of an action without setting the endTime"));
        return new Duration(this.startTime, this.endTime);
    }

    public Agent getActor() {
        return actor;
    }

    public Effectiveness getEffectiveness() {
        return effectiveness;
    }

    public void addSupportedAction(UUID actionId) {
        this.supportedActionIds.add(actionId);
    }

    public void addContradictedAction(UUID actionId) {
        this.contradictedActionIds.add(actionId);
    }

    public void addSupportingActions(Set<UUID> actionIds) {
        // Copies the caller's set so later changes to it do not alter the recorded entry; passing
        // the same set twice adds two entries.
        this.supportingActionIds.add(Sets.newHashSet(actionIds.iterator()));
    }

    public void addContradictingActions(Set<UUID> actionIds) {
        this.contradictingActionIds.add(Sets.newHashSet(actionIds.iterator()));
    }

    public ImmutableList<UUID> getSupportedActions() {
        // Returns a snapshot whose order follows HashSet iteration and carries no meaning.
        return ImmutableList.copyOf(this.supportedActionIds);
    }

    public ImmutableList<UUID> getContradictedActions() {
        return ImmutableList.copyOf(this.contradictedActionIds);
    }

    public ImmutableList<ImmutableSet<UUID>> getSupportingActions() {
        // Both the inner sets and the outer list are copied, so callers cannot modify the stored
        // relations.
        List<ImmutableSet<UUID>> immutableSets = Lists.newArrayList();
        for (Set<UUID> set : supportingActionIds)
            immutableSets.add(ImmutableSet.copyOf(set));
        return ImmutableList.copyOf(immutableSets);
    }

    public ImmutableList<ImmutableSet<UUID>> getContradictingActions() {
        List<ImmutableSet<UUID>> immutableSets = Lists.newArrayList();
        for (Set<UUID> set : contradictingActionIds)
            immutableSets.add(ImmutableSet.copyOf(set));
        return ImmutableList.copyOf(immutableSets);
    }

    /** Returns true if this triggers the action. */
    abstract public boolean supports(AbstractAction action);

    /** Returns true if this repudiates the action. */
    abstract public boolean contradicts(AbstractAction action);

    /** Returns true if this is triggered by an action in the set. */
    abstract public boolean isSupportedBy(Set<AbstractAction> actions);

    /** Returns true if this is repudiated by an action in the set. */
    abstract public boolean isContradictedBy(Set<AbstractAction> actions);

    @OverridingMethodsMustInvokeSuper
    public void writeXml(XmlWriter out) throws XMLStreamException {
        // Written first so readXml can choose the concrete class before any constructor runs.
        out.writeElement("class-name", getClass().getName());
        out.writeElement("id", this.id.toString());
        out.writeElement("start-time", this.startTime.toString());
        // An empty string stands for a null end time and is read back as null.
        out.writeElement("end-time", this.endTime == null ? "" : this.endTime.toString());
        out.writeElement("actor", this.actor.getRole());
        out.writeElement("effectiveness", this.effectiveness.name());

        out.startElement("supporting-action-sets");
        for (Set<UUID> supportingActions : supportingActionIds) {
            out.writeCollection(supportingActions, "supporting-action-set", "action-id", XmlWriter.UUID_WRITER);
        }
        out.endElement();

        out.startElement("contradicting-action-sets");
        for (Set<UUID> contradictingActions : contradictingActionIds) {
            out.writeCollection(contradictingActions, "contradicting-action-set", "action-id", XmlWriter.UUID_WRITER);
        }
        out.endElement();
    }

    public static AbstractAction readXml(XmlReader in, LessonData lessonData) throws XMLStreamException {
        try {
            // Consumes the class-name element, which leaves the reader at the id element for the
            // constructor.
            Class<? extends AbstractAction> actionClass =
                    (Class<? extends AbstractAction>) Class.forName(in.readStringElement("class-name"));
            // Takes the first public constructor whose first parameter is XmlReader and passes it
            // the reader and the lesson data.
            for (Constructor<?> c : actionClass.getConstructors()) {
                if (c.getParameterTypes()[0].equals(XmlReader.class)) {
                    Constructor<? extends AbstractAction> constructor =
                            (Constructor<? extends AbstractAction>) c;
                    return constructor.newInstance(in, lessonData);
                }
            }
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                IllegalArgumentException | InvocationTargetException e) {
            // Each caught reflection failure is rethrown unchecked, so the null below is reached
            // only when no matching constructor exists.
            Throwables.propagate(e);
        }
        return null;
    }

    /** Used to sort in order of increasing start time (i.e., earlier first). */
    public static Comparator<AbstractAction> StartTimeComparator = new Comparator<AbstractAction>() {
        @Override
        public int compare(AbstractAction action1, AbstractAction action2) {
            // Compares instants; equal start times give 0, so their relative order after sorting
            // depends on the sort's stability.
            return action1.startTime.compareTo(action2.startTime);
        }
    };
}
