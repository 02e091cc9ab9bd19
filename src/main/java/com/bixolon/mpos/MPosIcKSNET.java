/*
 * Drives an IC card reader through the shared service and connectivity managers: each command is
 * framed as a packet, written to device 10, and its reply is parsed from the reader queue.
 * openService finds a physically attached device in slots 10 to 19 and registers mKSNETHandler
 * under virtual ID 19. The connection counts as open only once that handler receives state 1002,
 * which starts the input and event runnables and posts status 2001. Each card command builds its
 * payload and blocks in SendRecv, sharing nStep, m_nRxSize and nRet with it, so calls must not
 * overlap. Read chunks also go to isDetectedIcCard, which turns card-detect frames into status
 * events on the static eventQueue.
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
import com.bixolon.mpos.utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosIcKSNET extends MPosControllerDevices {
    private static final String TAG = "MPosIcKSNET"; // 식별용 태그

    /**
     * Static, so every instance shares it; the EventRunnable started in executeRunnbles takes from
     * it, and shutdownThreadPool clears it.
     */
    public final static LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<>(); // 이벤트 큐
    /**
     * Handed, with printQueue, to the InputRunnable started in executeRunnbles; static and so
     * shared by every instance.
     */
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>(); // 프린트 작업 큐
    /**
     * Backs the static thread pool; shutdownThreadPool clears it after shutting the pool down.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(); // 작업 큐
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>(); // 프린트 작업 큐
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>(); // 출력 ID 큐

    /**
     * Static and built lazily by getThreadPoolExecutor, so all instances share one pool;
     * shutdownThreadPool sets it back to null so the next call builds a fresh one.
     */
    private static ThreadPoolExecutor threadPoolExecutor;

    private EventCallbacks eventCallbacks;

    /**
     * Result code of the last open or command call; the command methods both set and return it.
     */
    public long nRet = 0L;
    /**
     * Physical device ID taken by openService from slots 10 to 19; zero means none was found.
     */
    public int mDevID = 0;
    /**
     * Slot under which this reader's handler, interface and connected state are registered;
     * openService sets it to 19 and closeService clears that slot.
     */
    public int mVirtualDevID = 0;
    /**
     * Set true only by the handler on state 1002, false on state 1000 or in closeService; directIO
     * and the card commands return 1006 while it is false.
     */
    public boolean isConnected = false;
    /**
     * Wait in milliseconds used by shutdownThreadPool (100 ms when zero) and closeService;
     * setTimeout forwards to the superclass and does not change it.
     */
    private int timeout = 0x00;

    CountDownTimer mCountDownTimer = null;

    /**
     * Number of data bytes the last SendRecv stored in byReturn; callers copy exactly this many
     * bytes out after a zero result.
     */
    private int m_nRxSize = 0;
    /**
     * State of the reply parser in SendRecv, reset to STEP_INI at the start of each call.
     */
    KS_NET_STEP nStep = KS_NET_STEP.STEP_INI;
    /**
     * Set true when SendRecv starts waiting; if it reads false after a poll, SendRecv returns
     * 1018.
     */
    private boolean m_bReceiveData = true;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

    /**
     * Holds one card-detect frame for isDetectedIcCard; 14 bytes fit exactly a 5-byte header, STX,
     * two length bytes, CID, three data bytes, ETX and LRC.
     */
    private ByteBuffer byRead = ByteBuffer.allocate(14);

    @Override
    public long selectInterface(int interfaceID, String UniqueID) {
        return super.selectInterface(interfaceID, UniqueID);
    }

    @Override
    public long selectForceConvertHIDInputDeviceTo(int inputDeviceID) {
        return 0L;
    }

    @Override
    public int getCurrentDeviceID() {
        return this.mDevID;
    }

    @Override
    public long getResult() {
        return 0L;
    }

    /**
     * Core and maximum pool size; with the unbounded workQueue, tasks beyond this many wait in the
     * queue instead of adding threads.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4; // ThreadPool의 최대 Thread 수
    /**
     * Returns 1 if already connected, 1000 if the superclass open throws, its own nonzero code if
     * it fails, 1005 when no device is attached or found, 1006 when no slot qualifies or the
     * handler check fails, 1001 for interface type zero, and 0 otherwise. A 0 only means the
     * connection was requested: isConnected turns true later, when mKSNETHandler receives state
     * 1002.
     */
    public long openService(Context this_) {
        Log.i(TAG, "++ openService(" + this_ + ") ++");
        nRet = 0L;

        if (isConnected) {
            nRet = 1L;
        } else {
            try {
                nRet = super.openService(this_, mKSNETHandler);
            } catch (Exception e) {
                return 1000L;
            }

            if (nRet != 0L) {
                return nRet;
            }

            // Installs this.readQueue as the manager's reader queue, which SendRecv clears and
            // polls through getReaderQueue.
            mServiceManager.setReaderQueue(this.readQueue);

            Log.e(TAG, "mPrinterHandler.postDelayed");
            // 물리적으로 연결된 장치 여부 판단
            Log.e(TAG, "getCntPhysicallyconnectedList() : " + mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList());
            // With nothing physically attached, the config is searched for device IDs; an empty
            // result ends in 1005 and a close, while found IDs are only logged and the method goes
            // on.
            if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                int devid[] = MPosControllerConfig.searchDevices();
                if (devid == null || devid.length <= 0) {
                    Log.d(TAG, "data = null");

                    nRet = 1005L;
                    closeService(0);
                } else {
                    // Each int ID is narrowed to one byte only so the list can be logged as hex.
                    ByteBuffer iBuff = ByteBuffer.allocate(devid.length);
                    for (int i = 0; i < devid.length; i++) {
                        iBuff.put((byte) devid[i]);
                    }
                    byte data[] = iBuff.array();


                    Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
                }
            }

            if (mServiceManager != null && mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() != 0) {
                if (mInterfaceType != 0) {
                    // Takes the first slot from 10 to 19 holding a physically attached device
                    // whose connected-list entry is 0 or 10; a qualifying device in slot 12 wins
                    // over one in slot 15.
                    for (int nInx = 10; nInx < 20; nInx++) {
                        if (mConnectivityManager.getPhysicallyconnectedList(nInx) != 0) {
                            if (mConnectivityManager.getConnectedList()[nInx] == 0 || mConnectivityManager.getConnectedList()[nInx] == 10) {
                                mDevID = mConnectivityManager.getPhysicallyconnectedList(nInx);
                                mVirtualDevID = 19;
                                Log.e(TAG, "mDevID : " + mDevID);
                                Log.e(TAG, "mVirtualDevID : " + mVirtualDevID);
                                break;
                            }
                        }
                    }

                    if (mDevID != 0) {
                        // Registers mKSNETHandler for virtual ID 19; process 1000 is requested
                        // only when this check returns 0, otherwise the service closes with 1006.
                        if (mConnectivityHandler.checkInvalidHandler(mVirtualDevID, mInterfaceType, mAddress, mKSNETHandler) == 0L) {
                            mServiceManager.setProcess(1000);
                        } else {
                            nRet = 1006L;
                            closeService(0);
                        }
                    } else {
                        nRet = 1006L;
                        closeService(0);
                    }
                } else {
                    // Interface type 0 leaves the attached device unused and returns 1001 without
                    // closing.
                    nRet = 1001L;
                }
            }
        }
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
        // The link stays up for the printer, so no 1000 state message reaches this handler.
        if (isConnected)
            eventQueue.offer(new StatusUpdateEvent(this, 2000));
        isConnected = false;
        mConnectivityManager.setConnectedList(0, mVirtualDevID);
        if (mConnectivityManager.getConnectedListCnt() == 0) {
            mConnectivityManager.disconnect(mKSNETHandler);
        }

        mConnectivityHandler.setInterface(0, mVirtualDevID);
        mConnectivityHandler.setInterfaceAddress(null, mVirtualDevID);
        mConnectivityHandler.setHandler(null, mVirtualDevID);
        mConnectivityManager.setDeviceID(0, mVirtualDevID);
        super.closeService(this.timeout);
        return 0L;
    }

    @Override
    public boolean isOpen() {
        return isConnected;
    }

    public long getDeviceId() {
        // Widens mDevID to long through its decimal string; the value is unchanged, so 12 becomes
        // 12L.
        return Long.parseLong(Integer.toString(mDevID));
    }

    @Override
    public long directIO(byte[] b) {
        // Like setReadMode, selects mDevID as the current device before forwarding to the
        // superclass.
        if (isConnected) {
            setCurrentDeviceID(mDevID);
            return super.directIO(b);
        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            return 1006L;
        }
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
    public long setTransaction(int extentTransaction) {
        Log.i(TAG, "++ setTransaction(" + extentTransaction + ") ++");
        return super.setTransaction(extentTransaction);
    }

    ///////////////////////////////////////////////////////////////////
    /////            K-SNET 함수들                ////////////////////
    //////////////////////////////////////////////////////////////////

    public long getDeviceInformation(byte[] byMsrKeyIn,
                                     byte[] byInf) {
        // Sends CID 0xC0 with a 3-byte payload, the first two bytes of byMsrKeyIn then 0x31, and
        // waits up to 3000 ms. On success m_nRxSize reply bytes, at most 128, are copied to byInf,
        // which must be at least that long.
        Log.i(TAG, "[S] getDeviceInformation");

        if (isConnected) {
            byte byCommand = (byte) 0xC0;
            short sRevSize = 128;
            byte[] buffTX = null;
            byte[] buffRX = new byte[sRevSize];
            m_nRxSize = 0;

            int i = 0x00;
            buffTX = new byte[3];
            for (i = 0; i < 2; i++)
                buffTX[i] = byMsrKeyIn[i];
            buffTX[i] = (byte) 0x31;

            nRet = SendRecv(byCommand, buffTX, (short) buffTX.length, buffRX, true, 3000);

            if (nRet == 0L) {
                System.arraycopy(buffRX, 0, byInf, 0, m_nRxSize);

                // The local reply copy is overwritten with 0xff then 0x00 and garbage collection
                // requested, so the received bytes do not linger in this buffer; the other
                // commands repeat this step.
                java.util.Arrays.fill(buffRX, (byte) 0xff);
                java.util.Arrays.fill(buffRX, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }

            Log.i(TAG, "[E] getDeviceInformation : " + nRet);

        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006L;
        }

        return nRet;
    }


    public long creditTransaction(byte[] bySignedData,
                                  byte[] byBillDt,
                                  int nTimeOut,
                                  byte[] byRecvData,
                                  int[] nRxRet) {
        // Sends CID 0xC2 with 12 bytes of bySignedData, 9 of byBillDt and nTimeOut as two ASCII
        // digits, 23 bytes in all. On success the reply, up to 2048 bytes, goes to byRecvData and
        // its length to nRxRet[0] when nRxRet is given.
        Log.i(TAG, "[S] creditTransaction");

        if (isConnected) {
            byte byCommand = (byte) 0xC2;
            short sRevSize = 2048;
            byte[] buffTX = null;
            byte[] buffRX = new byte[sRevSize];
            m_nRxSize = 0;

            int i = 0x00, nCount = 0;
            buffTX = new byte[64];
            for (i = 0; i < 12; i++)
                buffTX[nCount++] = bySignedData[i];
            for (i = 0; i < 9; i++)
                buffTX[nCount++] = byBillDt[i];
            // Only the first two characters are sent: 30 gives "30", bytes 0x33 0x30, and 5 gives
            // "05"; a value of 100 or more keeps just its first two digits.
            byte byTimeOutDigits[] = String.format("%02d", nTimeOut).getBytes();
            buffTX[nCount++] = byTimeOutDigits[0];
            buffTX[nCount++] = byTimeOutDigits[1];

            // nCount, not the 64-byte array length, sets the payload size; with nTimeOut 30 the
            // wait is 30 * 1000 + 5000 = 35000 ms.
            nRet = SendRecv(byCommand, buffTX, nCount, buffRX, true, (nTimeOut * 1000) + 5000);

            if (nRet == 0L) {
                System.arraycopy(buffRX, 0, byRecvData, 0, m_nRxSize);
                if (nRxRet != null) {
                    nRxRet[0] = m_nRxSize;
                }

                java.util.Arrays.fill(buffRX, (byte) 0xff);
                java.util.Arrays.fill(buffRX, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }

            Log.i(TAG, "[E] creditTransaction : " + nRet);

        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006L;
        }

        return nRet;
    }

    public long secondGenerate(byte[] byProductCode,
                               byte[] byBillDate,
                               byte[] byConstant,
                               byte[] byChannel,
                               byte[] byTelcom,
                               byte[] byRecvData) {
        // Sends CID 0xC3 with fields of 12, 9, 2 and 3 bytes followed by all of byTelcom, and
        // waits up to 5000 ms for a reply of at most 128 bytes, copied to byRecvData. Each fixed
        // field's argument must be at least that long, and the 512-byte buffer leaves room for 486
        // bytes of byTelcom.
        Log.i(TAG, "[S] secondGenerate");

        if (isConnected) {
            byte byCommand = (byte) 0xC3;
            short sRevSize = 128;
            byte[] buffTX = null;
            byte[] buffRX = new byte[sRevSize];
            m_nRxSize = 0;

            int i = 0x00, nCount = 0;
            buffTX = new byte[512];
            for (i = 0; i < 12; i++)
                buffTX[nCount++] = byProductCode[i];
            for (i = 0; i < 9; i++)
                buffTX[nCount++] = byBillDate[i];
            for (i = 0; i < 2; i++)
                buffTX[nCount++] = byConstant[i];
            for (i = 0; i < 3; i++)
                buffTX[nCount++] = byChannel[i];
            // byTelcom is the only field sent at its full length, so it sets the payload size: a
            // 10-byte byTelcom gives 26 + 10 = 36 bytes.
            for (i = 0; i < byTelcom.length; i++)
                buffTX[nCount++] = byTelcom[i];

            nRet = SendRecv(byCommand, buffTX, nCount, buffRX, true, 5000);

            if (nRet == 0L) {
                System.arraycopy(buffRX, 0, byRecvData, 0, m_nRxSize);

                java.util.Arrays.fill(buffRX, (byte) 0xff);
                java.util.Arrays.fill(buffRX, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }

            Log.i(TAG, "[E] secondGenerate : " + nRet);

        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006L;
        }

        return nRet;
    }

    public long checkIntegrity(byte[] byProductCode,
                               byte[] byResultCode) {
        // Runs two 0xC4 exchanges with the 16-byte byProductCode, the first ending in 0x4B and the
        // second in 0x53, each waiting up to 3000 ms; the value returned is the second exchange's
        // result.
        Log.i(TAG, "[S] checkIntegrity");

        if (isConnected) {
            byte byCommand = (byte) 0xC4;
            short sRevSize = 128;
            byte[] buffTX = null;
            byte[] buffRX = new byte[sRevSize];
            m_nRxSize = 0;

            int i = 0x00;
            buffTX = new byte[17];
            for (i = 0; i < 16; i++)
                buffTX[i] = byProductCode[i];
            buffTX[i] = (byte) 0x4B;

            // i is 16 after the loop, so 17 bytes go out: the product code plus the trailing byte.
            nRet = SendRecv(byCommand, buffTX, (short) (i + 1), buffRX, true, 3000);

            if (nRet == 0L) {
                System.arraycopy(buffRX, 0, byResultCode, 0, m_nRxSize);
            }

            // buffTX is rebuilt with the same product code, only its last byte differing.
            m_nRxSize = 0;
            for (i = 0; i < 16; i++)
                buffTX[i] = byProductCode[i];
            buffTX[i] = (byte) 0x53;

            nRet = SendRecv(byCommand, buffTX, (short) (i + 1), buffRX, true, 3000);

            if (nRet == 0L) {
                // The second reply replaces the first only when the first begins with the digits
                // '0' '0'; any other first reply stays in byResultCode.
                if (byResultCode[0] == '0' && byResultCode[1] == '0') {
                    System.arraycopy(buffRX, 0, byResultCode, 0, m_nRxSize);
                }

                java.util.Arrays.fill(buffRX, (byte) 0xff);
                java.util.Arrays.fill(buffRX, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }

            Log.i(TAG, "[E] checkIntegrity : " + nRet);

        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006L;
        }

        return nRet;
    }

    public long fallbackTransaction(byte[] byCAT_ID,
                                    int nFallbackCode,
                                    int nTimeout,
                                    byte[] byResult,
                                    int[] nRxRet) {
        // Sends CID 0xC5 with 12 bytes of byCAT_ID, seven spaces, nFallbackCode as two bytes and
        // nTimeout as two ASCII digits, 23 bytes, waiting nTimeout seconds plus 5 s. Reply
        // handling matches creditTransaction.
        Log.i(TAG, "[S] fallbackTransaction");

        if (isConnected) {
            byte byCommand = (byte) 0xC5;
            short sRevSize = 2048;
            byte[] buffTX = null;
            byte[] buffRX = new byte[sRevSize];
            m_nRxSize = 0;

            int i = 0x00, nCount = 0;
            buffTX = new byte[64];
            for (i = 0; i < 12; i++)
                buffTX[nCount++] = byCAT_ID[i];
            for (i = 0; i < 7; i++)
                buffTX[nCount++] = (byte) 0x20;
            // Only the low 16 bits go out, high byte first: 0x0102 becomes 0x01, 0x02, and higher
            // bits are dropped.
            buffTX[nCount++] = (byte) ((nFallbackCode >>> 8) & 0xff);
            buffTX[nCount++] = (byte) ((nFallbackCode) & 0xff);
            byte[] byTimeOutDigits = String.format("%02d", nTimeout).getBytes();
            buffTX[nCount++] = byTimeOutDigits[0];
            buffTX[nCount++] = byTimeOutDigits[1];

            nRet = SendRecv(byCommand, buffTX, nCount, buffRX, true, (nTimeout * 1000) + 5000);

            if (nRet == 0L) {
                System.arraycopy(buffRX, 0, byResult, 0, m_nRxSize);
                if (nRxRet != null) {
                    nRxRet[0] = m_nRxSize;
                }

                java.util.Arrays.fill(buffRX, (byte) 0xff);
                java.util.Arrays.fill(buffRX, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }

            Log.i(TAG, "[E] fallbackTransaction : " + nRet);

        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006L;
        }

        return nRet;
    }

    public long cancelTransaction(byte[] byResult) {
        // Sends CID 0xC0 with no payload and waits 3000 ms for a reply of at most 1024 bytes,
        // copied to byResult. Since the CID matches getDeviceInformation's, the parser accepts a
        // reply with CID 0xD0 for either.
        Log.i(TAG, "[S] cancelTransaction");

        if (isConnected) {
            byte byCommand = (byte) 0xC0;
            short sRevSize = 1024;
            byte[] buffRX = new byte[sRevSize];
            m_nRxSize = 0;

            // A null byData is accepted because dataSize 0 keeps SendRecv's copy loop from
            // touching it.
            nRet = SendRecv(byCommand, null, (short) 0, buffRX, true, 3000);

            if (nRet == 0L) {
                System.arraycopy(buffRX, 0, byResult, 0, m_nRxSize);
            }

            Log.i(TAG, "[E] cancelTransaction : " + nRet);

        } else {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006L;
        }

        return nRet;
    }

    /**
     * Frames one command, writes it to device 10 and, when bRecv is set, parses the reply until it
     * is complete or nWaitTime ms have passed. Returns 0 on a full reply, 1018 when m_bReceiveData
     * is false after a poll, and 1017 on timeout, interruption or a NullPointerException, such as
     * a null byData with a nonzero dataSize. Reply data go to byReturn, whose length caps them,
     * and their count to m_nRxSize.
     */
    public long SendRecv(byte byCID,
                         byte[] byData,
                         int dataSize,
                         byte[] byReturn,
                         boolean bRecv,
                         int nWaitTime) {

        // The 11 framing bytes are the 5-byte header, STX, two length bytes, CID, ETX and LRC; a
        // 3-byte payload makes a 14-byte packet.
        int nMaxBuff = 11;
        byte[] byZnetPacket = new byte[dataSize + nMaxBuff];
        byte[] byRsp;
        int nRsp = 0;
        long nstartTime = 0;
        // The header length counts everything after the 5-byte header, so dataSize + 6: a 3-byte
        // payload gives 9.
        int nLen = dataSize + 6;
        int nReqCID = 0;
        int i;

        nStep = KS_NET_STEP.STEP_INI;

        // Drops chunks that arrived before this command so they are not parsed as its reply.
        mServiceManager.getReaderQueue().clear();

        if (byReturn != null) {
            java.util.Arrays.fill(byReturn, (byte) 0);
        }

        try {
            byZnetPacket[0] = (byte) 0x1F;
            byZnetPacket[1] = 'T';
            byZnetPacket[2] = 0x00;
            // The header length is little-endian while the inner length at indexes 6 and 7 is
            // big-endian: 9 goes out here as 0x09 0x00.
            byZnetPacket[3] = (byte) (nLen & 0xff);
            byZnetPacket[4] = (byte) ((nLen >> 8) & 0xff);
            byZnetPacket[5] = 0x02;
            // The inner length covers CID, data and ETX, so dataSize + 2: a 3-byte payload gives
            // 0x00 0x05.
            byZnetPacket[6] = (byte) ((dataSize + 2) >>> 8 & 0xff);
            byZnetPacket[7] = (byte) ((dataSize + 2) & 0xff);
            byZnetPacket[8] = byCID;
            for (i = 0; i < dataSize; i++)
                byZnetPacket[9 + i] = byData[i];
            byZnetPacket[9 + i] = 0x03;
            // The LRC slot still holds 0 at this point, and getLRC stops before it anyway.
            byZnetPacket[10 + i] = getLRC(byZnetPacket, byZnetPacket.length);

            Log.d(TAG, "[" + byZnetPacket.length + "] byCommand: " + Utility.toHexString(Utility.copyOfRange(byZnetPacket, 0, byZnetPacket.length)));

            mServiceManager.getConnectivityManager().write(10, byZnetPacket);

            // With bRecv false the call returns 0 as soon as the packet is written.
            if (bRecv == false) {
                return 0L;
            }

            // 응답 길이의 첫 바이트(상위 바이트)를 기다리는 중인지 여부
            boolean bLenHigh = true;
            m_nRxSize = 0;
            nstartTime = System.currentTimeMillis();
            m_bReceiveData = true;

            do {
                // Each poll waits at most 1000 ms, so the loop can run up to about a second past
                // nWaitTime; a null poll just repeats the time check.
                byRsp = mServiceManager.getReaderQueue().poll(1000, TimeUnit.MILLISECONDS);

                // 응답 패킷을 STX, 길이, CID, 데이터, ETX, LRC 순서로 파싱한다.
                for (int j = 5; byRsp != null && j < byRsp.length; j++) {
                    nRsp = byRsp[j];

                    Log.e(TAG, "i : " + j);
                    Log.e(TAG, "nStep : " + nStep);

                    if (nStep == KS_NET_STEP.STEP_INI) {
                        if (nRsp == 0x02) {
                            nStep = KS_NET_STEP.STEP_LEN;
                        }
                    } else if (nStep == KS_NET_STEP.STEP_LEN) {
                        if (bLenHigh) {
                            // Java bytes are signed, so 256 is added to negatives: 0xC8 reads as
                            // -56 and becomes 200.
                            if (nRsp < 0) {
                                nRsp = 256 + nRsp;
                            }
                            nLen = nRsp;
                            bLenHigh = false;
                        } else {
                            if (nRsp < 0) {
                                nRsp = 256 + nRsp;
                            }
                            // High byte first: 0x00 then 0x05 give a length of 5.
                            nLen = (nLen << 8) | nRsp;
                            nStep = KS_NET_STEP.STEP_CID;
                            m_nRxSize = 0;
                        }
                    } else if (nStep == KS_NET_STEP.STEP_CID) {
                        nReqCID = byCID;
                        if (nReqCID < 0) {
                            nReqCID = 256 + nReqCID;
                        }
                        if (nRsp < 0) {
                            nRsp = 256 + nRsp;
                        }
                        Log.e(TAG, "reqCID" + nReqCID);
                        Log.e(TAG, "resCID" + nRsp);

                        // A reply's CID is the request CID with bit 0x10 set, so 0xC2 expects
                        // 0xD2. A 0xD6 frame sends the parser back to wait for the next STX; any
                        // other CID drops the rest of the chunk.
                        if (((nReqCID | 0x10) != nRsp)) {
                            if (nRsp == 0xD6) {
                                Log.e(TAG, "MPOS_IC_KSN_RECEIVE_DETECT_CARD");
                                nStep = KS_NET_STEP.STEP_INI;
                                bLenHigh = true;
                            } else {
                                Log.e(TAG, "STEP_MISMATCH");
                                nStep = KS_NET_STEP.STEP_MISMATCH;
                            }
                        } else {
                            nStep = KS_NET_STEP.STEP_DAT;
                            Log.e(TAG, "STEP_DAT");
                        }
                    } else if (nStep == KS_NET_STEP.STEP_DAT) {
                        // A byte that would overflow byReturn aborts the frame instead of
                        // throwing.
                        if (m_nRxSize >= byReturn.length) {
                            Log.e(TAG, "STEP_MISMATCH");
                            nStep = KS_NET_STEP.STEP_MISMATCH;
                        } else {
                            byReturn[m_nRxSize++] = (byte) nRsp;

                            // The length also counts CID and ETX, so nLen - 2 data bytes are
                            // collected: a length of 5 means 3 bytes.
                            if (m_nRxSize == nLen - 2) {
                                nStep = KS_NET_STEP.STEP_ETX;
                            }
                        }
                    } else if (nStep == KS_NET_STEP.STEP_ETX) {
                        // The ETX and LRC bytes are consumed without inspecting their values.
                        nStep = KS_NET_STEP.STEP_LRC;
                    } else if (nStep == KS_NET_STEP.STEP_LRC) {
                        nStep = KS_NET_STEP.STEP_END;
                        // Bytes after the LRC in the same chunk are ignored.
                        break;
                    }

                    // A mismatch resets the parser and drops the rest of the chunk; waiting goes
                    // on until a matching frame arrives or time runs out.
                    if (nStep == KS_NET_STEP.STEP_MISMATCH) {
                        nStep = KS_NET_STEP.STEP_INI;
                        m_nRxSize = 0;
                        bLenHigh = true;
                        nLen = 0;
                        break;
                    }
                }

                if (byRsp != null) {
                    // The chunk is overwritten with 0xff then 0x00 before the next poll so reply
                    // bytes are not left in it.
                    java.util.Arrays.fill(byRsp, (byte) 0xff);
                    java.util.Arrays.fill(byRsp, (byte) 0x00);
                    System.gc();
                    Runtime.getRuntime().gc();
                }

                if (nStep == KS_NET_STEP.STEP_END) {
                    return 0L;
                }

                if (m_bReceiveData == false) {
                    return 1018L;
                }
            } while ((System.currentTimeMillis() - nstartTime) <= nWaitTime);

            return 1017L;

        } catch (InterruptedException e) {
            e.printStackTrace();
            return 1017L;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 1017L;
        }
    }

    /**
     * XORs the bytes from index 6 through packetLength - 2, which in SendRecv's packet are the
     * inner length, CID, data and ETX, leaving out the header, STX and LRC slot. Only the low 8
     * bits survive, returned as one byte.
     */
    public byte getLRC(byte[] byZnetPacket, int packetLength) {
        int tempLrcValue = 0;
        // packetLength - 7 bytes starting at index 6: a 14-byte packet XORs indexes 6 to 12.
        for (int j = 0; j < packetLength - 7; j++) {
            tempLrcValue = tempLrcValue ^ ((byZnetPacket[j + 6] < 0) ? byZnetPacket[j + 6] + 256 : byZnetPacket[j + 6]);
        }
        return (byte) (tempLrcValue & 0xff);
    }

    /**
     * SendRecv's parser moves through these in declared order from STEP_INI to STEP_END;
     * STEP_MISMATCH returns it to STEP_INI.
     */
    public enum KS_NET_STEP {
        STEP_INI, STEP_LEN, STEP_CID, STEP_DAT, STEP_ETX, STEP_LRC, STEP_END, STEP_MISMATCH
    }

    /**
     * Turns each pair of ASCII hex digits into one byte, high nibble first: "1F" becomes 0x1F. The
     * input length must be even; with an odd length the last pair reads past the end of the array
     * and throws.
     */
    public byte[] convertHexaToInteger(byte[] byTmpUserData) {
        byte[] byData = new byte[(byTmpUserData.length / 2)];
        int i = 0, nCount = 0;

        while (i < byTmpUserData.length) {
            byData[nCount++] = (byte) ((CONVERTINT(byTmpUserData[i++]) << 4) + (CONVERTINT(byTmpUserData[i++]) & 0x0F));
        }

        return byData;
    }

    public byte CONVERTINT(byte cData) {
        // Maps '0' to '9' to 0 to 9 and treats any byte above '9' as an uppercase letter, so 'A'
        // to 'F' give 10 to 15; a lowercase 'a' would give 42.
        return (byte) ((cData > '9') ? (cData - 'A' + 10) : (cData - '0'));
    }

    public void isDetectedIcCard(byte[] readByte) {
        // Called by mKSNETHandler for each read chunk. A chunk with header bytes 0x1F 0x54 0x00
        // and CID 0xD6 at index 8 replaces byRead's content. Once byRead holds a full 14-byte
        // frame with CID 0xD6, the data bytes at 9 to 11 choose the event: one sequence posts
        // status 1003, the other 1002, and byRead is cleared; other data leave it as is.
        Log.i(TAG, "++ isDetectedIcCard ++");
        try {
            if (readByte.length > 8) {
                if (((readByte[0] & 0xff) == 0x1F) && ((readByte[1] & 0xff) == 0x54) && ((readByte[2] & 0xff) == 0x00) && (readByte[8] == (byte) 0xD6)) {
                    // Each detection frame is read on its own, its first 14 bytes at most.
                    ((Buffer) byRead).clear();
                    // The header length is little-endian; a 14-byte frame gives 9, so nDataLength
                    // + 5 is the whole frame length.
                    int nDataLength = (readByte[3] & 0xff) + (readByte[4] & 0xff) * 256;
                    // A chunk longer than one frame keeps only that first frame's bytes; a chunk
                    // of frame length or shorter is copied up to 14 bytes.
                    if (readByte.length > nDataLength + 5) {
                        for (int i = 0; i < nDataLength + 5 && byRead.hasRemaining(); i++) {
                            byRead.put(readByte[i]);
                        }
                    } else {
                        byRead.put(readByte, 0, Math.min(readByte.length, byRead.capacity()));
                    }
                }
            }

            // A frame shorter than 14 bytes never fills byRead, so it posts nothing.
            if (byRead.position() == byRead.capacity() && byRead.get(8) == (byte) 0xD6) {
                if ((byRead.get(9) == 0x49) && (byRead.get(10) == 0x4e) && (byRead.get(11) == 0x53)) {
                    eventQueue.put(new StatusUpdateEvent(this, 1003));
                    ((Buffer) byRead).clear();
                } else if ((byRead.get(9) == 0x44) && (byRead.get(10) == 0x45) && (byRead.get(11) == 0x4c)) {
                    eventQueue.put(new StatusUpdateEvent(this, 1002));
                    ((Buffer) byRead).clear();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 디바이스와 연결된 핸들러
    private final Handler mKSNETHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mMSRHandler.handleMessage(" + msg + ")");
            // what 1 carries a connection state in arg1 and what 2 a read chunk in obj; other
            // codes are ignored, and false is returned in every case.
            switch (msg.what) {
                case 1:
                    Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    //디바이스가 disconnect 되면 이벤트 생성
                    if (msg.arg1 == 1000 && isConnected) {
                        // Cleared before the event is posted so commands started after this return
                        // 1006; the isConnected test keeps a repeated 1000 from posting 2000
                        // twice.
                        isConnected = false;
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosIcKSNET.this, 2000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The runnables must start before 2001 is queued, because executeRunnbles
                    // clears eventQueue through shutdownThreadPool and would drop an event put
                    // earlier.
                    if (msg.arg1 == 1002) {
                        // 디바이스와 연결되면 이벤트 스레드 실행
                        MPosIcKSNET.this.executeRunnbles();
                        isConnected = true;
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosIcKSNET.this, 2001));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    byte[] readBuff = (byte[]) msg.obj;
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ");

                    // Each read chunk is checked for a card-detect frame.
                    isDetectedIcCard(readBuff);
                    break;
            }

            return false;
        }
    });

    /**
     * Passes each event kind to every listener in the matching vector, holding that vector's lock
     * for the whole loop so adds and removes from other threads wait until dispatch ends.
     */
    protected class MPosIcKSNETCallbacks implements EventCallbacks {
        public MPosControllerDevices getEventSource() {
            // Lets users of the callbacks reach this controller as the event source.
            return MPosIcKSNET.this;
        }

        @Override
        public void fireDataEvent(final DataEvent dataEvent) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++)
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(dataEvent);
            }
        }

        @Override
        public void fireDirectIOEvent(final DirectIOEvent directIOEvent) {
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++)
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(directIOEvent);
            }
        }

        @Override
        public void fireErrorEvent(final ErrorEvent errorEvent) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++)
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(errorEvent);
            }
        }

        @Override
        public void fireOutputCompleteEvent(final OutputCompleteEvent outputCompleteEvent) {
            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++)
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(outputCompleteEvent);
            }
        }

        @Override
        public void fireStatusUpdateEvent(final StatusUpdateEvent statusUpdateEvent) {
            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++)
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(statusUpdateEvent);
            }
        }
    }

    /*
     * return the event callbacks instance.
     */
    public EventCallbacks getEventCallbacks() {
        // Null until the first executeRunnbles creates it.
        return eventCallbacks;
    }

    /*
     * create and initialize the event callbacks instance.
     */
    protected EventCallbacks createEventCallbacks() {
        return new MPosIcKSNETCallbacks();
    }

    /**
     * Each add, remove and fire method here synchronizes on the vector it touches.
     */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    public void addDataListener(final DataListener dataListener) {
        synchronized (dataListeners) {
            dataListeners.addElement(dataListener);
        }
    }

    public void removeDataListener(final DataListener dataListener) {
        synchronized (dataListeners) {
            dataListeners.removeElement(dataListener);
        }
    }

    public void addDirectIOListener(final DirectIOListener directIOListener) {
        synchronized (directIOListeners) {
            directIOListeners.addElement(directIOListener);
        }
    }

    public void removeDirectIOListener(final DirectIOListener directIOListener) {
        synchronized (directIOListeners) {
            directIOListeners.removeElement(directIOListener);
        }
    }

    public void addStatusUpdateListener(final StatusUpdateListener statusUpdateListener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(statusUpdateListener);
        }
    }

    public void removeStatusUpdateListener(final StatusUpdateListener statusUpdateListener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(statusUpdateListener);
        }
    }

    /**
     * Restarts the workers for a new connection: the old pool is shut down and the queues cleared,
     * the callbacks object is created once and then kept, and one InputRunnable and one
     * EventRunnable go to a fresh pool.
     */
    public void executeRunnbles() {
        // The tasks of an earlier connection never end by themselves and would hold the pool.
        shutdownThreadPool();
        if (eventCallbacks == null)
            eventCallbacks = createEventCallbacks();
        // service thread 실행
        this.getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        // event thread 실행
        this.getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        // Synchronized so two callers cannot each build a pool; the instanceof test is true for
        // every instance of this class.
        if (threadPoolExecutor == null && this instanceof MPosIcKSNET) {
            // Four threads with no keep-alive; since workQueue is unbounded, extra tasks wait
            // there rather than adding threads.
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * 스레드풀이 모든 스레드의 작업이 종료될 때까지 기다린다.
     */
    protected void shutdownThreadPool() {
        // With no pool there is nothing to shut down, but the queues are still cleared below.
        if (threadPoolExecutor != null) {
            // 스레드풀의 즉시 종료를 요청한다.
            threadPoolExecutor.shutdownNow();
            try {
                // 스레드풀의 모든 스레드가 종료될 때까지 기다린다. timeout내에 모든 스레드가 종료되지 않았다면
                // 모든 스레드가 종료될 때까지 반복하도록 한다.
                while (!threadPoolExecutor.awaitTermination((timeout > 0) ? timeout : 100, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the finally block drops the pool reference
                // regardless.
                e.printStackTrace();
            } finally {
                // 스레드풀을 다시 생성할 수 있도록 null로 set한다.
                threadPoolExecutor = null;
            }
        }

        // Events not yet taken by an EventRunnable are discarded here, so anything queued before a
        // reconnect is lost.
        eventQueue.clear();
        workQueue.clear();
    }

}
