/*
 * Holds an ordered, immutable list of sections whose ids must be unique. A null list is rejected,
 * but an empty list is accepted.
 */
package org.belritia.caile.modules.survey.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

@Immutable
public class Survey {

	public final ImmutableList<Section> sections;
	
	public Survey(List<Section> sections) {
		Preconditions.checkNotNull(sections);
		// Runs before the copy, so a duplicate id throws before any state is set.
		checkUniqueSectionIds(sections);
		this.sections = ImmutableList.copyOf(sections);
	}

    /**
     * Searches linearly and returns the first section with the id, or null when none matches.
     */
    public Section findSectionById(String sectionId) {
        for (Section s : sections) {
            if (s.getId().equals(sectionId)) {
                return s;
            }
        }
        return null;
    }

	private void checkUniqueSectionIds(List<Section> sections) {
		Set<String> sectionIds = Sets.newHashSet();
		for (Section section : sections) {
			String sectionId = section.id;
			Preconditions.checkArgument(sectionIds.add(sectionId), "Survey contains dupilicate sections ids '%s'", sectionId);
		}
	}
}
