/*
 * Drives an IC card reader over the controller's shared connection. openService picks a physically
 * connected device. Each reader command is framed and written by SendRecv, which then polls the
 * service manager's reader queue and parses the reply into the caller's buffer. State changes and
 * unsolicited card-detection data arrive on mNICEHandler, which sets isConnected, restarts a
 * static thread pool running an input task and an event task, and queues status events on the
 * static eventQueue. Most command methods return 1006 until the handler has seen state 1002. A
 * cancelTransaction issued while creditTransaction waits is joined to it through the volatile
 * cancel fields, and both calls share one reader queue and one m_nRxSize.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.config.util.MPosControllerConfig;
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
import com.bixolon.mpos.utility.SeedEncryption;
import com.bixolon.mpos.utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each instance holds its own device ids and listeners, but the queues and the thread pool are
 * static, so a second instance reaching the connected state restarts the tasks started for the
 * first.
 */
public class MPosIcNICE extends MPosControllerDevices {

    private static final String TAG = "MPosIcNICE";

    /**
     * Public and static, so every instance and the EventRunnable started in executeRunnbles see
     * the same events; shutdownThreadPool clears it, which drops any event not yet taken.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

    /**
     * Handed together with printQueue to the InputRunnable that executeRunnbles starts.
     */
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();

    /**
     * Backs the pool of MAXIMUN_POOL_SIZE threads; it is unbounded, so extra tasks wait here
     * rather than being rejected, and shutdownThreadPool clears it once the pool has stopped.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    protected static final int MAXIMUN_POOL_SIZE = 4;

    /**
     * One pool serves all instances; getThreadPoolExecutor creates it lazily and
     * shutdownThreadPool sets it back to null.
     */
    private static ThreadPoolExecutor threadPoolExecutor = null;

    /**
     * Created once by executeRunnbles and kept across reconnects.
     */
    private EventCallbacks eventCallbacks;

    /**
     * Device id chosen by openService; zero means none was found, and directIO and setReadMode
     * make it the current device before delegating.
     */
    public int mDevID = 0;

    /**
     * Set to 19 by openService; closeService uses it as the slot to clear in the connectivity
     * tables.
     */
    public int mVirtualDevID = 0;

    public boolean isConnected = false;

    /**
     * Nothing in this class assigns it, so closeService passes 0 to the base class and
     * shutdownThreadPool waits in 100 ms steps.
     */
    private int timeout = 0;

    CountDownTimer mCountDownTimer = null;

    /**
     * Number of data bytes SendRecv stored in the caller's buffer for the last reply; each command
     * method copies that many bytes, less its header bytes, to the caller.
     */
    private int m_nRxSize = 0;

    private boolean m_bReceiveData = true;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    // Set by the thread that reads a cancel's reply and read by the one whose command it ended.
    private volatile boolean bCancel = false;
    private volatile boolean bCancelCompleted = false;
    private volatile byte[] byCreditnCancelResult = null;

    /**
     * Collects one card-detection frame of exactly 14 bytes for isDetectedIcCard; its contents are
     * only examined once it is full.
     */
    private ByteBuffer byRead = ByteBuffer.allocate(14);

    /**
     * States of SendRecv's reply parser, in the order a reply walks them: start byte, command
     * byte, two length bytes, data, check byte, done. STEP_NAK ends the wait with 1004.
     */
    public enum NICE_STEP {
        STEP_INI,
        STEP_NAK,
        STEP_CID,
        STEP_LEN,
        STEP_DAT,
        STEP_LRC,
        STEP_END
    }

    /**
     * Uses the looper of the thread that creates this object. A message with what 1 carries a
     * connection state in arg1; what 2 carries unsolicited reader bytes in obj.
     */
    private final Handler mNICEHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mMSRHandler.handleMessage(" + msg + ")");
            switch (msg.what) {
                case 1:
                    Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // Only the change away from connected queues 2000, so repeated 1000 messages
                    // queue it once.
                    if (msg.arg1 == 1000 && isConnected == true) {
                        isConnected = false;

                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosIcNICE.this, 2000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // executeRunnbles clears eventQueue through shutdownThreadPool, so it has to
                    // run before the 2001 event is queued or that event would be dropped.
                    if (msg.arg1 == 1002) {
                        executeRunnbles();

                        isConnected = true;

                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosIcNICE.this, 2001));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    // Every unsolicited chunk is tested as a card insert or removal frame.
                    byte[] buffer = (byte[]) msg.obj;
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ");

                    isDetectedIcCard(buffer);
                    break;
            }

            // Returning false lets the Handler's own handleMessage run as well, as
            // Handler.Callback defines.
            return false;
        }
    });

    // listeners
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    @Override
    public long selectInterface(int interfaceType, String address) {
        return super.selectInterface(interfaceType, address);
    }

    @Override
    public int getCurrentDeviceID() {

        return mDevID;
    }

    /**
     * Returns 1 when already connected, 1000 when the base class throws, the base class's nonzero
     * code when it fails, 1005 when the device search finds nothing, 1001 for interface type 0 and
     * 1006 when no free device or handler slot is found. A result of 0 only means the open was
     * started: isConnected turns true later, when the handler receives state 1002.
     */
    public long openService(Context parentContext) {
        Log.i(TAG, "++ openService(" + parentContext + ") ++");

        long nRet = 0;
        if (isConnected == true) {
            return 1;
        }

        try {
            nRet = super.openService(parentContext, mNICEHandler);

        } catch (Exception e) {
            return 1000;
        }

        if (nRet != 0) {
            return nRet;
        }

        // SendRecv polls and clears this queue, so it has to be set before any command is sent.
        mServiceManager.setReaderQueue(readQueue);

        // ===========================================================
        Log.e(TAG, "mPrinterHandler.postDelayed");
        int[] data = null;
        Log.e(TAG, "getCntPhysicallyconnectedList() : " + mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList());

        // With nothing attached yet, the config utility is asked to search; only whether its
        // result is empty matters here, and its bytes are just logged.
        if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {


            data = MPosControllerConfig.searchDevices();
            if (data != null && data.length > 0) {
                ByteBuffer buffer = ByteBuffer.allocate(data.length);

                for (int i = 0; i < data.length; i++) {
                    buffer.put((byte) data[i]);
                }

                byte[] dataByte = buffer.array();

                Log.d(TAG, "data [ " + dataByte.length + "] : " + Utility.toHexString(dataByte));
            } else {
                Log.d(TAG, "data = null");
                // The service is closed here, and because the count is read again below, the
                // method then returns this 1005.
                nRet = 1005;
                closeService(0);
            }
        }

        // ===========================================================

        if (mServiceManager != null) {
            // Read again after the search: while it is still zero, the result is 1005 after an
            // empty search and 0 after one that returned data.
            if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                return nRet;
            }

            // a physically connected device with interface type 0 cannot be opened
            if (mInterfaceType == 0) {
                return 1001;
            }

            // take the first physically connected device in channels 10..19 that is free or on channel 10
            for (int i = 10; i < 20; i++) {
                if (mConnectivityManager.getPhysicallyconnectedList(i) != 0) {

                    // A slot already marked 10 is accepted as well as an empty one; the first
                    // match wins, so a reader on channel 12 is chosen over one on 15.
                    if ((mConnectivityManager.getConnectedList()[i] == 0) || (mConnectivityManager.getConnectedList()[i] == 10)) {
                        mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                        mVirtualDevID = 19;
                        Log.e(TAG, "mDevID : " + mDevID);
                        Log.e(TAG, "mVirtualDevID : " + mVirtualDevID);
                        break;
                    }
                }
            }
            if (mDevID == 0) {
                closeService(0);
                return 1006;
            }

            // A nonzero result means slot mVirtualDevID could not take this handler; the service
            // is closed and 1006 is returned.
            if (mConnectivityHandler.checkInvalidHandler(mVirtualDevID, mInterfaceType, mAddress, mNICEHandler) != 0) {
                closeService(0);
                return 1006;
            }

            mServiceManager.setProcess(1000);

        }

        return nRet;
    }

    @Override
    public long setTimeout(int timeout) {
        super.setTimeout(timeout);
        return 0;
    }

    @Override
    public long closeService(int timeout) {
        Log.i(TAG, "++ closeService(" + timeout + ") ++");
        // The link stays up for the printer, so no 1000 state message reaches this handler.
        if (isConnected)
            eventQueue.offer(new StatusUpdateEvent(this, 2000));
        isConnected = false;

        mConnectivityManager.setConnectedList(0, mVirtualDevID);
        // Other devices on the same link keep it open; only the last connected slot to close
        // disconnects it.
        if (mConnectivityManager.getConnectedListCnt() == 0) {
            mConnectivityManager.disconnect(mNICEHandler);
        }

        mConnectivityHandler.setInterface(0, mVirtualDevID);
        mConnectivityHandler.setInterfaceAddress(null, mVirtualDevID);
        mConnectivityHandler.setHandler(null, mVirtualDevID);
        mConnectivityManager.setDeviceID(0, mVirtualDevID);

        // The field timeout is passed, not the argument, so the argument only reaches the log.
        super.closeService(this.timeout);

        return 0;
    }

    @Override
    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Widens mDevID to long by way of its decimal text; a negative id keeps its sign.
        return Long.parseLong(Integer.toString(mDevID));
    }

    @Override
    public long directIO(byte[] commandBuff) {
        long nRet = 0;
        if (isConnected) {
            // The base class sends to the current device id, so it is pointed at this reader
            // before every call.
            setCurrentDeviceID(mDevID);

            nRet = super.directIO(commandBuff);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }
        return nRet;
    }

    @Override
    public long setReadMode(int readMode) {
        Log.i(TAG, "++ setReadMode(" + readMode + ") ++");

        setCurrentDeviceID(mDevID);

        return super.setReadMode(readMode);
    }

    @Override
    public long getTransaction() {
        Log.i(TAG, "++ getTransactionControl() ++");
        return super.getTransaction();
    }

    @Override
    public long setTransaction(int nTimeout) {
        Log.i(TAG, "++ setTransaction(" + nTimeout + ") ++");
        return super.setTransaction(nTimeout);
    }

    // 리더 정보 조회
    public long getSystemInformation(byte[] byData) {
        Log.i(TAG, "[S] getDeviceInformation");
        long nRet = 0;
        byte[] byResponse = new byte[128];

        if (isConnected) {
            m_nRxSize = 0;
            // Command 0x31 with no data; the whole reply, result byte included, is copied to
            // byData, which needs room for m_nRxSize bytes, at most the 128 that byResponse
            // allows.
            nRet = SendRecv((byte) 0x31, null, 0, byResponse, true, 3000);

            if (nRet == 0) {
                System.arraycopy(byResponse, 0, byData, 0, m_nRxSize);

                // Overwrites the reply with 0xFF and then 0x00 before requesting a collection, so
                // no reply bytes stay in this buffer; the other command methods repeat this on
                // their own buffers.
                Arrays.fill(byResponse, ((byte) 0xFF));
                Arrays.fill(byResponse, ((byte) 0x00));
                System.gc();
                Runtime.getRuntime().gc();
            }

            Log.i(TAG, "[E] getDeviceInformation : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    // 리더 리셋
    public long reset(int nReset) {
        Log.i(TAG, "[S] reset");
        long nRet = 0;
        // The value is sent as a single byte, and only 0 to 9 is accepted.
        if (nReset < 0 || nReset > 9) {
            return 1004;
        }

        if (isConnected) {
            byte[] byParam = new byte[2];
            byParam[0] = (byte) nReset;

            // No reply data is expected: SendRecv ends as soon as the reader's ACK arrives, and no
            // result buffer is passed.
            nRet = SendRecv((byte) 0x32, byParam, 1, null, false, 3000);

            Log.i(TAG, "[E] reset : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    // 키 다운로드
    public long DIKDownload(byte[] byKeyInfo, byte[] byResult) {
        Log.i(TAG, "[S] DIKDownload");

        long nRet = 0;

        if (byKeyInfo == null || byResult == null) {
            return 1004;
        }

        byte[] byResponse = new byte[128];        // 응답 받을 버퍼

        if (isConnected) {
            m_nRxSize = 0;

            // The key block goes out unchanged under command 0x3D; the reply's first byte is the
            // reader's result code.
            nRet = SendRecv((byte) 0x3D, byKeyInfo, byKeyInfo.length, byResponse, true, 3000);

            if (nRet == 0) {
                // The result byte is read unsigned, so 0xFE gives 254 rather than -2; any nonzero
                // code becomes the method's result and byResult is left unchanged.
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    // Skips the result byte: a 20-byte reply puts 19 bytes into byResult.
                    System.arraycopy(byResponse, 1, byResult, 0, m_nRxSize - 1);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }
            Log.i(TAG, "[E] DIKDownload : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    public long createMessageSessionKey(byte[] byP1, byte[] byRndP1) {
        Log.i(TAG, "[S] createMessageSessionKey");

        long nRet = 0;
        if (byP1 == null || byRndP1 == null) {
            return 1004;
        }
        if (isConnected) {
            // Two type bytes lead the payload, so a 16-byte byP1 gives an 18-byte command.
            byte[] byCommand = new byte[byP1.length + 2];
            byte[] byResponse = new byte[128];

            int i;
            int nIndex = 0;

            m_nRxSize = 0;

            byCommand[nIndex++] = (byte) 'F';    // systemType
            byCommand[nIndex++] = (byte) '1';    // messageType

            for (i = 0; i < byP1.length; i++) {
                byCommand[nIndex++] = byP1[i];
            }

            nRet = SendRecv((byte) 0xA0, byCommand, nIndex, byResponse, true, 3000);
            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    // Drops the result byte and the two bytes after it; byRndP1 needs room for
                    // m_nRxSize - 3 bytes, for example 8 from an 11-byte reply.
                    System.arraycopy(byResponse, 3, byRndP1, 0, m_nRxSize - 3);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }
            Log.i(TAG, "[E] createMessageSessionKey : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    public long createMessageSessionKey2(byte[] byRndP1, byte[] byRndR1, byte[] byTMK, byte[] byMSK) {
        Log.i(TAG, "[S] createMessageSessionKey2");

        long nRet = 0;

        // Parameter Check
        if (byRndP1 == null || byRndR1 == null || byTMK == null || byMSK == null || byRndP1.length != 8
                || byRndR1.length != 8 || byTMK.length != 16) {
            return 1004;
        }

        Log.e(TAG, "RND_P1 : " + Utility.toHexString(byRndP1));
        Log.e(TAG, "RND_R1 : " + Utility.toHexString(byRndR1));

        if (isConnected) {
            // No command goes to the reader; the connection check is the only step that involves
            // the device.
            int[] RoundKey = new int[32];
            byte[] szPlain = new byte[16];
            int i;

            i = 0;

            // The 16-byte block is R1 bytes 0 to 3, P1 bytes 4 to 7, P1 bytes 0 to 3, then R1
            // bytes 4 to 7.
            System.arraycopy(byRndR1, 0, szPlain, i, 4);
            i += 4;
            System.arraycopy(byRndP1, 4, szPlain, i, 4);
            i += 4;
            System.arraycopy(byRndP1, 0, szPlain, i, 4);
            i += 4;
            System.arraycopy(byRndR1, 4, szPlain, i, 4);

            // A 32-int round-key table is built from byTMK and used on szPlain; the output goes to
            // byMSK, whose size is not checked here.
            SeedEncryption.SeedRoundKey(RoundKey, byTMK);
            SeedEncryption.SeedEncrypt(szPlain, RoundKey, byMSK);

            Log.i(TAG, "[E] createMessageSessionKey2 : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    // 상호 인증 초기화
    public long initializeCertification(byte[] byP2, byte[] byRndP2) {
        Log.i(TAG, "[S] initializeCertification");

        long nRet = 0;
        if (byP2 == null || byRndP2 == null) {
            return 1004;
        }
        if (isConnected) {
            // Payload is 'F', '2' and then byP2 under command 0xA0; as in createMessageSessionKey,
            // the reply less its first three bytes goes to byRndP2.
            byte[] byCommand = new byte[byP2.length + 2];
            byte[] byResponse = new byte[128];

            int i;
            int nIndex = 0;

            m_nRxSize = 0;

            byCommand[nIndex++] = (byte) 'F';    // systemType
            byCommand[nIndex++] = (byte) '2';    // messageType

            for (i = 0; i < byP2.length; i++) {
                byCommand[nIndex++] = byP2[i];
            }

            nRet = SendRecv((byte) 0xA0, byCommand, nIndex, byResponse, true, 3000);
            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    System.arraycopy(byResponse, 3, byRndP2, 0, m_nRxSize - 3);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }
            Log.i(TAG, "[E] initializeCertification : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }
        return nRet;
    }

    public long createAuthenticationSessionKey(byte[] byRndP2, byte[] byRndR2, byte[] byTAK, byte[] byASK) {
        Log.i(TAG, "[S] createAuthenticationSessionKey");

        long nRet = 0;

        // Parameter Check
        if (byRndP2 == null || byRndR2 == null || byTAK == null || byASK == null || byRndP2.length != 8
                || byRndR2.length != 8 || byTAK.length != 16) {
            return 1004;
        }

        Log.e(TAG, "RND_P2 : " + Utility.toHexString(byRndP2));
        Log.e(TAG, "RND_R2 : " + Utility.toHexString(byRndR2));

        // This derivation does not check isConnected and works without a reader. Its block is R2
        // bytes 0 to 3, P2 bytes 4 to 7, R2 bytes 4 to 7, then P2 bytes 0 to 3.
        byte[] szPlain = new byte[16];
        int[] RoundKey = new int[32];
        int i;

        i = 0;

        System.arraycopy(byRndR2, 0, szPlain, i, 4);
        i += 4;
        System.arraycopy(byRndP2, 4, szPlain, i, 4);
        i += 4;
        System.arraycopy(byRndR2, 4, szPlain, i, 4);
        i += 4;
        System.arraycopy(byRndP2, 0, szPlain, i, 4);

        // byTAK gives the round keys, and the result is written to byASK.
        SeedEncryption.SeedRoundKey(RoundKey, byTAK);
        SeedEncryption.SeedEncrypt(szPlain, RoundKey, byASK);

        Log.i(TAG, "[E] createAuthenticationSessionKey : " + nRet);

        return nRet;
    }

    public long createEncryptedRND(byte[] byRndP2, byte[] byRndR2, byte[] byTAK, byte[] byRndF2) {
        Log.i(TAG, "[S] createEncryptedRND");

        long nRet = 0;

        // Parameter Check
        if (byRndP2 == null || byRndR2 == null || byTAK == null || byRndF2 == null || byRndP2.length != 8
                || byRndR2.length != 8 || byTAK.length != 16) {
            return 1004;
        }

        Log.e(TAG, "RND_P2 : " + Utility.toHexString(byRndP2));
        Log.e(TAG, "RND_R2 : " + Utility.toHexString(byRndR2));

        if (isConnected) {
            int[] RoundKey = new int[32];
            byte[] szPlain = new byte[16];
            int i;

            i = 0;
            // The block is P2 bytes 0 to 3, R2 bytes 4 to 7, P2 bytes 4 to 7, then R2 bytes 0 to
            // 3. It is encrypted under the same byTAK, so it differs from the authentication
            // session key input only in byte order.
            System.arraycopy(byRndP2, 0, szPlain, i, 4);
            i += 4;
            System.arraycopy(byRndR2, 4, szPlain, i, 4);
            i += 4;
            System.arraycopy(byRndP2, 4, szPlain, i, 4);
            i += 4;
            System.arraycopy(byRndR2, 0, szPlain, i, 4);
            SeedEncryption.SeedRoundKey(RoundKey, byTAK);
            SeedEncryption.SeedEncrypt(szPlain, RoundKey, byRndF2);

            Log.e(TAG, "RND_FORM2 : " + Utility.toHexString(szPlain));
            Log.e(TAG, "Encrypted_RND2 : " + Utility.toHexString(byRndF2));

            Log.i(TAG, "[E] createEncryptedRND : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    public long completeCertification(byte[] byRndF1, byte[] byF1) {
        Log.i(TAG, "[S] completeCertification");

        long nRet = 0;
        // There is no null check, so a null byRndF1 throws before anything is sent.
        if (isConnected) {
            // Payload is 'F', '3' and then byRndF1; byF1 receives the reply after its first three
            // bytes.
            byte[] byCommand = new byte[byRndF1.length + 2];
            byte[] byResponse = new byte[128];

            int i;
            int nIndex = 0;

            m_nRxSize = 0;

            byCommand[nIndex++] = (byte) 'F';    // systemType
            byCommand[nIndex++] = (byte) '3';    // messageType

            for (i = 0; i < byRndF1.length; i++) {
                byCommand[nIndex++] = byRndF1[i];
            }

            nRet = SendRecv((byte) 0xA0, byCommand, nIndex, byResponse, true, 3000);
            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    System.arraycopy(byResponse, 3, byF1, 0, m_nRxSize - 3);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }
            Log.i(TAG, "[E] completeCertification : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }
        return nRet;
    }

    // 로컬 거래 키 동기화
    public long safeCardKeySync(byte[] byParam, byte[] byResult) {
        Log.i(TAG, "[S] safeCardKeySync");
        long nRet = 0;
        if (byParam == null || byResult == null) {
            return 1004;
        }

        byte[] byResponse = new byte[128];        // 응답 받을 버퍼

        if (isConnected) {
            m_nRxSize = 0;

            // Command 0x6A with byParam; on a zero result code, the reply less that byte goes into
            // byResult.
            nRet = SendRecv((byte) 0x6A, byParam, byParam.length, byResponse, true, 3000);

            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    System.arraycopy(byResponse, 1, byResult, 0, m_nRxSize - 1);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }

            Log.i(TAG, "[E] safeCardKeySync : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    // 로컬 거래 키 다운로드
    public long safeCardKeyDownload(byte[] byKeyInfo) {
        Log.i(TAG, "[S] safeCardKeyDownload");
        long nRet = 0;
        if (byKeyInfo == null) {
            return 1004;
        }
        // The disconnected case is only logged; the command is still sent, and the result comes
        // from SendRecv.
        if (isConnected == false) {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
        }
        byte[] byResponse = new byte[32];
        m_nRxSize = 0;

        nRet = SendRecv((byte) 0x6B, byKeyInfo, byKeyInfo.length, byResponse, true, 3000);

        if (nRet == 0) {
            // Only the result code is returned; no reply data is copied out.
            nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

            Arrays.fill(byResponse, ((byte) 0xFF));
            Arrays.fill(byResponse, ((byte) 0x00));
            System.gc();
            Runtime.getRuntime().gc();
        }

        Log.i(TAG, "[E] safeCardKeyDownload : " + nRet);
        return nRet;
    }

    // IC 거래 명령
    public long creditTransaction(byte[] byParam, byte[] byResult) {
        Log.i(TAG, "[S] creditTransaction");
        long nRet = 0;
        if (isConnected) {
            // The first two payload bytes are ASCII digits giving the reader's wait in seconds.
            // For example, '3','0' gives 30 s plus a 3 s margin, so SendRecv waits 33000 ms. Bytes
            // that are not digits make parseInt throw NumberFormatException out of this method.
            int nTimeout = Integer.parseInt(String.format("%c%c", byParam[0], byParam[1])) * 1000;
            nTimeout += 3000;

            byte[] byResponse = new byte[1024];
            m_nRxSize = 0;

            nRet = SendRecv((byte) 0x6C, byParam, byParam.length, byResponse, true, nTimeout);

            if (nRet == 0) {
                // Set when a cancel reply carried this call's result; SendRecv returned 0 on
                // seeing it, and the result is taken from byCreditnCancelResult instead of
                // byResponse.
                if (bCancelCompleted == true) {
                    // A cancel reply that carried no result of this call leaves it failed.
                    nRet = 1017;
                    if (byCreditnCancelResult != null && byCreditnCancelResult.length > 0) {
                        nRet = (byCreditnCancelResult[0] < 0) ? byCreditnCancelResult[0] + 256 : byCreditnCancelResult[0];
                        // The cancel frame's payload is copied whole, result byte included, so
                        // byResult needs room for its full length.
                        System.arraycopy(byCreditnCancelResult, 0, byResult, 0, byCreditnCancelResult.length);
                    }
                    // Cleared so a later call does not read this cancel's result; SendRecv also
                    // clears it on entry.
                    bCancelCompleted = false;
                } else {
                    nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];
                    // A failure gives the whole reply, success the data after the result code.
                    if (nRet != 0)
                        System.arraycopy(byResponse, 0, byResult, 0, m_nRxSize);
                    else
                        System.arraycopy(byResponse, 1, byResult, 0, m_nRxSize - 1);
                }

                if (nRet == 0) {
                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }

            Log.i(TAG, "[E] creditTransaction : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    public long secondGenerate(byte[] byParam, byte[] byResult) {
        Log.i(TAG, "[S] secondGenerate");
        long nRet = 0;

        if (isConnected) {
            byte[] byResponse = new byte[1024];        // 응답 받을 버퍼
            m_nRxSize = 0;

            // Uses a fixed 5000 ms wait; on a zero result, up to 1023 reply bytes after the result
            // byte go into byResult.
            nRet = SendRecv((byte) 0x6D, byParam, byParam.length, byResponse, true, 5000);

            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    System.arraycopy(byResponse, 1, byResult, 0, m_nRxSize - 1);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }

            Log.i(TAG, "[E] secondGenerate : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    public long checkIntegrity(byte[] byResult) {
        Log.i(TAG, "[S] checkIntegrity");
        long nRet = 0;

        if (isConnected) {
            byte[] byResponse = new byte[32];        // 응답 받을 버퍼
            m_nRxSize = 0;

            // Command 0xA1 with no data; the reply is at most 32 bytes, so byResult needs at most
            // 31.
            nRet = SendRecv((byte) 0xA1, null, 0, byResponse, true, 3000);

            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    System.arraycopy(byResponse, 1, byResult, 0, m_nRxSize - 1);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }

            Log.i(TAG, "[E] checkIntegrity : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    public long fallbackTransaction(byte[] byParam, byte[] byResult) {
        Log.i(TAG, "[S] fallbackTransaction");

        long nRet = 0;
        if (isConnected) {
            // Uses the same two-digit seconds prefix as creditTransaction, plus 3 s; the reply may
            // be up to 512 bytes.
            int nTimeout = Integer.parseInt(String.format("%c%c", byParam[0], byParam[1])) * 1000;
            nTimeout += 3000;

            byte[] byResponse = new byte[512];
            m_nRxSize = 0;

            nRet = SendRecv((byte) 0x6E, byParam, byParam.length, byResponse, true, nTimeout);
            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                if (nRet == 0) {
                    System.arraycopy(byResponse, 1, byResult, 0, m_nRxSize - 1);

                    Arrays.fill(byResponse, ((byte) 0xFF));
                    Arrays.fill(byResponse, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }
            }

            Log.i(TAG, "[E] fallbackTransaction : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }


    // 신용카드 거래 취소
    public long cancelTransaction(byte[] byResult) {
        Log.i(TAG, "[S] cancelTransaction");
        long nRet = 0;

        if (isConnected) {
            byte[] byResponse = new byte[128];        // 응답 받을 버퍼
            m_nRxSize = 0;

            // Command 0x40. While a creditTransaction waits, the reply to this command may carry
            // the credit result too, which SendRecv hands over through byCreditnCancelResult.
            nRet = SendRecv((byte) 0x40, null, 0, byResponse, true, 3000);

            if (nRet == 0) {
                nRet = (byResponse[0] < 0) ? byResponse[0] + 256 : byResponse[0];

                // The whole reply, result byte included, is copied whatever the result, so
                // byResult needs room for m_nRxSize bytes.
                System.arraycopy(byResponse, 0, byResult, 0, m_nRxSize);

                Arrays.fill(byResponse, ((byte) 0xFF));
                Arrays.fill(byResponse, ((byte) 0x00));
                System.gc();
                Runtime.getRuntime().gc();
            }

            Log.i(TAG, "[E] cancelTransaction : " + nRet);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    /**
     * Writes one framed command to channel 10, then polls the reader queue one second at a time,
     * feeding each chunk through the NICE_STEP parser. It stops when the reply ends, a NAK or size
     * error occurs, a cancel ends it, or nTimeout ms pass. It returns 0 on a complete reply or a
     * sufficient ACK, 1004 on NAK and 1017 otherwise. Data bytes go into byResult and their count
     * into m_nRxSize.
     */
    public long SendRecv(byte byCmdId, byte[] byCommand, int nCommand, byte[] byResult, boolean isReceiveData, int nTimeout) {
        // The frame is nine header bytes, the payload and one LRC byte, so a 2-byte payload gives
        // a 12-byte frame.
        byte[] byData = new byte[10 + nCommand];
        byte[] byRsp = null;
        // Counts the bytes from the 0x02 start byte to the end (start, command, two length bytes,
        // payload and LRC), which is 5 + nCommand.
        int nResponse = 5 + nCommand;
        int nLength = 0, i;
        long nRet = 0;
        long lStartTime, lEndTime;
        NICE_STEP nStep = NICE_STEP.STEP_INI;

        byte byLen[] = null;

        // read Queue flush
        mServiceManager.getReaderQueue().clear();
        // A cancel that ended an earlier command leaves nothing for this one.
        bCancel = false;
        bCancelCompleted = false;
        byCreditnCancelResult = null;

        // Zeroing byResult first means a reply shorter than the buffer leaves zeros after its
        // data.
        if (byResult != null)
            Arrays.fill(byResult, (byte) 0x00);

        try {
            // The payload length is written as four decimal digits and packed two digits per byte,
            // so 12 becomes 0x00 0x12 and 1234 becomes 0x12 0x34; a payload over 9999 bytes gives
            // five digits and convertHexaToInteger throws.
            String strLength = String.format("%04d", nCommand);

            byLen = convertHexaToInteger(strLength.getBytes());

            byData[nLength++] = 0x1F;
            byData[nLength++] = 'T';
            byData[nLength++] = 0x00;
            // Length of the rest of the frame, low byte first.
            byData[nLength++] = (byte) (nResponse & 0xFF);
            byData[nLength++] = (byte) ((nResponse >> 8) & 0xFF);
            byData[nLength++] = 0x02;
            byData[nLength++] = byCmdId;
            byData[nLength++] = byLen[0];
            byData[nLength++] = byLen[1];

            // Reused as the write index: the payload starts right after the nine header bytes.
            nResponse = 9;
            for (i = 0; i < nCommand; i++)
                byData[nResponse++] = byCommand[i];
            // LRC goes into the last byte and covers bytes 5 up to and including it
            byData[nResponse] = getLRC(byData, nResponse + 1);

            Log.d(TAG, "[" + byData.length + "] byCommand: " + Utility.toHexString(Utility.copyOfRange(byData, 0, byData.length)));
            Log.e(TAG, "----> byCmdId : " + String.format("%02X", byCmdId));
            // The command is always written on channel 10, whichever slot openService chose.
            mServiceManager.getConnectivityManager().write(10, byData);
            // Reset so that bytes from an earlier reply never count toward this one.
            m_nRxSize = 0;

            strLength = "";

            // From here on, nResponse holds the reply's data length once both length bytes have
            // been read.
            nResponse = 0;

            lStartTime = System.currentTimeMillis();
            do {
                Log.e(TAG, "byCmdId: " + Utility.toHexString(Utility.copyOfRange(new byte[]{byCmdId}, 0, 1)));
                Log.e(TAG, "do while -> bCancelCompleted: " + bCancelCompleted);
                // A thread reading a cancel reply ended this wait; the flag is left set for
                // creditTransaction to read, and nRet is still 0.
                if (bCancelCompleted == true) {
                    return nRet;
                }
                if (bCancel == true) {
                    bCancel = false;
                    return nRet;
                }

                // wait up to one second for the next response chunk
                byRsp = mServiceManager.getReaderQueue().poll(1000,
                        TimeUnit.MILLISECONDS);
                // Parsing starts at index 5, past the 5-byte header, whose length byte could read as
                // STX, ACK or NAK.
                for (i = 5; byRsp != null && i < byRsp.length; i++) {
                    Log.d(TAG, "for(i =  : " + i + ")");
                    byte ch = byRsp[i];
                    // The parser state carries over from chunk to chunk, so a reply split across
                    // polls continues where the last chunk stopped, though every chunk loses its
                    // first five bytes to the header skip.
                    if (nStep == NICE_STEP.STEP_INI) {
                        Log.e(TAG, "nStep == NICE_STEP.STEP_INI");
                        if (ch == 0x02) {
                            Log.e(TAG, "nStep == 0x02");
                            nStep = NICE_STEP.STEP_CID;
                        }

                        // An ACK alone finishes a command that expects no data; otherwise the
                        // parser keeps waiting for the 0x02 that starts the data reply.
                        if (ch == 0x06)    // ACK
                        {
                            Log.e(TAG, "nStep == 0x06");
                            if (!isReceiveData)
                                nStep = NICE_STEP.STEP_END;
                        } else if (ch == 0x15)    // NAK
                            nStep = NICE_STEP.STEP_NAK;
                    } else if (nStep == NICE_STEP.STEP_CID) {    // check cmd id
                        Log.e(TAG, "nStep == NICE_STEP.STEP_CID");
                        // The echoed command byte is skipped without being compared to byCmdId.
                        nStep = NICE_STEP.STEP_LEN;
                    } else if (nStep == NICE_STEP.STEP_LEN) {    // check length
                        Log.e(TAG, "nStep == NICE_STEP.STEP_LEN");
                        Log.e(TAG, "strLength : " + strLength);
                        // Each length byte is appended as two hex digits and the four-digit text
                        // is read as decimal, so 0x01 0x28 gives "0128", which is 128 data bytes.
                        strLength += String.format("%02X", ch);
                        Log.d(TAG, "ch : " + ch);
                        Log.d(TAG, "strLength += String.format(%02X, ch) : " + strLength);
                        if (strLength.length() > 2) {
                            Log.e(TAG, "strLength.length() > 2");
                            nResponse = Integer.parseInt(strLength);
                            Log.e(TAG, "nLength : " + nResponse);
                            Log.e(TAG, "byRsp.length : " + byRsp.length);
                            Log.e(TAG, "i : " + i);
                            Log.e(TAG, "byRsp.length-i-2 : " + (byRsp.length - i - 2));
                            // A reply longer than the caller's buffer fails with 1017 before any
                            // data is stored.
                            if (byResult != null && nResponse > byResult.length) {
                                nRet = 1017;
                                break;
                            }
                            // The data and its LRC must arrive in this same chunk: after the
                            // second length byte at index i, exactly nResponse + 1 bytes must
                            // remain.
                            if (nResponse != (byRsp.length - i - 2)) {
                                Log.e(TAG, "nRet = BixolonConst.MPOS_FAIL_RESOPNSE_ERROR;");
                                // A mismatch is accepted only for a cancel reply (command byte
                                // 0x40 at index 6) with one data byte, followed by a second frame
                                // whose header starts at i + 3; anything else fails with 1017.
                                if (byRsp.length > 6 && byRsp[6] == 0x40) {
                                    Log.e(TAG, "byCmdId == BixolonConst.MPOS_IC_NICE_REQUEST_IC_CANCEL");
                                    if (byRsp.length > (i + 6) && byRsp[i + 3] == 0x1F && byRsp[i + 4] == 0x54 &&
                                            byRsp[i + 5] == 0x00) {
                                        Log.e(TAG, "byRsp[i+3] == 0x1f && byRsp[i+4] == 0x54 && byRsp[i+5] == 0x00");
                                        Log.e(TAG, "nStep == NICE_STEP.STEP_DAT");
                                        // Stores the cancel's one result byte; m_nRxSize is 0
                                        // here, so the step completes only when the length field
                                        // says 1.
                                        byResult[m_nRxSize++] = byRsp[i + 1];
                                        if (m_nRxSize == nResponse) {
                                            nStep = NICE_STEP.STEP_LRC;
                                            Log.e(TAG, "nStep == NICE_STEP.STEP_LRC");
                                        }
                                        if (nStep == NICE_STEP.STEP_LRC) {
                                            nStep = NICE_STEP.STEP_END;
                                            Log.e(TAG, "nStep == NICE_STEP.STEP_END");
                                            // The second frame's payload length is the byte at i +
                                            // 11, and its payload starts at i + 12. The copy is
                                            // capped at the bytes left in the chunk, so a length
                                            // of 40 with 30 bytes left copies 30.
                                            if (byRsp.length > (i + 11)) {
                                                byte byCancelResultLength = byRsp[i + 11];
                                                int nCancelResult = Math.min(byCancelResultLength & 0xFF, byRsp.length - (i + 12));
                                                byCreditnCancelResult = new byte[nCancelResult];

                                                for (int j = 0; j < nCancelResult; j++) {
                                                    byCreditnCancelResult[j] = byRsp[(i + 12) + j];
                                                }
                                            }
                                            // Both flags tell the thread waiting on the ended
                                            // command to return 0 and read byCreditnCancelResult.
                                            bCancelCompleted = true;
                                            bCancel = true;
                                            Log.e(TAG, "bCancelCompleted : " + bCancelCompleted);
                                        }
                                        break;
                                    }
                                } else {
                                    Log.e(TAG, "byCmdId != BixolonConst.MPOS_IC_NICE_REQUEST_IC_CANCEL");
                                }
                                nRet = 1017;
                                break;
                            }

                            nStep = NICE_STEP.STEP_DAT;
                            m_nRxSize = 0;
                        }
                    } else if (nStep == NICE_STEP.STEP_DAT) {
                        Log.e(TAG, "nStep == NICE_STEP.STEP_DAT");
                        // Stops with 1017 rather than writing past the end of the caller's buffer.
                        if (m_nRxSize >= byResult.length) {
                            nRet = 1017;
                            break;
                        }
                        byResult[m_nRxSize++] = ch;
                        if (m_nRxSize == nResponse)
                            nStep = NICE_STEP.STEP_LRC;
                    } else if (nStep == NICE_STEP.STEP_LRC) {
                        // The LRC byte is consumed without being checked against the data.
                        nStep = NICE_STEP.STEP_END;
                        break;
                    }

                    if (nStep == NICE_STEP.STEP_NAK) {
                        nRet = 1004;            // IC RESPONSE NAK
                        break;
                    }
                }

                if (byRsp != null) {
                    // Each chunk is blanked once parsed, whether or not it completed the reply.
                    Arrays.fill(byRsp, ((byte) 0xFF));
                    Arrays.fill(byRsp, ((byte) 0x00));
                    System.gc();
                    Runtime.getRuntime().gc();
                }

                if (nStep == NICE_STEP.STEP_END) {
                    return nRet;
                }

                lEndTime = System.currentTimeMillis();
                // nTimeout counts from the write, not from the last chunk. The check runs only
                // after a poll, so the real wait can exceed nTimeout by up to one second.
                if ((lEndTime - lStartTime) > nTimeout) {
                    Log.e(TAG, "if((lEndTime - lStartTime) > nTimeOut)");
                    break;
                }

                // A 1004 or 1017 from the parser ends the wait at once.
                if (nRet != 0)
                    return nRet;

            } while (true);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // A timeout and each of the three caught exceptions all give 1017.
        return 1017;
    }

    /**
     * XORs the bytes from index 5 up to but not including nCmdLen, which starts at the 0x02 start
     * byte; the bytes 0x02, 0x31, 0x00, 0x00 give 0x33.
     */
    public byte getLRC(byte[] strData, int nCmdLen) {
        int i;
        byte byData = 0x00;

        for (i = 5; i < nCmdLen; i++) {
            byData ^= strData[i];
        }

        return byData;
    }

    /**
     * Packs pairs of ASCII hex digits into bytes, the first digit in the high nibble, so "0012"
     * gives 0x00 0x12. The input length must be even; an odd length reads past the end and throws.
     */
    public byte[] convertHexaToInteger(byte[] byData) {
        byte[] byCmd = new byte[byData.length / 2];
        int i, j;

        for (i = 0, j = 0; i < byData.length; j++) {
            byCmd[j] = (byte) ((CONVERTINT(byData[i++]) << 4) + (CONVERTINT(byData[i++]) & 0x000f));
        }

        return byCmd;
    }

    /**
     * A chunk opening with 0x1F 0x54 0x00 and holding 0xD6 at index 8 is copied into byRead. Once
     * byRead holds all 14 bytes, the letters at indexes 9 to 11 choose the event: "INS" queues
     * 1003 and "DEL" queues 1002.
     */
    public void isDetectedIcCard(byte[] byRsp) {
        Log.i(TAG, "++ isDetectedIcCard ++");
        try {
            if (byRsp.length > 8 && (byRsp[0] & 0xFF) == 0x1F && (byRsp[1] & 0xFF) == 0x54 && (byRsp[2] & 0xFF) == 0x00 && byRsp[8] == (byte) 0xD6) {
                // Each detection frame is read on its own, its first 14 bytes at most.
                ((Buffer) byRead).clear();
                // The frame length is little-endian in bytes 3 and 4 and counts what follows the
                // 5-byte header; with a length of 9 the frame is 14 bytes and exactly fills
                // byRead.
                int len = (byRsp[3] & 0xFF) + ((byRsp[4] & 0xFF) * 256), i;
                // A chunk longer than its declared frame copies only that frame, capped at 14
                // bytes; otherwise up to 14 bytes of the chunk are copied, and a shorter chunk
                // leaves byRead below capacity, so no event fires.
                if (byRsp.length > (len + 5)) {
                    for (i = 0; i < len + 5 && byRead.hasRemaining(); i++) {
                        byRead.put(byRsp[i]);
                    }
                } else {
                    byRead.put(byRsp, 0, Math.min(byRsp.length, byRead.capacity()));
                }
            }

            // byRead is cleared only when an event fires or a new detection frame arrives, so a
            // full frame with other letters stays in it without effect.
            if (byRead.position() == byRead.capacity() && byRead.get(8) == (byte) 0xD6) {
                if (byRead.get(9) == 'I' && byRead.get(10) == 'N' && byRead.get(11) == 'S') {
                    eventQueue.put(new StatusUpdateEvent(this, 1003));

                    ((Buffer) byRead).clear();
                } else if (byRead.get(9) == 'D' && byRead.get(10) == 'E' && byRead.get(11) == 'L') {
                    eventQueue.put(new StatusUpdateEvent(this, 1002));
                    ((Buffer) byRead).clear();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each 1002 state. It stops any running pool, builds the callbacks once, then starts
     * one InputRunnable and one EventRunnable on a fresh pool.
     */
    public void executeRunnbles() {
        // The tasks of an earlier connection never end by themselves and would hold the pool.
        shutdownThreadPool();
        if (this.eventCallbacks == null)
            this.eventCallbacks = createEventCallbacks();

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));

        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Synchronized so that concurrent callers get a single pool; core and maximum size are both 4
     * with no keep-alive, and extra tasks wait in workQueue.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null && this instanceof MPosIcNICE) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * Interrupts the running tasks and waits in steps of timeout ms, or 100 ms when timeout is 0,
     * until they end. The wait has no limit, so a task that keeps running after interruption keeps
     * the caller waiting. The pool reference is dropped even if the wait is interrupted.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();

            try {
                while (!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                threadPoolExecutor = null;
            }
        }
        // Events queued before a reconnect are dropped here.
        eventQueue.clear();
        workQueue.clear();
    }

    public EventCallbacks getEventCallbacks() {
        return this.eventCallbacks;
    }

    /**
     * A subclass may override this to supply its own callbacks; executeRunnbles calls it only
     * while eventCallbacks is null.
     */
    protected EventCallbacks createEventCallbacks() {
        return new MPosIcNICECallbacks();
    }

    /**
     * Each fire method calls the matching listeners on the caller's thread, in the order they were
     * added, while holding that list's lock, so adds and removes from other threads wait until the
     * round ends.
     */
    protected class MPosIcNICECallbacks implements EventCallbacks {
        public MPosControllerDevices getEventSource() {
            return MPosIcNICE.this;
        }

        @Override
        public void fireDataEvent(DataEvent dataEvent) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++)
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(dataEvent);
            }
        }

        @Override
        public void fireDirectIOEvent(DirectIOEvent directIOEvent) {
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++)
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(directIOEvent);
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent errorEvent) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++)
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(errorEvent);
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent) {
            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(outputCompleteEvent);
                }
            }
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {

            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++)
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(statusUpdateEvent);
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice; the remove methods take out
     * one occurrence each.
     */
    public void addDataListener(DataListener dataListener) {
        synchronized (dataListeners) {
            dataListeners.addElement(dataListener);
        }
    }

    public void removeDataListener(DataListener dataListener) {
        synchronized (dataListeners) {
            dataListeners.removeElement(dataListener);
        }
    }

    public void addDirectIOListener(DirectIOListener directIOListener) {
        synchronized (directIOListeners) {
            directIOListeners.addElement(directIOListener);
        }
    }

    public void removeDirectIOListener(DirectIOListener directIOListener) {
        synchronized (directIOListeners) {
            directIOListeners.removeElement(directIOListener);
        }
    }

    public void addStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(statusUpdateListener);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(statusUpdateListener);
        }
    }

    /**
     * Turns one ASCII hex digit into its value: '7' (0x37) gives 7, and 'B' (0x42) gives 0x42 -
     * 0x41 + 10 = 11; anything above '9' is treated as an upper-case letter.
     */
    public byte CONVERTINT(byte bydata)
    {
        return (byte)(bydata > 0x39?bydata-0x41+10:bydata-0x30);
    }

    /**
     * Reports success without doing anything for this device.
     */
    @Override
    public long selectForceConvertHIDInputDeviceTo(int interfaceType) {
        return 0;
    }

    @Override
    public long getResult() {
        return 0;
    }

}
