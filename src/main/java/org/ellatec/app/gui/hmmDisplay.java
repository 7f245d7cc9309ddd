package org.ellatec.app.gui;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.ellatec.hmm.HmmResult;

/**
 * A panel class which displays an HMM result as a picture with basic and advanced text info.
 */
@SuppressWarnings("serial")
public class hmmDisplay extends JPanel {


	public hmmDisplay(HmmResult hmmR) {

		setLayout(new BorderLayout(0, 0));
		
		//constructing scaled image from the result's image file
		ImageIcon icon = new ImageIcon(hmmR.fname);
		Image img = icon.getImage();
		// Scales to 60% and floors each side. A 500x300 image becomes 300x180.
		Image scaledImg = img.getScaledInstance((int) Math.floor(0.6*icon.getIconWidth()), (int)Math.floor(0.6*icon.getIconHeight()),Image.SCALE_SMOOTH);
		icon = new ImageIcon(scaledImg);
		JLabel picture = new JLabel(icon, JLabel.CENTER);
		JScrollPane picScroll = new JScrollPane(picture);
		
		//constructing basic info
		JTextArea basicText = new JTextArea();
		basicText.setEditable(false);
		basicText.setText("Best HMM: "+hmmR.curr.toString()+"\n Best HMM's BIC: "+hmmR.bic);
		JScrollPane basicScroll = new JScrollPane(basicText);
		
		//constructing advanced info
		String other = "";
		// The observation section appears only when a sequence is present.
		if (hmmR.oSeq != null && !hmmR.oSeq.isEmpty()) {
			other += "Observation Sequence: "+hmmR.oSeq.toString()+"\n Observation Sequence probability: "+hmmR.oSeqProb+"\n Observation Sequence's Most Likely State Sequence: "+hmmR.oSeqSSeq.toString()+"\n";
		}
		other += "Average BIC values: \n";

		// Entries are read by keys 1 through size(), one per state count.
		for (int i=1; i<=hmmR.avgBIC.size(); i++) {
			other+=i+" state(s): "+hmmR.avgBIC.get(i)+"\n";
		}
		other += "\nBest n state HMM: \n";
		// Also read by keys 1 through size(), giving one best model per state count.
		for (int i=1; i<=hmmR.bestHmms.size(); i++) {
			other+=hmmR.bestHmms.get(i).toString()+"\n";
		}
		JTextArea advText = new JTextArea();
		advText.setEditable(false);
		advText.setText(other);
		JScrollPane advScroll = new JScrollPane(advText);

		//setting up split panes
		JSplitPane two = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		two.setLeftComponent(picScroll);
		two.setRightComponent(basicScroll);
		two.setResizeWeight(0.7); // most of the width goes to the graph picture

		JSplitPane one = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		one.setTopComponent(two);
		one.setBottomComponent(advScroll);
		one.setResizeWeight(0.7); // most of the height goes to the graph and basicInfo panes

		add(one, BorderLayout.CENTER);

	}

}
