/*
 * Shows an application-modal dialog that asks for the label of a link from a source concept to a
 * target concept and reports the result to the owning ConceptMapActivityView. OK sends the trimmed
 * label to linkEditDialogSubmitted, while Cancel or closing the window calls
 * linkEditDialogCancelled. The dialog never hides or disposes itself, so the parent must do that.
 * The edit constructor runs the create constructor first, then replaces the title and button text,
 * fills in the existing label and packs again.
 */
package org.belritia.caile.modules.conceptmap.views;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.Link;

public class LinkEditDialog extends JDialog {

	private static final long serialVersionUID = 953939027490540149L;
	
	private final ConceptMapActivityView parent;
	private boolean create;
	private JTextField labelField;
	private JButton okButton, cancelButton;
	

	/**
	 * Constructor for creating a new link.
	 * 
	 * @param parent
	 * @param source
	 * @param target
	 */
	public LinkEditDialog(Component droppable, ConceptMapActivityView parent, Concept source,
			Concept target) {

		// The owner window is looked up from the droppable component, and APPLICATION_MODAL blocks
		// input to every other window while the dialog is open.
		super(SwingUtilities.windowForComponent(droppable),
				"Add Link", Dialog.ModalityType.APPLICATION_MODAL);
		
		this.parent = parent;
		this.create = true;
		
		// Without DO_NOTHING_ON_CLOSE the window would hide on close without the parent being
		// told, so closing goes through the listener below.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				LinkEditDialog.this.parent.linkEditDialogCancelled();
			}
		});
		
		okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ConceptMapActivityView parent = LinkEditDialog.this.parent;
				// Trimming turns "  causes " into "causes", and a blank field is sent as an empty
				// string.
				parent.linkEditDialogSubmitted(labelField.getText().trim());
			}
		});
		
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LinkEditDialog.this.parent.linkEditDialogCancelled();
			}
		});
		
		labelField = new JTextField();
		labelField.setHorizontalAlignment(JTextField.CENTER);
		
		JLabel sourceLabel = new JLabel(source.getName());
		// The trailing period makes the three rows read top to bottom as one sentence: source,
		// label, target.
		JLabel targetLabel = new JLabel(target.getName() + ".");
		
		setTitle("Add Link");
		okButton.setText("Add Link");
		
		if (!create) {
			setTitle("Edit Link");
			okButton.setText("Edit Link");
		}
		
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addComponent(sourceLabel)
				.addComponent(labelField)
				.addComponent(targetLabel)
				.addGroup(layout.createSequentialGroup()
						.addComponent(okButton)
						.addComponent(cancelButton)));
		
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(sourceLabel)
				.addComponent(labelField)
				.addComponent(targetLabel)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(okButton)
						.addComponent(cancelButton)));
		
		// Sizes the dialog to the laid-out components before centering it on the droppable
		// component.
		pack();
		setLocationRelativeTo(droppable);
	}
	
	/**
	 * Constructor for editing an existing link.
	 * 
	 * @param parent
	 * @param link 
	 */
	public LinkEditDialog(Component droppable, ConceptMapActivityView parent, Link link) {
		this(droppable, parent, link.getSource(), link.getTarget());
		
		// Switches isCreating to false, so the parent can tell an edit from an add.
		this.create = false;
		
		setTitle("Edit Link");
		okButton.setText("Change Link");
		
		labelField.setText(link.getLabel());
		
		// The size is recomputed because the new button text and label can change the preferred
		// widths.
		pack();
		setLocationRelativeTo(droppable);
	}

	public boolean isCreating() {
		return this.create;
	}

}
