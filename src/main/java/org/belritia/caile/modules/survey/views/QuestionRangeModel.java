/*
 * Slider model for one question, ranging from the section's minimum to its maximum response value
 * and starting near the midpoint.
 */
package org.belritia.caile.modules.survey.views;

import javax.swing.DefaultBoundedRangeModel;

import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;

public class QuestionRangeModel extends DefaultBoundedRangeModel {
    private static final long serialVersionUID = 1L;
    
    public final Section section;
    public final Question question;
    
    public QuestionRangeModel(Section section, Question question) {
        this.section = section;
        this.question = question;
        // Integer division rounds down for non-negative spans: min 1 and max 5 give 4/2+1 = 3,
        // while min 0 and max 5 give 2.
        int midValue = (section.getMaxResponseValue() - section.getMinResponseValue()) / 2
                + section.getMinResponseValue();
        super.setRangeProperties(midValue, 0, section.getMinResponseValue(), 
                section.getMaxResponseValue(), false);
    }
}
