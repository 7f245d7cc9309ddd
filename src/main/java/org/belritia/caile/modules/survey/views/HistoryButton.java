/*
 * A button labelled History that keeps the section and question it belongs to, so a handler
 * reading the button can tell which question was clicked.
 */
package org.belritia.caile.modules.survey.views;

import javax.swing.JButton;

import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;

class HistoryButton extends JButton {
    private static final long serialVersionUID = 1L;
    public final Section section;
    public final Question question;
    public HistoryButton(Section section, Question question) {
        super("History");
        this.section = section;
        this.question = question;
    }
}
