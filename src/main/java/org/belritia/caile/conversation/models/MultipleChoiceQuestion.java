/*
 * Bundles a question's text, an immutable copy of its choices, the name of the correct choice and
 * the response text for that choice; the constructor stores the values without checking them.
 */
package org.belritia.caile.conversation.models;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleChoiceQuestion {
  public final String questionText;
  public final ImmutableList<Choice> choices;
  public final String correctChoiceName;
  public final String correctChoiceResponseText;

  public MultipleChoiceQuestion(String questionText, List<Choice> choices, String correctChoiceName, String correctChoiceResponseText) {
    this.questionText = questionText;
    // Guava's copyOf rejects a null list or null elements, and later edits to the caller's list do
    // not reach this object.
    this.choices = ImmutableList.copyOf(choices);
    this.correctChoiceName = correctChoiceName;
    this.correctChoiceResponseText = correctChoiceResponseText;
  }
}
