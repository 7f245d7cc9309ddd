package org.belritia.caile.modules.causalmap_quiz.util;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.CausalQuiz;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;

/**
 * Builds a quiz from every ordered pair of expert entities. Questions the user map already answers
 * correctly are mixed with incorrect ones, and the incorrect ones are ranked by answer distance.
 */
public class QuestionDivisionQuizGenerator implements QuizGenerator 
{
    
    @Override
    public CausalQuiz generateQuiz(CausalMap expertMap, CausalMap userMap, DateTime timestamp)
    {
        double mapScore = getMapScore(userMap, expertMap);
        
        int numQuizQuestions;
        
        //If the user has filled more than half of the links then the quiz covers 80% of the expert links, otherwise 50%
        if(userMap.getCausalLinks().size() > expertMap.getCausalLinks().size() / 2)
        {
            // For example, 7 expert links give round(5.6) = 6 questions, and the 50% branch gives
            // round(3.5) = 4.
            numQuizQuestions = Math.round(expertMap.getCausalLinks().size() * ((float)8 / (float)10));
        }
        else
        {
            numQuizQuestions = Math.round(expertMap.getCausalLinks().size() * ((float)5 / (float)10));
        }
        
        //At least one question must be correct
        int correctQs = Math.max((int)Math.ceil(numQuizQuestions * mapScore), 1);
        
        //This prevents quiz questions from being correct when the map is almost perfectly 
        //constructed (results in students struggling to find a quiz question that is wrong)
        if(mapScore != 1)
        {
            // The decrement comes after the floor of 1. An imperfect map can therefore end with 0
            // correct slots, and only mapScore == 1 keeps at least one. For example, 6 questions
            // at mapScore 0.5 give ceil(3) - 1 = 2 correct and 4 incorrect.
            correctQs -= 1;
        }
        int incorrectQs = numQuizQuestions - correctQs;

        //generateAllPossibleQuestions will populate these two with the same number of same questions:
        List<GradedAnswer> userQuestions = new LinkedList<GradedAnswer>();
        List<AnsweredQuestion>        expertQuestions = new LinkedList<AnsweredQuestion>();
        
        // The two lists are parallel, so index i is the same question in both. Every removal must
        // be made at the same index in both lists.
        generateAllPossibleQuestions(expertMap, userMap, expertQuestions, userQuestions);
        
        
//      Remove all the questions from expertQ and userQ which were graded 'Correct'
//      And place those questions into the list of correct questions
        List<GradedAnswer> correctQuestions2 = new LinkedList<GradedAnswer>();
        List<GradedAnswer> correctQuestions1 = new LinkedList<GradedAnswer>();
        List<GradedAnswer> correctQuestions0 = new LinkedList<GradedAnswer>();
        
        
        
        List<GradedAnswer> incorrectQuestionsMentorAnswerUnknown = new LinkedList<GradedAnswer>();
        List<GradedAnswer> incorrectQuestionsMentorAnswer2TAAnswer1 = new LinkedList<GradedAnswer>();
        List<GradedAnswer> incorrectQuestionsTAAnswer0 = new LinkedList<GradedAnswer>();
        List<GradedAnswer> incorrectQuestionsMentorAnswer1TAAnswer1 = new LinkedList<GradedAnswer>();
        
        
        // Correct questions are bucketed by how many links the user's answer uses. They are
        // removed from both lists, and the i-- keeps the next element from being skipped.
        for(int i = 0; i < userQuestions.size(); i++)
        {
            GradedAnswer userQuestion = userQuestions.get(i);
            
            if(userQuestion.getGrade() == GradedAnswer.Grade.CORRECT)
            {
                switch(CausalReasoner.getLinksInAnswer(userMap, userQuestion.getQuestion().getQuestion()).size())
                {
                case 0:
                    correctQuestions0.add(userQuestion);
                    break;
                case 1:
                    correctQuestions1.add(userQuestion);
                    break;
                default:
                    correctQuestions2.add(userQuestion);
                    break;
                }

                // This removes by index. Removing from only one list would break the pairing used
                // by the next loop.
                expertQuestions.remove(i);
                userQuestions.remove(i);
                i--;
                

            }
        }
            
        //This long, confusing logic involves the categorizing of each question
        for(int i = 0; i < userQuestions.size(); i++)
        {
            GradedAnswer userQuestion = userQuestions.get(i);
            AnsweredQuestion expertQuestion = expertQuestions.get(i);
            
            //If the question was correctly answered, we don't do anything with the question
            //They are mostly thrown out.
            if(userQuestion.getGrade() != GradedAnswer.Grade.CORRECT)
            {
                //The mentor's answer was unknown -- the user presumably filled in links between these nodes incorrectly
                if(CausalReasoner.getLinksInAnswer(expertMap, expertQuestion.getQuestion()).size() == 0)
                {
                    // The branches are tried in order and the first match wins. Together they
                    // cover every case, so each remaining question lands in exactly one bucket.
                    incorrectQuestionsMentorAnswerUnknown.add(userQuestion);
                }
                
                //The mentor's answer was at least 2 links, whereas the User's answer was 1 (or more). The user's answer is wrong
                else if(   CausalReasoner.getLinksInAnswer(expertMap, expertQuestion.getQuestion()).size() >= 2         
                        && CausalReasoner.getLinksInAnswer(userMap,   userQuestion.getQuestion().getQuestion()).size() >= 1)
                {
                    incorrectQuestionsMentorAnswer2TAAnswer1.add(userQuestion);
                }
                
                //The user's answer was 0 links, so it is wrong.
                else if(CausalReasoner.getLinksInAnswer(userMap, userQuestion.getQuestion().getQuestion()).size() == 0)
                {
                    
                    incorrectQuestionsTAAnswer0.add(userQuestion);
                }
                
                //The mentor's answer was 1 link, whereas the user's answer was 1 or more. The user's answer is wrong
                else if(   CausalReasoner.getLinksInAnswer(expertMap, expertQuestion.getQuestion()).size() == 1          
                        && CausalReasoner.getLinksInAnswer(userMap,   userQuestion.getQuestion().getQuestion()).size() >= 1)
                {
                    incorrectQuestionsMentorAnswer1TAAnswer1.add(userQuestion);
                }
            }
        }
        
        
//      SORT -- The number of questions corresponds directly to the degree of error (less valuable to students)

        //In order to order the questions from most useful to least useful in the event that there are
        //more of particular types of questions, perform a quicksort on each type of question
        
        quicksort(incorrectQuestionsMentorAnswerUnknown,    userMap,0,incorrectQuestionsMentorAnswerUnknown.size()-1);
        // Each bucket is sorted in place so that index 0 holds the largest answer distance. An
        // empty bucket passes last = -1 and is left unchanged.
        quicksort(incorrectQuestionsMentorAnswer2TAAnswer1, userMap,0,incorrectQuestionsMentorAnswer2TAAnswer1.size()-1);
        quicksort(incorrectQuestionsTAAnswer0,              userMap,0,incorrectQuestionsTAAnswer0.size()-1);
        quicksort(incorrectQuestionsMentorAnswer1TAAnswer1, userMap,0,incorrectQuestionsMentorAnswer1TAAnswer1.size()-1);

        List<CausalQuestion> quizQuestions = new LinkedList<CausalQuestion>();
        
//      ADD CORRECT QUESTIONS (Still need to put them into correct order)
        for(    ;   correctQs > 0 && !correctQuestions2.isEmpty() ;   correctQs-- )
        {
            // Questions whose user answer uses 2 or more links are drawn first. Rounding makes the
            // two end indexes half as likely as the middle ones: with size 3, indexes 0 and 2 each
            // get 1/4 and index 1 gets 1/2.
            int questionNumber = (int)Math.round((Math.random() * (correctQuestions2.size()-1)));
            quizQuestions.add(correctQuestions2.remove(questionNumber).getQuestion().getQuestion());
        }
        for(    ;   correctQs > 0 && !correctQuestions1.isEmpty() ;   correctQs-- )
        {
            int questionNumber = (int)Math.round((Math.random() * (correctQuestions1.size()-1)));
            quizQuestions.add(correctQuestions1.remove(questionNumber).getQuestion().getQuestion());
        }
        
        // Correct slots that could not be filled become incorrect slots, so the quiz keeps its
        // length while questions remain.
        incorrectQs += correctQs;
        
//      ADD INCORRECT QUESTIONS (Add the best questions from each different type of question)
        
        //First, add the top wrongness questions from QuestionsMentorAnswerUnknown
        //If that list runs out before incorrect questions are all allocated, then
        //Items will be added through the other lists
        for(    ;   incorrectQs > 0 && !incorrectQuestionsMentorAnswerUnknown.isEmpty() ;   incorrectQs--    )
        {
            // The head is taken because the bucket is sorted. The buckets are drained in a fixed
            // priority order, and the quiz comes out shorter if all of them run out.
            int questionNumber = 0;
            quizQuestions.add(incorrectQuestionsMentorAnswerUnknown.remove(questionNumber).getQuestion().getQuestion());
        }
        
        for(    ;   incorrectQs > 0 && !incorrectQuestionsMentorAnswer2TAAnswer1.isEmpty() ;   incorrectQs--    )
        {
            int questionNumber = 0;
            quizQuestions.add(incorrectQuestionsMentorAnswer2TAAnswer1.remove(questionNumber).getQuestion().getQuestion());
        }
        
        for(    ;   incorrectQs > 0 && !incorrectQuestionsTAAnswer0.isEmpty() ;   incorrectQs--    )
        {
            int questionNumber = 0;
            quizQuestions.add(incorrectQuestionsTAAnswer0.remove(questionNumber).getQuestion().getQuestion());
        }
        
        for(    ;   incorrectQs > 0 && !incorrectQuestionsMentorAnswer1TAAnswer1.isEmpty() ;   incorrectQs--    )
        {
            int questionNumber = 0;
            quizQuestions.add(incorrectQuestionsMentorAnswer1TAAnswer1.remove(questionNumber).getQuestion().getQuestion());
        }
        
        // Correct questions come first, followed by the incorrect ones in bucket order.
        return new CausalQuiz(userMap, quizQuestions, timestamp);
    }
  
    /**
     * Questions come only from expert entities, one for each ordered pair i != j. For example, 4
     * entities give 12 questions.
     */
    private static void generateAllPossibleQuestions(CausalMap expertMap, CausalMap userMap, List<AnsweredQuestion> expertAnswers,
            List<GradedAnswer> userAnswers)
    {
        //expertAnswers and userAnswers are filled so that the order of userAnswers corresponds 
        //to the order of expertAnswers
        Entity[] entities = new Entity[0];
        entities = expertMap.getEntities().toArray(entities);

            for(int i = 0; i < entities.length; i++)
            {
                for(int j = 0; j < entities.length; j++)
                {
                    if(i != j)
                    {                   
                        
                        CausalQuestion question = new CausalQuestion(entities[i], entities[j], CausalQuestion.Effect.INCREASES);
                        
                        GradedAnswer.Builder answerBuilder = GradedAnswer.builder(QuizGrader.gradeAnswer(userMap, expertMap, question));

                        /*
                         * - answerDistance is higher the more links there are in the ideal expert answer -> more of a guarantee that it will be hard to build
                         * the expert answer by chance -> more interesting/useful for the TA. -> Reduces when the mentor's answer is the same as the TA answer,
                         * in order to reward the student for matching the expert
                         */
                        
                        int answerDistance = CausalReasoner.getLinksInAnswer(expertMap, question).size();
                        // This is the same computation as in QuizGrader.gradeAnswer, so keep the
                        // two in step. For example, 3 expert links with 2 matching user links and
                        // 1 wrong one give 3 - 2 + 1 = 2.
                        for (CausalLink userLink : CausalReasoner.getLinksInAnswer(userMap, question)) 
                        {
                            boolean found = false;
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
                        
                        
                        answerBuilder.setAnswerDistance(answerDistance);

                        userAnswers.add(answerBuilder.build());
                        // This is added in the same order as userAnswers, which keeps the two
                        // lists parallel.
                        expertAnswers.add(new AnsweredQuestion(question, CausalReasoner.getAnswer(expertMap, question)));
                    }
                }
            }
    }
    
    /**
     * Returns (matching user links - non-matching user links) / expert link count, floored at 0.
     * For example, 4 matching, 1 wrong and 8 expert links give 3/8 = 0.375.
     */
    public static double getMapScore(CausalMap userMap, CausalMap expertMap)
    {
        int correctLinks = 0;
        int incorrectLinks = 0;
        
        for(CausalLink userLink : userMap.getCausalLinks())
        {
            boolean matchFound = false;
            
            for(CausalLink expertLink : expertMap.getCausalLinks())
            {
                if(userLink.hasSameSourceNameTargetNameSignAs(expertLink))
                {
                    matchFound = true;
                    break;
                }
            }
            
            if(matchFound)
            {
                correctLinks++;
            }
            else
            {
                incorrectLinks++;
            }
        }
        
        return Math.max(0, Double.valueOf(correctLinks - incorrectLinks) / Double.valueOf(expertMap.getCausalLinks().size()));
    }
    
    /**
     * Sorts in place in descending order by answer distance, with ties broken by the number of
     * links in the user's answer, largest first. It recurses once per partition.
     */
    private static void quicksort(List<GradedAnswer> questions, CausalMap userMap,int first,int last)
    {    
            if(first<last)
            {
                 int pivot=pivotList(questions,userMap,first,last);
                 quicksort(questions,userMap,first,pivot-1);
                 quicksort(questions,userMap,pivot+1,last);
            }       
    }

    private static int pivotList(List<GradedAnswer> questions, CausalMap userMap, int first, int last)
    {    
            int p=first;
            int pivotValue1 = questions.get(first).getAnswerDistance();
            int pivotValue2 = CausalReasoner.getLinksInAnswer(userMap, questions.get(first).getQuestion().getQuestion()).size();
            
            for(int i=(first+1); i<=last; i++)
            {
                // Only strictly greater elements move ahead of the pivot, and equal ones stay
                // after it, which gives descending order.
                if(     questions.get(i).getAnswerDistance() > pivotValue1
                    ||  (questions.get(i).getAnswerDistance() == pivotValue1 && CausalReasoner.getLinksInAnswer(userMap, questions.get(i).getQuestion().getQuestion()).size() > pivotValue2))
                {
                    p++;
                    GradedAnswer temp = questions.get(p);
                    questions.set(p, questions.get(i));
                    questions.set(i, temp);
                }
            }
            
            // Moves the pivot into its final slot p, with everything before it ranked higher.
            GradedAnswer temp = questions.get(p);
            questions.set(p, questions.get(first));
            questions.set(first, temp);
            
            return p;
    }
}
