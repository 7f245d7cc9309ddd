/*
 * Shows a modal dialog with a message, a word-wrapping text area and OK and Cancel buttons, and
 * returns the typed text to the caller. The static methods build a private dialog whose
 * constructor lays it out and then blocks in setVisible until the dialog is disposed. Only after
 * that does the caller read the stored response. OK with non-blank text stores the text and
 * closes; Cancel or closing the window leaves the response null.
 */
package org.belritia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class MultiLineJOptionPane extends JOptionPane {


    /**
     * A maxLength above zero caps the text length, while zero or less leaves it unlimited; the
     * result is null unless OK was pressed with non-blank text, and it is returned untrimmed.
     */
    public static String showInputDialog(Component parentComponent, String msg, String default_, int rows, int cols, int maxLength) {
        return new GetData(parentComponent, msg, default_, rows, cols, maxLength).getData();
    }
    public static String showInputDialog(Component parentComponent, String msg, String default_, int rows, int cols) {
        return showInputDialog(parentComponent,msg,default_,rows,cols,0);
    }

    private static class GetData extends JDialog implements ActionListener {
        JTextArea textArea;
        JButton okButton = new JButton("   OK   ");
        JButton cancelButton = new JButton("Cancel");

        String typedResponse = null;

        public GetData(Component parentComponent, String msg, String default_, int rows, int cols,int maxLength) {

            // Modality makes setVisible(true) at the end of this constructor block until dispose,
            // so getData is only reached once the user has answered.
            setModal(true);
            getContentPane().setLayout(new BorderLayout());
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            // Layout the input message
            JLabel label1 = new JLabel(msg);
            label1.setHorizontalAlignment(SwingConstants.CENTER);
            getContentPane().add(label1, BorderLayout.NORTH);

            // Layout the text area in the middle of the dialog
            textArea = new JTextArea(rows,cols);
            // The limiting document is installed before setText, so an over-long default is also
            // cut: with maxLength 3, a default of "abcdef" shows "abc".
            if(maxLength>0)
                textArea.setDocument(new TextLimitingDocument(textArea,maxLength));
            textArea.setText(default_);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);

            // Create a panel around the textarea, so that the border look is better
            JPanel panel = new JPanel();
            // JPanel's default FlowLayout keeps the text area at its preferred rows-by-cols size
            // instead of stretching it.
            panel.add(textArea);
            panel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(0,20,0,20),
                    BorderFactory.createLineBorder(Color.black)));
            getContentPane().add(panel, BorderLayout.CENTER);

            // Layout the buttons in the bottom of the dialog
            JPanel panel2 = new JPanel();
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            panel2.add(okButton);
            panel2.add(cancelButton);
            getContentPane().add(panel2, BorderLayout.SOUTH);
            pack();

            setLocationRelativeTo(parentComponent);
            setVisible(true);
        }

        public void actionPerformed(ActionEvent e) {
            // OK with whitespace-only text shows a message and leaves the dialog open; any other
            // source, which here is Cancel, disposes without storing text.
            if(e.getSource() == okButton)
                if(textArea.getText().trim().isEmpty())
                    JOptionPane.showMessageDialog(null,"You haven't entered any text!");
                else {
                    typedResponse = textArea.getText();
                    dispose();
                }
            else
                dispose();
        }

        public String getData() {
            return typedResponse;
        }

    }

}
