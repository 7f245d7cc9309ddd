/*
 * Holds two fixed banks of multiple-choice questions, one on causal concept maps and one on quiz
 * grading outcomes, and draws questions from them at random. Every draw goes through one shared
 * static Random. The single-question methods pick uniformly and independently on each call. The
 * list methods sample without replacement from a copy of a bank, so one call never repeats a
 * question. In every question, the correct choice name equals the first argument of one of its
 * choices.
 */
package org.belritia.apps.bettysbrain.models;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Random;

import org.belritia.caile.conversation.models.Choice;

public class MultipleChoiceQuestions {
    /**
     * One generator is shared by all four selection methods; it is built without a seed, so the
     * draws vary from run to run.
     */
    private static Random randomizer = new Random();
    /**
     * Nine questions on causal maps, kept in this order; the list method returns this order
     * unchanged when asked for nine or more. The source and target questions use identical choices
     * and the same response text; the increase/decrease and direct/indirect pairs also share their
     * choices but each has its own response.
     */
    public static List<MultipleChoiceQuestion> CAUSAL_REASONING_QUESTIONS = Lists.newArrayList(
            new MultipleChoiceQuestion("A causal concept map is a representation that illustrates _______________ " +
                    "relationships between concepts in a scientific process or system.",
                    Lists.newArrayList(
                            new Choice("cooperative", "cooperative"),
                            new Choice("cause-and-effect", "cause-and-effect"),
                            new Choice("symbiotic", "symbiotic"),
                            new Choice("descriptive", "descriptive"),
                            new Choice("type-of", "type-of")),
                    "cause-and-effect",
                    "Right! Causal concept maps illustrate cause-and-effect relationships between concepts in a" +
                            " scientific process or system. Good job."
            ),
            new MultipleChoiceQuestion("A concept is a(n) _______________.",
                    Lists.newArrayList(
                            new Choice("adjective", "adjective"),
                            new Choice("noun", "noun"),
                            new Choice("verb", "verb")),
                    "noun",
                    "Right! Concepts are nouns; this means that they could be persons, places, or things. Good job."
            ),
            new MultipleChoiceQuestion("A causal relationship describes _______________",
                    Lists.newArrayList(
                            new Choice("competition", "how two concepts compete for the same thing, like food."),
                            new Choice("influence", "how one concept affects another concept."),
                            new Choice("compare", "how two concepts are similar or different."),
                            new Choice("creation", "how one concept creates another concept.")),
                    "influence",
                    "Right! A causal relation describes how one concept affects another concept. Good job."
            ),
            new MultipleChoiceQuestion("In a causal relationship, the source concept is _______________",
                    Lists.newArrayList(
                            new Choice("affector", "The concept that is doing the affecting"),
                            new Choice("affected", "The concept that is being affected")),
                    "affector",
                    "Right! In a causal relationship, the source concept affects the target concept, and the " +
                            "target concept is affected by the source concept. Good job."
            ),
            new MultipleChoiceQuestion("In a causal relationship, the target concept is _______________",
                    Lists.newArrayList(
                            new Choice("affector", "The concept that is doing the affecting"),
                            new Choice("affected", "The concept that is being affected")),
                    "affected",
                    "Right! In a causal relationship, the source concept affects the target concept, and the " +
                            "target concept is affected by the source concept. Good job."
            ),
            new MultipleChoiceQuestion("In an increase causal relationship, the source concept makes the target " +
                    "concept _______________",
                    Lists.newArrayList(
                            new Choice("larger", "larger or greater in number."),
                            new Choice("smaller", "smaller or lesser in number.")),
                    "larger",
                    "Right! Increase relationships describe how the source concept makes the target concept larger " +
                            "or greater in number. Good job."
            ),
            new MultipleChoiceQuestion("In a decrease causal relationship, the source concept makes the target " +
                    "concept _______________",
                    Lists.newArrayList(
                            new Choice("larger", "larger or greater in number."),
                            new Choice("smaller", "smaller or lesser in number.")),
                    "smaller",
                    "Right! Decrease relationships describe how the source concept makes the target concept " +
                            "smaller or lesser in number. Good job."
            ),
            new MultipleChoiceQuestion("In a direct causal relation, one concept affects another concept " +
                    "through _______________",
                    Lists.newArrayList(
                            new Choice("link", "a causal link."),
                            new Choice("chain", "a causal chain.")),
                    "link",
                    "Right! A direct causal relation is represented as a single link on the concept map. " +
                            "Good job!"
            ),
            new MultipleChoiceQuestion("In an indirect causal relation, one concept affects another concept " +
                    "through _______________",
                    Lists.newArrayList(
                            new Choice("link", "a causal link."),
                            new Choice("chain", "a causal chain.")),
                    "chain",
                    "Right! An indirect causal relation is represented as a more than one link connected in a chain " +
                            "on the concept map. Good job!"
            )
    );

    /**
     * Three questions on the three grading outcomes, each using the same three choices in the same
     * order, so only the prompt and the correct name tell them apart; one correct name, "right so
     * far", contains spaces and must match its choice's first argument exactly.
     */
    public static List<MultipleChoiceQuestion> QUIZ_QUESTIONS = Lists.newArrayList(
            new MultipleChoiceQuestion("When a quiz question's answer is graded as _______________, it means that " +
                    "all of the links used to answer the question are correct and no links were missing from " +
                    "the answer.",
                    Lists.newArrayList(
                            new Choice("correct", "correct (green checkmark)"),
                            new Choice("right so far", "right so far (yellow ?)"),
                            new Choice("incorrect", "incorrect (red X)")),
                    "correct",
                    "Right! When a quiz question's answer is correct, it means that all of the links in her " +
                            "explanation are correct and no links were missing from the answer. Good job."
            ),
            new MultipleChoiceQuestion("When a quiz question's answer is graded as _______________, it means that " +
                    "at least one of the links used to answer the question is wrong.",
                    Lists.newArrayList(
                            new Choice("correct", "correct (green checkmark)"),
                            new Choice("right so far", "right so far (yellow ?)"),
                            new Choice("incorrect", "incorrect (red X)")),
                    "incorrect",
                    "Right! When a quiz question's answer is incorrect, it means that at least one of the links " +
                            "used to answer the question is wrong. Good job."
            ),
            new MultipleChoiceQuestion("When a quiz question's answer is graded as _______________, it means that " +
                    "all of the links used to answer the question are correct but that at least one link was " +
                    "missing from the answer.",
                    Lists.newArrayList(
                            new Choice("correct", "correct (green checkmark)"),
                            new Choice("right so far", "right so far (yellow ?)"),
                            new Choice("incorrect", "incorrect (red X)")),
                    "right so far",
                    "Right! When a quiz question's answer is right so far, it means that all of the links " +
                            "in her explanation are correct but that at least one link was missing from the answer. " +
                            "Good job."
            )
    );

    /**
     * Picks one causal-reasoning question uniformly at random; calls are independent, so the same
     * question can come back twice in a row.
     */
    public static MultipleChoiceQuestion getCausalReasoningMultipleChoiceQuestion() {
        // nextInt(size) yields an index from 0 to size-1, for example 0..8 for the nine questions;
        // an empty bank would make nextInt throw IllegalArgumentException.
        return CAUSAL_REASONING_QUESTIONS.get(
                randomizer.nextInt(CAUSAL_REASONING_QUESTIONS.size()));
    }

    /**
     * Same uniform single draw over the three quiz questions, using indices 0..2; repeats across
     * calls are possible.
     */
    public static MultipleChoiceQuestion getQuizMultipleChoiceQuestion() {
        return QUIZ_QUESTIONS.get(
                randomizer.nextInt(QUIZ_QUESTIONS.size()));
    }

    /**
     * Returns num distinct causal-reasoning questions in random order, or the whole bank when num
     * reaches its size; a num of zero or less skips the loop and gives an empty list.
     */
    public static List<MultipleChoiceQuestion> getCausalReasoningMultipleChoiceQuestions(int num) {
        // Asking for nine or more returns a fresh copy of every question without shuffling, so the
        // caller gets the stored order rather than a random one.
        if (num >= CAUSAL_REASONING_QUESTIONS.size())
            return Lists.newArrayList(CAUSAL_REASONING_QUESTIONS.iterator());
        // Sampling works on a copy, so removing picked questions never shrinks the shared static
        // bank.
        List<MultipleChoiceQuestion> questionPool = Lists.newArrayList(CAUSAL_REASONING_QUESTIONS.iterator());
        List<MultipleChoiceQuestion> questions = Lists.newArrayList();
        // Each pick removes its question from the pool, so the next bound is one smaller; for
        // example, num=3 draws from 0..8, then 0..7, then 0..6, and no question can appear twice
        // in one result.
        for (int i = 0; i < num; i++)
            questions.add(questionPool.remove(randomizer.nextInt(questionPool.size())));
        return questions;
    }

    /**
     * Same sampling as the causal-reasoning version, but over the three quiz questions.
     */
    public static List<MultipleChoiceQuestion> getQuizMultipleChoiceQuestions(int num) {
        // A num of three or more returns all three in stored order; num=2 draws one index from
        // 0..2 and then one from 0..1.
        if (num >= QUIZ_QUESTIONS.size())
            return Lists.newArrayList(QUIZ_QUESTIONS.iterator());
        List<MultipleChoiceQuestion> questionPool = Lists.newArrayList(QUIZ_QUESTIONS.iterator());
        List<MultipleChoiceQuestion> questions = Lists.newArrayList();
        for (int i = 0; i < num; i++)
            questions.add(questionPool.remove(randomizer.nextInt(questionPool.size())));
        return questions;
    }
}
