/*
 * Keeps a notebook activity's notes in memory and in a persistence store, and applies add, delete,
 * update and filter commands that arrive on the event bus. Startup retains the three services,
 * registers two capabilities and loads the stored XML into a list and an id-keyed map, which are
 * then kept in step. Each edit handler acquires the edit capability for the requester, changes
 * both collections and rewrites the whole list to the store. It then publishes an update event
 * carrying the resulting list and releases the capability. Filter commands only pass the search
 * capability check and echo the filter back as an event.
 */
package org.belritia.caile.modules.notebook.controllers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.caile.modules.notebook.protocols.NotebookCommandProtocol;
import org.belritia.caile.modules.notebook.protocols.NotebookUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * This class is the controller for a Notebook activity.
 */
public class NotebookActivityController extends AbstractActivityController {
	/**
	 * Capability.getInstance in the constructor pairs these names with the activity's name, so
	 * each notebook activity gets its own edit and search capabilities.
	 */
	public static final String NOTES_EDIT_CAP = "activity:notes-edit";
	public static final String NOTES_SEARCH_CAP = "activity:notes-search";
	
	public static final Joiner NOTE_IDS_JOINER =
		Joiner.on(",").skipNulls();
	public static final Splitter NOTE_IDS_SPLITTER =
		Splitter.on(",").omitEmptyStrings().trimResults();
	
	private final PersistenceService store;
	private final SessionService session;
	private final CapabilityService capabilities;
	
	private final String notesStoreKey;
	
	/**
	 * notes holds display order and notesById indexes the same Note objects by id; every edit
	 * handler updates both so that lookups and the published list agree.
	 */
	private List<Note> notes;
	private LinkedHashMap<UUID, Note> notesById;
	
	private final Capability notesEditCapability;
	private final Capability notesSearchCapability;
	
	
	/**
	 * Makes a new NotebookActivityController.
	 * @param bus the EventBusService
	 * @param store the PersistenceService
	 * @param session the SessionService
	 * @param capabilities the CapabilityService
	 * @param activity the Activity
	 * @param userAgent the UserAgent
	 */
	@Inject
	public NotebookActivityController(EventBusService bus, PersistenceService store,
			SessionService session, CapabilityService capabilities,
			Activity activity, @UserAgent Agent userAgent) {
		super(bus, activity, userAgent);
		this.store = store;
		this.session = session;
		this.capabilities = capabilities;
		
		notes = Lists.newArrayList();
		notesById = Maps.newLinkedHashMap();
		
		notesStoreKey = makeStoreKey("notebook", "notes");
		notesEditCapability = Capability.getInstance(
				activity.getName(), NOTES_EDIT_CAP);
		notesSearchCapability = Capability.getInstance(
				activity.getName(), NOTES_SEARCH_CAP);
	}
	
	/**
	 * Exposes the key under which saveNotes writes and loadNotes reads the XML, so tests can
	 * inspect the stored value.
	 */
	@VisibleForTesting
	public String noteIdsStoreKey() {
		return notesStoreKey;
	}
	
	@Override
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
		// Publishes whatever loadNotes left in the list, or the empty list from the constructor
		// when nothing was stored.
		bus.publish(new NotebookUpdateProtocol.NotesLoadedEvent(activity, notes));
	}
	
	@Override
	protected boolean canExit() {
		return true;
	}
	
	@Override
	protected void willExit(AppLifeCycleProtocol.AppWillExitEvent e) {
		notifyReadyToExit();
	}
	
	/**
	 * Performs start-up behavior for this controller.
	 */
	@Override
	protected void activityControllerStartUp() throws Exception {
		// Services are retained here and released in activityControllerShutDown, and both
		// capabilities are registered here, before any handler acquires them.
		store.retain();
		session.retain();
		capabilities.retain();
		
		capabilities.register(notesEditCapability);
		capabilities.register(notesSearchCapability);
		
		// Loading runs last, after the store has been retained.
		loadNotes();
	}
	
	/**
	 * Save the notes to the persistence store
	 */
	private void saveNotes() {
		// The full list is serialized on every call, as a root element holding a notes collection
		// of note elements, and it replaces the previous value under notesStoreKey. Checked
		// persistence and XML exceptions are rethrown unchecked, which is why the edit handlers
		// catch RuntimeException to release the capability.
		StringWriter stringWriter = new StringWriter();
		XmlWriter xmlWriter;
		try {
			xmlWriter = new XmlWriter(stringWriter, "root");
			xmlWriter.writeCollection(notes, "notes", "note", Note.VALUE_WRITER);
			xmlWriter.close();
			store.setValue(notesStoreKey, stringWriter.toString());
		} catch (PersistenceException | XMLStreamException e) {
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Rebuilds both collections from the XML that saveNotes writes. notes is replaced by a new
	 * list while notesById is only added to; it is empty when this runs from
	 * activityControllerStartUp.
	 */
	private void loadNotes() {
		try{
			String notesAsString = store.getValue(notesStoreKey);
			// If there's no string in our store, then don't try and load
			if (notesAsString == null) {
				return;
			}
			XmlReader reader = new XmlReader(new StringReader(notesAsString), "root");
			notes = Lists.newArrayList(
				reader.readCollectionElement("notes", "note", Note.VALUE_READER));
			for (Note n: notes) {
				notesById.put(n.getId(), n);
			}
			reader.close();
		} catch (PersistenceException | XMLStreamException e) {
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Performs shutdown behavior for this controller.
	 */
	@Override
	protected void activityControllerShutDown() throws Exception {
		capabilities.release();
		store.release();
		session.release();
	}
	
	
	/**
	 * Processes requests from the user to add a new note.
	 * @param event the AddNoteEvent
	 */
	@Subscribe
	public void handleAddNote(NotebookCommandProtocol.AddNoteEvent event) {
		// The activity is compared by reference, so only events built with this exact Activity
		// instance are handled; the filter handlers below use equals instead.
		if(event.activity != activity) {
			return;
		}
		// If the capability cannot be acquired, the request is dropped with no event. The
		// NoteAddedEvent is published before the release, while the requester still holds the
		// capability.
		if (capabilities.acquire(notesEditCapability, event.getRequester())) {
			Note n = Note.builder()
					.setText(event.getText())
					.addTags(event.getTags())
					.build(session.getCurrentTime());
			notes.add(n);
			notesById.put(n.getId(), n);
			try {
				saveNotes();
			} catch (RuntimeException e) {
				capabilities.release(notesEditCapability, event.getRequester());
				throw e;
			}
			bus.publish(new NotebookUpdateProtocol.NoteAddedEvent(activity, event, n, notes));
			capabilities.release(notesEditCapability, event.getRequester());
		}
	}
	
	/**
	 * Processes requests from the user to delete a note.
	 * @param event the DeleteNoteEvent
	 */
	@Subscribe
	public void handleDeleteNote(NotebookCommandProtocol.DeleteNoteEvent event) {
		if(event.activity != activity) {
			return;
		}
		if (capabilities.acquire(notesEditCapability, event.getRequester())) {
			// Removing from the map both looks up and deletes the note. An unknown id yields null,
			// so only the capability is released, with no save and no event.
			Note n = notesById.remove(event.getNoteId());
			
			// If the note is in the map and list, remove it
			if (n != null) {
				notes.remove(n);
				try {
					saveNotes();
				} catch (RuntimeException e) {
					capabilities.release(notesEditCapability, event.getRequester());
					throw e;
				}
				bus.publish(new NotebookUpdateProtocol.NoteRemovedEvent(activity, event, n, notes));
			}
			
			capabilities.release(notesEditCapability, event.getRequester());
		}
	}
	
	/**
	 * Processes requests from the user to update a note.
	 * @param event the UpdateNoteEvent
	 */
	@Subscribe
	public void handleUpdateNote(NotebookCommandProtocol.UpdateNoteEvent event) {
		if(event.activity != activity) {
			return;
		}
		if (capabilities.acquire(notesEditCapability, event.getRequester())) {
			Note origNote = notesById.get(event.getNoteId());
			
			if (origNote != null) {
				// The new note starts from the original, with its text and tags replaced and the
				// session's current time passed to build.
				Note updatedNote = Note.builder(origNote)
						.setText(event.getNewText())
						.setTags(event.getNewTags())
						.build(session.getCurrentTime());
				notesById.put(event.getNoteId(), updatedNote);
				
				// The linear scan replaces the first entry with the same id, so the note keeps its
				// position. The put above on an existing LinkedHashMap key also keeps its
				// insertion order.
				for (int i = 0; i < notes.size(); i++) {
					if (Objects.equals(notes.get(i).getId(), event.getNoteId())) {
						notes.set(i, updatedNote);
						break;
					}
				}
				
				try {
					saveNotes();
				} catch (RuntimeException e) {
					capabilities.release(notesEditCapability, event.getRequester());
					throw e;
				}
				
				// Text and tag changes are reported as separate events, each only when that part
				// changed. An update that changes neither is still saved but publishes nothing.
				if (!updatedNote.getText().equals(origNote.getText())) {
					bus.publish(new NotebookUpdateProtocol.NoteTextUpdatedEvent(activity, event, updatedNote, origNote.getText(), notes));
				}
				if (!updatedNote.getTags().equals(origNote.getTags())) {
					bus.publish(new NotebookUpdateProtocol.NoteTagsUpdatedEvent(activity, event, updatedNote, origNote.getTags(), notes));
				}
			}
			
			capabilities.release(notesEditCapability, event.getRequester());
		}
	}
	
	/**
	 * Handles the <code>FilterNotesEvent</code>
	 * @param event the <code>FilterNotesEvent</code> to be handled
	 */
	@Subscribe
	public void filterNotesEvent(NotebookCommandProtocol.FilterNotesEvent event) {
		if (!event.getActivity().equals(activity)) {
			return;
		}
		// The search capability serves only as a gate here; the filter is not applied to the notes
		// but passed back in NotesFilteredEvent for views to apply.
		if (capabilities.acquire(notesSearchCapability,
				event.requester)) {
			bus.publish(new NotebookUpdateProtocol.NotesFilteredEvent(activity,
					event, event.filter));
			capabilities.release(notesSearchCapability, event.requester);
		}
	}
	
	/**
	 * Handles the <code>ClearNotesFilterEvent</code>
	 * @param event the <code>ClearNotesFilterEvent</code> to be handled
	 */
	@Subscribe
	public void clearFilterEvent(NotebookCommandProtocol.ClearNotesFilterEvent event) {
		if (!event.getActivity().equals(activity)) {
			return;
		}
		if (capabilities.acquire(notesSearchCapability,
				event.requester)) {
			bus.publish(new NotebookUpdateProtocol.NotesFilterClearedEvent(activity,
					event));
			capabilities.release(notesSearchCapability, event.requester);
		}
	}
}
