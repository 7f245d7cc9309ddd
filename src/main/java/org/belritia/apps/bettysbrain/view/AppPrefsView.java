/*
 * Builds a fixed-size preferences window where the user enters their own name and gender and picks
 * a name, gender and avatar parts for the agent, with a live avatar preview. initComponents must
 * run once before show, hide or destroy. It creates every widget, seeds it from the given values
 * and wires the listeners. Name edits and gender changes rerun validateInput, which enables the
 * submit button only while both names are non-blank, and avatar combo changes rerun
 * refreshAgentIcon. Pressing the button converts the combo selections back to enum values and
 * hands everything to the Delegate.
 */
package org.belritia.apps.bettysbrain.view;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.text.WordUtils;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Eyes;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Face;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Hair;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Shirt;
import org.belritia.apps.bettysbrain.agents.avatars.AvatarComponents.Skin;
import org.belritia.caile.conversation.services.AgentAvatarService.Gender;
import org.belritia.util.Swing;
import org.belritia.util.TextLimitingDocument;

public class AppPrefsView {
	/**
	 * Receives the chosen values when the submit button is pressed; the view neither closes nor
	 * hides itself afterwards, so the receiver decides what happens to the window.
	 */
	public interface Delegate {
		void preferencesSelected(String userName,
								 Gender userGender,
								 String agentName,
								 Gender agentGender,
								 Eyes eyes,
								 Face face,
								 Hair hair,
								 Shirt shirt);
	}

	// Display state
	private JFrame frame;
	private Delegate delegate;

	// User parameters
	private JTextField userNameField;
	private JComboBox<String> userGenderComboBox;

	// Agent parameters
	private JTextField agentNameField;
	private JComboBox<String> agentGenderComboBox;
	private JLabel agentImageLabel;
	private JComboBox<String> eyeComboBox;
	private JComboBox<String> faceComboBox;
	private JComboBox<String> hairComboBox;
	private JComboBox<String> shirtComboBox;
	private JComboBox<String> skinComboBox;

	private JButton submitButton;

	public AppPrefsView(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Builds the whole window from the initial values; a second call returns at once without
	 * rebuilding, because frame is assigned only at the very end. face also supplies the skin used
	 * to fill the face list and set the skin selection.
	 */
	public void initComponents(String userName,
							   Gender userGender,
							   String agentName,
							   Gender agentGender,
							   Eyes eyes,
							   Face face,
							   Hair hair,
							   Shirt shirt) {
		Swing.checkRunningOnEdt();
		if (frame != null) {
			// Already initialized
			return;
		}

		// User info panel
		this.userNameField = new JTextField();
		this.userNameField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) { }

			@Override
			public void keyPressed(KeyEvent e) { }

			@Override
			public void keyReleased(KeyEvent e) {
				validateInput();
			}
		});
		// The document is swapped in before setText, since setDocument replaces the model and any
		// text put into the old one would be dropped.
		this.userNameField.setDocument(new TextLimitingDocument(this.userNameField, 100));
		this.userNameField.setText(userName);
		// Equal preferred, minimum and maximum sizes stop BoxLayout from stretching the field to
		// the panel width.
		this.userNameField.setPreferredSize(new Dimension(250, 30));
		this.userNameField.setMinimumSize(new Dimension(250, 30));
		this.userNameField.setMaximumSize(new Dimension(250, 30));
		JLabel userNameLabel = new JLabel("Name: ", SwingConstants.RIGHT);
		userNameLabel.setPreferredSize(new Dimension(75, 25));
		userNameLabel.setMinimumSize(new Dimension(75, 25));
		userNameLabel.setMaximumSize(new Dimension(75, 25));
		JPanel userNamePanel = new JPanel();
		userNamePanel.setLayout(new BoxLayout(userNamePanel, BoxLayout.LINE_AXIS));
		userNamePanel.add(userNameLabel);
		userNamePanel.add(this.userNameField);

		this.userGenderComboBox = new JComboBox<String>();
		// Items are added in Gender.values() order, so a combo index maps straight back to the
		// enum on submit.
		for (Gender g : Gender.values()) {
			this.userGenderComboBox.addItem(WordUtils.capitalize(g.getStringRepresentation()));
		}
		// Selects the entry matching userGender; if it is null or absent, the combo keeps its
		// first item, which the model selects when that item is added.
		for (int i = 0; i < Gender.values().length; i++) {
			if (Gender.values()[i].equals(userGender)) {
				this.userGenderComboBox.setSelectedIndex(i);
				break;
			}
		}
		// The listener is attached only after the initial selection, so setting it does not call
		// validateInput while submitButton and agentNameField are still null.
		this.userGenderComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validateInput();
			}
		});
		JPanel userGenderPanel = createLabeledComboBoxPanel(this.userGenderComboBox, "Gender: ");

		JPanel userDataPanel = new JPanel();
		userDataPanel.setLayout(new BoxLayout(userDataPanel, BoxLayout.PAGE_AXIS));
		userDataPanel.add(Box.createVerticalGlue());
		userDataPanel.add(userNamePanel);
		userDataPanel.add(Box.createVerticalGlue());
		userDataPanel.add(userGenderPanel);
		userDataPanel.add(Box.createVerticalGlue());
		userDataPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(1, 1, 1, 1),
						BorderFactory.createLineBorder(Color.black, 2)),
				"Your Information"));

		// Agent info panel
		BufferedImage avatarImage = AvatarComponents.loadAvatar(eyes, face, hair, shirt);
		// The preview starts from the initial parts; refreshAgentIcon later replaces this label's
		// icon.
		this.agentImageLabel = new JLabel(new ImageIcon(avatarImage), SwingConstants.CENTER);
		JPanel agentImagePanel = new JPanel();
		agentImagePanel.setLayout(new BoxLayout(agentImagePanel, BoxLayout.LINE_AXIS));
		agentImagePanel.add(Box.createHorizontalGlue());
		agentImagePanel.add(this.agentImageLabel);
		agentImagePanel.add(Box.createHorizontalGlue());

		this.agentNameField = new JTextField();
		this.agentNameField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) { }

			@Override
			public void keyPressed(KeyEvent e) { }

			@Override
			public void keyReleased(KeyEvent e) {
				validateInput();
			}
		});
		this.agentNameField.setDocument(new TextLimitingDocument(this.agentNameField, 100));
		this.agentNameField.setText(agentName);
		this.agentNameField.setPreferredSize(new Dimension(250, 30));
		this.agentNameField.setMinimumSize(new Dimension(250, 30));
		this.agentNameField.setMaximumSize(new Dimension(250, 30));
		JLabel agentNameLabel = new JLabel("Name: ", SwingConstants.RIGHT);
		agentNameLabel.setPreferredSize(new Dimension(75, 25));
		agentNameLabel.setMinimumSize(new Dimension(75, 25));
		agentNameLabel.setMaximumSize(new Dimension(75, 25));
		JPanel agentNamePanel = new JPanel();
		agentNamePanel.setLayout(new BoxLayout(agentNamePanel, BoxLayout.LINE_AXIS));
		agentNamePanel.add(agentNameLabel);
		agentNamePanel.add(this.agentNameField);

		this.agentGenderComboBox = new JComboBox<String>();
		for (Gender g : Gender.values()) {
			this.agentGenderComboBox.addItem(WordUtils.capitalize(g.getStringRepresentation()));
		}
		for (int i = 0; i < Gender.values().length; i++) {
			if (Gender.values()[i].equals(agentGender)) {
				this.agentGenderComboBox.setSelectedIndex(i);
				break;
			}
		}
		// Added after the initial selection for the same reason as the user gender listener.
		this.agentGenderComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validateInput();
			}
		});
		JPanel agentGenderPanel = createLabeledComboBoxPanel(this.agentGenderComboBox, "Gender: ");

		this.eyeComboBox = new JComboBox<String>();
		for (Eyes e : Eyes.values()) {
			this.eyeComboBox.addItem(e.displayName);
		}
		// Entries are display names, so the initial enum is selected by its displayName and read
		// back on submit with Eyes.forName.
		this.eyeComboBox.setSelectedItem(eyes.displayName);
		// Every avatar combo listener is attached after its initial selection; firing earlier
		// would reach refreshAgentIcon while later combos and frame are still null.
		this.eyeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshAgentIcon();
			}
		});
		JPanel eyePanel = createLabeledComboBoxPanel(this.eyeComboBox, "Eye Color: ");

		this.faceComboBox = new JComboBox<String>();
		// Only the faces that Face.getFacesFor gives for the initial skin are listed; changing the
		// skin combo does not refill this list.
		for (Face f : Face.getFacesFor(face.skin)) {
			this.faceComboBox.addItem(f.displayName);
		}
		this.faceComboBox.setSelectedItem(face.displayName);
		this.faceComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshAgentIcon();
			}
		});
		JPanel facePanel = createLabeledComboBoxPanel(this.faceComboBox, "Face Shape: ");

		this.hairComboBox = new JComboBox<String>();
		for (Hair h : Hair.values()) {
			this.hairComboBox.addItem(h.displayName);
		}
		this.hairComboBox.setSelectedItem(hair.displayName);
		this.hairComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshAgentIcon();
			}
		});
		JPanel hairPanel = createLabeledComboBoxPanel(this.hairComboBox, "Hair Style: ");

		this.shirtComboBox = new JComboBox<String>();
		for (Shirt s : Shirt.values()) {
			this.shirtComboBox.addItem(s.displayName);
		}
		this.shirtComboBox.setSelectedItem(shirt.displayName);
		this.shirtComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshAgentIcon();
			}
		});
		JPanel shirtPanel = createLabeledComboBoxPanel(this.shirtComboBox, "Shirt Color: ");

		this.skinComboBox = new JComboBox<String>();
		for (Skin s : Skin.values()) {
			this.skinComboBox.addItem(s.displayName);
		}
		// Skin has no parameter of its own; it is taken from the initial face.
		this.skinComboBox.setSelectedItem(face.skin.displayName);
		this.skinComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshAgentIcon();
			}
		});
		JPanel skinPanel = createLabeledComboBoxPanel(this.skinComboBox, "Skin Tone: ");

		JPanel agentDataPanel = new JPanel();
		agentDataPanel.setLayout(new BoxLayout(agentDataPanel, BoxLayout.PAGE_AXIS));
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(agentImagePanel);
		// Fixed 20-pixel gap below the preview, while the vertical glue between rows shares any
		// spare height.
		agentDataPanel.add(Box.createRigidArea(new Dimension(0, 20)));
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(agentNamePanel);
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(agentGenderPanel);
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(eyePanel);
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(facePanel);
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(hairPanel);
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(shirtPanel);
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.add(skinPanel);
		agentDataPanel.add(Box.createVerticalGlue());
		agentDataPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(1, 1, 1, 1),
						BorderFactory.createLineBorder(Color.black, 2)),
				"Your Student's Information"));

		// Button panel
		this.submitButton = new JButton("Set Preferences");
		this.submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Names are trimmed, and each combo selection is turned back into its enum; the
				// face is looked up from the selected skin and face name together, as in
				// refreshAgentIcon.
				delegate.preferencesSelected(
						userNameField.getText().trim(),
						Gender.values()[userGenderComboBox.getSelectedIndex()],
						agentNameField.getText().trim(),
						Gender.values()[agentGenderComboBox.getSelectedIndex()],
						Eyes.forName(eyeComboBox.getItemAt(eyeComboBox.getSelectedIndex())),
						Face.getFaceFor(Skin.forName(skinComboBox.getItemAt(skinComboBox.getSelectedIndex())),
								faceComboBox.getItemAt(faceComboBox.getSelectedIndex())),
						Hair.forName(hairComboBox.getItemAt(hairComboBox.getSelectedIndex())),
						Shirt.forName(shirtComboBox.getItemAt(shirtComboBox.getSelectedIndex())));
			}
		});
		// Sets the button's initial state from the seeded names; it must follow the submitButton
		// assignment, since validateInput dereferences it. Example: a blank agentName leaves the
		// button disabled until a name is typed.
		validateInput();
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(this.submitButton);

		// Layout
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		mainPanel.add(userDataPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(0, 50)));
		mainPanel.add(agentDataPanel);
		mainPanel.add(buttonPanel);

		// Create frame
		this.frame = new JFrame();
		this.frame.setContentPane(mainPanel);
		// The window's close button does nothing; the frame is hidden or disposed only through
		// hide or destroy.
		this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.frame.setResizable(false);
		// pack runs first so the frame has its final size when setLocationRelativeTo(null) centers
		// it on screen.
		this.frame.pack();
		this.frame.setLocationRelativeTo(null);
	}

	/**
	 * Lays out a 75-pixel right-aligned label and a fixed 100 by 25 combo in a row, with trailing
	 * glue keeping both at the left; the label width matches the name labels so all rows line up.
	 */
	private JPanel createLabeledComboBoxPanel(JComboBox<?> comboBox, String labelText) {
		comboBox.setMinimumSize(new Dimension(100, 25));
		comboBox.setPreferredSize(new Dimension(100, 25));
		comboBox.setMaximumSize(new Dimension(100, 25));
		JLabel label = new JLabel(labelText, SwingConstants.RIGHT);
		label.setPreferredSize(new Dimension(75, 25));
		label.setMinimumSize(new Dimension(75, 25));
		label.setMaximumSize(new Dimension(75, 25));
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		panel.add(label);
		panel.add(comboBox);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	/**
	 * Reloads the preview from the four current avatar selections, resolving the face from the
	 * skin and face name pair, then revalidates the frame because the new image may differ in
	 * size. Needs frame to exist, which holds once initComponents has finished.
	 */
	private void refreshAgentIcon() {
		this.agentImageLabel.setIcon(
				new ImageIcon(AvatarComponents.loadAvatar(
						Eyes.forName(this.eyeComboBox.getItemAt(this.eyeComboBox.getSelectedIndex())),
						Face.getFaceFor(Skin.forName(this.skinComboBox.getItemAt(this.skinComboBox.getSelectedIndex())),
								this.faceComboBox.getItemAt(this.faceComboBox.getSelectedIndex())),
						Hair.forName(this.hairComboBox.getItemAt(this.hairComboBox.getSelectedIndex())),
						Shirt.forName(this.shirtComboBox.getItemAt(this.shirtComboBox.getSelectedIndex())))));
		this.frame.revalidate();
	}

	/**
	 * Whitespace-only names count as empty: a name of three spaces trims to an empty string and
	 * disables the button.
	 */
	private void validateInput() {
		// Check if user and agent have names
		if (this.userNameField.getText().trim().isEmpty() ||
				this.agentNameField.getText().trim().isEmpty()) {
			this.submitButton.setEnabled(false);
		} else {
			this.submitButton.setEnabled(true);
		}
	}

	public void destroy() {
		Swing.checkRunningOnEdt();
		// Preconditions.checkState throws IllegalStateException if initComponents has not yet run;
		// show and hide use the same guard.
		Preconditions.checkState(this.frame != null, "view has not been initialized");
		this.frame.dispose();
	}

	public void show() {
		Swing.checkRunningOnEdt();
		Preconditions.checkState(this.frame != null, "view has not been initialized");
		this.frame.setVisible(true);
	}

	public void hide() {
		Swing.checkRunningOnEdt();
		Preconditions.checkState(this.frame != null, "view has not been initialized");
		this.frame.setVisible(false);
	}
}
