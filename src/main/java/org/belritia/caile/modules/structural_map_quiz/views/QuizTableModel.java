/*
 * Presents a GradedQuiz as a three-column Swing table: question number, an HTML question sentence,
 * and a grade icon. setQuiz replaces the displayed quiz and fires a full data-changed event so the
 * JTable re-queries row count and cells. Until a quiz is set, the table reports zero rows and null
 * cells. The four icons are loaded once, from resources beside this class, when the class is
 * initialized.
 */
package org.belritia.caile.modules.structural_map_quiz.views;

import com.google.common.io.Resources;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.structural_map.reasoning.StructureQuestion;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuestion;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;

/**
 * Table model for rendering a structure quiz in tabular form.
 */
class QuizTableModel extends AbstractTableModel {
    /** Image to indicate that the user answered the question correctly. */
    public static final ImageIcon CORRECT_IMAGE = new ImageIcon(
            Resources.getResource(QuizTableModel.class, "correct.png"));

    /** Image to indicate the user partially answered a question correctly. */
    public static final ImageIcon RIGHT_SO_FAR_IMAGE = new ImageIcon(
            Resources.getResource(QuizTableModel.class, "partially_correct.png"));

    /** Image to indicate that the user answered the question incorrectly. */
    public static final ImageIcon INCORRECT_IMAGE = new ImageIcon(
            Resources.getResource(QuizTableModel.class, "incorrect.png"));

    /** Image to indicate that a question could not be answered. */
    public static final ImageIcon CANNOT_ANSWER_IMAGE = new ImageIcon(
            Resources.getResource(QuizTableModel.class, "cant_answer.png"));

    /** The quiz being displayed in this table. */
    private GradedQuiz quiz;

    public QuizTableModel() {

    }

    /**
     * Sets the contents of the table to consist of the questions in this quiz.
     */
    public void setQuiz(GradedQuiz quiz) {
        this.quiz = quiz;
        // Without this event the JTable would keep the old row count and cached cells.
        super.fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "#";
            case 1:
                return "Question";
            case 2:
                return "Grade";
            default:
                return "";
        }
    }

    @Override
    public int getRowCount() {
        if (quiz == null) {
            return 0;
        }
        return quiz.getQuestions().size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Column 2 is declared ImageIcon so the default JTable renderer draws the icon rather than
        // its text.
        switch (columnIndex) {
            case 0:
            case 1:
                return String.class;
            case 2:
                return ImageIcon.class;
            default:
                return Object.class;
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        if (quiz == null) {
            return null;
        }

        GradedQuestion q = quiz.getQuestions().get(row);
        switch (col) {
            case 0:
                // Row numbers shown are one-based: row 0 displays 1.
                return row + 1;
            case 1:
                return questionString(q.getQuestion().getQuestion());
            case 2:
                return gradeImage(q.getGrade());
            default:
                return null;
        }
    }

    /**
     * Maps each Grade constant to its icon; the default branch returns null and is reached only if
     * a constant is added to Grade.
     */
    private ImageIcon gradeImage(GradedQuestion.Grade grade) {
        switch (grade) {
            case CORRECT:
                return CORRECT_IMAGE;
            case INCORRECT:
                return INCORRECT_IMAGE;
            case RIGHT_SO_FAR:
                return RIGHT_SO_FAR_IMAGE;
            case UNKNOWN:
                return CANNOT_ANSWER_IMAGE;
            default:
                return null;
        }
    }

    /**
     * Builds an HTML label so the source and target names can be underlined, since Swing labels
     * render text starting with <html> as HTML. Example: a singular source Heart, type PART_OF and
     * target Body give "<html>How does <u>Heart</u> relate to <u>Body</u>?</html>"; a non-singular
     * source keeps "How do". A type other than the two handled adds no verb.
     */
    private String questionString(StructureQuestion question) {
        StringBuilder sb = new StringBuilder();

        sb.append("<html>");
        sb.append("How do");
        if (question.getSource().getPlurality() == Concept.Plurality.SINGULAR) {
            sb.append("es");
        }
        sb.append(" <u>");
        sb.append(question.getSource().getName());
        sb.append("</u> ");

        if (question.getType() == StructureQuestion.Type.PART_OF) {
            sb.append("relate to");
        } else if (question.getType() == StructureQuestion.Type.SEND_SIGNALS_TO) {
            sb.append("send signals to");
        }

        sb.append(" <u>");
        sb.append(question.getTarget().getName());
        sb.append("</u>?");
        sb.append("</html>");

        return sb.toString();
    }
}
