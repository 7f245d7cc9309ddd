/*
 * Builds a CausalQuiz from an expert map and a user's map, stamped with the given time;
 * QuestionDivisionQuizGenerator implements it.
 */
package org.belritia.caile.modules.causalmap_quiz.util;

import org.joda.time.DateTime;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.models.CausalQuiz;

public interface QuizGenerator
{

  public CausalQuiz generateQuiz(CausalMap expertMap, CausalMap userMap, DateTime timestamp);
  
}
