/*
 * Shows a picker for choosing an agent to talk to: a combo box of agents, the chosen agent's
 * avatar beside it, and a Talk button that hands the selected agent to the delegate. The
 * constructor wraps every agent up front, fetching its name and avatar once. The panel is built on
 * the first call to initComponents or getComponent; later calls reuse it.
 */
package org.belritia.apps.simself.views;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.Agent;
import org.belritia.caile.SwingView;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.util.Swing;

public class AgentView implements SwingView {
	
	public interface Delegate {
		void userRequestsConversation(Agent addressee);
	}
	
	private JPanel root;
	private final ImmutableList<DisplayAgent> agents;
	private final Delegate delegate;

	public AgentView(final Iterable<Agent> agents, final AgentAvatarService agentAvatarService, final Delegate delegate) {
		this.agents = FluentIterable.from(agents).transform(new Function<Agent, DisplayAgent>() {
			@Override public DisplayAgent apply(final Agent input) {
				return DisplayAgent.get(input, agentAvatarService);
			}}).toList();
		// An empty list is rejected here with IllegalArgumentException, because initComponents
		// reads element 0 for the first avatar.
		Preconditions.checkArgument(this.agents.size() > 0, "AgentView must have at least one agent.");
		this.delegate = delegate;
	}

	@Override
	public void initComponents() {
		Swing.checkRunningOnEdt();
		// The panel is built once; repeated calls keep the existing root.
		if(root != null) return;
		
		root = new JPanel();
		root.setLayout(new MigLayout("insets 0, aligny center", "", ""));

		
		// The first agent's avatar matches the combo box, which starts with its first item
		// selected.
		final JLabel avatarLabel = new JLabel(agents.get(0).agentAvatar);
		root.add(avatarLabel);
		
		final JComboBox<DisplayAgent> comboBox = new JComboBox<>(agents.toArray(new DisplayAgent[agents.size()]));
		// MigLayout splits this cell in two with vertical flow, so the Talk button added next sits
		// under the combo box.
		root.add(comboBox, "split 2, flowy");
		
		comboBox.addActionListener(new ActionListener(){
			public void actionPerformed(final ActionEvent e) {
				final DisplayAgent a = comboBox.getItemAt(comboBox.getSelectedIndex());
				avatarLabel.setIcon(a.agentAvatar);
			}});
		
		final JButton talkButton = new JButton("Talk");
		root.add(talkButton, "align center");
		
		talkButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final DisplayAgent agent = comboBox.getItemAt(comboBox.getSelectedIndex());
				// The delegate gets the underlying Agent, not the display wrapper.
				delegate.userRequestsConversation(agent.agent);
			}});
	}

	@Override
	public JComponent getComponent() {
		Swing.checkRunningOnEdt();
		if(root == null) {
			initComponents();
		}
		return root;
	}
	
	/**
	 * Holds an agent with its display name and scaled avatar; toString returns the name, which the
	 * combo box shows as the item text.
	 */
	private static class DisplayAgent {
		public final Agent agent;
		public final String displayName;
		public final ImageIcon agentAvatar;
		
		public static DisplayAgent get(final Agent agent, final AgentAvatarService avatarService) {
			Image image = avatarService.getDefaultAvatarImage(agent, 148);
			// A width of -1 keeps the aspect ratio, so a 148x148 avatar becomes 100x100.
			image = image.getScaledInstance(-1, 100, Image.SCALE_DEFAULT);
			return new DisplayAgent(agent, avatarService.getDisplayName(agent), new ImageIcon(image));
		}
		
		public DisplayAgent(final Agent agent, final String displayName, final ImageIcon agentAvatar) {
			this.agent = agent;
			this.displayName = displayName;
			this.agentAvatar = agentAvatar;
		}
		
		@Override
		public String toString() {
			return displayName;
		}
	}
}
