package org.belritia.caile.agents.behaviors;

import static org.junit.Assert.assertEquals;

import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.junit.Test;

public class SetPersistenceValueTest {

	@Test
	public void anEmptyValueClearsAKey() throws Exception {
		InMemoryPersistenceService store = new InMemoryPersistenceService();
		store.setValue("support-in-progress", "reading");

		// The agents clear a key by writing the empty string.
		assertEquals(Status.SUCCESS, new SetPersistenceValue(store, "support-in-progress", "").tick());

		assertEquals("", store.getValue("support-in-progress"));
	}

}
