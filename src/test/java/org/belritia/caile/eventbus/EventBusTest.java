/*
 * Stresses concurrent subscription to EventBus. In each of 200 trials, eight threads are held on a
 * barrier so that they subscribe at the same moment, each on its own new channel. One Ping is then
 * published, and every receiver must have counted exactly one. A subscription lost in the race
 * shows up as a count of zero in some trial.
 */
package org.belritia.caile.eventbus;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EventBusTest {

	public static class Ping extends Event {
	}

	public static class Receiver {
		final AtomicInteger received = new AtomicInteger();

		@Subscribe
		public void onPing(Ping ping) {
			received.incrementAndGet();
		}
	}

	/** As controllers do at start-up: each subscribes on its own thread, all at the same moment. */
	@Test
	public void receiversSubscribingTogetherAllGetThePublishedEvent() throws Exception {
		for (int trial = 0; trial < 200; trial++) {
			EventBus bus = new EventBus();
			// The barrier releases all eight threads together, so their subscribe calls overlap as
			// much as possible.
			CyclicBarrier start = new CyclicBarrier(8);
			List<Receiver> receivers = new ArrayList<>();
			List<Thread> threads = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				Receiver receiver = new Receiver();
				receivers.add(receiver);
				Thread thread = new Thread(() -> {
					try {
						start.await();
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					bus.subscribe(receiver, bus.newChannel());
				});
				threads.add(thread);
				thread.start();
			}
			for (Thread thread : threads) {
				// Joining makes sure every subscribe has returned before the publish.
				thread.join();
			}
			bus.publish(new Ping());
			for (Receiver receiver : receivers) {
				// The count is read right after publish returns, so the test expects delivery to
				// every channel to be finished by then.
				assertEquals("trial " + trial, 1, receiver.received.get());
			}
		}
	}

}
