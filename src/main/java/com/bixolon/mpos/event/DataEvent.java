/*
 * Carries one data object from a controller to its DataListener, kept as given.
 */
package com.bixolon.mpos.event;

public class DataEvent extends MPosEvent {
	private final Object object;

	public DataEvent(Object source, Object object) {
		super(source);
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
