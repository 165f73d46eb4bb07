package com.telrefen.burung.parkit;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs (request codes).
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
