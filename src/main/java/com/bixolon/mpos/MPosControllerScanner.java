/*
 * Drives a scanner device through the inherited controller service. Opening the service registers
 * a Handler that receives connection-state and read messages, and those messages become
 * StatusUpdateEvent and DataEvent objects on a static event queue. When the link reports state
 * 1002 with a nonzero device ID, executeRunnbles restarts a static four-thread pool that runs an
 * InputRunnable and an EventRunnable over the static queues, and then read mode 1 is set. Listener
 * vectors hold the registered callbacks, and MPosControllerScannerCallbacks walks them to dispatch
 * each kind of event. openService must run before directIO or reads, and closeService sets read
 * mode 2 and releases this device's slot in the shared connectivity tables.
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

public class MPosControllerScanner extends MPosControllerDevices {
	private static final String TAG = "MPosControllerScanner";

	/**
	 * Public, and overwritten by each openService call before being returned.
	 */
	public long nRet = 0L;
	public int mDevID = 0;

	public boolean isConnected = false;
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;

	/**
	 * Shared by every instance: the Handler puts events here, and the same queue is handed to the
	 * EventRunnable started by executeRunnbles. shutdownThreadPool empties it, so a new connection
	 * starts with no events left from the old one.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	
	/* For InputRunnable */
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();

	/* For ThreadPoolExecutor */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Static, so one pool serves all instances; null means the next getThreadPoolExecutor call
	 * builds a new one.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	protected static final int MAXIMUN_POOL_SIZE = 4;

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	private EventCallbacks eventCallbacks;

	/**
	 * Built with no Looper argument, so it runs messages on the Looper of the thread that
	 * constructs this controller. Returning false lets Handler.handleMessage run after this
	 * callback.
	 */
	private final Handler mScannerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mScannerHandler.handleMessage(" + msg + ")");
			// 1: connection state change, 2: data read
			switch (msg.what) {
			case 1:
				Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// Only a controller still marked connected reports the drop, so repeated 1000
				// messages queue a single status event.
				if (msg.arg1 == 1000 && isConnected == true) {
					isConnected = false;
					try {
						eventQueue.put(new StatusUpdateEvent(MPosControllerScanner.this,
								2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(msg.arg1 == 1002)
				{
					// With no device ID set, the service is closed. closeService clears
					// isConnected first, so the 1000 message posted next finds it false and queues
					// no status event.
					if(mDevID == 0)
					{
						closeService(0);
						mScannerHandler.obtainMessage(1, 1000, 0).sendToTarget();
					}else
					{
						//INPUT,Event Queue 
						executeRunnbles();
						isConnected = true;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerScanner.this,
									2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						setReadMode(1);
					}

				}
				break;

			case 2:
				// arg1 is the count of valid bytes in buf. The logs and the DataEvent use only that
				// prefix.
				byte[] buf = (byte[]) msg.obj;
				// Decodes with the platform default charset and is used only for the log line.
				String readMessage = new String(buf, 0, msg.arg1);	
				Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(buf, 0, msg.arg1)) + "\nreadMessage: " + readMessage);
				try {
					// The event gets its own copy of the valid bytes, so later writes into buf do
					// not change it.
					eventQueue.put(new DataEvent(MPosControllerScanner.this, Arrays.copyOfRange(buf, 0, msg.arg1)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				break;
			}
			return false;
		}
	});

	protected Vector dataListeners = new Vector();

	protected Vector directIOListeners = new Vector();

	protected Vector errorListeners = new Vector();

	protected Vector outputCompleteListeners = new Vector();

	protected Vector statusUpdateListeners = new Vector();

	@Override
	public long selectInterface(int ConnectionType, String ConnectionInfo) {
		return super.selectInterface(ConnectionType, ConnectionInfo);
	}

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	/**
	 * Returns 1 without reopening when already connected, and 1000 if the base open throws. It
	 * also returns the base result when that is nonzero. Otherwise it attaches the inherited read
	 * queue, fixes the device ID at 40 and returns the handler check result.
	 */
	public long openService(Context context) {
		Log.i(TAG, "++ openService(" + context + ") ++");
		nRet = 0L;
		if (isConnected == true) {
			nRet = 1L;
		} else {
			try {
				nRet = super.openService(context, mScannerHandler);
			} catch (Exception e) {
				return 1000L;
			}
			if(nRet != 0L)
				return nRet;

			mServiceManager.setReaderQueue(readQueue);
			mDevID = 40;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScannerHandler);
		}
		Log.i(TAG, "nRet = " + nRet);
		return nRet;
	}

	/**
	 * Same steps as openService(Context), but with the caller's device ID. Passing 0 makes the
	 * Handler close the service when the 1002 state message arrives.
	 */
	public long openService(int ID, Context context) {
		Log.i(TAG, "++ openService(" + ID + "," + context + ") ++");
		nRet = 0L;
		if (isConnected == true) {
			nRet = 1L;
		} else {
			try {
				nRet = super.openService(context, mScannerHandler);
			} catch (Exception e) {
				return 1000L;
			}
			if(nRet != 0L)
				return nRet;
			mServiceManager.setReaderQueue(readQueue);
			mDevID = ID;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScannerHandler);
		}
		Log.i(TAG, "nRet = " + nRet);
		return nRet;
	}

	@Override
	public long setTimeout(int timeout) {
		super.setTimeout(timeout);
		return 0L;
	}

	@Override
	public long closeService(int timeout) {
		Log.i(TAG, "++ closeService(" + timeout + ") ++");

		setReadMode(2);
		isConnected = false;
		if (mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);
			if (mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mScannerHandler);
			}
			mConnectivityHandler.setInterface(0, mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);
			mConnectivityManager.setDeviceID(0, mDevID);
		}
		super.closeService(this.timeout);
		return 0;
	}

	@Override
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		// Widens mDevID to long through a string round trip; for example, 40 gives 40L.
		return Long.parseLong(Integer.toString(mDevID));
	}

	@Override
	public long directIO(byte[] pData) {
		if (isConnected == true) {
			setCurrentDeviceID(mDevID);
			return super.directIO(pData);
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			return 1006L;
		}
	}
	
	@Override
	public long setReadMode(int modeType)
	{
		Log.i(TAG, "++ setReadMode(" + modeType + ") ++");
		// The base class acts on the current device ID, so that ID is set before each mode change.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(modeType);
	}

	@Override
	public long getTransaction() {
		Log.i(TAG, "++ getTransactionControl() ++");
		return super.getTransaction();	
	}

	@Override
	public long setTransaction(int modeType) {
		Log.i(TAG, "++ setTransaction(" + modeType + ") ++");
		return super.setTransaction(modeType);
	}
	
	@Override
	public long getResult()
	{
		
		return 0;
	}

	/**
	 * Restarts the pool with two long-running tasks, which leaves two of its four threads free.
	 * The callbacks object is made once and kept across reconnections.
	 */
	public void executeRunnbles() {
		// The tasks of an earlier connection never end by themselves and would hold the pool.
		shutdownThreadPool();

		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}	

		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, MPosControllerScanner.printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));

	}

	/**
	 * Fixed at four core threads with an unbounded work queue, so extra tasks wait in the queue
	 * instead of being rejected.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (MPosControllerScanner.threadPoolExecutor == null && this instanceof MPosControllerScanner) {
			MPosControllerScanner.threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, MPosControllerScanner.workQueue);
		}
		return MPosControllerScanner.threadPoolExecutor;
	}

	/**
	 * shutdownNow interrupts the running tasks. The loop then waits in steps of timeout
	 * milliseconds, or 100 when timeout is not positive, until every thread has ended. The field
	 * is nulled even after an interrupt, so the next getThreadPoolExecutor call builds a fresh
	 * pool. inputQueue and printQueue are left as they are.
	 */
	protected void shutdownThreadPool() {
		if (MPosControllerScanner.threadPoolExecutor != null) {
			MPosControllerScanner.threadPoolExecutor.shutdownNow();
			try {
				while (!MPosControllerScanner.threadPoolExecutor.awaitTermination((timeout > 0) ? timeout : 100,
						TimeUnit.MILLISECONDS))
					;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				MPosControllerScanner.threadPoolExecutor = null;
			}
		}
		eventQueue.clear();
		workQueue.clear();
	}

	public EventCallbacks getEventCallbacks() {
		return this.eventCallbacks;
	}

	/**
	 * Subclasses can override this to supply other EventCallbacks; executeRunnbles calls it only
	 * while eventCallbacks is null.
	 */
	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerScannerCallbacks();
	}

	protected class MPosControllerScannerCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			return MPosControllerScanner.this;
		}

		/**
		 * Each fire method holds its vector's lock for the whole dispatch, so add or remove calls
		 * from other threads wait until every listener has run. Because size is reread on each
		 * pass, a listener added on the same thread during dispatch also receives this event.
		 */
		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent e) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
				}
			}
		}
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice per event, and removeElement
	 * drops only the first match.
	 */
	public void addDataListener(DataListener listener) {
		synchronized (this.dataListeners) {
			this.dataListeners.addElement(listener);
		}
	}

	public void removeDataListener(DataListener listener) {
		synchronized (this.dataListeners) {
			this.dataListeners.removeElement(listener);
		}
	}

	public void addDirectIOListener(DirectIOListener listener) {
		synchronized (this.directIOListeners) {
			this.directIOListeners.addElement(listener);
		}
	}

	public void removeDirectIOListener(DirectIOListener listener) {
		synchronized (this.directIOListeners) {
			this.directIOListeners.removeElement(listener);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (this.statusUpdateListeners) {
			this.statusUpdateListeners.addElement(listener);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (this.statusUpdateListeners) {
			this.statusUpdateListeners.removeElement(listener);
		}
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int deviceType) {
		return 0;
	}
}
