/*
 * Bridges the notebook view and the event bus: user actions from the view become command events,
 * and update events from the activity controller refresh the view. It uses its own view-scoped
 * edit and search capabilities, which the user agent holds while a request is in progress. It also
 * listens on them to lock the view's buttons while another agent holds one. The latest note list
 * and the current tag filter are kept locally, and setNotesOnView redraws from them after each
 * relevant event.
 */
package org.belritia.caile.modules.notebook.controllers;

import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.List;
import java.util.UUID;

import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.caile.modules.notebook.protocols.NotebookCommandProtocol;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.modules.notebook.views.NotebookActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;

/**
 * Controller for managing the view of the Notebook activity.
 */
public class NotebookActivityViewController extends AbstractController implements NotebookActivityView.Delegate {
	public static final String EDIT_NOTES_CAP = "view:notes-edit";
	public static final String SEARCH_NOTES_CAP = "view:notes-search";

	private final Activity activity;
	private final Agent userAgent;
	private final NotebookActivityView view;
	private final CapabilityService capabilities;
	/**
	 * filterOn decides whether setNotesOnView narrows the list; filter is read only while filterOn
	 * is true.
	 */
	private boolean filterOn;
	private String filter;
	private List<Note> notes;

	private final Capability editNotesCapability;
	private final Capability searchNotesCapability;

	/**
	 * Constructs a NotebookActivityViewController.
	 * @param bus the EventBusService
	 * @param capabilities the CapabilityService
	 * @param activity the Activity
	 * @param view the NotebookActivityView
	 * @param userAgent the user Agent
	 */
	@Inject
	public NotebookActivityViewController(EventBusService bus, CapabilityService capabilities,
			Activity activity, NotebookActivityView view, @UserAgent Agent userAgent)
	{
		super(bus);
		this.capabilities = capabilities;
		this.activity = activity;
		this.view = view;
		this.userAgent = userAgent;
		filterOn = false;
		filter = new String();
		notes = Lists.newArrayList();

		editNotesCapability = Capability.getInstance(activity.getName(),
				EDIT_NOTES_CAP);
		searchNotesCapability = Capability.getInstance(activity.getName(),
				SEARCH_NOTES_CAP);
	}

	@Override
	public void deleteNoteRequested(UUID noteId) {
		// The capability is held across the confirmation dialog and released whether or not the
		// user confirms. If another agent holds it, nothing happens.
		if (capabilities.acquire(editNotesCapability, userAgent)) {
			if (deleteApproved()) {
				bus.publish(new NotebookCommandProtocol.DeleteNoteEvent(activity, userAgent, noteId));
			}
			capabilities.release(editNotesCapability, userAgent);
		}
	}

	/**
	 * Checks that the delete was actually approved, and not a mistake.
	 */
	private boolean deleteApproved() {
		return view.requestDeleteConfirmation();
	}

	@Override
	public void editNoteRequested(Note noteToBeEdited) {
		// The capability acquired here stays held while the dialog is open and is released by
		// editNoteDialogSubmitted or noteEditDialogCancelled.
		if (capabilities.acquire(editNotesCapability, userAgent)) {
			view.showEditNoteDialog(noteToBeEdited);
		}
	}

	@Override
	public void addNoteRequested() {
		// The capability stays held while the dialog is open and is released by
		// addNoteDialogSubmitted or noteEditDialogCancelled.
		if (capabilities.acquire(editNotesCapability, userAgent)) {
			view.showNewNoteDialog();
		}
	}

	@Override
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {}

	@Override
	protected boolean canExit() {
		return true;
	}

	@Override
	protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
		notifyReadyToExit();
	}

	@Override
	protected void controllerStartUp() throws Exception {
		capabilities.retain();

		capabilities.register(editNotesCapability);
		// Buttons lock only when an agent other than the user agent acquires the capability, so
		// holding it during the user's own dialog does not lock the user's buttons. Any release
		// unlocks them.
		capabilities.addListener(editNotesCapability, new CapabilityService.CapabilityListener() {
			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					view.lockEditButtons();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				view.unlockEditButtons();
			}
		});

		capabilities.register(searchNotesCapability);
		capabilities.addListener(searchNotesCapability, new CapabilityService.CapabilityListener() {
			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					view.lockFilterButtons();
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				view.unlockFilterButtons();
			}
		});
	}

	@Override
	protected void controllerShutDown() throws Exception {
		// This no-argument release matches the retain in controllerStartUp, as distinct from the
		// two-argument release of a single capability.
		capabilities.release();
	}

	@Override
	public void addNoteDialogSubmitted(String content, List<String> tags) {
		view.hideNoteDialog();
		// The dialog is hidden and the command published before the release that ends the hold
		// begun in addNoteRequested.
		bus.publish(new NotebookCommandProtocol.AddNoteEvent(activity, userAgent, content, tags));
		capabilities.release(editNotesCapability, userAgent);
	}

	@Override
	public void editNoteDialogSubmitted(Note noteToBeEdited, String content, List<String> tags) {
		view.hideNoteDialog();
		bus.publish(new NotebookCommandProtocol.UpdateNoteEvent(activity, userAgent,
				noteToBeEdited.getId(), content, tags));
		capabilities.release(editNotesCapability, userAgent);
	}

	@Override
	public void noteEditDialogCancelled() {
		view.hideNoteDialog();
		capabilities.release(editNotesCapability, userAgent);
	}

	@Override
	public void filterSelected(String tagToFilterFor) {
		if (capabilities.acquire(searchNotesCapability, userAgent)) {
			// The search capability is held only around the publish. The filter reaches the view
			// when a NotesFilteredEvent comes back.
			bus.publish(new NotebookCommandProtocol.FilterNotesEvent(activity, userAgent, tagToFilterFor));
			capabilities.release(searchNotesCapability, userAgent);
		}
	}

	@Override
	public void clearFilterRequested() {
		if (capabilities.acquire(searchNotesCapability, userAgent)) {
			bus.publish(new NotebookCommandProtocol.ClearNotesFilterEvent(activity, userAgent));
			capabilities.release(searchNotesCapability, userAgent);
		}
	}

	/**
	 * Matching ignores case and adds a note once even if several tags match. With filter "work"
	 * and tags ["Work", "WORK"], the note appears once, under the title Notes with tag: "work",
	 * with the flag true.
	 */
	private void setNotesOnView() {
		if (filterOn) {
			List<Note> filteredNotes = Lists.newArrayList();
			for (Note n: notes) {
				for (String tag: n.getTags()) {
					if (tag.equalsIgnoreCase(filter)) {
						filteredNotes.add(n);
						break;
					}
				}
			}

			view.setNotes(filteredNotes, "Notes with tag: \"" + filter + "\"", true);
		} else {
			view.setNotes(notes, "", false);
		}
	}

	@Subscribe
	public void handleNoteAdded(NotebookUpdateProtocol.NoteAddedEvent event) {
		if (!event.activity.equals(activity)) {
			return;
		}

		// Each update handler takes the list carried by the event as the full current list, then
		// redraws it with the current filter.
		notes = event.resultingNotes;

		setNotesOnView();
	}

	@Subscribe
	public void handleNoteDeleted(NotebookUpdateProtocol.NoteRemovedEvent event) {
		if (!event.activity.equals(activity)) {
			return;
		}

		notes = event.resultingNotes;

		setNotesOnView();
	}

	@Subscribe
	public void handleNoteTagsUpdated(NotebookUpdateProtocol.NoteTagsUpdatedEvent event) {
		if (!event.activity.equals(activity)) {
			return;
		}

		notes = event.resultingNotes;

		setNotesOnView();
	}

	@Subscribe
	public void handleNoteTextUpdated(NotebookUpdateProtocol.NoteTextUpdatedEvent event) {
		if (!event.activity.equals(activity)) {
			return;
		}

		notes = event.resultingNotes;

		setNotesOnView();
	}

	@Subscribe
	public void handleNotesLoaded(NotebookUpdateProtocol.NotesLoadedEvent event) {
		if (!event.activity.equals(activity)) {
			return;
		}

		notes = event.resultingNotes;

		setNotesOnView();
	}

	@Subscribe
	public void handleNotesFiltered(NotebookUpdateProtocol.NotesFilteredEvent event) {
		if (!event.activity.equals(activity)) {
			return;
		}

		// Filter state changes only here and in handleNotesFilterCleared, both driven by events
		// from the activity controller rather than by the view directly.
		filterOn = true;
		filter = event.filter;

		setNotesOnView();
	}

	@Subscribe
	public void handleNotesFilterCleared(NotebookUpdateProtocol.NotesFilterClearedEvent event) {
		if (!event.activity.equals(activity)) {
			return;
		}

		filterOn = false;

		setNotesOnView();
	}

}
