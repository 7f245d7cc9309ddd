/*
 * Builds the logger module with an in-memory store and a real event bus and starts every
 * controller the module contributes. It then publishes four events, two on each side of an
 * AppWillExitEvent. The log under eventLog.default must begin with the start event and the
 * notebook event as XML and must hold nothing published after the exit event.
 */
package org.belritia.caile.modules.eventlogger;

import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.modules.notebook.protocols.NotebookCommandProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.DefaultEventBusService;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.belritia.caile.services.PersistenceService;
import org.junit.Test;

/**
 * The event logger as the apps install it: one EventLoggerModule under the default name.
 */
public class EventLoggerTest {

	@Test
	public void busEventsAreLoggedAsXmlUntilTheAppWillExit() throws Exception {
		final InMemoryPersistenceService store = new InMemoryPersistenceService();
		final DefaultEventBusService bus = new DefaultEventBusService(new DefaultSessionService());
		// The logger's controllers are read from the injector as a Set of Controller; the test
		// binds only the bus and the store by hand.
		Set<Controller> controllers = Guice.createInjector(new EventLoggerModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bind(EventBusService.class).toInstance(bus);
				bind(PersistenceService.class).toInstance(store);
			}
		}).getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
		// Both services are retained before any controller starts.
		store.retain();
		bus.retain();
		for (Controller controller : controllers) {
			controller.startAsync().awaitRunning();
		}

		Activity notes = new Activity("notebook", "Notes");
		bus.publish(new AppLifeCycleProtocol.AppStartedEvent("s", LocalDateTime.now(), LocalDateTime.now()));
		bus.publish(new NotebookCommandProtocol.ClearNotesFilterEvent(notes, Agent.forRole("user")));
		// Events published after this one must not reach the log.
		bus.publish(new AppLifeCycleProtocol.AppWillExitEvent("s"));
		bus.publish(new NotebookCommandProtocol.FilterNotesEvent(notes, Agent.forRole("user"), "cells"));

		// The logger takes its events one at a time, in order of publishing.
		waitFor(() -> store.getValues("eventLog.default").size() >= 2);
		// waitFor only proves that two entries arrived. The pause gives the logger time to write
		// the later filter event, were it going to, before its absence is checked.
		Thread.sleep(300);
		List<String> log = store.getValues("eventLog.default");
		assertTrue(log.get(0).contains("AppStartedEvent"));
		// The notebook event's XML carries its activity id in an activity element.
		assertTrue(log.get(1).contains("ClearNotesFilterEvent") && log.get(1).contains("<activity>notebook</activity>"));
		// The leading $ keeps this from matching $ClearNotesFilterEvent, whose name also contains
		// FilterNotesEvent.
		assertFalse(log.stream().anyMatch(xml -> xml.contains("$FilterNotesEvent")));

		// Each controller is stopped and awaited before the bus is released.
		for (Controller controller : controllers) {
			controller.stopAsync().awaitTerminated();
		}
		bus.release();
	}
}
