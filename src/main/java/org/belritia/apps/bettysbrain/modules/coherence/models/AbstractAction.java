/*
 * Base type for recorded student actions: each has an id, a UTC start time, an optional end time,
 * an actor and an effectiveness rating, plus ids of other actions that support or contradict it.
 * Subclasses define the support and contradiction relations through four abstract methods, and
 * this class stores the resulting id sets. Actions round-trip through XML: writeXml emits the
 * class name first, and readXml reads it, reflectively finds the subclass constructor that takes
 * an XmlReader and passes the stream on. Every constructor in the chain must therefore read
 * elements in exactly the order writeXml wrote them.
 */
package org.belritia.apps.bettysbrain.modules.coherence.models;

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
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * An abstract class for an action in a student's path of interacting with a computer tutor.
 */
public abstract class AbstractAction {
    /**
     * Random for newly built actions and restored from XML otherwise, so one action keeps the same
     * id across save and load.
     */
    private final UUID id;

    private final DateTime startTime;
    private DateTime endTime; // for actions without an endTime, simply do not set the endTime

    private final Agent actor;

    private final Effectiveness effectiveness;

    /**
     * Helper passed in by whoever creates or reads the action; subclasses use it for lookups, and
     * it is not written to XML.
     */
    protected final BehaviorUtils utils;

    // for each user action, a set of the other action ids supporting this one
    // there can be multiple sets because one action can have multiple support - i.e. could come from
    // reading more than one resource, etc.
    private Set<UUID> supportedActionIds;
    /**
     * Flat sets of single action ids that this action supports or contradicts, filled through
     * addSupportedAction and addContradictedAction.
     */
    private Set<UUID> contradictedActionIds;
    private List<Set<UUID>> supportingActionIds; // the inner set holds the action ids supporting this one; the outer is the set of sets
    private List<Set<UUID>> contradictingActionIds;

    /**
     * Both times are converted to the UTC ISO chronology, so writeXml produces UTC text whatever
     * zone the caller used; a null endTime leaves the action open until setEndTime is called,
     * while a null startTime throws NullPointerException.
     */
    protected AbstractAction(DateTime startTime, DateTime endTime, Agent actor,
                             Effectiveness effectiveness, BehaviorUtils utils) {
        this.id = UUID.randomUUID();
        // we store the start and end times in XML as UTC time, so if not read from XML, set them here:
        this.startTime = startTime.toDateTime(ISOChronology.getInstanceUTC());
        if (endTime != null) {
            this.endTime = endTime.toDateTime(ISOChronology.getInstanceUTC());
        }
        this.actor = actor;
        this.effectiveness = effectiveness;
        this.utils = utils;
        this.supportedActionIds = Sets.newHashSet();
        this.contradictedActionIds = Sets.newHashSet();
        this.supportingActionIds = Lists.newArrayList();
        this.contradictingActionIds = Lists.newArrayList();
    }

    /**
     * Shorthand for an action whose end is not yet known.
     */
    protected AbstractAction(DateTime startTime, Agent actor, Effectiveness effectiveness,
                             BehaviorUtils utils) {
        this(startTime, null, actor, effectiveness, utils);
    }

    /**
     * Reads elements in the order writeXml writes them, after readXml has already consumed
     * class-name; an empty end-time string, as written for an open action, becomes null. The flat
     * supported and contradicted sets start empty here, because writeXml stores only the
     * supporting and contradicting lists.
     */
    protected AbstractAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        this.id = UUID.fromString(in.readStringElement("id"));
        this.startTime = DateTime.parse(in.readStringElement("start-time"));
        String endTimeText = in.readStringElement("end-time");
        this.endTime = endTimeText == null || endTimeText.isEmpty() ? null : DateTime.parse(endTimeText);
        this.actor = Agent.forRole(in.readStringElement("actor"));
        this.effectiveness = Effectiveness.valueOf(in.readStringElement("effectiveness"));
        this.utils = utils;

        this.supportedActionIds = Sets.newHashSet();
        this.contradictedActionIds = Sets.newHashSet();
        this.supportingActionIds = Lists.newArrayList();
        in.enterElement("supporting-action-sets");
        // Each child element becomes one set, so saved sets {a,b} and {c} come back as a list of
        // two sets in the same order.
        while (in.hasMoreElements()) {
            this.supportingActionIds.add(Sets.newHashSet(in.readCollectionElement("supporting-action-set", "action-id", XmlReader.UUID_READER).iterator()));
        }
        in.exitElement();
        this.contradictingActionIds = Lists.newArrayList();
        in.enterElement("contradicting-action-sets");
        while (in.hasMoreElements()) {
            this.contradictingActionIds.add(Sets.newHashSet(in.readCollectionElement("contradicting-action-set", "action-id", XmlReader.UUID_READER).iterator()));
        }
        in.exitElement();
    }

    public UUID getId() {
        return id;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    /**
     * Only call this once, after the action has completed.
     * @param endTime
     */
    public void setEndTime(DateTime endTime) {
        // Converts to UTC like the constructor does; a null argument throws NullPointerException.
        this.endTime = endTime.toDateTime(ISOChronology.getInstanceUTC());
    }

    public DateTime getEndTime() {
        return this.endTime;
    }

    /**
     * Throwables.propagate wraps the checked Exception in a RuntimeException and throws it, so an
     * open action fails here instead of yielding a duration. For a start at 10:00:00 and an end at
     * 10:00:05, the result is 5 seconds.
     */
    public Duration getDuration() {
        if (this.endTime == null) {
            Throwables.propagate(new Exception("Cannot get the duration of an action without setting the endTime"));
        }
        return new Duration(this.startTime, this.endTime);
    }

    public Agent getActor() {
        return actor;
    }

    public Effectiveness getEffectiveness() {
        return effectiveness;
    }

    /**
     * Adding an id that is already present has no effect, because the ids go into a HashSet.
     */
    public void addSupportedAction(UUID actionId) {
        this.supportedActionIds.add(actionId);
    }
    
    public void addContradictedAction(UUID actionId) {
        this.contradictedActionIds.add(actionId);
    }

    /**
     * The given set is copied, so later changes to the caller's set leave this action untouched;
     * each call appends a separate alternative set, even one equal to a set already stored.
     */
    public void addSupportingActions(Set<UUID> actionIds) {
        this.supportingActionIds.add(Sets.newHashSet(actionIds.iterator()));
    }

    public void addContradictingActions(Set<UUID> actionIds) {
        this.contradictingActionIds.add(Sets.newHashSet(actionIds.iterator()));
    }

    /**
     * Returns a snapshot whose order follows HashSet iteration, not the order in which ids were
     * added.
     */
    public ImmutableList<UUID> getSupportedActions() {
        return ImmutableList.copyOf(supportedActionIds);
    }

    public ImmutableList<UUID> getContradictedActions() {
        return ImmutableList.copyOf(contradictedActionIds);
    }

    /**
     * Both the inner sets and the outer list are copied, so callers cannot alter the stored sets
     * through the result, and later additions do not appear in it.
     */
    public ImmutableList<ImmutableSet<UUID>> getSupportingActions() {
        // we need to make immutable copies
        List<ImmutableSet<UUID>> immutableSets = Lists.newArrayList();
        for (Set<UUID> set : this.supportingActionIds) {
            immutableSets.add(ImmutableSet.copyOf(set));
        }
        return ImmutableList.copyOf(immutableSets);
    }

    public ImmutableList<ImmutableSet<UUID>> getContradictingActions() {
        // we need to make immutable copies
        List<ImmutableSet<UUID>> immutableSets = Lists.newArrayList();
        for (Set<UUID> set : this.contradictingActionIds) {
            immutableSets.add(ImmutableSet.copyOf(set));
        }
        return ImmutableList.copyOf(immutableSets);
    }

    /**
     * Subclasses call this first and then write their own fields, because their XML constructors
     * call super and then read their fields in that same order. An open action is written with an
     * empty end-time, and effectiveness is stored by constant name, so renaming an Effectiveness
     * constant stops older XML from loading.
     */
    @OverridingMethodsMustInvokeSuper public void writeXml(XmlWriter out) throws XMLStreamException {
        out.writeElement("class-name", this.getClass().getName());
        out.writeElement("id", id.toString());
        out.writeElement("start-time", startTime.toString());
        out.writeElement("end-time", endTime == null ? "" : endTime.toString());
        out.writeElement("actor", actor.getRole());
        out.writeElement("effectiveness", effectiveness.name());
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

    /**
     * Reads class-name, loads that class and invokes the first public constructor whose first
     * parameter is XmlReader, passing (in, utils); it returns null when no such constructor
     * exists. Reflection failures are rethrown unchecked through Throwables.propagate.
     */
    public static AbstractAction readXml(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
        Class<? extends AbstractAction> actionClass;
        try {
            actionClass = (Class<? extends AbstractAction>)Class.forName(in.readStringElement("class-name"));

            for (Constructor<?> c : actionClass.getConstructors()) {
                if (c.getParameterTypes()[0].equals(XmlReader.class)) {
                    Constructor<? extends AbstractAction> constructor = (Constructor<? extends AbstractAction>)c;
                    return constructor.newInstance(in, utils);
                }
            }
            return null;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                IllegalArgumentException | InvocationTargetException e) {
            Throwables.propagate(e);
        }
        return null;
    }

    // =========== abstract methods ====================

    // if this action supports the given one
    public abstract boolean supports(AbstractAction action);

    // if this action contradicts the given one
    public abstract boolean contradicts(AbstractAction action);

    // if this action is supported by a set of given ones
    public abstract boolean isSupportedBy(Set<AbstractAction> actions);

    // if this action is contradicted by a set of given ones
    public abstract boolean isContradictedBy(Set<AbstractAction> actions);

    // ===============================

    public static Comparator<AbstractAction> StartTimeComparator
            = new Comparator<AbstractAction>() {
        // Orders actions by ascending start time; actions with equal start times compare as 0.
        @Override public int compare(AbstractAction action1, AbstractAction action2) {
            return action1.startTime.compareTo(action2.startTime);
        }
    };

    // ============== embedded enums ==================

    public enum Effectiveness {
        EFFECTIVE,
        INEFFECTIVE,
        NA
    }
}
