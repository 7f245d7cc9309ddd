/*
 * Connects the resource-library view to the bus. User actions arriving through the view's delegate
 * methods become command events, and update events are rendered back into the view. It keeps no
 * history of its own; it only remembers the current nav item and page from the last history event,
 * which it uses to resolve hyperlinks, to skip re-opening the page already shown and to launch
 * external resources. The index list is built once at startup, and the last search hits are kept
 * so that a selected row can be turned back into a hit.
 */
package org.belritia.caile.modules.resourcelibrary.controllers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.awt.Desktop;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.resourcelibrary.models.NavItem;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.models.Section;
import org.belritia.caile.modules.resourcelibrary.models.externalresourcepage.ExternalResourcePage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Hyperlink;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Span;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.modules.resourcelibrary.views.ResourceLibraryActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class ResourceLibraryActivityViewController extends AbstractController
		implements ResourceLibraryActivityView.Delegate {

	private final Activity activity;
	private final Agent userAgent;
	private final ResourceLibrary library;
	private final ResourceLibraryActivityView view;

	/**
	 * Flat index rows, with each section followed by its pages; null before startup.
	 */
	private List<Object> indexEntries;
	/**
	 * Rows of the last search results in display order; null before any search and after clearing.
	 */
	private List<SearchHit> searchResultsEntries;
	private Page currentPage;
	private NavItem currentNavItem;

	@Inject
	public ResourceLibraryActivityViewController(EventBusService bus,
			Activity activity, ResourceLibraryActivityView view,
			ResourceLibrary library, @UserAgent Agent userAgent) {
		super(bus);

		this.userAgent = userAgent;
		this.activity = activity;
		this.library = library;
		this.view = view;

		indexEntries = null;
		currentPage = null;
		currentNavItem = null;
	}

	@Override
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
	}

	@Override
	protected boolean canExit() {
		return true;
	}

	@Override
	protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
		notifyReadyToExit();
	}

	@Override
	protected void controllerStartUp() throws Exception {
		indexEntries = makeIndexList(library);

		// Components are initialized before the index is filled. Both history buttons start
		// disabled until the first history event arrives.
		view.initComponents();
		view.setDisplayedIndex(indexEntries);
		view.enableBack(false);
		view.enableForward(false);
	}

	@Override
	protected void controllerShutDown() throws Exception {
	}

	/**
	 * Attempts to open page corresponding to the selected index item.
	 */
	@Override
	public void indexEntrySelected(int index) {
		// Rows list each section followed by its pages. Example: sections S1 with P1 and P2, and
		// S2 with P3, give [S1,P1,P2,S2,P3]; index 3 is S2 and opens P3, its first page.
		// Out-of-range indexes are ignored.
		if (index >= 0 && index < indexEntries.size()) {
			Object entry = indexEntries.get(index);

			Page page = null;
			if (entry instanceof Section) {
				page = ((Section) entry).getPages().get(0);
			} else if (entry instanceof Page) {
				page = (Page) entry;
			}

			// Selecting the page already shown publishes nothing, so the history gains no
			// duplicate entry.
			if (page != null && !page.equals(currentPage)) {
				bus.publish(new ResourceLibraryCommandProtocol.NavigateToPageEvent(activity, userAgent, page));
			}
		}
	}

	/**
	 * Attempts to open page referenced by hyperlink
	 */
	@Override
	public void hyperlinkFollowed(String hyperlinkId) {
		// Only text pages have spans. The id must name a Hyperlink span; other spans and unknown
		// ids do nothing.
		if (currentPage != null && currentPage instanceof TextPage) {
			Span span = ((TextPage) currentPage).getSpan(hyperlinkId);
			if (span instanceof Hyperlink) {
				bus.publish(new ResourceLibraryCommandProtocol.FollowHyperlinkEvent(activity, userAgent,
						(TextPage) currentPage, (Hyperlink) span));
			}
		}
	}

	@Override
	public void back() {
		// Back and forward only send a request; the activity controller's bounds decide whether
		// the position moves.
		bus.publish(new ResourceLibraryCommandProtocol.NavigateHistoryBackEvent(activity, userAgent));
	}

	@Override
	public void forward() {
		bus.publish(new ResourceLibraryCommandProtocol.NavigateHistoryForwardEvent(activity, userAgent));
	}

	@Subscribe
	public void handleHistoryUpdate(ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}

		doHistoryUpdate(event.getHistory(), event.getPosition());
	}

	@Subscribe
	public void handleHistoryLoaded(ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}

		// A loaded history and an updated one are rendered the same way.
		doHistoryUpdate(event.getHistory(), event.getPosition());
	}

	@VisibleForTesting
	public static List<Object> makeIndexList(ResourceLibrary library) {
		List<Object> entries = Lists.newArrayList();
		for (Section section : library.getSections()) {
			entries.add(section);
			for (Page page : section.getPages()) {
				entries.add(page);
			}
		}
		return entries;
	}

	@Subscribe
	public void handleSearchResultsUpdated(ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}

		// Kept so that a row index from the view maps to the same hit list that was displayed.
		searchResultsEntries = event.hits;
		
		view.setDisplayedSearchResults(event.query, searchResultsEntries);
		view.showSearchResults();
	}
	
	@Subscribe
	public void handleSearchResultsCleared(ResourceLibraryUpdateProtocol.SearchResultsClearedEvent event) {
		if (event.getActivity() != activity) {
			return;
		}


		searchResultsEntries = null;
		
		view.clearDisplayedSearchResults();
		view.showIndex();
		// Going back to the index view also re-displays the current page.
		view.setDisplayedPage(currentPage);
	}
	
	@Override
	public void searchResultsEntrySelected(int index) {
		// The index must refer to the currently displayed result list.
		bus.publish(new ResourceLibraryCommandProtocol.NavigateToSearchHitEvent(activity, userAgent, searchResultsEntries.get(index)));
	}
	
	@Override
	public void search(String query) {
		// Null becomes empty and surrounding whitespace is trimmed; blank queries publish nothing.
		query = Strings.nullToEmpty(query).trim();
		
		if (!query.isEmpty()) {
			bus.publish(new ResourceLibraryCommandProtocol.SearchEvent(activity, userAgent, query));
		}
	}
	
	@Override
	public void clearSearchResults() {
		bus.publish(new ResourceLibraryCommandProtocol.ClearSearchResultsEvent(activity, userAgent));
	}

	@Override
	public void externalResourceLaunched() {
		if (currentPage != null && currentPage instanceof ExternalResourcePage) {
			ExternalResourcePage page = (ExternalResourcePage)currentPage;
			// The launch event is published whether or not the desktop can open the URI. Without
			// desktop support nothing else happens, and a failed browse shows an error dialog over
			// the view.
			bus.publish(new ResourceLibraryCommandProtocol.LaunchExternalResourceEvent(activity, userAgent, page));
			if (Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().browse(page.getResourceUri());
				} catch (IOException e) {
			    	JOptionPane.showMessageDialog(view.getComponent(), "Unable to launch resource.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	private void doHistoryUpdate(ImmutableList<NavItem> history, int historyPos) {
		// Back is enabled except at the first entry and forward except at the last, matching the
		// controller's bounds. Example: with size 3 and position 2, back is on and forward is off.
		view.enableBack(historyPos > 0);
		view.enableForward(historyPos < history.size() - 1);

		// For a search hit the current page becomes the hit's page, so hyperlink following and the
		// same-page check in indexEntrySelected keep working while a hit is shown.
		currentNavItem = history.get(historyPos);
		if (currentNavItem.isPage()) {
			currentPage = currentNavItem.page;
			view.setDisplayedPage(currentNavItem.page);
		} else if (currentNavItem.isSearchHit()) {
			currentPage = currentNavItem.searchHit.page;
			view.setDisplayedSearchHit(currentNavItem.searchHit);
		}
	}

}
