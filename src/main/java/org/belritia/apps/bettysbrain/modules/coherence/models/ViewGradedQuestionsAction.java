package org.belritia.apps.bettysbrain.modules.coherence.models;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.caile.Agent;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * User is viewing the page to see their graded answers and the links those
 * answers prove correct, maybe-wrong, or wrong.
 */
public class ViewGradedQuestionsAction extends AbstractViewAction {

  //
  // INSTANCE VARIABLES
  //

  /**
   * The map to which the graded answers apply.
   */
  public final CausalMap map;

  /**
   * The graded answers the user is viewing.
   */
  public final ImmutableList<GradedAnswer> gradedAnswers;

  /**
   * The links the graded answers prove to be correct in the map.
   */
  public final ImmutableSet<CausalLink> linksProvenCorrect;

  /**
   * The links the graded answers prove to be incorrect in the map.
   */
  public final ImmutableSet<CausalLink> linksProvenIncorrect;

  /**
   * The links the graded answers prove to be maybe wrong in the map.
   */
  public final ImmutableSet<CausalLink> linksProvenMaybeWrong;

  /**
   * True iff this set of answers is from a quiz.
   */
  public final boolean isQuiz;

  /**
   * Part of a quiz, this ViewGradedQuestionsAction represents the n-th set of questions.
   * This is the "n".
   */
  public final int quizIndex;

  /**
   * Part of a quiz, this ViewGradedQuestionsAction represents the n-th set of questions.
   * This is the "N", the number of sets of questions.
   */
  public final int numQuizzes;

  //
  // CONSTRUCTION
  //

  public ViewGradedQuestionsAction(DateTime startTime, DateTime endTime, Agent actor,
                                   AbstractAction.Effectiveness effectiveness, BehaviorUtils utils,
                                   CausalMap map, List<GradedAnswer> gradedAnswers,
                                   boolean isQuiz, int quizIndex, int numQuizzes,
                                   AbstractViewAction.Trigger trigger) {
    super(startTime, endTime, actor, effectiveness, utils, trigger);
    this.map = map;
    // ImmutableList.copyOf rejects null elements, so a null graded answer fails here and not
    // later.
    this.gradedAnswers = ImmutableList.copyOf(gradedAnswers);
    this.isQuiz = isQuiz;
    this.quizIndex = quizIndex;
    this.numQuizzes = numQuizzes;
    // linksProvenCorrect must be assigned before the other two sets are computed, because
    // calculateLinksProvenIncorrect and calculateLinksProvenMaybeWrong read this field to filter
    // links. Moving this line down would make them see null and throw. The map and gradedAnswers
    // fields must also be set before any of the three calls.
    this.linksProvenCorrect = ImmutableSet.copyOf(calculateLinksProvenCorrect());
    this.linksProvenIncorrect = ImmutableSet.copyOf(calculateLinksProvenIncorrect());
    this.linksProvenMaybeWrong = ImmutableSet.copyOf(calculateLinksProvenMaybeWrong());
  }

  public ViewGradedQuestionsAction(DateTime startTime, Agent actor, AbstractAction.Effectiveness effectiveness,
                                   BehaviorUtils utils, CausalMap map, List<GradedAnswer> gradedAnswers,
                                   boolean isQuiz, int quizIndex, int numQuizzes,
                                   AbstractViewAction.Trigger trigger) {
    // This constructor is for a view that has not ended yet, so it passes a null end time.
    this(startTime,
         null,
         actor,
         effectiveness,
         utils,
         map,
         gradedAnswers,
         isQuiz,
         quizIndex,
         numQuizzes,
         trigger);
  }

  public ViewGradedQuestionsAction(XmlReader in, BehaviorUtils utils) throws XMLStreamException {
    super(in, utils);
    // Elements are read in the same order writeXml writes them: map, answers, is-quiz, quiz-index,
    // num-quizzes.
    this.map = in.readElement("causal-map", CausalMap.VALUE_READER);
    this.gradedAnswers = ImmutableList.copyOf(in.readCollectionElement("graded-answers",
                                                                       "graded-answer",
                                                                       GradedAnswer.VALUE_READER));
    this.isQuiz = in.readElement("is-quiz", XmlReader.BOOLEAN_READER).booleanValue();
    // These values are stored as longs and narrowed back to int. They were written from int
    // fields, so they round-trip unchanged.
    this.quizIndex = in.readElement("quiz-index", XmlReader.LONG_READER).intValue();
    this.numQuizzes = in.readElement("num-quizzes", XmlReader.LONG_READER).intValue();
    // Same ordering rule as in the other constructor: the correct set first, then incorrect and
    // maybe-wrong. The three sets are never written to XML. They are rebuilt from the map and the
    // answers every time an action is read.
    this.linksProvenCorrect = ImmutableSet.copyOf(calculateLinksProvenCorrect());
    this.linksProvenIncorrect = ImmutableSet.copyOf(calculateLinksProvenIncorrect());
    this.linksProvenMaybeWrong = ImmutableSet.copyOf(calculateLinksProvenMaybeWrong());
  }

  //
  // INSTANCE METHODS
  //

  @Override
  public String toString() {
    String string = "View Graded Questions for ";
    // Fields that are zero are left out, and milliseconds are never printed. For example, 1 hour,
    // 0 minutes and 3 seconds prints as 1h3s.
    PeriodFormatter formatter = new PeriodFormatterBuilder()
                                    .appendDays()
                                    .appendSuffix("d")
                                    .appendHours()
                                    .appendSuffix("h")
                                    .appendMinutes()
                                    .appendSuffix("m")
                                    .appendSeconds()
                                    .appendSuffix("s")
                                    .toFormatter();
    string += formatter.print(getDuration().toPeriod());

    for (CausalLink link : linksProvenCorrect) {
      string += "\n\tPROVEN CORRECT: "
                + link.getSource().getName()
                + " ("
                + link.getSign().toSignString()
                + ") "
                + link.getTarget().getName();
    }

    for (CausalLink link : linksProvenMaybeWrong) {
      string += "\n\tPROVEN MAYBE-WRONG: "
                + link.getSource().getName()
                + " ("
                + link.getSign().toSignString()
                + ") "
                + link.getTarget().getName();
    }

    for (CausalLink link : linksProvenIncorrect) {
      string += "\n\tPROVEN WRONG: "
                + link.getSource().getName()
                + " ("
                + link.getSign().toSignString()
                + ") "
                + link.getTarget().getName();
    }

    return string;
  }

  private Set<CausalLink> calculateLinksProvenCorrect() {
    Set<CausalLink> linksProvenCorrect = Sets.newHashSet();

    for (GradedAnswer gradedAnswer : gradedAnswers) {
      if (gradedAnswer.getGrade() == GradedAnswer.Grade.CORRECT ||
          gradedAnswer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR) {
        // Since the answer is correct or right-so-far, all links in the answer are CORRECT
        linksProvenCorrect.addAll(CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion()));
      }
    }

    return linksProvenCorrect;
  }

  /**
   * Only INCORRECT answers count. Links already proven correct, or currently marked CORRECT, are
   * set aside. If exactly one candidate remains, it must be the wrong one. If none remain, nothing
   * is concluded. For example, links A, B and C with A and B proven correct make C proven
   * incorrect.
   */
  private Set<CausalLink> calculateLinksProvenIncorrect() {
    Set<CausalLink> linksProvenIncorrect = Sets.newHashSet();

    for (GradedAnswer gradedAnswer : gradedAnswers) {
      if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT) {
        // Look for unknown-confidence or incorrect-confidence links in the answer
        List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
        for (CausalLink linkInAnswer : CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion())) {
          if (!linksProvenCorrect.contains(linkInAnswer) && linkInAnswer.getLinkConfidence() != LinkConfidence.CORRECT) {
            // The link is not proven correct and the link is not currently marked as correct, so
            // it must be either unknown-confidence or incorrect-confidence
            notCorrectLinksInAnswer.add(linkInAnswer);
          }
        }

        // If exactly one link in the answer remains after filtering, it is the only link that could be incorrect
        if (notCorrectLinksInAnswer.size() == 1) {
          linksProvenIncorrect.add(notCorrectLinksInAnswer.get(0));
        }
      }
    }

    return linksProvenIncorrect;
  }

  /**
   * A link can be in this set and also in linksProvenIncorrect. That happens when one INCORRECT
   * answer leaves it as the only unresolved link and another leaves it among several. Callers that
   * check the incorrect set first will classify such a link as incorrect.
   */
  private Set<CausalLink> calculateLinksProvenMaybeWrong() {
    Set<CausalLink> linksProvenMaybeWrong = Sets.newHashSet();

    for (GradedAnswer gradedAnswer : gradedAnswers) {
      if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT) {
        // Look for unknown-confidence or incorrect-confidence links in the answer
        List<CausalLink> notCorrectLinksInAnswer = Lists.newArrayList();
        for (CausalLink linkInAnswer : CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion())) {
          if (!linksProvenCorrect.contains(linkInAnswer) && linkInAnswer.getLinkConfidence() != LinkConfidence.CORRECT) {
            // The link is not proven correct and the link is not currently marked as correct, so
            // it must be either unknown-confidence or incorrect-confidence
            notCorrectLinksInAnswer.add(linkInAnswer);
          }
        }

        // If multiple links in the answer remain after filtering, any of them could be the
        // wrong one, so all of them are maybe-wrong.
        if (notCorrectLinksInAnswer.size() > 1) {
          linksProvenMaybeWrong.addAll(notCorrectLinksInAnswer);
        }
      }
    }

    return linksProvenMaybeWrong;
  }

  public CausalMap getMap() {
    return map;
  }

  public ImmutableList<GradedAnswer> getGradedAnswers() {
    return gradedAnswers;
  }

  @Override
  public boolean supports(AbstractAction a) {
    if (a instanceof AddCausalLinkAction) {
      return provesLinkCorrect(((AddCausalLinkAction) a).getLink());
    } else if (a instanceof ChangeCausalLinkSignAction) {
      // A sign change counts as deleting the link with its old sign and adding it with the new
      // sign. The old link is rebuilt by copying the new one and changing only the sign.
      CausalLink addedLink = ((ChangeCausalLinkSignAction) a).getLink();
      CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) a).getOldSign();
      CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
      // Support needs both halves: the new sign proven correct and the old sign proven incorrect
      // or maybe-wrong.
      return provesLinkCorrect(addedLink) && provesLinkIncorrectOrMaybeWrong(deletedLink);
    } else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
      return provesLinkIncorrectOrMaybeWrong(((ClearCausalLinkCorrectnessMarkAction) a).getLink());
    } else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
      // Clearing a maybe-wrong mark is supported once the link's status is settled, either proven
      // correct or proven incorrect.
      return provesLinkCorrectOrIncorrect(((ClearCausalLinkMaybeWrongMarkAction) a).getLink());
    } else if (a instanceof DeleteCausalLinkAction) {
      return provesLinkIncorrectOrMaybeWrong(((DeleteCausalLinkAction) a).getLink());
    } else if (a instanceof DeleteEntityAction) {
      return supportsDeleteEntityAction((DeleteEntityAction) a);
    } else if (a instanceof MarkCausalLinkCorrectAction) {
      return provesLinkCorrect(((MarkCausalLinkCorrectAction) a).getLink());
    } else if (a instanceof MarkCausalLinkMaybeWrongAction) {
      return provesLinkMaybeWrong(((MarkCausalLinkMaybeWrongAction) a).getLink());
    } else if (a instanceof ViewGradedCausalQuestionExplanationAction) {
      ViewGradedCausalQuestionExplanationAction action = (ViewGradedCausalQuestionExplanationAction) a;
      return supportsViewingGradedQuestionExplanation(action.getMap(), action.getQuestion());
    } else if (a instanceof ViewGradedQuestionsAction) {
      return supportsViewGradedQuestionsAction((ViewGradedQuestionsAction) a);
    } else if (a instanceof ViewPageAction) {
      return supportsViewPageAction((ViewPageAction) a);
    } else {
      return false;
    }
  }

  private boolean supportsViewPageAction(ViewPageAction a) {
    // If any of the questions being graded were graded "Incorrect" or "Right So Far", then the
    // user's choosing to go to a page that was used to support the question would include the
    // info needed to explain the correctness.  It is sufficient to check if any of the
    // relevant entities is found on the page.
    for (GradedAnswer gradedAnswer : gradedAnswers) {
      List<CausalLink> correctLinks = Lists.newArrayList();
      List<CausalLink> incorrectLinks = Lists.newArrayList();
      List<CausalLink> maybeWrongLinks = Lists.newArrayList();
      for (CausalLink linkInAnswer : CausalReasoner.getLinksInAnswer(map, gradedAnswer.getQuestion().getQuestion())) {
        // This chain is checked in a fixed order. A link that is both incorrect and maybe-wrong is
        // counted only as incorrect, although both lists feed the same entity set.
        if (linksProvenCorrect.contains(linkInAnswer)) {
          correctLinks.add(linkInAnswer);
        } else if (linksProvenIncorrect.contains(linkInAnswer)) {
          incorrectLinks.add(linkInAnswer);
        } else if (linksProvenMaybeWrong.contains(linkInAnswer)) {
          maybeWrongLinks.add(linkInAnswer);
        }
      }
      Set<Entity> entitiesFromNotCorrectLinks = calculateEntitiesFromNotCorrectLinks(incorrectLinks, maybeWrongLinks);
      List<Entity> entitiesFromQuestion = CausalReasoner.getEntitiesInAnswer(map, gradedAnswer.getQuestion().getQuestion());

      if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT) {
        Set<Entity> entitiesFromPage = utils.resourcesMetaData.entitiesOnTextPage(a.getPageId());
        for (Entity entityFromPage : entitiesFromPage) {
          for (Entity entityFromNotCorrectLink : entitiesFromNotCorrectLinks) {
            // Entities are compared by name only, so page entities and map entities match even
            // when they are different objects. CORRECT answers never give support here.
            if (entityFromPage.getName().equals(entityFromNotCorrectLink.getName())) {
              return true;
            }
          }
        }
      } else if (gradedAnswer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR) {
        Set<Entity> entitiesFromPage = utils.resourcesMetaData.entitiesOnTextPage(a.getPageId());
        for (Entity entityFromPage : entitiesFromPage) {
          for (Entity entityFromQuestion : entitiesFromQuestion) {
            if (entityFromPage.getName().equals(entityFromQuestion.getName())) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  private Set<Entity> calculateEntitiesFromNotCorrectLinks(List<CausalLink> incorrectLinks, List<CausalLink> maybeWrongLinks) {
    Set<Entity> entitiesNotCorrect = Sets.newHashSet();
    for (CausalLink link : incorrectLinks) {
      entitiesNotCorrect.add(link.getSource());
      entitiesNotCorrect.add(link.getTarget());
    }
    for (CausalLink link : maybeWrongLinks) {
      entitiesNotCorrect.add(link.getSource());
      entitiesNotCorrect.add(link.getTarget());
    }

    return entitiesNotCorrect;
  }

  private boolean supportsViewGradedQuestionsAction(ViewGradedQuestionsAction a) {
    // Support is only possible when the other view shows exactly one graded question.
    if (a.getGradedAnswers().size() != 1) {
      return false;
    }
    CausalMap map = a.getMap();
    CausalQuestion question = a.getGradedAnswers().get(0).getQuestion().getQuestion();

    return questionSupportsViewingGradedQuestionExplanation(map, question);
  }

  /**
   * Returns true if the question, a subsequent question, the user is answering would support
   * viewing the explanation for this graded answer.
   * @param map the map the user is viewing
   * @param question the question a subsequent question, the user is answering
   * @return true iff subsequent question supports viewing the explanation for this graded answer
   */
  private boolean questionSupportsViewingGradedQuestionExplanation(CausalMap map, CausalQuestion question) {
    boolean support = false;

    for (GradedAnswer gradedAnswer : gradedAnswers) {
      List<CausalLink> correctLinks = Lists.newArrayList();
      List<CausalLink> incorrectLinks = Lists.newArrayList();
      List<CausalLink> maybeWrongLinks = Lists.newArrayList();
      for (CausalLink linkInAnswer : CausalReasoner.getLinksInAnswer(this.map, gradedAnswer.getQuestion().getQuestion())) {
        if (linksProvenCorrect.contains(linkInAnswer)) {
          correctLinks.add(linkInAnswer);
        } else if (linksProvenIncorrect.contains(linkInAnswer)) {
          incorrectLinks.add(linkInAnswer);
        } else if (linksProvenMaybeWrong.contains(linkInAnswer)) {
          maybeWrongLinks.add(linkInAnswer);
        }
      }

      // Correct answers, incorrect answers with at most one maybe-wrong link, and right-so-far
      // answers with at most one correct link give no support; the rest are checked against the
      // links of the subsequent question.
      if (gradedAnswer.getGrade() == GradedAnswer.Grade.CORRECT) {
        support |= false;
      } else if (gradedAnswer.getGrade() == GradedAnswer.Grade.INCORRECT && maybeWrongLinks.size() <= 1) {
        support |= false;
      } else if (gradedAnswer.getGrade() != GradedAnswer.Grade.RIGHT_SO_FAR || correctLinks.size() > 1) {
        // The subsequent question supports viewing the graded answer if it contains at least one
        // link not present in the graded answer, and every such link is marked correct.
        List<CausalLink> secondQueryLinksFromFirstQuery = Lists.newArrayList();
        boolean checkLinks = true;
        for (CausalLink secondQueryLink : CausalReasoner.getLinksInAnswer(map, question)) {
          boolean found = false;
          for (CausalLink firstQueryLink : CausalReasoner.getLinksInAnswer(this.map, gradedAnswer.getQuestion().getQuestion())) {
            if (secondQueryLink.hasSameSourceNameTargetNameSignAs(firstQueryLink)) {
              found = true;
              break;
            }
          }
          if (found) {
            secondQueryLinksFromFirstQuery.add(secondQueryLink);
          } else {
            // secondQueryLink is not part of the first query; unless it is marked CORRECT
            // there is no support
            if (secondQueryLink.getLinkConfidence() != LinkConfidence.CORRECT) {
              support |= false;
              checkLinks = false;
              break;
            }
          }
        }

        if (checkLinks) {
          // Support only if the question does not consist solely of links from the graded answer.
          support |= secondQueryLinksFromFirstQuery.size() < CausalReasoner.getLinksInAnswer(map, question).size();
        }
      } else {
        support |= false;
      }

      // The first graded answer that gives support ends the search, so later answers are never
      // examined.
      if (support) {
        // Had at least one graded answer lead to a finding of support
        break;
      }
    }
    return support;
  }

  private boolean supportsViewingGradedQuestionExplanation(CausalMap map, CausalQuestion question) {
    // Support is found if a graded answer matches the question that was asked
    //   and the question's answer is not UNKNOWN.
    for (GradedAnswer gradedAnswer : gradedAnswers) {
      // Questions are matched by source name, target name and effect. Answers whose result is
      // UNKNOWN never count as support.
      if (gradedAnswer.getQuestion().getQuestion().hasSameSourceNameTargetNameEffectAs(question) &&
          gradedAnswer.getQuestion().getAnswer() != AnsweredQuestion.Answer.UNKNOWN) {
        return true;
      }
    }
    return false;
  }

  /**
   * Proof is checked by matching source name, target name and sign, so an equal link built from
   * another map also counts.
   */
  private boolean provesLinkCorrect(CausalLink link) {
    // We have proven this link correct if there is some proven-correct link that has the same ends and same sign.
    for (CausalLink l : linksProvenCorrect) {
      if (l.hasSameSourceNameTargetNameSignAs(link)) {
        return true;
      }
    }
    return false;
  }

  private boolean provesLinkMaybeWrong(CausalLink link) {
    // We have proven this link maybe-wrong if there is some proven-maybe-wrong link that has the same ends and same sign.
    for (CausalLink l : linksProvenMaybeWrong) {
      if (l.hasSameSourceNameTargetNameSignAs(link)) {
        return true;
      }
    }
    return false;
  }

  private boolean provesLinkIncorrect(CausalLink link) {
    // We have proven this link incorrect if there is some proven-incorrect link that has the same ends and same sign.
    for (CausalLink l : linksProvenIncorrect) {
      if (l.hasSameSourceNameTargetNameSignAs(link)) {
        return true;
      }
    }
    return false;
  }

  private boolean provesLinkIncorrectOrMaybeWrong(CausalLink link) {
    return provesLinkIncorrect(link) || provesLinkMaybeWrong(link);
  }

  private boolean provesLinkCorrectOrIncorrect(CausalLink link) {
    return provesLinkCorrect(link) || provesLinkIncorrect(link);
  }

  /**
   * Without this check, the loop below would return true for a deletion that removed no links.
   */
  private boolean supportsDeleteEntityAction(DeleteEntityAction a) {
    // All of the deleted links need to be either incorrect or maybe-wrong for the action to be supported.
    if (a.getDeletedLinks().size() == 0) {
      return false;
    }

    for (CausalLink link : a.getDeletedLinks()) {
      if (!provesLinkIncorrectOrMaybeWrong(link)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean contradicts(AbstractAction a) {
    if (a instanceof AddCausalLinkAction) {
      return provesLinkIncorrect(((AddCausalLinkAction) a).getLink());
    } else if (a instanceof ChangeCausalLinkSignAction) {
      CausalLink addedLink = ((ChangeCausalLinkSignAction) a).getLink();
      CausalLink.Sign oldSign = ((ChangeCausalLinkSignAction) a).getOldSign();
      CausalLink deletedLink = CausalLink.builder(addedLink).setSign(oldSign).build();
      // This is contradicted if the new sign is proven incorrect or the old sign is proven
      // correct; either one is enough.
      return provesLinkIncorrect(addedLink) || provesLinkCorrect(deletedLink);
    } else if (a instanceof ClearCausalLinkCorrectnessMarkAction) {
      return provesLinkCorrect(((ClearCausalLinkCorrectnessMarkAction) a).getLink());
    } else if (a instanceof ClearCausalLinkMaybeWrongMarkAction) {
      return provesLinkMaybeWrong(((ClearCausalLinkMaybeWrongMarkAction) a).getLink());
    } else if (a instanceof DeleteCausalLinkAction) {
      return provesLinkCorrect(((DeleteCausalLinkAction) a).getLink());
    } else if (a instanceof DeleteEntityAction) {
      return contradictsDeleteEntityAction((DeleteEntityAction) a);
    } else if (a instanceof MarkCausalLinkCorrectAction) {
      return provesLinkIncorrectOrMaybeWrong(((MarkCausalLinkCorrectAction) a).getLink());
    } else if (a instanceof MarkCausalLinkMaybeWrongAction) {
      return provesLinkCorrectOrIncorrect(((MarkCausalLinkMaybeWrongAction) a).getLink());
    } else {
      return false;
    }
  }

  private boolean contradictsDeleteEntityAction(DeleteEntityAction a) {
    // Any deleted link proven correct contradicts the deletion.
    if (a.getDeletedLinks().size() == 0) {
      return false;
    }

    for (CausalLink link : a.getDeletedLinks()) {
      if (provesLinkCorrect(link)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isSupportedBy(Set<AbstractAction> actions) {
    // This action never reports being supported or contradicted by other actions; it only judges
    // other actions through supports and contradicts.
    return false;
  }

  @Override
  public boolean isContradictedBy(Set<AbstractAction> actions) {
    return false;
  }

  @Override
  public void writeXml(XmlWriter out) throws XMLStreamException {
    super.writeXml(out);
    out.writeElement("causal-map", this.map, CausalMap.VALUE_WRITER);
    out.writeCollection(this.gradedAnswers, "graded-answers", "graded-answer", GradedAnswer.VALUE_WRITER);
    out.writeElement("is-quiz", this.isQuiz);
    out.writeElement("quiz-index", (long) this.quizIndex);
    // The quiz numbers are widened to long to match the long reader used when they are read back.
    out.writeElement("num-quizzes", (long) this.numQuizzes);
  }
}
