/*
 * Contract for full-text search over a resource library, returning an immutable list of hits for a
 * query string.
 */
package org.belritia.caile.modules.resourcelibrary;

import com.google.common.collect.ImmutableList;

import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;

public interface ResourceLibrarySearcher {

	ResourceLibrary getLibrary();

	ImmutableList<SearchHit> search(String query);

}
