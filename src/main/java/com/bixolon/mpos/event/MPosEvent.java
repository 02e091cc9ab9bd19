package com.bixolon.mpos.event;

import java.util.EventObject;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the events that the controllers hand to their listeners: the source controller, a
 * sequence number in the order the events were made, and the time it was made.
 */
public abstract class MPosEvent extends EventObject {
	private static final AtomicLong sequence = new AtomicLong();

	private final long sequenceNumber;
	private final long when;

	public MPosEvent(Object source) {
		super(source);
		sequenceNumber = sequence.incrementAndGet();
		when = System.currentTimeMillis();
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public long getWhen() {
		return when;
	}
}
