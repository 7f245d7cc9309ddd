/*
 * Builds a small Swing panel that stacks an agent's avatar, name and a conversation button in a
 * centered column. Clicking the button disables it and passes the agent to the delegate. The owner
 * turns it back on through setEnabled once the request is settled.
 */
package org.belritia.apps.bettysbrain.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.belritia.caile.Agent;

public class AgentView {

  public interface Delegate {

    void talkRequested(Agent agent);
  }

  /**
   * Left package-visible so the owning view can place this panel directly in its own layout.
   */
  JPanel rootPanel = new JPanel();
  JButton talkButton;

  public AgentView(final Agent agent, final String displayName, final ImageIcon agentAvatar,
      final Delegate delegate) {

    final JLabel avatarImage = new JLabel(agentAvatar);
    final JLabel nameLabel = new JLabel(displayName);

    talkButton = new JButton("Start Conversation");
    talkButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Disabling the button before notifying the delegate stops a second click from sending a
        // duplicate request; only setEnabled turns it back on.
        talkButton.setEnabled(false);
        delegate.talkRequested(agent);
      }
    });

    GroupLayout layout = new GroupLayout(rootPanel);
    this.rootPanel.setLayout(layout);
    layout.setAutoCreateGaps(true);
    layout.setAutoCreateContainerGaps(true);

    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
        .addComponent(avatarImage)
        .addComponent(nameLabel)
        .addComponent(talkButton));

    layout.setVerticalGroup(layout.createSequentialGroup().addComponent(avatarImage)
        .addComponent(nameLabel)
        .addComponent(talkButton));
  }

  public void setEnabled(boolean enabled) {
    talkButton.setEnabled(enabled);
  }

}
