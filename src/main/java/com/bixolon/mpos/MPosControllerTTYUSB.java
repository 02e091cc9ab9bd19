/*
 * Connects a controller over a TTY/USB link and turns link messages into events for registered
 * listeners. openService passes mTTYUSBHandler to the base service. The link then reports state
 * changes and read data to that handler. State changes start or stop the worker tasks and queue
 * status events, and read data is queued as data events. Worker tasks run on one static thread
 * pool and drain static queues, so every instance of the class shares them.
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

public class MPosControllerTTYUSB extends MPosControllerDevices{
    /**
     * Static, so one pool serves every instance. It is built lazily in getThreadPoolExecutor and
     * nulled again by shutdownThreadPool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    private static final String TAG = "MPosControllerTTYUSB";
    protected static final int MAXIMUN_POOL_SIZE = 4;

    /**
     * Holds events produced by mTTYUSBHandler until the EventRunnable started in executeRunnbles
     * takes them. shutdownThreadPool clears it, so events not yet delivered are dropped on
     * reconnect.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    /**
     * Holds the last result of openService, so it is overwritten on each call.
     */
    public long nRet = 0L;

    private EventCallbacks eventCallbacks;
    public int mDevID = 0;
    public boolean isConnected = false;
    private int timeout = 0;
    CountDownTimer mCountDownTimer = null;

    /**
     * Nothing in this class reads or writes it.
     */
    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    /**
     * Runs on the looper of the thread that creates this object. Message what 1 carries a link
     * state in arg1, and what 2 carries a byte buffer in obj with its valid length in arg1.
     */
    private final Handler mTTYUSBHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mTTYUSBHandler.handleMessage(" + msg + ")");
            switch (msg.what) {
                case 1: // state change
                    Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // 1000: connection lost
                    if (msg.arg1 == 1000) {
                        // The status event for 2000 is posted only on a change from connected to
                        // not connected, so repeated lost messages give one event.
                        if(isConnected) {
                            isConnected = false;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerTTYUSB.this, 2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 1002: connected
                    if (msg.arg1 == 1002) {
                        // A device ID of 0 means openService never assigned one, or closeService
                        // ran. The link is closed, and a lost message is posted to this handler.
                        // Since closeService has already cleared isConnected, that message posts
                        // no event.
                        if(mDevID == 0) {
                            closeService(0);
                            mTTYUSBHandler.obtainMessage(1, 1000,
                                    0).sendToTarget();
                        } else {
                            // Worker tasks are started before the 2001 status event is queued, so
                            // a fresh EventRunnable is taking from eventQueue when that event is
                            // queued.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerTTYUSB.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            setReadMode(1);
                        }
                    }
                    break;

                case 2: // data read
                    byte[] readBuf = (byte[]) msg.obj;
                    // Decodes with the platform default charset and is used only for the log line.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1))
                            + "\nreadMessage: " + readMessage);
                    try {
                        // The event gets the same arg1-length slice that was logged.
                        eventQueue.put(new DataEvent(MPosControllerTTYUSB.this, Arrays.copyOfRange(readBuf, 0, msg.arg1)));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    break;
            }
            // Returning false lets Handler.handleMessage run after this callback.
            return false;
        }
    });

    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    public long selectInterface(int interfaceType, String address){
        return super.selectInterface(interfaceType, address);
    }

    public int getCurrentDeviceID() {
        return mDevID;
    }

    /**
     * Returns 1 if already connected and 1000 if the base service throws. Otherwise it returns the
     * nonzero base result, or the result of registering this handler for the device. The reader
     * queue is set before registration so that data read after connecting has a queue.
     */
    public long openService(Context context) {
        nRet = 0L;

        if(isConnected) {
            nRet = 1L;
        } else {
            try {
                nRet = super.openService(context, mTTYUSBHandler);
            } catch (Exception e) {
                return 1000L;
            }

            if(nRet != 0L) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);

            // The device ID is fixed to 120 here. The overload below takes it from the caller
            // instead.
            mDevID = 120;
            nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mTTYUSBHandler);
        }

        Log.i(TAG, "nRet = " + nRet);
        return nRet;
    }

    /**
     * Same steps as openService(Context), but registers the given deviceId. A deviceId of 0 makes
     * the connected message close the link again.
     */
    public long openService(int deviceId, Context context) {
    	nRet = 0L;
		if(isConnected) {
			nRet = 1L;
		} else {
			try {
				nRet = super.openService(context, mTTYUSBHandler);
			} catch (Exception e) {
				return 1000L;
			}

	    	if(nRet != 0L) {
				return nRet;
			}

	    	mServiceManager.setReaderQueue(readQueue);

	    	mDevID = deviceId;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mTTYUSBHandler);
		}

    	Log.i(TAG, "nRet = " + nRet);
        return nRet;
    }

    public long setTimeout(int seconds) {
    	super.setTimeout(seconds);
        return 0L;
    }

    /**
     * Clears isConnected first, so a lost message arriving later posts no status event. The
     * physical link is disconnected only when the connected list count drops to 0 after this
     * device is removed. The per-device interface, address, handler and ID entries are then reset
     * to 0 or null. Always returns 0.
     */
    public long closeService(int timeout) {
        isConnected = false;
        if(mConnectivityManager != null) {
        	mConnectivityManager.setConnectedList(0, mDevID);
			if(mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mTTYUSBHandler);
			}
        	mConnectivityHandler.setInterface(0, mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);
			mConnectivityManager.setDeviceID(0, mDevID);
        }
        // Passes the timeout field, not the timeout argument.
        super.closeService(this.timeout);
        return 0L;
    }

    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Widens mDevID to long by printing and parsing it. For example, 120 becomes 120L.
        return Long.parseLong(Integer.toString(mDevID));
    }

    public long directIO(byte[] commandData) {
    	// 1006 is returned when not connected. Otherwise the base result is returned after
    	// selecting this device.
    	long ret = 1006L;
        if(isConnected) {
        	setCurrentDeviceID(mDevID);
	        ret = super.directIO(commandData);
        } else {
        	Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
        }

        return ret;
    }

    /**
     * Selects this controller's device before the base call, because the base call acts on the
     * current device ID. The handler calls this with 1 on connect.
     */
    public long setReadMode(int readMode) {
		Log.i(TAG, "++ setReadMode(" + readMode + ") ++");
        setCurrentDeviceID(mDevID);
        return super.setReadMode(readMode);
    }

    public long getTransaction() {
    	Log.i(TAG, "++ getTransactionControl() ++");
        return super.getTransaction();
    }

    public long setTransaction(int transaction) {
    	Log.i(TAG, "++ setTransaction(" + transaction + ") ++");
        return super.setTransaction(transaction);
    }

	/**
	 * Creates the callbacks object only once, so listeners reached through getEventCallbacks stay
	 * the same across reconnects. The pool runs two long-lived tasks: one moves jobs from
	 * inputQueue to printQueue, and one drains eventQueue.
	 */
	public void executeRunnbles() {
        // The tasks of an earlier connection never end by themselves and would hold the pool.
        shutdownThreadPool();
        if(eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        // synchronized keeps two threads from each building a pool. The core and maximum size are
        // both 4, and the work queue is unbounded, so extra tasks wait rather than being rejected.
        if(threadPoolExecutor == null && this instanceof MPosControllerTTYUSB) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }

    protected void shutdownThreadPool() {
        if(threadPoolExecutor != null) {
            // shutdownNow interrupts the running tasks. The loop then waits in slices of timeout
            // milliseconds, or 100 milliseconds when timeout is 0 or less, until every task has
            // ended.
            threadPoolExecutor.shutdownNow();

            try {
                while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Nulled even if the wait is interrupted, so the next getThreadPoolExecutor call
                // builds a new pool.
                threadPoolExecutor = null;
            }
        }
        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }

    protected EventCallbacks createEventCallbacks() {
        return new MPosControllerTTYUSBCallbacks();
    }

    public void addDataListener(DataListener listener) {
        synchronized(dataListeners) {
            dataListeners.addElement(listener);
        }
    }

    public void removeDataListener(DataListener listener) {
        synchronized(dataListeners) {
            dataListeners.removeElement(listener);
        }
    }

    public void addDirectIOListener(DirectIOListener listener) {
        synchronized(directIOListeners) {
            directIOListeners.addElement(listener);
        }
    }

    public void removeDirectIOListener(DirectIOListener listener) {
        synchronized(directIOListeners) {
            directIOListeners.removeElement(listener);
        }
    }

    public void addStatusUpdateListener(StatusUpdateListener listener) {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.addElement(listener);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener listener) {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.removeElement(listener);
        }
    }

    /**
     * Each fire method holds its listener list's lock while calling every listener in order. A
     * listener added or removed from another thread therefore waits until delivery ends. A
     * listener that throws stops delivery to the listeners after it.
     */
    protected class MPosControllerTTYUSBCallbacks implements EventCallbacks {
        public MPosControllerDevices getEventSource() {
            return MPosControllerTTYUSB.this;
        }

        @Override
        public void fireDataEvent(DataEvent dataEvent) {
            synchronized(dataListeners) {
                for(int i=0; i<dataListeners.size(); i++) {
                    ((DataListener)dataListeners.elementAt(i)).dataOccurred(dataEvent);
                }
            }
        }

        @Override
        public void fireDirectIOEvent(DirectIOEvent event) {
            synchronized(directIOListeners) {
                for(int i=0; i<directIOListeners.size(); i++) {
                    ((DirectIOListener)directIOListeners.elementAt(i)).directIOOccurred(event);
                }
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent event) {
            synchronized(errorListeners) {
                for(int i=0; i<errorListeners.size(); i++) {
                    ((ErrorListener)errorListeners.elementAt(i)).errorOccurred(event);
                }
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent event) {
            synchronized(outputCompleteListeners) {
                for(int i=0; i<outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener)outputCompleteListeners.elementAt(i)).outputCompleteOccurred(event);
                }
            }
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent event) {
            synchronized(statusUpdateListeners) {
                for(int i=0; i<statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener)statusUpdateListeners.elementAt(i)).statusUpdateOccurred(event);
                }
            }
        }
    }

    /**
     * Does nothing and always reports 0.
     */
    @Override
    public long selectForceConvertHIDInputDeviceTo(int inputdev) {
        return 0L;
    }

    /**
     * Always returns 0, independent of any earlier call.
     */
    @Override
    public long getResult() {
        return 0L;
    }
}
