/*
 * Runs ScienceResourcesMetaData's main in a new WorkDir, reads the meta_data.xml it writes back
 * with readXml, and compares the result with a default-constructed instance. Map sizes, key sets
 * and the dictionary page links are compared directly. Then lookups by page and by entity name are
 * checked on the copy that was read back.
 */
package org.belritia.caile.analysis.simself01.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Sets;

import java.io.FileReader;
import java.io.Reader;
import java.util.Set;

import org.belritia.caile.analysis.WorkDir;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.junit.Test;

public class ScienceResourcesMetaDataTest {

	@Test
	public void mainWritesTheBuiltInMetadataThatReadXmlReadsBack() throws Exception {
		WorkDir dir = new WorkDir();
		dir.run(ScienceResourcesMetaData.class);

		ScienceResourcesMetaData builtIn = new ScienceResourcesMetaData();
		Reader in = new FileReader(dir.file("meta_data.xml"));
		ScienceResourcesMetaData read = ScienceResourcesMetaData.readXml(in);
		in.close();

		// Only sizes are compared for these two maps, not their contents.
		assertEquals(builtIn.entitiesByLocation.size(), read.entitiesByLocation.size());
		assertEquals(builtIn.causalLinksByLocation.size(), read.causalLinksByLocation.size());
		assertEquals(builtIn.locationsByEntityName.keySet(), read.locationsByEntityName.keySet());
		assertEquals(builtIn.dictionaryPageLinks, read.dictionaryPageLinks);
		Entity hypothalamus = Entity.builder("hypothalamus response", 0, 0).build();
		assertEquals(builtIn.locationsByEntityName.get("hypothalamus response").size(),
				read.locationsByEntityName.get("hypothalamus response").size());
		assertEquals(names(builtIn.entitiesOnTextPage("cold_temperatures")), names(read.entitiesOnTextPage("cold_temperatures")));
		// entityIsOnPage is asked with an Entity built from the name and coordinates 0, 0.
		assertTrue(read.entityIsOnPage(hypothalamus, "introduction"));
		// References are directional: heat_generation refers to friction, not the reverse.
		assertTrue(read.pageIsReferencedByPage("friction", "heat_generation"));
		assertFalse(read.pageIsReferencedByPage("heat_generation", "friction"));
	}

	/**
	 * Entity sets are compared by name, so other Entity fields take no part in the comparison.
	 */
	private static Set<String> names(Set<Entity> entities) {
		Set<String> names = Sets.newHashSet();
		for (Entity e : entities) names.add(e.getName());
		return names;
	}
}
