/*
 * Offers a fixed list of choices in a combo box above a centered Send button, with a placeholder
 * entry first so no real choice starts selected. Selection changes enable Send only when a real
 * choice is shown. Clicking Send locks the combo box and the button and passes the chosen Choice
 * to the Listener. initComponents must run before getRootComponent and does nothing once built.
 */
package org.belritia.caile.conversation.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.belritia.caile.conversation.models.Choice;
import org.belritia.util.Swing;

public class MultipleChoiceResponseView implements ResponseView, ActionListener, ItemListener {

  public interface Listener {
    void choiceSelected(Choice choice);
  }

  // A placeholder choice to show initially before a real choice has been
  // selected.
  private static final Choice NULL_CHOICE = new Choice("___NULL___", "Select your response and click 'Send'.");

  private final Choice[] choices;
  private final Listener listener;

  private JComboBox<Choice> choiceSelector;
  private JButton sendButton;
  private JComponent root;

  public MultipleChoiceResponseView(List<Choice> choices, Listener listener) {
    // Prepends the placeholder so it is always at index 0; two caller choices give a three-element
    // array. ImmutableList rejects null elements, so a null in choices throws here.
    this.choices = ImmutableList.<Choice> builder().add(NULL_CHOICE).addAll(choices).build().toArray(new Choice[0]);
    this.listener = listener;
  }

  @Override
  public void initComponents() {
    Swing.checkRunningOnEdt();

    if (root != null) {
      return;
    }

    choiceSelector = new JComboBox<Choice>(choices);
    choiceSelector.addItemListener(this);

    sendButton = new JButton("Send");
    sendButton.setEnabled(false);
    sendButton.addActionListener(this);

    Box buttonRow = Box.createHorizontalBox();
    buttonRow.add(Box.createHorizontalGlue());
    buttonRow.add(sendButton);
    buttonRow.add(Box.createHorizontalGlue());

    JPanel root = new JPanel(new BorderLayout());
    root.add(choiceSelector, BorderLayout.NORTH);
    root.add(buttonRow, BorderLayout.SOUTH);

    this.root = root;
  }

  @Override
  public JComponent getRootComponent() {
    Preconditions.checkState(root != null, "view not yet initialized");
    return root;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Choice selected = (Choice) choiceSelector.getSelectedItem();
    // Returns without sending when there is no selection or the placeholder is selected.
    if (selected == null || selected == NULL_CHOICE) {
      return;
    }
    choiceSelector.setEnabled(false);
    sendButton.setEnabled(false);
    listener.choiceSelected(selected);
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    // Reads the current selection instead of the event's item, because one change fires both a
    // deselect and a select event and both must leave Send in the same state.
    Object selected = choiceSelector.getSelectedItem();
    if (selected == null || selected == NULL_CHOICE) {
      sendButton.setEnabled(false);
    } else {
      sendButton.setEnabled(true);
    }
  }
}
