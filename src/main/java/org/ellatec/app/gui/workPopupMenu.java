/*
 * Builds a right-click menu for the workspace list and shows it at the mouse position. Each item
 * calls a static mainWindow method with the row under the click: removeAlg, editAlg or insertAlg.
 */
package org.ellatec.app.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class workPopupMenu {

	public workPopupMenu(MouseEvent evt) {

		@SuppressWarnings("rawtypes")
		JList list = (JList) evt.getSource();

		// The row is fixed when the menu opens, so a choice made later acts on this index even if
		// the list has changed since.
		final int index = list.locationToIndex(evt.getPoint());

		// Generate menu
		JMenuItem Work_edit = new JMenuItem("Edit");
		JMenuItem Work_delete = new JMenuItem("Delete");
		JMenuItem Work_above = new JMenuItem("Insert Alg Above");
		JMenuItem Work_below = new JMenuItem("Insert Alg Below");
		JPopupMenu Work_menu = new JPopupMenu();
		Work_menu.add(Work_edit);
		Work_menu.add(Work_delete);
		Work_menu.add(Work_above);
		Work_menu.add(Work_below);
		Work_menu.show(evt.getComponent(), evt.getX(), evt.getY());

		// One listener serves all four items and picks the action by comparing the event source
		// with each item.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == Work_delete) {
					
					mainWindow.removeAlg(index);
				} else if (e.getSource() == Work_edit) {
					
					mainWindow.editAlg(index);
				} else if (e.getSource() == Work_above) {
					
					mainWindow.insertAlg(index);
				} else if (e.getSource() == Work_below) {
					
					// Inserting below targets the next slot: a click on row 2 opens addAlgWindow
					// with index 3.
					mainWindow.insertAlg(index+1);
				}
			}
		};

		Work_edit.addActionListener(listener);
		Work_delete.addActionListener(listener);
		Work_above.addActionListener(listener);
		Work_below.addActionListener(listener);

	}
	
}
