package org.ellatec.app.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Class which sets up the popup menu of the datasource list on the bottom left side of GUI, allowing the user to either delete it or view it
 */
public class dsPopupMenu {
	
	public dsPopupMenu(MouseEvent evt){
	
		/// find the row clicked on
		final JList list = (JList)evt.getSource();
		// The nearest row to the click, or -1 for an empty list. The listener uses this value,
		// fixed at creation.
		final int index = list.locationToIndex(evt.getPoint());
		
		/// create popup menu
		final JMenuItem DS_display = new JMenuItem("Display");
		final JMenuItem DS_delete = new JMenuItem("Delete");
		final JPopupMenu DS_menu = new JPopupMenu();
		DS_menu.add(DS_display);
		DS_menu.add(DS_delete);
		
		DS_menu.show(evt.getComponent(), evt.getX(), evt.getY());
		
		/// add listener to menuItems
		ActionListener listener = new ActionListener() {
			// One listener serves both items and tells them apart by event source.
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == DS_display) {
					mainWindow.displayDS(index);

				} else if (e.getSource() == DS_delete) {
					mainWindow.removeDS(index);
				}
			}
		};
		DS_display.addActionListener(listener);
		DS_delete.addActionListener(listener);
	}

}
