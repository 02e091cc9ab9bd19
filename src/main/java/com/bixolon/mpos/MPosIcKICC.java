/*
 * Drives an IC card reader that sits behind a shared controller connection, and turns each card
 * operation into one framed request/reply exchange. openService attaches mKICCHandler and picks a
 * device from slots 10 to 19. The handler then reports link state: on state 1002 it restarts a
 * static thread pool with input and event runnables and marks the reader connected. The
 * transaction methods each pick a node ID and a reply buffer and call SendRecv. SendRecv builds
 * the frame with its checksum, writes it, and runs the KICC_STEP state machine over reply chunks
 * taken from the service manager's reader queue. Results come back through the shared nRet field,
 * and status events reach listeners through MPosIcKICCCallbacks.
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

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Controls the KICC IC card reader through the mPOS controller.
 */
public class MPosIcKICC extends MPosControllerDevices{

    private static final String TAG = "MPosIcKICC";

	/**
	 * States of the reply parser in SendRecv, visited in the order INI, LEN, CNT, GCD, FCD, CID,
	 * DAT, ETX, END, not in declaration order; NAK is entered from INI on a 0x15 byte and ends the
	 * exchange.
	 */
	public enum KICC_STEP
    {
        STEP_INI,
        STEP_NAK,
        STEP_LEN,
        STEP_CNT, // 데이터 타입 필드
        STEP_CID, // Command ID 필드
        STEP_GCD, // Group Code 필드
        STEP_FCD, // Function Code 필드
        STEP_DAT, // 데이터 필드
        STEP_ETX, // ETX 필드
        STEP_CRC, // Check Sum 필드
        STEP_END;
    };

	/**
	 * Result code of the last operation, shared by SendRecv and every transaction method; those
	 * methods return this field rather than a local value, so two calls in parallel overwrite each
	 * other's result.
	 */
	public long nRet = 0L;
	protected static final int MAXIMUN_POOL_SIZE = 4;
	private static ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Static, so one queue is shared by every instance; the EventRunnable started in
	 * executeRunnbles drains it, and shutdownThreadPool empties it.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	public int mDevID=0;
	public int mVirtualDevID=0;
    public boolean isConnected=false;
	public byte[] mbyRxBuffer;
    private int timeout=0;
	int nTimeOut;
    CountDownTimer mCountDownTimer = null;
	KICC_STEP nStep = KICC_STEP.STEP_INI;
	private int m_nRxSize = 0;

	private EventCallbacks eventCallbacks;
	long lStartTime = 0;
	long lEndTime = 0;

	public int getCurrentDeviceID(){
		return mDevID;
	}

	/**
	 * Receives connection-state messages from the connectivity layer for this reader; it is the
	 * handler registered in openService and used again in closeService for disconnect.
	 */
	private final Handler mKICCHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mMSRHandler.handleMessage("+msg+")");
			// Only what == 1 is handled; arg1 1000 and 1002 are the two states acted on, and any
			// other value is only logged. Returning false lets the Handler's own handleMessage run
			// as well.
			switch(msg.what){
				case 1:
					Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch(msg.arg1){
						// Status 2000 is queued only on a connected-to-disconnected change, so
						// repeated 1000 messages produce one event.
						case 1000:
							if(isConnected == true){
								isConnected=false;
								try {
									eventQueue.put(new StatusUpdateEvent(MPosIcKICC.this, 2000));
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							break;
						case 1002:
							// executeRunnbles clears eventQueue while it replaces the pool, so it
							// has to run before the 2001 event is queued, or that event would be
							// dropped.
							executeRunnbles();
							isConnected=true;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosIcKICC.this, 2001));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							break;
					}
					break;
			}

			return false;
		}
	});


	/**
     * Selects the interface.
     * @param interfaceType The interface ID.
     * @param interfaceName The name of interface.
     *
     */
	public long selectInterface(int interfaceType, String interfaceName) {
		return super.selectInterface(interfaceType,interfaceName);
	}

    /**
     * Listener lists read by MPosIcKICCCallbacks; each fire method locks the same Vector that the
     * add and remove methods lock.
     */
    protected Vector   dataListeners = new Vector();
    protected Vector   directIOListeners = new Vector();
    protected Vector   errorListeners = new Vector();
    protected Vector   outputCompleteListeners = new Vector();
    protected Vector   statusUpdateListeners = new Vector();

	/** Stx field for send data to cat*/
	private byte STX = 0x02;
	/** CMD field for send data to cat*/
	private byte CMD = (byte)0xFB;
	/** GroupCode field for send data to cat*/
	private byte GroupCode = 0x11;
	/** FunctionCode field for send data to cat*/
	private byte FunctionCode = 0x20;
	/** ETX - 1 bytes Indicates that a message has ended*/
	private byte ETX = 0x03;

    private int mICCnt = 1;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	/**
	 * This opens the service.
	 * @param context
	 *
	 */
	public long openService(Context context){
		Log.i(TAG,"++ openService("+context+") ++");
		nRet = 0;

		// A second open while connected returns 1 and touches nothing.
		if( isConnected == true )
		{
			nRet = 1;
		}
		else
		{
			try
			{
				// Any exception from the base open is reported as 1000; a nonzero result is passed
				// back unchanged.
				nRet = super.openService(context, mKICCHandler);
			}
			catch( Exception ex )
			{
				return 1000;
			}

			if( nRet != 0 )
			{
				return nRet;
			}

			// SendRecv reads replies from this queue, so it must be set before any exchange.
			mServiceManager.setReaderQueue(readQueue);

			Log.e(TAG,"mPrinterHandler.postDelayed");
			Log.e(TAG,"getCntPhysicallyconnectedList() : " +
					mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList());

			// With nothing physically attached, the method asks the configuration for a device
			// search; an empty result gives 1005 and closes the service again.
			if( mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0 )
			{
				int[] data = MPosControllerConfig.searchDevices();
				if(data != null && data.length > 0)
				{
					ByteBuffer byteBuffer = ByteBuffer.allocate(data.length);
					for(int i = 0; i < data.length; i++){
						byteBuffer.put((byte)data[i]);
					}
					byte [] bytes = byteBuffer.array();
					Log.d(TAG, "data ["+bytes.length+"] : " + Utility.toHexString(bytes));
				}
				else
				{
					Log.d(TAG, "data = null");
					nRet = 1005;
					closeService(0);
				}
			}

					// If nothing is attached after the search, nRet is returned as it stands,
					// which can still be 0 when the search did return data.
					if( mServiceManager == null ||
							mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0 )
					{
						return nRet;
					}

					// Interface type 0 gives 1001 and no device is chosen.
					if( mInterfaceType == 0 )
						nRet = 1001;
					else
					{
						// Takes the first slot from 10 to 19 that has a physically connected
						// device whose connected-list entry is 0 or 10; slots held under other
						// values are passed over.
						for(int i=10 ; i<20 ; i++)
						{
							if( mConnectivityManager.getPhysicallyconnectedList(i) == 0x000 ||
									(!(mConnectivityManager.getConnectedList()[i] == 0) &&
											!(mConnectivityManager.getConnectedList()[i] == 10)) )
							{
								continue;
							}
							else
							{
								mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
								// The virtual ID is always 19, whatever slot matched; closeService
								// later clears the connectivity entries under this ID.
								mVirtualDevID = 19;
								Log.e(TAG, "mDevID : " + mDevID);
								Log.e(TAG, "mVirtualDevID : " + mVirtualDevID);

								break;
							}
						}
						if (mDevID == 0)
						{
							nRet = 1006;

							closeService(0);
						}
						else
						{
							// On success only the process is started; isConnected becomes true
							// later, when the handler gets state 1002, so transaction calls return
							// 1006 until then.
							if (mConnectivityHandler.checkInvalidHandler(mVirtualDevID, mInterfaceType, mAddress, mKICCHandler) == 0)
							{
								mServiceManager.setProcess(1000);
							}
							else
							{
								nRet = 1006;
								closeService(0);
							}
						}
				}
			}
        return nRet;
	}

	/**
	 * Sets the timeout.
	 *
	 * @param time
	 */
	public long setTimeout(int time) {
		super.setTimeout(time);
		return 0;
	}
	/**
	 * This closes the service.
	 *
	 * @param time
	 */
	public long closeService(int time) {
		Log.i(TAG,"++ closeService("+time+") ++");
		// The link stays up for the printer, so no 1000 state message reaches this handler.
		if( isConnected == true )
			eventQueue.offer(new StatusUpdateEvent(this, 2000));
		isConnected = false;
		// Frees this reader's entry in the connected list, and the shared link is dropped only
		// when no other device still holds an entry.
		mConnectivityManager.setConnectedList(0, mVirtualDevID);
		if( mConnectivityManager.getConnectedListCnt() == 0 )
		{
			mConnectivityManager.disconnect(mKICCHandler);
		}
		mConnectivityHandler.setInterface(0, mVirtualDevID);
		mConnectivityHandler.setInterfaceAddress(null, mVirtualDevID);
		mConnectivityHandler.setHandler(null, mVirtualDevID);
		mConnectivityManager.setDeviceID(0, mVirtualDevID);

		super.closeService(timeout);
		return 0;
	}

	/**
	 * The return value tells whether the device is ready to accept
	 * commands or not.
	 *
	 * @return true or false
	 */
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId(){
		// Widens mDevID to long by way of its decimal string; the value is unchanged, for example
		// 12 gives 12L.
		return Long.parseLong(Integer.toString(this.mDevID));
	}
	
	
	/**
	 * This send DirectIO command to device.
	 * This method is only valid for devices that require it.
	 * @param pData
	 * @return the result of the command.
	 */
	public long directIO( byte[] pData )
	{
		long nResult = 0;

		if( isConnected == true )
		{
			// The base directIO sends to the current device ID, so it is pointed at this reader
			// first; setReadMode does the same.
			setCurrentDeviceID(this.mDevID);
			nResult = super.directIO(pData);
		}
		else
		{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			nResult = 1006;
		}

		return nResult;
	}

	public long setReadMode(int readMode) {
		Log.i(TAG,"++ setReadMode("+readMode+") ++");
		setCurrentDeviceID(this.mDevID);
		return super.setReadMode(readMode);
	}

	public long getTransaction()
	{
		Log.i(TAG,"++ getTransactionControl() ++");
		return super.getTransaction();
	}

	public long setTransaction(int transactionControl)
	{
		Log.i(TAG,"++ setTransaction("+transactionControl+") ++");
		return super.setTransaction(transactionControl);
	}

	/**
	 *
	 * @param button_code
	 * @param response receives the response data
	 * @return
	 */
	public long secondGenerate(byte[] button_code, byte[] response)
	{
		// Sends button_code as the data of node 0x18 and waits up to 5000 ms. On success the
		// m_nRxSize reply bytes go into response, which must hold at least that many (up to 1024).
		// On failure response is left as it was and nRet carries SendRecv's error code.
		Log.i(TAG, "++ secondGenerate( "+ Utility.toHexString(button_code) +" )++ ");
		if( isConnected == true )
		{
			int nNodeID = 0x18;
			byte[] desRsp = new byte[1024];

			m_nRxSize = 0;
			if( SendRecv( (byte) nNodeID, button_code, button_code.length, desRsp, true, 5000, false ) == 0 )
			{
				System.arraycopy( desRsp, 0, response, 0, m_nRxSize );
				// The local copy of the reply is overwritten, first with 0xFF and then with 0x00,
				// and garbage collection is requested; only the caller's response array keeps the
				// data. The other transaction methods repeat this step.
				Arrays.fill( desRsp, (byte) 0xFF );
				Arrays.fill( desRsp, (byte) 0x00 );
				System.gc();
				Runtime.getRuntime().gc();
			}
		}
		else
		{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			nRet = 1006;
		}

		return nRet;
	}
	
	/**
	 * 
	 * @param work_code
	 * @param cashback
	 * @param trade_amount
	 * @param tax_amount
	 * @param service_amount
	 * @param taxation_type
	 * @param sign
	 * @param installment
	 * @param staff_code
	 * @param timeout in seconds
	 * @param response receives the response data
	 * @return
	 */
	public long creditTransaction (String work_code, String cashback, String trade_amount, String tax_amount, String service_amount, String taxation_type, 
										String sign, String installment, String staff_code, int timeout,
										byte[] response)
	{
		Log.i(TAG, "++creditTransaction(" +work_code+cashback+trade_amount+tax_amount+service_amount+taxation_type+sign+installment+staff_code+timeout+"++");
			
			
		if( isConnected == true )
		{
			// Any empty field gives 1004 before anything is sent.
			if (work_code.length() == 0 ||
				cashback.length() == 0 ||
				trade_amount.length() == 0 ||
				tax_amount.length() == 0 ||
				service_amount.length() == 0 ||
				taxation_type.length() == 0 ||
				sign.length() == 0 ||
				installment.length() == 0 ||
				staff_code.length() == 0 ) 
			{
						return 1004;
			}
			
			// The command is nine fixed-width fields packed back to back, with widths
			// 1+1+14+9+8+1+1+1+16 = 52. Each string must give at least its width in bytes, or
			// arraycopy throws. Bytes past the width are ignored.
			byte[] CreditCommand = new byte[52];
			byte[] desRsp = new byte[1024];
			
			// getBytes uses the platform default charset.
			System.arraycopy(work_code.getBytes()   , 0, CreditCommand, 0, 1);
			System.arraycopy(cashback.getBytes() 	, 0, CreditCommand, 1, 1);
			System.arraycopy(trade_amount.getBytes(), 0, CreditCommand, 2, 14);
			System.arraycopy(tax_amount.getBytes()	, 0, CreditCommand, 16, 9);
			System.arraycopy(service_amount.getBytes(), 0, CreditCommand, 25, 8);
			System.arraycopy(taxation_type.getBytes(), 0, CreditCommand, 33, 1);
			System.arraycopy(sign.getBytes(), 0, CreditCommand, 34, 1);
			System.arraycopy(installment.getBytes(), 0, CreditCommand, 35, 1);
			System.arraycopy(staff_code.getBytes(), 0, CreditCommand, 36, 16);
			
			int nNodeID = 0x20;
	
			m_nRxSize = 0;
			// timeout is in seconds and gets one extra second; for example 30 gives 31000 ms.
			if( SendRecv( (byte) nNodeID, CreditCommand, CreditCommand.length, desRsp, true, (timeout * 1000) + 1000, false ) == 0 )
			{
				System.arraycopy( desRsp, 0, response, 0, m_nRxSize );
				Arrays.fill( desRsp, (byte) 0xFF );
				Arrays.fill( desRsp, (byte) 0x00 );
				System.gc();
				Runtime.getRuntime().gc();
			}
		}
		else
		{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			nRet = 1006;
		}

		return nRet;

	}
	
	/**
	 * 
	 * @param response receives the response data
	 * @return
	 */
	public long fallbackTransaction(byte[] response)
	{
		// Sends nothing (bUseDirect is true) and only waits up to 31000 ms for a node 0x20 reply.
		// That is the node and wait creditTransaction uses with a 30-second timeout.
		Log.i(TAG, "++ fallbackTransaction ++");
		if( isConnected == true )
		{
			int nNodeID = 0x20;
			byte[] desRsp = new byte[1024];

			if( SendRecv( (byte) nNodeID, null, 0, desRsp, true, 31000, true ) == 0 )
			{
				System.arraycopy( desRsp, 0, response, 0, m_nRxSize );
				Arrays.fill( desRsp, (byte) 0xFF );
				Arrays.fill( desRsp, (byte) 0x00 );
				System.gc();
				Runtime.getRuntime().gc();
			}
		}
		else
		{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			nRet = 1006;
		}

		return nRet;
	}
	
	/**
	 * 
	 * @param response receives the response data
	 * @return
	 */
	public long checkIntegrity(byte[] response)
	{
		Log.i(TAG, "++ checkIntegrity ++");
		if( isConnected == true )
		{
			int nNodeID = 0x30;
			// Only three reply bytes fit; a longer data field hits the overflow check in SendRecv
			// and gives 1017.
			byte[] desRsp = new byte[3];

			m_nRxSize = 0;
			if( SendRecv( (byte) nNodeID, null, 0, desRsp, true, 5000, false ) == 0 )
			{
				System.arraycopy( desRsp, 0, response, 0, m_nRxSize );
				Arrays.fill( desRsp, (byte) 0xFF );
				Arrays.fill( desRsp, (byte) 0x00 );
				System.gc();
				Runtime.getRuntime().gc();
			}
		}
		else
		{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			nRet = 1006;
		}

		return nRet;
	}

	/**
	 * 
	 * @param response receives the response data
	 * @return
	 */
	public long getDeviceInformation(byte[] response)
	{
		Log.i(TAG, "++ getDeviceInformation ++");
		if( isConnected == true )
		{
			int nNodeID = 0x40;
			// A reply data field longer than 30 bytes ends as 1017, for the same reason.
			byte[] desRsp = new byte[30];

			m_nRxSize = 0;
			if( SendRecv( (byte) nNodeID, null, 0, desRsp, true, 5000, false ) == 0 )
			{
				System.arraycopy( desRsp, 0, response, 0, m_nRxSize );
				Arrays.fill( desRsp, (byte) 0xFF );
				Arrays.fill( desRsp, (byte) 0x00 );
				System.gc();
				Runtime.getRuntime().gc();
			}
		}
		else
		{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			nRet = 1006;
		}

		return nRet;
	}

    //ic카드 취소 플래그
    public boolean isCancel = false;

    public boolean getCancelReadICCard()
    {
        return this.isCancel;
    }

    public void setCancelReadICCard(boolean cancel)
    {
        Log.i(TAG, "++ setCancelReadICCard( "+ cancel + " )++");
        this.isCancel = cancel;
    }

    /**
     * 
     * @param response receives the response data
     * @return
     */
    public long cancelTransaction(byte[] response)
    {
        Log.i(TAG, "++ cancelICWaitingStatus ++");
        if( isConnected == true )
        {
            // While the flag is set, an ACK byte (0x06) in the reply does not end the scan of the
            // current chunk. The flag is cleared again after the exchange, whatever its result.
            setCancelReadICCard(true);
            int nNodeID = 0x50;
            byte[] desRsp = new byte[1024];

            m_nRxSize = 0;
            if( SendRecv( (byte) nNodeID, null, 0, desRsp, true, 5000, false ) == 0 )
            {
                System.arraycopy( desRsp, 0, response, 0, m_nRxSize );
                Arrays.fill( desRsp, (byte) 0xFF );
                Arrays.fill( desRsp, (byte) 0x00 );
                System.gc();
                Runtime.getRuntime().gc();
            }
            setCancelReadICCard(false);
        }
        else
        {
            Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
            nRet = 1006;
        }

        return nRet;
    }

    private boolean bResponse = false;

	public void setResponse( boolean bResponse )
	{
		this.bResponse = bResponse;
	}

	public boolean getResponse( )
	{
		return bResponse;
	}

	/**
	 * Value for the frame's two length bytes: length + 6, high byte first. For example, length 52
	 * gives 58 = {0x00, 0x3A}, and 300 gives 306 = {0x01, 0x32}.
	 */
	public byte[] getLenICPacket(int icCnt, int length)
    {
    	int nLenICPacket = 0;
    	byte[] byLen = new byte[2];

    	nLenICPacket = 1 + 1 + 2 + length + 2;

        byLen[0] = (byte) ( nLenICPacket / 256 );
        byLen[1] = (byte) ( nLenICPacket % 256 );

        return byLen;
    }

	/**
	 * Sends one framed command unless bUseDirect is true, then collects the reply's data field
	 * into desRsp and sets m_nRxSize to its length. Returns 0 once ETX is passed, 1004 on NAK, and
	 * 1017 on a timeout, a malformed or oversized reply, an interrupt or a null. desRsp is zeroed
	 * first, so a failed call leaves it partly filled or empty.
	 */
	public long SendRecv( byte byNodeID, byte[] byData, int nLen, byte[] desRsp, boolean bWaitRsp, int nTimeout, boolean bUseDirect )
	{
		nRet = 0;

		/*
		 * Packet: separator, mode, reserved, length (2), STX, then
		 * [ length (2), count, CMD, group code, node ID, data, ETX ]
		 * followed by the 2-byte checksum of the bracketed part.
		 */
		int nSendLen = 5 + 7 + nLen + 1 + 2;
		// For nLen 52: nSendLen = 67 (5 header bytes, 7 bytes from STX to node ID, data, ETX, 2
		// checksum bytes), nCRCLen = 61, and nDataLen = 62, which counts everything after the
		// 5-byte header.
		int nCRCLen = nLen + 9;
		byte[] byCommand = new byte[nSendLen];
		byte[] byCRCData = new byte[nCRCLen];
		int nDataLen = nLen + 10;
		int nLength = 0;

		nStep = KICC_STEP.STEP_INI;
		// Chunks left over from earlier exchanges are dropped so that they cannot be parsed as
		// this reply.
		mServiceManager.getReaderQueue().clear();

		for( int i=0; i<desRsp.length; i++ )
		{
			desRsp[i] = 0x00;
		}

		try
		{
			if( bUseDirect == false )
			{
				int i = 0;

				byCommand[0]  = (byte) 0x1F;                                        // Separator	1	
				byCommand[1]  = (byte) 0x54;                                        // Mode			1	'T'
				byCommand[2]  = (byte) 0x00;                                        // Reserved		1
				// nDataLen goes low byte first here, while the inner length at 6–7 goes high byte
				// first.
				byCommand[3]  = (byte) ( nDataLen & 0x00FF );                       // LEN			1	LSB 데이터 길이
				byCommand[4]  = (byte) ( ( nDataLen >> 8 ) & 0x00FF );              // LEN			1	MSB
				byCommand[5]  = STX;                                                // STX			1	STX
				// getLenICPacket is called again for each byte, and gives the same pair every
				// time.
				byCommand[6]  = getLenICPacket( mICCnt, nLen )[0];                  // LEN			1	MSB
				byCommand[7]  = getLenICPacket( mICCnt, nLen )[1];                  // LEN			1	LSB
				byCommand[8]  = (byte) mICCnt;                                      // flag count	1
				byCommand[9]  = CMD;                                        		// CMD			1
				byCommand[10]  = GroupCode;                                        // Group Code	1	
				byCommand[11]  = byNodeID;                                          // Node ID		1

				i = 12;

				// Data Field
				for( int k=0; k<nLen; k++)
				{
					byCommand[i++] = byData[k];
				}

				byCommand[i++] = ETX;                                                 // ETX			1	

                byCRCData[0] = getLenICPacket( mICCnt, nLen )[0];                  	// LEN			1	MSB
                byCRCData[1] = getLenICPacket( mICCnt, nLen )[1];                  	// LEN			1	LSB
				byCRCData[2]  = (byte) mICCnt;                                      // flag count	1
				byCRCData[3]  = CMD;                                        		// CMD			1
				byCRCData[4]  = GroupCode;                                          // Group Code	1
				byCRCData[5]  = byNodeID;                                        	// Node ID		1
				int l = 6;

				// Data Field
				for( int n=0; n<nLen; n++)
				{
					byCRCData[l++] = byData[n];
				}

				// STX는 뺀거
				byCRCData[l] = ETX;

				// The checksum covers nSendLen − 8 = nLen + 7 bytes of byCRCData, from the two
				// length bytes through ETX; for nLen 52 that is 59 bytes. The last two array slots
				// stay zero and are not covered.
				byCommand[i++] = getCheckSum( byCRCData, nSendLen - 6 - 2 )[0];      // CRC			2	CRC
				byCommand[i++] = getCheckSum( byCRCData, nSendLen - 6 - 2 )[1];      // CRC			2	CRC

    			Log.d( TAG, "["+ byCommand.length +"] byCommand: " + Utility.toHexString(Utility.copyOfRange(byCommand, 0, nSendLen)) );

				// The whole frame goes out in a single write on connectivity channel 10.
				mServiceManager.getConnectivityManager().write(10, byCommand);
			}

			// 응답더이터 처리
			m_nRxSize = 0;
			// This local shadows the field of the same name; the timeout is measured from just
			// after the write.
			long lStartTime = System.currentTimeMillis();

			int i = 0;
			do
			{
				Log.d(TAG, "do while \u5360\uc3d9\uc619 : " + i++);
				byte[] byRsp = mServiceManager.getReaderQueue().poll(1000, TimeUnit.MILLISECONDS);
                // The first five bytes of each chunk are skipped, and a poll that times out (null)
                // just goes on to the timeout check.
                for( int j=5; byRsp!=null && j<byRsp.length; j++ )
                {
                	byte byRx = byRsp[j];

                	Log.e( TAG, "i : "+ j );
    				Log.e(TAG, "nStep : " + nStep );

    				if( nStep == KICC_STEP.STEP_INI )
    				{
    				 	if( byRx == (byte)0x02 )
    				    {
    				    	nStep = KICC_STEP.STEP_LEN;
    				    }

    				 	// When no cancel is pending, an ACK stops the scan of this chunk with
    				 	// nStep still INI, so the next chunk is parsed from the start.
    				 	if( byRx == (byte)0x06 )
    				    {
    				    	// Without a cancel request the rest of this response is skipped
    				    	if(getCancelReadICCard() == false)
    				    	{
    				    		break;
    				    	}
							Log.e(TAG, "if(getCancelReadICCard() == true");
    				    }

    					if( byRx == (byte)0x15 )
    					{
    						nStep = KICC_STEP.STEP_NAK;
    					}
    				}
    				else if( nStep == KICC_STEP.STEP_LEN )
    				{
						// Both length bytes must be in the same chunk.
						if( j + 1 >= byRsp.length )
						{
							nRet = 1017;
							break;
						}
						// Big-endian: bytes 0x00 0x1E give nLength 30.
						nLength = ( byRx & 0x00ff ) * 256 + ( byRsp[j+1] & 0x00ff );
						Log.d(TAG, "nLength :  " + nLength);
    					Log.d(TAG, " byTempRsp.length :  " + byRsp.length);

	    		        int nCompareLength = nLength + 9;

						// The reply must come as exactly one chunk of nLength + 9 bytes; for
						// nLength 30 that is 39 bytes. Any other size gives 1017.
						if( nCompareLength != byRsp.length )
	    		        {
    						Log.d(TAG, "(nLength + 9) != byTempRsp.length");
	    		        	nRet = 1017;
	    		        	break;
	    		        }

    					nStep = KICC_STEP.STEP_CNT;
    					m_nRxSize = 0;
    				}
                    else if( nStep == KICC_STEP.STEP_CNT )
                    {
                    	// j moved past only the first length byte, so this state consumes the
                    	// second one.
                    	nStep = KICC_STEP.STEP_GCD;
                    }
                    else if( nStep == KICC_STEP.STEP_GCD )
                    {
                    	int nTempGroupCode = byRx & 0x00FF;

                        // In this state, and in the next two, bytes that don't match are passed
                        // over without changing state. Here the parser waits for 0xFB (251), then
                        // 0x11, then the request's node ID.
                        if( nTempGroupCode == 251 )
                        {
                            nStep = KICC_STEP.STEP_FCD;
                        }
                    }
                    else if( nStep == KICC_STEP.STEP_FCD )
                    {
						char nTempFuncCode = (char) byRx;

						if( nTempFuncCode == 0x11 )
		                {
		                    nStep = KICC_STEP.STEP_CID;
		                }
                    }
    				else if( nStep == KICC_STEP.STEP_CID )
    				{
    					if( byRx == byNodeID )
    					{
    					 	nStep = KICC_STEP.STEP_DAT;
    					}
    				}
    				else if( nStep == KICC_STEP.STEP_DAT )
    				{
    					// Guards desRsp; a data field longer than the caller's buffer ends as
    					// 1017.
    					if( m_nRxSize >= desRsp.length )
    					{
    						nRet = 1017;
    						break;
    					}
    					desRsp[m_nRxSize++] = byRx;

    					// The data field is nLength − 6 bytes; nLength 30 gives 24 bytes in
    					// desRsp.
    					if( m_nRxSize == (nLength-6) )
    					{
	    					nStep = KICC_STEP.STEP_ETX;

	    					// The frame counter moves on only after a complete data field. It runs
	    					// from 1 up to 256 and then restarts at 1.
	    					if( mICCnt > 0x00FF )
	    					{
	    						mICCnt = 1;
	    					}
	    					else
	    					{
	    						mICCnt++;
	    					}
    					}
    				}
    				else if( nStep == KICC_STEP.STEP_ETX )
    				{
    					nStep = KICC_STEP.STEP_END;
    					break;
    				}

    				// Checked after every byte, so a NAK ends the exchange at once with 1004.
    				if( nStep == KICC_STEP.STEP_NAK )
    				{
    					nRet = 1004;
    					break;
    				}
                }

                // After every chunk its bytes are overwritten; a chunk queued meanwhile, such as the
                // reply after an ACK, stays for the next poll.
                if(byRsp != null){
                	Arrays.fill( byRsp, (byte) 0xFF );
                	Arrays.fill( byRsp, (byte) 0x00 );
					System.gc();
					Runtime.getRuntime().gc();
                }

				if( nStep == KICC_STEP.STEP_END )
				{
					break;
				}

                long lEndTime = System.currentTimeMillis();
				Log.d(TAG, "lStartTime : " + lStartTime);
				Log.d(TAG, "lEndTime : " + lEndTime);
                Log.d(TAG, "lEndTime - lStartTime = " + (lEndTime - lStartTime));

				// The elapsed time is checked only after a poll, and each poll can wait up to 1000
				// ms, so a timeout can be noticed up to about a second late.
				if((lEndTime - lStartTime) > nTimeout)
				{
					nRet = 1017;
					break;
				}
				if(nRet != 0)
				{
					break;
				}
			} while (true);
		}
		catch( InterruptedException e )
		{
			e.printStackTrace();
            nRet = 1017;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			nRet = 1017;
		}

		return nRet;
	}

	/**
	 * 16-bit CRC over nLen bytes of byData. The register starts at 0xFFFF and each byte is fed in
	 * least significant bit first. At the end the register is complemented, masked to 16 bits and
	 * byte-swapped, so byCRC[0] is the low byte of the complemented value. For example, a final
	 * register of 0x1234 becomes 0xEDCB, then 0xCBED, and the output is {0xCB, 0xED}.
	 */
	public byte[] getCheckSum( byte[] byData, int nLen )
	{
		long usCRC = 0xFFFF;         /* CRC 계산 결과 */
		int nIndex;

		long c;

		int b ;

		byte[] byCRC = new byte[2];

		nIndex=0;
		c = 0;

		// At least the first byte is always included
		do
		{
			c = byData[nIndex] & 0xff;

			for( b = 0; b < 8; b ++)
			{
				if(((usCRC ^ c) & 0x0001) != 0)
				{
					// When the low bit of register XOR data is set, the register is shifted right
					// and XORed with 0x8005; otherwise it is only shifted.
					usCRC = (usCRC >> 1) ^ 0x8005;
				}
				else
				{
					usCRC = (usCRC >> 1);
				}

				c = c >> 1;
			}

			nIndex++;
        } while (--nLen > 0);

		// The register is a long, so ~ also sets the upper bits; the mask brings it back to 16
		// bits.
		usCRC = ~usCRC;
		usCRC &= 0xFFFF;

        usCRC = ( ( usCRC << 8 ) & 0xFF00 ) | ( ( usCRC >> 8 ) & 0x00FF );

		byCRC[0] = (byte) ( ( usCRC & 0xFF00 ) >> 8 );
		byCRC[1] = (byte) ( usCRC & 0x00FF );

		Log.d(TAG, "usCRC : " + usCRC );
		Log.e(TAG, "usCRCLow : " + (byCRC[0] & 0x00FF) );
		Log.e(TAG, "usCRCHigh : " + (byCRC[1] & 0x00FF) );

		return byCRC;
	}

	/**
	 * XOR of data[5] up to data[nLenByte − 1], skipping the first five bytes. For example, 0x01
	 * and 0x03 at positions 5 and 6 with nLenByte 7 give 0x02. With nLenByte of 5 or less the
	 * result is 0.
	 */
	public static byte getLRC(byte[] data, int nLenByte)
    {
        int LRC=0;
        int j = 0;
        for (j = 5; j < nLenByte; j++)
        {
            LRC ^= data[j];
        }
        return ((byte)(LRC));
    }

	/**
	 * Packs pairs of ASCII hex digits into bytes, high digit first: "A5" gives 0xA5 ('A' → 0x0A
	 * shifted to 0xA0, plus 5). An odd-length input throws on the last missing digit.
	 */
	public static byte[] convertHexaToInteger(byte[] str)
    {
        byte[] ret = new byte[str.length / 2];
        byte b = 0;
        int c = 0;
        for (int k = 0; k < str.length; )
        {
            b = (byte)(CONVERTINT(str[k++]) << 4);
            b += ((CONVERTINT(str[k++])) & 0x0F);
            ret[c++] = b;
        }

        return ret;
    }
	
	/**
	 * Called from the handler on every state 1002, so each reconnect tears down the running input
	 * and event tasks and starts new ones. The callbacks object is created only once and kept.
	 */
	public void executeRunnbles() {
    	// The tasks of an earlier connection never end by themselves and would hold the pool.
    	shutdownThreadPool();
    	if (null == eventCallbacks) eventCallbacks = createEventCallbacks();
    	getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}
	
	/**
	 * One static pool of four threads is shared by every instance; each 1002 connect event replaces
	 * it with a fresh one running two tasks.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
    	// The pool is created with all four core threads and the unbounded workQueue, so extra
    	// tasks wait in the queue instead of adding threads.
    	if (null == threadPoolExecutor) {
    		if (this instanceof MPosIcKICC) {
        		threadPoolExecutor =  new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
    		}
    	}
        return threadPoolExecutor; 
    }
	/**
	 * shutdownNow interrupts the running tasks, and the loop waits in steps of 100 ms (timeout is
	 * 0 here) until they end. The reference is cleared even if the wait is interrupted, and the
	 * shared queues are then emptied.
	 */
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
    		threadPoolExecutor.shutdownNow();
    		try {
    			while(!threadPoolExecutor.awaitTermination(0 >= timeout ? 100 : timeout, TimeUnit.MILLISECONDS));
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} finally {
    			MPosIcKICC.threadPoolExecutor = null;
    		}
    	}
		
    	eventQueue.clear();
    	workQueue.clear();
	}
	
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	/**
     * Create an event caller that dispatches events to the listeners
     * on this device.
     */
    protected EventCallbacks createEventCallbacks() {
        return new MPosIcKICCCallbacks();
    }


    /**
     * Adds a <code>DataListener</code> to the device.
     * @param l the listener object to add.
     */
    public void addDataListener(DataListener l) {
        synchronized(this.dataListeners) {
		    dataListeners.addElement(l);
        }
    }

    /**
     * Removes a <code>DataListener</code> from the device.
     * @param l the listener object to remove.
     */
    public void removeDataListener(DataListener l) {
        synchronized(this.dataListeners) {
            this.dataListeners.removeElement(l);
        }
    }


    /**
     * Adds a <code>DirectIOListener</code> to the device.
     * @param l the listener object to add.
     */
    public void addDirectIOListener(DirectIOListener l) {
        synchronized(this.directIOListeners) {
		    directIOListeners.addElement(l);
        }
    }

    /**
     * Removes a <code>DirectIOListener</code> from the device.
     * @param l the listener object to remove.
     */
    public void removeDirectIOListener(DirectIOListener l) {
        synchronized(this.directIOListeners) {
            this.directIOListeners.removeElement(l);
        }
    }


    /**
     * Adds a <code>StatusUpdateListener</code> to the device.
     * @param l the listener object to add.
     */
    public void addStatusUpdateListener(StatusUpdateListener l) {
        synchronized(this.statusUpdateListeners) {
		    statusUpdateListeners.addElement(l);
        }
    }

    /**
     * Removes a <code>StatusUpdateListener</code> from the device.
     * @param l the listener object to remove.
     */
    public void removeStatusUpdateListener(StatusUpdateListener l) {
        synchronized(this.statusUpdateListeners) {
            this.statusUpdateListeners.removeElement(l);
        }
    }
	


    /**
     * <code>EventCallbacks</code> causes the event methods of the
     * device to be called on the listeners.
     */
    protected class MPosIcKICCCallbacks implements EventCallbacks {


	public MPosControllerDevices getEventSource() {
	    return MPosIcKICC.this;
	}


	/**
	 * Listeners are called while the Vector lock is held. An add or remove on another thread waits
	 * until dispatch ends, while the same thread can enter the lock again. The other fire methods
	 * work the same way.
	 */
	public void fireDataEvent(DataEvent e) {
	    synchronized(dataListeners) {
		for (int i = 0; i < dataListeners.size(); i++) {
		    DataListener l = (DataListener) dataListeners.elementAt(i);
		    l.dataOccurred(e);
		}
	    }
	}


	public void fireDirectIOEvent(DirectIOEvent e) {
	    synchronized(directIOListeners) {
		for (int i = 0; i < directIOListeners.size(); i++) {
		    DirectIOListener l =
			(DirectIOListener) directIOListeners.elementAt(i);
		    l.directIOOccurred(e);
		}
	    }
	}


	public void fireErrorEvent(ErrorEvent e) {
	    synchronized(errorListeners) {
		for (int i = 0; i < errorListeners.size(); i++) {
		    ErrorListener l =
			(ErrorListener) errorListeners.elementAt(i);
		    l.errorOccurred(e);
		}
	    }
	}


	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
	    synchronized(outputCompleteListeners) {
		for (int i = 0; i < outputCompleteListeners.size(); i++) {
		    OutputCompleteListener l =
			(OutputCompleteListener)
			outputCompleteListeners.elementAt(i);
		    l.outputCompleteOccurred(e);
		}
	    }
	}


	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
	    synchronized(statusUpdateListeners) {
		for (int i = 0; i < statusUpdateListeners.size(); i++) {
		    StatusUpdateListener l =
			(StatusUpdateListener) statusUpdateListeners.elementAt(i);
		    l.statusUpdateOccurred(e);
		}
	    }
	}

    }	// End of EventCallbacks class definition

	/**
	 * Maps an ASCII hex digit to its value. Anything above '9' is treated as an uppercase letter,
	 * so 'F' gives 15; '0' to '9' give 0 to 9.
	 */
	public static byte CONVERTINT(byte c)
	{
		byte b = 0;
		if (c > '9')
		{
			b = (byte)(c - 'A' + 0x0A);
		}
		else
		{
			b = (byte)(c - '0');
		}

		return b;
	}
    
    /**
     * Returns 0 in every case; nothing is queried.
     */
    public long getResult() {
 		
 		return 0;
 	}
    
    /**
     * Ignores deviceName and always returns 0.
     */
    public long selectForceConvertHIDInputDeviceTo(int deviceName) {
   	 return 0;
    }
}
