package org.ellatec.bettysbrain.util.models;

import java.util.List;
import java.util.UUID;

import org.ellatec.bettysbrain.util.reasoning.CausalQuestion;

/**
 * Meta object for a causal quiz to package a causal map and a list of questions together, and associate a timestamp and an id
 */
public class CausalQuiz {

    private List<CausalQuestion> questions;
    private final CausalMap map;
    private final long timestamp;
    private final UUID identifier;

    public CausalQuiz(CausalMap map, List<CausalQuestion> questions, long timestamp) {
        // The list is stored as given, so later changes to the caller's list show through
        // getQuestions.
        this.questions = questions;
        this.map = map;
        this.timestamp = timestamp;
        // Each instance gets a fresh random id, so two quizzes built from the same arguments still
        // differ.
        this.identifier = UUID.randomUUID();
    }

    public List<CausalQuestion> getQuestions() {
        return questions;
    }

    public CausalMap getMap() {
        return map;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getIdentifier() {
        return identifier;
    }
}
