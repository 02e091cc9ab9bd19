/*
 * Picks a controller link (Bluetooth, two network types or USB), opens it through one shared
 * ServiceManager, and frames raw commands sent to the controller. selectInterface and
 * selectCommandMode store the link type, address, port and command mode in static fields;
 * openService reads them to reuse a matching open link or connect a new one that feeds readQueue.
 * directIO, setReadMode and setTransaction need openService to have run first, since they write
 * through the shared manager's ConnectivityManager. closeService releases the shared manager only
 * once no links remain.
 */
package com.bixolon.mpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.config.util.MPosControllerLookup;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class MPosControllerDevices {
    /**
     * Static, so every instance shares one manager; it is created by the first openService call
     * and cleared by closeService.
     */
    public static ServiceManager mServiceManager = null;
    private static final String TAG = "MPosControllerDevices";
    /**
     * Passed only to the network connect call in openService.
     */
    private int timeout = 0;
    /**
     * Static, so a mode chosen on any instance applies to all; mode 0 is the only one in which
     * setReadMode and setTransaction send framing commands.
     */
    private static int mCommandMode;
    public MPosControllerConfig mMPosControllerConfig;
    public MPosControllerConfig mPosControllerConfig;
    public ConnectivityHandler mConnectivityHandler;
    public ConnectivityManager mConnectivityManager;
    /**
     * Set by selectInterface; 0 makes openService fail with 1001.
     */
    public static int mInterfaceType;
    /**
     * Gates the reuse loop in openService: while false, it always tries a fresh connect.
     */
    public static boolean mIsConnected = false;
    /**
     * Appended as one byte to framing commands, so only its low 8 bits reach the device.
     */
    private int mCurDevID = 0;
    public static boolean DF = false;
    public static String mAddress = null;
    public static int mPort = 0;
    protected volatile int outputID;
    /**
     * 1 while a page transaction opened by setTransaction is open, 0 otherwise.
     */
    protected int transaction;
    // 비동기 모드
    public boolean asyncMode;
    private boolean isPrinterPageMode = false;

    protected static final BlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
    /**
     * Handed to every connect call, so data read from the link lands in this shared queue.
     */
    protected static final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<>();

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    public void initInterface() {
        mInterfaceType = 0;
    }

    /**
     * Returns the address of the first device in the lookup's list whose name equals printerName,
     * or null when the list is null, no name matches, or reading the devices throws
     * IllegalStateException. Devices with a null name never match, since equals on a null argument
     * returns false.
     */
    private String getBluetoothAddress(String printerName) {
        Log.i(TAG, "++ getBluetoothAddress(printerName : " + printerName + ") ++");

        String mBTAddress = null;
        String[] strPrinterName;
        String[] strPrinterAddress;
        Set<BluetoothDevice> bluetoothDeviceSet = MPosControllerLookup.getBluetoothDevicesList();

        if (bluetoothDeviceSet == null) {
            Log.i(TAG, "bluetoothDeviceSet is null");
            return mBTAddress;
        }

        try {
            int setSize = bluetoothDeviceSet.size();
            strPrinterName = new String[setSize];
            strPrinterAddress = new String[bluetoothDeviceSet.size()];
            int iCnt = 0;
            for ( BluetoothDevice p : bluetoothDeviceSet ) {
                strPrinterName[ iCnt ] = p.getName();
                strPrinterAddress[ iCnt ] = p.getAddress();
                Log.i(TAG, "[" + strPrinterName[ iCnt ] + "] : " + strPrinterAddress[ iCnt ]);
                iCnt++;
            }

            // bluetooth printer device matching
            for (int i = 0; i < setSize; i++) {
                if (!printerName.equals(strPrinterName[ i ])) continue;

                mBTAddress = strPrinterAddress[ i ];
                break;
            }

            if(mBTAddress != null) {
                Log.i(TAG, "mBTAddress : " + mBTAddress);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return mBTAddress;
    }

    public long selectInterface(int interfaceType, String address) {
        Log.i(TAG, "++ selectInterface(interfaceType : " + interfaceType + ", address : " + address + ") ++");
        long ret = 0;

        // Stored before validation, so a failed call still changes the type openService will use.
        mInterfaceType = interfaceType;
        if (interfaceType == 4) { // Bluetooth
            // addresses with these prefixes are used as given; anything else is looked up as a device name
            if (address.indexOf("74:F0:7D") >= 0 || address.indexOf("00:06") >= 0 || address.indexOf("00:10") >= 0 ||
                    address.indexOf("00:15") >= 0 || address.indexOf("00:19") >= 0) {
                mAddress = address;
            } else {
                mAddress = getBluetoothAddress(address);

                if (mAddress != null)
                    ret = 0;
                else
                    ret = 1004;
                Log.i(TAG, "mAddress : " + address + ") ++");
            }
        } else if (interfaceType == 1) {
            // Types 1 and 2 parse the address identically.
            String ary[] = address.split("[:]");
            if (ary.length == 2) {
                mAddress = ary[0];
                try {
                    mPort = Integer.parseInt(ary[1]);
                } catch (NumberFormatException e) {
                    ret = 1004;
                }
            } else if (ary.length == 1) // to check that format is like 192.168.1.222
            {
                ary = address.split("[.]");
                if (ary.length == 4) {
                        mAddress = address;
                        mPort = 9100;
                    } else
                        ret = 1004;
            } else
                ret = 1004;

        } else if (interfaceType == 2) {
            String ary[] = address.split("[:]");
            if (ary.length == 2) {
                mAddress = ary[0];
                try {
                    mPort = Integer.parseInt(ary[1]);
                } catch (NumberFormatException e) {
                    ret = 1004;
                }
            } else if (ary.length == 1) // to check that format is like 192.168.1.222
            {
                ary = address.split("[.]");
                if (ary.length == 4) {
                    mAddress = address;
                    mPort = 9100;
                } else
                    ret = 1004;
            } else
                ret = 1004;

        } else if (interfaceType == 8) {
            // Type 8 keeps the address exactly as given, with no check.
            mAddress = address;
        }

        return ret;
    }

    public int getCurrentDeviceID() {
        return mCurDevID;
    }

    public void setCurrentDeviceID(int devId) {
        mCurDevID = devId;
    }

    public int getSelectCommandMode() {
        return mCommandMode;
    }

    public long selectCommandMode(int mode) {
        mCommandMode = mode;
        return 0;
    }

    public boolean getPrinterPageMode() {
        return isPrinterPageMode;
    }

    public void setPrinterPageMode(boolean mode) {
        isPrinterPageMode = mode;
    }

    public long setTimeout(int timeout) {
        this.timeout = timeout;
        return 0;
    }

    public void setOutputID(int id) {
        outputID = id;
    }

    /**
     * Pre-increments and returns the new value, so an ID of 0 yields 1.
     */
    public int increateAndGetOutputID() {
        outputID++;
        return outputID;
    }

    public static ServiceManager getServiceManager() {
        return mServiceManager;
    }

    // device 에서는 device ID 로 호출.
    public long openService(int deviceId, Context context, Handler handler) throws Exception {
        Log.i(TAG, "++ openService(" + deviceId + "," + handler + ") ++");

        return openService(context, handler);
    }

    /**
     * Returns 0, 1001 when no interface was selected, 1000 on any exception, or for Bluetooth the
     * result of connect.
     */
    public long openService(Context context, Handler handler) throws Exception {
        Log.i(TAG, "++ openService(" + handler + ") ++");

        long nRet = 0;
        try {
            // Built once; later calls keep the first context and handler even when passed others.
            if (mServiceManager == null) {
                mServiceManager = new ServiceManager(context, handler);

            }

            //커맨드 모드를 판단.
            mServiceManager.getConnectivityManager().selectCommandMode(mCommandMode);

            mConnectivityHandler = mServiceManager.getConnectivityHandler();
            mConnectivityManager = mServiceManager.getConnectivityManager();
            mMPosControllerConfig = mServiceManager.getMPosControllerConfig();

            if (mInterfaceType != 0) {
                if (mMPosControllerConfig == null) {
                    Log.i(TAG, "mMPosControllerConfig == null");
                    mMPosControllerConfig = new MPosControllerConfig();
                    mServiceManager.setMPosControllerConfig(mMPosControllerConfig);
                } else {
                    Log.i(TAG, "mMPosControllerConfig != null");
                }

                Log.i(TAG, "mInterfaceType :   " + mInterfaceType);

                byte[] list = mServiceManager.getConnectivityManager().getConnectedList();
                boolean connected = false;
                // Only while the link is up. Device id 0 is skipped. A USB entry (16) counts as
                // already connected only when USB is asked for and it has no address; any other
                // entry counts only when its address equals mAddress. The first match posts
                // message 1 with 1002: one link, one 2001.
                for (int i = 0; mIsConnected && i < list.length; i++) {
                    // Masking with 0xff treats each list byte as an unsigned device id from 0 to
                    // 255.
                    if ((list[i] & 0xff) == 0) continue;

                    if (mServiceManager.getConnectivityManager().getInterface(list[i] & 0xff) == 16) {
                        if (mInterfaceType == 16 && mServiceManager.getConnectivityManager().getInterfaceAddress(list[i] & 0xff) == null) {
                            Log.i(TAG, "getInterfaceAddress(list[ + " + i + "]) : " + mServiceManager.getConnectivityManager().getInterfaceAddress(list[i] & 0xff));
                            handler.obtainMessage(1, 1002, 0).sendToTarget();
                        } else
                            continue;
                    } else if (mServiceManager.getConnectivityManager().getInterfaceAddress(list[i] & 0xff).equals(mAddress)) {
                        Log.i(TAG, "getInterfaceAddress(list[ + " + i + "]) : " + mServiceManager.getConnectivityManager().getInterfaceAddress(list[i] & 0xff));
                        handler.obtainMessage(1, 1002, 0).sendToTarget();
                    } else {
                        continue;
                    }

                    connected = true;
                    break;
                }

                if (!connected) {
                    switch (mInterfaceType) {
                        case 4: {
                            Log.i(TAG, "mInterfaceType : MPOS_INTERFACE_BLUETOOTH");
                            Log.i(TAG, "mAddress : " + mAddress);
                            // Only the Bluetooth branch passes connect's result back to the
                            // caller; the USB and network branches leave nRet at 0.
                            nRet = mConnectivityManager.connect(mAddress, readQueue);
                        }
                        break;

                        case 16: {
                            Log.i(TAG, "mInterfaceType : MPOS_INTERFACE_USB");
                            mConnectivityManager.connect(readQueue);
                        }
                        break;

                        case 2:
                        case 1: {
                            Log.i(TAG, "mInterfaceType : MPOS_INTERFACE_WIFI");
                            Log.i(TAG, "mAddress : " + mAddress);
                            Log.i(TAG, "mPort : " + mPort);
                            mConnectivityManager.connect(mAddress, mPort, timeout, readQueue);
                        }
                        break;
                    }
                }
            } else {
                Log.i(TAG, "mInterfaceType : MPOS_FAIL_INVALID_INTERFACE");
                nRet = 1001;
            }

        } catch (Exception e) {
            nRet = 1000;
        }

        return nRet;
    }

    /**
     * deviceId is ignored. Nothing is released while any link is still listed, and it returns 0
     * either way. Once the count is 0, both this object's references and the manager's are cleared
     * before the static manager is dropped, so the next openService builds a new ServiceManager.
     */
    public long closeService(int deviceId) {
        if (mConnectivityManager != null && mConnectivityManager.getConnectedListCnt() == 0) {
            if (mConnectivityManager != null) {
                mConnectivityManager = null;

                if (mServiceManager != null)
                    mServiceManager.setConnectivityManager(null);
            }

            if (mConnectivityHandler != null) {
                mConnectivityHandler = null;

                if (mServiceManager != null)
                    mServiceManager.setConnectivityHandler(null);
            }

            if (mMPosControllerConfig != null) {
                mMPosControllerConfig = null;

                if (mServiceManager != null)
                    mServiceManager.setMPosControllerConfig(null);
            }

            mServiceManager = null;
        }

        return 0;
    }

    /**
     * True only for a one-byte command whose value lies in 2..47 or 64..127. For example, {0x05}
     * and {0x40} are true, while {0x30} (48), {0x01} and the two-byte {0x1B, 0x40} are false.
     * Bytes of 128 and above are negative in Java, so they fall outside every range.
     */
    private boolean isMposCommand(byte[] cmd) {
        boolean isMposCommand = false;

        // single-byte commands inside the controller's own command ranges
        if ( ( cmd.length != 1 )                          ||
             ( cmd[0] <  2   || cmd[0] > 15 )  &&
             ( cmd[0] <  16  || cmd[0] > 31 )  &&
             ( cmd[0] <  32  || cmd[0] > 47 )  &&
             ( cmd[0] <  64  || cmd[0] > 79 )  &&
             ( cmd[0] <  80  || cmd[0] > 95 )  &&
             ( cmd[0] <  96  || cmd[0] > 111 ) &&
             ( cmd[0] <  112 || cmd[0] > 127 ) ) {
            isMposCommand = false;
        } else
            isMposCommand = true;

        return isMposCommand;
    }
    
    /**
     * Sends cmd inside a read-mode-1, open-transaction, write, close-transaction sequence and
     * always returns 0. It dereferences mServiceManager directly, so openService must already have
     * succeeded.
     */
    public long directIO(byte[] cmd) {

        Log.i(TAG, "++ directIO(" + Utility.toHexString(cmd) + ") ++");

        mServiceManager.setProcess(25);

        setReadMode( 1 );
        setTransaction( 1 );

        // Controller-range commands go to device 0; anything else goes to the current device.
        if ( isMposCommand(cmd) == true )
            mServiceManager.getConnectivityManager().write( 0, cmd );
        else
            mServiceManager.getConnectivityManager().write( getCurrentDeviceID(), cmd );

        // Closes the transaction opened above. If one was already open before this call, the
        // setTransaction(1) above sent nothing, and this still closes it.
        setTransaction( 0 );

        return 0;
    }

    /**
     * Returns 1000 without a manager, else 0. In other command modes nothing is sent.
     */
    public long setReadMode(int transactionControl) {
        Log.i(TAG, "++ setReadMode(" + transactionControl + ") ++");

        if ( null == mServiceManager || null == mServiceManager.getConnectivityManager() )
            return 1000;

        if ( 0 == getSelectCommandMode() ) {

            // Holds the prefix, one device-id byte and one control byte. ByteBuffer.allocate
            // zero-fills, so a control value other than 0, 1 or 2 leaves the last byte 0, the same
            // as passing 0.
            ByteBuffer buffer = ByteBuffer.allocate( Command.READ_DEVICE_INFO.length + 1 + 1 );
            buffer.put( Command.READ_DEVICE_INFO );
            buffer.put( (byte) getCurrentDeviceID() );

            switch (transactionControl) {
                case 0:
                    buffer.put( (byte) 0 );
                    break;
                case 1:
                    buffer.put( (byte) 1 );
                    break;
                case 2:
                    buffer.put( (byte) 2 );
                    break;
            }

            // Framing commands always go to device 0, while the device id byte inside names the
            // target.
            mServiceManager.getConnectivityManager().write( 0, buffer.array() );
        }

        return 0;
    }

    public long getTransaction() {
        Log.i(TAG, "++ getTransactionControl() ++");
        return transaction;
    }

    /**
     * With no transaction open, this opens one with START_PAGE and the device id whatever the
     * argument is. An open one closes only on 0, with FINISH_PAGE and the device id; any other
     * value sends nothing.
     */
    public long setTransaction(int transaction) {

        Log.i(TAG, "++ setTransaction(" + transaction + ") ++");

        if ( null == mServiceManager || null == mServiceManager.getConnectivityManager() )
            return 1000;

        if ( 0 == getSelectCommandMode() ) {

            // 페이지 모드 시 인터페이스 설정모드 명령 사용할 수 없음
            if ( getPrinterPageMode() == true )
                return 1004;

            // Sized for a START_PAGE prefix plus one id byte; the FINISH_PAGE frame is written
            // into the same buffer.
            ByteBuffer buffer = ByteBuffer.allocate( Command.START_PAGE.length + 1);

            if ( getTransaction() == 1 ) {
                if (transaction == 0) {
                    this.transaction = 0;
                    buffer.put( Command.FINISH_PAGE );
                    buffer.put( (byte) getCurrentDeviceID() );
                }
            } else {
                this.transaction = 1;
                buffer.put( Command.START_PAGE );
                buffer.put( (byte) getCurrentDeviceID() );
            }

            // Position stays 0 when an open transaction gets a nonzero argument, so nothing is
            // written in that case.
            if ( buffer.position() > 0 )
                mServiceManager.getConnectivityManager().write( 0, buffer.array() );

        } else {
            // Outside command mode 0 the transaction state is read but never changed, and 0 is
            // returned.
            getTransaction();
        }

        return 0;
    }

    public long selectForceConvertHIDInputDeviceTo(int id) {
        // not supported here; always reports success
        return 0;
    }

    public boolean isAsyncMode() {
        return asyncMode;
    }
    /**
     * Only stores the flag; nothing shown here reads it except isAsyncMode.
     */
    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    public void countDown() {

    }

    public long getResult() {

    return 0;
    }

    public boolean isOpen()
    {
        return false;
    }
}
