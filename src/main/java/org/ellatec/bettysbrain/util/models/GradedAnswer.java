/*
 * Holds an answered question together with its grade and an integer answer distance; all three are
 * set once in the constructor and only read through getters.
 */
package org.ellatec.bettysbrain.util.models;

import org.ellatec.bettysbrain.util.reasoning.AnsweredQuestion;

/**
 * An answered question together with its grade and answer distance
 */
public class GradedAnswer {

    private final AnsweredQuestion question;
    private final Grade grade;
    private final int answerDistance;

    public static enum Grade {
        CORRECT("correct"), INCORRECT("incorrect"), RIGHT_SO_FAR("right so far");

        /**
         * Display label returned by getName, which can differ from the constant's name():
         * RIGHT_SO_FAR is labelled "right so far".
         */
        private final String name;

        private Grade(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    };

    public GradedAnswer(AnsweredQuestion question, Grade grade, int answerDistance) {
        this.question = question;
        this.grade = grade;
        this.answerDistance = answerDistance;
    }

    public AnsweredQuestion getQuestion() {
        return question;
    }

    public Grade getGrade() {
        return grade;
    }

    public int getAnswerDistance() {
        return answerDistance;
    }

}
