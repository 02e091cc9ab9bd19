package com.bixolon.mpos.event;

/**
 * Implemented by each controller: hands an event to the listeners registered with that controller.
 */
public interface EventCallbacks {
	Object getEventSource();

	void fireDataEvent(DataEvent e);

	void fireDirectIOEvent(DirectIOEvent e);

	void fireErrorEvent(ErrorEvent e);

	void fireOutputCompleteEvent(OutputCompleteEvent e);

	void fireStatusUpdateEvent(StatusUpdateEvent e);
}
