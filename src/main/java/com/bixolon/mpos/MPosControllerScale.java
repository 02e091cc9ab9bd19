/*
 * Controls a scale over a connection run by the superclass, with mScaleHandler driving the state
 * once openService has registered it. A state message with arg1 1002 starts two tasks on a static
 * four-thread pool and marks the device connected, while arg1 1000 marks it disconnected. Each
 * state change and each data read becomes an event on the static eventQueue, which is handed to
 * the EventRunnable task. Listeners in the Vectors are reached through the
 * MPosControllerScaleCallbacks fire methods, and closeService undoes what openService registered.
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

public class MPosControllerScale extends MPosControllerDevices{

	private static final String TAG = "MPosControllerScale";

	protected static final int MAXIMUN_POOL_SIZE = 4;

	/**
	 * Static, so this pool and the queues below are shared by every instance; shutdownThreadPool
	 * nulls it so the next getThreadPoolExecutor call builds a new one.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Filled by mScaleHandler with status and data events, given to EventRunnable, and emptied by
	 * shutdownThreadPool.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	private EventCallbacks eventCallbacks;

	/**
	 * Result of the last openService call; 1 means the device was already connected.
	 */
	public long nRet = 0;
	public int mDevID = 0;
	/**
	 * Set true only by mScaleHandler on state 1002, and cleared on state 1000 or by closeService;
	 * isOpen and directIO read it.
	 */
	public boolean isConnected = false;
	/**
	 * Read by shutdownThreadPool and closeService; zero or less makes the pool shutdown wait in
	 * 100 ms slices.
	 */
	private int timeout = 0;

	CountDownTimer mCountDownTimer = null;

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	@Override
	public long  getResult() {
		// Reports 0 whatever calls came before.
		return 0x00;
	}

	@Override
	public long selectInterface(int interfaceType, String address) {
		return super.selectInterface(interfaceType, address);
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int value) {
		// Ignores value and reports 0.
		return 0x00;
	}

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	/**
	 * Returns 1 without reopening when already connected, passes on a nonzero code from the
	 * superclass open, and returns 1000 if that open throws; otherwise it returns
	 * checkInvalidHandler's result. isConnected is not set here but only when mScaleHandler later
	 * gets state 1002.
	 */
	public long openService(Context context){
		Log.i(TAG, "++ openService(" + context + ") ++");
		nRet = 0;
		do{
			if(isConnected) {
				nRet = 1;
				break;
			}

			try{
				if((nRet = super.openService(context, mScaleHandler)) != 0){
					return nRet;
				}
			}catch(Exception e){
				return 1000;
			}
			// The reader queue and handler are registered only after the superclass open returned
			// 0.
			mServiceManager.setReaderQueue(readQueue);

			// Fixed ID for this overload; the other overload takes it from the caller.
			mDevID = 130;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScaleHandler);

		}while(false);

		Log.i(TAG, "nRet = " + nRet);
		return nRet;
	}

	/**
	 * Same steps as openService(Context) with a caller-chosen ID, which later directIO,
	 * setReadMode and closeService calls use. With an ID of 0, mScaleHandler closes the service
	 * again on state 1002.
	 */
	public long openService(int devID, Context context){
		Log.i(TAG, "++ openService(" + devID + "," + context + ") ++");
		nRet = 0;

		do{
			if(isConnected) {
				nRet = 1;
				break;
			}

			try{
				if((nRet = super.openService(context, mScaleHandler)) != 0){
					return nRet;
				}
			}catch(Exception e){
				return 1000;
			}
			mServiceManager.setReaderQueue(readQueue);

			mDevID = devID;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScaleHandler);

		}while(false);

		Log.i(TAG, "nRet = " + nRet);

		return nRet;
	}

	@Override
	public long setTimeout(int nTimeout) {
		super.setTimeout(nTimeout);

		return 0;
	}

	@Override
	public long closeService(int level) {
		Log.i(TAG, "++ closeService(" + level + ") ++");
		isConnected = false;
		mConnectivityHandler.setHandler(null, mDevID);

		if(mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);
			// The connection is dropped only when getConnectedListCnt reports no entries left.
			if(mConnectivityManager.getConnectedListCnt() == 0)
				mConnectivityManager.disconnect(mScaleHandler);
			mConnectivityHandler.setInterface(0, mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);
			mConnectivityManager.setDeviceID(0x00, mDevID);
		}

		super.closeService(timeout);

		return 0;
	}

	@Override
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId(){
		// Widens mDevID through its decimal text, e.g. 130 becomes "130" and then 130L.
		return Long.parseLong(Integer.toString(mDevID));
	}

	@Override
	public long directIO(byte[] pBuf) {
		long result = 0x00;
		if(isConnected) {
			setCurrentDeviceID(mDevID);
			result = super.directIO(pBuf);

		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	@Override
	public long setReadMode(int mode) {
		Log.i(TAG, "++ setReadMode(" + mode + ") ++");
		// Selects mDevID before delegating, as directIO does, but without checking isConnected.
		setCurrentDeviceID(mDevID);

		return super.setReadMode(mode);
	}

	@Override
	public long getTransaction() {
		Log.i(TAG, "++ getTransactionControl() ++");

		return super.getTransaction();
	}

	@Override
	public long setTransaction(int mode) {
		Log.i(TAG, "++ setTransaction(" + mode + ") ++");

		return super.setTransaction(mode);
	}

	//------------------------------------------------------------------------//

	public  void executeRunnbles() {
		// The tasks of an earlier connection never end by themselves and would hold the pool.
		shutdownThreadPool();
		// Created once and kept across reconnects, so getEventCallbacks returns the same object
		// after the pool is rebuilt.
		if(this.eventCallbacks == null) {
			this.eventCallbacks = createEventCallbacks();
		}

		// The two tasks take two of the pool's four threads; inputQueue and printQueue are static
		// and not emptied by shutdownThreadPool, so jobs left in them outlive a reconnect.
		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}


	/**
	 *
	 * @return the thread pool executor.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		// Synchronized so concurrent callers share one pool.
		if(threadPoolExecutor == null && (this instanceof MPosControllerScale)) {
			// One fixed pool of four threads with no keep-alive, shared by every instance.
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}
		return threadPoolExecutor;
	}

	/** shutdown the thread pool service.
	 */
	protected void shutdownThreadPool(){
		if(threadPoolExecutor != null) {
			// Interrupts running tasks, then waits in slices of timeout ms, or 100 ms when timeout
			// is zero or less, until all have ended. An interrupt ends the wait early, and the
			// finally block still drops the reference.
			threadPoolExecutor.shutdownNow();
			try {
				while(!threadPoolExecutor.awaitTermination((timeout > 0)? timeout : 100, TimeUnit.MILLISECONDS)) {}
			} catch(InterruptedException e) {
				e.printStackTrace();
			} finally {
				threadPoolExecutor = null;
			}
		}

		// Events and tasks left from the old pool are discarded so the next session starts empty.
		eventQueue.clear();
		workQueue.clear();
	}

	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}


	/**
	 * Each fire method holds its Vector's lock while calling listeners, so add and remove calls
	 * wait until dispatch ends, and a listener that throws stops delivery to those after it.
	 */
	protected class MPosControllerScaleCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource()
		{
			// The outer controller, not this callbacks object.
			return MPosControllerScale.this;
		}

		@Override
		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					DataListener l = (DataListener) dataListeners.elementAt(i);
					l.dataOccurred(e);
				}
			}
		}

		@Override
		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener l = (DirectIOListener) directIOListeners.elementAt(i);
					l.directIOOccurred(e);
				}
			}
		}

		@Override
		public void fireErrorEvent(ErrorEvent e) {
			synchronized (errorListeners){
				for(int i = 0; i < errorListeners.size(); i++){
					ErrorListener l = (ErrorListener) errorListeners.elementAt(i);
					l.errorOccurred(e);
				}
			}

		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					OutputCompleteListener l = (OutputCompleteListener) outputCompleteListeners.elementAt(i);
					l.outputCompleteOccurred(e);
				}
			}
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener l = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
					l.statusUpdateOccurred(e);
				}
			}
		}
	}

	/**
	 * The event callbacks created specifically for this controller.
	 *
	 * @return the event callbacks
	 */
	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerScaleCallbacks();
	}

	/**
	 * Raw Vectors, each guarded by its own monitor in the add, remove and fire methods.
	 */
	protected Vector dataListeners = new Vector();
	public void addDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.addElement(l);
		}
	}

	public void removeDataListener(DataListener l) {
		synchronized (dataListeners) {
			dataListeners.removeElement(l);
		}
	}

	protected Vector directIOListeners = new Vector();
	public void addDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(l);
		}
	}

	public void removeDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(l);
		}
	}

	/**
	 * Iterated by fireErrorEvent; outputCompleteListeners below by fireOutputCompleteEvent.
	 */
	protected Vector errorListeners = new Vector();

	protected Vector outputCompleteListeners = new Vector();

	protected Vector statusUpdateListeners = new Vector();
	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(l);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(l);
		}
	}

	/**
	 * Built with Handler(Callback), so it binds to the Looper of the thread that constructs this
	 * controller, which must have one.
	 */
	private final Handler mScaleHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mScaleHandler.handleMessage("+msg+")");
			switch(msg.what) {
				// state change
				case 1:
					Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					// Only a connected device reports the loss, so repeated 1000 messages queue a
					// single status event of 2000.
					if(msg.arg1 == 1000 && isConnected) {
						isConnected = false;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerScale.this, 2000));
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(msg.arg1 == 1002) {
						// With mDevID 0, as after openService(0, context), the service is closed
						// and a 1000 message posted; closeService already cleared isConnected, so
						// that message queues no event.
						if (mDevID == 0) {
							closeService(0);
							mScaleHandler.obtainMessage(1, 1000, 0).sendToTarget();
						} else {
							// Tasks start before isConnected is set and status 2001 is queued.
							executeRunnbles();
							isConnected = true;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosControllerScale.this, 2001));
							} catch(InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					break;

				// data read
				case 2:
					// Only the first arg1 bytes are valid, and only those reach the event.
					byte[] readBuf = (byte[]) msg.obj;
					// Decoded with the platform charset for the log only; an arg1 larger than
					// readBuf.length throws here.
					String readMessage = new String(readBuf, 0, msg.arg1);

					Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1)) + "\nreadMessage: " + readMessage);

					try {
						// Copied, so the event does not share readBuf with the sender.
						eventQueue.put(new DataEvent(MPosControllerScale.this, Arrays.copyOfRange(readBuf, 0, msg.arg1)));
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
					break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});


}
