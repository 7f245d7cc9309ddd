package org.ellatec.app.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.ellatec.common.DataModule;

/**
 * A panel class which displays a dataSource within a JTextArea.
 */
@SuppressWarnings("serial")
public class dsDisplay extends JPanel {


	private JTextArea table;

	/**
	 * @param name the name of the algorithm whose output data is shown
	 */
	public dsDisplay(String name) {

		// name must be a key of mainWindow.upAlgs. The data of its default output port is shown
		// read-only as text.
		DataModule ds = (mainWindow.upAlgs.get(name));

		setLayout(new BorderLayout(0, 0));
		
		table = new JTextArea(ds.getDefOutPort().getData().toString());
		table.setEditable(false);
		add(table, BorderLayout.CENTER);
	}

}
