/*
 * Writes, for every unit, a text file of the notes each subject saved: the username followed by
 * each note's text, separated by blank lines. A subject's notes come from the stored XML under the
 * notes key, read as a collection of note elements under a root element. One file is opened per
 * unit and closed when that unit's subjects are done.
 */
package org.belritia.caile.analysis.bb50.launchers.analyses;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.analysis.bb50.models.DataManager;
import org.belritia.caile.analysis.models.Subject;
import org.belritia.caile.analysis.models.Unit;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.XmlReader;

public class PrintNotes {

	public static void main(String[] args) {
		try {
			//create data manager, load structures (subjects, units)
			DataManager data = new DataManager("data", "content", "tutorial-problems");

			//iterate over all units
			for (Unit u : data.units.units) {
				data.setUnitStore(u, Sets.newHashSet(
						"notebook:notebook:notes"
				));

				try (final OutputStreamWriter writer = new FileWriter(new File("notes-" + u.offeringName + ".txt"))) {

				for (final Subject s : data.getSubjectsWithStoreKey("notebook:notebook:notes")) {
					// Only the first stored value is read; any later values are ignored.
					String notesXml = data.getUnitStoreValue(s, "notebook:notebook:notes").get(0);
					// An empty XML string means the subject has no notes, so not even the username
					// is written for them.
					if (!notesXml.isEmpty()) {
						XmlReader reader = new XmlReader(new StringReader(notesXml), "root");
						List<Note> notes = Lists.newArrayList(reader.readCollectionElement("notes", "note", Note.VALUE_READER));
						writer.write(s.userName + "\n\n");
						for (final Note n : notes) {
							writer.write(n.getText() + "\n\n");
						}
						reader.close();
					}
				}

				}
			}
		} catch (IOException | XMLStreamException e) {
			// An IO or XML error stops all remaining units. The unit's open file is closed
			// first.
			e.printStackTrace();
		}
	}
}
