/*
 * Drives an RFID reader over a connection managed by the base controller class. openService
 * registers mRFIDHandler, and that handler turns state changes and read bytes into status and data
 * events on the static eventQueue. When a device connects, executeRunnbles starts an InputRunnable
 * and an EventRunnable on a static four-thread pool, and read mode 1 is set; closeService sets
 * read mode 2 and releases the device slot. The queues, the pool and the fixed device id 60 are
 * static or shared, so every instance of this class works on the same queues and pool. Listeners
 * register in Vectors and are called by the inner callbacks class.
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

public class MPosControllerRFID extends MPosControllerDevices {

	private static final String TAG = "MPosControllerRFID";
	/**
	 * Last openService result: 0 on success, 1 when already connected, 1000 when the base open
	 * throws, otherwise the base or handler-check code.
	 */
	public long nRet = 0L;

	/**
	 * 0 means no device is assigned; on a connect message with 0 the handler closes the service
	 * instead of starting the worker tasks.
	 */
	public int mDevID = 0;

	/**
	 * Set true only by the handler on state 1002 with a nonzero device id; openService returns 1
	 * while it is set, and directIO refuses calls while it is clear.
	 */
	public boolean isConnected = false;

	/**
	 * Passed to super.closeService and used as the per-poll wait in shutdownThreadPool, where a
	 * value of 0 or less means 100 ms.
	 */
	private int timeout = 0;

	CountDownTimer mCountDownTimer = null;

	/** Core and maximum size of the thread pool **/
	protected static final int MAXIMUN_POOL_SIZE = 4;

	/** Queue consumed by the event runnable **/
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

	/**
	 * Static, so the InputRunnable of every instance reads the same input and print queues.
	 */
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue();
	/**
	 * Created lazily by getThreadPoolExecutor and reset to null by shutdownThreadPool, so each
	 * connection gets a fresh pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;


	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue();

	private EventCallbacks eventCallbacks;

	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue();


	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	/**
	 * Message handler of MPosControllerRFID
	 */
	private final Handler mRFIDHandler = new Handler(new Handler.Callback() {
		// Runs on the thread of the Handler's looper; what 1 carries a connection state in arg1,
		// and what 2 carries a byte buffer with its valid length in arg1.
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mRFIDHandler.handleMessage(" + msg + ")");
			switch (msg.what) {
				case 1:
					Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					// disconnect
					if (msg.arg1 == 1000 && isConnected) {

						try {
							// Clearing the flag before queuing means a repeated 1000 message
							// reports the disconnect only once.
							isConnected = false;

							eventQueue.put(new StatusUpdateEvent(MPosControllerRFID.this, 2000));

						} catch (InterruptedException e) {

							e.printStackTrace();

						}
					}

					// connect
					if (msg.arg1 == 1002) {

						/**
						 * No device ID assigned: close the port and report a disconnect.
						 */
						if (mDevID == 0) {

							// closeService clears isConnected before the 1000 message below is
							// handled here.
							closeService(0);
							mRFIDHandler.obtainMessage(1, 1000, 0).sendToTarget();

						} else {

							// The pool must be restarted before the connect event is queued,
							// because shutdownThreadPool clears eventQueue and would drop an event
							// queued earlier.
							executeRunnbles();

							isConnected = true;

							try {

								eventQueue.put(new StatusUpdateEvent(MPosControllerRFID.this, 2001));

							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Read mode 1 is set on connect; closeService sets mode 2.
							setReadMode(1);
						}

					}
					break;

				case 2:


					byte[] readBuf = (byte[]) msg.obj;

					// Only the first msg.arg1 bytes of readBuf are valid; the log and the DataEvent
					// use just those.
					String readMessage = new String(readBuf, 0, msg.arg1);
					Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1)) + "\nreadMessage: " + readMessage);

					try {

						eventQueue.put(new DataEvent(MPosControllerRFID.this, Arrays.copyOfRange(readBuf, 0, msg.arg1)));

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					break;
			}
			// Returning false lets the Handler also run its own handleMessage after this callback.
			return false;
		}
	});

	/**
	 * ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 * + EVENTS
	 * ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 */
	protected Vector dataListeners = new Vector();
	/**
	 * Each Vector is locked both for registration and while its listeners run, so a listener that
	 * blocks in a callback stalls add and remove calls on that Vector.
	 */
	protected Vector directIOListeners = new Vector();
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	/**
	 * Delegates to the base class without change.
	 */
	@Override
	public long selectInterface(int interfaceType, final String address) {

		return super.selectInterface(interfaceType, address);
	}
	
	/**
	 * Returns mDevID, which stays 0 until openService reaches the handler check.
	 */
	@Override
	public int getCurrentDeviceID(){
		
		return mDevID;
	}

	/**
	 * Opens with device id 60. A result of 0 means the request was accepted; the link itself is
	 * reported later through the handler as state 1002, which starts the worker tasks.
	 */
	public long openService(Context context) {
		Log.i(TAG, "++ openService(" + context + ") ++");

		nRet = 0L;

		if (isConnected) {

			nRet = 1L;

		} else {

			try {

				nRet = super.openService(context, mRFIDHandler);

			} catch (Exception e) {

				return 1000L;
			}

			if (nRet != 0L) {

				return nRet;
			}

			mServiceManager.setReaderQueue(readQueue);

			mDevID = 60;
			nRet = mConnectivityHandler.checkInvalidHandler(
					mDevID, 
					mInterfaceType, 
					mAddress,
					mRFIDHandler);
		}

		Log.i(TAG, "nRet = " + nRet);

		return nRet;
	}

	/**
	 * Same steps as openService(Context) but with the caller's device id; passing 0 makes the
	 * handler close the service once the link reports connected.
	 */
	public long openService(int devID, Context context) {
		Log.i(TAG, "++ openService(" + devID + "," + context + ") ++");

		nRet = 0L;

		if (isConnected) {

			nRet = 1L;

		} else {

			try {

				nRet = super.openService(context, mRFIDHandler);

			} catch (Exception e) {

				return 1000L;
			}

			if (nRet != 0L) {

				return nRet;
			}

			mServiceManager.setReaderQueue(readQueue);

			mDevID = devID;
			nRet = mConnectivityHandler.checkInvalidHandler(
					mDevID, 
					mInterfaceType, 
					mAddress,
					mRFIDHandler);
		}

		Log.i(TAG, "nRet = " + nRet);

		return nRet;
	}

	/**
	 * Forwards to the base class and reports 0 whatever that call returns.
	 */
	@Override
	public long setTimeout(int timeout) {
		super.setTimeout(timeout);
		return 0;
	}

	/**
	 * Uses mDevID and ignores the devID argument. Read mode 2 is sent while the device id is still
	 * registered. The shared link is dropped only when no device remains in the connected list,
	 * and the interface, address, handler and id slots for mDevID are cleared. The worker pool is
	 * not stopped here.
	 */
	@Override
	public long closeService(int devID) {
		Log.i(TAG, "++ closeService(" + devID + ") ++");

		setReadMode(2);

		isConnected = false;

		if (mConnectivityManager != null) {

			mConnectivityManager.setConnectedList(0, mDevID);

			if(mConnectivityManager.getConnectedListCnt() == 0){

				mConnectivityManager.disconnect(mRFIDHandler);
			}

			// Clear interface
			mConnectivityHandler.setInterface(
					0, 
					mDevID);
			// Clear address
			mConnectivityHandler.setInterfaceAddress(			
					null, 
					mDevID);
			// Clear handler
			mConnectivityHandler.setHandler(			
					null, 
					mDevID);
			// Clear devID
			mConnectivityManager.setDeviceID(
					0, 
					mDevID);
		}

		super.closeService(timeout);

		return 0;
	}

	@Override
	public boolean isOpen() {

		return isConnected;
	}

	public long getDeviceId() {

		// Widens mDevID to long, e.g. 60 becomes 60L.
		return Long.parseLong(Integer.toString(mDevID));
	}

	@Override
	public long directIO(byte[] pCmd) {

		long result;

		if(isConnected){

			// Routes the base directIO to this controller's device; without a connection, 1006 is
			// returned and nothing is sent.
			setCurrentDeviceID(mDevID);

			result = super.directIO(pCmd);

		} else{

			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");

			return 1006L;
		}

		return result;
	}

	@Override
	public long setReadMode(int readMode) {
		Log.i(TAG, "++ setReadMode(" + readMode + ") ++");

		// Selects this device first so the base class applies the mode to it.
		setCurrentDeviceID(mDevID);

		return super.setReadMode(readMode);
	}

	@Override
	public long getTransaction() {

		Log.i(TAG, "++ getTransactionControl() ++");

		return super.getTransaction();
	}

	@Override
	public long setTransaction(int control) {
		Log.i(TAG, "++ setTransaction(" + control + ") ++");

		return super.setTransaction(control);
	}

	public void executeRunnbles() {
		// The tasks of an earlier connection never end by themselves and would hold the pool.
		shutdownThreadPool();

		// Created once per instance and kept across reconnects.
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}

		// Two of the four pool threads serve one connection; the unbounded workQueue holds any
		// further tasks instead of rejecting them.
		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));

	}

	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {

		// Core and maximum sizes are equal, so the zero keep-alive never retires threads.
		if ((threadPoolExecutor == null)
				&& (this instanceof MPosControllerRFID)) {

			threadPoolExecutor = new ThreadPoolExecutor(
					MAXIMUN_POOL_SIZE,
					MAXIMUN_POOL_SIZE,
					0,
					TimeUnit.MILLISECONDS,
					workQueue);
		}

		return threadPoolExecutor;
	}

	protected void shutdownThreadPool() {

		if (threadPoolExecutor != null) {

			// shutdownNow interrupts the running tasks; the loop then polls until all have ended,
			// e.g. every 100 ms when timeout is 0.
			threadPoolExecutor.shutdownNow();
			try {

				// Wait until every running task has stopped
				while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {

				}

			} catch (InterruptedException e) {

				e.printStackTrace();

			} finally {

				// Reset even when waiting is interrupted, so the next getThreadPoolExecutor builds
				// a new pool.
				threadPoolExecutor = null;
			}
		}

		// Pending events and tasks from the old connection are discarded.
		eventQueue.clear();
		workQueue.clear();
	}

	/**
	 * Null until the first executeRunnbles.
	 */
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerRFIDCallbacks();
	}

	/**
	 * Each fire method calls the listeners of its kind in registration order on the caller's
	 * thread while holding that Vector's lock.
	 */
	protected class MPosControllerRFIDCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			return MPosControllerRFID.this;
		}

		public void fireDataEvent(DataEvent e) {

			synchronized (dataListeners) {

				for (int i = 0; i < dataListeners.size(); i++) {
					DataListener dataListener = (DataListener) dataListeners.elementAt(i);
					dataListener.dataOccurred(e);

				}
			}

		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener directIOListener = (DirectIOListener) directIOListeners.elementAt(i);
					directIOListener.directIOOccurred(e);

				}
			}
		}

		public void fireErrorEvent(ErrorEvent e) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					ErrorListener errorListener = (ErrorListener) errorListeners.elementAt(i);
					errorListener.errorOccurred(e);

				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					OutputCompleteListener outputCompleteListener = (OutputCompleteListener) outputCompleteListeners.elementAt(i);
					outputCompleteListener.outputCompleteOccurred(e);

				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {

			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener statusUpdateListener = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
					statusUpdateListener.statusUpdateOccurred(e);
				}
			}
		}

	}

	// Listener registration

	public void addDataListener(DataListener listener) {
		// Duplicates are kept, so a listener added twice is called twice; removeElement drops only
		// its first occurrence.
		synchronized (dataListeners) {
			dataListeners.addElement(listener);
		}
	}

	public void removeDataListener(DataListener listener) {

		synchronized (dataListeners) {
			dataListeners.removeElement(listener);
		}
	}

	public void addDirectIOListener(DirectIOListener listener) {

		synchronized (directIOListeners) {

			directIOListeners.addElement(listener);
		}
	}

	public void removeDirectIOListener(DirectIOListener listener) {

		synchronized (directIOListeners) {

			directIOListeners.removeElement(listener);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener listener) {

		synchronized (statusUpdateListeners) {

			statusUpdateListeners.addElement(listener);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener listener) {

		synchronized (statusUpdateListeners) {

			statusUpdateListeners.removeElement(listener);
		}
	}

	/**========================================================================
	 * NOT SUPPORT APIS
	 *========================================================================*/
	@Override
	public long getResult() {
		// Reports 0 without contacting the device.
		return 0;
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int inputDevice) {
		// Reports 0 without contacting the device.
		return 0;
	}

}
