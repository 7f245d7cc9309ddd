/*
 * Shows a modal dialog for writing a note and up to five tags, used both to create a new note and
 * to change an existing one. The tag-list constructor builds every widget and wires the buttons;
 * the note constructor runs it first and then switches the title, button text and note text to
 * edit mode. Every outcome goes to the Delegate: submission with the text and cleaned tags, or
 * cancellation by the Cancel button or the window's close box. Nothing here hides or disposes the
 * dialog, so closing it is left to the delegate, which can use isCreating and getOldNote to tell
 * which mode was used.
 */
package org.belritia.caile.modules.notebook.views;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.TextLimitingDocument;

public class NoteEditDialog extends JDialog {
	private static final long serialVersionUID = -3608078983378903653L;
	
	/**
	 * Receives every submit and cancel; it is final and set before any listener can fire.
	 */
	private final Delegate delegate;
	/**
	 * True when built by the tag-list constructor alone; the note constructor sets it to false.
	 */
	private boolean create;
	/**
	 * Stays null in create mode; only the note constructor assigns it.
	 */
	private Note oldNote;
	
	private JTextArea noteArea;
	private JTextField tagField1;
	private JTextField tagField2;
	private JTextField tagField3;
	private JTextField tagField4;
	private JTextField tagField5;
	private JButton okButton;
	private JButton cancelButton;
	
	// Edit a note
	public NoteEditDialog(Component parent, Delegate delegate, Note note) {
		// Runs the full create-mode build with the note's existing tags, so all widgets exist
		// before the edit-mode changes below.
		this(parent, delegate, note.getTags().asList());
		
		this.oldNote = note;
		
		// Update layout
		this.create = false;
		setTitle("Edit Note");
		okButton.setText("Change Note");
		noteArea.setText(oldNote.getText());
		
		// Packs again because the longer button text can change the preferred size.
		pack();
		setLocationRelativeTo(parent);
	}
	
	// Create a new note
	public NoteEditDialog(Component parent, Delegate delegate, List<String> tags) {
		// Uses the parent's window as owner with application modality, so other windows of the
		// application are blocked while the dialog is open.
		super(SwingUtilities.windowForComponent(parent), "Create a New Note", Dialog.ModalityType.APPLICATION_MODAL);
		
		this.delegate = delegate;
		this.create = true;
		
		// Handle the x
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE the window stays open on the close box, and the click is
		// reported as a cancel exactly like the Cancel button.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				NoteEditDialog.this.delegate.noteEditDialogCancelled();
			}
		});
		
		// Build up the OK and cancel buttons
		okButton = new JButton("Add Note");
		okButton.addActionListener(new ActionListener() {
			// This listener reads noteArea and the tag fields, which are only assigned further
			// down; that works because it runs on a click, after construction is done.
			public void actionPerformed(ActionEvent e) {			
				// Whitespace-only text counts as empty: a message is shown and the delegate is not
				// called.
				if (noteArea.getText().trim().equals("")) {
					JOptionPane.showMessageDialog(rootPane, "You haven't put any text in your note!");
				} else {
					// Tags are trimmed and blank fields skipped, in field order; duplicates are
					// kept. For example, fields "a", "  ", " b " give the list [a, b].
					List<String> tags = Lists.newArrayList();
					if (tagField1.getText().trim().length() > 0) {
						tags.add(tagField1.getText().trim());
					}
					if (tagField2.getText().trim().length() > 0) {
						tags.add(tagField2.getText().trim());
					}
					if (tagField3.getText().trim().length() > 0) {
						tags.add(tagField3.getText().trim());
					}
					if (tagField4.getText().trim().length() > 0) {
						tags.add(tagField4.getText().trim());
					}
					if (tagField5.getText().trim().length() > 0) {
						tags.add(tagField5.getText().trim());
					}
					// The note text is passed untrimmed, unlike the tags.
					NoteEditDialog.this.delegate.noteEditDialogSubmitted(noteArea.getText(), tags);
				}
			}
		});
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				NoteEditDialog.this.delegate.noteEditDialogCancelled();
			}
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		// Glue on both sides centres the two buttons, which are kept 50 pixels apart.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(50, 0)));
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalGlue());
		// Every child of the vertical content pane is left-aligned; BoxLayout lines children up by
		// their X alignment, so a mismatched value would shift that row.
		buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Add the note content area
		noteArea = new JTextArea(8, 25);
		// The document is replaced before any text is set, because replacing it drops whatever
		// text the area already held.
		noteArea.setDocument(new TextLimitingDocument(noteArea, Note.MAX_NOTE_LENGTH));
		noteArea.setLineWrap(true);
		noteArea.setWrapStyleWord(true);
		noteArea.setBorder(BorderFactory.createLineBorder(Color.black));
		noteArea.setAlignmentX(Component.LEFT_ALIGNMENT);

		tagField1 = new JTextField(10);
		tagField1.setDocument(new TextLimitingDocument(tagField1, Note.MAX_TAG_LENGTH));
		// Fields are filled from the given tags by position; any tags after the fifth are ignored,
		// and fields with no matching tag stay empty.
		if (tags.size() >= 1)
			tagField1.setText(tags.get(0));
		JLabel tagLabel1 = new JLabel("Tag / Keyword 1: ");
		JPanel tagPanel1 = new JPanel();
		tagPanel1.setLayout(new BoxLayout(tagPanel1, BoxLayout.LINE_AXIS));
		tagPanel1.add(tagLabel1);
		tagPanel1.add(Box.createRigidArea(new Dimension(10, 0)));
		tagPanel1.add(tagField1);
		tagPanel1.add(Box.createHorizontalGlue());
		tagPanel1.setAlignmentX(Component.LEFT_ALIGNMENT);

		tagField2 = new JTextField(10);
		tagField2.setDocument(new TextLimitingDocument(tagField2, Note.MAX_TAG_LENGTH));
		tagField2.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (tags.size() >= 2)
			tagField2.setText(tags.get(1));
		JLabel tagLabel2 = new JLabel("Tag / Keyword 2: ");
		JPanel tagPanel2 = new JPanel();
		tagPanel2.setLayout(new BoxLayout(tagPanel2, BoxLayout.LINE_AXIS));
		tagPanel2.add(tagLabel2);
		tagPanel2.add(Box.createRigidArea(new Dimension(10, 0)));
		tagPanel2.add(tagField2);
		tagPanel2.add(Box.createHorizontalGlue());
		tagPanel2.setAlignmentX(Component.LEFT_ALIGNMENT);

		tagField3 = new JTextField(10);
		tagField3.setDocument(new TextLimitingDocument(tagField3, Note.MAX_TAG_LENGTH));
		tagField3.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (tags.size() >= 3)
			tagField3.setText(tags.get(2));
		JLabel tagLabel3 = new JLabel("Tag / Keyword 3: ");
		JPanel tagPanel3 = new JPanel();
		tagPanel3.setLayout(new BoxLayout(tagPanel3, BoxLayout.LINE_AXIS));
		tagPanel3.add(tagLabel3);
		tagPanel3.add(Box.createRigidArea(new Dimension(10, 0)));
		tagPanel3.add(tagField3);
		tagPanel3.add(Box.createHorizontalGlue());
		tagPanel3.setAlignmentX(Component.LEFT_ALIGNMENT);

		tagField4 = new JTextField(10);
		tagField4.setDocument(new TextLimitingDocument(tagField4, Note.MAX_TAG_LENGTH));
		tagField4.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (tags.size() >= 4)
			tagField4.setText(tags.get(3));
		JLabel tagLabel4 = new JLabel("Tag / Keyword 4: ");
		JPanel tagPanel4 = new JPanel();
		tagPanel4.setLayout(new BoxLayout(tagPanel4, BoxLayout.LINE_AXIS));
		tagPanel4.add(tagLabel4);
		tagPanel4.add(Box.createRigidArea(new Dimension(10, 0)));
		tagPanel4.add(tagField4);
		tagPanel4.add(Box.createHorizontalGlue());
		tagPanel4.setAlignmentX(Component.LEFT_ALIGNMENT);

		tagField5 = new JTextField(10);
		tagField5.setDocument(new TextLimitingDocument(tagField5, Note.MAX_TAG_LENGTH));
		tagField5.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (tags.size() >= 5)
			tagField5.setText(tags.get(4));
		JLabel tagLabel5 = new JLabel("Tag / Keyword 5: ");
		JPanel tagPanel5 = new JPanel();
		tagPanel5.setLayout(new BoxLayout(tagPanel5, BoxLayout.LINE_AXIS));
		tagPanel5.add(tagLabel5);
		tagPanel5.add(Box.createRigidArea(new Dimension(10, 0)));
		tagPanel5.add(tagField5);
		tagPanel5.add(Box.createHorizontalGlue());
		tagPanel5.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel contentPane = new JPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.add(noteArea);
		contentPane.add(Box.createRigidArea(new Dimension(0, 10)));
		
		contentPane.add(tagPanel1);
		contentPane.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPane.add(tagPanel2);
		contentPane.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPane.add(tagPanel3);
		contentPane.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPane.add(tagPanel4);
		contentPane.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPane.add(tagPanel5);
		contentPane.add(Box.createRigidArea(new Dimension(0, 10)));
		contentPane.add(buttonPanel);
		// Vertical glue at the end takes up extra height, so the rows stay packed at the top.
		contentPane.add(Box.createVerticalGlue());
		
		setContentPane(contentPane);
		
		pack();
		setLocationRelativeTo(parent);		
	}
	
	/**
	 * Returns the note being edited, or null when the dialog was built to create a note.
	 */
	public Note getOldNote() {
		return this.oldNote;
	}
	
	public boolean isCreating() {
		return this.create;
	}
	
	/**
	 * Implemented by the dialog's owner; the dialog calls exactly one of these methods for each OK
	 * press that has text, each Cancel press and each close-box click.
	 */
	public static interface Delegate {
		public void noteEditDialogSubmitted(String noteText, List<String> tags);
		public void noteEditDialogCancelled();
	}
	
}
