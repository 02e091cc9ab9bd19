/*
 * Drives a receipt printer through the link inherited from MPosControllerDevices. Each print call
 * checks the connection, builds a command from CommandPrinter sequences and little-endian
 * parameters in a ByteBuffer, and writes it with mPrinterHandler attached. Status queries set a
 * process code on the service manager, write a query, then block up to 3 seconds polling the
 * reader queue for the reply. mPrinterHandler takes connection changes and read frames: on connect
 * it starts input, print and event runnables on a static pool, and every read frame is checked for
 * an automatic status back, whose changes become events on the static eventQueue, dispatched to
 * listeners by MPosControllerPrinterCallbacks. Most calls return 1006 until openService has
 * connected.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.bixolon.mpos.print.BarCodeManager;
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.print.CharsetBuilder;
import com.bixolon.mpos.print.EscapeSequenceBuilder;
import com.bixolon.mpos.print.FarsiBuilder;
import com.bixolon.mpos.print.FarsiBuilderforEng;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.print.PDFDataManager;
import com.bixolon.mpos.print.RunLengthEncoding;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.services.runnable.PrintRunnable;
import com.bixolon.mpos.services.runnable.ReaderRunnable;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerPrinter extends MPosControllerDevices {

	private final static String TAG = "MPosControllerPrinter";
	/**
	 * Set to 0 at the start of checkPrinterStatus.
	 */
	public int mPrinterStatus;
	/**
	 * Result holder shared by both openService overloads; the other methods declare their own
	 * local nRet.
	 */
	public long nRet = 0;
	/**
	 * Held only for getInternationalCharacterset; setting it writes nothing to the printer.
	 */
	private int internationalChar = 0;
	/**
	 * True after setPageMode(1). It gates the print area and direction commands, and decides
	 * whether leaving page mode sends FORM_FEED or STANDARD_MODE.
	 */
	private boolean mIsPageMode = false;
	
	/**
	 * Device ID this controller registers with the connectivity handler and uses in closeService
	 * and directIO. It stays 0 until an openService, and a connect message that arrives while it
	 * is still 0 makes the handler close the service.
	 */
	public int mDevID = 0;
	public boolean mIsTarget = false;
	/**
	 * Set by setTimeout. closeService passes it to the parent in place of its own argument, and
	 * shutdownThreadPool uses it as the wait slice in milliseconds, with 100 when it is zero or
	 * negative.
	 */
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;
	/**
	 * Set true when openService finds the shared link already up; while it is true and the link is
	 * not up, a later openService returns 1 without opening.
	 */
	private boolean isConnected = false;
	CountDownTimer countDownTimer = null;

	
	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}
	
	@Override
	public long setTimeout(int timeout) {
		this.timeout = timeout;
		
		return 0;
	}
	
	/**
	 * Three paths. If this object's connection is already up, only the device ID is registered. A
	 * second open on this object returns 1. Otherwise the service is opened, and any exception
	 * becomes 1000.
	 */
	public long openService(Context context) {
		Log.i(TAG, "++ openService(" + context + ") ++");

		nRet = 0;
		
		// Only a controller that opened the link itself has mConnectivityHandler; one opened after
		// another controller takes the path below, which registers it and raises 2001.
		if(mIsConnected && mConnectivityHandler != null)
		{
			isConnected = true;
			// The default device ID is the first entry of Devices.DEVICE_10, parsed as an int; a
			// non-numeric entry would throw NumberFormatException here.
			mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mPrinterHandler);
		}
		else
		{			
			if( isConnected == true )
				nRet = 1;
			else
			{
				try {
					// mPrinterHandler is passed on so that connection state changes and read
					// frames for this link reach handleMessage.
					nRet = super.openService(context, mPrinterHandler);
				} catch(Exception e)
				{
					return 1000;
				}
				if( nRet != 0 )
			      return nRet;
													
				// The class-wide readQueue becomes the service manager's reader queue right after
				// a successful open, before the device ID is registered.
				mServiceManager.setReaderQueue(readQueue);
				
				mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
				
				nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mPrinterHandler);
	
				// The 3-second pause gives the link time to report its state before mIsConnected
				// is read. If it is still false afterwards, the call returns 1000 even though
				// checkInvalidHandler already ran.
				try {
		            Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
		        }
				
				Log.d(TAG, "mIsConnected : " + mIsConnected);
				if(!mIsConnected)
			    	return 1000;
				
			}			
		}
		return nRet;
	}
	
	/**
	 * Follows the same three paths as openService(Context), but the caller's deviceId is
	 * registered instead of the default from Devices.DEVICE_10.
	 */
	public long openService(int deviceId, Context context) {
		Log.i(TAG, "++ openService(" + deviceId + "," + context + ") ++");
		
		nRet = 0;
		
		if(mIsConnected && mConnectivityHandler != null)
		{
			isConnected = true;
			mDevID = deviceId;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mPrinterHandler);
		}
		else
		{			
			if( isConnected == true )
				nRet = 1;
			else
			{
				try {
					nRet = super.openService(context, mPrinterHandler);				
				} catch(Exception e)
				{
					return 1000;
				}
				if( nRet != 0 )
			      return nRet;
													
				mServiceManager.setReaderQueue(readQueue);
				
				mDevID = deviceId;

				nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mPrinterHandler);
				
				try {
		            Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
		        }				
				if(!mIsConnected)
			    	return 1000;
			}			
		}
    	Log.i(TAG, "nRet = " + nRet);
		return nRet;
	}
		
	@Override
	public long closeService(int timeout) {
		Log.i(TAG, "++ closeService(" + timeout + ") ++");
		
		if( mConnectivityManager != null )
		{			
			mConnectivityManager.setConnectedList(0, this.mDevID);
			int connectedListCnt = mConnectivityManager.getConnectedListCnt();
			Log.i(TAG, "mConnectivityManager.getConnectedListCnt() : " + connectedListCnt);
			// A count of zero means this controller was the last device using the shared link, so
			// the link itself can be dropped.
			if(connectedListCnt == 0)
			{
				mConnectivityManager.disconnect(mPrinterHandler);
			}
			mConnectivityHandler.setInterface(0, this.mDevID);
			mConnectivityHandler.setInterfaceAddress(null, this.mDevID);
			mConnectivityHandler.setHandler(null, this.mDevID);
			mConnectivityManager.setDeviceID(0, this.mDevID);
		}
		
		super.closeService(this.timeout);
		
		return 0;
	}
	
	@Override
	public boolean isOpen() {
		return mIsConnected;
	}

	public long getDeviceId() {
		// Widens mDevID to long through a decimal string round trip; the result equals (long)
		// mDevID.
		return Long.parseLong( Integer.toString(mDevID) );		
	}
	
	@Override
	public long getResult(){
		return 0;
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int deviceId){

		return 0;
	}
	
	@Override
	public long selectInterface(int interfaceType, String address){
		
		return super.selectInterface(interfaceType, address);
	}

	@Override
	public long directIO(byte[] data) {
		
		long nRet = 0;
		
		if(mIsConnected)
		{
			setCurrentDeviceID(this.mDevID);
			nRet = super.directIO(data);
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    nRet = 1006;
		}
		
		return nRet;
	}
	
	public long setInternationalCharacterset(int internationalChar) {
				
		this.internationalChar = internationalChar;
		
		return 0;
	}
	
	public int getInternationalCharacterset() {
				
		return internationalChar;
	}

	/**
	 * Static, so one codepage is shared by every controller instance. printText reads it only when
	 * called without a FontAttribute.
	 */
	protected static int codepage;
	public long setCharacterset(int codepage) {
				
		MPosControllerPrinter.codepage = codepage;
		
		return 0;
	}

	public int getCharacterset() {
				
		return codepage;
	}

	/**
	 * Static encoding key shared by all instances. CharsetBuilder.getCharset maps it to a charset
	 * when printText is called without a FontAttribute.
	 */
	protected static int encoding;
	public long setTextEncoding(int encoding) {
		
		MPosControllerPrinter.encoding = encoding;
		
		return 0;
	}
	
	public int getTextEncoding() {
		
		return encoding;
	}
	
	/**
	 * Converts the text by the attribute's encoding, puts the attribute's format sequences in
	 * front of it and writes the whole buffer in one call. Without an attribute, the static
	 * encoding and codepage drive EscapeSequenceBuilder instead.
	 */
	public long printText(String text, FontAttribute attribute)
	{
		Log.i(TAG, "++ printText( " + text + ") ++");
		Log.e(TAG, "mIsConnected : " + mIsConnected);
		
		// Only the service manager and its connectivity manager are checked here; mIsConnected is
		// logged but not tested.
		if (mServiceManager == null || mServiceManager.getConnectivityManager() == null)
			return 1000;
		
		// Empty text returns 0 without writing anything; null text throws NullPointerException at
		// this call.
		if (text.length() == 0)
			return 0;
		
	    if(attribute != null) {
	    	
	    	byte[] strData = null;
	    	
	    	// Farsi
	    	if (attribute.getTextEncoding() == 27)
	    	{
	    		ByteBuffer bf = ByteBuffer.allocate( text.length() );
	    		String[] strArrData = null;
	    		int iStart = 0;
	    		int iEnd = 0;
	    		int iCount = 0;
	    		String oneChar = "";
				
//				length 길이만큼 Striing에서 한글자씩 비교하여 \n이면 카운팅
				while( text.length() > iEnd ) 
				{
					iEnd = iEnd + 1;
					oneChar = text.substring(iStart , iEnd );
					iStart = iEnd;					
					
					if ( oneChar.equals("\n") == true )
					{						
						iCount = iCount + 1;
					}
				}	    		
	    		
	    		strArrData = text.split("\n");
	    		
		    	for(int i = 0 ; i <  strArrData.length ; i ++)
		    	{					
					Log.d(TAG, "strArrData[" + i + "] : " + strArrData[i]);
				}
	    		
	    		// 개행 X
	    		if ( iCount == 0 )
	    		{
		    		strData = FarsiBuilder.UnicodeToIran(text);	
	    		}
	    		else // 개행 O
	    		{
	    			
			    	for(int i = 0 ; i <  strArrData.length ; i ++)
			    	{					
						bf.put( FarsiBuilder.UnicodeToIran(strArrData[i]) );
						
						// The i < iCount test restores newlines that split removed. For "a\n",
						// split gives one line but iCount is 1, so 0x0A still follows it.
						if( i <  iCount )
							bf.put((byte)0xa);
					}
		    		strData = bf.array();
	    		}
	    	}
	    	// Farsi with English
	    	else if (attribute.getTextEncoding() == 28)
	    	{
	    		strData = FarsiBuilderforEng.UnicodeToIranforEng(text);
	    	}
	    	else
	    	{
	    		strData = attribute.getTextEncodingValue(text);	    		
	    	}
	    	
	    	// The size adds the lengths of the default CommandPrinter sequences, one extra byte
	    	// and the encoded text. Each attribute getter must return no more bytes than its
	    	// default counterpart, or put overflows with BufferOverflowException.
	    	int length = 	CommandPrinter.ALIGNMENT_LEFT.length + CommandPrinter.DEVICE_FONT_A.length + CommandPrinter.UNDERLINE_OFF.length 
	    				+ CommandPrinter.EMPHASIZED_OFF.length + CommandPrinter.REVERSE_OFF.length + CommandPrinter.CHARACTER_SIZE.length
	    				+ 1 + strData.length;	    	
	    	
	    	ByteBuffer buf = ByteBuffer.allocate(length);
	    	// Format sequences go first, in this order, so they are already in effect when the
	    	// text bytes that follow are printed.
	    	buf.put(attribute.getAlignment());
	    	buf.put(attribute.getFontType());
	    	buf.put(attribute.getUnderline());
	    	buf.put(attribute.getBold());
	    	buf.put(attribute.getReverse());
	    	buf.put(attribute.getFontSize());	    		    	
	    	
	    	buf.put(strData);
	    	
	    	//write printer
	    	mServiceManager.getConnectivityManager().write(
	    			buf.array(), mPrinterHandler);    	
	    	
	    }else {
	    	// Without an attribute, no format sequences are sent, and the text is built from the
	    	// static encoding and codepage.
	    	byte[] strData = EscapeSequenceBuilder.build(text, CharsetBuilder.getCharset(getTextEncoding()), getCharacterset()); 
	    	mServiceManager.getConnectivityManager().write(
	    			strData, mPrinterHandler);
	    }			
		
		return 0;
	}
			
	/**
	 * Mode 65 sends PARTIAL_CUT; any other value sends PARTIAL_CUT_NO_FEED. Returns 0 once
	 * written, 1006 when not connected.
	 */
	public long cutPaper(int mode) {
		Log.i(TAG, "++ cutPaper() ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			return 1006;
		}
		
		ByteBuffer buf = null;
		if( mode == 65 )
		{
			buf = ByteBuffer.allocate(CommandPrinter.PARTIAL_CUT.length);
			buf.put(CommandPrinter.PARTIAL_CUT);
			//write printer
			mServiceManager.getConnectivityManager().write(
					buf.array(), mPrinterHandler);
		} else {
			buf = ByteBuffer.allocate(CommandPrinter.PARTIAL_CUT_NO_FEED.length);
			buf.put(CommandPrinter.PARTIAL_CUT_NO_FEED);
			//write printer
			mServiceManager.getConnectivityManager().write(
					buf.array(), mPrinterHandler);
		}
		  
		return 0;
	}
	
	/**
	 * Mode 1 enters page mode; any other value leaves it. Leaving sends FORM_FEED when page mode
	 * was on and STANDARD_MODE otherwise. setPrinterPageMode keeps the parent's flag in step with
	 * mIsPageMode.
	 */
	public long setPageMode(int mode) {
		Log.i(TAG, "++ setPageMode(" + mode + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		byte[] buf;
		if( mode == 1 )
		{
			mIsPageMode = true;
			setPrinterPageMode(true);
			buf = CommandPrinter.PAGE_MODE;			
		} else {
			if( mIsPageMode )
				buf = CommandPrinter.FORM_FEED;
			else
				buf = CommandPrinter.STANDARD_MODE;
			
			mIsPageMode = false;
			setPrinterPageMode(false);
		}
		//write printer
		mServiceManager.getConnectivityManager().write(buf, mPrinterHandler);
		
		return 0;
	}
	
	/**
	 * Writes the print area only in page mode; outside page mode it writes nothing and still
	 * returns 0. Each value goes out as two bytes, low then high.
	 */
	public long setPagemodePrintArea(int origin_x, int origin_y, int width, int height) {
		Log.i(TAG, "++ setPagemodePrintAreatArea(" + origin_x + ", " + origin_y + ", " +  width + ", " +  height + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		if( mIsPageMode )
		{
			int length = CommandPrinter.PRINT_AREA.length + 8;
			
			ByteBuffer buf = ByteBuffer.allocate(length);
			
			buf.put(CommandPrinter.PRINT_AREA);
			buf.put((byte) (origin_x%256));
			buf.put((byte) (origin_x/256));				
			// The y origin is doubled before splitting: origin_y 150 becomes 300, sent as 44 then
			// 1. Width 576 is sent as 64 then 2. Each value must stay within 0 to 65535 after
			// doubling, so origin_y may be at most 32767.
			buf.put((byte) ((origin_y*2)%256));
			buf.put((byte) ((origin_y*2)/256));				
			buf.put((byte) (width%256));
			buf.put((byte) (width/256));				
			buf.put((byte) (height%256));
			buf.put((byte) (height/256));

			//write printer
			mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
		}
		
		return 0;
	}
	
	/**
	 * In page mode, mode 1, 2 and 3 select bottom-to-top, right-to-left and top-to-bottom, and any
	 * other value selects left-to-right. Outside page mode nothing is written and 0 is returned.
	 */
	public long setPagemodeDirection(int mode) {
		Log.i(TAG, "++ setPrintDirection(" + mode + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
        }
		
		if( mIsPageMode )
		{		
			switch (mode) {
			case 1:
				mServiceManager.getConnectivityManager().write(
						CommandPrinter.PRINT_DIRECION_BOTTOM_TO_TOP, mPrinterHandler);
				break;
			case 2:
				mServiceManager.getConnectivityManager().write(
						CommandPrinter.PRINT_DIRECION_RIGHT_TO_LEFT, mPrinterHandler);
				break;
			case 3:
				mServiceManager.getConnectivityManager().write(
						CommandPrinter.PRINT_DIRECION_TOP_TO_BOTTOM, mPrinterHandler);
				break;

			default:
				mServiceManager.getConnectivityManager().write(
						CommandPrinter.PRINT_DIRECION_LEFT_TO_RIGHT, mPrinterHandler);
				break;
			}
		}
		
		return 0;
	}
	
	/**
	 * Sends both absolute positions in one write, whether or not page mode is on. x = 100 gives
	 * 100, 0; y = 200 is doubled to 400 and gives 144, 1.
	 */
	public long setPagemodePosition(int origin_x, int origin_y) {
		Log.i(TAG, "++ setPagemodePosition(" + origin_x + "," + origin_y + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		int length = CommandPrinter.ABSOLUTE_POSITION.length + 2 + CommandPrinter.ABSOLUTE_VERTICAL_POSITION.length + 2;
		
		ByteBuffer buf = ByteBuffer.allocate(length);
		
		buf.put(CommandPrinter.ABSOLUTE_POSITION);
		buf.put((byte) (origin_x%256));
		buf.put((byte) (origin_x/256));
		
		buf.put(CommandPrinter.ABSOLUTE_VERTICAL_POSITION);
		buf.put((byte) ((origin_y*2)%256));
		buf.put((byte) ((origin_y*2)/256));

		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
		
		return 0;
	}
		
	@Override
	public long setReadMode(int mode) {
		Log.i(TAG, "++ setReadMode(" + mode + ") ++");
		
		// Makes this controller's device current first, so the parent's read mode is set for
		// mDevID.
		this.setCurrentDeviceID(this.mDevID);
		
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

	/**
	 * After PRINT_LINE come nine parameter bytes: start x, start y, end x and end y as two
	 * little-endian bytes each, then one type byte. For (10, 20, 300, 20, 1) they are 10 0 20 0 44
	 * 1 20 0 1.
	 */
	public long printLine(int x1, int y1, int x2, int y2, int  type) {
		Log.i(TAG, "++ printLine(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ", " + type + ") ++");

		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}

		int length = CommandPrinter.PRINT_LINE.length + 7 + 2;
		ByteBuffer buf = ByteBuffer.allocate(length);
		
		buf.put(CommandPrinter.PRINT_LINE);
		//startX
		buf.put( (byte) (x1%256) );
		buf.put( (byte) (x1/256) );
		//startY
		buf.put( (byte) (y1%256) );
		buf.put( (byte) (y1/256) );
		//endX
		buf.put( (byte) (x2%256) );
		buf.put( (byte) (x2/256) );
		//endY
		buf.put( (byte) (y2%256) );
		buf.put( (byte) (y2/256) );
		//type
		buf.put( (byte) type );

		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
		
		return 0;
	}
	
	/**
	 * Same nine-byte parameter layout as printLine, with start and end taken as opposite corners
	 * of the box.
	 */
	public long printBox(int x1, int y1, int x2, int y2, int  type) {
		Log.i(TAG, "++ printBox(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ", " + type + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		int length = CommandPrinter.PRINT_BOX.length + 7 + 2;
		ByteBuffer buf = ByteBuffer.allocate(length);
		
		buf.put(CommandPrinter.PRINT_BOX);
		//startX
		buf.put( (byte) (x1%256) );
		buf.put( (byte) (x1/256) );
		//startY
		buf.put( (byte) (y1%256) );
		buf.put( (byte) (y1/256) );
		//endX
		buf.put( (byte) (x2%256) );
		buf.put( (byte) (x2/256) );
		//endY
		buf.put( (byte) (y2%256) );
		buf.put( (byte) (y2/256) );
		//type
		buf.put( (byte) type );

		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
		
		return 0;
	}
	
	/**
	 * Decodes the file at full size as RGB_565 and hands it to the Bitmap overload. An unreadable
	 * file decodes to null, which that overload turns into 1004. An OutOfMemoryError is logged,
	 * and the initial 0 is returned.
	 */
	public long printBitmap(String fileName, int width, int alignment, int level, boolean dithering, boolean compress){
		Log.i(TAG, "++ printBitmap(" + fileName + ", " + width + ", " + alignment + ", " + level + ", " 
				+ dithering + ", " + compress + ") ++");
		
		long nRet = 0;
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		try {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = false;
			option.inSampleSize = 1;
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeFile(fileName, option);
			nRet = printBitmap(bitmap, width, alignment, level, dithering, compress);
			
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
		
		return  nRet;
	}
	
	/**
	 * Returns 1000 or 1006 on connection problems and 1004 for a null bitmap. A conversion that
	 * throws RuntimeException returns 1021. Otherwise the image is written as one command and 0 is
	 * returned.
	 */
	public long printBitmap(Bitmap bitmap, int width, int alignment, int level, boolean dithering, boolean compress) {
		Log.i(TAG, "++ printBitmap(" + bitmap + ", " + width + ", " + alignment + ", " + level + ", " 
				+ dithering + ", " + compress +") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
	    		return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		if(bitmap == null)
			return 1004;
		
		// -2 keeps the bitmap's own width
		if (width == -2 || width < 0) {
			width = bitmap.getWidth();
			Log.i(TAG, "width == BixolonConst.MPOS_IMAGE_WIDTH_ASIS : " + width);
		}
		
		// The height in rows comes from BitmapManager for the chosen width, and both paths use it.
		int height = BitmapManager.getBitmapHeight(bitmap, width);
		Log.i(TAG, "int height = BitmapManager.getBitmapHeight(bitmap, width): " + height);
	
		// With dithering, level is used as given; without it, it is inverted: level 30 gives a
		// gray level of 70.
		int grayLevel = dithering ? level : (100 - level);
		
		if (compress) {
			// RLE output goes into a fixed RunLengthEncoding.BUFFER_CAPACITY buffer. Only the
			// bytes up to its position are copied and sent; output that does not fit gives 1021.
			ByteBuffer buf = ByteBuffer.allocate(RunLengthEncoding.BUFFER_CAPACITY);
			// Alignment 1 is center, 2 is right, and any other value is left. The alignment
			// sequence always comes before the image data.
			switch (alignment) {
			case 1:
				buf.put(CommandPrinter.ALIGNMENT_CENTER); 
				break;
			case 2:
				buf.put(CommandPrinter.ALIGNMENT_RIGHT); 
				break;
			default:
				buf.put(CommandPrinter.ALIGNMENT_LEFT); 
				break;
			}
			
			int space = 0;
			byte[] bitmapdata =	BitmapManager.bitmap2printerData(bitmap, width, height, grayLevel, space, dithering);
			try {
				RunLengthEncoding.encode(bitmapdata, width, height, buf);
			} catch (RuntimeException e) {
				Log.e(TAG, e.toString());
				return 1021;
			}
			
			// Only the filled part of the fixed-size buffer is copied and sent.
			byte[] copyarray = Utility.copyOfRange(buf.array(), 0 ,buf.position());		
			mServiceManager.getConnectivityManager().write(copyarray, mPrinterHandler);			
			
		} else {
			byte[] bitmapdata = null;	// convert bitmap file to byte array data
			
			try{
				int textSpace = 0;
				bitmapdata = BitmapManager.bitmap2printerData(bitmap, width, height, 
										grayLevel, textSpace, dithering);
			}catch(RuntimeException e){
				e.printStackTrace();
				Log.e(TAG, e.toString());
	    		return 1021;
	    	}
									
			// The uncompressed layout is: alignment, RASTER_BIT_IMAGE_NORMAL, width in bytes (low,
			// high), height in rows (low, high), then the image data.
			int length = CommandPrinter.ALIGNMENT_LEFT.length + CommandPrinter.RASTER_BIT_IMAGE_NORMAL.length + 4 + bitmapdata.length;
			ByteBuffer buf = ByteBuffer.allocate(length);
			
			switch (alignment) {
			case 1:
				buf.put(CommandPrinter.ALIGNMENT_CENTER); 
				break;
			case 2:
				buf.put(CommandPrinter.ALIGNMENT_RIGHT); 
				break;
			default:
				buf.put(CommandPrinter.ALIGNMENT_LEFT); 
				break;
			}
			
			buf.put(CommandPrinter.RASTER_BIT_IMAGE_NORMAL); //Data put
			// The header gives the width in bytes, as returned by BitmapManager.bytesOfWidth, not
			// in dots; height stays in rows.
			width = BitmapManager.bytesOfWidth(width);
			buf.put((byte) (width%256));
			buf.put((byte) (width/256));				
			buf.put((byte) (height%256));
			buf.put((byte) (height/256));		
			buf.put(bitmapdata);
			
			mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);		
		}
		return 0;
	}
	
	/**
	 * Returns 0 when there is no connectivity manager or the extension is not ".pdf", compared
	 * without case. A name with no dot makes lastIndexOf return -1, and substring(-1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public int getCountPDFPages(Context context, String fileName) {
		if (mServiceManager == null || mServiceManager.getConnectivityManager() == null)
			return 0;
	    
		if(fileName.substring(fileName.lastIndexOf('.')).equalsIgnoreCase(".pdf"))
		{
			return PDFDataManager.getCountPDFPages(context, fileName);
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Renders one page through PDFDataManager, and returns null in the same cases where
	 * getCountPDFPages returns 0.
	 */
	public Bitmap getBitmapPDFPages(Context context, String fileName, int width, int alignment, int page, int level) {
		
		if (mServiceManager == null || mServiceManager.getConnectivityManager() == null)
			return null;
			
		if(fileName.substring(fileName.lastIndexOf('.')).equalsIgnoreCase(".pdf"))
		{
			return PDFDataManager.getBitmaptoPDFPages(context, fileName, width, alignment, page, level);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Pages are zero-based. A start past the last page gives 1004, and 1027 means the page count
	 * came back 0. An end of -1, or past the last page, is clamped to the last page: with 5 pages,
	 * start 1 and end -1 prints pages 1 to 4. The return value is the result of the last page
	 * printed.
	 */
	public long printPDF(Context context, String fileName, int start, int end, int width, int alignment, 
						int level, boolean dithering, boolean compress) {
		
		long nRet = 0;
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    nRet = 1006;
		    Log.e(TAG, "nRet : " + nRet);
		    return nRet;
		}
			 
		if(!fileName.substring(fileName.lastIndexOf('.')).equalsIgnoreCase(".pdf"))		
			return 1004;
		
		int endPage  = getCountPDFPages(context, fileName);
		Log.e(TAG, "endPage : " + endPage);
		if(endPage == 0)
			return 1027;
		
		if(start > (endPage-1))
			return 1004;
		
		if(end == -1)
			end = endPage -1;
		
		if(end > (endPage-1))
			end = endPage -1;
		
		Bitmap bitmap = null;		
		
		try {
			Log.e(TAG, "start : " + start);
			Log.e(TAG, "end : " + end);
			// Each page is rendered and printed before the next one is rendered; an
			// IllegalArgumentException stops the loop and keeps the last result.
			for(int i = start ; i <= end ; i++)
			{
				Log.e(TAG, "i : " + i);
				bitmap = getBitmapPDFPages(context, fileName, width, alignment, i, level); 
				nRet = printBitmap(bitmap, width, alignment, level, dithering, compress);
				
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		finally{
			if (bitmap != null)
				bitmap.recycle();
		}
		
		Log.e(TAG, "nRet : " + nRet);
		
		return nRet;
	}
	
	/**
	 * Only the listed type codes are accepted. Empty, null or unconvertible data gives 1004. The
	 * command sent is alignment, bar width, bar height, HRI position, then the barcode bytes from
	 * BarCodeManager.
	 */
	public long print1dBarcode(String data, int type, int width, int height, int alignment, int hri) {
		Log.i(TAG, "++ print1dBarcode(" + data + ", " + type + ", " + width + ", " + height + ", " + alignment + ", " + hri + ") ++");

		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
	    if(data == null || data.length() == 0)
	    	return 1004;
	    
		switch (type) {
		case 101:
		case 102:
		case 103:
		case 104:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
			break;
	    default:
	    	// other types print nothing
	    	return 0;
		}
		
		// BarCodeManager receives the caller's width and height before they are clamped further
		// down.
		byte[] barcodedata = BarCodeManager.get1DBarCode(data, type, alignment, width, height, hri);
		if(barcodedata == null)
			return 1004;
		
		int length = barcodedata.length;
		if(length == 0)
			return 1004; 		
		
		// The size assumes every alignment and HRI choice has the same length as ALIGNMENT_LEFT
		// and HRI_CHARACTERS_NOT_PRINTED. barcodedata already holds the whole GS k command.
		length = CommandPrinter.ALIGNMENT_LEFT.length + CommandPrinter.BAR_CODE_WIDTH.length + 1 
				+ CommandPrinter.BAR_CODE_HEIGHT.length + 1 
				+ CommandPrinter.HRI_CHARACTERS_NOT_PRINTED.length + barcodedata.length; 
		
		ByteBuffer buf = ByteBuffer.allocate(length);
		
		switch (alignment) {
		case 1:
			buf.put(CommandPrinter.ALIGNMENT_CENTER); 
			break;
		case 2:
			buf.put(CommandPrinter.ALIGNMENT_RIGHT); 
			break;
		default:
			buf.put(CommandPrinter.ALIGNMENT_LEFT); 
			break;
		}
		
		// Widths outside 1 to 6 fall back to 3, and heights outside 1 to 255 fall back to 162, so
		// each fits its single parameter byte.
		if(width < 1 || width > 6)
		{
			width = 3;
		}
		
		//Set the bar code width (GS W n) default: 3
		buf.put(CommandPrinter.BAR_CODE_WIDTH);
		buf.put( (byte) width);
		
		
		if(height < 1 || height > 255)
			height = 162;
		// Set the bar code height (GS h n) default: 162 
		buf.put(CommandPrinter.BAR_CODE_HEIGHT);
		buf.put( (byte) height);
		
		
		// Select print position of HRI characters (GS H) 
		switch (hri) {
		case 1:
			// Print HRI above bar code
			buf.put(CommandPrinter.HRI_CHARACTERS_ABOVE_BAR_CODE);
			break;
		case 2:
			// Print HRI below bar code
			buf.put(CommandPrinter.HRI_CHARACTERS_BELOW_BAR_CODE);
			break;
		case 3:
			// Print HRI above and below bar code
			buf.put(CommandPrinter.HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE);
			break;
		default:
			// HRI not print
			buf.put(CommandPrinter.HRI_CHARACTERS_NOT_PRINTED);
			break;
		}	
		
		buf.put(barcodedata);
		
		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);	
	    
		return 0;
	}
	
	/**
	 * data.getBytes() uses the platform default charset, and null data throws here. A null result
	 * from BarCodeManager gives 1004; otherwise only an alignment sequence precedes the QR
	 * command, and 0 is returned.
	 */
	public long printQrCode(String data, int model, int alignment, int moduleSize, int errorLevel) {
		Log.i(TAG, "++ printQrCode(" + data + ", " + model + ", " + alignment + ", " + moduleSize + ", " + errorLevel + ") ++");
		long nRet = 0;

		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}

		byte[] qrcodedata = BarCodeManager.getQrCode(data.getBytes(), model, moduleSize, errorLevel, 0);
		if(qrcodedata == null)
			return 1004;		
		
		int length = CommandPrinter.ALIGNMENT_LEFT.length + qrcodedata.length;		
		ByteBuffer buf = ByteBuffer.allocate(length);
		
		switch (alignment) {
		case 1:
			buf.put(CommandPrinter.ALIGNMENT_CENTER);
			break;
		case 2:
			buf.put(CommandPrinter.ALIGNMENT_RIGHT);
			break;
		default:
			buf.put(CommandPrinter.ALIGNMENT_LEFT);
			break;
		}			

		buf.put(qrcodedata);
		
		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
				
		return  nRet;
	}
	
	/**
	 * The encoded symbol is prefixed only by an alignment sequence chosen as in the other barcode
	 * calls. data.getBytes() uses the default charset.
	 */
	public long printPDF417(String data, int symbol, int alignment, int column, int row, int moduleWidth, int moduleHeight, int eccLevel) {
		
		Log.i(TAG, "++ printPdf417(" + data + ", " + alignment + ", " + column + ", " + row + ", " + moduleWidth + ", " + moduleHeight + ") ++");	
		
		long nRet = 0;
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}

		byte[] pdf417data = BarCodeManager.getPdf417(data.getBytes(), column, row, moduleWidth, moduleHeight, eccLevel);
		
		int length = CommandPrinter.ALIGNMENT_LEFT.length + pdf417data.length;
		if(length == 0)
			return 1004; 
		
		ByteBuffer buf = ByteBuffer.allocate(length);
		
		switch (alignment) {
		case 1:
			buf.put(CommandPrinter.ALIGNMENT_CENTER);
			break;
		case 2:
			buf.put(CommandPrinter.ALIGNMENT_RIGHT);
			break;
		default:
			buf.put(CommandPrinter.ALIGNMENT_LEFT);
			break;
		}
				
		buf.put(pdf417data);
		
		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
		
		return nRet;
	}
	
	public long printGS1Databar(String data, int codebarType, int segment, int barAlignment) {
		
		Log.i(TAG, "++ printGS1Databar(" + data + ", " + codebarType + ", " + segment + ", " + barAlignment + ") ++");
		
		if(mIsConnected != true)
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}

		return 0;
	}

	public long printCompositeBarcode(String data, int codetype, int model, int CCproperty) {
		Log.i(TAG, "++ printQrCode(" + data + ", " + codetype + ", " + model + ", " + CCproperty + ") ++");
		
		if(mIsConnected != true)
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}

		return 0;
	}
	
	/**
	 * The bytes from BarCodeManager are sent after an alignment sequence. readMessage is built for
	 * the log only.
	 */
	public long printDataMatrix(String data, int alignment, int moduleSize){
		Log.i(TAG, "++ printDataMatrix(" + data + ", " + alignment + ", " + moduleSize + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}

		byte[] datamatrix;
		
		datamatrix = BarCodeManager.getDataMatrix(data.getBytes(), moduleSize);
		String readMessage = new String(datamatrix, 0, datamatrix.length);
		Log.d(TAG, "[" + datamatrix.length + "] AFTER BarcodeManager class: " + Utility.toHexString(Arrays.copyOfRange(datamatrix, 0, datamatrix.length)) + "\nreadMessage: " + readMessage);
		
		int length = CommandPrinter.ALIGNMENT_LEFT.length + datamatrix.length;
		ByteBuffer buf = ByteBuffer.allocate(length);
		
		switch (alignment) {
		case 1:
			buf.put(CommandPrinter.ALIGNMENT_CENTER);
			break;
		case 2:
			buf.put(CommandPrinter.ALIGNMENT_RIGHT);
			break;
		default:
			buf.put(CommandPrinter.ALIGNMENT_LEFT);
			break;
		}
				
		buf.put(datamatrix);
		
		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
		
		return 0;
	}
		
    /**
     * These queues are static, so all instances share them. InputRunnable moves jobs from
     * inputQueue to printQueue, PrintRunnable sends them and uses eventQueue and outputIDQueue,
     * and EventRunnable drains eventQueue. readQueue collects reply frames.
     */
    protected static final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<byte[]>();
    protected static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();	
	protected static ReaderRunnable readerRunnable;
	/**
	 * Four fixed threads; executeRunnbles starts three long-running tasks on them.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Static, so one pool serves every instance. It is created lazily by getThreadPoolExecutor and
     * set back to null by shutdownThreadPool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    
	/**
	 * Asks for the offline status first. If bit 0x04 of the reply's first byte is set, it returns
	 * 1 (cover open). Otherwise it asks for the paper roll sensor status and returns 2 when bits
	 * 0x60 are both set. Anything else, including no reply, gives 0. Four 500 ms pauses and two
	 * 3-second polls can block the caller for about 8 seconds.
	 */
	public long checkPrinterStatus() {
		Log.i(TAG, "++ getStatus() ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}

		long nRet = 0;
		byte[] data = null;
		
		// Read mode 1 and transaction 1 bracket the write, and transaction 0 follows it, the same
		// pattern the other query methods use.
		setReadMode(1);
		setTransaction(1);	
		
		try {
            Thread.sleep(500);
            Log.d(TAG, "sleep(500)-1");
		} catch (InterruptedException e) {
			e.printStackTrace();
        }
	
		int status = 0;

		mPrinterStatus = 0;
		// The process code is set before the query is written, so it is already in place when the
		// reply arrives.
		mServiceManager.setProcess(102);
		
		mServiceManager.getConnectivityManager().write(CommandPrinter.REAL_TIME_OFF_LINE_STATUS, mPrinterHandler);
	    	
		setTransaction(0);

		try {
            Thread.sleep(500);
            Log.e(TAG, "sleep(500)-2");
		} catch (InterruptedException e) {
			e.printStackTrace();
        }
		
		try {
			int waitTime = 3000;
			data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);
	        
			if(data != null) {
				
				Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
		    	  
				if((data[0] & 0x04) == 0x04){			
		    		
					status = 1;            // cover open
		    		Log.e(TAG, "BixolonConst.MPOS_STATUS_PRINTER_COVEROPEN");
				}
			}
		    
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Status is 0, 1 or 2 and nRet starts at 0, so the OR gives the status value itself.
		nRet |= status;
		
		// The paper sensor is queried only when the cover is not reported open, so cover open
		// takes priority over paper empty.
		if(status != 1)
		{
			setReadMode(1);		
			setTransaction(1);		
			try {
				Thread.sleep(500);
				Log.e(TAG, "sleep(500)-3");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mServiceManager.setProcess(103);
			mServiceManager.getConnectivityManager().write(CommandPrinter.REAL_TIME_PAPER_ROLL_SENSOR_STATUS, mPrinterHandler);
			setTransaction(0);
			
			try {
				Thread.sleep(500);
				Log.e(TAG, "sleep(500)-4");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				int waitTime = 3000;
				data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);
				if(data != null){
					Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));			    	  
					if((data[0] & 0x60) == 0x60){
						
						status = 2;            // paper empty
						Log.e(TAG, "BixolonConst.MPOS_STATUS_PRINTER_PAPEREMPTY");
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			nRet |= status;
		}	
		return nRet;
	}
	
	/**
	 * Maps the third reply byte: 0x30 to 0 (full), 0x31 to 16, 0x32 to 32 and 0x33 to 64. A reply
	 * of three bytes or fewer, an unknown byte or no reply within 3 seconds gives 0, the same as
	 * full.
	 */
	public long checkBattStatus() {
		Log.i(TAG, "++ checkBattStatus() ++");
				
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
	    }
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		byte[] data = null;			
		
        long nRet = 0;
		mServiceManager.setProcess(113);

		// A frame left in the queue earlier (a status back) would answer the query otherwise.
		mServiceManager.getReaderQueue().clear();
		mServiceManager.getConnectivityManager().write(CommandPrinter.BATTERY_STATUS, mPrinterHandler);
			
		try {
			int waitTime = 3000;
			data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);			
	        
			if(data != null){
				
				Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
				
				if(data.length > 2 && data[2] == 0x30)
				{
					Log.e(TAG, "BixolonConst.MPOS_STATUS_BATT_FULL");
				}
				else if(data.length > 2 && data[2] == 0x31)
				{
					nRet = 16;
					Log.e(TAG, "BixolonConst.MPOS_STATUS_BATT_HIGH");
				}
				else if(data.length > 2 && data[2] == 0x32)
				{
					nRet = 32;
					Log.e(TAG, "BixolonConst.MPOS_STATUS_BATT_MID");
				}
				else if(data.length > 2 && data[2] == 0x33)
				{
					nRet = 64;
					Log.e(TAG, "BixolonConst.MPOS_STATUS_BATT_LOW");
				}
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return nRet;		
	}
	
	/**
	 * Last status code stored through setASB, by the handler or by isAutomaticStatusBack; getASB
	 * returns it while connected.
	 */
	private int asbValue;
	/**
	 * Writes ENABLE_ASB or DISABLE_ASB inside a transaction bracket. Here the process code is set
	 * after the write, not before it. Always returns 0 once written.
	 */
	public long asbEnable(boolean enable) {
		Log.i(TAG, "++ automateStatusBack(" + enable + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		if(enable)
		{	
			setReadMode(1);		
			setTransaction(1);
			mServiceManager.getConnectivityManager().write(CommandPrinter.ENABLE_ASB, mPrinterHandler);
			mServiceManager.setProcess(104);
			setTransaction(0);
			
		} else {
			setReadMode(1);		
			setTransaction(1);
			mServiceManager.getConnectivityManager().write(CommandPrinter.DISABLE_ASB, mPrinterHandler);
			mServiceManager.setProcess(105);
			setTransaction(0);
		}
		
		return 0;
	}
	
	/**
	 * Returns the last value passed to setASB while connected, and 1006 otherwise.
	 */
	public long getASB() {
		Log.i(TAG, "++ getASB() ++");
		
		long nRet = 0;
		Log.i(TAG, "asbValue : " + asbValue);
		
		if(mIsConnected)
			nRet = asbValue;
		else
			nRet = 1006;

		Log.i(TAG, "nRet : " + nRet);
		return nRet;
		
	}
	
	public void setASB(int value) {
		Log.i(TAG, "++ setASB( " + value + ") ++");
		
		asbValue = value;
	}
	
	/**
	 * Returns 0 whenever connected, with or without a reply. With no reply, model is left
	 * untouched, so callers should preset it. A reply also sets ServiceManager's printer model.
	 */
	public long getPrinterModel(byte[] model) {
		Log.i(TAG, "++ getPrinterModel() ++");
		
		byte[] data = null;
		byte[] copyData = new byte[40];
		long nRet = 0;
		
		if(mIsConnected)
		{				
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		int commandMode = getSelectCommandMode();
		// Command mode 1 writes the query without a transaction bracket and reads the reply at
		// once.
		if(commandMode == 1)
		{
			mServiceManager.setProcess(1012);
		
			mServiceManager.getConnectivityManager().write(CommandPrinter.PRINTER_ID_PRINTER_MODEL, false);
			
			try {
			  	int waitTime = 3000;
				data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(data != null) {
				
		    	Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
		    	Log.d(TAG, "new String(data) : " + new String(data));
		    	 
		    	// A reply starting with '_' and ending in 0 is complete and copied directly, cut
		    	// to model.length.
		    	if(data.length > 0 && data[0] == '_' && data[data.length - 1] == 0)
		    	{
					System.arraycopy(data, 0, model, 0, Math.min(data.length, model.length));
		    	}
		    	else
		    	{
		    		// the reply came in two parts
		    		int index = 0;
		    		 // Otherwise up to 40 bytes are gathered from this frame and the next one; a
		    		 // 12-byte frame followed by an 8-byte frame copies 20 bytes. Without the
		    		 // second frame, model is left untouched.
		    		 for (int i = 0; i < data.length && index < copyData.length; i++)
			    	{
		    			 copyData[index++] = data[i];
			    	}		    		 
		    		 Log.d(TAG, "temp [ 40] : " + Utility.toHexString(copyData));
		    		 
		    		try {
					  	int waitTime = 3000;
		    			data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);		    								
					} catch (InterruptedException e) {
						e.printStackTrace();
					}   
		    		if(data != null)
		    		{
		    			Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
		    			for (int i = 0; i < data.length && index < copyData.length; i++)
				    	{
		    				copyData[index++] = data[i];
				    	}
		    			
		    			System.arraycopy(copyData, 0, model, 0, Math.min(index, model.length));
		    		}
		    	}
			}
		
		}else{
			
			// Other command modes address the write to mDevID inside a transaction bracket and
			// pause 500 ms before polling.
			mServiceManager.setProcess(1012);
	        Log.d(TAG, "setTransaction(BixolonConst.MPOS_PRINTER_TRANSACTION_IN)");
	        setReadMode(1);
	        setTransaction(1);
	
	        mServiceManager.getConnectivityManager().write(mDevID, CommandPrinter.PRINTER_ID_PRINTER_MODEL);
	
	        setTransaction(0);
	        try {
	            Thread.sleep(500);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }			
	        try {
	            int waitTime = 3000;
	            data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	
			if(data != null) {				
	        	Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
		        Log.d(TAG, "version : " + new String(data));
				System.arraycopy(data, 0, model, 0, Math.min(data.length, model.length));
			}
		}

		// The model read here is the one ServiceManager's model name and width come from.
		if(data != null)
			mServiceManager.setPrinterModel(new String(model).trim());

		return nRet;
	}
	
	/**
	 * Runs the same flow as getPrinterModel with process 1015 and the firmware query, but leaves
	 * the service manager untouched. Returns 0 whenever connected, even with no reply, so preset
	 * version.
	 */
	public long getFirmwareVersion(byte[] version) {
		Log.i(TAG, "++ getFirmwareVersion() ++");
		
		byte[] data = null;
		byte[] copyData = new byte[40];
		long nRet = 0;
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}
		
		int commandMode = getSelectCommandMode();
		if(commandMode == 1)
		{
			mServiceManager.setProcess(1015);
			mServiceManager.getConnectivityManager().write(CommandPrinter.PRINTER_ID_FIRMWARE_VERSION, false);
			
			try {
			  	int waitTime = 3000;
				data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			 
			if(data != null) {
				
		    	Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
		    	Log.d(TAG, "new String(data) : " + new String(data));
		    	 
		    	if(data.length > 0 && data[0] == '_' && data[data.length - 1] == 0)
		    	{
					System.arraycopy(data, 0, version, 0, Math.min(data.length, version.length));
		    	}
		    	else
		    	{
		    		// the reply came in two parts
		    		int index = 0;
		    		 for (int i = 0; i < data.length && index < copyData.length; i++)
			    	{
		    			 copyData[index++] = data[i];
			    	}		    		 
		    		 Log.d(TAG, "temp [ 40] : " + Utility.toHexString(copyData));
		    		 
		    		try {
					  	int waitTime = 3000;
		    			data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);		    								
					} catch (InterruptedException e) {
						e.printStackTrace();
					}   
		    		if(data != null)
		    		{
		    			Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
		    			for (int i = 0; i < data.length && index < copyData.length; i++)
				    	{
		    				copyData[index++] = data[i];
				    	}
		    			
		    			System.arraycopy(copyData, 0, version, 0, Math.min(index, version.length));
		    		}
		    	}
			}			
		
		}else{			
			mServiceManager.setProcess(1015);
	        Log.d(TAG, "setTransaction(BixolonConst.MPOS_PRINTER_TRANSACTION_IN)");
	        setReadMode(1);
	        setTransaction(1);
	
	        mServiceManager.getConnectivityManager().write(mDevID, CommandPrinter.PRINTER_ID_FIRMWARE_VERSION);
	
	        setTransaction(0);
	        try {
	            Thread.sleep(500);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }			
	        try {
	            int waitTime = 3000;
	            data = mServiceManager.getReaderQueue().poll(waitTime, TimeUnit.MILLISECONDS);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	
			if(data != null) {		        
				Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
				Log.d(TAG, "version : " + new String(data));
				System.arraycopy(data, 0, version, 0, Math.min(data.length, version.length));
			}
		}
		
		return nRet;
	}
	
	/**
	 * Pulse 0 selects DRAWER_CONNECTOR_PIN2 and any other value PIN5. The buffer is sized by PIN2,
	 * so PIN5 must not be longer.
	 */
	public long openDrawer(int pulse) {
		Log.i(TAG, "++ openDrawer(" + pulse + ") ++");
		
		if(mIsConnected)
		{
			if( mServiceManager == null || mServiceManager.getConnectivityManager() == null )
				return 1000;
		}
		else
		{
		    Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		    return 1006;
		}	
		
		ByteBuffer buf = ByteBuffer.allocate(CommandPrinter.DRAWER_CONNECTOR_PIN2.length);
		
		//Drawer ESC/POS
		if(pulse == 0)
			buf.put(CommandPrinter.DRAWER_CONNECTOR_PIN2);
		else
			buf.put(CommandPrinter.DRAWER_CONNECTOR_PIN5);	
		
		//write printer
		mServiceManager.getConnectivityManager().write(buf.array(), mPrinterHandler);
		
		return 0;
	}
	
    private boolean asyncMode;
    protected volatile int outputID;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this controller, so
     * construction must happen on a thread that has one.
     */
    private final Handler mPrinterHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
	    	Log.d(TAG, "mPrinterHandler.handleMessage(" + msg + ")");

	    	switch (msg.what) {
	            // Message 1: arg1 1000 closes the service and queues status 2000. arg1 1002 either
	            // closes when no device ID is set, or starts the runnables, queues status 2001 and
	            // resets the ASB value to 0.
	            case 1: // state change
	            	
	            	Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
	                if (msg.arg1 == 1000) {
	                	
	                	closeService(0);
	                	
	                	try {
	    					eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 2000));
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
	    				
	                }
	                
	                if (msg.arg1 == 1002) {
	                	
	                	if(mDevID == 0)
	                	{
	                		Log.i(TAG, "mDevID = 0");
	                		closeService(0);
	                		// Posting 1000 to itself runs the branch above on a later turn, which
	                		// closes once more and queues status 2000.
	                		mPrinterHandler.obtainMessage(1, 1000, 0).sendToTarget();
	                	}else{
		                    executeRunnbles();
		                    
		                    try {
		    					eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 2001));
		    					setASB(0);
		    				} catch (InterruptedException e) {
		    					e.printStackTrace();
		    				}
	                	}
	                }
	                break;
	            // Message 2: arg1 is the number of valid bytes in the array carried in obj.
	            case 2: // read
	                byte[] readBuf = (byte[]) msg.obj;
	                String readMessage = new String(readBuf, 0, msg.arg1);
	                Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1)) + "\nreadMessage: " + readMessage);
	                
					try {
						// The whole array is checked, not just the first arg1 bytes, so the length
						// tests there assume the array holds exactly one frame.
						isAutomaticStatusBack(readBuf);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					if(mServiceManager != null)
	                {
	            		int process = mServiceManager.getProcess();
	            		switch (process) {
						// Process 25 forwards the frame as a DataEvent, then sets the process to
						// 1000.
						case 25:
	                		try {
	    						eventQueue.put(new DataEvent(MPosControllerPrinter.this, readBuf));
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	                		mServiceManager.setProcess(1000);
							break;
						case 1013: // codepage reply
	            			// A reply starting with '_' ends the wait, and the remaining bytes,
	            			// trimmed, become the service manager's codepage.
	            			if(readBuf[0] == '_')
		                	{
	            				mServiceManager.setProcess(1000);

	            				String codepage = "";
	            				for (int i = 1; i < readBuf.length; i++)
	            				{
	            					codepage += new String(readBuf, i, 1);
	            				}
	            				codepage = codepage.trim();
	            				mServiceManager.setCodepage(codepage);
		                	}
	            			break;
					}
		    	}
            	break;
	    	}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
    });

	
	@Override
	public int increateAndGetOutputID() {
		return super.increateAndGetOutputID();
	}
	
	@Override
	public void setOutputID(int outputID) {
		super.setOutputID(outputID);
	}
	
	@Override
	public boolean isAsyncMode() {
		// Reads the parent's asyncMode field directly, not the private asyncMode declared in this
		// class.
		return super.asyncMode;
	}

	@Override
	public void setAsyncMode(boolean asyncMode) {
		super.setAsyncMode(asyncMode);
	}
	
	//ASB
	/**
	 * {@code true} while the automatic status back reports battery low.
	 */
	private boolean batteryLow;
	/**
	 * {@code true} while the automatic status back reports the cover open.
	 */
	private boolean coverOpen;
	/**
	 * {@code true} while the automatic status back reports the paper roll empty.
	 */
	private boolean paperEmpty;
	/**
	 * {@code true} while the automatic status back reports the paper roll near end.
	 */
	private boolean nearEnd;
	/**
	 * <ul>
	 * <li>{@code true} : an error event has been sent</li>
	 * <li>{@code false} : no error event, or the status is back to normal</li>
	 * </ul>
	 */
	private boolean occuredErrorEvent = false;
	/**
	 * {@code true} once an error status arrived while print jobs were queued.
	 */
	private boolean occuredErrorPrinting = false;
	
	/**
	 * Collects an automatic status back of exactly 4 bytes that may arrive split, such as a 1-byte
	 * frame followed by a 3-byte frame. position() reaching 4 marks a complete frame.
	 */
	private ByteBuffer readBuf = ByteBuffer.allocate(4);

	private void appendStatusBack(byte[] data) {
		// A piece that does not fit discards the partial frame instead of overflowing; a 4-byte
		// frame after one stray byte restarts at position 0.
		if (readBuf.remaining() < data.length)
			((Buffer) readBuf).clear();
		readBuf.put(data);
	}

	@Override
	public void countDown() { 
		if (!isAsyncMode()) {
			try {
				CountDownLatch countDownLatch = latchQueue.take();
				countDownLatch.countDown();
				Log.d(TAG, "counted down: " + countDownLatch);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();


	private boolean isBatteryLow() {
		Log.i(TAG, "++ isBatteryLow : " + batteryLow + ") ++");
		return batteryLow;
	}

	private boolean isCoverOpen() {
		Log.i(TAG, "++ isCoverOpen : " + coverOpen + ") ++");
		return coverOpen;
	}

	private boolean isPaperEmpty() {
		Log.i(TAG, "++ isPaperEmpty : " + paperEmpty + ") ++");
		return paperEmpty;
	}

	private boolean isPaperNearEnd() {
		Log.i(TAG, "++ isPaperNearEnd : " + nearEnd + ") ++");
		return nearEnd;
	}


	
	/**
	 * Checks whether the read {@code data} completes an automatic status back
	 * and, if so, sends the status and error events for cover open, battery low,
	 * paper empty and paper near end.
	 * 
	 * @param data
	 *            The read byte array from the printer
	 * @return
	 *         <ul>
	 *         <li>{@code true} : when a complete automatic status back was handled.</li>
	 *         <li>{@code false} : otherwise.</li>
	 *         </ul>
	 */
	private boolean isAutomaticStatusBack(byte[] data) throws InterruptedException {
		Log.i(TAG, "++ isAutomaticStatusBack( " + Utility.toHexString(Utility.copyOfRange(data, 0, data.length)) + ") ++");
		
		// Three read shapes are buffered: the 1-byte first part, the 3-byte rest ending in 0x0F,
		// and a whole 4-byte frame. Any other read leaves the buffer unchanged.
		if (data.length == 1
				&& (data[0] & 0x01) == 0x00
				&& (data[0] & 0x02) == 0x00
				&& (data[0] & 0x10) == 0x10
				&& (data[0] & 0x80) == 0x00) {
			appendStatusBack(data);
			Log.e(TAG, "readBuf : " + Utility.toHexString(Utility.copyOfRange(readBuf.array(), 0 ,readBuf.position())));

		} else if (data.length == 3
				&& (data[0] & 0x02) == 0x00
				&& (data[0] & 0x80) == 0x00
				&& (data[1] & 0x10) == 0x00 && (data[1] & 0x20) == 0x00
				&& (data[1] & 0x40) == 0x00 && (data[1] & 0x80) == 0x00
				&& data[2] == 0x0F) {
			appendStatusBack(data);
			Log.e(TAG, "readBuf : " + Utility.toHexString(Utility.copyOfRange(readBuf.array(), 0 ,readBuf.position())));

		} else if (data.length == 4
				&& (data[0] & 0x01) == 0x00
				&& (data[0] & 0x02) == 0x00
				&& (data[0] & 0x10) == 0x10
				&& (data[0] & 0x80) == 0x00
				&& (data[2] & 0x20) == 0x00 && (data[2] & 0x40) == 0x00
				&& (data[2] & 0x80) == 0x00
				&& data[3] == 0x0F) {
			appendStatusBack(data);
			Log.e(TAG, "readBuf : " + Utility.toHexString(Utility.copyOfRange(readBuf.array(), 0 ,readBuf.position())));

		} 

		// The same bit rules are checked again on the assembled 4 bytes before any status is read
		// from them.
		if(readBuf.position() >= 4 &&
				((readBuf.get(0) & 0x01) == 0x00) && 
				((readBuf.get(0) & 0x02) == 0x00) &&
				((readBuf.get(0) & 0x10) == 0x10) &&
				((readBuf.get(0) & 0x80) == 0x00) &&
				((readBuf.get(2) & 0x20) == 0x00) && 
				((readBuf.get(2) & 0x40) == 0x00) &&
				((readBuf.get(2) & 0x80) == 0x00) &&
				(readBuf.get(3) == 0x0F)) {

			Log.d(TAG, "isAutomaticStatusBack(" + Utility.toHexString(data) + ")");
			// Only a frame equal to AUTOMATIC_STATUS_BACK_INITIAL_VALUE clears occuredErrorEvent,
			// which allows the next error to raise an ErrorEvent again.
			if(
					(readBuf.get(0) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0]) &&
					(readBuf.get(1) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1]) &&
					(readBuf.get(2) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2]) &&
					(readBuf.get(3) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3])
					)
			{
				occuredErrorEvent = false;
				Log.d(TAG, "status Normal");
			}
			
			// Status 128 is queued on every complete frame that has bit 0x20 of the second byte
			// set, not only when that bit changes.
			if( ((readBuf.get(1) & 0x20) == 0x20) || ((readBuf.get(1) & 0x21) == 0x21) )
			{
				eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 128));
				setASB(128);
			}		
			 /*************  Check Cover Open  **************/
			if (!isCoverOpen() && 
					((readBuf.get(0) & 0x3C) == 0x3C)) {
				coverOpen = true;
				eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 1));
				setASB(1);
				
				Log.d(TAG, "printQueue.isEmpty() : " + printQueue.isEmpty());
				if (!(printQueue.isEmpty())) {
					occuredErrorPrinting = true;
					Log.e(TAG, "cover open, printQueue.isEmpty()=false, occuredErrorPrinting=true");
					if (!occuredErrorEvent) {
						occuredErrorEvent = true;
						eventQueue.put(new ErrorEvent(MPosControllerPrinter.this, 1));
						setASB(1);
					}
				}
			} else if (isCoverOpen()
					&& (readBuf.get(0) & 0x3C) != 0x3C) {
				coverOpen = false;
				eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 0));
				setASB(0);
			}
			
			 /*************  Check Battery low  **************/
			if (!isBatteryLow() && 
					((readBuf.get(1) & 0x01) == 0x01)) {
				batteryLow = true;
				eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 64));
				setASB(64);
				
				occuredErrorPrinting = true;
				Log.e(TAG, "battery low, occuredErrorPrinting=true");
				if (!occuredErrorEvent) {
					occuredErrorEvent = true;
					eventQueue.put(new ErrorEvent(MPosControllerPrinter.this, 64));
				}
			} else if (isBatteryLow()
					&& (readBuf.get(1) & 0x01) != 0x01) {
				batteryLow = false;
				eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 0));
				setASB(0);
			}

			/************  Check PaperEmpty, PaperNearEnd  *****************/
			if (!isPaperEmpty() 
				&& ((readBuf.get(0) & 0x1C) == 0x1C)) {
				
				if ( !isCoverOpen() && 
					((readBuf.get(0) & 0x5C) != 0x5C)) {	
					
					paperEmpty = true;
					eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 2));
					setASB(2);
					
					if (!(printQueue.isEmpty())) {	
						occuredErrorPrinting = true;
						Log.e(TAG, "paper empty, printQueue.isEmpty()=false, occuredErrorPrinting=true");
						if (!occuredErrorEvent) {
							occuredErrorEvent = true;
							eventQueue.put(new ErrorEvent(MPosControllerPrinter.this, 2));
							setASB(2);
						}
					}
				}
			} else if (isPaperEmpty()
					&& (readBuf.get(0) & 0x1C) != 0x1C) {
				paperEmpty = false;
				eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 0));
				setASB(0);
			}
			
			// Near end is bits 0x03 of the third byte. With the cover open only the status
			// changes; with it closed, queued jobs also raise an ErrorEvent with code 2, the same
			// code as paper empty.
			if( isCoverOpen()) {
				if (!isPaperNearEnd() 
					&& ((readBuf.get(2) & 0x03) == 0x03)) {
					
					nearEnd = true;
					eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 4));
					setASB(4);
					
				} else if (isPaperNearEnd()
						&& (readBuf.get(2) & 0x03) != 0x03) {
					nearEnd = false;
					eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 0));
					setASB(0);
				}
			} else if(!isCoverOpen()) {
				if (!isPaperNearEnd() 
					&& ((readBuf.get(2) & 0x03) == 0x03)) {
					nearEnd = true;
					eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 4));
					setASB(4);
					
					
					if (!(printQueue.isEmpty())) {	
						occuredErrorPrinting = true;
						Log.e(TAG, "RecNearEnd, printQueue.isEmpty()=false, occuredErrorPrinting=true");
						if (!occuredErrorEvent) {
							occuredErrorEvent = true;
							eventQueue.put(new ErrorEvent(MPosControllerPrinter.this, 2));
							setASB(2);
						}
					}
					
				} else if (isPaperNearEnd()
						&& (readBuf.get(2) & 0x03) != 0x03) {
					nearEnd = false;
					eventQueue.put(new StatusUpdateEvent(MPosControllerPrinter.this, 0));
					setASB(0);
				}
			}
			
			((Buffer) readBuf).clear();
			Log.e(TAG, "readBuf.clear()");
			Log.e(TAG, "readBuf : " + Utility.toHexString(Utility.copyOfRange(readBuf.array(), 0 ,readBuf.position())));
			
			return true;
		}
		return false;
	}

    /**
     * Starts the three long-running tasks for a fresh connection. PrintRunnable is started only
     * when a connectivity manager exists; without it, jobs reach printQueue but are never sent.
     */
    public void executeRunnbles()
    {
    	// The tasks of an earlier connection never end by themselves and would hold the pool.
    	shutdownThreadPool();
    	// The callbacks are created once and kept across reconnects.
    	if( eventCallbacks == null )
    		eventCallbacks = createEventCallbacks();
    	getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
    	if( mServiceManager != null && mServiceManager.getConnectivityManager() != null )
    		getThreadPoolExecutor().execute(new PrintRunnable(this, printQueue, eventQueue, outputIDQueue, mServiceManager.getConnectivityManager()));
    	getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }
    
    /**
     * Synchronized so that two concurrent callers cannot both create a pool. It has four core
     * threads and four maximum threads, no keep-alive, and the unbounded static workQueue.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null) {
        	if( this instanceof MPosControllerPrinter )
        		threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }
    
    /**
     * shutdownNow interrupts the running tasks, and the loop waits in slices of the stored
     * timeout, or 100 ms, until they end. Pending events and queued work are then discarded, while
     * inputQueue and printQueue keep their jobs.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
	            while( !threadPoolExecutor.awaitTermination((timeout>0) ? timeout:100, TimeUnit.MILLISECONDS) );
            } catch( InterruptedException e ) {
            	e.printStackTrace();
            } finally {
            	threadPoolExecutor = null;            	
            }
        }
        eventQueue.clear();
        workQueue.clear();
    }

    private EventCallbacks eventCallbacks;
    public EventCallbacks getEventCallbacks() { return eventCallbacks; }
    protected EventCallbacks createEventCallbacks() { return new MPosControllerPrinterCallbacks(); }
    /**
     * Each fire method calls its listeners in registration order on the calling thread, holding
     * the listener Vector's lock, so add and remove on other threads wait until dispatch ends.
     */
    protected class MPosControllerPrinterCallbacks implements EventCallbacks
    {
    	public MPosControllerDevices getEventSource() { return MPosControllerPrinter.this; }

		@Override
		public void fireDataEvent(DataEvent de) {
			synchronized(dataListeners) {
				for( int i = 0; i < dataListeners.size(); i++ )
					((DataListener) dataListeners.elementAt(i)).dataOccurred(de);
			}			
		}

		@Override
		public void fireDirectIOEvent(DirectIOEvent de) {
			synchronized(directIOListeners) {
				for( int i = 0; i < directIOListeners.size(); i++ )
					((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(de);
			}			
		}

		@Override
		public void fireErrorEvent(ErrorEvent ee) {
			synchronized(errorListeners) {
				for( int i = 0; i < errorListeners.size(); i++ )
					((ErrorListener) errorListeners.elementAt(i)).errorOccurred(ee);
			}			
		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent oce) {
			synchronized(outputCompleteListeners) {
				for( int i = 0; i < outputCompleteListeners.size(); i++ )
					((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(oce);
			}			
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent sue) {
			synchronized(statusUpdateListeners) {
				for( int i = 0; i < statusUpdateListeners.size(); i++ )
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(sue);
			}			
		}

    }

    /**
     * Raw Vectors used both as listener lists and as their own locks, which the add and remove
     * methods below share with the fire methods.
     */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();

    /**
     * Registering the same listener twice adds it twice, so it is called twice per event;
     * removeElement drops one entry at a time.
     */
    public void addDataListener(DataListener dataListener) {
    	synchronized(dataListeners) {
            dataListeners.addElement(dataListener);
    	}
    }

    public void removeDataListener(DataListener dataListener) {
    	synchronized(dataListeners) {
            dataListeners.removeElement(dataListener);
    	}
    }

    public void addDirectIOListener(DirectIOListener directIOListener) {
    	synchronized(directIOListeners) {
            directIOListeners.addElement(directIOListener);
    	}
    }

    public void removeDirectIOListener(DirectIOListener directIOListener) {
    	synchronized(directIOListeners) {
            directIOListeners.removeElement(directIOListener);
    	}
    }

     public void addStatusUpdateListener (StatusUpdateListener statusUpdateListener) {
    	synchronized(statusUpdateListeners) {
            statusUpdateListeners.addElement(statusUpdateListener);
    	}
    }

    public void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
    	synchronized(statusUpdateListeners) {
            statusUpdateListeners.removeElement(statusUpdateListener);
    	}
    }
}
