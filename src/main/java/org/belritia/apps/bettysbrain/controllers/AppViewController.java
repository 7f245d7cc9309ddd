/*
 * Drives the main application window. It handles user actions from the view and matching command
 * events from the bus, and gates tab switches, note adding and context switches through
 * capabilities acquired for the acting agent. Startup registers four capabilities and adds
 * listeners that disable the matching controls while an agent other than the user holds them. It
 * also restores the last app context from the persistence store. Context switches are saved under
 * the same store key that startup reads, and the bus events published afterwards announce the
 * active activities to the rest of the app.
 */
package org.belritia.apps.bettysbrain.controllers;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;
import java.util.Set;

import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.apps.bettysbrain.protocols.AppCommandProtocol.QuitEvent;
import org.belritia.apps.bettysbrain.protocols.AppCommandProtocol.SwitchAppContextEvent;
import org.belritia.apps.bettysbrain.protocols.AppCommandProtocol.SwitchTabEvent;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol.AppContextLoadedEvent;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol.AppContextSwitchedEvent;
import org.belritia.apps.bettysbrain.protocols.AppUpdateProtocol.TabSwitchedEvent;
import org.belritia.apps.bettysbrain.view.AppMasterView;
import org.belritia.apps.bettysbrain.view.MasterView;
import org.belritia.caile.AbstractController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Capability;
import org.belritia.caile.UserAgent;
import org.belritia.caile.conversation.protocols.ConversationCommandProtocol.ConversationRequestEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.ConversationEndedEvent;
import org.belritia.caile.conversation.protocols.ConversationUpdateProtocol.ConversationStartedEvent;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.notebook.protocols.NotebookCommandProtocol.AddNoteEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppExitDeniedEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppStartedEvent;
import org.belritia.caile.protocols.AppLifeCycleProtocol.AppWillExitEvent;
import org.belritia.caile.services.CapabilityService;
import org.belritia.caile.services.CapabilityService.CapabilityListener;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;

public class AppViewController extends AbstractController implements MasterView.Delegate {
	/**
	 * Builds store keys by joining their parts with a colon, so the constructor's context key
	 * comes out as app:context-key.
	 */
	private static final Joiner STORE_KEY_JOINER = Joiner.on(":");
	
	private static final String PROVIDER_NAME = "app-view-controller";
	/**
	 * All four are registered in controllerStartUp. Tab, note and context are acquired around the
	 * matching actions, while the conversation-request capability is only listened to.
	 */
	public static final Capability TAB_CAP = Capability.getInstance(PROVIDER_NAME, "tab-capability");
	public static final Capability ADD_NOTE_CAP = Capability.getInstance(PROVIDER_NAME, "add-note-capability");
	public static final Capability CONTEXT_CAP = Capability.getInstance(PROVIDER_NAME, "context-capability");
	public static final Capability CONVO_REQ_CAP = Capability.getInstance(PROVIDER_NAME, "conversation-request-capability");
	
	private final AgentAvatarService agentAvatarService;
	private final PersistenceService store;
	private final CapabilityService capabilities;
	
	private final Activity notebookActivity;
	private final Activity conversationActivity;
	
	private final AppMasterView view;
	private final Agent userAgent;
	
	/**
	 * Contexts keyed by getName(); ImmutableMap.Builder.build throws IllegalArgumentException if
	 * two injected contexts share a name.
	 */
	private final ImmutableMap<String, AppContext> appContexts;
	/**
	 * Set in controllerStartUp and read by appStarted. handleContextSwitchRequest does not
	 * reassign it; it only stores the new name and updates the view.
	 */
	private AppContext currentAppContext;
	private String currentContextKey;
	
	@Inject
	public AppViewController(EventBusService bus, AppMasterView view, @UserAgent Agent userAgent,
			AgentAvatarService agentAvatarService, PersistenceService store, CapabilityService capabilities,
			@Named("notebook") Activity notebookActivity, @Named("conversation") Activity conversationActivity,
			Set<AppContext> appContexts) {
		super(bus);
		
		this.agentAvatarService = agentAvatarService;
		this.store = store;
		this.capabilities = capabilities;
		
		this.view = view;
		this.userAgent = userAgent;
		this.notebookActivity = notebookActivity;
		this.conversationActivity = conversationActivity;
		
		ImmutableMap.Builder<String, AppContext> builder = ImmutableMap.builder();
		for (AppContext context : appContexts) {
			builder.put(context.getName(), context);
		}
		this.appContexts = builder.build();
		
		// One fixed store key, app:context-key, is used by both storeAppContext and
		// loadAppContext, so a saved context is found again on the next start.
		currentContextKey = STORE_KEY_JOINER.join("app", "context-key");
	}
	
	@Override
	protected void appStarted(AppStartedEvent event) {
		// Uses the currentAppContext that controllerStartUp set and announces the first activity
		// in the list as the selected one; an empty activity list would make get(0) throw.
		bus.publish(new AppContextLoadedEvent(currentAppContext.getName(), currentAppContext.getActivities(),
				currentAppContext.getActivities().get(0)));
		view.show();
	}
	
	@Override
	protected boolean canExit() {
		// This controller never blocks an exit, and it reports ready as soon as the exit is
		// announced.
		return true;
	}
	
	@Override
	protected void willExit(AppWillExitEvent event) {
		notifyReadyToExit();
	}
	
	@Override
	protected void controllerStartUp() throws Exception {
		
		// Each service retained here is released in controllerShutDown.
		agentAvatarService.retain();
		store.retain();
		
		capabilities.retain();
		capabilities.register(TAB_CAP);
		// Each listener reacts only when an agent other than the user takes or frees the
		// capability: it disables the matching controls while that agent holds it and enables them
		// again afterwards. The user's own acquisitions leave the controls as they are.
		capabilities.addListener(TAB_CAP, new CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					view.setTabsEnabled(false);
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				if (!releaser.equals(userAgent)) {
					view.setTabsEnabled(true);
				}
			}		
		});
		
		capabilities.register(ADD_NOTE_CAP);
		capabilities.addListener(ADD_NOTE_CAP, new CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					view.setAddNoteButtonEnabled(false);
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				if (!releaser.equals(userAgent)) {
					view.setAddNoteButtonEnabled(true);
				}
			}	
		});
		
		// The context capability gets no listener, so no view control changes when another agent
		// holds it.
		capabilities.register(CONTEXT_CAP);
		
		capabilities.register(CONVO_REQ_CAP);
		capabilities.addListener(CONVO_REQ_CAP, new CapabilityListener() {

			@Override
			public void capabilityAcquired(Capability capability, Agent acquirer) {
				if (!acquirer.equals(userAgent)) {
					view.setRequestConversationButtonsEnabled(false);
				}
			}

			@Override
			public void capabilityReleased(Capability capability, Agent releaser) {
				if (!releaser.equals(userAgent)) {
					view.setRequestConversationButtonsEnabled(true);
				}
			}	
		});
		
		// view.init runs before setAppContext below, so a restored context is applied to a view
		// that is already initialised.
		view.init();
		
		String contextName = loadAppContext();
		// With a stored name, that context becomes current and is pushed into the view. With
		// nothing stored, the context named DEFAULT_NAME becomes current without a setAppContext
		// call.
		if (contextName != null) {
			currentAppContext = appContexts.get(contextName);
			view.setAppContext(currentAppContext);
		} else {
			currentAppContext = appContexts.get(AppContext.DEFAULT_NAME);
		}
		
	}
	
	@Override
	protected void controllerShutDown() throws Exception {
		
		// Teardown goes view first, then releases the store, the avatar service and the capability
		// service.
		view.hide();
		view.destroy();
		
		store.release();
		agentAvatarService.release();
		capabilities.release();
	}

	@Override
	public void tabSwitchRequested(Activity newActivity) {
		// Acts as the user agent. If acquire returns false the request is dropped with no event.
		// Otherwise the capability is released right after publishing, so it is held only for the
		// switch itself.
		if (capabilities.acquire(TAB_CAP, userAgent)) {
			view.showActivity(newActivity);
			bus.publish(new TabSwitchedEvent(userAgent, newActivity));
			capabilities.release(TAB_CAP, userAgent);
		}
	}
	
	@Override
	public void quitRequested() {
		bus.publish(new QuitEvent(userAgent));
	}

	@Override
	public void addNoteRequested() {
		// Unlike the tab case, the note capability stays held while the dialog is open; only
		// addNoteDialogSubmitted or addNoteDialogCancelled releases it.
		if (capabilities.acquire(ADD_NOTE_CAP, userAgent)) {
			view.showNewNoteDialog();
		}
	}
	
	@Override
	public void agentConversationRequested(Agent addressee) {
		// Published without acquiring CONVO_REQ_CAP; whether the conversation goes ahead is up to
		// the handlers of the event.
		bus.publish(new ConversationRequestEvent(conversationActivity, userAgent, addressee));
	}
	
	@Override
	public void addNoteDialogSubmitted(String noteText, List<String> tags) {
		// Hides the dialog, publishes the note for the notebook activity and releases the
		// capability last, after the event is out.
		view.hideNoteDialog();
		bus.publish(new AddNoteEvent(notebookActivity, userAgent, noteText, tags));
		capabilities.release(ADD_NOTE_CAP, userAgent);
	}

	@Override
	public void addNoteDialogCancelled() {
		view.hideNoteDialog();
		capabilities.release(ADD_NOTE_CAP, userAgent);
	}

	@Subscribe
	public void handleTabSwitchRequest(SwitchTabEvent event) {
		// Same flow as tabSwitchRequested, but the capability is acquired for the event's actor,
		// who may be an agent other than the user.
		if (capabilities.acquire(TAB_CAP, event.getActor())) {
			view.showActivity(event.getNewActivity());
			bus.publish(new TabSwitchedEvent(event.getActor(), event.getNewActivity()));
			capabilities.release(TAB_CAP, event.getActor());
		}
	}
	
	@Subscribe
	public void handleContextSwitchRequest(SwitchAppContextEvent event) {
		if (capabilities.acquire(CONTEXT_CAP, event.getActor())) {
			// The new name is persisted first, so loadAppContext restores it on the next start.
			// The map lookup is repeated for the view and for the event, and the first activity of
			// the new context is announced as the selected one.
			storeAppContext(event.getNewAppContextName());
			
			view.setAppContext(appContexts.get(event.getNewAppContextName()));
			bus.publish(new AppContextSwitchedEvent(event.getActor(), event.getNewAppContextName(),
					appContexts.get(event.getNewAppContextName()).getActivities(),
					appContexts.get(event.getNewAppContextName()).getActivities().get(0)));
			
			capabilities.release(CONTEXT_CAP, event.getActor());
		}
	}

	@Subscribe
	public void handleConversationStarted(ConversationStartedEvent event) {
		// Conversation start and end only show or hide the panel; neither handler touches a
		// capability.
		view.showConversationPanel();
	}
	
	@Subscribe
	public void handleConversationEnded(ConversationEndedEvent event) {
		view.hideConversationPanel();
	}
	
	@Subscribe
	public void handleAppExitDenied(AppExitDeniedEvent event) {
		// Shows the message carried by the exit denial.
		view.displayMessageDialog(event.getMessage());
	}
	
	private void storeAppContext(String contextName) {
		try {
			store.setValue(currentContextKey, contextName);
		} catch (PersistenceException e) {
			// The checked PersistenceException is rethrown as an unchecked exception, so a store
			// failure aborts the calling context switch instead of being ignored.
			throw Throwables.propagate(e);
		}
	}
	
	private String loadAppContext() {
		try {
			// controllerStartUp treats a null result as no saved context and falls back to the
			// default.
			return store.getValue(currentContextKey);
		} catch (PersistenceException e) {
			throw Throwables.propagate(e);
		}
	}
}
