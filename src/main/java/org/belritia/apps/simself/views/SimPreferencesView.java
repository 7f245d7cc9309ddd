package org.belritia.apps.simself.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.belritia.caile.conversation.services.AgentAvatarService.Gender;
import org.belritia.util.Swing;
import org.belritia.util.TextLimitingDocument;

/**
 * Window that asks for the user's name and gender. Pressing the submit button passes the trimmed
 * name and the chosen Gender to the delegate.
 */
public class SimPreferencesView {

	//Elements
	private JFrame frame;
	private Delegate delegate;
	private JTextField userNameField;
	private JComboBox<String> userGenderComboBox;
	private JButton submitButton;
	
	/**
	 * Constructor, passes the delegate which receives the selected preferences
	 */
	public SimPreferencesView(final Delegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Setup the swing elements for the view
	 */
	public void initComponents(final String userName, final Gender userGender) {
		//check we are on the EDT
		Swing.checkRunningOnEdt();
		
		//check we are uninitialized
		if(frame != null) {
			return;
		}

		//////////////////////////////////////////////////////////////////////////
		// Construct User Data Panel
		//////////////////////////////////////////////////////////////////////////
		
		//create and configure the user name text field
		userNameField = new JTextField();
		// Validation runs on key release, after the typed character is already in the field.
		userNameField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(final KeyEvent e) {}
			@Override
			public void keyPressed(final KeyEvent e) {}
			@Override
			public void keyReleased(final KeyEvent e) {validateInput();}
		});
		// The document is set before setText because setDocument replaces the field's content.
		// Setting it afterwards would drop the initial name.
		userNameField.setDocument(new TextLimitingDocument(userNameField, 100));
		userNameField.setText(userName);
		userNameField.setPreferredSize(new Dimension(250, 30));
		userNameField.setMinimumSize(new Dimension(250, 30));
		userNameField.setMaximumSize(new Dimension(250, 30));

		//create and configure the user name label 
		final JLabel userNameLabel = new JLabel("Name: ", JLabel.RIGHT);
		userNameLabel.setPreferredSize(new Dimension(75, 25));
		userNameLabel.setMinimumSize(new Dimension(75, 25));
		userNameLabel.setMaximumSize(new Dimension(75, 25));
		
		//create and configure the user name text panel
		final JPanel userNamePanel = new JPanel();
		userNamePanel.setLayout(new BoxLayout(userNamePanel, BoxLayout.LINE_AXIS));
		userNamePanel.add(userNameLabel);
		userNamePanel.add(userNameField);
		
		//create and configure gender select panel
		//combo box
		userGenderComboBox = new JComboBox<String>();
		// Entries follow Gender.values() order, so a combo index maps straight to a Gender
		// constant. The submit handler relies on this.
		for(final Gender g : Gender.values()) {
			userGenderComboBox.addItem(capitalize(g.getStringRepresentation()));
		}
		// If userGender is null or not found, the first entry stays selected, because adding the
		// first item selects it.
		for(int i = 0; i < Gender.values().length; i++) {
			if(Gender.values()[i].equals(userGender)) {
				userGenderComboBox.setSelectedIndex(i);
				break;
			}
		}
		userGenderComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {validateInput();}
		});
		//panel
		final JPanel userGenderPanel = createLabeledComboBoxPanel(userGenderComboBox, "Gender: ");

		//create and configure the user data panel
		final JPanel userDataPanel = new JPanel();
		userDataPanel.setLayout(new BoxLayout(userDataPanel, BoxLayout.PAGE_AXIS));
		userDataPanel.add(Box.createVerticalGlue());
		userDataPanel.add(userNamePanel);
		userDataPanel.add(Box.createVerticalGlue());
		userDataPanel.add(userGenderPanel);
		userDataPanel.add(Box.createVerticalGlue());
		userDataPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(1, 1, 1, 1), BorderFactory.createLineBorder(Color.black, 2)), "Your Information"));
		
		//////////////////////////////////////////////////////////////////////////
		// Construct Button Panel
		//////////////////////////////////////////////////////////////////////////
		
		submitButton = new JButton("Set Preferences");
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The name is trimmed before it is handed over. The selected index is always
				// valid, because the box is filled with every Gender and never left without a
				// selection.
				delegate.preferencesSelected(userNameField.getText().trim(), Gender.values()[userGenderComboBox.getSelectedIndex()]);
			}
		});
		validateInput();
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(submitButton);
		
		//////////////////////////////////////////////////////////////////////////
		// Construct Main Panel and Frame
		//////////////////////////////////////////////////////////////////////////
		
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		mainPanel.add(userDataPanel);
		mainPanel.add(buttonPanel);
		
		frame = new JFrame();
		frame.setContentPane(mainPanel);
		// Users cannot close the window. It disappears only through hide or destroy.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setResizable(false);
		// The frame is packed before centring, so the centred position uses the final size.
		frame.pack();
		frame.setLocationRelativeTo(null);
	}
	
	/**
	 * Capitalizes the first character in a string
	 */
	private static String capitalize(final String in) {
		// Null and empty input are returned unchanged.
		if(Strings.isNullOrEmpty(in)) {
			return in;
		} else {
			final char[] array = in.toCharArray();
			// Only the first character changes; for example, "abc" becomes "Abc".
			array[0] = Character.toTitleCase(array[0]);
			return String.valueOf(array);
		}
	}
	
	/**
	 * Construct a panel containing a combo box with a label to the left of it.
	 * @param comboBox The combo box to add to the panel.
	 * @param labelText The horizontal label text
	 * @return The completed combo box panel.
	 */
	private JPanel createLabeledComboBoxPanel(final JComboBox<?> comboBox, final String labelText) {
		//size the combo box
		comboBox.setMinimumSize(new Dimension(100, 25));
		comboBox.setPreferredSize(new Dimension(100, 25));
		comboBox.setMaximumSize(new Dimension(100, 25));
		
		//create and size the label
		final JLabel label = new JLabel(labelText, JLabel.RIGHT);
		label.setPreferredSize(new Dimension(75, 25));
		label.setMinimumSize(new Dimension(75, 25));
		label.setMaximumSize(new Dimension(75, 25));
		
		//create the panel containing the label and the combo box
		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		panel.add(label);
		panel.add(comboBox);
		panel.add(Box.createHorizontalGlue());
		
		return panel;
	}
	
	/**
	 * Check to see if all the fields are valid and enable/disable the submit button as needed.
	 */
	private void validateInput() {
		// A name made only of whitespace counts as empty and disables submission.
		if(!userNameField.getText().trim().isEmpty()) {
			submitButton.setEnabled(true);
		} else {
			submitButton.setEnabled(false);
		}
				
	}
	
	/**
	 * Dispose of all the swing elements.
	 */
	public void destroy() {
		Swing.checkRunningOnEdt();
		// destroy, show and hide all require initComponents to have run first.
		Preconditions.checkState(frame != null, "view has not been initialized");
		frame.dispose();
	}
	
	/**
	 * Make the view visible.
	 */
	public void show() {
		Swing.checkRunningOnEdt();
		Preconditions.checkState(frame != null, "view has not been initialized");
		frame.setVisible(true);
	}

	/**
	 * Hide the view.
	 */
	public void hide() {
		Swing.checkRunningOnEdt();
		Preconditions.checkState(frame != null, "view has not been initialized");
		frame.setVisible(false);
	}
	
	/**
	 * Interface for the object which controls this view
	 */
	public interface Delegate {
		void preferencesSelected(String userName, Gender gender);
	}

}
