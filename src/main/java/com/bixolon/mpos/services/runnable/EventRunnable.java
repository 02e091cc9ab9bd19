/*
 * Drains a shared event queue on its own thread and hands each event to the callbacks of the
 * device controller that raised it. run takes one MPosEvent at a time and logs it. It then picks a
 * branch by the runtime class of the event's source, then by the event's own class, and calls the
 * matching fire method on that controller's getEventCallbacks. Receipt-printer status events also
 * update a busy flag kept in a static field, which isBusy exposes to other runnables such as
 * PrintLabelRunnable so they can hold back print jobs. The loop runs until the thread is
 * interrupted.
 */
package com.bixolon.mpos.services.runnable;

import android.util.Log;

import com.bixolon.mpos.MPosControllerBCD;
import com.bixolon.mpos.MPosControllerDallasKey;
import com.bixolon.mpos.MPosControllerDeviceConfig;
import com.bixolon.mpos.MPosControllerHID;
import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.MPosControllerMSR;
import com.bixolon.mpos.MPosControllerNFC;
import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.MPosControllerRFID;
import com.bixolon.mpos.MPosControllerScale;
import com.bixolon.mpos.MPosControllerScanner;
import com.bixolon.mpos.MPosControllerTTYUSB;
import com.bixolon.mpos.MPosIcKICC;
import com.bixolon.mpos.MPosIcKSNET;
import com.bixolon.mpos.MPosIcNICE;
import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.StatusUpdateEvent;

import java.util.concurrent.BlockingQueue;

public class EventRunnable implements Runnable {

	private static final String TAG = EventRunnable.class.getSimpleName();

	/**
	 * Supplied by the creator and consumed here one event per loop turn, so events reach callbacks
	 * in queue order.
	 */
	private final BlockingQueue<MPosEvent> eventQueue;
	/**
	 * Static, so one value is shared by every EventRunnable instance and by every caller of
	 * isBusy; it is rewritten only after a receipt-printer status event.
	 */
	private static boolean busyStatus = false;
	/**
	 * The two causes are tracked apart so that one status code cannot clear the other: after
	 * status 1 then 2 both are true, and only status 0 resets both.
	 */
	private boolean busyCover = false;
	private boolean busyPaper = false;

	public EventRunnable(BlockingQueue<MPosEvent> eventQueue) {
		this.eventQueue = eventQueue;
	}

	/**
	 * Reports the last value computed from receipt-printer status events; it reads false before
	 * any such event arrives.
	 */
	public static boolean isBusy() {
		return busyStatus;
	}

	@Override
	public void run() {
		try {
			// take blocks while the queue is empty; interrupting the thread during that wait
			// throws InterruptedException, which ends the loop through the catch below.
			while (!Thread.currentThread().isInterrupted()) {
				MPosEvent e = eventQueue.take();
				// Each event is logged with its sequence number, time, class and source before any
				// dispatch, including events that no branch below handles.
				Log.d(TAG, "MPosEvent: " + e + "(sequenceNumber: " + e.getSequenceNumber() + ", when: " + e.getWhen() + ")");
				Log.d(TAG, "class: " + e.getClass());
				Log.d(TAG, "Source: " + e.getSource());
				// The instanceof chain runs top to bottom and stops at the first match. A source
				// matching none of these classes, or an event type its branch does not test, is
				// logged and then dropped.
				if (e.getSource() instanceof MPosControllerPrinter) {
					if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						MPosControllerPrinter c = (MPosControllerPrinter) e.getSource();
						// Callbacks fire before the busy flags change, so a listener that calls
						// isBusy during this callback still sees the state from before this event.
						c.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
						// Status codes 1 and 2 mark the printer busy; 0, sent when a fault clears, frees it
						if (((StatusUpdateEvent) e).getStatus() == 0) {
							busyCover = false;
							busyPaper = false;
						}
						if (((StatusUpdateEvent) e).getStatus() == 1) {
							busyCover = true;
						}
						if (((StatusUpdateEvent) e).getStatus() == 2) {
							busyPaper = true;
						}

						// Worked case: status 1 sets busyCover and busyStatus becomes true; a
						// following status 2 sets busyPaper; a later status 0 clears both and
						// busyStatus becomes false. Any other status leaves both flags as they
						// were, so busyStatus is recomputed unchanged.
						if (busyCover || busyPaper) {
							busyStatus = true;
						} else {
							busyStatus = false;
						}
					} else if (e instanceof DirectIOEvent) {
						// DirectIO and data events from the receipt printer are forwarded as they
						// are and do not touch the busy flags.
						Log.d(TAG, "eventNumber: " + Integer.toString(((DirectIOEvent) e).getEventNumber()));
						((MPosControllerPrinter) e.getSource()).getEventCallbacks().fireDirectIOEvent(((DirectIOEvent) e));
					} else if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerPrinter) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					}
				} else if (e.getSource() instanceof MPosControllerLabelPrinter) {
					// Label printer status goes only to its callbacks and never changes
					// busyStatus, so PrintLabelRunnable is held back only by receipt-printer
					// status. Data events from a label printer match no branch here and are
					// dropped.
					if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerLabelPrinter) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					} else if (e instanceof DirectIOEvent) {
						Log.d(TAG, "eventNumber: " + Integer.toString(((DirectIOEvent) e).getEventNumber()));
						((MPosControllerLabelPrinter) e.getSource()).getEventCallbacks().fireDirectIOEvent(((DirectIOEvent) e));
					}
				} else if (e.getSource() instanceof MPosControllerScanner) {
					// This branch and each device branch after it, down to the HID one, handle
					// only data and status events; a DirectIOEvent from these sources is not
					// forwarded.
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerScanner) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerScanner) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerBCD) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerBCD) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerBCD) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerMSR) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerMSR) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerMSR) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosIcKICC) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosIcKICC) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosIcKICC) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosIcKSNET) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosIcKSNET) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosIcKSNET) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosIcNICE) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosIcNICE) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosIcNICE) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerDallasKey) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerDallasKey) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerDallasKey) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerNFC) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerNFC) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerNFC) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerRFID) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerRFID) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerRFID) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerTTYUSB) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerTTYUSB) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerTTYUSB) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerScale) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerScale) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerScale) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerHID) {
					if (e instanceof DataEvent) {
						Log.d(TAG, "data: " + ((DataEvent) e).getObject());
						((MPosControllerHID) e.getSource()).getEventCallbacks().fireDataEvent(((DataEvent) e));
					} else if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerHID) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof MPosControllerConfig) {
					// Both configuration sources forward status events only.
					if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerConfig) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				} else if (e.getSource() instanceof  MPosControllerDeviceConfig) {
					if (e instanceof StatusUpdateEvent) {
						Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) e).getStatus()));
						((MPosControllerDeviceConfig) e.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) e);
					}
				}
			}
		} catch (InterruptedException e) {
			// The exception clears the thread's interrupt status; after the trace is printed, run
			// returns and the thread ends.
			e.printStackTrace();
		}
	}

}
