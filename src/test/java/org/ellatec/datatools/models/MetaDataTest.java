/*
 * Serializes metadata holding backslashes, a tab and a newline, then parses it back with the
 * class's own delimiters. Both values must come back unchanged.
 */
package org.ellatec.datatools.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MetaDataTest {

	@Test
	public void csvRoundTripKeepsBackslashes() throws Exception {
		MetaData md = new MetaData();
		md.put("path", "C:\\new\\table");
		md.put("note", "a\tb\nc");
		MetaData back = MetaData.create(md.toSerializedStr(null, true, true), MetaData.OPENING_STRING,
				MetaData.CLOSING_STRING, MetaData.EQUALS_STRING, MetaData.DELIMITER, true);
		assertEquals("C:\\new\\table", back.getStr("path"));
		assertEquals("a\tb\nc", back.getStr("note"));
	}
}
