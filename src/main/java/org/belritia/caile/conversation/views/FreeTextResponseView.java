/*
 * Builds a free-text answer box: a word-wrapping text area capped at 1000 characters above a
 * centered Send button. Each key event on the area re-checks whether it holds text and switches
 * Send to match. Clicking Send disables both the area and the button, then hands the text to the
 * Listener. initComponents must run before getRootComponent, and it returns early once the root
 * panel exists.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.belritia.util.Swing;

public class FreeTextResponseView implements ResponseView, ActionListener, KeyListener {
  public interface Listener {
    void responseSubmitted(String response);
  }

  private final Listener listener;

  private JTextArea textArea;
  private JButton sendButton;
  private JComponent root;

  public FreeTextResponseView(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void initComponents() {
    Swing.checkRunningOnEdt();

    // A second call returns early, so listeners are not added twice and the root stays the same
    // panel.
    if (root != null) {
      return;
    }

    textArea = new JTextArea(3, 40); // 3 rows, 40 columns
    ((AbstractDocument) textArea.getDocument()).setDocumentFilter(new DocumentSizeFilter(1000));
    textArea.addKeyListener(this);
    
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    JScrollPane scrollPane = new JScrollPane(textArea);

    sendButton = new JButton("Send");
    // Starts disabled because the area starts empty; checkInput enables it once text appears.
    sendButton.setEnabled(false);
    sendButton.addActionListener(this);

    Box buttonRow = Box.createHorizontalBox();
    buttonRow.add(Box.createHorizontalGlue());
    buttonRow.add(sendButton);
    buttonRow.add(Box.createHorizontalGlue());

    JPanel root = new JPanel(new BorderLayout());
    root.add(scrollPane, BorderLayout.NORTH);
    root.add(buttonRow, BorderLayout.SOUTH);

    this.root = root;
  }

  @Override
  public JComponent getRootComponent() {
    Preconditions.checkState(root != null, "view not yet initialized");
    return root;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    checkInput();
  }

  @Override
  public void keyReleased(KeyEvent e) {
    checkInput();
  }

  @Override
  public void keyTyped(KeyEvent e) {
    checkInput();
  }

  /**
   * Flips the button only when its state disagrees with the text: enabled with "" disables it, and
   * disabled with "hi" enables it; whitespace-only text counts as non-empty.
   */
  private void checkInput() {
    if (sendButton.isEnabled() && textArea.getText().isEmpty()) {
      sendButton.setEnabled(false);
    } else if (!sendButton.isEnabled() && !textArea.getText().isEmpty()) {
      sendButton.setEnabled(true);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Disabling both before the callback stops further edits and a second click.
    textArea.setEnabled(false);
    sendButton.setEnabled(false);
    listener.responseSubmitted(textArea.getText());
  }
  
  private class DocumentSizeFilter extends DocumentFilter {
    private final int maxCharacters;

    public DocumentSizeFilter(int maxCharacters) {
      this.maxCharacters = maxCharacters;
    }

    @Override
    public void insertString(FilterBypass filterBypass, int offset, String text, AttributeSet attributes) throws BadLocationException {
      // Sends plain inserts through replace with a zero-length span, so one size check covers
      // both; removals are not filtered.
      replace(filterBypass, offset, 0, text, attributes);
    }

    @Override
    public void replace(FilterBypass filterBypass, int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
      // The new length is the current length plus the inserted text minus the replaced span: with
      // 995 characters, replacing 3 with 8 gives 1000 and is allowed, while 9 gives 1001 and the
      // whole edit is dropped, not truncated.
      if ((filterBypass.getDocument().getLength() + text.length()) - length <= maxCharacters) {
        super.replace(filterBypass, offset, length, text, attributes);
      }
    }
  }
}
