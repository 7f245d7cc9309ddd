/*
 * Turns the feedback decision that the ITS reasoner left on the blackboard into a tutor hint, and
 * into the events that record what that hint revealed. The decision arrives as a causal link
 * serialized as XML, plus a hint type, a level, an entity group name and a repeat flag.
 * createBehavior reads these values and calls buildHint, which fills hintText and four result sets
 * held in fields. createBehavior then reads those fields to assemble a Sequence: send the prompt,
 * publish coherence events, then stamp the delivery time. ADD_LINK hints grow more specific with
 * each level, from naming a page to stating the link; removal hints go from the source concept, to
 * its outgoing links, to naming the link.
 */
package org.belritia.apps.bettysbrain.agents.mentors.its.behaviors;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.Presentation;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.mentors.its.reasoners.ITSFeedbackReasoner;
import org.belritia.apps.bettysbrain.agents.mentors.its.reasoners.ITSFeedbackReasoner.HintType;
import org.belritia.apps.bettysbrain.models.TextPageLocation;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol.EditSupportingFeedbackDeliveredEvent;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.composites.Sequence;
import org.belritia.caile.agentkit.memory.Scalar;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalLink.Sign;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion.Answer;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion.Effect;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Block;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Paragraph;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Span;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;

public class DeliverITSFeedback extends DynamicBehavior {

  // blackboard keys
  public static final String NEW_FEEDBACK_DELIVERED_KEY = "new-feedback-delivered-key";

  // prompt ids
  public static final String ITS_FEEDBACK_PROMPT = "its-feedback-prompt";

  private final Agent owner;
  private final BehaviorUtils utils;
  /**
   * Built from the owner's role. It scopes NEW_FEEDBACK_DELIVERED_KEY so that each agent role has
   * its own timestamp.
   */
  private final String namespace;

  // filled in by buildHint each time a behavior is created
  private String hintText;
  /**
   * Links the hint confirms as correct. Only the final ADD_LINK level adds to it, and that link is
   * the feedback link itself.
   */
  private Set<CausalLink> linksProvenCorrect;
  /**
   * Candidate wrong links. They are collected by concept name at REMOVE_LINK levels 1 and 2, so
   * the user knows one of them is wrong but not which.
   */
  private Set<CausalLink> linksProvenMaybeWrong;
  /**
   * Links the hint identifies as wrong. Filled at the final removal level, or at level 1 when only
   * one link touches the source concept.
   */
  private Set<CausalLink> linksProvenWrong;
  /**
   * Science-book page ids whose reading this hint points the user toward. They are published as a
   * read-supporting event.
   */
  private Set<String> pageIdsReadSupported;

  public DeliverITSFeedback(Agent owner, BehaviorUtils utils) {
    this.owner = owner;
    this.utils = utils;
    this.namespace = getNamespaceFor(this.owner);
  }

  @Override
  public Behavior createBehavior() {
    try {
      // The sets are reset on every call, so each published event carries only what the current
      // hint revealed. buildHint assigns hintText on every branch, so no earlier text leaks into
      // the new prompt.
      linksProvenCorrect = Sets.newHashSet();
      linksProvenMaybeWrong = Sets.newHashSet();
      linksProvenWrong = Sets.newHashSet();
      pageIdsReadSupported = Sets.newHashSet();

      // The link is stored as XML under the reasoner's namespace, not this behavior's. An
      // XMLStreamException while parsing it surfaces as a RuntimeException from the catch below.
      StringReader reader =
          new StringReader(context.blackboard.get(ITSFeedbackReasoner.getNamespaceFor(owner),
                  "feedback-link-key", ""));

      final CausalLink feedbackLink = CausalLink.readXml(reader);
      // HintType.valueOf throws IllegalArgumentException for a name that matches no constant, such
      // as the empty default. So the reasoner must have written hint-type-key before this runs.
      final HintType hintType =
          HintType.valueOf(context.blackboard.get(ITSFeedbackReasoner.getNamespaceFor(owner),
                  "hint-type-key", ""));
      // A missing level defaults to 1, the vaguest hint.
      final long hintLevel =
          context.blackboard.get(ITSFeedbackReasoner.getNamespaceFor(owner),
                  "hint-level-key", 1L);
      final String entityGroupName =
          context.blackboard.get(ITSFeedbackReasoner.getNamespaceFor(owner),
                  "entity-group-key", "");
      final boolean repeatedHint =
          context.blackboard.get(ITSFeedbackReasoner.getNamespaceFor(owner),
                  "repeated-hint-key", false);

      // Must run before the list below is built, because the prompt and the events read the fields
      // that buildHint fills.
      buildHint(feedbackLink, hintType, hintLevel, entityGroupName, repeatedHint);

      List<Behavior> behaviors = Lists.newArrayList();
      behaviors.add(utils.sendContinuePrompt(owner, new Prompt(ITS_FEEDBACK_PROMPT, hintText)));

      // The correctness event goes out only when at least one set is non-empty. ADD_LINK levels 1
      // to 3 leave all three sets empty, so those hints publish no correctness event.
      if (!linksProvenCorrect.isEmpty() || !linksProvenMaybeWrong.isEmpty()
              || !linksProvenWrong.isEmpty()) {
        behaviors.add(utils.publishEvent(new LinkCorrectnessFeedbackDeliveredEvent(owner, Lists
                .newArrayList(linksProvenCorrect.iterator()), Lists
                .newArrayList(linksProvenMaybeWrong.iterator()), Lists
                .newArrayList(linksProvenWrong.iterator()))));
      }

      if (!pageIdsReadSupported.isEmpty()) {
        behaviors.add(utils.publishEvent(new ReadSupportingFeedbackDeliveredEvent(owner,
                pageIdsReadSupported)));
      }

      // ADD_LINK hints of level 3 and above also publish the entities found in the paragraph
      // referenced by the first location of the feedback link. That is the same paragraph
      // buildHint quotes. buildHint has already taken the first element of this list, so it is
      // non-empty here.
      if (hintType == HintType.ADD_LINK && hintLevel >= 3) {
        List<TextPageLocation> locations =
                utils.resourcesMetaData.textPageLocationsReferencing(feedbackLink);
        List<Entity> entitiesInParagraph =
                utils.resourcesMetaData.entitiesByLocation.get(locations.iterator().next());
        if (!entitiesInParagraph.isEmpty()) {
          behaviors.add(utils.publishEvent(new EditSupportingFeedbackDeliveredEvent(owner,
                  entitiesInParagraph)));
        }
      }

      // A repeated hint leaves the new-feedback timestamp unchanged. Only a fresh hint updates it,
      // with the session's current time stored as a string.
      if (!repeatedHint) {
        behaviors.add(utils.setBlackboardKey(namespace, NEW_FEEDBACK_DELIVERED_KEY,
                Scalar.newString(utils.session.getCurrentTime().toString())));
      }

      // The Sequence runs its steps in list order: prompt first, then any events, then the
      // timestamp key.
      return utils.doWithAppAndConvoControl(owner, new Sequence(behaviors), false);
    } catch (XMLStreamException e) {
      throw new RuntimeException("error writing the feedback link to the blackboard");
    }
  }

  /**
   * Picks the hint wording from the type, the level and the repeat flag. As side effects it
   * records which pages the hint supports reading and which links it proves correct, maybe wrong
   * or wrong. For ADD_LINK the first text location referencing the link decides both the page that
   * is named and the paragraph that is quoted.
   */
  private void buildHint(CausalLink feedbackLink, HintType hintType, final long hintLevel,
          final String entityGroupName, final boolean repeatedHint) {
    if (hintType == HintType.ADD_LINK) {
      // look up the science book page id and the name of the page we are recommending
      List<TextPageLocation> locations =
              utils.resourcesMetaData.textPageLocationsReferencing(feedbackLink);
      String scienceBookPageId = locations.iterator().next().textPageId;
      String scienceBookPageName =
              utils.scienceResourcesLibrary.getPage(scienceBookPageId).title;

      // get the text from the science book page
      Page page = utils.scienceResourcesLibrary.getPage(scienceBookPageId);
      // The casts assume the referenced page is a TextPage and that the located block is a
      // Paragraph. Any other kind would raise ClassCastException.
      TextPage textPage = ((TextPage) page);
      Block block = textPage.getBlock(locations.iterator().next().paragraphId);
      Paragraph paragraph = (Paragraph) block;
      // The spans are joined into one string with no separator. Only level 3 and the final level
      // use this text, appended after an HTML line break.
      String scienceBookText = "";
      for (Span span : paragraph.getSpans()) {
        scienceBookText += span.getText();
      }

      // craft a feedback string
      if (hintLevel == 1) {
        // Level 1 supports reading only the one recommended page, not every page about the
        // concept.
        pageIdsReadSupported.add(scienceBookPageId);
        // the first ITS ADD_LINK feedback should be as vague as possible
        if (repeatedHint) {
          // The repeat flag takes precedence, so a repeated hint never mentions the entity group.
          hintText =
                  "I still think you need to spend more time reading the page called \"<b>"
                          + scienceBookPageName
                          + "</b>.\" There's a causal relationship on that page that you haven't taught "
                          + utils.taName() + " yet.";
        } else if (entityGroupName.equals("final-quiz")) {
          hintText = "Looks like " + utils.taName()
                  + " has some more to learn. Try reading the page called \"<b>"
                  + scienceBookPageName
                  + "</b>.\" There's a causal relationship on that page that you haven't taught "
                  + utils.taName() + " yet.";
        } else {
          hintText = "Looks like "
                  + utils.taName()
                  + " has some more to learn. I think you should spend some time focusing on "
                  + entityGroupName
                  + ". Try reading the page called \"<b>"
                  + scienceBookPageName
                  + "</b>.\" There's a causal relationship on that page that you haven't taught "
                  + utils.taName() + " yet.";
        }
      } else if (hintLevel == 2) {
        // the second ITS ADD_LINK feedback should specify what concept to read up on
        pageIdsReadSupported.addAll(utils.resourcesMetaData.pageIdsReferencing(feedbackLink
                .getSource()));
        if (repeatedHint) {
          hintText =
                  "You're still missing that link I told you about -- the one that comes out of the "
                          + feedbackLink.getSource().getName()
                          + " concept. Try reading up on "
                          + feedbackLink.getSource().getName()
                          + " and see if you can find the link.";
        } else {
          hintText =
                  "You're missing a link that comes out of the "
                          + feedbackLink.getSource().getName()
                          + " concept. Try reading up on "
                          + feedbackLink.getSource().getName()
                          + " and see if you can find the link.";
        }
      } else if (hintLevel == 3) {
        // Only the repeated level-3 hint adds supported pages, for both the source and the target
        // concept. The first level-3 hint records none.
        if (repeatedHint) {
          pageIdsReadSupported.addAll(utils.resourcesMetaData.pageIdsReferencing(feedbackLink
                  .getSource()));
          pageIdsReadSupported.addAll(utils.resourcesMetaData.pageIdsReferencing(feedbackLink
                  .getTarget()));
          // Math.round(Math.random()) yields 0 or 1 with roughly equal odds. The result decides
          // whether the source or the target concept is named first, so the word order does not
          // give away the link's direction.
          int flip = (int) Math.round(Math.random());
          if (flip == 1) {
            hintText =
                    "You still need to add that link between the concepts "
                            + feedbackLink.getSource().getName()
                            + " and "
                            + feedbackLink.getTarget().getName()
                            + ". Try figuring out what it should be by looking at this text from the science book page called <b>"
                            + scienceBookPageName + ":</b><br /><br />" + scienceBookText;
          } else {
            hintText =
                    "You need to add that link between the concepts "
                            + feedbackLink.getTarget().getName()
                            + " and "
                            + feedbackLink.getSource().getName()
                            + ". Try figuring out what it should be by looking at this text from the science book page called <b>"
                            + scienceBookPageName + ":</b><br /><br />" + scienceBookText;
          }
        } else {
          int flip = (int) Math.round(Math.random());
          if (flip == 1) {
            hintText =
                    "There needs to be a link between the concepts "
                            + feedbackLink.getSource().getName()
                            + " and "
                            + feedbackLink.getTarget().getName()
                            + ". Try figuring out what it should be by looking at this text from the science book page called <b>"
                            + scienceBookPageName + ":</b><br /><br />" + scienceBookText;
          } else {
            hintText =
                    "There needs to be a link between the concepts "
                            + feedbackLink.getTarget().getName()
                            + " and "
                            + feedbackLink.getSource().getName()
                            + ". Try figuring out what it should be by looking at this text from the science book page called <b>"
                            + scienceBookPageName + ":</b><br /><br />" + scienceBookText;
          }
        }
      } else {
        // give up and tell them what to do.
        hintText =
                "You need to add the link " + feedbackLink.getSource().getName() + " "
                        + Presentation.getEffectString(feedbackLink.getSign(), 
                                feedbackLink.getSource().getPlurality()) 
                                + " " + feedbackLink.getTarget().getName()
                        + " to the map. This portion of the science book page called <b>"
                        + scienceBookPageName
                        + "</b> explains the relationship. See if you can figure out which part of this passage explains the relationship between "
                        + feedbackLink.getSource().getName() + " and "
                        + feedbackLink.getTarget().getName() + ".</b><br /><br />"
                        + scienceBookText;
        // The revealed link is recorded as correct, so the correctness event reports it to the
        // coherence module.
        linksProvenCorrect.add(feedbackLink);
      }
    } else {
      // Every hint type other than ADD_LINK is handled as a removal hint here.
      if (hintLevel == 1) {
        // the first ITS REMOVE_LINK feedback only points at the source concept of the wrong link
        pageIdsReadSupported.addAll(utils.resourcesMetaData.pageIdsReferencing(feedbackLink
                .getSource()));
        if (repeatedHint) {
          hintText =
                  "I still think you need to take a look at the concept "
                          + feedbackLink.getSource().getName()
                          + ". Something's not quite right with it.";
        } else {
          hintText =
                  "It looks like "
                          + utils.taName()
                          + " is having some trouble. I can see why. At least one of the links on "
                          + utils.taGender().getOwnerPronoun()
                          + " map is wrong. Take a look at the concept "
                          + feedbackLink.getSource().getName()
                          + ". Something's not quite right with it.";
        }
        // every link touching the source concept may be the wrong one
        for (CausalLink link : utils.userMap.getMap().getCausalLinks()) {
          if (link.getSource().getName().equals(feedbackLink.getSource().getName())
                  || link.getTarget().getName().equals(feedbackLink.getSource().getName())) {
            linksProvenMaybeWrong.add(link);
          }
        }
        // A single candidate must be the wrong link itself, so it moves from "maybe wrong" to
        // "wrong" and is not reported as ambiguous.
        if (linksProvenMaybeWrong.size() == 1) {
          linksProvenWrong.addAll(linksProvenMaybeWrong);
          linksProvenMaybeWrong.clear();
        }
      } else if (hintLevel == 2) {
        // the second ITS REMOVE_LINK feedback should tell the user that the source of the link is
        // incorrect
        pageIdsReadSupported.addAll(utils.resourcesMetaData.pageIdsReferencing(feedbackLink
                .getSource()));

        hintText =
                "One of the links going out from " + feedbackLink.getSource().getName()
                        + " is wrong. Try and figure out which one it is.";
        // Level 2 narrows the candidates to links leaving the source concept. Unlike level 1, a
        // single candidate is not promoted to "wrong".
        for (CausalLink link : utils.userMap.getMap().getCausalLinks()) {
          if (link.getSource().getName().equals(feedbackLink.getSource().getName())) {
            linksProvenMaybeWrong.add(link);
          }
        }
      } else {
        // give up and tell them what to do.
        CausalLink expertLink =
                utils.expertMap.findCausalLinkBySourceTargetName(feedbackLink.getSource().getName(),
                        feedbackLink.getTarget().getName());
        // When the expert map holds a link with the same source name, target name and sign, the
        // plain removal message is used and the indirect-effect check is skipped.
        if (expertLink != null
                && feedbackLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
          hintText =
                  "You need to remove the link from " + feedbackLink.getSource().getName()
                          + " to " + feedbackLink.getTarget().getName() + ".";
        } else {
          // Check if the user is referring to a indirectly connected link.
          Effect userEffect = null;
          if(feedbackLink.getSign().equals(Sign.INCREASE)) {
            userEffect = Effect.INCREASES;														
          }else {
            userEffect = Effect.DECREASES;													
          }
          // Asks the expert map how the source entity affects the target through any chain of
          // links. The question is always posed with Effect.INCREASES, and the user's sign is
          // compared against the answer afterwards.
          Answer expertAnswer = CausalReasoner.getAnswer(utils.expertMap, new CausalQuestion(utils.expertMap.findEntityByName(feedbackLink.getSource().getName()), 
        		  utils.expertMap.findEntityByName(feedbackLink.getTarget().getName()), Effect.INCREASES));
          // checking if there are links that linked through these two entities.
          // TODO: Is this a trustworthy way to check direct/indirect link?
          if (((expertAnswer.equals(Answer.INCREASE) && userEffect.equals(Effect.INCREASES)) || (expertAnswer.equals(Answer.DECREASE) && userEffect.equals(Effect.DECREASES))) &&
        		  CausalReasoner.getLinksInAnswer(utils.expertMap, new CausalQuestion(utils.expertMap.findEntityByName(feedbackLink.getSource().getName()), utils.expertMap.findEntityByName(feedbackLink.getTarget().getName()), Effect.INCREASES)).size() <= 5) {
            hintText =
                    "You need to remove the link from " + feedbackLink.getSource().getName()
                            + " to " + feedbackLink.getTarget().getName() + ".<br /><br />"
                            + "Even though this link has true information, " 
                            + feedbackLink.getSource().getName() + " " 
                            + Presentation.does(feedbackLink.getSource().getPlurality()) + "n't <i>directly</i> " 
                            + Presentation.getEffectString(feedbackLink.getSign(), Entity.Plurality.PLURAL) + " "
                            + feedbackLink.getTarget().getName() + ". Instead, "
                            + feedbackLink.getSource().getName() + " <i>indirectly</i> " 
                            + Presentation.getEffectString(feedbackLink.getSign(), feedbackLink.getSource().getPlurality()) + " "
                            + feedbackLink.getTarget().getName() + " through more than one link.";
          }else {
            hintText =
                    "You need to remove the link from " + feedbackLink.getSource().getName()
                            + " to " + feedbackLink.getTarget().getName() + ".";
          }
        }
        // At the final removal level the feedback link is always reported as wrong, whichever
        // message was chosen.
        linksProvenWrong.add(feedbackLink);
      }
    }
  }

  /**
   * The namespace is the agent's role joined to a fixed suffix with a colon. For example, role
   * "mentor" gives "mentor:deliver-its-feedback-behavior".
   */
  public static String getNamespaceFor(Agent agent) {
    return Joiner.on(":").join(agent.getRole(), "deliver-its-feedback-behavior");
  }

}
