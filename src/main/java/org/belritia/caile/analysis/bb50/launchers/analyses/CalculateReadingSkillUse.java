/*
 * Computes, for each student, how many effective causal-map edits came after reading a page tied
 * to a given reading skill, and writes the counts to one CSV per unit. main walks the selected
 * units and subjects, loads each subject's action list into DataManager.coherenceGraph, and passes
 * that list with the lesson's resource metadata to five counting methods, one per skill group.
 * Each counting method replays the actions in order and keeps lists of added and deleted links so
 * that repeated edits are skipped. For a non-repeated effective add or sign change, it asks its
 * paired linkSupportedBy method whether a long enough page view in the previous five minutes used
 * a matching skill. The five counting methods differ only in which helper they call.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.joda.time.Duration;
import org.belritia.apps.bettysbrain.models.ScienceResourcesMetaData;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.modules.coherence.models.AbstractAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.AddCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ChangeCausalLinkSignAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteCausalLinkAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.DeleteEntityAction;
import org.belritia.apps.bettysbrain.modules.coherence.models.ViewPageAction;
import org.belritia.caile.analysis.bb50.Functions;
import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.causalmap.models.CausalLink;

/**
 * All state and methods are static, and the only state the methods share is the two Duration
 * fields below. The counting methods keep their own link history in local lists, so they do not
 * affect one another and can run in any order.
 */
public class CalculateReadingSkillUse {

    /**
     * 1000 * 60 * 5 ms = 300000 ms, which is five minutes. It is passed only to
     * Functions.isSupported. The five-minute window used for the skill check is a separate inline
     * Duration, so changing this field does not change that window.
     */
    public static Duration supportWindow = new Duration(1000 * 60 * 5);
    /**
     * 1000 * 10 ms = 10000 ms, which is ten seconds. It goes only to Functions.isSupported. The
     * minimum view length in the linkSupportedBy helpers comes from its own inline 10-second
     * Duration.
     */
    public static Duration minReadTime = new Duration(1000 * 10);

    public static void main(String[] args) {
        try {
            // One DataManager serves the whole run, and it also carries per-subject state:
            // coherenceGraph is overwritten for every subject loaded below.
            DataManager data = new DataManager("data","content","tutorial-problems");
            // Units are picked by getUnitsStartingWith with the two given strings, and each picked
            // unit gets its own results file and its own pass over the subjects.
            for (Unit u : data.getUnitsStartingWith(Sets.newHashSet("climate-change","thermo"))) {
                // The store key set here is the same key used to pick subjects below, so both
                // calls have to keep matching strings.
                data.setUnitStore(u,Sets.newHashSet("default.coherence-graph"));
                // The header has seven columns: subject id, username, and the five counts. The
                // count columns are in the same order as the five append calls below, so
                // reordering either side misaligns the CSV.
                data.createResultsFile("reading-skill-use-"+u.offeringName+".csv",
                        Lists.newArrayList("subject_id","username",
                                "num effective edits/annotations supported by std-inc passages",
                                "num effective edits/annotations supported by if-then-inc passages",
                                "num effective edits/annotations supported by then-if-inc passages",
                                "num effective edits/annotations supported by transform-inc passages",
                                "num effective edits/annotations supported by if-then-dec passages"
                                ));
                // Only subjects that have the coherence-graph store key get a row, so a unit with
                // no such subject produces a file that holds only the header.
                for (Subject s : data.getSubjectsWithStoreKey("default.coherence-graph")) {
                    // This replaces data.coherenceGraph with this subject's actions for this unit.
                    // The five counting calls below read that field, so the load has to come first
                    // for each subject.
                    data.loadCoherenceGraph(u, s);
                    // The row starts with the subject id and user name, which fill the first two
                    // header columns.
                    List<String> nextLine = Lists.newArrayList(s.subjectId,s.userName);
                    // Each of the five calls looks up the metadata for u.lessonName again. The
                    // lookup depends only on the unit, so all five counts for a subject use the
                    // same lesson.
                    nextLine.add(Integer.toString(calcNumEditssSupportedByStdIncPassages(data.coherenceGraph, 
                            data.findResourceMetaDataByLessonName(u.lessonName))));
                    nextLine.add(Integer.toString(calcNumEditssSupportedByIfThenIncPassages(data.coherenceGraph, 
                            data.findResourceMetaDataByLessonName(u.lessonName))));
                    nextLine.add(Integer.toString(calcNumEditssSupportedByThenIfIncPassages(data.coherenceGraph, 
                            data.findResourceMetaDataByLessonName(u.lessonName))));
                    nextLine.add(Integer.toString(calcNumEditssSupportedByTransformIncPassages(data.coherenceGraph, 
                            data.findResourceMetaDataByLessonName(u.lessonName))));
                    nextLine.add(Integer.toString(calcNumEditssSupportedByIfThenDecPassages(data.coherenceGraph, 
                            data.findResourceMetaDataByLessonName(u.lessonName))));
                    // Writes one row per subject after all five counts are appended, giving seven
                    // fields to match the header.
                    data.writeResultsLine(nextLine);
                }
                // The file is closed after the last subject of this unit, before the next unit
                // creates its own file.
                data.closeResultsFile();
            }
            // This line is reached only when no unit or subject threw.
            System.out.println("Analysis Complete");
        }
        catch (Exception e) {
            // Any exception ends the whole run: the remaining subjects and units are skipped, the
            // stack trace is printed, and main returns without rethrowing.
            e.printStackTrace();
        }
    }

    /**
     * Counts the effective, non-repeated edits that follow reading tied to
     * READING_IF_THEN_DECREASE_ACTIVE_BASIC. It replays graph in list order. Adds and sign changes
     * can raise the count, while plain deletes and entity deletes only update the delete history
     * used by later repeat checks. It returns 0 for an empty graph or when no edit passes.
     */
    private static int calcNumEditssSupportedByIfThenDecPassages(
            List<AbstractAction> graph, ScienceResourcesMetaData resourcesMetaData) {
        // This counter rises at most once per action, and only for an AddCausalLinkAction or a
        // ChangeCausalLinkSignAction.
        int numEditsSupported = 0;
        // These lists are the history for repeat checks. A link is recorded only when
        // Functions.isSupported accepts the action, so the lists hold supported edits only.
        List<CausalLink> addedLinks = Lists.newArrayList(), deletedLinks = Lists.newArrayList();

        // The index i is passed along with the action so that the Functions helpers can look at
        // the actions that come before position i in the same list.
        for (int i=0; i<graph.size(); i++) {
            AbstractAction a = graph.get(i);
            // Class.isInstance returns false for null, so a null entry in graph matches no branch
            // and is passed over.
            if (AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // A repeat means matching an earlier supported add. An add that is not supported
                // is never recorded, so an identical later add is judged as new again.
                if (!addIsRepeated(addLinkAction.getLink(),addedLinks)) {
                    if (Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    // Effectiveness is tested whether or not isSupported passed above. An
                    // effective add that is not supported can still be counted if the skill check
                    // finds a qualifying view.
                    if (addLinkAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                        // The five-minute window, 1000*60*5 ms, is written here rather than taken
                        // from supportWindow.
                        List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                                graph, addLinkAction, i, new Duration(1000*60*5));
                        // The skill check is made against the added link itself, with a 10-second
                        // minimum view length.
                        if (linkSupportedByIfThenDecPassage(possibleSupportingActions5m,new Duration(1000*10),addLinkAction.getLink(),
                                resourcesMetaData))
                            numEditsSupported++;
                    }
                }
            }
            else if (DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // A delete is recorded only if it is new and supported. Deletes never change the
                // count, but they make later sign changes back to the same link count as repeats.
                if (!deleteIsRepeated(deleteLinkAction.getLink(),deletedLinks)) {
                    if (Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            }
            else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                // The changed link is split into two copies that differ only in sign. For example,
                // A→B changing from + to − gives oldLink A→B(+), which is tracked like a delete,
                // and newLink A→B(−), which is tracked like an add.
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                // Both halves are always checked. If one half is a repeat, the other half is still
                // recorded when it is new and supported, but the flag then stops the action from
                // being counted.
                if (addIsRepeated(newLink,addedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                if (deleteIsRepeated(oldLink,deletedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                // The action is counted only if neither half was a repeat and the action is
                // effective. The skill check uses newLink, so the link with the resulting sign is
                // what has to match the page's skills.
                if (!repeat && changeLinkSignAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                            graph, changeLinkSignAction, i, new Duration(1000*60*5));
                    if (linkSupportedByIfThenDecPassage(possibleSupportingActions5m,new Duration(1000*10),newLink,
                            resourcesMetaData))
                        numEditsSupported++;
                }
            }
            else if (DeleteEntityAction.class.isInstance(a)) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                // An entity deletion that removed no links skips the support check entirely.
                if (!deleteEntityAction.getDeletedLinks().isEmpty()) {
                    // Support is decided once for the whole entity deletion. Each removed link is
                    // then recorded unless a link already in deletedLinks matches it.
                    if (Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime))
                        for (CausalLink deletedLink : deleteEntityAction.getDeletedLinks()) {
                            if (!deleteIsRepeated(deletedLink,deletedLinks))
                                deletedLinks.add(deletedLink);
                        }
                }
            }
        }

        // The result is the number of counted adds plus counted sign changes, and it is never more
        // than the number of those actions in graph.
        return numEditsSupported;
    }

    /**
     * Returns true at the first ViewPageAction that lasted at least minDuration and whose page,
     * for this link, lists READING_IF_THEN_DECREASE_ACTIVE_BASIC among skillsUsedFor. It returns
     * false for an empty list or when no view qualifies. Actions that are not page views are
     * ignored.
     */
    private static boolean linkSupportedByIfThenDecPassage(
            List<AbstractAction> possibleSupportingActions, Duration minDuration, CausalLink link,
            ScienceResourcesMetaData resourcesMetaData) {
        for (AbstractAction a : possibleSupportingActions) {
            // Joda's isLongerThan is a strict comparison, so the negation accepts any view at
            // least as long as minDuration. With 10 s, a view of exactly 10000 ms passes and one
            // of 9999 ms is skipped.
            if (ViewPageAction.class.isInstance(a) && !minDuration.isLongerThan(a.getDuration())) {
                ViewPageAction action = (ViewPageAction)a;
                // Skills are looked up per page and per link, so the same page view can support
                // one link and not another.
                for (Skill s : resourcesMetaData.skillsUsedFor(action.getPageId(), link))
                    if (s==Skill.READING_IF_THEN_DECREASE_ACTIVE_BASIC)
                        return true;
            }
        }
        // No view in the window was long enough while also tied to the target skill for this link.
        return false;
    }

    /**
     * Runs the same replay and repeat rules as the if-then-decrease count. The only difference is
     * that the final check is linkSupportedByTransformIncPassage.
     */
    private static int calcNumEditssSupportedByTransformIncPassages(
            List<AbstractAction> graph, ScienceResourcesMetaData resourcesMetaData) {
        int numEditsSupported = 0;
        List<CausalLink> addedLinks = Lists.newArrayList(), deletedLinks = Lists.newArrayList();

        for (int i=0; i<graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // Example: a supported effective add of A→B(+) followed later by another add of
                // A→B(+). The second add matches the recorded link, so it is skipped and cannot be
                // counted, even if it is effective.
                if (!addIsRepeated(addLinkAction.getLink(),addedLinks)) {
                    if (Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    if (addLinkAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                                graph, addLinkAction, i, new Duration(1000*60*5));
                        // The count rises only when the skill check passes for the added link;
                        // other effective adds leave it unchanged.
                        if (linkSupportedByTransformIncPassage(possibleSupportingActions5m,new Duration(1000*10),addLinkAction.getLink(),
                                resourcesMetaData))
                            numEditsSupported++;
                    }
                }
            }
            else if (DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                if (!deleteIsRepeated(deleteLinkAction.getLink(),deletedLinks)) {
                    if (Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            }
            else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                // If A→B was first added as (−) and supported, a later change from + to − builds
                // newLink A→B(−), which matches that earlier add, so repeat becomes true.
                if (addIsRepeated(newLink,addedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                if (deleteIsRepeated(oldLink,deletedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                if (!repeat && changeLinkSignAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                            graph, changeLinkSignAction, i, new Duration(1000*60*5));
                    if (linkSupportedByTransformIncPassage(possibleSupportingActions5m,new Duration(1000*10),newLink,
                            resourcesMetaData))
                        numEditsSupported++;
                }
            }
            else if (DeleteEntityAction.class.isInstance(a)) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                if (!deleteEntityAction.getDeletedLinks().isEmpty()) {
                    // The links removed with an entity are recorded without counting anything.
                    // They matter only when a later sign change's oldLink matches one of them.
                    if (Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime))
                        for (CausalLink deletedLink : deleteEntityAction.getDeletedLinks()) {
                            if (!deleteIsRepeated(deletedLink,deletedLinks))
                                deletedLinks.add(deletedLink);
                        }
                }
            }
        }

        return numEditsSupported;
    }

    /**
     * Matches only READING_TRANSFORM_INCREASE_ACTIVE_BASIC. The view-length rule and the early
     * return work as in the other helpers.
     */
    private static boolean linkSupportedByTransformIncPassage(
            List<AbstractAction> possibleSupportingActions, Duration minDuration, CausalLink link,
            ScienceResourcesMetaData resourcesMetaData) {
        for (AbstractAction a : possibleSupportingActions) {
            if (ViewPageAction.class.isInstance(a) && !minDuration.isLongerThan(a.getDuration())) {
                ViewPageAction action = (ViewPageAction)a;
                for (Skill s : resourcesMetaData.skillsUsedFor(action.getPageId(), link))
                    if (s==Skill.READING_TRANSFORM_INCREASE_ACTIVE_BASIC)
                        return true;
            }
        }
        return false;
    }

    /**
     * Runs the same replay and repeat rules, pairing each qualifying add or sign change with
     * linkSupportedByThenIfIncPassage.
     */
    private static int calcNumEditssSupportedByThenIfIncPassages(
            List<AbstractAction> graph, ScienceResourcesMetaData resourcesMetaData) {
        int numEditsSupported = 0;
        List<CausalLink> addedLinks = Lists.newArrayList(), deletedLinks = Lists.newArrayList();

        for (int i=0; i<graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // The repeat check reads only addedLinks. Whether an add repeats depends on
                // earlier adds and sign changes, never on deletes.
                if (!addIsRepeated(addLinkAction.getLink(),addedLinks)) {
                    if (Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    if (addLinkAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                                graph, addLinkAction, i, new Duration(1000*60*5));
                        if (linkSupportedByThenIfIncPassage(possibleSupportingActions5m,new Duration(1000*10),addLinkAction.getLink(),
                                resourcesMetaData))
                            numEditsSupported++;
                    }
                }
            }
            else if (DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                if (!deleteIsRepeated(deleteLinkAction.getLink(),deletedLinks)) {
                    if (Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            }
            else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                if (addIsRepeated(newLink,addedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                if (deleteIsRepeated(oldLink,deletedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                // With the same window and minimum view length, a sign change can be counted here
                // and also in another count column, because each count runs its own independent
                // pass.
                if (!repeat && changeLinkSignAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                            graph, changeLinkSignAction, i, new Duration(1000*60*5));
                    if (linkSupportedByThenIfIncPassage(possibleSupportingActions5m,new Duration(1000*10),newLink,
                            resourcesMetaData))
                        numEditsSupported++;
                }
            }
            else if (DeleteEntityAction.class.isInstance(a)) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                if (!deleteEntityAction.getDeletedLinks().isEmpty()) {
                    // Nothing is recorded when the entity deletion is not supported, even if some
                    // of its links are new.
                    if (Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime))
                        for (CausalLink deletedLink : deleteEntityAction.getDeletedLinks()) {
                            if (!deleteIsRepeated(deletedLink,deletedLinks))
                                deletedLinks.add(deletedLink);
                        }
                }
            }
        }

        return numEditsSupported;
    }

    /**
     * Accepts either the active or the passive then-if-increase skill, so a page tied to either
     * one supports the link.
     */
    private static boolean linkSupportedByThenIfIncPassage(
            List<AbstractAction> possibleSupportingActions, Duration minDuration, CausalLink link,
            ScienceResourcesMetaData resourcesMetaData) {
        for (AbstractAction a : possibleSupportingActions) {
            if (ViewPageAction.class.isInstance(a) && !minDuration.isLongerThan(a.getDuration())) {
                ViewPageAction action = (ViewPageAction)a;
                for (Skill s : resourcesMetaData.skillsUsedFor(action.getPageId(), link))
                    if (s==Skill.READING_THEN_IF_INCREASE_ACTIVE_BASIC
                            || s==Skill.READING_THEN_IF_INCREASE_PASSIVE_BASIC)
                        return true;
            }
        }
        return false;
    }

    /**
     * Runs the same replay and repeat rules, pairing each qualifying add or sign change with
     * linkSupportedByIfThenIncPassage.
     */
    private static int calcNumEditssSupportedByIfThenIncPassages(
            List<AbstractAction> graph, ScienceResourcesMetaData resourcesMetaData) {
        int numEditsSupported = 0;
        List<CausalLink> addedLinks = Lists.newArrayList(), deletedLinks = Lists.newArrayList();

        for (int i=0; i<graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                // An effective add that repeats an earlier supported add is neither recorded again
                // nor counted.
                if (!addIsRepeated(addLinkAction.getLink(),addedLinks)) {
                    if (Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    if (addLinkAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                                graph, addLinkAction, i, new Duration(1000*60*5));
                        if (linkSupportedByIfThenIncPassage(possibleSupportingActions5m,new Duration(1000*10),addLinkAction.getLink(),
                                resourcesMetaData))
                            numEditsSupported++;
                    }
                }
            }
            else if (DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                if (!deleteIsRepeated(deleteLinkAction.getLink(),deletedLinks)) {
                    if (Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            }
            else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                if (addIsRepeated(newLink,addedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                if (deleteIsRepeated(oldLink,deletedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                // For example, an effective, non-repeated change from − to + that was preceded
                // within the window by a 15-second view of a page listing an if-then-increase
                // skill for the new + link adds 1 here.
                if (!repeat && changeLinkSignAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                            graph, changeLinkSignAction, i, new Duration(1000*60*5));
                    if (linkSupportedByIfThenIncPassage(possibleSupportingActions5m,new Duration(1000*10),newLink,
                            resourcesMetaData))
                        numEditsSupported++;
                }
            }
            else if (DeleteEntityAction.class.isInstance(a)) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                if (!deleteEntityAction.getDeletedLinks().isEmpty()) {
                    if (Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime))
                        for (CausalLink deletedLink : deleteEntityAction.getDeletedLinks()) {
                            if (!deleteIsRepeated(deletedLink,deletedLinks))
                                deletedLinks.add(deletedLink);
                        }
                }
            }
        }

        return numEditsSupported;
    }

    /**
     * Accepts the active or the passive if-then-increase skill. The first qualifying view decides
     * the result, so later views in the list are not examined.
     */
    private static boolean linkSupportedByIfThenIncPassage(
            List<AbstractAction> possibleSupportingActions, Duration minDuration, CausalLink link,
            ScienceResourcesMetaData resourcesMetaData) {
        for (AbstractAction a : possibleSupportingActions) {
            if (ViewPageAction.class.isInstance(a) && !minDuration.isLongerThan(a.getDuration())) {
                ViewPageAction action = (ViewPageAction)a;
                for (Skill s : resourcesMetaData.skillsUsedFor(action.getPageId(), link))
                    if (s==Skill.READING_IF_THEN_INCREASE_ACTIVE_BASIC
                            || s==Skill.READING_IF_THEN_INCREASE_PASSIVE_BASIC)
                        return true;
            }
        }
        return false;
    }

    /**
     * Runs the same replay and repeat rules, pairing each qualifying add or sign change with
     * linkSupportedByStdIncPassage. Its result fills the first count column.
     */
    private static int calcNumEditssSupportedByStdIncPassages(List<AbstractAction> graph, 
            ScienceResourcesMetaData resourcesMetaData) {
        int numEditsSupported = 0;
        List<CausalLink> addedLinks = Lists.newArrayList(), deletedLinks = Lists.newArrayList();

        for (int i=0; i<graph.size(); i++) {
            AbstractAction a = graph.get(i);
            if (AddCausalLinkAction.class.isInstance(a)) {
                AddCausalLinkAction addLinkAction = (AddCausalLinkAction)a;
                if (!addIsRepeated(addLinkAction.getLink(),addedLinks)) {
                    if (Functions.isSupported(graph, i, addLinkAction, supportWindow, minReadTime))
                        addedLinks.add(addLinkAction.getLink());
                    if (addLinkAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                        List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                                graph, addLinkAction, i, new Duration(1000*60*5));
                        if (linkSupportedByStdIncPassage(possibleSupportingActions5m,new Duration(1000*10),addLinkAction.getLink(),
                                resourcesMetaData))
                            numEditsSupported++;
                    }
                }
            }
            else if (DeleteCausalLinkAction.class.isInstance(a)) {
                DeleteCausalLinkAction deleteLinkAction = (DeleteCausalLinkAction)a;
                // As in the other counts, a delete whose link matches one in deletedLinks is
                // ignored and leaves the history unchanged.
                if (!deleteIsRepeated(deleteLinkAction.getLink(),deletedLinks)) {
                    if (Functions.isSupported(graph, i, deleteLinkAction, supportWindow, minReadTime))
                        deletedLinks.add(deleteLinkAction.getLink());
                }
            }
            else if (ChangeCausalLinkSignAction.class.isInstance(a)) {
                ChangeCausalLinkSignAction changeLinkSignAction = (ChangeCausalLinkSignAction)a;
                boolean repeat = false;
                CausalLink oldLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getOldSign()).build();
                CausalLink newLink = CausalLink.builder(changeLinkSignAction.getLink()).setSign(changeLinkSignAction.getNewSign()).build();
                if (addIsRepeated(newLink,addedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    addedLinks.add(newLink);
                if (deleteIsRepeated(oldLink,deletedLinks))
                    repeat = true;
                else if (Functions.isSupported(graph, i, changeLinkSignAction, supportWindow, minReadTime))
                    deletedLinks.add(oldLink);
                if (!repeat && changeLinkSignAction.getEffectiveness()==AbstractAction.Effectiveness.EFFECTIVE) {
                    List<AbstractAction> possibleSupportingActions5m = Functions.getActionsInTimeWindowBeforeAction(
                            graph, changeLinkSignAction, i, new Duration(1000*60*5));
                    // The window and minimum view length are the same as in the add branch, so
                    // adds and sign changes are judged the same way.
                    if (linkSupportedByStdIncPassage(possibleSupportingActions5m,new Duration(1000*10),newLink,
                            resourcesMetaData))
                        numEditsSupported++;
                }
            }
            else if (DeleteEntityAction.class.isInstance(a)) {
                DeleteEntityAction deleteEntityAction = (DeleteEntityAction)a;
                if (!deleteEntityAction.getDeletedLinks().isEmpty()) {
                    // Duplicates within one entity deletion's own list are filtered too, because
                    // each added link is visible to the repeat check for the next one.
                    if (Functions.isSupported(graph, i, deleteEntityAction, supportWindow, minReadTime))
                        for (CausalLink deletedLink : deleteEntityAction.getDeletedLinks()) {
                            if (!deleteIsRepeated(deletedLink,deletedLinks))
                                deletedLinks.add(deletedLink);
                        }
                }
            }
        }

        return numEditsSupported;
    }

    /**
     * Accepts three skills: standard increase active basic, active situation, and passive basic.
     * It is the broadest of the five matchers.
     */
    private static boolean linkSupportedByStdIncPassage(
            List<AbstractAction> possibleSupportingActions, Duration minDuration, CausalLink link,
            ScienceResourcesMetaData resourcesMetaData) {
        for (AbstractAction a : possibleSupportingActions) {
            if (ViewPageAction.class.isInstance(a) && !minDuration.isLongerThan(a.getDuration())) {
                ViewPageAction action = (ViewPageAction)a;
                for (Skill s : resourcesMetaData.skillsUsedFor(action.getPageId(), link))
                    if (s==Skill.READING_STANDARD_INCREASE_ACTIVE_BASIC
                    || s==Skill.READING_STANDARD_INCREASE_ACTIVE_SITUATION
                    || s==Skill.READING_STANDARD_INCREASE_PASSIVE_BASIC)
                        return true;
            }
        }
        return false;
    }

    /**
     * Scans the earlier adds in order and returns true at the first one for which
     * hasSameSourceNameTargetNameSignAs holds. It returns false for an empty list. Each call is
     * linear in the number of recorded adds.
     */
    private static boolean addIsRepeated(CausalLink addedLink, List<CausalLink> previouslyAddedLinks) {
        for (CausalLink previouslyAddedLink : previouslyAddedLinks)
            if (addedLink.hasSameSourceNameTargetNameSignAs(previouslyAddedLink))
                return true;
        return false;
    }

    /**
     * Uses the same scan and comparison as addIsRepeated, but over the delete history. It returns
     * false when nothing has been recorded yet.
     */
    private static boolean deleteIsRepeated(CausalLink deletedLink, List<CausalLink> previouslyDeletedLinks) {
        for (CausalLink previouslyDeletedLink : previouslyDeletedLinks)
            if (deletedLink.hasSameSourceNameTargetNameSignAs(previouslyDeletedLink))
                return true;
        return false;
    }
}
