package org.belritia.caile.services;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Ticker;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.junit.Test;

public class DefaultSessionServiceTest {

	@Test
	public void currentTimesAdvanceWithTheSessionClock() {
		final AtomicLong nanos = new AtomicLong();
		Ticker ticker = new Ticker() {
			@Override
			public long read() {
				return nanos.get();
			}
		};
		DefaultSessionService session = new DefaultSessionService("s1",
				LocalDateTime.of(2014, 3, 1, 10, 0, 0), LocalDateTime.of(2014, 3, 1, 9, 0, 0), ticker);
		session.retain();
		nanos.set(1500000000L);

		assertEquals(LocalDateTime.of(2014, 3, 1, 10, 0, 1, 500000000), session.getCurrentEnvironmentTime());
		assertEquals(LocalDateTime.of(2014, 3, 1, 9, 0, 1, 500000000), session.getCurrentClientTime());
		assertEquals(new DateTime(2014, 3, 1, 10, 0, 1, 500), session.getCurrentTime());
		session.release();
	}

}
