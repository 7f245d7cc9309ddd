/*
 * Builds a read-only, scrolling text log titled Conversation History, and addMessage appends one
 * line to it per message. initComponents must run on the event dispatch thread first; getComponent
 * throws IllegalStateException before then.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.belritia.caile.SwingView;
import org.belritia.util.Swing;

public class ConversationLogView implements SwingView {

    private JPanel root;
    private JTextPane convoHistory;

    @Override
    public void initComponents() {
        Swing.checkRunningOnEdt();

        if (root != null) {
            return; // Idempotent
        }

        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setPreferredSize(new Dimension(300, 700));

        JLabel convoLabel = new JLabel("Conversation History");
        convoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(convoLabel);

        // The document gets its own StyleContext, whose default style serves as the paragraph
        // style, so text inserted with null attributes is 14 point and left aligned, with 4 points
        // above and below each paragraph.
        StyleContext context = new StyleContext();
        StyledDocument document = new DefaultStyledDocument(context);

        Style style = context.getStyle(StyleContext.DEFAULT_STYLE);

        StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
        StyleConstants.setFontSize(style, 14);
        StyleConstants.setSpaceAbove(style, 4);
        StyleConstants.setSpaceBelow(style, 4);

        convoHistory = new JTextPane();
        convoHistory.setDocument(document);
        convoHistory.setEditable(false);

        JScrollPane convoScroll = new JScrollPane(convoHistory);
        convoScroll.setPreferredSize(new Dimension(300, 700));
        convoScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        root.add(convoScroll);

        this.root = root;
    }

    /**
     * A call made before initComponents fails inside the try block, so the exception is printed
     * and nothing is added.
     */
    public void addMessage(String messageText){
        try {
            StyledDocument doc = convoHistory.getStyledDocument();
            doc.insertString(doc.getLength(), messageText + "\n", null);
            // Moving the caret to the end scrolls the pane to the newest message.
            convoHistory.setCaretPosition(doc.getLength());
        }
        catch (Exception e){
            // Insertion errors are printed rather than passed to the caller.
            e.printStackTrace();
        }
    }

    @Override
    public JComponent getComponent() {
        Preconditions.checkState(root != null, "view not yet initialized");
        return root;
    }

}
