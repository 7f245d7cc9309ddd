/*
 * Scores how closely a learner's causal map matches an expert map, both overall and for each
 * entity group of the expert map. The constructor splits the expert map into one sub-map per
 * group, and initialize restores the scores and the list of incorrect links from the persistence
 * service. Each causal-map update event first adjusts the ordered list of incorrect links and then
 * calls updateMapScores, which recomputes every score from the event's resulting map, writes the
 * scores to the store and raises the newData flag. sense copies the current values onto the
 * blackboard under this agent's namespace. initialize must run before sense or any event, since it
 * creates the list and maps they use.
 */
package org.belritia.apps.bettysbrain.agents.mentors.its.sensors;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.EntityGroup;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class ITSCausalMapStatisticsSensor extends AbstractEventSensor {
    /**
     * Key for the total score, used both in the store (as a Double.toString string) and on the
     * blackboard (as a double).
     */
    public static final String TOTAL_MAP_COMPLETION_PERCENTAGE_KEY = "total-map-completion-percentage-key";
    /**
     * Prefix only; each group's key appends ":" and the group name, see
     * createSubmapCompletionPercentageKey.
     */
    private final static String MAP_COMPLETION_PERCENTAGE_KEY = "map-percentage-completion-key";

    /**
     * Key for the incorrect links, held as XML: a "root" element wrapping an
     * "ordered-incorrect-links" collection of "link" elements.
     */
    public final static String ORDERED_INCORRECT_LINKS_KEY = "ordered-incorrect-links-key";

    private final CausalMap expertMap;

    private final PersistenceService store;

    /**
     * Incorrect links in the order the learner made them; an entry leaves the list when its link
     * is deleted or re-signed, and a re-signed link that is still wrong goes back at the end.
     */
    private List<CausalLink> orderedIncorrectLinks;
    /**
     * initialize gives every expert group an entry, so the unboxing in sense and updateMapScores
     * always finds a value.
     */
    private Map<EntityGroup, Double> subMapScores;
    /**
     * Not changed after the constructor: per group, the expert entities in it and the expert links
     * whose two ends are both members.
     */
    private Map<EntityGroup, CausalMap> subExpertMaps;
    private double finalMapScore;
    private final String namespace;

    private AtomicBoolean newData;

    public ITSCausalMapStatisticsSensor(Agent owner, BehaviorUtils utils) {
        super(utils.bus);
        this.store = utils.store;
        this.expertMap = utils.expertMap;
        this.namespace = getNamespaceFor(owner);

        this.subExpertMaps = Maps.newHashMap();
        // For a group {A, B} with expert links A->B and B->C, only A->B enters the sub-map,
        // because C is outside the group.
        for (EntityGroup group : this.expertMap.getEntityGroups()) {
            CausalMap.Builder b = CausalMap.builder();

            for (Entity e : group.getMembers()) { b.addEntity(e); }
            for (CausalLink link : utils.expertMap.getCausalLinks()) {
                if (group.containsMemberByName(link.getSource()) && group.containsMemberByName(link.getTarget())) { b.addCausalLink(link); }
            }

            this.subExpertMaps.put(group, b.build());

        }
    }

    @Override
    public void initialize() {

        super.initialize();

        // Resetting here means a second initialize discards in-memory state and reloads it from
        // the store.
        this.orderedIncorrectLinks = Lists.newArrayList();
        this.subMapScores = Maps.newHashMap();
        this.finalMapScore = 0.0d;
        // Starts true so the first sense publishes the restored values.
        this.newData = new AtomicBoolean(true);

        try {
            String finalMapScoreString = this.store.getValue(TOTAL_MAP_COMPLETION_PERCENTAGE_KEY);
            // A missing key, as on a first run with an empty store, leaves the total at 0.0.
            if (finalMapScoreString != null) { this.finalMapScore = Double.parseDouble(finalMapScoreString); }

            for (EntityGroup group : this.expertMap.getEntityGroups()) {
                String subMapScoreString = this.store.getValue(createSubmapCompletionPercentageKey(group));
                // Groups with no stored score get 0.0, so the map holds every group.
                if (subMapScoreString != null) { this.subMapScores.put(group, Double.parseDouble(subMapScoreString)); }
                else { this.subMapScores.put(group, 0.0d); }
            }

            String orderedIncorrectLinksString = this.store.getValue(ORDERED_INCORRECT_LINKS_KEY);
            if (orderedIncorrectLinksString != null) {
                StringReader reader = new StringReader(orderedIncorrectLinksString);
                // Reads the same root, collection and element names that updateMapScores writes.
                XmlReader xmlReader = new XmlReader(reader, "root");

                this.orderedIncorrectLinks.addAll(xmlReader.readCollectionElement("ordered-incorrect-links", "link",
                                                                                  CausalLink.VALUE_READER));
                xmlReader.close();

            }
        }
        catch (PersistenceException | XMLStreamException e) {
            // Store and XML failures are rethrown unchecked, keeping only the message.
            throw new RuntimeException(
                    "Unable to save data in ITS CausalMap Statistics Sensor\n" + e.getMessage());
        }
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // Publish only when the scores changed since the last sense
        if (this.newData.compareAndSet(true, false)) {
            try {
                nextState.set(this.namespace, TOTAL_MAP_COMPLETION_PERCENTAGE_KEY, this.finalMapScore);

                for (EntityGroup group : this.expertMap.getEntityGroups()) {
                    nextState.set(this.namespace, createSubmapCompletionPercentageKey(group),
                                  this.subMapScores.get(group).doubleValue());
                }

                // Same XML layout as the copy that updateMapScores stores.
                StringWriter writer = new StringWriter();
                XmlWriter xmlWriter = new XmlWriter(writer, "root");
                xmlWriter.writeCollection(this.orderedIncorrectLinks, "ordered-incorrect-links", "link",
                                          CausalLink.VALUE_WRITER);
                xmlWriter.close();
                nextState.set(this.namespace, ORDERED_INCORRECT_LINKS_KEY, writer.toString());
            }
            catch (XMLStreamException e) {
                throw new RuntimeException(
                        "Unable to save data in ITS CausalMap Statistics Sensor\n" + e.getMessage());
            }
        }
    }

    @Subscribe
    public void handleEntityDeleted(CausalMapUpdateProtocol.EntityDeletedEvent event) {
        // For each link removed along with the entity, only the first matching incorrect entry is
        // dropped, so a link listed twice loses one copy per deleted link.
        for (CausalLink link : event.getCausalLinks()) {
            for (int i = 0; i < this.orderedIncorrectLinks.size(); i++) {
                CausalLink incorrectLink = this.orderedIncorrectLinks.get(i);
                if (incorrectLink.hasSameSourceNameTargetNameSignAs(link)) {
                    this.orderedIncorrectLinks.remove(incorrectLink);
                    break;
                }
            }
        }
        // Scores are recomputed from the event's resulting map rather than patched step by step.
        updateMapScores(event.getResultingMap());
    }

    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        // The lookup uses source and target names only; the next line compares the sign, so a link
        // between the right entities with the wrong sign still counts as incorrect.
        CausalLink expertLink =
                this.expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event
                        .getCausalLink().getTarget().getName());
        if (expertLink == null || !expertLink.hasSameSourceNameTargetNameSignAs(event.getCausalLink())) {
            this.orderedIncorrectLinks.add(event.getCausalLink());
        }
        updateMapScores(event.getResultingMap());
    }

    @Subscribe
    public void handleCausalLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        // Only the first match is removed; the break also stops the index loop once the list has
        // shrunk.
        for (int i = 0; i < this.orderedIncorrectLinks.size(); i++) {
            CausalLink incorrectLink = this.orderedIncorrectLinks.get(i);
            if (incorrectLink.hasSameSourceNameTargetNameSignAs(event.getCausalLink())) {
                this.orderedIncorrectLinks.remove(incorrectLink);
                break;
            }
        }
        updateMapScores(event.getResultingMap());
    }

    @Subscribe
    public void handleCausalLinkSignChanged(CausalMapUpdateProtocol.CausalLinkSignChangedEvent event) {
        // The list holds the link as it was added, with its old sign, so the match uses a copy of
        // the changed link carrying event.getOldSign().
        CausalLink oldLink = CausalLink.builder(event.getCausalLink()).setSign(event.getOldSign()).build();
        for (int i = 0; i < this.orderedIncorrectLinks.size(); i++) {
            CausalLink incorrectLink = this.orderedIncorrectLinks.get(i);
            if (incorrectLink.hasSameSourceNameTargetNameSignAs(oldLink)) {
                this.orderedIncorrectLinks.remove(incorrectLink);
                break;
            }
        }
        CausalLink expertLink =
                this.expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event
                        .getCausalLink().getTarget().getName());
        // Checks the new sign: a link flipped from wrong to right stays out of the list, while one
        // still wrong is appended at the end and loses its old position.
        if (expertLink == null || !expertLink.hasSameSourceNameTargetNameSignAs(event.getCausalLink())) {
            this.orderedIncorrectLinks.add(event.getCausalLink());
        }
        updateMapScores(event.getResultingMap());
    }

    /**
     * Builds the learner's sub-map for each group by the same membership rule as the constructor
     * and compares it with that group's expert sub-map.
     */
    private void updateMapScores(CausalMap userMap) {
        for (EntityGroup group : this.expertMap.getEntityGroups()) {
            CausalMap.Builder b = CausalMap.builder();

            for (Entity e : userMap.getEntities()) {
                if (group.containsMemberByName(e)) { b.addEntity(e); }
            }
            for (CausalLink link : userMap.getCausalLinks()) {
                if (group.containsMemberByName(link.getSource()) && group.containsMemberByName(link.getTarget())) {
                    b.addCausalLink(link);
                }
            }

            CausalMap userSubMap = b.build();
            CausalMap expertSubMap = this.subExpertMaps.get(group);

            // Each learner link that matches an expert link by names and sign adds 1, and any
            // other subtracts 1; with 4 expert links, 3 right and 1 wrong-signed gives 3 - 1 = 2,
            // so the score is 2 / 4 = 0.5.
            int score = 0;
            for (CausalLink link : userSubMap.getCausalLinks()) {
                CausalLink expertLink =
                        expertSubMap.findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget()
                                .getName());
                if (expertLink != null && expertLink.hasSameSourceNameTargetNameSignAs(link)) {
                    score++;
                }
                else {
                    score--;
                }
            }
            // Wrong links cannot push a score below zero: 0 right and 2 wrong gives -2, stored as
            // 0.0.
            score = Math.max(score, 0);
            // If the expert sub-map has no links, there is nothing left to teach in the group, so
            // it counts as complete (1.0) and the feedback reasoner passes it over.
            this.subMapScores.put(group, expertSubMap.getCausalLinks().isEmpty() ? 1.0d
                    : ((double)score / expertSubMap.getCausalLinks().size()));
        }

        // Learner links minus listed incorrect links, over all expert links; for example 5 learner
        // links, 2 incorrect and 10 expert links give (5 - 2) / 10 = 0.3.
        this.finalMapScore =
                Math.max(userMap.getCausalLinks().size() - this.orderedIncorrectLinks.size(), 0)
                        / (double)this.expertMap.getCausalLinks().size();
        // Every recompute saves all three values, which initialize reads back after a restart.
        try {
            this.store.setValue(TOTAL_MAP_COMPLETION_PERCENTAGE_KEY, Double.toString(this.finalMapScore));

            for (EntityGroup group : this.expertMap.getEntityGroups()) {
                this.store.setValue(createSubmapCompletionPercentageKey(group),
                                    Double.toString(this.subMapScores.get(group).doubleValue()));
            }

            StringWriter writer = new StringWriter();
            XmlWriter xmlWriter = new XmlWriter(writer, "root");
            xmlWriter.writeCollection(this.orderedIncorrectLinks, "ordered-incorrect-links", "link",
                                      CausalLink.VALUE_WRITER);
            xmlWriter.close();
            this.store.setValue(ORDERED_INCORRECT_LINKS_KEY, writer.toString());
        }
        catch (PersistenceException | XMLStreamException e) {
            throw new RuntimeException(
                    "Unable to save data in ITS CausalMap Statistics Sensor\n" + e.getMessage());
        }

        // Raised last, so if saving throws, sense does not publish this recompute.
        this.newData.set(true);
    }

    /**
     * A group named "g" gives "map-percentage-completion-key:g"; two groups with the same name
     * would share one key.
     */
    public static String createSubmapCompletionPercentageKey(EntityGroup group) {
        return MAP_COMPLETION_PERCENTAGE_KEY + ":" + group.getName();
    }

    /**
     * Joins the agent's role and the sensor name with ":", so a role "mentor" gives
     * "mentor:its-causal-map-statistics-sensor".
     */
    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "its-causal-map-statistics-sensor");
    }
}
