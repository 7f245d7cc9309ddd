/*
 * Static helpers build the English phrases and HTML fragments shown for causal links, questions
 * and answers. Verb forms agree with an entity's Plurality, so the same link reads "increases" for
 * a singular source and "increase" for a plural one. Colored output comes from formatWithColor,
 * using the public color fields at call time. Several enum-mapping helpers return null for values
 * they do not handle, and Java string concatenation turns such a null into the text "null".
 */
package org.belritia.apps.bettysbrain;

import java.awt.Color;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalLink.Sign;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Entity.Plurality;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion.Answer;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion.Effect;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemAttributes;

public class Presentation {

  /**
   * The color is emitted as an inline CSS rgb() using only red, green and blue; for example,
   * Color.blue gives "rgb(0, 0, 255)". The string s is inserted unchanged, and the span has an
   * effect only inside HTML-rendered text, for example after addHtmlTags.
   */
  public static String formatWithColor(String s, Color c) {
    return "<span style=\"color: rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue()
        + ")\">" + s + "</span>";
  }

  /**
   * These public static fields are mutable and read on each call, so reassigning one changes every
   * later colored answer. Both currently hold the same blue.
   */
  public static Color INCREASE_COLOR = Color.blue;
  public static Color DECREASE_COLOR = Color.blue;
  public static Color DEFAULT_HIGHLIGHT_COLOR = Color.yellow.darker();

  /**
   * The verb is picked by increase or decrease, using the plurality of the entity that does the
   * changing.
   */
  public static String getEffectString(CausalQuestion.Effect e, Entity.Plurality p) {
    switch (e) {
    case INCREASES:
      return increase(p);
    case DECREASES:
      return decrease(p);
    default:
      return null;
    }
  }

  public static String getEffectString(CausalLink.Sign sign, Entity.Plurality p) {
    switch (sign) {
    case INCREASE:
      return increase(p);
    case DECREASE:
      return decrease(p);
    default:
      return null;
    }
  }

  public static Color getEffectColor(CausalQuestion.Effect effect) {
    switch (effect) {
    case INCREASES:
      return INCREASE_COLOR;
    case DECREASES:
      return DECREASE_COLOR;
    default:
      return null;
    }
  }

  /**
   * The article agrees with the noun that follows: "an increase", "a decrease".
   */
  public static String effectIndefiniteArticle(CausalQuestion.Effect effect) {
    switch (effect) {
    case INCREASES:
      return "an";
    case DECREASES:
      return "a";
    default:
      return null;
    }
  }

  public static Color getEffectColor(CausalLink.Sign sign) {
    switch (sign) {
    case INCREASE:
      return INCREASE_COLOR;
    case DECREASE:
      return DECREASE_COLOR;
    default:
      return null;
    }
  }

  /**
   * Only SINGULAR takes the -s form ("increases"); PLURAL and any other value fall back to the
   * base verb.
   */
  public static String increase(Plurality modifyingPlurality) {
    switch (modifyingPlurality) {
    case SINGULAR:
      return "increases";
    case PLURAL:
      return "increase";
    default:
      return "increase";
    }
  }

  public static String decrease(Plurality modifyingPlurality) {
    switch (modifyingPlurality) {
    case SINGULAR:
      return "decreases";
    case PLURAL:
      return "decrease";
    default:
      return "decrease";
    }
  }

  public static String causes(Plurality modifyingPlurality) {
    switch (modifyingPlurality) {
    case SINGULAR:
      return "causes";
    case PLURAL:
      return "cause";
    default:
      return "cause";
    }
  }

  public static String answerString(AnsweredQuestion question) {
    return answerString(question.getQuestion(), question.getAnswer());
  }

  /**
   * INCREASE and DECREASE produce an HTML span around the verb, for example "fish will <span
   * ...>increase</span>.". DEPENDS and UNKNOWN are plain text. No html wrapper is added.
   */
  public static String answerString(CausalQuestion question, Answer answer) {
    switch (answer) {
    case INCREASE:
      return question.getTargetEntity().getName() + " will "
          + formatWithColor("increase", INCREASE_COLOR) + ".";
    case DECREASE:
      return question.getTargetEntity().getName() + " will "
          + formatWithColor("decrease", DECREASE_COLOR) + ".";
    case DEPENDS:
      return "The answer depends.";
    case UNKNOWN:
      return "I don't know";
    default:
      return "I don't know";
    }
  }

  /**
   * The verb agrees with the source entity. For a singular source "algae", effect INCREASES and
   * target "fish", this gives "If algae increases, what happens to fish?".
   */
  public static String questionString(CausalQuestion question) {
    String s = "If " + question.getSourceEntity().getName() + " ";
    switch (question.getEffect()) {
    case INCREASES:
      s += increase(question.getSourceEntity().getPlurality());
      break;
    case DECREASES:
      s += decrease(question.getSourceEntity().getPlurality());
      break;
    default:
      break;
    }
    s += ", what happens to " + question.getTargetEntity().getName() + "?";
    return s;
  }

  /**
   * A temporary CausalQuestion is built from the link's endpoints, so the wording matches the
   * question overload.
   */
  public static String questionString(Effect effect, CausalLink link) {
    return Presentation.questionString(new CausalQuestion(link.getSource(), link.getTarget(),
        effect));
  }

  public static String addHtmlTags(String s) {
    return "<html>" + s + "</html>";
  }

  /**
   * This reverses getEffectString, accepting either agreement form as an exact, case-sensitive
   * match. For example, "decreases" or "decrease" yields DECREASE, and unmatched text yields null.
   */
  public static Sign getSignFromString(String signString) {
    for (Sign s : Sign.values()) {
      if (getEffectString(s, Plurality.PLURAL).equals(signString)
          || getEffectString(s, Plurality.SINGULAR).equals(signString)) {
        return s;
      }
    }
    return null;
  }

  public static String signSymbol(Sign sign) {
    if (sign.equals(Sign.INCREASE)) return "+";
    if (sign.equals(Sign.DECREASE)) return "-";
    return null;
  }

  public static String does(Plurality plurality) {
    if (plurality == Plurality.PLURAL) return "do";
    else return "does";
  }

  public static String has(Plurality plurality) {
    if (plurality == Plurality.PLURAL) return "have";
    else return "has";
  }

  public static String is(Plurality plurality) {
    if (plurality == Plurality.PLURAL) return "are";
    else return "is";
  }

  /**
   * Only a size of exactly 1 counts as singular, so 0 gives "are".
   */
  public static String is(int size) {
    if (size == 1) return is(Plurality.SINGULAR);
    else
      return is(Plurality.PLURAL);
  }

  /**
   * The result has the form "source verb target", with the verb agreeing with the source, for
   * example "rain increases flooding".
   */
  public static String getLinkString(CausalLink link) {
    return link.getSource().getName() + " " + getEffectString(link.getSign(), link.getSource().getPlurality()) + " "
        + link.getTarget().getName();
  }

  public static String answer(CausalQuestion question, Answer answer) {
    
    switch (answer) {
    case INCREASE:
      return question.getTargetEntity().getName() + " will increase";
    case DECREASE:
      return question.getTargetEntity().getName() + " will decrease";
    case DEPENDS:
      return "it depends";
    case UNKNOWN:
      return question.getSourceEntity().getName() + " does not affect " + question.getTargetEntity().getName();
    default:
      return question.getSourceEntity().getName() + " does not affect " + question.getTargetEntity().getName();
    }
  }

  /**
   * This matches the question overload but reads the entity names from the link's source and
   * target.
   */
  public static String answer(CausalLink link, Answer answer) {
    switch (answer) {
    case INCREASE:
      return link.getTarget().getName() + " will increase";
    case DECREASE:
      return link.getTarget().getName() + " will decrease";
    case DEPENDS:
      return "it depends";
    case UNKNOWN:
      return link.getSource().getName() + " does not affect " + link.getTarget().getName();
    default:
      return link.getSource().getName() + " does not affect " + link.getTarget().getName();
    }
  }

  /**
   * The Answer is mapped to the matching Effect so the verb agrees with the plurality; DEPENDS,
   * UNKNOWN and others give null.
   */
  public static String getEffectString(Answer answer, Plurality plurality) {
    switch(answer) {
    case INCREASE:
      return getEffectString(CausalQuestion.Effect.INCREASES, plurality);
    case DECREASE:
      return getEffectString(CausalQuestion.Effect.DECREASES, plurality);
    default:
      return null;
    }
  }

  public static String activeEffect(Effect effect) {
    switch(effect){
    case INCREASES:
      return "increasing";
    case DECREASES:
      return "decreasing";
    default:
      return null;
    }
  }

  public static String affect(Plurality plurality) {
    if (plurality == Plurality.PLURAL) return "affect";
    else
      return "affects";
  }
  
  /**
   * An "s" is appended unless size is exactly 1, so ("problem", 0) gives "problems".
   */
  public static String pluralize(String string, int size) {
    if (size == 1) return string;
    else return string + "s";
  }

  public static String effectIndefiniteArticle(Answer answer) {
    switch(answer){
    case INCREASE:
      return "an";
    case DECREASE:
      return "a";
    default:
      return null;
    }
  }

  /**
   * Each value maps to a lower-case, hyphenated label, and an unmatched value yields an empty
   * string rather than null.
   */
  public static String asString(ReadingProblemAttributes.Presentation presentation) {
    switch (presentation){
    case IF_THEN:
      return "if-then";
    case STANDARD:
      return "standard";
    case THEN_IF:
      return "then-if";
    case TRANSFORMATION:
      return "transformation";
    default:
      return "";
    }
  }

}
