/*
 * Connects one reader device through the shared connectivity layer and turns the messages that
 * layer posts to mMSRHandler into events. Read messages become DataEvents and state changes become
 * StatusUpdateEvents, and all of them go on the static eventQueue. On a successful connect,
 * executeRunnbles starts an EventRunnable given that queue, plus an InputRunnable over the input
 * and print queues, in a fixed pool. openService must succeed and the handler must then see state
 * 1002 before isOpen turns true and directIO is forwarded; closeService undoes the registration.
 * Each listener vector is guarded by its own lock and is dispatched to through
 * MPosControllerMSRCallbacks.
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

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerMSR extends MPosControllerDevices {

    private static final String TAG = "MPosControllerMSR";

    /**
     * Static, so one pool is shared by every instance of this class; getThreadPoolExecutor creates
     * it lazily and shutdownThreadPool sets it back to null.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    /**
     * Static and public: DataEvents and StatusUpdateEvents from every instance's handler meet
     * here; shutdownThreadPool clears it, dropping events not yet taken.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    /**
     * Backing queue of the pool; it is unbounded, so tasks beyond the four threads wait here
     * rather than being rejected.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    protected static final int MAXIMUN_POOL_SIZE = 4;

    /**
     * Holds the last result of openService and is left in place after it returns.
     */
    public long nRet = 0;
    /**
     * Zero until openService sets it; a 1002 state change while it is still 0 is treated as no
     * device and closed again. closeService does not reset it.
     */
    public int mDevID = 0;
    /**
     * Set to true only by the handler on state 1002, and cleared by closeService or a 1000 state
     * change; while it is true, openService returns 1 without reopening.
     */
    public boolean isConnected = false;

    /**
     * Stays 0 in this class, so shutdownThreadPool waits in 100 ms slices and closeService passes
     * 0 to the superclass.
     */
    private int timeout = 0;

    CountDownTimer mCountDownTimer = null;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    @Override
    public long selectInterface(int interfaceType, String address) {
        return super.selectInterface(interfaceType, address);
    }

    @Override
    public int getCurrentDeviceID() {
        return mDevID;
    }

    /**
     * Built with the constructing thread's Looper, so the controller must be created on a thread
     * that has one, and every message is handled on that thread. Returning false lets the
     * Handler's own handleMessage run after this callback.
     */
    private final Handler mMSRHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msgIn) {
            Log.d(TAG, "mMSRHandler.handleMessage(" + msgIn + ")");
            switch (msgIn.what) {
                case 2: // read

                    final byte[] readBuf = (byte[]) msgIn.obj;

                    // card data is not logged, only its length
                    Log.d(TAG, "[" + msgIn.arg1 + "] MESSAGE_READ");

                    try {
                        // Only the first arg1 bytes of the buffer are valid, and copyOfRange gives
                        // the event an array of exactly that length, e.g. arg1 = 12 over a
                        // 1024-byte buffer yields 12 bytes.
                        eventQueue.put(new DataEvent(MPosControllerMSR.this, Arrays.copyOfRange(readBuf, 0, msgIn.arg1)));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    break;
                case 1: // state change
                    Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msgIn.arg1);

                    // The isConnected check makes the 2000 event fire once per connection, even if
                    // several 1000 messages arrive.
                    if ((msgIn.arg1 == 1000) && isConnected) {
                        isConnected = false;
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosControllerMSR.this, 2000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (msgIn.arg1 == 1002) {
                        if (mDevID == 0) {
                            // no device selected: drop the connection again
                            closeService(0);
                            // closeService has already cleared isConnected, so when this posted
                            // 1000 message is handled it queues no 2000 event.
                            MPosControllerMSR.this.mMSRHandler.obtainMessage(1, 1000, 0).sendToTarget();
                        } else {
                            // Consumers are started before isConnected is set and before the 2001
                            // event is queued.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerMSR.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Read mode 1 is set only after the consumers run and the 2001 event
                            // is queued; closeService sets mode 2 before tearing down.
                            setReadMode(1);
                        }
                    }
                    break;
            }

            return false;
        }
    });

    /**
     * Opens with device ID 30. It returns 1 if already connected, 1000 if the superclass open
     * throws, the superclass's nonzero code if that open fails, and otherwise the
     * checkInvalidHandler result. Success does not set isConnected; that waits for the handler's
     * 1002 state change.
     */
    public long openService(Context context) {
        Log.i("MPosControllerMSR", "++ openService(" + context + ") ++");
        nRet = 0;

        if (isConnected) {
            nRet = 1;
        } else {
            try {
                nRet = super.openService(context, mMSRHandler);
            } catch (Exception e) {
                return 1000;
            }

            if (nRet != 0) {
                return nRet;
            }

            // The reader queue is handed to the service manager before the device ID is registered
            // with the connectivity handler.
            mServiceManager.setReaderQueue(readQueue);
            mDevID = 30;
            nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mMSRHandler);
        }

        Log.i("MPosControllerMSR", "nRet = " + nRet);
        return nRet;
    }

    /**
     * Same steps as openService(Context), but registers the caller's deviceId; passing 0 makes a
     * later 1002 state change close the service again.
     */
    public long openService(int deviceId, Context context) {
        Log.i("MPosControllerMSR", "++ openService(" + deviceId + "," + context + ") ++");
        nRet = 0;

        if (isConnected) {
            nRet = 1;
        } else {
            try {
                nRet = super.openService(context, mMSRHandler);
            } catch (Exception e) {
                return 1000;
            }

            if (nRet != 0) {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);
            mDevID = deviceId;
            nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mMSRHandler);
        }

        Log.i("MPosControllerMSR", "nRet = " + nRet);
        return nRet;
    }

    @Override
    public long setTimeout(int delay) {
        super.setTimeout(delay);
        return 0;
    }

    @Override
    public long closeService(int resson) {
        Log.i("MPosControllerMSR", "++ closeService(" + resson + ") ++");
        setReadMode(2);
        isConnected = false;


        // When the manager is null, only the read mode, the flag and the superclass close are run.
        if (mConnectivityManager != null) {
            mConnectivityManager.setConnectedList(0, mDevID);
            if (mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mMSRHandler);
            }

            mConnectivityHandler.setInterface(0, mDevID);
            mConnectivityHandler.setInterfaceAddress(null, mDevID);
            mConnectivityHandler.setHandler(null, mDevID);

            mConnectivityManager.setDeviceID(0, mDevID);
        }

        super.closeService(timeout);

        return 0;
    }

    @Override
    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Round-trips through a string; the value equals mDevID, e.g. 30 becomes 30L.
        return Long.parseLong(Integer.toString(mDevID));
    }

    @Override
    public long directIO(byte[] data) {
        long ret;
        if (isConnected) {
            setCurrentDeviceID(mDevID);
            ret = super.directIO(data);
        } else {
            Log.i("MPosControllerMSR", "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            ret = 1006;
        }

        return ret;
    }

    @Override
    public long setReadMode(int nReadMode) {
        Log.i("MPosControllerMSR", "++ setReadMode(" + nReadMode + ") ++");
        setCurrentDeviceID(mDevID);
        return super.setReadMode(nReadMode);
    }

    @Override
    public long getTransaction() {
        Log.i("MPosControllerMSR", "++ getTransactionControl() ++");
        return super.getTransaction();
    }

    @Override
    public long setTransaction(int transaction) {
        Log.i("MPosControllerMSR", "++ setTransaction(" + transaction + ") ++");
        return super.setTransaction(transaction);
    }

    /**
     * Called from the handler on each 1002 connect. The callbacks object is created once and kept
     * across reconnects, while each call submits a fresh InputRunnable and EventRunnable to a new
     * pool.
     */
    public void executeRunnbles() {
        // The tasks of an earlier connection never end by themselves and would hold the pool.
        shutdownThreadPool();
        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }
        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Synchronized so that two callers cannot each create a pool. Core and maximum size are both
     * 4, so the 0 ms keep-alive never retires threads.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
            if (this instanceof MPosControllerMSR) {
                threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,    // core thread pool size
                        MAXIMUN_POOL_SIZE,            // maximum thread pool size
                        0, TimeUnit.MILLISECONDS, workQueue);
            }

        }
        return threadPoolExecutor;
    }

    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();        // prevents waiting tasks from starting and attempts to stop currently executing tasks.
            try {
                // Waits in slices of timeout ms, or 100 ms when timeout is 0, until all threads
                // end; an interrupt stops the waiting early. The finally block nulls the reference
                // either way, so the next getThreadPoolExecutor call builds a new pool.
                while (!threadPoolExecutor.awaitTermination(
                        timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                threadPoolExecutor = null;
            }
        }
        // clear remaining MPosEvent.
        eventQueue.clear();
        // clear remaining tasks(Runnable).
        workQueue.clear();
    }

    /**
     * Dispatches each event kind to its own listener vector; getEventSource returns the enclosing
     * controller.
     */
    protected class MPosControllerMSRCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {

            return MPosControllerMSR.this;
        }

        @Override
        public void fireDataEvent(DataEvent dataEvent) {

            // Dispatch holds the vector's lock, so adds and removes from other threads wait until
            // every listener has run. It walks a copy of the list, so a listener that removes
            // itself inside its callback does not make the next one be skipped.
            synchronized (dataListeners) {

                for (Object listener : dataListeners.toArray()) {

                    ((DataListener) listener).dataOccurred(dataEvent);
                }
            }
        }

        @Override
        public void fireDirectIOEvent(DirectIOEvent directIOEvent) {
            // Holds the vector's lock during dispatch, so add and remove calls from other threads
            // wait until every listener has been called.
            synchronized (directIOListeners) {

                for (int i = 0; i < directIOListeners.size(); i++)
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(directIOEvent);
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent errorEvent) {

            // Same locking as fireDirectIOEvent.
            synchronized (errorListeners) {

                for (int i = 0; i < errorListeners.size(); i++)
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(errorEvent);
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent outEvent) {

            // Same locking as fireDirectIOEvent.
            synchronized (outputCompleteListeners) {

                for (int i = 0; i < outputCompleteListeners.size(); i++) {

                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(outEvent);
                }
            }
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {
            // Same locking as fireDirectIOEvent.
            synchronized (statusUpdateListeners) {

                for (int i = 0; i < statusUpdateListeners.size(); i++)
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(statusUpdateEvent);
            }
        }
    }

    /**
     * Null until the first executeRunnbles call, so getEventCallbacks returns null before any
     * connection.
     */
    private EventCallbacks eventCallbacks;

    public EventCallbacks getEventCallbacks() {

        return eventCallbacks;
    }

    /**
     * Factory used by executeRunnbles; a subclass can override it to supply other callbacks.
     */
    protected EventCallbacks createEventCallbacks() {

        return new MPosControllerMSRCallbacks();
    }

    // DataListener support
    protected Vector dataListeners = new Vector();

    /**
     * Duplicates are kept, so adding the same listener twice makes it receive each event twice;
     * removeDataListener removes only the first match.
     */
    public void addDataListener(DataListener listener) {

        synchronized (dataListeners) {

            dataListeners.addElement(listener);
        }
    }

    public void removeDataListener(DataListener listener) {
        synchronized (dataListeners) {
            dataListeners.removeElement(listener);
        }
    }

    // DirectIOListener support
    protected Vector directIOListeners = new Vector();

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

    protected Vector errorListeners = new Vector();

    protected Vector outputCompleteListeners = new Vector();

    // StatusUpdateListener support
    protected Vector statusUpdateListeners = new Vector();

    /**
     * Same rules as addDataListener: duplicates are kept and removal drops only the first match.
     */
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

    @Override
    public long getResult() {
        return 0;
    }

    @Override
    public long selectForceConvertHIDInputDeviceTo(int deviceId) {
        return 0;
    }
}
