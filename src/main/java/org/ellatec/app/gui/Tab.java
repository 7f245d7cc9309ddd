package org.ellatec.app.gui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class which sets up the panels corresponding to the tabs in GUI 
 */
public class Tab extends JPanel{

/**
 * the constructor for Tab class
 * @param name the title of the Tab
 */
	public Tab(String name){
		JLabel lblTab = new JLabel(name);
		add(lblTab);
		
		JButton btnX = new JButton("x");
		add(btnX);
		// Closing goes through the shared mainWindow.closeTab listener. This button is the event
		// source.
		btnX.addActionListener(mainWindow.closeTab);
	}
}
