/*
 * Builds a display-only card for one note, stacked vertically. The top row holds the note's
 * timestamp and edit and delete buttons, the middle holds the note text, and the bottom holds the
 * joined tags. The two buttons only forward the note, or its id, to the NotebookActivityView
 * delegate; the card never changes the note.
 */
package org.belritia.caile.modules.notebook.views;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;

public class NotePanel extends JPanel {

	/**
	 * Captured by the button listeners, so clicks always refer to the note this card was built
	 * for.
	 */
	private Note note;
	private NotebookActivityView.Delegate delegate;

	public NotePanel(Note note, NotebookActivityView.Delegate delegate) {
		this.note = note;
		this.delegate = delegate;
		
		// Build the layout
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		add(buildInfoPanel());
		add(buildContentPanel());
		add(buildTagPanel());
		
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 1), BorderFactory
						.createEmptyBorder(0, 5, 5, 5)));
		// The very wide maximum lets a vertical BoxLayout parent stretch the card across its
		// width, while the height is capped at 200 pixels.
		setMaximumSize(new Dimension(8000,200));
	}
	
	private Component buildTagPanel() {
		String[] tags = note.getTags().toArray(new String[0]);

		String tagString = "";
		if (tags.length > 0) {
			tagString += tags[0];
			for (int i = 1; i < tags.length; i++) {
				tagString += ", " + tags[i];
			}
		}
		
		// Icons are looked up relative to NotebookActivityView, not this class, so tags.png,
		// edit.png and delete.png must sit with that class's resources.
		ResourceLoader loader = new ClassPathResourceLoader(NotebookActivityView.class);
		JLabel otherLabel = new JLabel(tagString, new ImageIcon(loader.getResourceUrl("tags.png")), SwingConstants.LEFT);
		otherLabel.setToolTipText("Tags");
		
		JPanel tagPanel = new JPanel();
		tagPanel.setLayout(new BoxLayout(tagPanel, BoxLayout.LINE_AXIS));
		tagPanel.add(otherLabel);
		tagPanel.add(Box.createHorizontalGlue());
		
		return tagPanel;
	}

	private Component buildContentPanel() {
		JTextArea textArea = new JTextArea(note.getText());
		textArea.setColumns(25);
		textArea.setLineWrap(true);
		textArea.setRows(3);
		textArea.setWrapStyleWord(true);
		// Not editable and not focusable, so the text can be read but never changed here.
		textArea.setEditable(false);
		textArea.setFocusable(false);
		return textArea;
	}

	private Component buildInfoPanel() {
		// The timestamp is converted to the JVM's default time zone, then shown as the weekday,
		// month name and two-digit day, followed by the 12-hour time with AM or PM.
		DateTime time = note.getTimestamp().toDateTime( DateTimeZone.forTimeZone(TimeZone.getDefault()) );
		DateTimeFormatter dtf = DateTimeFormat.forPattern("EEEE, MMMM dd 'at' h:mm a");
		
		JLabel label = new JLabel(dtf.print(time));
		
		// An Y alignment of 1.0 on the label, both buttons and their panel lines up their bottom
		// edges in the horizontal row.
		label.setAlignmentY(1.0f);
		
		ResourceLoader loader = new ClassPathResourceLoader(NotebookActivityView.class);
		JButton editButton = new JButton(new ImageIcon(loader.getResourceUrl("edit.png")));
		editButton.setToolTipText("Edit this note");
		editButton.setContentAreaFilled(false);
		editButton.setFocusPainted(false);
		// The 40 by 28 cap stops BoxLayout from stretching the icon buttons.
		editButton.setMaximumSize(new Dimension(40,28));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delegate.editNoteRequested(note);
			}
		});
		editButton.setAlignmentY(1.0f);
		
		JButton deleteButton = new JButton(new ImageIcon(loader.getResourceUrl("delete.png")));
		deleteButton.setToolTipText("Delete this note");
		deleteButton.setContentAreaFilled(false);
		deleteButton.setFocusPainted(false);
		deleteButton.setMaximumSize(new Dimension(40,28));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delegate.deleteNoteRequested(note.getId());
			}
		});
		deleteButton.setAlignmentY(1.0f);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(editButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(10,0)));
		buttonPanel.add(deleteButton);
		buttonPanel.setAlignmentY(1.0f);
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.LINE_AXIS));
		infoPanel.add(label);
		// The rigid area keeps at least 75 pixels between the date and the buttons, and the glue
		// pushes the buttons to the right edge.
		infoPanel.add(Box.createRigidArea(new Dimension(75,0)));
		infoPanel.add(Box.createHorizontalGlue());
		infoPanel.add(buttonPanel);
		
		return infoPanel;
	}

}
