/*
 * Bundles a lesson's expert causal map, expert structural map, resource library and resource
 * metadata into one argument, as DataManager passes it when parsing coherence actions.
 */
package org.belritia.caile.analysis.simself01.models;

import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.structural_map.models.StructuralMap;

public class LessonData {
	public CausalMap expertCausalMap;
	public StructuralMap expertStructureMap;
	public ResourceLibrary resources;
	public ScienceResourcesMetaData resourcesMetaData;
	
	public LessonData(CausalMap expertCausalMap, StructuralMap expertStructureMap,
			ResourceLibrary resources, ScienceResourcesMetaData resourcesMetaData) {
		// Arguments are stored as given, with no null checks.
		this.expertCausalMap = expertCausalMap;
		this.expertStructureMap = expertStructureMap;
		this.resources = resources;
		this.resourcesMetaData = resourcesMetaData;
	}
}
