/*
 * Panel that shows one module output port's data as read-only text at the bottom, below an
 * editable text area labelled "Analysis". The grid panel for visualizations is added only when
 * nbViz is non-zero.
 */
package org.ellatec.app.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.ellatec.common.ModulePort;

@SuppressWarnings("serial")
public class seqDisplay extends JPanel {


    public seqDisplay(ModulePort port) {
    	
    	//Build the dimension of the analysis panel
    	int nbViz = 0; //number of visualizations
    	setLayout(new BorderLayout(0, 0));
    	JTextArea anText = new JTextArea();
    	anText.setText("Analysis");
    	JScrollPane anScroll = new JScrollPane(anText);
    	this.add(anScroll, BorderLayout.EAST);
    	
    	if (nbViz != 0) {
	    	JPanel panel = new JPanel();
	    	this.add(panel, BorderLayout.CENTER);
	    	panel.setLayout(new GridLayout(nbViz, 1, 0, 0));
    	}
    	
    	// show the port data as read-only text
    	JTextArea table = new JTextArea(port.getData().toString());
    	table.setEditable(false);
    	JScrollPane sqScroll = new JScrollPane(table);
    	this.add(sqScroll, BorderLayout.SOUTH);
		
	}
	
}
