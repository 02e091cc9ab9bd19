/*
 * Opens a device-configuration connection to the controller and exchanges configuration commands
 * with it over the parent's connectivity manager. Each query sets the service manager to process
 * 1016, writes one command, waits up to 3 s for one reply on the shared reader queue, then clears
 * that queue and restores process 1000. Connection state reaches mDeviceConfigHandler; state 1002
 * with a known device ID starts input, print and event runnables on a static four-thread pool.
 * Those runnables are linked by static queues, and events reach the registered listeners through
 * the inner callbacks class. Call selectInterface and then openService before any query.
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
import com.bixolon.mpos.services.runnable.PrintRunnable;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerDeviceConfig extends MPosControllerDevices {
    private static final String TAG = "MPosControllerDeviceConfig";

    /**
     * Result of the most recent openService; it is public and overwritten on every call.
     */
    public long nRet = 0L;
    /**
     * Set in openService from DEVICE_255; closeService clears this device's slots by it, and the
     * state-1002 message treats zero as not opened.
     */
    public int mDevID = 0;
    /**
     * Never assigned in this class, so it stays 0 and shutdownThreadPool waits in 100 ms slices.
     */
    private int timeout = 0;

    CountDownTimer mCountDownTimer = null;
    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<>();

    /* Run control */
    @Override
    public long selectInterface(int interfaceType, String address){
        return super.selectInterface(interfaceType, address);
    }

    public long openService(Context context) {
        Log.i(TAG, "++ openService() ++");
        // Reset so a failed path never reports the previous call's result.
        nRet = 0L;
        //1. Connect
        if(mIsConnected) {
            // Already connected: returns 1 without opening again or waiting.
            nRet = 1L;
        } else {
            // Any exception from the parent open maps to 1000, the same code returned when the
            // connection is not up after the wait.
            try {
                nRet = super.openService(context, mDeviceConfigHandler);
            } catch (Exception e) {
                return 1000L;
            }

            // A nonzero parent result is returned before the reader queue or device ID is set up.
            if(nRet != 0L){
                return nRet;
            }

            //2. init serviceManager
            mServiceManager.setReaderQueue(readQueue);
            // The device ID comes from the first entry of DEVICE_255; checkInvalidHandler receives
            // it with this class's handler, so state messages for this connection reach
            // mDeviceConfigHandler.
            mDevID = Integer.parseInt(Devices.DEVICE_255[0]);
            nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mDeviceConfigHandler);

            //3. check connect
            try {
                // A fixed 5 s pause blocks the caller; the result then depends only on
                // mIsConnected. An interrupt ends the pause early and the check runs at once.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "mIsConnected : "+mIsConnected);
            if(!mIsConnected){
                return 1000L;
            }
        }
        // On success this is the value returned by checkInvalidHandler.
        return nRet;
    }

    public long openService(int devID, Context context){
        Log.i(TAG, "++ openService(devID : " + devID + ") ++");
        // devID is only logged; the device ID always comes from DEVICE_255 in the other overload.
        nRet = openService(context);
        return nRet;
    }

    @Override
    public long closeService(int closeTimeout) {
        Log.i(TAG, "++ closeService(closeTimeout : " + closeTimeout + ") ++");
        // The shared link is disconnected only when no device is left on the connected list;
        // otherwise only this device's entry is cleared.
        if(mConnectivityManager != null){
            mConnectivityManager.setConnectedList(0, mDevID);
            if(mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mDeviceConfigHandler);
            }

            //2. init serviceManager
            mConnectivityHandler.setInterface(0, mDevID);
            // The interface, address, handler and device ID slots for mDevID are reset to 0 or
            // null.
            mConnectivityHandler.setInterfaceAddress(null, mDevID);
            mConnectivityHandler.setHandler(null, mDevID);
            mConnectivityManager.setDeviceID(0, mDevID);
        }
        super.closeService(timeout);
        // Always returns 0, whatever the parent close did.
        return 0L;
    }

    @Override
    public boolean isOpen() {
        // Reflects the last connection state, which this class only reads.
        return mIsConnected;
    }

    //publish class method
    public int[] searchDevices() {
        Log.i(TAG, "++ getSearchDevice() ++");
        int data[] = null;
        byte[] byteData = null;

        // With interface type 0 nothing is sent and null is returned; the same happens when not
        // connected.
        if(mInterfaceType == 0){
            return data;
        }

        if(mIsConnected){
            // Sets process 1016 for the exchange and restores 1000 afterwards, the same bracket
            // every query here puts around its poll of the reader queue.
            MPosControllerDevices.getServiceManager().setProcess(1016);

            //1. Send command
            mServiceManager.getConnectivityManager().write(0,
                    Command.PNP_DISABLE);

            try {
                // Waits at most 3000 ms for one reply; a timeout or an interrupt leaves byteData
                // null.
                byteData = MPosControllerDevices.getServiceManager().
                        getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(byteData != null){
                //2. set data
                data = new int[byteData.length];
                for (int i = 0; i < byteData.length; i++) {
                    // Masking yields unsigned values 0..255, so byte 0xFF becomes 255 rather than
                    // -1.
                    data[i] = byteData[i] & 0xff;
                }
                Log.d(TAG, "data [ "+byteData.length+"] : "+Utility.toHexString(byteData));
            } else {
                // After a timeout the command is sent once more with another 3 s wait, so the call
                // can take about 6 s and returns null if both waits fail.
                Log.d(TAG, "data is null");
                //2. Send command
                mServiceManager.getConnectivityManager().write(0,
                        Command.PNP_DISABLE);

                try {
                    byteData = MPosControllerDevices.getServiceManager().
                            getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(byteData != null){
                    //2. set data
                    data = new int[byteData.length];
                    for (int i = 0; i < byteData.length; i++) {
                        data[i] = byteData[i] & 0xff;
                    }
                    Log.d(TAG, "data [ "+byteData.length+"] : "+Utility.toHexString(byteData));
                }
            }

            // Drops any extra or late reply so the next query does not read it as its own.
            MPosControllerDevices.getServiceManager().getReaderQueue().clear();
            MPosControllerDevices.getServiceManager().setProcess(1000);
        }

        return data;
    }

    public String[] getCustomDevices(int devID) {
        Log.i(TAG, "++ getCustomDeviceList("+devID+") ++");
        String customDevices[] = null;
        byte data[] = null;

        MPosControllerDevices.getServiceManager().setProcess(1016);
        // Command bytes plus one device index byte from convertCmd.
        ByteBuffer bb = ByteBuffer.allocate(Command.GET_CUSTOM_DEVICE.length + 1);
        bb.put(Command.GET_CUSTOM_DEVICE);
        // For example devID 30 gives index 2; an unmapped ID gives 0.
        bb.put((byte) convertCmd(devID));

        mServiceManager.getConnectivityManager().write(0,
                bb.array());

        //1. Wait Response
        try {
            // This unconditional 3 s sleep comes before the 3 s poll, so the call takes from 3 to
            // about 6 s.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            data = MPosControllerDevices.getServiceManager().
                    getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cleared before the reply is parsed, so leftovers cannot reach later queries.
        MPosControllerDevices.getServiceManager().getReaderQueue().clear();
        MPosControllerDevices.getServiceManager().setProcess(1000);

        //2. Set device List
        if(data != null){
            // after a 2-byte prefix, each entry is 4 bytes: VID (2) and PID (2)
            customDevices = new String[ ((data.length -2)/4) ];
            // Each byte gives two hex characters, so the loop starts at 4 to skip the prefix and
            // steps 8 per entry. Reply 00 01 04 B8 0E 15 gives "000104B80E15", an array of (6-2)/4
            // = 1, and entry "04B8&0E15".
            String msg = Utility.toHexStringNoSpace(data);
            for (int i = 4, j = 0; i < msg.length(); i=i+8, j++) {
                int numVID = Integer.parseInt(msg.substring(i, i + 4), 16);
                int numPID = Integer.parseInt(msg.substring(i + 4, i + 8), 16);
                Log.d(TAG, "numVID : "+numVID);
                Log.d(TAG, "numPID : "+numPID);
                // Printed as four hex digits, the form addCustomDevice and delCustomDevice take:
                // a VID of 0x04B8 becomes "04B8".
                customDevices[j] = String.format("%04X", numVID)+
                        "&" +
                        String.format("%04X", numPID);
            }
        }

        return customDevices;
    }

    public long addCustomDevice(int devID, String vendor, String product) {
        Log.i(TAG, "++ addCustomDevice( "+devID+","+vendor+","+product+")");
        // Vendor and product must each be exactly four hex characters; otherwise 1004 is returned
        // and nothing is sent. A non-hex character makes parseInt throw.
        if(vendor.length() != 4){
            return 1004L;
        }
        if(product.length() != 4){
            return 1004L;
        }

        // Layout: command, device index, VID high byte, VID low byte, PID high byte, PID low byte.
        ByteBuffer bb = ByteBuffer.allocate(Command.ADD_CUSTOM_DEVICE.length + 1 + 2 + 2);
        bb.put(Command.ADD_CUSTOM_DEVICE);
        bb.put((byte)convertCmd(devID));
        // Each code is sent high byte first: "04B8" becomes 0x04 then 0xB8.
        bb.put((byte) Integer.parseInt(vendor.substring(0, 2), 16));
        bb.put((byte) Integer.parseInt(vendor.substring(2, 4), 16));
        bb.put((byte) Integer.parseInt(product.substring(0, 2), 16));
        bb.put((byte) Integer.parseInt(product.substring(2, 4), 16));

        mServiceManager.getConnectivityManager().write(0,
                bb.array());

        // No reply is read, so 0 means only that the write was issued.
        return 0L;
    }

    public long delCustomDevice(int devID, String vendor, String product) {
        Log.i(TAG, "++ delCustomDevice( "+devID+","+vendor+","+product+")");
        // Same length checks and byte layout as addCustomDevice, but with the delete command.
        if(vendor.length() != 4){
            return 1004L;
        }
        if(product.length() != 4){
            return 1004L;
        }

        ByteBuffer bb = ByteBuffer.allocate(Command.DEL_CUSTOM_DEVICE.length + 1 + 2 + 2);
        bb.put(Command.DEL_CUSTOM_DEVICE);
        bb.put((byte)convertCmd(devID));
        bb.put((byte) Integer.parseInt(vendor.substring(0, 2), 16));
        bb.put((byte) Integer.parseInt(vendor.substring(2, 4), 16));
        bb.put((byte) Integer.parseInt(product.substring(0, 2), 16));
        bb.put((byte) Integer.parseInt(product.substring(2, 4), 16));

        mServiceManager.getConnectivityManager().write(0,
                bb.array());

        return 0L;
    }

    public long reInitCustomDeviceType(){
        Log.i(TAG, "++ reInitCustomDeviceType( ) ++");

        // Sent without a device index, and no reply is awaited.
        mServiceManager.getConnectivityManager().write(0,
                Command.RE_INIT_CUSTOM_DEVICE);

        return 0L;
    }

    public String[] getUSBDevices(){
        Log.i(TAG, "++ getUSBDevices( ) ++");
        String usbDevices[] = null;
        byte data[] = null;

        //1. Send command
        MPosControllerDevices.getServiceManager().setProcess(1016);
        // Asks for the VID/PID list, parsed below in the same layout as getCustomDevices.
        mServiceManager.getConnectivityManager().write(0,
                Command.LIST_USB_ID);

        //2. Wait Response
        try {
            data = MPosControllerDevices.getServiceManager().
                    getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MPosControllerDevices.getServiceManager().getReaderQueue().clear();
        MPosControllerDevices.getServiceManager().setProcess(1000);

        //3. Set device List
        if(data != null){
            // after a 2-byte prefix, each entry is 4 bytes: VID (2) and PID (2)
            usbDevices = new String[ ((data.length -2)/4) ];
            // Same parsing as getCustomDevices: 4 hex characters of prefix, then 8 per VID&PID
            // entry.
            String msg = Utility.toHexStringNoSpace(data);
            for (int i = 4, j = 0; i < msg.length(); i=i+8, j++) {
                int numVID = Integer.parseInt(msg.substring(i, i + 4), 16);
                int numPID = Integer.parseInt(msg.substring(i + 4, i + 8), 16);
                Log.d(TAG, "numVID : "+numVID);
                Log.d(TAG, "numPID : "+numPID);
                usbDevices[j] = String.format("%04X", numVID)+
                        "&" +
                        String.format("%04X", numPID);
            }
        }
        return usbDevices;
    }

    public String getUSBDevice(int devID){
        Log.i(TAG, "++ getUSBDevice("+devID+") ++");
        String usbDevice = null;
        byte data[] = null;

        //1. Send command
        MPosControllerDevices.getServiceManager().setProcess(1016);
        // Unlike the custom-device commands, this sends devID as a raw byte, not through
        // convertCmd.
        ByteBuffer bb = ByteBuffer.allocate(Command.FIND_DEVICE_MATCH_USB_VID_PID.length + 1);
        bb.put(Command.FIND_DEVICE_MATCH_USB_VID_PID);
        bb.put((byte) devID);

        mServiceManager.getConnectivityManager().write(0,
                bb.array());

        //2. Wait Response
        try {
            data = MPosControllerDevices.getServiceManager().
                    getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MPosControllerDevices.getServiceManager().getReaderQueue().clear();
        MPosControllerDevices.getServiceManager().setProcess(1000);

        //3. Set device List
        if(data != null){
            // The reply is read as one pair from its first four bytes with no prefix: 04 B8 0E 15
            // gives "04B8&0E15".
            String msg = Utility.toHexStringNoSpace(data);
            int numVID = Integer.parseInt(msg.substring(0, 4), 16);
            int numPID = Integer.parseInt(msg.substring(4, 8), 16);
            Log.d(TAG, "numVID : "+numVID);
            Log.d(TAG, "numPID : "+numPID);
            usbDevice = String.format("%04X", numVID) +
                    "&" +
                    String.format("%04X", numPID);
        }

        return usbDevice;
    }

    public long setSerialConfig(int devID, int baudRate, int dataBit, int parityBit, int stopBit, int handshaking){
        Log.i(TAG, "++ setSerialConfig( "+baudRate+","+dataBit+","+parityBit+","+stopBit+","+handshaking+")");

        //1. Send command
        ByteBuffer bb = ByteBuffer.allocate(Command.SET_SERIAL_CONFIG_FLOW.length + 1 + 5);
        // Command, devID, then the five settings, one byte each; a cast keeps only the low 8 bits,
        // so 115200 (0x1C200) would go out as 0x00 and each value must be a code from 0 to 255.
        bb.put(Command.SET_SERIAL_CONFIG_FLOW);
        bb.put((byte) devID);
        bb.put((byte) baudRate);
        bb.put((byte) dataBit);
        bb.put((byte) parityBit);
        bb.put((byte) stopBit);
        bb.put((byte) handshaking);

        mServiceManager.getConnectivityManager().write(0,
                bb.array());

        // Returns 0 without waiting for an acknowledgement.
        return 0L;
    }

    public int[] getSerialConfig(int devID){
        // Same query bracket as the other readers: process 1016, write, poll for up to 3 s, clear,
        // process 1000.
        MPosControllerDevices.getServiceManager().setProcess(1016);

        ByteBuffer bb = ByteBuffer.allocate(Command.GET_SERIAL_CONFIG_FLOW.length + 1);
        bb.put(Command.GET_SERIAL_CONFIG_FLOW);
        bb.put((byte) devID);

        mServiceManager.getConnectivityManager().write(0,
                bb.array());

        int data[] = null;
        //2. Wait Response
        byte byteData[] = null;
        try {
            byteData = MPosControllerDevices.getServiceManager().
                    getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(byteData != null){
            //3. set data
            data = new int[byteData.length];
            for (int i = 0; i < byteData.length; i++) {
                // The reply is returned as unsigned ints without further parsing; its layout is
                // left to the caller.
                data[i] = byteData[i] & 0xff;
            }
            Log.d(TAG, "data [ "+byteData.length+"] : "+Utility.toHexString(byteData));
        } else {
            Log.d(TAG, "data is null");
        }

        MPosControllerDevices.getServiceManager().getReaderQueue().clear();
        MPosControllerDevices.getServiceManager().setProcess(1000);

        return data;
    }

    public String getBgateSerialNumber() {
        MPosControllerDevices.getServiceManager().setProcess(1016);

        // The serial number comes back as the single reply on the reader queue.
        mServiceManager.getConnectivityManager().write(0,
                Command.PRINTER_READ_SERIAL_NUMBER);

        //2. Wait Response
        String data = null;
        byte byteData[] = null;
        try {
            byteData = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(byteData != null){
            //3. set data
            data = new String(byteData);
            Log.d(TAG, "data [ "+byteData.length+"] : "+Utility.toHexString(byteData));
            Log.d(TAG, "serialNumber: "+data);
        } else {
            Log.d(TAG, "data is null");
        }

        MPosControllerDevices.getServiceManager().getReaderQueue().clear();
        MPosControllerDevices.getServiceManager().setProcess(1000);

        return data;
    }

    public void executeRunnbles(){
        // The tasks of an earlier connection never end by themselves and would hold the pool.
        shutdownThreadPool();
        // The callbacks object is created once and kept across reconnects.
        if (eventCallbacks == null)
            eventCallbacks = createEventCallbacks();

        //input
        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));

        //print
        if(mServiceManager != null){
            // PrintRunnable starts only when both managers exist, since it is built with the
            // connectivity manager; InputRunnable and EventRunnable start either way.
            if(mServiceManager.getConnectivityManager() != null){
                getThreadPoolExecutor().execute(new PrintRunnable(this,
                        printQueue, eventQueue, outputIDQueue,
                        mServiceManager.getConnectivityManager()));
            }
        }

        //event
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }


    /**
     * Core and maximum are both 4; executeRunnbles submits at most three long-running tasks, so
     * one thread stays free.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Static, so one pool serves all instances; getThreadPoolExecutor creates it lazily and
     * shutdownThreadPool sets it back to null.
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    /**
     * Static queues shared by all instances: openService installs readQueue in the service
     * manager, and the other queues link the input, print and event runnables.
     */
    protected static final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<>();
    //Handler
    private final Handler mDeviceConfigHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mDeviceConfig.handleMessage("+msg+")");
            // What 1 carries a connection state in arg1; what 2 carries received bytes in obj with
            // their length in arg1.
            switch (msg.what) {
                case 1:
                    Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // State 1000 closes the service and queues status 2000 for EventRunnable to
                    // deliver.
                    if(msg.arg1 == 1000){
                        closeService(0);
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosControllerDeviceConfig.this, 2000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if(msg.arg1 == 1002){
                        //start executeRunnbles
                        if(mDevID == 0) {
                            closeService(0);
                            mDeviceConfigHandler.obtainMessage(1,
                                    1000, 0).sendToTarget();

                        } else {
                            // Runnables start before status 2001 is queued, so EventRunnable is
                            // running to deliver it.
                            executeRunnbles();
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerDeviceConfig.this, 2001));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 2:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes are valid; this data is logged and not queued.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1)) + "\nreadMessage: " + readMessage);
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage after this callback.
            return false;
        }
    });

    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        // Created lazily inside a synchronized method, so concurrent callers get one pool;
        // keep-alive 0 has no effect since core equals maximum.
        if (threadPoolExecutor == null && this instanceof MPosControllerDeviceConfig) {
            threadPoolExecutor = new ThreadPoolExecutor(
                    MAXIMUN_POOL_SIZE,       
                    MAXIMUN_POOL_SIZE,      
                    0,       
                    TimeUnit.MILLISECONDS,         
                    workQueue                           
            );
        }
        return threadPoolExecutor;
    }

    /**
     * This method should be called to release ThreadPoolExecutor when it is no longer needed.
     */
    protected void shutdownThreadPool() {
        if(threadPoolExecutor != null) {
            // shutdownNow interrupts the running tasks; the loop then waits in slices of 100 ms,
            // or timeout when positive, until all have ended.
            threadPoolExecutor.shutdownNow();

            try {
                while (!(threadPoolExecutor.awaitTermination((timeout <= 0)?100:timeout, TimeUnit.MILLISECONDS))){
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }finally {
                // Nulled even after an interrupt, so the next getThreadPoolExecutor builds a fresh
                // pool.
                threadPoolExecutor = null;
            }
        }
        // Runs even with no pool, so no queued task carries over to the next pool.
        workQueue.clear();
    }

    /** The built-in event dispatcher which handles all built-in events. */
    private EventCallbacks eventCallbacks;
    public EventCallbacks getEventCallbacks() {
        // Null until executeRunnbles first runs.
        return eventCallbacks;
    }

    /**
     * Dispatches events to the registered listeners.
     */
    protected class MPosControllerDeviceConfigCallbacks implements EventCallbacks {
        public MPosControllerDevices getEventSource() {
            // The outer instance is the source of every event this dispatcher fires.
            return MPosControllerDeviceConfig.this;
        }
        @Override
        public void fireDataEvent(DataEvent e) {
            // Each fire method holds its listener vector's lock for the whole loop and calls
            // listeners in registration order, so add or remove calls from other threads wait
            // until dispatch ends.
            synchronized(MPosControllerDeviceConfig.this.dataListeners){
                for(int i = 0; i < MPosControllerDeviceConfig.this.dataListeners.size(); i++) {
                    DataListener tmpListener = (DataListener) MPosControllerDeviceConfig.this.dataListeners.elementAt(i);
                    tmpListener.dataOccurred(e);
                }
            }
        }
        @Override
        public void fireDirectIOEvent(DirectIOEvent e) {
            synchronized(MPosControllerDeviceConfig.this.directIOListeners){
                for(int i = 0; i < MPosControllerDeviceConfig.this.directIOListeners.size(); i++) {
                    DirectIOListener tmpListener = (DirectIOListener) MPosControllerDeviceConfig.this.directIOListeners.elementAt(i);
                    tmpListener.directIOOccurred(e);
                }
            }
        }
        @Override
        public void fireErrorEvent(ErrorEvent e) {
            synchronized(MPosControllerDeviceConfig.this.errorListeners){
                for(int i = 0; i < MPosControllerDeviceConfig.this.errorListeners.size(); i++) {
                    ErrorListener tmpListener = (ErrorListener) MPosControllerDeviceConfig.this.errorListeners.elementAt(i);
                    tmpListener.errorOccurred(e);
                }
            }
        }
        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
            synchronized(MPosControllerDeviceConfig.this.outputCompleteListeners){
                for(int i = 0; i < MPosControllerDeviceConfig.this.outputCompleteListeners.size(); i++) {
                    OutputCompleteListener tmpListener = (OutputCompleteListener) MPosControllerDeviceConfig.this.outputCompleteListeners.elementAt(i);
                    tmpListener.outputCompleteOccurred(e);
                }
            }
        }
        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            synchronized(MPosControllerDeviceConfig.this.statusUpdateListeners){
                for(int i = 0; i < MPosControllerDeviceConfig.this.statusUpdateListeners.size(); i++) {
                    StatusUpdateListener tmpListener = (StatusUpdateListener) MPosControllerDeviceConfig.this.statusUpdateListeners.elementAt(i);
                    tmpListener.statusUpdateOccurred(e);
                }
            }
        }
    }

    /** List of registered event listeners. */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    /** An event dispatcher method used by subclasses to create their default event callback dispatcher. */
    protected EventCallbacks createEventCallbacks() { return new MPosControllerDeviceConfigCallbacks(); }

    /**
     * Registers a DataListener object to receive events from this device.
     * @param l DataListener
     * @return none
     */
    public void addDataListener(DataListener l) {
        // Duplicates are kept, so a listener added twice is called twice per event.
        synchronized (dataListeners) {
            dataListeners.addElement(l);
        }
    }
    /**
     * Removes a DataListener object.
     * @param l DataListener
     * @return none
     */
    public void removeDataListener(DataListener l) {
        synchronized (dataListeners) {
            // Removes only the first matching entry; an absent listener is ignored.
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

    // maps a device ID to the device index used by the custom device commands
    private int convertCmd(int devID){
        int cmd;
        // IDs 1 and 10 both map to index 1, and 30 through 130 map to 2 through 9; any other ID,
        // such as 20, gives 0.
        switch (devID){
            case 1:
            case 10:
                cmd = 1;
                break;
            case 30:
                cmd = 2;
                break;
            case 40:
                cmd = 3;
                break;
            case 60:
                cmd = 4;
                break;
            case 70:
                cmd = 5;
                break;
            case 80:
                cmd = 6;
                break;
            case 110:
                cmd = 7;
                break;
            case 120:
                cmd = 8;
                break;
            case 130:
                cmd = 9;
                break;
            default:
                cmd = 0;
                break;
        }
        return cmd;
    }
}
