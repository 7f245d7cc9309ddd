/*
 * Adapts one QuizData to a four-column table with one row per graded answer: row number, question
 * text, answer, and a grade icon. The grade icons are shared static instances, so the quiz view
 * can identify a row's grade by comparing against them.
 */
package org.belritia.caile.modules.causalmap_quiz.views;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

public class QuizTableModel extends AbstractTableModel {
    /**
     * Icons are resolved relative to CausalMapQuizActivityView's class.
     */
    private static final ResourceLoader loader = new ClassPathResourceLoader(CausalMapQuizActivityView.class);
    
    public static final ImageIcon correctImage = new ImageIcon(loader.getResourceUrl("correct.png"));
    public static final ImageIcon rightSoFarImage = new ImageIcon(loader.getResourceUrl("partially_correct.png"));
    public static final ImageIcon incorrectImage = new ImageIcon(loader.getResourceUrl("incorrect.png"));
    public static final ImageIcon cantAnswerImage = new ImageIcon(loader.getResourceUrl("cant_answer.png"));
    
    private final String[] columnNames = {"#", "Question", "Answer", "Grade"};
    private final QuizData quiz;
    
    public QuizTableModel (QuizData quiz) {
        this.quiz = quiz;
    }

    @Override
    public int getRowCount() {
        // Rows are read from the quiz on each call rather than cached.
        return quiz.getGradedAnswers().size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        GradedAnswer answer = quiz.getGradedAnswers().get(rowIndex);
        
        switch (columnIndex) {
        // Row index 0 displays as "1.".
        case 0: return Integer.toString(rowIndex+1)+".";
        case 1: return answer.getQuestion().getQuestion().getQuestionString();
        // The html wrapper lets the table's label renderer interpret markup in the answer string.
        case 2: return "<html>"+answer.getQuestion().getAnswerString()+"</html>";
        case 3:
            switch (answer.getGrade()) {
            case CORRECT: return correctImage;
            case RIGHT_SO_FAR: return rightSoFarImage;
            case INCORRECT:
                // An incorrect answer to a question with no links in the quiz's map is shown as
                // one the student couldn't answer.
                if (CausalReasoner.getLinksInAnswer(quiz.getMap(), answer.getQuestion().getQuestion()).size() == 0) {
                    return cantAnswerImage;
                } else {
                    return incorrectImage;
                }
            // Other grades give a null cell.
            default: return null;
            }
        }
        return null;
    }
    
    @Override
    public String getColumnName (int col) {
        return columnNames[col].toString();
    }
    
    @Override
    public Class<?> getColumnClass (int columnIndex) {
        switch (columnIndex) {
        case 0: return String.class;
        case 1: return String.class;
        case 2: return String.class;
        // Declaring ImageIcon lets the table use its icon renderer for the Grade column instead of
        // showing text.
        case 3: return ImageIcon.class;
        }
        return Object.class;
    }
}
