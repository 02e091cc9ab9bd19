/*
 * Carries an error code from a controller to the registered ErrorListener objects.
 */
package com.bixolon.mpos.event;

public class ErrorEvent extends MPosEvent {
	private final int errorCode;

	public ErrorEvent(Object source, int errorCode) {
		super(source);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
