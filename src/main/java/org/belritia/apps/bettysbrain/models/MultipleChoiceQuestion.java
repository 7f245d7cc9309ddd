/*
 * Immutable multiple-choice question holding the prompt, a fixed list of choices, the correct
 * choice's name and the text shown when that choice is picked.
 */
package org.belritia.apps.bettysbrain.models;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.belritia.caile.conversation.models.Choice;

public class MultipleChoiceQuestion {
    public final String questionText;
    public final ImmutableList<Choice> choices;
    public final String correctChoiceName;
    public final String correctChoiceResponseText;

    public MultipleChoiceQuestion(String questionText, List<Choice> choices, String correctChoiceName,
                                  String correctChoiceResponseText) {
        this.questionText = questionText;
        // Copying into an ImmutableList means later changes to the caller's list do not alter the
        // question; Guava's copyOf also rejects null elements.
        this.choices = ImmutableList.copyOf(choices);
        this.correctChoiceName = correctChoiceName;
        this.correctChoiceResponseText = correctChoiceResponseText;
    }
}
