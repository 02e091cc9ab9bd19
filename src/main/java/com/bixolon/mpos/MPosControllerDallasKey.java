/*
 * Connects a key-reader device through the controller base and turns the base's handler messages
 * into events. openService registers the handler and a device id. When the handler sees the
 * connected state, executeRunnbles rebuilds a static four-thread pool that runs an input task and
 * an event task over static queues. Read data is queued as a DataEvent, and a link going down or
 * up is queued as a 2000 or 2001 status event. setReadMode and directIO point the base at mDevID
 * first. Because the queues and the pool are static, every instance shares them.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DataListener;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.DirectIOListener;
import com.bixolon.mpos.event.ErrorEvent;
import com.bixolon.mpos.event.ErrorListener;
import com.bixolon.mpos.event.EventCallbacks;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.OutputCompleteEvent;
import com.bixolon.mpos.event.OutputCompleteListener;
import com.bixolon.mpos.event.StatusUpdateEvent;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.utility.Utility;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerDallasKey extends MPosControllerDevices {

	private static final String TAG = "MPosControllerDallasKey";
	/**
	 * Static, so shared by all instances; the handler puts status and data events here, and
	 * executeRunnbles hands it to the event task.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	/**
	 * Holds the pool's pending tasks; shutdownThreadPool clears it.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
	/**
	 * Used as both core and maximum size, so the pool stays at four threads, of which
	 * executeRunnbles fills two.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;
	/**
	 * Built lazily by getThreadPoolExecutor and set back to null by shutdownThreadPool, so each
	 * connect gets a fresh pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;
	public long nRet = 0;
	/**
	 * Set to 70 or to the caller's id by openService; on state 1002 the handler treats 0 as not
	 * opened and closes instead of reporting a connection.
	 */
	public int mDevID = 0;    //default device id 0
	/**
	 * Set only by the handler on state 1002 and cleared on state 1000 or by closeService;
	 * openService returns 1 while it is true.
	 */
	public boolean isConnected = false;
	/**
	 * Never assigned in this class, so it stays 0: closeService passes 0 to the base, and
	 * shutdownThreadPool waits in 100 ms steps.
	 */
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;
	private final LinkedBlockingQueue<CountDownLatch> latchQueue= new LinkedBlockingQueue<CountDownLatch>();
	private final Handler mDallasKeyHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			Log.d(TAG, "mDallasKeyHandler.handleMessage(" + msg + ")");

			switch (msg.what) {
				case 1:
					Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					// State 1000 queues an event only on a change from connected, so repeated 1000
					// messages yield a single 2000 status event.
					if (msg.arg1 == 1000){
						if(isConnected) {
							isConnected = false;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosControllerDallasKey.this, 2000));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					if (msg.arg1 == 1002) {
						if (mDevID != 0) {
							// Runs before the 2001 event is queued because it clears eventQueue;
							// in the other order that event would be lost.
							executeRunnbles();

							isConnected = true;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosControllerDallasKey.this, 2001));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							setReadMode(1);
						}
						else{
							closeService(0);
							// closeService has already cleared isConnected, so this state 1000
							// message queues no event.
							mDallasKeyHandler.obtainMessage(1, 1000, 0).sendToTarget();
						}
					}
					break;
				case 2:
					byte[] readBuf = (byte[]) msg.obj;
					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf, 0, msg.arg1);
					// The string uses the platform default charset and only feeds the log.
					Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1)) + "\n" + "readMessage: " + readMessage);

					try {
						// Only the first msg.arg1 bytes are passed on, as in the log.
						eventQueue.put(new DataEvent(MPosControllerDallasKey.this, Arrays.copyOfRange(readBuf, 0, msg.arg1)));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}

			// Returning false lets the Handler go on to its own handleMessage.
			return false;
		}
	});



	/**
	 * Each Vector is locked while listeners are added, removed or called, so registration and
	 * dispatch never interleave on one list.
	 */
	protected Vector dataListeners = new Vector();
	protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	public long selectInterface(int interfaceType, String address){
		return super.selectInterface(interfaceType, address);
	}
	public int getCurrentDeviceID(){
		return mDevID;
	}
	/**
	 * Always 0; the result of the last open is kept in nRet instead.
	 */
	public long getResult() {return 0;}

	/**
	 * Returns 1 without reopening while connected, 1000 if the base open throws, or the base's
	 * nonzero code unchanged. Otherwise it returns the connectivity handler's check result, with
	 * the id fixed at 70.
	 */
	public long openService(Context activity) {
		nRet = 0;

		if(isConnected) {
			nRet = 1;
		}
		else {
			try {
				nRet = super.openService(activity, mDallasKeyHandler);
			}catch (Exception e){

			    return 1000;
			}

			if(nRet != 0) {
				return nRet;
			}

			mServiceManager.setReaderQueue(readQueue);

			mDevID = 70;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mDallasKeyHandler);

		}

		Log.i(TAG, "nRet = " + nRet);
		return nRet;
	}


	/**
	 * Same steps as openService(Context), but with the caller's id; an id of 0 makes the handler
	 * close the link on state 1002.
	 */
	public long openService(int nDevId, Context activity) {

		nRet = 0;

		if(isConnected) {
			nRet = 1;
		}
		else {
			try {
				nRet = super.openService(activity, mDallasKeyHandler);
			}catch (Exception e){
				return 1000;
			}

			if(nRet != 0) {
				return nRet;
			}

			mServiceManager.setReaderQueue(readQueue);
			mDevID = nDevId;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mDallasKeyHandler);
		}

		Log.i(TAG, "nRet = " + nRet);
		return nRet;
	}


    /**
     * Passes the value to the base only; the local timeout field keeps its 0.
     */
    public long setTimeout(int timeout){
        super.setTimeout(timeout);
        return 0;
    }


    /**
     * nDevId is not read: everything acts on mDevID, and 0 is always returned.
     */
    public long closeService(int nDevId) {
		setReadMode(2);

		isConnected = false;

		if(mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);

			// The shared link is dropped only when no other device id is left in the connected
			// list.
			if (mConnectivityManager.getConnectedListCnt() == 0)
				mConnectivityManager.disconnect(mDallasKeyHandler);

			mConnectivityHandler.setInterface(0, mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);

			mConnectivityManager.setDeviceID(0, mDevID);
		}

		super.closeService(timeout);

		return 0;
	}


	public boolean isOpen() {

		return isConnected;
	}


	/**
	 * Goes through a string but gives the same value as widening; 70 becomes 70L.
	 */
	public long getDeviceId(){
		return Long.parseLong(Integer.toString(mDevID));
	}


	/**
	 * Returns 1006 without writing while not connected; otherwise it returns the base's result for
	 * mDevID.
	 */
	public long directIO(byte[] writeMessage){
		long nResult = 0;

		if(isConnected) {

			setCurrentDeviceID(mDevID);
			nResult = super.directIO(writeMessage);

		}
		else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			return 1006;
		}

		return nResult;
	}


	//setReadMode(int flag)
	public long setReadMode(int flag) {

		// The handler calls this with 1 after a connect, and closeService calls it with 2 before
		// teardown.
		Log.i(TAG, "++ setReadMode("+flag+") ++");

		setCurrentDeviceID(mDevID);

		return super.setReadMode(flag);
	}

	//getTransactionControl
	public long getTransaction(){

		Log.i(TAG, "++ getTransactionControl() ++");

		return super.getTransaction();

	}
	//setTransactionControl
	public long setTransaction( int flag){

		Log.i(TAG, "++ setTransaction("+flag+") ++");

		return super.setTransaction(flag);

	}


	/**
	 * Does nothing and always returns 0.
	 */
	public long selectForceConvertHIDInputDeviceTo(int convertMode) {	return 0;	}

	// runnables
	public void executeRunnbles() {
		// The tasks of an earlier connection never end by themselves and would hold the pool.
		shutdownThreadPool();
		// Created once and kept across reconnects, so the same callbacks object stays in use.
		if(eventCallbacks == null)
			eventCallbacks = createEventCallbacks();


		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Synchronized so that concurrent first callers end up with one pool: four fixed threads, no
	 * keep-alive, backed by the shared workQueue.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null && this instanceof MPosControllerDallasKey)
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);

		return threadPoolExecutor;
	}

	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			// Interrupts running tasks, then waits in 100 ms steps while timeout is 0 until every
			// thread has ended.
			threadPoolExecutor.shutdownNow();
			try {
				while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS));
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Cleared even if the wait is interrupted, so the next getThreadPoolExecutor
				// builds a new pool.
				threadPoolExecutor = null;
			}
		}

		// Events from the old connection that were not yet delivered are discarded.
		eventQueue.clear();
		workQueue.clear();
	}


	private EventCallbacks eventCallbacks;

	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerDallasKeyCallbacks();
	}


    /**
     * Each fire method calls listeners in order of registration on the calling thread while
     * holding that list's lock, so a blocking listener also blocks registration on that list.
     */
    protected class MPosControllerDallasKeyCallbacks implements EventCallbacks {
        public MPosControllerDevices getEventSource() {
            return MPosControllerDallasKey.this;
        }

        public void fireDataEvent(final DataEvent e) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
                }
            }
        }

        public void fireDirectIOEvent(final DirectIOEvent e) {
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
                }
            }
        }

        public void fireErrorEvent(final ErrorEvent e) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
                }
            }
        }

		public void fireOutputCompleteEvent(final OutputCompleteEvent e) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
				}
			}
		}

		public void fireStatusUpdateEvent(final StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
				}
			}
		}
	}


	/**
	 * Adds a DataListener to receive DataEvents.
	 * @param listener The DataListener object to be called when the DataEvent
	 * occurs.
	 */
	public void addDataListener(DataListener listener) {
		// Vector allows duplicates, so a listener added twice is called twice per event.
		synchronized (dataListeners) {
			dataListeners.addElement(listener);
		}
	}

	/**
	 * Removes a previously added DataListener.
	 * @param listener The previously added DataListener object to remove.
	 */
	public void removeDataListener(DataListener listener) {
		// removeElement drops only the first match, so a listener added twice needs two removals;
		// an absent listener is ignored.
		synchronized (dataListeners) {
			dataListeners.removeElement(listener);
		}
	}

	/**
	 * Adds a DirectIOListener.
	 * @param listener The DirectIOListener object to be called when the
	 * DirectIOEvent occurs.
	 */
	public void addDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(listener);
		}
	}

	/**
	 * Removes a previously added DirectIOListener.
	 * @param listener The DirectIOListener object to remove.
	 */
	public void removeDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(listener);
		}
	}

	/**
	 * Adds a StatusUpdateListener.
	 * @param listener The StatusUpdateListener object to be called when the
	 * StatusUpdateEvent occurs.
	 */
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(listener);
		}
	}

	/**
	 * Removes a previously added StatusUpdateListener.
	 * @param listener The StatusUpdateListener object to remove.
	 */
	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(listener);
		}
	}
}
