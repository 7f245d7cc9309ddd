/*
 * Decides when a learner needs help by scoring their recent causal-map edits. Each handled edit
 * event is turned into an action rated effective or ineffective against the expert map. The
 * coherence service then looks for supporting actions, and the handler records one boolean in the
 * effectiveness queue and one in the support queue. A scheduled checker looks at the last five
 * entries of each queue. When either queue has no majority of true, it sets an atomic flag and
 * empties both queues. sense then reports the flag once, and a stored support state found at app
 * start also sets the flag.
 */
package org.belritia.apps.bettysbrain.agents.mentors.shared.sensors;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.MarkCausalLinkCorrectAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.AbstractEventSensor;
import org.belritia.caile.agentkit.memory.BlackboardWriter;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.protocols.CausalMapUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.PersistenceException;

public class HelpNeededSensor extends AbstractEventSensor {
    public static final String HELP_NEEDED_KEY = "help-needed-key";
    private final BehaviorUtils utils;
    private final AtomicBoolean helpNeeded = new AtomicBoolean(false);
    /**
     * Each entry records one scored edit, true when it agreed with the expert map. The queue is
     * only trimmed, to the newest five, by the checker.
     */
    private final ConcurrentLinkedQueue<Boolean> effectivenessQueue = new ConcurrentLinkedQueue<Boolean>();
    /**
     * This queue is filled alongside effectivenessQueue under the same lock, so both queues gain
     * one entry per scored edit. An entry is true when the edit had non-reading support or more
     * than ten seconds of reading.
     */
    private final ConcurrentLinkedQueue<Boolean> supportQueue = new ConcurrentLinkedQueue<Boolean>();
    private ScheduledExecutorService executor;
    /**
     * Five is odd, so a score of plus or minus one per entry can never total zero. score <= 0
     * therefore means at least three of the five entries are false.
     */
    private static final int NUM_ACTIONS_REQUIRED = 5;
    /**
     * The span is 10000 ms; total reading must be strictly longer than this to count as support.
     */
    private static final Duration MINIMUM_READ_DURATION = new Duration(10000);
    private final String namespace;
    /**
     * The queues are concurrent on their own. The lock keeps each handler's pair of adds, and the
     * checker's trim, snapshot and clear, from interleaving.
     */
    private final Object lock = new Object();

    public HelpNeededSensor(Agent owner, BehaviorUtils utils) {
        super(utils.bus);
        this.namespace = getNamespaceFor(owner);
        this.utils = utils;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void initialize() {
        super.initialize();
        this.effectivenessQueue.clear();
        this.supportQueue.clear();
        this.helpNeeded.set(false);
        executor = Executors.newSingleThreadScheduledExecutor();
        // Checks start 60 s after initialize and repeat every 30 s. A new executor is created on
        // each initialize, and terminate shuts it down.
        executor.scheduleAtFixedRate(checkForHelpNeeded, 60, 30, TimeUnit.SECONDS);

    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void terminate() {
        // The superclass is stopped first, and then the checker is given up to 60 s to finish.
        super.terminate();
        try {
            executor.shutdown();
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    @Override
    public void sense(BlackboardWriter nextState) {
        // The flag is cleared as it is read, so one trigger produces one HELP_NEEDED_KEY entry
        // however many checks set it meanwhile.
        if(this.helpNeeded.compareAndSet(true, false)) {
            nextState.set(this.namespace, HELP_NEEDED_KEY, true);
        }
    }

    @Subscribe
    public void handleAppStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        try {
            // A null or empty value means no support is pending, and the flag is left unchanged.
            String string = this.utils.store.getValue("deliver-unprompted-support-current-support-state");
            if(string == null || string.isEmpty()) {
                return;
            }
            // a stored support state means help is still pending from a previous run
            this.helpNeeded.set(true);
            return;
        } catch (PersistenceException e) {
            throw new RuntimeException("error reading from the persistence service");
        }
    }

    /**
     * Both queues are evaluated in one locked pass. A trigger from the first queue clears both, so
     * the second check then sees an empty queue and skips.
     */
    private final Runnable checkForHelpNeeded = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Nothing is judged until five entries exist. Extra entries are dropped from the
                // head, which holds the oldest, so the newest five remain.
                if(effectivenessQueue.size() >= NUM_ACTIONS_REQUIRED) {
                    while(effectivenessQueue.size() > NUM_ACTIONS_REQUIRED) {
                        effectivenessQueue.poll();
                    }
                    List<Boolean> effectivenessScores = Lists.newArrayList(effectivenessQueue.iterator());
                    int score = 0;
                    // For example, true, true, false, false, false gives 1+1-1-1-1 = -1, which is
                    // <= 0, so help is flagged. Three trues give +1, and nothing happens.
                    for(int i = 0; i < NUM_ACTIONS_REQUIRED; ++i) {
                        if(effectivenessScores.get(i)) {
                            score++;
                        } else {
                            score--;
                        }
                    }

                    // Clearing both queues means another five scored edits are needed before help
                    // can be flagged again.
                    if(score <= 0) {
                        helpNeeded.set(true);
                        effectivenessQueue.clear();
                        supportQueue.clear();
                    }
                }

                // The support queue uses the same five-entry majority rule, so three unsupported
                // edits among the last five flag help.
                if(supportQueue.size() >= NUM_ACTIONS_REQUIRED) {
                    while(supportQueue.size() > NUM_ACTIONS_REQUIRED) {
                        supportQueue.poll();
                    }
                    List<Boolean> supportScores = Lists.newArrayList(supportQueue.iterator());
                    int score = 0;
                    for(int i = 0; i < NUM_ACTIONS_REQUIRED; ++i) {
                        if(supportScores.get(i)) {
                            score++;
                        } else {
                            score--;
                        }
                    }

                    if(score <= 0) {
                        helpNeeded.set(true);
                        effectivenessQueue.clear();
                        supportQueue.clear();
                    }
                }
            }
        }
    };


    @Subscribe
    public void handleEntityDeleted(CausalMapUpdateProtocol.EntityDeletedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;

        // A deleted entity without attached links stays NA and records nothing.
        if(event.getCausalLinks().size() > 0) {
            int correctLinks = 0;
            int incorrectLinks = 0;
            for(CausalLink link : event.getCausalLinks()) {
                CausalLink expertLink = this.utils.expertMap.findCausalLinkBySourceTargetName(link.getSource().getName(), link.getTarget().getName());
                if(expertLink == null || expertLink.getSign() != link.getSign()) {
                    incorrectLinks++;
                } else {
                    correctLinks++;
                }
            }
            // Deleting the entity counts as effective when most of the links it removed were
            // wrong. For example, 2 wrong and 1 correct is effective, while a tie of 1 and 1 is
            // ineffective.
            if(incorrectLinks > correctLinks) {
                effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
            } else {
                effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
            }
        }

        // The actor is only passed into the action; edits by any actor are scored.
        if(effectiveness != AbstractAction.Effectiveness.NA) {
            AbstractAction action = new DeleteEntityAction(
                    time,
                    event.getActor(),
                    effectiveness,
                    this.utils,
                    event.getEntity(),
                    event.getCausalLinks(),
                    event.getResultingMap(),
                    event.getResultingMapVersion());
            // The coherence service receives the action and a span of 180000 ms, three minutes.
            // This runs outside the lock, so a slow lookup does not block the checker.
            List<AbstractAction> supportingActions = this.utils.coherence.supportingActionsOf(action, 3 * 60 * 1000);
             // The effectiveness entry and the support entry are added together, keeping the two
             // queues in step.
             synchronized (lock) {
                 if(effectiveness == AbstractAction.Effectiveness.EFFECTIVE) {
                     this.effectivenessQueue.add(true);
                 } else {
                     this.effectivenessQueue.add(false);
                 }

                 // An edit with no supporting actions at all counts as unsupported.
                 if(!supportingActions.isEmpty()) {
                     Duration readSupportDuration = new Duration(0);
                    //analyze if can be supported
                    boolean supportedByNonRead = false;
                    // Any action that is not a page view settles support at once. Page views
                    // instead add their durations, so views of 6 s and 5 s total 11 s and count as
                    // support, while 4 s and 5 s total 9 s and do not.
                    for(AbstractAction supportingAction : supportingActions) {
                        if(!ViewPageAction.class.isInstance(supportingAction)) {
                            supportedByNonRead = true;
                            break;
                        } else {
                            readSupportDuration = new Duration(readSupportDuration.getMillis() + supportingAction.getDuration().getMillis());
                        }
                    }

                    // isLongerThan is strict, so exactly ten seconds of reading is not enough.
                    if(supportedByNonRead || readSupportDuration.isLongerThan(MINIMUM_READ_DURATION)) {
                        this.supportQueue.add(true);
                    } else {
                        this.supportQueue.add(false);
                    }
                 } else {
                     this.supportQueue.add(false);
                 }
            }
        }
    }

    @Subscribe
    public void handleCausalLinkAdded(CausalMapUpdateProtocol.CausalLinkAddedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Adding a link starts as ineffective and becomes effective only when the expert map has
        // the same source and target with the same sign.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;

        CausalLink expertLink = this.utils.expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        if(expertLink != null && expertLink.getSign() == event.getCausalLink().getSign()) {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }

        AbstractAction action = new AddCausalLinkAction(
                time,
                event.getActor(),
                effectiveness,
                this.utils,
                event.getCausalLink(),
                event.getResultingMap(),
                event.getResultingMapVersion());
        // Support lookup and recording follow the same rules as in handleEntityDeleted.
        List<AbstractAction> supportingActions = this.utils.coherence.supportingActionsOf(action, 3 * 60 * 1000);

        synchronized (lock) {
            if(effectiveness == AbstractAction.Effectiveness.EFFECTIVE) {
                this.effectivenessQueue.add(true);
            } else {
                this.effectivenessQueue.add(false);
            }

            if(!supportingActions.isEmpty()) {
                Duration readSupportDuration = new Duration(0);
                //analyze if can be supported
                boolean supportedByNonRead = false;
                for(AbstractAction supportingAction : supportingActions) {
                    if(!ViewPageAction.class.isInstance(supportingAction)) {
                        supportedByNonRead = true;
                        break;
                    } else {
                        readSupportDuration = new Duration(readSupportDuration.getMillis() + supportingAction.getDuration().getMillis());
                    }
                }

                if(supportedByNonRead || readSupportDuration.isLongerThan(MINIMUM_READ_DURATION)) {
                    this.supportQueue.add(true);
                } else {
                    this.supportQueue.add(false);
                }
            } else {
                this.supportQueue.add(false);
            }
        }
    }

    @Subscribe
    public void handleCausalLinkDeleted(CausalMapUpdateProtocol.CausalLinkDeletedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // Deletion reverses the add rule: removing a link is effective unless the expert map holds
        // that link with the same sign.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.EFFECTIVE;

        CausalLink expertLink = this.utils.expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        // A link the expert map has with the opposite sign counts as an effective deletion.
        if(expertLink != null && expertLink.getSign() == event.getCausalLink().getSign()) {
            effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
        }

        AbstractAction action = new DeleteCausalLinkAction(
                time,
                event.getActor(),
                effectiveness,
                this.utils,
                event.getCausalLink(),
                event.getResultingMap(),
                event.getResultingMapVersion());
        List<AbstractAction> supportingActions = this.utils.coherence.supportingActionsOf(action, 3 * 60 * 1000);

        synchronized (lock) {
            if(effectiveness == AbstractAction.Effectiveness.EFFECTIVE) {
                this.effectivenessQueue.add(true);
            } else {
                this.effectivenessQueue.add(false);
            }

            if(!supportingActions.isEmpty()) {
               Duration readSupportDuration = new Duration(0);
               boolean supportedByNonRead = false;
               for(AbstractAction supportingAction : supportingActions) {
                   if(!ViewPageAction.class.isInstance(supportingAction)) {
                       supportedByNonRead = true;
                       break;
                   } else {
                       readSupportDuration = new Duration(readSupportDuration.getMillis() + supportingAction.getDuration().getMillis());
                   }
               }

               if(supportedByNonRead || readSupportDuration.isLongerThan(MINIMUM_READ_DURATION)) {
                   this.supportQueue.add(true);
               } else {
                   this.supportQueue.add(false);
               }
            } else {
                this.supportQueue.add(false);
            }
        }
    }

    @Subscribe
    public void handleCausalLinkSignChanged(CausalMapUpdateProtocol.CausalLinkSignChangedEvent event) {
        DateTime time = utils.session.getCurrentTime();
        // A sign change is judged by the new sign alone, compared with the expert link's sign. The
        // old sign does not matter.
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;

        CausalLink expertLink = this.utils.expertMap.findCausalLinkBySourceTargetName(event.getCausalLink().getSource().getName(), event.getCausalLink().getTarget().getName());
        if(expertLink != null && expertLink.getSign() == event.getNewSign()) {
            effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
        }

        AbstractAction action = new ChangeCausalLinkSignAction(
                time,
                event.getActor(),
                effectiveness,
                utils,
                event.getCausalLink(),
                event.getResultingMap(),
                event.getResultingMapVersion(),
                event.getOldSign(),
                event.getNewSign());
        List<AbstractAction> supportingActions = this.utils.coherence.supportingActionsOf(action, 3 * 60 * 1000);

        synchronized (lock) {
            if(effectiveness == AbstractAction.Effectiveness.EFFECTIVE) {
                this.effectivenessQueue.add(true);
            } else {
                this.effectivenessQueue.add(false);
            }

            if(!supportingActions.isEmpty()) {
               Duration readSupportDuration = new Duration(0);
               boolean supportedByNonRead = false;
               for(AbstractAction supportingAction : supportingActions) {
                   if(!ViewPageAction.class.isInstance(supportingAction)) {
                       supportedByNonRead = true;
                       break;
                   } else {
                       readSupportDuration = new Duration(readSupportDuration.getMillis() + supportingAction.getDuration().getMillis());
                   }
               }

               if(supportedByNonRead || readSupportDuration.isLongerThan(MINIMUM_READ_DURATION)) {
                   this.supportQueue.add(true);
               } else {
                   this.supportQueue.add(false);
               }
            } else {
                this.supportQueue.add(false);
            }
        }
    }

    @Subscribe
    public void handleCausalLinkConfidenceChanged(CausalMapUpdateProtocol.CausalLinkConfidenceChangedEvent event) {
        DateTime time = this.utils.session.getCurrentTime();
        AbstractAction.Effectiveness effectiveness = AbstractAction.Effectiveness.NA;
        
        // Only a change to CORRECT confidence is scored. Marking a link correct is effective only
        // if the expert map agrees with its sign.
        switch(event.getNewConfidence()) {
            case CORRECT:
                CausalLink expertLink = this.utils.expertMap.findCausalLinkBySourceTargetName(event.getLink().getSource().getName(), event.getLink().getTarget().getName());
                if(expertLink != null && expertLink.getSign() == event.getLink().getSign()) {
                    effectiveness = AbstractAction.Effectiveness.EFFECTIVE;
                } else {
                    effectiveness = AbstractAction.Effectiveness.INEFFECTIVE;
                }

                AbstractAction action = new MarkCausalLinkCorrectAction(
                        time,
                        event.getActor(),
                        effectiveness,
                        this.utils,
                        event.getLink(),
                        event.getResultingMap(),
                        event.getResultingMapVersion());
                List<AbstractAction> supportingActions = this.utils.coherence.supportingActionsOf(action, 3 * 60 * 1000);

                synchronized (lock) {
                    if(effectiveness == AbstractAction.Effectiveness.EFFECTIVE) {
                        this.effectivenessQueue.add(true);
                    } else {
                        this.effectivenessQueue.add(false);
                    }

                    if(!supportingActions.isEmpty()) {
                       Duration readSupportDuration = new Duration(0);
                       boolean supportedByNonRead = false;
                       for(AbstractAction supportingAction : supportingActions) {
                           if(!ViewPageAction.class.isInstance(supportingAction)) {
                               supportedByNonRead = true;
                               break;
                           } else {
                               readSupportDuration = new Duration(readSupportDuration.getMillis() + supportingAction.getDuration().getMillis());
                           }
                       }

                       if(supportedByNonRead || readSupportDuration.isLongerThan(MINIMUM_READ_DURATION)) {
                           this.supportQueue.add(true);
                       } else {
                           this.supportQueue.add(false);
                       }
                    } else {
                        this.supportQueue.add(false);
                    }
                }
                break;
            // Any other confidence change adds nothing to either queue.
            default:
                //do nothing
                break;
        }
    }

    /**
     * This uses the same role-plus-suffix pattern as the other sensors, for example
     * "mentor:help-needed-sensor".
     */
    public static String getNamespaceFor(Agent agent) {
        return Joiner.on(":").join(agent.getRole(), "help-needed-sensor");
    }

}
