/*
 * Checks that each SchedulerHandler scheduler carries a mapped value through to the result, and
 * that concurrent_io runs it on a thread named RX-ConcurrentIO-0.
 */
package com.zalneno.web.common.util.rxjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rx.Observable;
import rx.Scheduler;

/**
 * Each scheduler runs work off the calling thread.
 */
public class SchedulerHandlerTest {

	/**
	 * subscribeOn moves the map onto the scheduler's thread, and toBlocking().single() waits for
	 * the one value: 2 * 21 gives the ":42" suffix after that thread's name.
	 */
	private static String run(Scheduler scheduler) {
		return Observable.just(2).subscribeOn(scheduler)
				.map(i -> Thread.currentThread().getName() + ":" + i * 21).toBlocking().single();
	}

	@Test
	public void schedulersRunWork() {
		assertTrue(run(SchedulerHandler.computation()).endsWith(":42"));
		assertTrue(run(SchedulerHandler.io()).endsWith(":42"));
		assertEquals("RX-ConcurrentIO-0:42", run(SchedulerHandler.concurrent_io()));
	}
}
