/*
 * Shows a question's label text with its tooltip, and tells a ToolTipListener when the tooltip
 * appears and when the mouse leaves afterwards. createToolTip attaches a listener to every tooltip
 * the label creates. The first resize of that tooltip counts as shown and reports its screen
 * position and size. The toolTipVisible flag is shared by both listeners: it pairs each reported
 * show with at most one hide, and blocks repeated show reports until the mouse exits.
 */
package org.belritia.caile.modules.survey.views;

import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JToolTip;

import org.belritia.caile.modules.survey.models.Question;

class JLabelWithToolTip extends JLabel {
    private static final long serialVersionUID = 1L;
    private boolean toolTipVisible = false;
    private final ToolTipListener toolTipListener;
    
    public JLabelWithToolTip(Question question, ToolTipListener listener) {
        super(question.getTextLabel());
        setToolTipText(question.getToolTip());
        addMouseListener(new MouseExit());
        this.toolTipListener = listener;
    }
    
    @Override
    public JToolTip createToolTip() {
        JToolTip tip = super.createToolTip();
        tip.addComponentListener(new ToolTipShown());
        return tip;
    }

    /**
     * Static, so it holds no label of its own; it reaches the label through the tooltip's
     * getComponent, which JComponent.createToolTip sets to the label that made it.
     */
    private static class ToolTipShown implements ComponentListener {
        @Override
        public void componentHidden(ComponentEvent e) {}
        @Override
        public void componentMoved(ComponentEvent e) {}
        @Override
        public void componentResized(ComponentEvent e) {
            handleShown(e);
        }   
        @Override
        public void componentShown(ComponentEvent e) {}
        
        public void handleShown(ComponentEvent e) {
            JToolTip toolTip = (JToolTip)e.getComponent();
            JLabelWithToolTip label = (JLabelWithToolTip)toolTip.getComponent();
            if (!label.toolTipVisible) {
                label.toolTipVisible = true;
                Point point = toolTip.getLocationOnScreen();
                label.toolTipListener.toolTipShown(point, toolTip.getWidth(), toolTip.getHeight()); 
            }
        }
    }
        
    /**
     * Reports a hide only when a show was reported, then clears the flag so the next tooltip is
     * reported again.
     */
    private static class MouseExit extends MouseAdapter {
        @Override
        public void mouseExited(MouseEvent ev) {
            JLabelWithToolTip toolTipLabel = (JLabelWithToolTip)ev.getSource();
            if (toolTipLabel.toolTipVisible) {
                toolTipLabel.toolTipVisible = false;
                toolTipLabel.toolTipListener.toolTipHidden();
            }
        }
    }
}
