/*
 * Presents the choices as radio buttons in one group, stacked with 5-pixel gaps above a centered
 * Send button, and reports the picked Choice to the Listener. The class is the action listener for
 * both the radio buttons and Send. A radio click records the matching Choice in the selected field
 * and enables Send. A Send click disables every button and passes that recorded Choice on. The
 * placeholder stays at index 0 of choices but gets no button, and initComponents must run before
 * getRootComponent.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.belritia.caile.conversation.models.Choice;
import org.belritia.util.Swing;

public class MultipleChoiceResponseViewNCSU implements ResponseView, ActionListener, ItemListener {

  public interface Listener {
    void choiceSelected(Choice choice);
  }

  // A placeholder choice to show initially before a real choice has been
  // selected.
  private static final Choice NULL_CHOICE = new Choice("___NULL___", "Select your response and click 'Send'.");

  private final Choice[] choices;
  private final Listener listener;

  private ButtonGroup choiceGroup;
  private JButton sendButton;
  private JComponent root;

  /**
   * Set only by radio clicks and null until the first one, which is why Send starts disabled.
   */
  private Choice selected = null;

  public MultipleChoiceResponseViewNCSU(List<Choice> choices, Listener listener) {
    this.choices = ImmutableList.<Choice> builder().add(NULL_CHOICE).addAll(choices).build().toArray(new Choice[0]);
    this.listener = listener;
  }

  @Override
  public void initComponents() {
    Swing.checkRunningOnEdt();

    if (root != null) {
      return;
    }

    choiceGroup = new ButtonGroup();

    Box buttonBox = Box.createVerticalBox();
    buttonBox.setMaximumSize(new Dimension(300, 700));
    buttonBox.setMinimumSize(new Dimension(300, 100));

    JRadioButton choiceButton;
    // Starts at 1 to skip the placeholder at index 0.
    for (int c = 1; c < choices.length; ++c) {
      // The html wrapper lets long choice text wrap inside the 300-pixel box; the matching code in
      // actionPerformed strips these tags off again.
      choiceButton = new JRadioButton("<html>" + choices[c].getText() + "</html>");
      choiceButton.setActionCommand(choices[c].getText());
      choiceButton.addActionListener(this);
      choiceGroup.add(choiceButton);
      buttonBox.add(Box.createRigidArea(new Dimension(0, 5)));
      buttonBox.add(choiceButton);
      buttonBox.add(Box.createRigidArea(new Dimension(0, 5)));
    }
    buttonBox.add(Box.createRigidArea(new Dimension(0, 5)));

    sendButton = new JButton("Send");
    sendButton.setEnabled(false);
    sendButton.addActionListener(this);

    Box buttonRow = Box.createHorizontalBox();
    buttonRow.add(Box.createHorizontalGlue());
    buttonRow.add(sendButton);
    buttonRow.add(Box.createHorizontalGlue());

    JPanel root = new JPanel();
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
    root.add(buttonBox);
    root.add(buttonRow);

    this.root = root;
  }

  @Override
  public JComponent getRootComponent() {
    Preconditions.checkState(root != null, "view not yet initialized");
    return root;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Send and the radio buttons share this handler, so the event source tells them apart.
    if (e.getSource() == sendButton) {
      sendButton.setEnabled(false);
      Enumeration<AbstractButton> sentButtons = choiceGroup.getElements();
      while (sentButtons.hasMoreElements()) {
        sentButtons.nextElement().setEnabled(false);
      }
      listener.choiceSelected(selected);
    } else {
      Enumeration<AbstractButton> buttons = choiceGroup.getElements();
      while (buttons.hasMoreElements()) {
        AbstractButton button = buttons.nextElement();
        if (button.isSelected()) {
          for (int c = 1; c < choices.length; ++c) {
            // Strips the 6-character "<html>" prefix and the 7-character "</html>" suffix from the
            // label, so "<html>Yes</html>" becomes "Yes"; if two choices share text, the later one
            // wins.
            if (choices[c].getText().equals(button.getText().substring(6, button.getText().length() - 7))) {
              selected = choices[c];
            }
          }
        }
      }
      // Enabled after any radio click, so the pick can still change before Send is clicked.
      sendButton.setEnabled(true);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
  }
}
