/*
 * Declares what a skill diary view must display, while its nested Delegate receives the user's
 * actions on that view, such as slider changes, tooltip shows and history requests.
 */
package org.belritia.caile.modules.survey.views;

import java.util.List;

import org.jfree.chart.JFreeChart;
import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;

public interface SkillDiaryView {

    /**
     * Callbacks the view makes on user actions; the question callbacks identify the question by
     * both its Section and its Question objects.
     */
    static interface Delegate {
        void questionValueChanged(Section section, Question question, int value);
        void toolTipShown(Section section, Question question, int top, int left, int width, int height);
        void toolTipHidden(Section section, Question question);
        void historyDismissed(Section section, Question question);
        void displayOneHistory(Section section, Question question);
        void switchTab(String activity);
    }


    void setSurvey(Survey survey);

    void updateHistoryTab(List<JFreeChart> graph);

    void setQuestionValue(Section section, Question question, Answer answer);

    void displayOneHistory(Section section, Question question, JFreeChart graph);

    void setTab(int tab);
}
