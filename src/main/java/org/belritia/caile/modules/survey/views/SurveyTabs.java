/*
 * Builds one tab per survey section with MigLayout, laying out each section's questions two per
 * row. Each question gets a label with tooltip, a slider and a History button. Sliders are indexed
 * by section and question so that setQuestionValue can find them, and the table and button list
 * become immutable once the constructor finishes. Two slider listeners share the setByUser flag:
 * while it is false they neither relabel nor report to the delegate, so values pushed in by
 * setQuestionValue do not echo back as user changes.
 */
package org.belritia.caile.modules.survey.views;

import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.google.common.math.IntMath;

import java.awt.Component;
import java.awt.Point;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.modules.survey.models.Answer;
import org.belritia.caile.modules.survey.models.Question;
import org.belritia.caile.modules.survey.models.Section;
import org.belritia.caile.modules.survey.models.Survey;

class SurveyTabs extends JTabbedPane {
    private static final long serialVersionUID = 1L;
    private Table<Section, Question, JSlider> sliders = HashBasedTable.create();
    private List<HistoryButton> historyButtons = Lists.newArrayList();
    
    public SurveyTabs(Survey survey, final SkillDiaryView.Delegate delegate) {
        super(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        for (Section section : survey.sections) {
            addSection(section, delegate);
        }
        // After all sections are added the collections are frozen; any later put or add on them
        // would throw UnsupportedOperationException.
        this.sliders = ImmutableTable.copyOf(this.sliders);
        this.historyButtons = ImmutableList.copyOf(this.historyButtons);
    }
    
    private void addSection(Section section, SkillDiaryView.Delegate delegate) {
        // A section with no questions gives numCols 0, and Strings.repeat below rejects the
        // resulting count of -1.
        int numCols = Math.min(2, section.questions.size());
        JPanel panel = new JPanel();
        
        // Each pair of questions takes a label row and a slider row, so 5 questions give ceil(5/2)
        // = 3 rows, added after the description and value-label rows.
        int numRows = IntMath.divide(section.questions.size(), 2, RoundingMode.CEILING);
        String rowCon = Strings.repeat("20px[][]", numRows);
        // Each column is a slider cell plus a button cell; a second column adds a 25px gap and two
        // more cells.
        String colCon = Strings.repeat("25px[][]", numCols - 1);
        panel.setLayout(new MigLayout("center, ", "[][]" + colCon, "[]35px[]" + rowCon));
        
        JLabel descLabel = new JLabel(section.getDescription());
        panel.add(descLabel, "span, align center, wrap" );
        
        this.addValueLabels(section, panel, numCols);
        
        // Takes questions in pairs, with question2 null when the last question has no partner.
        // constraint2 is computed after question2 was taken, so it wraps only if another pair
        // follows. With 3 questions, the first pass wraps after the second button and the second
        // pass wraps after the lone label.
        for (ListIterator<Question> iter = section.questions.listIterator(); iter.hasNext();) {
            Question question1 = iter.next();
            Question question2 = iter.hasNext() ? iter.next() : null;
            String constraint1 = question2 == null ? ", wrap" : "";
            String constraint2 = iter.hasNext() ? ", wrap" : "";
            
            JLabel textLabel1 = new JLabelWithToolTip(question1, new ToolTipListenerImpl(section, question1, delegate));
            panel.add(textLabel1, "center" + constraint1);
            if (question2 != null) {
                JLabel textLabel2 = new JLabelWithToolTip(question2, new ToolTipListenerImpl(section, question2, delegate));
                // skip leaves the first column's button cell empty, so the second label lands over
                // the second slider.
                panel.add(textLabel2, "skip, center, wrap");
            }

            JSlider slider1 = new JSlider(new QuestionRangeModel(section, question1));
            slider1.setOrientation(JSlider.HORIZONTAL);
            slider1.setPaintLabels(true);
            slider1.setLabelTable(emptyLabels());
            slider1.addChangeListener(new SliderLabelsChanger());
            // Both listeners read setByUser; the first relabels on every change, and the second
            // reports to the delegate only once the value stops adjusting.
            slider1.addChangeListener(new SliderValueListener(delegate));
            panel.add(slider1, "growx");
            sliders.put(section, question1, slider1);
            HistoryButton button1 = new HistoryButton(section, question1);
            historyButtons.add(button1);
            panel.add(button1, "aligny top");
            
            if (question2 != null) {
                JSlider slider2 = new JSlider(new QuestionRangeModel(section, question2));
                slider2.setOrientation(JSlider.HORIZONTAL);
                slider2.setPaintLabels(true);
                slider2.setLabelTable(emptyLabels());
                slider2.addChangeListener(new SliderLabelsChanger());
                slider2.addChangeListener(new SliderValueListener(delegate));
                panel.add(slider2, "growx");
                sliders.put(section, question2, slider2);
                HistoryButton button2 = new HistoryButton(section, question2);
                historyButtons.add(button2);
                panel.add(button2, "aligny top" + constraint2);
            }
        }
        
        addTab(section.id, null, panel, null);
    }

    /**
     * Binds one question's section and question to the delegate, so JLabelWithToolTip can report
     * without knowing either.
     */
    public static class ToolTipListenerImpl implements ToolTipListener {
        private final Section section;
        private final Question question;
        private final SkillDiaryView.Delegate delegate;
        public ToolTipListenerImpl(Section section, Question question, SkillDiaryView.Delegate delegate) {
            this.section = section;
            this.question = question;
            this.delegate = delegate;
        }
        @Override
        public void toolTipShown(Point locationOnScreen, int width, int height) {
            delegate.toolTipShown(section, question, locationOnScreen.x, locationOnScreen.y, width, height);
        }
        @Override
        public void toolTipHidden() {
            delegate.toolTipHidden(section, question);
        }
    }
    
    /**
     * Puts all response labels of one column into a single cell with split, spreading them with
     * push gaps. For columns after the first, skip 1 leaves the previous column's button cell
     * empty, and only the last label of the last column wraps. With 5 labels and 2 columns, the
     * second column's first label gets "skip 1, split 5".
     */
    private void addValueLabels(Section section, JPanel panel, int numCols) {
        List<String> labels = section.getResponseLabels();
        for (int col = 0; col < numCols; col++) {
            for (int i = 0; i < labels.size(); i++) {
                String constraint = "";
                if (col > 0 && i == 0) {
                    constraint += "skip 1, ";
                }
                if (i == 0) {
                    constraint += "split " + labels.size();
                } else {
                    constraint += "gap para:push";
                }
                if (i == labels.size() - 1 && col == numCols - 1) {
                    constraint += ", wrap";
                }
                panel.add(new JLabel(labels.get(i)), constraint);
            }
        }
    }

    @Override
    public void add(Component c, Object o) {
        super.add(c, o);
    }

    /**
     * Shared by both inner listener classes; it is true except while setQuestionValue moves a
     * slider.
     */
    private boolean setByUser = true;
    
    class SliderLabelsChanger implements ChangeListener {
        public SliderLabelsChanger() {}
        
        @Override
        public void stateChanged(ChangeEvent ev) {
            if (!setByUser) {
                return;
            }
            JSlider source = (JSlider)ev.getSource();
            int value = source.getValue();
            source.setLabelTable(labelsForAnswer(value));        
        }
    }

    class SliderValueListener implements ChangeListener {
        private final SkillDiaryView.Delegate delegate;
        public SliderValueListener(SkillDiaryView.Delegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public void stateChanged(ChangeEvent ev) {
            JSlider source = (JSlider)ev.getSource();
            // getValueIsAdjusting is true during a drag, so the delegate hears one value per
            // release rather than every step.
            if (!source.getValueIsAdjusting() && setByUser) {
                QuestionRangeModel model = (QuestionRangeModel)source.getModel();
                int value = source.getValue();
                delegate.questionValueChanged(model.section, model.question, value);
            }
        }
    }

    /**
     * A single blank label at value 0 keeps the painted labels empty until an answer sets a real
     * label.
     */
    private static Hashtable<Integer, JComponent> emptyLabels() {
        Hashtable<Integer, JComponent> labels = new Hashtable<Integer, JComponent>();
        labels.put(0, new JLabel(" "));
        return labels;
    }
    
    /**
     * Only the current value gets a label, with its text from Answer.Value.labelForInt.
     */
    private static Hashtable<Integer, JComponent> labelsForAnswer(int value) {
        Hashtable<Integer, JComponent> labels = new Hashtable<Integer, JComponent>();
        String string = Answer.Value.labelForInt(value);
        labels.put(value, new JLabel(string));
        return labels;
    }

    public List<HistoryButton> historyButtons() {
        return historyButtons;
    }
    
    /**
     * Clears setByUser around setValue so neither listener reacts, then restores it.
     */
    public void setQuestionValue(Section section, Question question, Answer value) {
        this.setByUser = false;
        JSlider slider = sliders.get(section, question);
        slider.setValue(value.getIntValue());
        this.setByUser = true;
        // A NEVER_ANSWERED value moves the slider but leaves its labels as they were, which is
        // blank for a fresh slider.
        if (value.getChangeType() != Answer.ChangeType.NEVER_ANSWERED) {
            slider.setLabelTable(labelsForAnswer(value.getIntValue()));
        }
    }
}
