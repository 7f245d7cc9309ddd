/*
 * Lays out one prompt row: the speaker's avatar on the left, then a right column with the speaker
 * name in bold, the prompt text, and the supplied response view. initComponents builds the avatar
 * and the response view itself, so callers only initialize this view, and later calls return
 * early. getRootComponent returns null until initComponents has run.
 */
package org.belritia.caile.conversation.views;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.belritia.caile.conversation.models.Prompt;
import org.belritia.util.Swing;

public class PromptView {
  private final String speakerName;
  private final Image speakerAvatar;
  private final Prompt prompt;
  private final ResponseView responseView;

  private JPanel root;

  public PromptView(String speakerName, Image speakerAvatar, Prompt prompt, ResponseView responseView) {
    this.speakerName = speakerName;
    this.speakerAvatar = speakerAvatar;
    this.prompt = prompt;
    this.responseView = responseView;
  }

  public void initComponents() {
    Swing.checkRunningOnEdt();

    if (root != null) {
      return;
    }

    JPanel root = new JPanel();
    root.setLayout(new BoxLayout(root, BoxLayout.X_AXIS));

    AgentAvatarView avatar = new AgentAvatarView(speakerName, speakerAvatar);
    avatar.initComponents();

    // The HTML label bolds the speaker name; prompt.text goes in unchanged, so any markup in it is
    // rendered.
    JLabel promptText = new JLabel(String.format("<html><b>%s:</b> %s", speakerName, prompt.text));
    promptText.setHorizontalAlignment(SwingConstants.LEFT);

    JPanel promptPanel = new JPanel();
    promptPanel.setMaximumSize(new Dimension(650, 500));
    promptPanel.setMinimumSize(new Dimension(650, 80));
    promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.X_AXIS));
    promptPanel.add(Box.createHorizontalGlue());
    promptPanel.add(promptText);
    promptPanel.add(Box.createHorizontalGlue());

    // Must run before getRootComponent below, which fails its state check if the response view is
    // not built.
    responseView.initComponents();
    JPanel rightCol = new JPanel();
    rightCol.setMaximumSize(new Dimension(650, 500));
    rightCol.setPreferredSize(new Dimension(650, 150));
    rightCol.setMinimumSize(new Dimension(650, 80));
    rightCol.setLayout(new BoxLayout(rightCol, BoxLayout.Y_AXIS));
    rightCol.add(promptPanel);
    rightCol.add(Box.createVerticalGlue());
    JComponent c = responseView.getRootComponent();
    // The 650 width matches the prompt panel and the column, so BoxLayout keeps the response as
    // wide as the text above it.
    c.setMinimumSize(new Dimension(650, 40));
    c.setMaximumSize(new Dimension(650, 500));

    rightCol.add(c);

    root.add(avatar.getRootComponent());
    root.add(rightCol);
    root.add(Box.createHorizontalGlue());

    this.root = root;
  }

  public JComponent getRootComponent() {
    return root;
  }
}
