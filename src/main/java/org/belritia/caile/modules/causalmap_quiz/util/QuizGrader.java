/*
 * Grades causal questions by comparing the reasoning paths the user's map gives for a question
 * with those the expert map gives. gradeQuiz runs gradeAnswer on every quiz question against the
 * map stored in the quiz, then wraps the results in QuizData with the quiz timestamp, type and
 * names. gradeAnswer also sets an answer distance computed from the links in the two answers.
 * QuestionDivisionQuizGenerator calls gradeAnswer for every ordered pair of expert entities, then
 * uses the grade and distance to pick and sort quiz questions.
 */
package org.belritia.caile.modules.causalmap_quiz.util;

import java.util.ArrayList;
import java.util.List;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalPath;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.CausalQuiz;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;

public class QuizGrader
{
    public static QuizData gradeQuiz(CausalQuiz quiz, CausalMap expertMap, QuizData.QuizType type, String quizName, String entityGroupName)
    {
        List<GradedAnswer> gradedQuestions = new ArrayList<GradedAnswer>();

        for (CausalQuestion question : quiz.getQuestions())
        {
            gradedQuestions.add(gradeAnswer(quiz.getMap(), expertMap, question));
        }

        return new QuizData(quiz.getMap(), gradedQuestions, quiz.getTimestamp(), type, quizName, entityGroupName);
    }

    public static GradedAnswer gradeAnswer(CausalMap userMap, CausalMap expertMap, CausalQuestion question)
    {
        // The stored AnsweredQuestion holds the user map's answer, not the expert's.
        GradedAnswer.Builder answerBuilder = GradedAnswer.builder()
        .setQuestion(new AnsweredQuestion(question, CausalReasoner.getAnswer(userMap, question)));

        List<CausalPath> expertPaths  = CausalReasoner.getPathsInAnswer(expertMap, question);
        List<CausalPath> userPaths    = CausalReasoner.getPathsInAnswer(userMap,   question);

        // This stays true only if every user path has an equal expert path. With no user paths it
        // stays true.
        boolean correct = true;

        for (CausalPath userPath : userPaths)
        {
            boolean found = false;

            for (CausalPath expertPath : expertPaths)
            {
                if (userPath.equals(expertPath))
                {
                    found = true;
                    break;
                }
            }

            correct &= found;
        }

        // Examples: expert 2 paths and user 1 matching path gives RIGHT_SO_FAR. Expert 1 path and
        // user none gives INCORRECT. Both empty gives 0 == 0, so CORRECT. Any user path absent
        // from the expert paths gives INCORRECT.
        if(correct)
        {
            //If there is a match for every single one
            if(expertPaths.size() == userPaths.size())
            {
                answerBuilder.setGrade(GradedAnswer.Grade.CORRECT);
            }
            else if(userPaths.size() > 0)
            {
                answerBuilder.setGrade(GradedAnswer.Grade.RIGHT_SO_FAR);
            }
            else answerBuilder.setGrade(GradedAnswer.Grade.INCORRECT);
        }
        else
        {
            answerBuilder.setGrade(GradedAnswer.Grade.INCORRECT);
        }
        
                        
        /*
         * - answerDistance is higher the more links there are in the ideal expert answer -> more of a guarantee that it will be hard to build
         * the expert answer by chance -> more interesting/useful for the TA. -> Reduces when the mentor's answer is the same as the TA answer,
         * in order to reward the student for matching the expert
         */
                              
        int answerDistance = CausalReasoner.getLinksInAnswer(expertMap, question).size();
        // The distance starts at the expert answer's link count. It drops by 1 for each user link
        // matching an expert link on source name, target name and sign, and rises by 1 for each
        // unmatched one. For example, expert 3 links and user 2 links with one match give 3 - 1 +
        // 1 = 3.
        for (CausalLink userLink : CausalReasoner.getLinksInAnswer(userMap, question)) 
        {
            boolean found = false;
            // The expert answer's links are recomputed for every user link.
            for (CausalLink expertLink : CausalReasoner.getLinksInAnswer(expertMap, question)) 
            {
                if (userLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
                    found = true;
                    break;
                }
            }
            
            if (found) 
            {
              answerDistance -= 1;
            }
            else
            {
              answerDistance += 1;
            }
        }
        
        // QuestionDivisionQuizGenerator sorts incorrect questions by this value, highest first,
        // breaking ties by the user answer's link count.
        answerBuilder.setAnswerDistance(answerDistance);
        
        return answerBuilder.build();
    }
}
