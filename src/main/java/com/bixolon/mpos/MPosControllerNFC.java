/*
 * Drives one device slot through the connectivity layer inherited from MPosControllerDevices and
 * turns that slot's handler messages into queued events. openService opens the service with
 * mNFCHandler as its callback. When the handler later sees state 1002 with a nonzero mDevID, it
 * restarts the static thread pool, marks the controller connected and queues status 2001. The pool
 * runs an InputRunnable over inputQueue and printQueue and an EventRunnable draining eventQueue,
 * where data messages also land as DataEvents. The callbacks from createEventCallbacks pass events
 * to the listener vectors held here, and closeService undoes the slot's connection before handing
 * off to the superclass.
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

/**
 * The static queues and the static pool are shared by every instance, while listeners, mDevID and
 * isConnected belong to each instance.
 */
public class MPosControllerNFC extends MPosControllerDevices {
    protected static final int MAXIMUN_POOL_SIZE= 4;

    private static final String TAG = "MPosControllerNFC";

    /**
     * Filled by mNFCHandler with status and data events and drained by the EventRunnable started
     * in executeRunnbles; shutdownThreadPool clears it, dropping events not yet taken.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue= new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue= new LinkedBlockingQueue<>();
    /**
     * Backing queue for each executor built by getThreadPoolExecutor; it is unbounded, so the pool
     * never grows beyond its four core threads.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue= new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue= new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue= new LinkedBlockingQueue<>();
    private EventCallbacks eventCallbacks;

    /**
     * Built lazily and set back to null by shutdownThreadPool, so each connection gets a fresh
     * pool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    /**
     * Holds the last result computed by openService, which also returns it.
     */
    public long nRet = 0L;
    /**
     * Set by openService to 80 or to the caller's devID and not reset by closeService;
     * setReadMode, directIO and the connectivity calls all address the device through it.
     */
    public int mDevID = 0;
    public boolean isConnected = false;

    private int timeout = 0;       //timeout


    CountDownTimer mCountDownTimer = null;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue= new LinkedBlockingQueue<>();

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the controller, and its messages are handled there one at a time.
     */
    private final Handler mNFCHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mNFCHandler.handleMessage(" + msg + ")");
            switch (msg.what) {
                case 1: // state change
                    Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    // Reports the drop once: isConnected is cleared before status 2000 is queued,
                    // so a repeated 1000 message while disconnected does nothing.
                    if (msg.arg1 == 1000 && isConnected) {
                        isConnected = false;
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosControllerNFC.this, 2000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (msg.arg1 == 1002) {
                        // With no device ID the connection is torn down; closeService has already
                        // cleared isConnected, so the 1000 message posted next queues no status
                        // event unless something sets the flag again first.
                        if (mDevID == 0) {
                            closeService(0);
                            mNFCHandler.obtainMessage(1, 1000, 0).sendToTarget();
                        } else {
                            // Runs before the status put, so the 2001 event lands in the freshly
                            // cleared eventQueue instead of being wiped by shutdownThreadPool.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerNFC.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            setReadMode(1);
                        }
                    }
                    break;
                case 2: // data read
                    byte[] readBuffer = (byte[]) msg.obj;
                    // Decoded with the platform default charset only for the log line; arg1 is the
                    // count of valid bytes in a buffer that may be longer.
                    String readMessage = new String(readBuffer, 0, msg.arg1);
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuffer, 0, msg.arg1)) + "\nreadMessage: " + readMessage);
                    try {
                        // The event carries only the first arg1 bytes, as shown in the log.
                        eventQueue.put(new DataEvent(MPosControllerNFC.this, Arrays.copyOfRange(readBuffer, 0, msg.arg1)));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    });


    public long selectInterface(int interfaceType, String address) {
        return super.selectInterface(interfaceType, address);
    }


    public int getCurrentDeviceID() {
        return mDevID;
    }


    /*********************************************************************************************
     * Method Name : openService
     * Description : Init UI and internal values and open Service
     * Parameters  : Context
     * Return      : long ( 1: already connected, 1000: service could not be opened)
     ********************************************************************************************/
    public long openService(Context context) {
        // When already connected, returns 1 without touching the service. Otherwise a nonzero
        // superclass result is returned as is; on success the reader queue is attached, mDevID is
        // fixed at 80 and checkInvalidHandler's result becomes the return value.
        Log.i(TAG, "++ openService(" + context + ") ++");

        nRet = 0L;

        if (isConnected) {
            nRet = 1L;
        } else {
            try {
                nRet = super.openService(context, mNFCHandler);
            } catch (Exception e) {
                return 1000L;
            }

            if (nRet != 0L) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);

            mDevID = 80;

            nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mNFCHandler);
        }
        Log.i(TAG, "nRet = " + nRet);

        return nRet;
    }


    /*********************************************************************************************
     * Method Name : openService
     * Description : Init UI and internal values and open Service
     * Parameters  : int
     *               Context
     * Return      : long ( 1: already connected, 1000: service could not be opened)
     ********************************************************************************************/
    public long openService(int devID, Context context) {
        // Same steps as openService(Context), except that mDevID takes the caller's devID. That
        // value later decides the 1002 path in mNFCHandler: with devID 0 the handler calls
        // closeService instead of connecting.
        Log.i(TAG, "++ openService(" + devID + "," + context + ") ++");

        nRet = 0L;

        if (isConnected) {
            nRet = 1L;
        } else {
            try {
                nRet = super.openService(context, mNFCHandler);
            } catch (Exception e) {
                return 1000L;
            }

            if (nRet != 0L) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);

            mDevID = devID;

            nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mNFCHandler);
        }
        Log.i(TAG, "nRet = " + nRet);

        return nRet;
    }


    /**
     * Passes the value to the superclass only and returns 0 whatever it does; the private timeout
     * field read by closeService and shutdownThreadPool is not changed here.
     */
    public long setTimeout(int time) {
        super.setTimeout(time);

        return 0L;
    }


    /*********************************************************************************************
     * Method Name : closeService
     * Description : Close Service
     * Parameters  : int
     * Return      : long ( 0: close success )
     ********************************************************************************************/
    public long closeService(int devID) {
        // The devID argument is only logged; every step works on mDevID.
        Log.i(TAG, "++ closeService(" + devID + ") ++");

        // Runs first, while mDevID still selects this device, because setReadMode passes mDevID to
        // setCurrentDeviceID.
        setReadMode(2);

        isConnected = false;

        if (mConnectivityManager != null) {
            mConnectivityManager.setConnectedList(0, mDevID);

            // The shared link is disconnected only when getConnectedListCnt reports no entries
            // after this device's entry is set to 0.
            if (mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mNFCHandler);
            }
            // Clears the interface, address, handler and device ID held for this mDevID.
            mConnectivityHandler.setInterface(0, mDevID);
            mConnectivityHandler.setInterfaceAddress(null, mDevID);
            mConnectivityHandler.setHandler(null, mDevID);
            mConnectivityManager.setDeviceID(0, mDevID);
        }

        super.closeService(timeout);

        return 0L;
    }


    public boolean isOpen() {
        return isConnected;
    }


    public long getDeviceId() {
        // Widens mDevID to long through its decimal string, so 80 yields 80L.
        return Long.parseLong(Integer.toString(mDevID));
    }


    public long getResult() {
        return 0L;
    }


    /*********************************************************************************************
     * Method Name : directIO
     * Description : -
     * Parameters  : byte[]
     * Return      : long ( 1006: not connected)
     ********************************************************************************************/
    public long directIO(byte[] wBuffer) {
        long result;

        // Requires isConnected, which only the 1002 path in mNFCHandler sets; before that, the
        // call returns 1006 without sending anything.
        if (isConnected) {
            // Selects this device first so the superclass writes to it.
            setCurrentDeviceID(mDevID);
            result = super.directIO(wBuffer);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            result = 1006L;
        }

        return result;
    }


    /**
     * Does nothing and reports 0.
     */
    public long selectForceConvertHIDInputDeviceTo(int inputDevice) {
        return 0L;
    }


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


    public void executeRunnbles() {
        // The tasks of an earlier connection never end by themselves and would hold the pool.
        shutdownThreadPool();

        // Callbacks are created once per controller and kept across reconnects.
        if (eventCallbacks == null){
            eventCallbacks = createEventCallbacks();
        }

        // Each reconnect starts a new pair of runnables on the new pool; together they occupy two
        // of its four threads.
        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue)); //이벤트큐의 정보를 뿌려주는 EventRunnable를 실행
    }

    /**
     * Synchronized so concurrent callers share one executor; core and maximum sizes are both 4,
     * with zero keep-alive.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if(threadPoolExecutor == null && this instanceof MPosControllerNFC){
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue); //스레드풀을 생성하여 반환
        }
        return threadPoolExecutor;
    }

    protected void shutdownThreadPool() {
        if(threadPoolExecutor != null) {
            // shutdownNow interrupts running tasks and removes queued ones. The loop then waits in
            // slices of timeout ms, or 100 ms when timeout is 0 or less, until every task has
            // ended.
            threadPoolExecutor.shutdownNow();
            try {
                while (!threadPoolExecutor.awaitTermination((timeout > 0) ? timeout : 100, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Nulled even when the wait is interrupted, so the next getThreadPoolExecutor call
                // builds a new pool.
                threadPoolExecutor = null;
            }
        }
        // Runs even when no pool existed, so events queued before the first connection are dropped
        // too.
        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks() {
        return eventCallbacks;
    }

    protected EventCallbacks createEventCallbacks() {
        return new MPosControllerNFCCallbacks();
    }

    /**
     * Each fire method calls the listeners of its kind in insertion order while holding that
     * vector's lock, so add or remove calls from other threads wait until delivery ends.
     */
    protected class MPosControllerNFCCallbacks implements EventCallbacks{

        /**
         * Returns the enclosing controller as the event source.
         */
        public MPosControllerDevices getEventSource() {
            return MPosControllerNFC.this;
        }

        //Data Event
        @Override
        public void fireDataEvent(DataEvent e) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
                }
            }
        }
        //DirectIO Event
        @Override
        public void fireDirectIOEvent(DirectIOEvent e) {
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
                }
            }
        }
        //Error Event
        @Override
        public void fireErrorEvent(ErrorEvent e) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
                }
            }
        }
        //OutputComplete Event
        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
                }
            }
        }
        //StatusUpdate Event
        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
                }
            }
        }

    }

    /*********************************************************************************************
     * Vectors used to hold listeners
     ********************************************************************************************/
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners= new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();


    /**
     * A listener added twice is called twice per event; removeElement drops only the first
     * matching entry.
     */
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
     * fireStatusUpdateEvent iterates this vector, so a listener added here receives status events
     * fired after it was added.
     */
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



}
