/*
 * Round-trips an Activity through its XML form in memory, then checks that the name and the
 * display name read back unchanged.
 */
package org.belritia.caile;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class ActivityXmlTest {

	@Test
	public void writtenActivityReadsBack() throws Exception {
		StringWriter out = new StringWriter();
		new Activity("notebook", "My Notes").writeXml(out);

		Activity read = Activity.readXml(new StringReader(out.toString()));

		assertEquals("notebook", read.getName());
		assertEquals("My Notes", read.getDisplayName());
	}

}
