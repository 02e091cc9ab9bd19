/*
 * Carries an event number from a controller to DirectIOListener; the number's meaning is not
 * defined here.
 */
package com.bixolon.mpos.event;

public class DirectIOEvent extends MPosEvent {
	private final int eventNumber;

	public DirectIOEvent(Object source, int eventNumber) {
		super(source);
		this.eventNumber = eventNumber;
	}

	public int getEventNumber() {
		return eventNumber;
	}
}
