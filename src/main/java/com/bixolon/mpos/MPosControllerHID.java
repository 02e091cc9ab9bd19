/*
 * Manages an mPOS device reached through the HID interface and turns its link messages into
 * events. openService binds the parent service to mHIDHandler, picks a device ID and registers the
 * handler. When the handler gets a connected message it restarts the static thread pool with an
 * InputRunnable and an EventRunnable, then queues a StatusUpdateEvent on the static eventQueue;
 * read messages become DataEvent objects on the same queue. Listeners added through the add
 * methods are called by MPosControllerHIDCallbacks. closeService undoes the connection state for
 * this device ID.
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

@SuppressWarnings({"unchecked"})
public class MPosControllerHID extends MPosControllerDevices {

    private static final String TAG = "MPosControllerHID";

    // Result of the last openService call, where 0 counts as success: the method stops early and
    // returns any nonzero value from the parent, and sets 1 when already connected.
    public long nRet = 0L;
    // Stays 0 until openService sets it; the connected case in the handler treats 0 as "no device
    // chosen" and closes the service instead of starting the tasks.
    public int mDevID = 0;
    // Set true only by the connected message, and cleared by the disconnected message and
    // closeService; openService refuses to run and directIO refuses to send while it decides so.
    public boolean isConnected = false;
    private int timeout = 0;

    CountDownTimer mCountDownTimer = null;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    // Static, so all instances share it; the handler fills it, EventRunnable receives it, and
    // shutdownThreadPool empties it.
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    // Static and shared by all instances; created lazily by getThreadPoolExecutor and set back to
    // null by shutdownThreadPool.
    private static ThreadPoolExecutor threadPoolExecutor;

    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    // Task queue of the pool; it has no bound, so tasks beyond the four threads wait here instead
    // of being rejected.
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
    private EventCallbacks eventCallbacks;
    // Used as both core and maximum size; executeRunnbles submits two tasks, so two threads stay
    // free.
    protected final static int MAXIMUN_POOL_SIZE = 4;

    // new Handler(Callback) binds to the Looper of the thread that builds this object, so the
    // instance must be created on a thread that has one.
    private final Handler mHIDHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Log.d(TAG, "mScaleHandler.handleMessage(" + msg + ")");

            switch (msg.what) {
                case 1: // state change
                    Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 1000: // disconnected
                            // Guard so a disconnect gives one status event per connection;
                            // repeated disconnect messages, or the one posted below after
                            // closeService has cleared the flag, queue nothing.
                            if(isConnected) {
                                isConnected = false;

                                try {
                                    eventQueue.put(new StatusUpdateEvent(MPosControllerHID.this, 2000));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 1002: // connected
                            // After closeService the flag is already false, so the self-posted
                            // disconnect message goes through the guard above without queuing an
                            // event.
                            if(mDevID == 0) {
                                closeService(0);
                                mHIDHandler.obtainMessage(1, 1000, 0).sendToTarget();
                            } else {
                                // Runs before the status event is queued because
                                // shutdownThreadPool clears eventQueue; queuing first would lose
                                // the event.
                                executeRunnbles();
                                isConnected = true;
                                try {
                                    eventQueue.put(new StatusUpdateEvent(MPosControllerHID.this, 2001));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                setReadMode(1);
                            }
                            break;
                    }
                    break;
                case 2: // 데이터 read
                    // msg.arg1 is the count of valid bytes. The log and the DataEvent trim to it.
                    byte[] buf = (byte[]) msg.obj;
                    String readMessage = new String(buf, 0, msg.arg1);
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(buf, 0, msg.arg1)) + "\nreadMessage: " + readMessage);

                    try {
                        // copyOfRange gives the event its own array of exactly arg1 bytes, so a
                        // later reuse of buf by the sender cannot change it.
                        eventQueue.put(new DataEvent(MPosControllerHID.this, Arrays.copyOfRange(buf, 0, msg.arg1)));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Returning false lets Handler.handleMessage run after this callback as well.
            return false;
        }
    });

    // Raw Vectors, hence the unchecked suppression; each list is locked on itself by its add,
    // remove and fire methods.
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    // Does nothing for HID and always reports 0.
    @Override
    public long selectForceConvertHIDInputDeviceTo(int modeHIDInputDevice) {
        return 0L;
    }

    @Override
    public long selectInterface(int interfaceType, String address) {
        return super.selectInterface(interfaceType, address);
    }

    @Override
    public int getCurrentDeviceID() {
        return mDevID;
    }

    // Example: already connected gives 1; an exception from the parent gives 1000; a nonzero
    // parent result is returned unchanged; otherwise the device ID becomes 20 and the result of
    // checkInvalidHandler is returned.
    public long openService(Context context) {
        nRet = 0L;

        if ( isConnected == true )
        {
            nRet = 1L;
            Log.i(TAG, "nRet = " + nRet);
            return nRet;
        }

        try {
            nRet = super.openService(context, mHIDHandler);
        }
        catch(Exception e){
            return 1000L;
        }

        if ( nRet != 0L )
            return nRet;


        // Must follow a successful parent openService, which is expected to prepare
        // mServiceManager.
        mServiceManager.setReaderQueue(readQueue);
        mDevID = 20;

        nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mHIDHandler);
        Log.i(TAG, "nRet = " + nRet);
        return nRet;
    }

    // Same path as openService(Context) but with the caller's device ID; passing 0 leads the later
    // connected message to close the service.
    public long openService(int deviceId, Context context) {
        nRet = 0L;

        if ( isConnected == true )
        {
            nRet = 1L;
            Log.i(TAG, "nRet = " + nRet);
            return nRet;
        }

        try {
            nRet = super.openService(context, mHIDHandler);
        }
        catch(Exception e){
            return 1000L;
        }

        if ( nRet != 0L )
            return nRet;


        mServiceManager.setReaderQueue(readQueue);
        mDevID = deviceId;

        nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mHIDHandler);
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

        // Runs first, while mDevID still names this device, because setReadMode targets mDevID.
        setReadMode(2);
        isConnected = false;

        if (mConnectivityManager != null) {
            // Removes this device from the connected list; the link itself is dropped only when no
            // device remains in that list.
            mConnectivityManager.setConnectedList(0, mDevID);

            if (mConnectivityManager.getConnectedListCnt() == 0)
                mConnectivityManager.disconnect(mHIDHandler); //disconnect

            // Clears the interface, address, handler and ID slots kept for mDevID; mDevID itself
            // is left unchanged.
            mConnectivityHandler.setInterface(0, mDevID);
            mConnectivityHandler.setInterfaceAddress(null, mDevID);
            mConnectivityHandler.setHandler(null, mDevID);
            mConnectivityManager.setDeviceID(0, mDevID);
        }

        super.closeService(this.timeout);

        return 0L;
    }

    @Override
    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Yields the same number as mDevID, widened to long.
        return Long.parseLong(Integer.toString(mDevID));
    }

    @Override
    public long getResult() {
        // Always 0.
        return 0L;
    }

    @Override
    public long directIO(byte[] writeMessage) {
        long result;
        if ( isConnected ) {
            // Points the parent at this device before sending; when not connected, 1006 is
            // returned and nothing is sent.
            setCurrentDeviceID(mDevID);
            result = super.directIO(writeMessage);
        }
        else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            result = 1006L;
        }

        return result;
    }

    @Override
    public long setReadMode(int mode) {
        Log.i(TAG, "++ setReadMode(" + mode + ") ++");
        // The parent acts on the current device ID, so it is set to mDevID first.
        setCurrentDeviceID(mDevID);

        return super.setReadMode(mode);
    }

    @Override
    public long getTransaction() {
        Log.i(TAG, "++ getTransactionControl() ++");

        return super.getTransaction();
    }

    @Override
    public long setTransaction(int isTransaction) {
        Log.i(TAG, "++ setTransaction(" + isTransaction + ") ++");
        return super.setTransaction(isTransaction);
    }

    // eventCallbacks is created once per instance.
    public void executeRunnbles() {
        // The tasks of an earlier connection never end by themselves and would hold the pool.
        shutdownThreadPool();
        if (eventCallbacks == null)
            eventCallbacks = createEventCallbacks();

        // The pool is static, so a later executeRunnbles on any instance stops these tasks as
        // well.
        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        // Synchronized so two threads cannot each create a pool; keep-alive 0 has no effect here
        // because core and maximum sizes match.
        if (threadPoolExecutor == null && this instanceof MPosControllerHID)
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
        return threadPoolExecutor;
    }

    protected void shutdownThreadPool() {
        // shutdownNow interrupts the running tasks; the loop then waits in steps of timeout
        // milliseconds, or 100 when timeout is not positive, until they end. An interrupt stops
        // the wait early, and the reference is cleared either way so the next
        // getThreadPoolExecutor builds a fresh pool.
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
                while (!threadPoolExecutor.awaitTermination((this.timeout > 0 ? this.timeout : 100), TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                threadPoolExecutor = null;
            }
        }

        // Runs even when no pool existed, so events queued before a reconnect are dropped.
        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks() {
        // Null until the first executeRunnbles call.
        return eventCallbacks;
    }

    protected EventCallbacks createEventCallbacks() {
        // Overridable so a subclass can supply its own dispatch.
        return new MPosControllerHIDCallbacks();
    }

    public void addDataListener(DataListener listener) {
        synchronized (dataListeners) {
            // Vector allows duplicates: a listener added twice is called twice, and one
            // removeElement drops only the first copy.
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


    // Each fire method holds the list's lock for the whole loop and calls listeners in the order
    // they were added, so a slow listener delays add and remove calls on that list.
    protected class MPosControllerHIDCallbacks implements EventCallbacks {
        public MPosControllerDevices getEventSource() {
            // Event source is the outer controller, not this callback object.
            return MPosControllerHID.this;
        }

        @Override
        public void fireDataEvent(DataEvent dataEvent) {
            synchronized (dataListeners) {
                for ( int i=0; i < dataListeners.size(); i++ )
                    ((DataListener)dataListeners.elementAt(i)).dataOccurred(dataEvent);
            }
        }

        @Override
        public void fireDirectIOEvent(DirectIOEvent directIOEvent) {
            synchronized (directIOListeners) {
                for ( int i=0; i < directIOListeners.size(); i++ )
                    ((DirectIOListener)directIOListeners.elementAt(i)).directIOOccurred(directIOEvent);
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent errorEvent) {
            // Same locking and call order as the other fire methods.
            synchronized (errorListeners) {
                for ( int i=0; i < errorListeners.size(); i++ )
                    ((ErrorListener)errorListeners.elementAt(i)).errorOccurred(errorEvent);
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent) {
            synchronized (outputCompleteListeners) {
                for ( int i=0; i < outputCompleteListeners.size(); i++ )
                    ((OutputCompleteListener)outputCompleteListeners.elementAt(i)).outputCompleteOccurred(outputCompleteEvent);
            }
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {
            synchronized (statusUpdateListeners) {
                for ( int i=0; i < statusUpdateListeners.size(); i++ )
                    ((StatusUpdateListener)statusUpdateListeners.elementAt(i)).statusUpdateOccurred(statusUpdateEvent);
            }
        }
    }
}
