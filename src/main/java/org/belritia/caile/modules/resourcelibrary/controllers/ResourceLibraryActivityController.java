/*
 * Owns the navigation and search state of one resource-library activity and reacts to command
 * events on the bus. Each handler ignores events for other activities, changes the history list,
 * the position or the current search, and publishes an update event that carries the new state for
 * views to render. Startup opens the first page of the first section and builds the search index.
 * Navigation to pages, hyperlinks and search hits all goes through one history-update routine that
 * works like a back/forward stack.
 */
package org.belritia.caile.modules.resourcelibrary.controllers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.LinkedList;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.resourcelibrary.LuceneResourceLibrarySearcher;
import org.belritia.caile.modules.resourcelibrary.ResourceLibrarySearcher;
import org.belritia.caile.modules.resourcelibrary.models.NavItem;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.models.Section;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class ResourceLibraryActivityController extends
		AbstractActivityController {

	private final ResourceLibrary library;
	private ResourceLibrarySearcher searcher;

	/**
	 * The history holds visited items in order, and historyPos indexes the item currently shown.
	 * It is -1 until startup fills the history.
	 */
	private LinkedList<NavItem> history;
	private int historyPos;

	private String searchQuery;
	/**
	 * The last query and its hits, or null and an empty list after clearing.
	 */
	private ImmutableList<SearchHit> searchHits;

	@Inject
	public ResourceLibraryActivityController(EventBusService bus,
			Activity activity, @UserAgent Agent userAgent, ResourceLibrary library) {
		super(bus, activity, userAgent);

		this.library = library;

		history = Lists.newLinkedList();
		historyPos = -1;

		searchQuery = null;
		searchHits = ImmutableList.of();
	}

	@Override
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
		// load initial history

		bus.publish(new ResourceLibraryUpdateProtocol.NavigationHistoryLoadedEvent(activity, history,
				historyPos));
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
	protected void activityControllerStartUp() throws Exception {
		// go to first page

		Section firstSection = library.getSections().get(0);
		// Requires at least one section, and that section must have at least one page; otherwise
		// startup throws.
		Page firstPage = firstSection.getPages().get(0);

		history.clear();
		history.add(NavItem.page(firstPage));
		historyPos = 0;
		
		// Search commands rely on this having run, since the searcher is created only here.
		searcher = new LuceneResourceLibrarySearcher(library);
	}

	@Override
	protected void activityControllerShutDown() throws Exception {
	}

	@Subscribe
	public void handleNavigateToPage(ResourceLibraryCommandProtocol.NavigateToPageEvent event) {
		if (event.getActivity() != activity) {
			return;
		}

		// should internal links be referenced via ID?
		Page nextPage = library.getPage(event.getPage().getId());

		// Unknown pages are dropped silently, with no history change and no update event.
		if (nextPage != null) {
			updateHistory(event.getPage());

			publishHistoryUpdateEvent(event);
		}
	}

	@Subscribe
	public void handleFollowHyperlink(ResourceLibraryCommandProtocol.FollowHyperlinkEvent event) {
		if (event.getActivity() != activity) {
			return;
		}

		Page nextPage = library.getPage(event.getHyperlink().getTargetPageId());

		if (nextPage != null) {
			updateHistory(nextPage);

			publishHistoryUpdateEvent(event);
		}
	}

	@Subscribe
	public void handleNavigateHistoryBack(ResourceLibraryCommandProtocol.NavigateHistoryBackEvent event) {
		if (event.getActivity() != activity) {
			return;
		}

		// Back does nothing at the first entry, and forward (below) does nothing at the last.
		// These bounds match the button states that the view controller derives from the same
		// position.
		if (historyPos > 0) {
			historyPos--;

			publishHistoryUpdateEvent(event);
		}
	}

	@Subscribe
	public void handleNavigateHistoryForward(ResourceLibraryCommandProtocol.NavigateHistoryForwardEvent event) {
		if (event.getActivity() != activity) {
			return;
		}

		if (historyPos < history.size() - 1) {
			historyPos++;

			publishHistoryUpdateEvent(event);
		}
	}

	/**
	 * Updates history assuming nextPage is open.
	 * 
	 * @param nextPage
	 *            page to open next
	 */
	private void updateHistory(Page nextPage) {
		updateHistory(NavItem.page(nextPage));
	}

	private void updateHistory(SearchHit nextSearchHit) {
		updateHistory(NavItem.searchHit(nextSearchHit));
	}

	private void updateHistory(NavItem nextItem) {
		// Discards every entry after the current one before appending. Example: history [A,B,C] at
		// position 0, navigate to D: entries 1 to 2 are cleared, leaving [A]; D is appended,
		// giving [A,D]; the position becomes 1. From position -1 the whole list is cleared.
		history.subList(historyPos + 1, history.size()).clear();
		history.add(nextItem);
		historyPos++;
	}

	private void publishHistoryUpdateEvent(ResourceLibraryCommandProtocol.BaseCommandEvent triggerEvent) {
		bus.publish(new ResourceLibraryUpdateProtocol.NavigationHistoryUpdatedEvent(activity, triggerEvent,
				history, historyPos));
	}
	
	@Subscribe
	public void handleSearch(ResourceLibraryCommandProtocol.SearchEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		
		// Replaces any previous query and hits. The view controller sends only non-empty trimmed
		// queries.
		searchQuery = event.query;
		searchHits = searcher.search(searchQuery);
		
		bus.publish(new ResourceLibraryUpdateProtocol.SearchResultsUpdatedEvent(activity, event, searchQuery, searchHits));
	}
	
	@Subscribe
	public void handleClearSearchResults(ResourceLibraryCommandProtocol.ClearSearchResultsEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		
		searchQuery = null;
		searchHits = ImmutableList.of();
		
		bus.publish(new ResourceLibraryUpdateProtocol.SearchResultsClearedEvent(activity, event));
	}
	
	@Subscribe
	public void handleNavigateToSearchHit(ResourceLibraryCommandProtocol.NavigateToSearchHitEvent event) {
		if (event.getActivity() != activity) {
			return;
		}
		
		// Checks that the hit's page still exists, then stores the hit itself rather than only its
		// page, so the view can display the hit.
		Page nextPage = library.getPage(event.searchHit.page.id);

		if (nextPage != null) {
			updateHistory(event.searchHit);

			publishHistoryUpdateEvent(event);
		}
	}
	
}
