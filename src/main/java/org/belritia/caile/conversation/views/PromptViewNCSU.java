/*
 * Stacks a prompt and its response view in one 300-pixel-wide column: the speaker name in bold,
 * two line breaks, the prompt text, then the response controls. It has no avatar. It builds once,
 * and getRootComponent returns null before initComponents.
 */
package org.belritia.caile.conversation.views;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.Swing;

public class PromptViewNCSU {
  private final String speakerName;
  private final Prompt prompt;
  private final ResponseView responseView;

  private JPanel root;

  public PromptViewNCSU(String speakerName, Prompt prompt, ResponseView responseView) {
    this.speakerName = speakerName;
    this.prompt = prompt;
    this.responseView = responseView;
  }

  public void initComponents() {
    Swing.checkRunningOnEdt();

    if (root != null) {
      return;
    }

    JPanel root = new JPanel();
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
    root.setPreferredSize(new Dimension(300,700));

    // Newlines become HTML line breaks because a JLabel in HTML mode does not break on plain
    // newlines, so "Hi\nthere" shows on two lines.
    JLabel promptText = new JLabel(String.format("<html><b>%s:</b> <br></br><br></br>%s", speakerName, prompt.text.replace("\n", "<br></br>")));
    promptText.setHorizontalAlignment(SwingConstants.LEFT);
    
    JPanel promptPanel = new JPanel();
    promptPanel.setMaximumSize(new Dimension(300, 700));
    promptPanel.setMinimumSize(new Dimension(300, 100));
    promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.Y_AXIS));
    promptPanel.add(Box.createVerticalGlue());
    promptPanel.add(promptText);
    promptPanel.add(Box.createVerticalGlue());
    
    root.add(promptPanel);

    // Built here so that the getRootComponent call on the next line passes its initialization
    // check.
    responseView.initComponents();
    root.add(responseView.getRootComponent());
    root.add(Box.createVerticalGlue());

    this.root = root;
  }

  public JComponent getRootComponent() {
    return root;
  }
}
