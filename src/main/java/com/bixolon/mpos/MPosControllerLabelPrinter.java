/*
 * Turns label-printer drawing, barcode and setup calls into text commands and writes each one to
 * the connectivity manager, passing mLabelHandler so connection and read messages come back here.
 * Most command methods follow one shape: reset the shared nRet, check mIsConnected and the service
 * manager, validate arguments, build the bytes, then write them. Status, model and firmware
 * queries set a process code, write a query and poll the reader queue. When the handler reports a
 * connection, executeRunnbles starts static queues and a four-thread pool that link InputRunnable,
 * PrintRunnable and EventRunnable. Events reach registered listeners through the inner callbacks
 * class.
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
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.print.RunLengthEncoding;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.services.runnable.PrintRunnable;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Label printer controller for mPOS devices.
 * Most command methods return 0 on success, 1000 if the service is not ready
 * and 1006 if the device is not connected.
 */
public class MPosControllerLabelPrinter extends MPosControllerDevices {
	final private static String TAG = "BixolonmPOSLabelPrinter";

	/**
	 * Shared by all instances because it is static. It is set by setTextEncoding and read
	 * whenever text or barcode data is encoded.
	 */
	protected static int encoding = 437;


	/**
	 * Static, so every controller instance shares it. The handler puts status events here, and the
	 * queue is handed to PrintRunnable and EventRunnable. shutdownThreadPool empties it, so any
	 * events still waiting when the pool restarts are dropped.
	 */
	public final static LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

	/**
	 * Static entry queue of the print pipeline, given to InputRunnable. shutdownThreadPool does
	 * not clear it, so jobs left here are still present when executeRunnbles starts a new
	 * InputRunnable.
	 */
	protected final static LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	
	/**
	 * 작업들을 저장하는 공간, Add : executeRunnables.
	 */
	protected final static LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	
	/**
	 * Fed by InputRunnable from inputQueue, consumed by PrintRunnable.
	 */
	protected final static LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

	/**
	 *  Queue of output IDs, passed to PrintRunnable.
	 */
	protected final static LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
	
	/** 
	 * Thread pool running the input, print and event runnables.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;
	

	/**
	 * Used as both the core and the maximum pool size, so the pool never grows past this many
	 * threads. executeRunnbles submits two or three long-running tasks into it.
	 */
	protected final static int MAXIMUN_POOL_SIZE = 4;

	
	/**
	 * A public field, not a local, that holds each command's result. Every command resets it to 0
	 * and may set it to 1006. Because it is shared, the value a method returns is whatever the
	 * field holds at that moment, including changes made by nested calls such as drawImage inside
	 * drawImageFile. checkPrinterStatus adds status flags into it.
	 */
	public long nRet = 0L;
	
	/** device id.						*/
	public int mDevID = 0;          
	/** boolean indicating devices are connected.		*/	
	public boolean isConnected = false;
	
	/**
	 * Nothing in this class assigns this private field, so it stays 0. closeService passes 0 to
	 * the superclass, and shutdownThreadPool falls back to 100 ms wait steps.
	 */
	private int timeout = 0;
	
	protected volatile int outputID;
	
	CountDownTimer mCountDownTimer = null;

	/** Async mode **/
	private boolean asyncMode;

	/**
	 * checkPrinterStatus sets this to 0 only when the first status stage leaves nRet at 0. No
	 * other path in this class writes it, so in every other case it keeps its earlier value.
	 */
	public int mPrinterStatus;

	/** Event callback methods. */
	private EventCallbacks eventCallbacks;
	/** Printer transaction.			*/	
	protected int transactionControl; 
	/**
	 * Holds the latches that countDown releases one at a time, in queue order. In async mode
	 * countDown never touches it.
	 */
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
	
	/**
	 * The Handler that gets information back from the ProductService
	 */ 
	private final Handler mLabelHandler = new Handler(new Handler.Callback() {
		
		// The Handler was built with only a callback, so it binds to the Looper of the thread that
		// constructed this object, and messages run there. Message what 1 carries a state code in
		// arg1. Message what 2 carries read bytes in obj, with their count in arg1. Returning
		// false lets the Handler's own handleMessage run afterwards.
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mLabelHandler.handleMessage(" + msg + ")");
			switch (msg.what) {
			case 1:
				Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				// State 1000 only queues a status event with code 2000. No connection fields
				// change in this branch.
				case 1000:
                    try {
			    		StatusUpdateEvent event = new StatusUpdateEvent(MPosControllerLabelPrinter.this, 2000);
						eventQueue.put(event);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				// State 1002 splits on mDevID. With no device ID yet, the service is closed and a
				// what 1 / arg1 1000 message is posted back to this handler, so the branch above
				// queues its 2000 event on a later pass. With a device ID, executeRunnbles runs
				// before the 2001 event is queued. Its shutdownThreadPool clears eventQueue, so
				// queuing the event first would lose it.
				case 1002:
					if(mDevID == 0) {
						closeService(0);
						
						Message message = MPosControllerLabelPrinter.this.mLabelHandler.obtainMessage(1, 1000, 0);
						message.sendToTarget();
					}
                    else 
                    {
                    	executeRunnbles();
                    	
                        try {
				    		StatusUpdateEvent event = new StatusUpdateEvent(MPosControllerLabelPrinter.this, 2001);
							eventQueue.put(event);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                    }
					break;
				default:
					break;
				}
				break;
			case 2:
				// Only the first arg1 bytes of the buffer are valid, so both the String and the
				// hex dump are cut to that count. The data is only logged here and is never
				// queued.
				byte[] readBuf = (byte[]) msg.obj;
				String readMessage = (new String(readBuf, 0, msg.arg1));

				Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1)) +
						"\nreadMessage: " + readMessage);
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	/**
	 * Forwards the value to the superclass and returns 0 whatever the superclass returned. The
	 * private timeout field in this class is left unchanged.
	 */
	@Override
	public long setTimeout(int value) {
		super.setTimeout(value);
		
		return 0;
	}

	@Override
	public long selectInterface(int interfaceType, String addr) {
		return super.selectInterface(interfaceType, addr);
	}

	public MPosControllerLabelPrinter() {
		super();
	}
	
	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}
	
	/**
	 * Opens the service and connects the label printer.
	 * 
	 * @see #closeService(int)
	 * @see #selectInterface(int, String) 
	 */
	public long openService(Context context) {
		Log.i(TAG, "++ openService(" + context + ") ++"); 
		// There are three outcomes. If the link is already up, this device is registered on it. If
		// only isConnected is set, the method returns 1 and changes nothing. Otherwise a new link
		// is opened. The result is the superclass or checkInvalidHandler value, or 1000 when
		// opening throws or no connection is seen after the wait.
		nRet = 0L;
		
		// The link is already up and this controller opened it before, so only this device and its
		// handler are registered. One opened after another controller takes the last path, which
		// also raises 2001.
		if (mIsConnected && mConnectivityHandler != null) {
			
			isConnected = true;
			
			// In command mode 1, the device ID is the first entry of Devices.DEVICE_10, parsed as
			// an integer. Any other mode uses ID 1. The new-link branch below repeats the same
			// split.
			if(getSelectCommandMode() == 1) 
			{
				mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
				nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
			} 
			else 
			{
				mDevID = 1;
				nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
			}
		} else if(isConnected) {
			
			// isConnected is set but no live link exists: the method reports 1 without touching
			// the connection or mDevID.
			nRet = 1L;
		} else {
			try {
				// Any exception while opening is reported as 1000. A nonzero result returns before
				// the reader queue and device ID are set, so mDevID keeps its previous value.
				nRet = super.openService(context, mLabelHandler);
			} catch (Exception e) {
				return 1000L;
			}
			if (nRet != 0) {
				return nRet;
			}
			// Hands readQueue to the service manager before the device registers. The status,
			// model and firmware queries later poll the service manager's reader queue.
			mServiceManager.setReaderQueue(readQueue);
			
			if(getSelectCommandMode() == 1) 
			{
				mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
				nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
			}
			else 
			{
				mDevID = 1;
				nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
			}
			
			try {
				// Blocks the calling thread for five seconds before checking mIsConnected, so a
				// call from the main thread stalls it that long. If the link is still down, the
				// method returns 1000 even when checkInvalidHandler returned 0.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.d(TAG, "mIsConnected : " + mIsConnected);
			if(!mIsConnected) return 1000L;
		}
		Log.i(TAG, "nRet : " + nRet);
		
		return nRet;
	}
	
	public long openService(int DeviceID, Context context) {
		// Same flow as openService(Context), except the caller's DeviceID is used in every branch
		// instead of an ID chosen from the command mode. The results are the same: 1 when only
		// isConnected is set, and 1000 when opening throws or the link is down after the
		// five-second sleep.
		Log.i(TAG, "++ openService("+ DeviceID + "," + context + ") ++");
		
		nRet = 0L;
		
		if (mIsConnected && mConnectivityHandler != null) {
			isConnected = true;			
			mDevID = DeviceID;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);		
		} else if(isConnected) {
			
			nRet = 1L;
		} else {
			try {
				nRet = super.openService(context, mLabelHandler);
			} catch (Exception e) {
				return 1000L;
			}
			if (nRet != 0) {
				return nRet;
			}
			mServiceManager.setReaderQueue(readQueue);

			mDevID = DeviceID;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.d(TAG, "mIsConnected : " + mIsConnected);
			if(!mIsConnected) return 1000L;
		}
		Log.i(TAG, "nRet : " + nRet);
		
		return nRet;
	}

	@Override
	public long closeService(int arg) {
		Log.i(TAG, "++ closeService(" + arg + ") ++");
		
		// Marks this device as disconnected and drops the link only when the connected-device
		// count reaches 0, so other controllers sharing the link keep it. This device's interface,
		// address, handler and device ID entries are then reset to 0 or null. The arg value is
		// only logged, and the method always returns 0.
		if(mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);
			if(mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mLabelHandler);
			}
			mConnectivityHandler.setInterface(0, mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);
			mConnectivityManager.setDeviceID(0, mDevID);
		} 
			
		// The superclass receives the private timeout field, which is 0 here, not arg.
		super.closeService(timeout);
		
    	return 0;
	}

	/**
	 * Checks if the service is open.
	 *
	 * @return true, if is open
	 */
	@Override
	public boolean isOpen() {
		
		// Reads mIsConnected, the same flag every command method checks. The public isConnected
		// field is set only by openService's shared-link branches and is never cleared by
		// closeService.
		return mIsConnected;
	}

	/**
	 * Returns the device ID in use.
	 *
	 * @return the value of deviceID which is connected.
	 * 
	 * @see #isOpen()
	 */
	public long getDeviceId() {
		
		// Round-trips through a decimal string, so the result equals mDevID widened to long. For
		// example, 1 becomes 1L.
		return Long.parseLong(Integer.toString(mDevID));
	}
    
	/**
	 * Sends raw data directly to the device.
	 * 
	 * @param data
	 *            Raw data.
	 * @return result of the device write, or 1006 if not connected.
	 */
	@Override
	public long directIO(byte[] data) {
		long result;
				
		if(mIsConnected)
		{
			// Selects this controller's mDevID as the current device before the superclass writes,
			// so the raw data is tied to this device's ID.
			setCurrentDeviceID(mDevID);
			
			result = super.directIO(data);
			
		} else {
			
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
    		
			result = 1006L;
		}

		return result;
	}

	@Override
	public long setReadMode(int mode) {
		Log.i(TAG, "++ setReadMode(" + mode + ") ++");
		
		// Sets the current device to mDevID first, as directIO does, so the read mode applies
		// under this controller's ID.
		setCurrentDeviceID(mDevID);
		
		return super.setReadMode(mode);
	}
	
	/**
	 * Get UseTransactionControl value.
	 * 
	 * @return value of UseTransactionControl
	 */
	@Override
	public long getTransaction() {
		Log.i(TAG, "++ getTransactionControl() ++");
		
		return super.getTransaction();
	}
	
	/**
	 * Control if you use transaction or not with parameter value. <br>
	 * 0 : Product don't use transaction control. <br>
	 * 1 : Product use transaction control. <br>
	 * 
	 * @param bTransaction
	 *            transaction control value.
	 *            
	 * @return Execution result.
	 */
	@Override
	public long setTransaction(int bTransaction) {
		Log.i(TAG, "++ setTransaction("+ bTransaction + ") ++");
		
		return super.setTransaction(bTransaction);
	}
	
	/**
	 * Sends a command to initialize the printer.
	 * 
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */	
	public long initializePrinter() {
		Log.i(TAG, "++ initializePrinter() ++");

		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
									
				String initializeCmd = "@";							
				
				// The buffer is sized from the two byte lengths, so it is exactly full and array()
				// returns just the command with no trailing zero bytes.
				ByteBuffer byteBuffer = ByteBuffer.allocate(initializeCmd.getBytes().length + CommandPrinter.TERMINATER.getBytes().length);
				
				byteBuffer.put(initializeCmd.getBytes());
				byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
				
				mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
			} else {
				// This return skips nRet, so the field keeps the 0 set above while the caller sees
				// 1000. Every command method below follows the same pattern.
				return 1000L;
			}
		} else {
			Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");

			nRet = 1006L;
		}

		return nRet;
	}

	/**
	 * Sends a command to print the printer information.
	 * 
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long printerInformation(byte[] data) {
		Log.i(TAG, "++ printInformation() ++");

		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
									
				// Sends the two-letter PI command and the terminator, sized exactly the same way
				// as initializePrinter.
				String printCmd = "PI";							
				
				ByteBuffer byteBuffer = ByteBuffer.allocate(printCmd.getBytes().length + CommandPrinter.TERMINATER.getBytes().length);
				
				byteBuffer.put(printCmd.getBytes());
				byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
				
				mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");

			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Sends the clear buffer command to the printer.
	 * 
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long bufferClear(byte[] data) {
		Log.i(TAG, "++ clearBuffer() ++");

		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
									
				// Sends CB and the terminator, using the same exact-size buffer as the other fixed
				// commands.
				String clearBufferCmd = "CB";							
				
				ByteBuffer byteBuffer = ByteBuffer.allocate(clearBufferCmd.getBytes().length + CommandPrinter.TERMINATER.getBytes().length);
				
				byteBuffer.put(clearBufferCmd.getBytes());
				byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
				
				mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");

			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Set the TextEncoding of text string. <br>
	 * Default setting is 437.<br>
	 * 
	 * @param encodingValue
	 *            encoding used for later drawing calls.
	 * @return 0 on success, 1006 if not connected.
	 * 
	 * @see #getTextEncoding()
	 */	
	public long setTextEncoding(int encodingValue) {
		Log.i(TAG, "++ setTextEncoding(" + encodingValue + ") ++");

		long result;
		// Stores the value only while connected. Because encoding is static, the new value applies
		// to every controller instance and to all later text and barcode calls. The exception is
		// font letters that force their own encoding in the two draw-text methods.
		if (mIsConnected) {
			encoding = encodingValue;
			result = 0L;
		} else {
			Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");

			result = 1006L;
		}

		return result;
	}

	/**
	 * Get present setting of the text encoding.
	 * 
	 * @return value of the text encoding.
	 * 
	 * @see #setTextEncoding(int)
	 */
	public int getTextEncoding() {
			
		// Returns the shared static value even while disconnected, unlike the setter.
		return encoding;
	}
	
	/**
	 * Draws text on the buffer with device font.
	 * 
	 * @param data
	 *            Text to draw
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @param font
	 *            Font of text
	 * @param x_mul 
	 * 			  Horizontal Multiple text
	 * @param y_mul 
	 * 			  Vertical Multiple text
	 * @param rotation 
	 * 			  Rotation text
	 * @param alignment 
	 * 			  Horizontal alignment
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawTextDeviceFont(String data, int point_x, int point_y, char font, int x_mul, int y_mul, int line_space, int rotation, boolean reverse, boolean underLine, boolean italic, int alignment) {
		Log.i(TAG, "++ drawText(" + data + ", " + point_x + ", " + point_y + ", " + font + ", " + x_mul + ", " + y_mul + ", " + line_space + ", " + rotation + ", " + reverse + ", " + underLine + ", " + alignment + ") ++");

		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				byte[] _data = null;
				
				// Font letters 'a' to 'f', 'm', 'n' and 'j' each force a fixed encoding and ignore
				// setTextEncoding. Every other letter uses the shared encoding. Encoding happens
				// before data is checked for null or empty.
				FontAttribute fontAttribute = new FontAttribute();
				if(font >= 'a' && font <= 'f' || font == 'm' || font == 'n' || font == 'j') {
					if(font >= 'a' && font <= 'f' ) {
						fontAttribute.setTextEncoding(949);
						_data = fontAttribute.getTextEncodingValue(data);
					}
					else if(font == 'm') {
						fontAttribute.setTextEncoding(936);
						_data = fontAttribute.getTextEncodingValue(data);
					}
					else if(font == 'n') {
						fontAttribute.setTextEncoding(950);
						_data = fontAttribute.getTextEncodingValue(data);
					}
					else if(font == 'j') {
						fontAttribute.setTextEncoding(932);
						_data = fontAttribute.getTextEncodingValue(data);
					}				
				} else {
					fontAttribute.setTextEncoding(encoding);
					_data = fontAttribute.getTextEncodingValue(data);
				}
								
				// Null or empty data, x_mul or y_mul outside 1 to 6, or rotation outside 0 to 3
				// sends nothing. nRet stays 0, so the call still reports success.
				if(data != null && data.length() > 0) {
					
					if(x_mul < 1 || x_mul > 6 || y_mul < 1 || y_mul > 6 || rotation < 0 || rotation > 3) {
					}else {
						
						// Numbers are counted as the byte length of their decimal text, so a
						// negative value includes its minus sign. Example: x 10, y 20, font 'a',
						// multipliers 1, line_space 0, rotation 0, no flags, alignment 2 and data
						// AB encoding to 2 bytes. The formula gives 25, plus 1 for the lone
						// delimiter, so 26 bytes plus the terminator. That matches
						// T10,20,a,1,1,0,0,N,N,,'AB'.
						int realSize = "T".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								1 + 	// Font
								",".getBytes().length +
								Integer.toString(x_mul).getBytes().length + ",".getBytes().length +
								Integer.toString(y_mul).getBytes().length + ",".getBytes().length +
								Integer.toString(line_space).getBytes().length + ",".getBytes().length +
								Integer.toString(rotation).getBytes().length + ",".getBytes().length +
								"R".getBytes().length + ",".getBytes().length +
								"B".getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length +
								"'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
							
						// room for the italic or alignment character, when one is written, and its
						// delimiter
						realSize += (italic || alignment == 0 || alignment == 1) ? 2 : 1;
						
						// The extra byte holds the marker written before a nonzero line_space.
						ByteBuffer byteBuffer = ByteBuffer.allocate(line_space != 0 ? realSize + 1 : realSize);
						
						byteBuffer.put("T".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						// The font char is cast straight to one byte, so only chars up to 255 keep
						// their value.
						byteBuffer.put((byte)(font));
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(x_mul).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(y_mul).getBytes());
						byteBuffer.put(",".getBytes());
						
						// A positive line_space gets byte 67 in front and a negative one gets byte
						// 69, ahead of its decimal text, which keeps its own minus sign. Zero gets
						// no prefix, which matches the extra byte allocated only for a nonzero
						// value.
						if(line_space > 0) byteBuffer.put((byte)(67));
						else if(line_space < 0)  byteBuffer.put((byte)(69));
						
						byteBuffer.put(Integer.toString(line_space).getBytes());
						
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(rotation).getBytes());
						byteBuffer.put(",".getBytes());
						if(reverse)
							byteBuffer.put("R".getBytes());
						else
							byteBuffer.put("N".getBytes());
						
						byteBuffer.put(",".getBytes());
						if(underLine)					
							byteBuffer.put("B".getBytes());
						else
							byteBuffer.put("N".getBytes());							
						
						byteBuffer.put(",".getBytes());
						// Italic takes precedence over alignment: when italic is true, the
						// alignment is not written. Only alignment 0 and 1 produce a letter. Any
						// other value leaves the field empty between two delimiters.
						if(italic)
							byteBuffer.put("R".getBytes());
						else if(alignment == 0)
							byteBuffer.put("F".getBytes());
						else if(alignment == 1)
							byteBuffer.put("L".getBytes());
						
						byteBuffer.put(",".getBytes());
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());	    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
												
						// Writes the whole backing array. The buffer was sized to the exact total,
						// so nothing is left unfilled at the end.
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Draws text on the buffer with Vector font.
	 * 
	 * @param data
	 *            Text to draw
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @param font
	 *            Font of text
	 * @param x_mul 
	 * 			  Horizontal Multiple text
	 * @param y_mul 
	 * 			  Vertical Multiple text
	 * @param rotation 
	 * 			  Rotation text
	 * @param alignment 
	 * 			  Horizontal alignment
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawTextVectorFont(String data, int point_x, int point_y, char font, int x_mul, int y_mul, int line_space, int rotation, boolean reverse, boolean underLine, boolean italic, boolean bold, int alignment) {
		Log.i(TAG, "++ drawVectorFontText(" + data + ", " + point_x + ", " + point_y + ", " + font + ", " + x_mul + ", " + y_mul + ", " + line_space + ", " + underLine + ", " + reverse + ", " + italic + ", " + rotation + ", " + bold + alignment + ") ++");

		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				byte[] _data = null;
				
				FontAttribute fontAttribute = new FontAttribute();
				// Vector fonts choose fixed encodings by the uppercase letters 'K', 'G', 'B' and
				// 'J'. Every other letter uses the shared encoding.
				if(font == 'K') {
					fontAttribute.setTextEncoding(949);
					_data = fontAttribute.getTextEncodingValue(data);
				}
				else if(font == 'G') {
					fontAttribute.setTextEncoding(936);
					_data = fontAttribute.getTextEncodingValue(data);
				}
				else if(font == 'B') {
					fontAttribute.setTextEncoding(950);
					_data = fontAttribute.getTextEncodingValue(data);
				}
				else if(font == 'J') {
					fontAttribute.setTextEncoding(932);
					_data = fontAttribute.getTextEncodingValue(data);
				}	
				else {
					fontAttribute.setTextEncoding(encoding);
					_data = fontAttribute.getTextEncodingValue(data);
				}
				
				if(data != null && data.length() > 0) {
					
					// Only rotation is range-checked here; x_mul, y_mul and line_space are sent as
					// given. An out-of-range rotation, or null or empty data, sends nothing and
					// still returns 0.
					if(rotation < 0 || rotation > 3) 
					{
					}
					else {
						
						// Example: x 10, y 20, font 'U', multipliers 1, line_space 0, all flags
						// off, rotation 0, alignment 0 and data AB encoding to 2 bytes. The
						// formula gives 30, plus 1 for the alignment letter, so 31 bytes plus the
						// terminator. That matches V10,20,U,1,1,0,N,N,N,0,L,0,'AB'.
						int realSize = "V".getBytes().length + 	// v
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								1 + ",".getBytes().length + 									// font
								Integer.toString(x_mul).getBytes().length + ",".getBytes().length +
								Integer.toString(y_mul).getBytes().length + ",".getBytes().length +
								Integer.toString(line_space).getBytes().length + ",".getBytes().length +
								"B".getBytes().length + ",".getBytes().length +
								"R".getBytes().length + ",".getBytes().length +
								"I".getBytes().length + ",".getBytes().length +
								Integer.toString(rotation).getBytes().length + ",".getBytes().length +
								",".getBytes().length +											// alignment
								1 + ",".getBytes().length +										// bold
								"'".getBytes().length +
								_data.length + "'".getBytes().length +
								CommandPrinter.TERMINATER.getBytes().length;
								
						// room for the alignment character
						if(alignment == 0 || alignment == 1 || alignment == 2) realSize += 1;
							
						// The extra byte holds the marker written before a nonzero line_space.
						ByteBuffer byteBuffer = ByteBuffer.allocate(line_space != 0 ? realSize + 1 : realSize);
						
						byteBuffer.put("V".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put((byte)(font));
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(x_mul).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(y_mul).getBytes());
						byteBuffer.put(",".getBytes());
										
						if(line_space > 0) byteBuffer.put((byte)(67));
						else if(line_space < 0)  byteBuffer.put((byte)(69));
						
						byteBuffer.put(Integer.toString(line_space).getBytes());
						byteBuffer.put(",".getBytes());						
						
						if(underLine)					
							byteBuffer.put("B".getBytes());
						else
							byteBuffer.put("N".getBytes());
						
						byteBuffer.put(",".getBytes());
						if(reverse)					
							byteBuffer.put("R".getBytes());
						else
							byteBuffer.put("N".getBytes());
						
						byteBuffer.put(",".getBytes());
						if(italic)
							byteBuffer.put("I".getBytes());
						else
							byteBuffer.put("N".getBytes());
							
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(rotation).getBytes());
						
						byteBuffer.put(",".getBytes());
						// Alignment 0, 1 and 2 each write one letter. Any other value leaves the
						// field empty, which is why realSize adds 1 only for those three values.
						switch(alignment) 
						{
						case 0:					
							byteBuffer.put("L".getBytes());
							break;
						case 1:
							byteBuffer.put("R".getBytes());
							break;
						case 2:
							byteBuffer.put("C".getBytes());
							break;
						default:
							break;
						}					
						
						byteBuffer.put(",".getBytes());
						// Bold is written as byte 49 when true and byte 48 when false. It is one
						// byte either way, matching the fixed 1 counted for bold in realSize.
						if(bold)
							byteBuffer.put((byte)(49));
						else
							byteBuffer.put((byte)(48));
																		
						byteBuffer.put(",".getBytes());
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());
	
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
					
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");

			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Draw 1D barcode on the buffer.
	 * 
	 * @param data
	 *            text to draw
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @param narrowBar 
	 * 			  Weight of thin Bar of Barcode
	 * @param wideBar
	 * 			  Weight of wide Bar
	 * @param height 
	 * 			  Height of BarCode
	 * @param rotation 
	 * 			  Rotation
	 * @param method 
	 * 			  Type of Barcode (0~8).
	 * @param horizontal_alignment 
	 * 			  Horizontal alignment of HRI (0~3)
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcode1D(String data, int point_x, int point_y, int narrowBar, int wideBar, int height, int rotation, int method, int nChinese, int horizontal_alignment) {
		Log.i(TAG, "++ draw1dBarcode(" + data + ", " + point_x + ", " + point_y + ", " + narrowBar + ", " + wideBar + ", " + height + ", " + rotation + ", " + horizontal_alignment + ", " + method + ", " + nChinese + ") ++");

		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// Barcode data always uses the shared encoding; there is no per-font or
				// per-symbology override here.
				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) 
				{
					// narrowBar must be 0 to 16, horizontal_alignment 0 to 3 and method 0 to 8.
					// wideBar, height and rotation are not checked. A failed check sends nothing
					// and returns 0.
					if(narrowBar < 0 || narrowBar > 16 || horizontal_alignment < 0 || horizontal_alignment > 3 || method < 0 || method > 8) 
					{		
					}else {
						
						int realSize = "B1".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								Integer.toString(narrowBar).getBytes().length + ",".getBytes().length +
								Integer.toString(wideBar).getBytes().length + ",".getBytes().length +
								Integer.toString(height).getBytes().length + ",".getBytes().length +
								Integer.toString(rotation).getBytes().length + ",".getBytes().length +
								Integer.toString(horizontal_alignment).getBytes().length + ",".getBytes().length +
								Integer.toString(method).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length +
								"'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;

						// When nChinese is 0 to 20, its digits and a delimiter are added after the
						// method field. Any other value leaves the field out entirely. The
						// allocation and the write below use the same test: nChinese 3 adds 2
						// bytes, and nChinese -1 adds none.
						ByteBuffer byteBuffer = ByteBuffer.allocate(nChinese >= 0 && nChinese <= 20 ? realSize + Integer.toString(nChinese).getBytes().length + ",".getBytes().length : realSize);
						
						byteBuffer.put("B1".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(narrowBar).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(wideBar).getBytes());
						byteBuffer.put(",".getBytes());
						
						byteBuffer.put(Integer.toString(height).getBytes());						
						
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(rotation).getBytes());
						byteBuffer.put(",".getBytes());
						// HRI alignment is written before the method, the reverse of the parameter
						// order.
						byteBuffer.put(Integer.toString(horizontal_alignment).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(method).getBytes());					
						byteBuffer.put(",".getBytes());						
						

						if(nChinese >= 0 && nChinese <= 20) 
						{
							byteBuffer.put(Integer.toString(nChinese).getBytes());							
							byteBuffer.put(",".getBytes());
						}
						
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
												
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Draw MaxiCode on the buffer.
	 * 
	 * @param data
	 *            text to draw
	 * @param x 
	 * 			  The x-coordinate
	 * @param y 
	 * 			  The y-coordinate
	 * @param method 
	 * 			  Mode of MaxiCode (0, 2, 3, 4).
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeMaxiCode(String data, int x, int y, int method) 
	{
		Log.i(TAG, "++ drawMaxicode(" + data + ", " + x + ", " + y + ", " + method +  ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {

					// Only modes 0, 2, 3 and 4 are accepted; any other mode sends nothing and
					// returns 0.
					if(method == 0 || method == 2 || method == 3 || method == 4) {
						
						// The B2 prefix is followed directly by x with no delimiter. Example: x
						// 10, y 20, mode 2 and data AB encoding to 2 bytes gives B210,20,M,2,'AB',
						// which is 16 bytes plus the terminator.
						int realSize = "B2".getBytes().length +
								Integer.toString(x).getBytes().length + ",".getBytes().length +
								Integer.toString(y).getBytes().length + ",".getBytes().length +
								"M".getBytes().length + ",".getBytes().length +
								Integer.toString(method).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
							
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						
						byteBuffer.put("B2".getBytes());
						byteBuffer.put(Integer.toString(x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("M".getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(method).getBytes());		
						byteBuffer.put(",".getBytes());
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}
	
	/**
	 * Draw PDF417 on the buffer.
	 * 
	 * @param data
	 *            text to draw
	 * @param x 
	 * 			  The x-coordinate
	 * @param y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodePDF417(String data, int x, int y, int symbolElementHeight,int symbolDataColumn, int errorCorrectionLevel, int DataCompation, boolean bTruncatedMode, int nMinColumn, int moduleWidth, int barHeightMultiplier, int aspetctRatio) 
	{
		Log.i(TAG, "++ drawPdf417(" + data + ", " + x + ", " + y + ", " + symbolElementHeight + ", " + symbolDataColumn + ", " + errorCorrectionLevel + ", " + DataCompation + ", " + bTruncatedMode + ", " + nMinColumn + ", " + moduleWidth + ", " + barHeightMultiplier + ", " + aspetctRatio   + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				// All eight numeric symbol parameters are checked in one condition. The ranges
				// are: element height 3 to 90, columns 1 to 30, error level 0 to 8, compaction 0
				// to 2, minimum column 0 to 1, module width 2 to 9, height multiplier 4 to 99, and
				// aspect 0 to 3. x and y are not checked. Failing any bound sends nothing and
				// returns 0.
				if(data != null && data.length() > 0 && symbolElementHeight >= 3 && symbolElementHeight <= 90 && symbolDataColumn >= 1 && symbolDataColumn <= 30 && errorCorrectionLevel >= 0 && errorCorrectionLevel <= 8 && DataCompation >= 0 && DataCompation <= 2 && nMinColumn >= 0 && nMinColumn <= 1
						&& moduleWidth >= 2 && moduleWidth <= 9 && barHeightMultiplier >= 4 && barHeightMultiplier <= 99 && aspetctRatio >= 0 && aspetctRatio <= 3) {
					
					int realSize = "B2".getBytes().length +
							Integer.toString(x).getBytes().length + ",".getBytes().length +
							Integer.toString(y).getBytes().length + ",".getBytes().length +
							"P".getBytes().length + ",".getBytes().length +
							Integer.toString(symbolElementHeight).getBytes().length + ",".getBytes().length +
							Integer.toString(symbolDataColumn).getBytes().length + ",".getBytes().length +
							Integer.toString(errorCorrectionLevel).getBytes().length + ",".getBytes().length +
							Integer.toString(DataCompation).getBytes().length + ",".getBytes().length +
							Integer.toString(bTruncatedMode ? 1 : 0).getBytes().length + ",".getBytes().length +
							Integer.toString(nMinColumn).getBytes().length + ",".getBytes().length +
							Integer.toString(moduleWidth).getBytes().length + ",".getBytes().length +
							Integer.toString(barHeightMultiplier).getBytes().length + ",".getBytes().length +
							Integer.toString(aspetctRatio).getBytes().length + ",".getBytes().length +
							"'".getBytes().length +
							_data.length + "'".getBytes().length + 
							CommandPrinter.TERMINATER.getBytes().length;
						
					ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
					
					byteBuffer.put("B2".getBytes());
					byteBuffer.put(Integer.toString(x).getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(y).getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put("P".getBytes());
					byteBuffer.put(",".getBytes());
										
					byteBuffer.put(Integer.toString(symbolElementHeight).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(symbolDataColumn).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(errorCorrectionLevel).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(DataCompation).getBytes());	
					byteBuffer.put(",".getBytes());
					// The truncated-mode flag is sent as the digit 1 or 0.
					byteBuffer.put(Integer.toString(bTruncatedMode ? 1 : 0).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(nMinColumn).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(moduleWidth).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(barHeightMultiplier).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(aspetctRatio).getBytes());	
					byteBuffer.put(",".getBytes());
					byteBuffer.put("'".getBytes());
					byteBuffer.put(_data);					
					byteBuffer.put("'".getBytes());    
					byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
					mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}
	
	/**
	 * Draw QR Code on the buffer.
	 * 
	 * @param data
	 *            text to draw
	 * @param x 
	 * 			  The x-coordinate
	 * @param y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeQRCode(String data, int x, int y, int method, int moduleWidth, int er_collect, int mask) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + x + ", " + y + ", " + moduleWidth + ", " + er_collect + ", " + method + ", " + mask +  ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {

					// er_collect must be exactly 76, 77, 81 or 72. moduleWidth must be 1 or 2,
					// method 1 to 4 and mask 0 to 3. Failing any of these sends nothing and
					// returns 0.
					if(moduleWidth >= 1 && moduleWidth <= 2  
							&& (er_collect == 76 || er_collect == 77 || er_collect == 81 || er_collect == 72)
							&& method >= 1 && method <= 4
							&& mask >= 0 && mask <= 3) {
						
						int realSize = "B2".getBytes().length +
								Integer.toString(x).getBytes().length + ",".getBytes().length +
								Integer.toString(y).getBytes().length + ",".getBytes().length +
								"Q".getBytes().length + ",".getBytes().length +
								Integer.toString(moduleWidth).getBytes().length + ",".getBytes().length +
								1 + ",".getBytes().length +
								Integer.toString(method).getBytes().length + ",".getBytes().length +
								Integer.toString(mask).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
							
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						
						byteBuffer.put("B2".getBytes());
						byteBuffer.put(Integer.toString(x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("Q".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(moduleWidth).getBytes());	
						byteBuffer.put(",".getBytes());
						// er_collect is cast to one raw byte, not written as decimal text. For
						// example, 81 goes out as a single byte, not the two characters of 81.
						// This is why realSize counts a fixed 1 for this field.
						byteBuffer.put((byte)er_collect);
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(method).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(mask).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}
	
	/**
	 * Draw DataMatrix on the buffer.
	 * 
	 * @param x 
	 * 			  The x-coordinate
	 * @param y 
	 * 			  The y-coordinate
	 * @param size 
	 * 			  Size (1~4).
	 * @param bInvert 
	 * 			  Reverse print.
	 * @param rotation 
	 * 			  Rotation (0~3)
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeDataMatrix(String data, int x, int y, int size, boolean bInvert, int rotation) 
		{
			Log.i(TAG, "drawDataMatrix(" + data + ", " + x + ", " + y + ", " + size + ", " + bInvert + ", " + rotation + ")" );
			nRet = 0L;
			if (mIsConnected) {
				if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

					FontAttribute fontAttribute = new FontAttribute();	
					fontAttribute.setTextEncoding(encoding);
					byte[] _data = fontAttribute.getTextEncodingValue(data);
					
					if(data != null && data.length() > 0) {

						// size must be 1 to 4 and rotation 0 to 3. bInvert becomes one letter, R
						// or N, matching the single byte counted for R.
						if(size >= 1 && size <= 4 && 
								(rotation >= 0 && rotation <= 3) ) 
						{						
							int realSize = "B2".getBytes().length +
									Integer.toString(x).getBytes().length + ",".getBytes().length +
									Integer.toString(y).getBytes().length + ",".getBytes().length +
									"D".getBytes().length + ",".getBytes().length +
									Integer.toString(size).getBytes().length + ",".getBytes().length +
									"R".getBytes().length + ",".getBytes().length +
									Integer.toString(rotation).getBytes().length + ",".getBytes().length +
									"'".getBytes().length +
									_data.length + "'".getBytes().length + 
									CommandPrinter.TERMINATER.getBytes().length;
								
							ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
							
							byteBuffer.put("B2".getBytes());
							byteBuffer.put(Integer.toString(x).getBytes());
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(y).getBytes());
							byteBuffer.put(",".getBytes());
							byteBuffer.put("D".getBytes());
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(size).getBytes());	
							byteBuffer.put(",".getBytes());
							if(bInvert)
								byteBuffer.put("R".getBytes());
							else
								byteBuffer.put("N".getBytes());
							
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(rotation).getBytes());
							byteBuffer.put(",".getBytes());
							byteBuffer.put("'".getBytes());
							byteBuffer.put(_data);					
							byteBuffer.put("'".getBytes());  				  
													        
							byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
							
							mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
						}
					}
				} else {
					return 1000L;
				}
			} else {
				Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
				
				nRet = 1006L;
			}
			
			return nRet;
		}

	/**
	 * Draw Aztec code on the buffer.
	 *
	 * @param x
	 * 			  The x-coordinate
	 * @param y
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeAztec(String data, int x, int y, int moduleSize, boolean compact, int errorCorrectionLevel, boolean fullRangeAztec, int numberOfLayers, String ApplicationIndicator, int structuredAppend)
	{
		Log.i(TAG, "drawDataMatrix(" + data + ", " + x + ", " + y + ", " + moduleSize + ", " + compact + ", " + errorCorrectionLevel + ", " + fullRangeAztec + ", " + numberOfLayers + ", " + ApplicationIndicator + ", " + structuredAppend+ ")" );
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				// ApplicationIndicator is read here, before any check, so it must not be null. Its
				// char count feeds the 1 to 24 test, while realSize and the write use its encoded
				// bytes.
				int length = ApplicationIndicator.length();

				// The test is an OR of four groups. Only the first group checks data and
				// moduleSize, together with level 0 to 99. A level of 101 to 104 or 201 to 204
				// passes on its own. Level 300 passes when numberOfLayers is 1 to 26, the
				// indicator is 1 to 24 chars and structuredAppend is 0 to 3.
				if((data != null && data.length() > 0 && moduleSize >= 1 && moduleSize <= 10 &&
						errorCorrectionLevel >= 0 && errorCorrectionLevel <= 99) ||
						(errorCorrectionLevel >= 101 && errorCorrectionLevel <= 104) ||
						(errorCorrectionLevel >= 201 && errorCorrectionLevel <= 204) ||
						(errorCorrectionLevel == 300 && numberOfLayers >= 1 && numberOfLayers <= 26 && length >= 1 && length <= 24 && structuredAppend >= 0 && structuredAppend <= 3)) 
				{

					int realSize = "B2".getBytes().length +
							Integer.toString(x).getBytes().length + ",".getBytes().length +
							Integer.toString(y).getBytes().length + ",".getBytes().length +
							"A".getBytes().length + ",".getBytes().length +
							Integer.toString(moduleSize).getBytes().length + ",".getBytes().length +
							Integer.toString(compact?1:0).getBytes().length + ",".getBytes().length +
							Integer.toString(errorCorrectionLevel).getBytes().length + ",".getBytes().length +
							Integer.toString(fullRangeAztec?1:0).getBytes().length + ",".getBytes().length +
							Integer.toString(numberOfLayers).getBytes().length + ",".getBytes().length +
							ApplicationIndicator.getBytes().length + ",".getBytes().length +
							Integer.toString(structuredAppend).getBytes().length + ",".getBytes().length +
							"'".getBytes().length +
							_data.length + "'".getBytes().length +
							CommandPrinter.TERMINATER.getBytes().length;

					ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);

					byteBuffer.put("B2".getBytes());
					byteBuffer.put(Integer.toString(x).getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(y).getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put("A".getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(moduleSize).getBytes());
					byteBuffer.put(",".getBytes());
					// The booleans compact and fullRangeAztec are sent as the digit 1 or 0, one
					// byte each, as counted in realSize.
					byteBuffer.put(Integer.toString(compact?1:0).getBytes());
					byteBuffer.put(",".getBytes());
					
					byteBuffer.put(Integer.toString(errorCorrectionLevel).getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put(Integer.toString(fullRangeAztec?1:0).getBytes());
					byteBuffer.put(",".getBytes());

					byteBuffer.put(Integer.toString(numberOfLayers).getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put(ApplicationIndicator.getBytes());	
					byteBuffer.put(",".getBytes());
					
					byteBuffer.put(Integer.toString(structuredAppend).getBytes());
					byteBuffer.put(",".getBytes());
					byteBuffer.put("'".getBytes());
					byteBuffer.put(_data);
					byteBuffer.put("'".getBytes());

					byteBuffer.put(CommandPrinter.TERMINATER.getBytes());

					mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");

			nRet = 1006L;
		}

		return nRet;
	}

	/**
	 * Draw Code49 on the buffer.
	 * 
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeCode49(String data, int point_x, int point_y, int moduleWidth, int barHeight, int rotation, int number_code, int start_pos , int flag) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + point_x + ", " + point_y + ", " + moduleWidth + ", " + barHeight + ", " + rotation + ", " + number_code + ", " + start_pos +  ", " + flag +") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {
					
					// number_code must be 0 to 2, start_pos 0 to 7 and flag 0 to 3. moduleWidth,
					// barHeight and rotation are sent unchecked, in parameter order, under type
					// letter F.
					if(number_code >= 0 && number_code <= 2 &&
							start_pos >= 0 && start_pos <= 7 && flag >= 0 && flag <= 3) 
					{												
						int realSize = "B2".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								"F".getBytes().length + ",".getBytes().length +
								Integer.toString(moduleWidth).getBytes().length + ",".getBytes().length +
								Integer.toString(barHeight).getBytes().length + ",".getBytes().length +
								Integer.toString(rotation).getBytes().length + ",".getBytes().length +
								Integer.toString(number_code).getBytes().length + ",".getBytes().length +
								Integer.toString(start_pos).getBytes().length + ",".getBytes().length +
								Integer.toString(flag).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
						
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						
						byteBuffer.put("B2".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("F".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(moduleWidth).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(barHeight).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(rotation).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(number_code).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(start_pos).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(flag).getBytes());
						byteBuffer.put(",".getBytes());
						
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    

						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
							
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}
	
	/**
	 * Draw CodaBlock on the buffer.
	 * 
	 * @param data
	 *            text to draw
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @param nRow
	 * 			  Number of rows (2~62)
	 * @param nMode
	 * 			  Mode 'A', 'E' or 'F'
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeCodaBlock(String data, int point_x, int point_y, int moduleWidth, int barHeight, int rotation, boolean bHRI, int nRow, char nMode, int structuredAppend) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + point_x + ", " + point_y + ", " + moduleWidth + ", " + barHeight + ", " + rotation + ", " + bHRI + ", " + nRow + ", " + nMode + ", " + structuredAppend + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);

				if(data != null && data.length() > 0) {
				
					boolean appendInRange = false;
					
					// The HRI field is inverted relative to the flag: bHRI true is written as 0
					// and false as 1.
					int hriField = bHRI ? 0 : 1;
							
					// nRow must be 2 to 62 and the mode 'A', 'E' or 'F'. structuredAppend must
					// then be 1 to 18 for mode 'A', or 2 to 4 for 'E' and 'F'. Otherwise
					// appendInRange stays false and nothing is sent. Example: mode 'E' with
					// structuredAppend 1 sends nothing and still returns 0.
					if(nRow >= 2 && nRow <= 62 &&
							(nMode == 'A' || nMode == 'E' || nMode == 'F')) 
					{						
						if(nMode == 'A') {
							if(structuredAppend >= 1 && structuredAppend <= 18)
								appendInRange = true;										
						}
						else if(nMode == 'E' || nMode == 'F') {
							if(structuredAppend >= 2 && structuredAppend <= 4)
								appendInRange = true;
						}
						
						if(appendInRange) 
						{
							
							int realSize = "B2".getBytes().length +
									Integer.toString(point_x).getBytes().length + ",".getBytes().length +
									Integer.toString(point_y).getBytes().length + ",".getBytes().length +
									"C".getBytes().length + ",".getBytes().length +
									Integer.toString(moduleWidth).getBytes().length + ",".getBytes().length +
									Integer.toString(barHeight).getBytes().length + ",".getBytes().length +
									Integer.toString(rotation).getBytes().length + ",".getBytes().length +
									Integer.toString(hriField).getBytes().length + ",".getBytes().length +
									Integer.toString(nRow).getBytes().length + ",".getBytes().length +
									String.valueOf(nMode).getBytes().length + ",".getBytes().length +
									Integer.toString(structuredAppend).getBytes().length + ",".getBytes().length +
									Integer.toString(0).getBytes().length + ",".getBytes().length +
									"'".getBytes().length +
									_data.length + "'".getBytes().length + 
									CommandPrinter.TERMINATER.getBytes().length;
							
							ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
							
							byteBuffer.put("B2".getBytes());
							byteBuffer.put(Integer.toString(point_x).getBytes());
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(point_y).getBytes());
							byteBuffer.put(",".getBytes());
							byteBuffer.put("C".getBytes());
							byteBuffer.put(",".getBytes());
											
							byteBuffer.put(Integer.toString(moduleWidth).getBytes());	
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(barHeight).getBytes());	
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(rotation).getBytes());	
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(hriField).getBytes());	
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(nRow).getBytes());	
							byteBuffer.put(",".getBytes());
							byteBuffer.put(String.valueOf(nMode).getBytes());
							byteBuffer.put(",".getBytes());
							byteBuffer.put(Integer.toString(structuredAppend).getBytes());	
							byteBuffer.put(",".getBytes());
							// A fixed 0 field is always written just before the quoted data and is
							// counted in realSize.
							byteBuffer.put(Integer.toString(0).getBytes());	
							byteBuffer.put(",".getBytes());
							
							byteBuffer.put("'".getBytes());
							byteBuffer.put(_data);					
							byteBuffer.put("'".getBytes());    
							byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
							
							mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
						}
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}

	/**
	 * Draw MicroPDF417 on the buffer.
	 * 
	 * @param x 
	 * 			  The x-coordinate
	 * @param y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeMicroPDF(String data, int x, int y, int moduleWidth, int nRow, int symbol, int feature) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + x + ", " + y + ", " + moduleWidth + ", " + nRow + ", " + symbol + ", " + feature + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {
					
					// moduleWidth must be 2 to 8, nRow 1 to 99, symbol 0 to 33 and feature 0 to 3.
					// Fields follow type letter B in parameter order.
					if(moduleWidth >= 2 && moduleWidth <= 8 && nRow >= 1 && nRow <= 99 &&
							symbol >= 0 && symbol <= 33 && feature >= 0 && feature <= 3) 
					{
						int realSize = "B2".getBytes().length +
								Integer.toString(x).getBytes().length + ",".getBytes().length +
								Integer.toString(y).getBytes().length + ",".getBytes().length +
								"B".getBytes().length + ",".getBytes().length +
								Integer.toString(moduleWidth).getBytes().length + ",".getBytes().length +
								Integer.toString(nRow).getBytes().length + ",".getBytes().length +
								Integer.toString(symbol).getBytes().length + ",".getBytes().length +
								Integer.toString(feature).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
							
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						
						byteBuffer.put("B2".getBytes());
						byteBuffer.put(Integer.toString(x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("B".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(moduleWidth).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(nRow).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(symbol).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(feature).getBytes());	
						byteBuffer.put(",".getBytes());
						
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
					
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}

	/**
	 * Draw Intelligent Mail Barcode on the buffer.
	 * 
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeIMB(String data, int point_x, int point_y, boolean bHri, int symbology) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + point_x + ", " + point_y + ", " + symbology + ", " + bHri + ", " + symbology + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {
					
					// Only symbology 0 to 3 is checked. The HRI flag follows it as the digit 1 or
					// 0. Example: x 5, y 6, symbology 2 and HRI on gives B35,6,I,2,1, followed by
					// the quoted data and the terminator.
					if(symbology >= 0 && symbology <= 3) 
					{
						int realSize = "B3".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								"I".getBytes().length + ",".getBytes().length +
								Integer.toString(symbology).getBytes().length + ",".getBytes().length +
								Integer.toString(bHri ? 1 : 0).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
						
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						
						byteBuffer.put("B3".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("I".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(symbology).getBytes());	
						byteBuffer.put(",".getBytes());

						byteBuffer.put(Integer.toString(bHri ? 1 : 0).getBytes());	
						byteBuffer.put(",".getBytes());
						
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}

	/**
	 * Draw MSI barcode on the buffer.
	 * 
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeMSI(String data, int point_x, int point_y, int bar_width, int barHeight, int ratio, int checkdigit, boolean bHri, int hri_print, int calcul) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + point_x + ", " + point_y + ", " + bar_width + ", " + barHeight + ", " + ratio + ", " + checkdigit + ", " + bHri + ", " + calcul + ", " + hri_print +") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {
					
					// checkdigit must be 0 to 3, calcul 0 to 3 and hri_print 0 or 1. On the wire,
					// calcul comes before hri_print, which differs from the parameter list where
					// hri_print comes first.
					if(checkdigit >= 0 && checkdigit <= 3 && calcul >= 0 && calcul <= 3 &&
							hri_print >= 0 && hri_print <= 1) 
					{
						int realSize = "B3".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								"M".getBytes().length + ",".getBytes().length +
								Integer.toString(bar_width).getBytes().length + ",".getBytes().length +
								Integer.toString(barHeight).getBytes().length + ",".getBytes().length +
								Integer.toString(ratio).getBytes().length + ",".getBytes().length +
								Integer.toString(checkdigit).getBytes().length + ",".getBytes().length +
								Integer.toString(bHri ? 1 : 0).getBytes().length + ",".getBytes().length +
								Integer.toString(calcul).getBytes().length + ",".getBytes().length +
								Integer.toString(hri_print).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
							
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						
						byteBuffer.put("B3".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("M".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(bar_width).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(barHeight).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(ratio).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(checkdigit).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(bHri ? 1 : 0).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(calcul).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(hri_print).getBytes());	
						byteBuffer.put(",".getBytes());
						
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}

	/**
	 * Draw Plessey barcode on the buffer.
	 * 
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodePlessey(String data, int point_x, int point_y, int bar_width, int wide_width, int height, boolean bTextPrinter, int HRI_position, int checkdigit) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + point_x + ", " + point_y + ", " + bar_width + ", " + wide_width + ", " + height + ", " + bTextPrinter + ", " + checkdigit + ", " + HRI_position +") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {
					
					// checkdigit must be 0 to 3 and HRI_position 0 to 2. On the wire, checkdigit
					// is written before HRI_position, the reverse of the last two parameters. The
					// text flag is sent as 1 or 0.
					if(checkdigit >= 0 && checkdigit <= 3 &&
							HRI_position >= 0 && HRI_position <= 2) 
					{
						int realSize = "B3".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								"P".getBytes().length + ",".getBytes().length +
								Integer.toString(bar_width).getBytes().length + ",".getBytes().length +
								Integer.toString(wide_width).getBytes().length + ",".getBytes().length +
								Integer.toString(height).getBytes().length + ",".getBytes().length +
								Integer.toString(bTextPrinter ? 1 : 0).getBytes().length + ",".getBytes().length +
								Integer.toString(checkdigit).getBytes().length + ",".getBytes().length +
								Integer.toString(HRI_position).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
							
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						
						byteBuffer.put("B3".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("P".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(bar_width).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(wide_width).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(height).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(bTextPrinter ? 1 : 0).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(checkdigit).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(HRI_position).getBytes());
						byteBuffer.put(",".getBytes());
						
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}

	/**
	 * Draw TLC39 barcode on the buffer.
	 * 
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeTLC39(String data, int point_x, int point_y, int bar_width, int barHeight, int ratio, int location, int text_space, int HRI_position) 
	{
		Log.i(TAG, "++ drawQrCode(" + data + ", " + point_x + ", " + point_y + ", " + bar_width + ", " + barHeight + ", " + ratio + ", " + location + ", " + text_space + ", " + HRI_position +  ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {
					
					// location must be 1 to 255, text_space 1 to 10 and HRI_position 0 to 3.
					// bar_width, barHeight and ratio are not checked. All fields go out in
					// parameter order under type letter T.
					if(location >= 1 && location <= 255 &&
							text_space >= 1 && text_space <= 10 && HRI_position >= 0 && HRI_position <= 3) 
					{
						int realSize = "B3".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								"T".getBytes().length + ",".getBytes().length +
								Integer.toString(bar_width).getBytes().length + ",".getBytes().length +
								Integer.toString(barHeight).getBytes().length + ",".getBytes().length +
								Integer.toString(ratio).getBytes().length + ",".getBytes().length +
								Integer.toString(location).getBytes().length + ",".getBytes().length +
								Integer.toString(text_space).getBytes().length + ",".getBytes().length +
								Integer.toString(HRI_position).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length + 
								CommandPrinter.TERMINATER.getBytes().length;
							
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);
						byteBuffer.put("B3".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("T".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(bar_width).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(barHeight).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(ratio).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(location).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(text_space).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(HRI_position).getBytes());	
						byteBuffer.put(",".getBytes());
	
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
														        
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}
	
	/**
	 * Draw RSS Barcode on the buffer.
	 * 
	 * @param point_x 
	 * 			  The x-coordinate
	 * @param point_y 
	 * 			  The y-coordinate
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBarcodeRSS(String data, int point_x, int point_y, int nType, int width, int height, int nOp, int ratio, int hri_print) 
	{
		Log.i(TAG, "++ drawRSSBarcode(" + data + ", " + point_x + ", " + point_y + ", " + nType + ", " + width + ", " + height + ", " + nOp + ", " + ratio + ", " + hri_print +") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {

				FontAttribute fontAttribute = new FontAttribute();	//setTextEncoding
				fontAttribute.setTextEncoding(encoding);
				byte[] _data = fontAttribute.getTextEncodingValue(data);
				
				if(data != null && data.length() > 0) {
					
					// nType must be 0 to 11 and hri_print 0 to 3. width, height, nOp and ratio are
					// sent unchecked, in parameter order, under type letter R.
					if(nType >= 0 && nType <= 11 &&
							hri_print >= 0 && hri_print <= 3) 
					{
						int realSize = "B3".getBytes().length +
								Integer.toString(point_x).getBytes().length + ",".getBytes().length +
								Integer.toString(point_y).getBytes().length + ",".getBytes().length +
								"R".getBytes().length + ",".getBytes().length +
								Integer.toString(nType).getBytes().length + ",".getBytes().length +
								Integer.toString(width).getBytes().length + ",".getBytes().length +
								Integer.toString(height).getBytes().length + ",".getBytes().length +
								Integer.toString(nOp).getBytes().length + ",".getBytes().length +
								Integer.toString(ratio).getBytes().length + ",".getBytes().length +
								Integer.toString(hri_print).getBytes().length + ",".getBytes().length +
								"'".getBytes().length +
								_data.length + "'".getBytes().length +
								CommandPrinter.TERMINATER.getBytes().length;
							
						ByteBuffer byteBuffer = ByteBuffer.allocate(realSize);

						byteBuffer.put("B3".getBytes());
						byteBuffer.put(Integer.toString(point_x).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(point_y).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put("R".getBytes());
						byteBuffer.put(",".getBytes());
										
						byteBuffer.put(Integer.toString(nType).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(width).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(height).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(nOp).getBytes());
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(ratio).getBytes());	
						byteBuffer.put(",".getBytes());
						byteBuffer.put(Integer.toString(hri_print).getBytes());	
						byteBuffer.put(",".getBytes());
	
						byteBuffer.put("'".getBytes());
						byteBuffer.put(_data);					
						byteBuffer.put("'".getBytes());    
														        
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
					}
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}
	
	/**
	 * Draw Block on the buffer.
	 * 
	 * @param start_x
	 * 			  upper left-coordinate
	 * @param start_y
	 * 			  upper left-coordinate
	 * @param end_x
	 * 			  low right-coordinate
	 * @param end_y
	 * 			  low right-coordinate
	 * @param Mode
	 * 			  block mode
	 * @param value
	 * 			  value sent for modes "S" and "B"
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawBlock(int start_x, int start_y, int end_x, int end_y, String Mode, int value) 
	{
		Log.i(TAG, "++ drawBlock(" + start_x + ", " + start_y + ", " + end_x + ", " + end_y + ", " + Mode + ", " + value +") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
			
				// Mode must equal one of five strings, including the empty string. Anything else
				// sends nothing and returns 0. A null Mode throws at the first equals call.
				if(Mode.equals("OE") || Mode.equals("") || Mode.equals("D") || Mode.equals("S") || Mode.equals("B")) 
				{	
					StringBuffer cmd = new StringBuffer("BD");
					
					cmd.append(start_x);
					cmd.append(",");
					cmd.append(start_y);
					cmd.append(",");
					cmd.append(end_x);					
					cmd.append(",");					
					cmd.append(end_y);
					cmd.append(",");										
					cmd.append(Mode);
					
					// Only modes S and B add a trailing value. For example, drawBlock(10, 20, 100,
					// 200, "S", 5) writes BD10,20,100,200,S,5, while mode D writes
					// BD10,20,100,200,D and value is ignored.
					if(Mode.equals("S") || Mode.equals("B")) {
						cmd.append(",");
						cmd.append(value);
					}
										        					
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;		
	}
	
	/**
	 * Draw Circle on the buffer.
	 * 
	 * @param xRadius
	 * 	  	x-coordinate
	 * @param yRadius
	 * 	  	y-coordinate
	 * @param lineWidth	
	 * 		(1~6)
	 * @param shade
	 * 		(1~4)
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long drawCircle(int xRadius, int yRadius, int lineWidth, int shade) 
	{
		Log.i(TAG, "++ drawCircle(" + xRadius + ", " + yRadius + ", " + lineWidth + ", " + shade +") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// lineWidth must be 1 to 6 and shade 1 to 4. The first two values are sent
				// unchecked. Example: (50, 60, 2, 3) writes CD50,60,2,3 and the terminator.
				if(lineWidth >= 1 && lineWidth <= 6 && shade >= 1 && shade <= 4)  
				{					
					StringBuffer cmd = new StringBuffer("CD");
					
					cmd.append(xRadius);
					cmd.append(",");
					cmd.append(yRadius);					
					cmd.append(",");										
					cmd.append(lineWidth);
					cmd.append(",");
					cmd.append(shade);
										        					
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}

	/**
	 * Prints the label buffer.
	 * 
	 * @param count
	 * 	  	number of copies (1~65535)
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long printBuffer(int count) 
	{
		Log.i(TAG, "++ print(" + count + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// A count outside 1 to 65535 sends nothing and returns 0. Otherwise the same count
				// fills both fields, so printBuffer(3) writes P3,3 and the terminator.
				if(count < 1 || count > 65535)  
				{			
				}
				else {
					StringBuffer cmd = new StringBuffer("P");
										
					cmd.append(count);
					cmd.append(",");
					cmd.append(count);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_COChecNNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Sends raw data to the printer.
	 * 
	 * @param data
	 * 	  	raw data
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long printRawData(byte[] data) 
	{
		Log.i(TAG, "++ printRawData(" + data.toString() + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// The bytes go out unchanged with no terminator added. data must not be null,
				// because the log line above already calls toString on it.
				mServiceManager.getConnectivityManager().write(data, mLabelHandler);				
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_COChecNNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Sets a character set and codepage.
	 * 
	 * @param ncodepage 
	 * 		Codepage value (0~22).
	 * @param nCharacter 
	 * 	  	Character set (0~15).
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setCharacterSet(int ncodepage, int nCharacter)
	{
		Log.i(TAG, "++ setCharacterSet(" + ncodepage + ", " + nCharacter + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// nCharacter must be 0 to 15 and ncodepage 0 to 22. The character set is written
				// first, the reverse of the parameter order, so setCharacterSet(5, 2) writes
				// CS2,5.
				if(nCharacter < 0 || nCharacter > 15 ||
						ncodepage < 0 || ncodepage > 22)  
				{			
				}
				else {
					StringBuffer cmd = new StringBuffer("CS");
										
					cmd.append(nCharacter);
					cmd.append(",");
					cmd.append(ncodepage);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}
		
		return nRet;
	}

	/**
	 * Select thermal and thermal transfer printing.
	 * 
	 * @param nType 
	 * 	  	print type : 't' or 'd'
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setPrintingType(char nType) 
	{
		Log.i(TAG, "++ setPrintingType(" + nType + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// Only the lowercase letters d and t are sent. Any other char is ignored and the
				// result is still 0. Example: 't' writes STt.
				if(nType == 'd' || nType == 't')  
				{					
					StringBuffer cmd = new StringBuffer("ST");
										
					cmd.append(nType);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Set left and top margins.
	 * 
	 * @param left 
	 * 	  	Left margin.
	 * @param top 
	 * 		Top margin.
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setMarginValue(int left, int top) 
	{
		Log.i(TAG, "++ setMargin(" + left + ", " + top + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// There is no range check: any left and top values go out as decimal text. For
				// example, (8, -4) writes SM8,-4.
				StringBuffer cmd = new StringBuffer("SM");
									
				cmd.append(left);
				cmd.append(",");
				cmd.append(top);
				cmd.append(CommandPrinter.TERMINATER);
				
				mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Set back feed option.
	 * 
	 * @param option 
	 * 	  	enable or disable back feed
	 * @param oam 
	 * 		value sent when enabled
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setBackFeedOption(boolean option, int oam) 
	{
		Log.i(TAG, "++ setBackFeedOption(" + option + ", " + oam + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				StringBuffer cmd = new StringBuffer("SF");
									
				// When enabled, writes SF1 followed by a delimiter and oam, e.g. SF1,3. When
				// disabled, writes SF0 and ignores oam.
				if(option)
				{
					cmd.append(1);
					cmd.append(",");
					cmd.append(oam);
				}
				else
					cmd.append(0);
				
				cmd.append(CommandPrinter.TERMINATER);
				
				mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}

	/**
	 * Set Length of label and gap or black mark between labels.
	 * 
	 * @param length 
	 * 	  	Label length
	 * @param space 
	 * 		Label space
	 * @param typeSensor 
	 * 	  	Sensor 'G' : Gap<br> 
	 * 			   'C' : Continous<br>
	 * 			   'B' : Black mark
	 * @param color 
	 * 		sent only when greater than 0
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setLength(int length, int space, char typeSensor, int color) 
	{
		Log.i(TAG, "++ setLength(" + length + ", " + space + ", " + typeSensor + ", " + color + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// length must not be negative and typeSensor must be G, C or B. space is not
				// checked.
				if(length >= 0 &&
						(typeSensor == 'G' || typeSensor == 'C' || typeSensor == 'B'))  
				{	
					StringBuffer cmd = new StringBuffer("SL");
										
					cmd.append(length);
					cmd.append(",");
					cmd.append(space);
					cmd.append(",");
					cmd.append(Character.toChars(typeSensor));
					cmd.append(",");
					// The delimiter after the sensor letter is always written, but color is added
					// only when positive. So (400, 24, 'G', 0) writes SL400,24,G, and color 2
					// gives SL400,24,G,2.
					if(color > 0)
						cmd.append(color);
					
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Width of label.
	 * 
	 * @param width 
	 * 	  	width of label
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setWidth(int width) 
	{
		Log.i(TAG, "++ setWidth(" + width + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// Zero is accepted; only negative widths are dropped, with a result of 0.
				if(width >= 0)  
				{	
					StringBuffer cmd = new StringBuffer("SW");
										
					cmd.append(width);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Set buffer mode.
	 * 
	 * @param bMode 
	 * 	  	enable or disable buffer mode
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setBufferMode(boolean bMode) 
	{
		Log.i(TAG, "++ setBufferMode(" + bMode + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				StringBuffer cmd = new StringBuffer("SB");
									
				// The flag becomes the digit 1 or 0, so true writes SB1.
				if(bMode)
					cmd.append(1);
				else
					cmd.append(0);
				cmd.append(CommandPrinter.TERMINATER);
				
				mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Selecting Speed.
	 * 
	 * @param speed 
	 * 	  	speed value (0~6)
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setSpeed(int speed) 
	{
		Log.i(TAG, "++ setSpeed(" + speed + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// Values 0 to 6 are written as SS plus the digit; others send nothing and return
				// 0.
				if(speed >= 0 && speed <= 6)  
				{	
					StringBuffer cmd = new StringBuffer("SS");
										
					cmd.append(speed);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Selecting Density.
	 * 
	 * @param desity 
	 * 	  	density value (0~20)
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setDensity(int desity) 
	{
		Log.i(TAG, "++ setDensity(" + desity + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// Values 0 to 20 are written as SD plus the number; others send nothing and return
				// 0.
				if(desity >= 0 && desity <= 20)  
				{	
					StringBuffer cmd = new StringBuffer("SD");
										
					cmd.append(desity);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Switching the orientation.
	 * 
	 * @param orientation 
	 * 	  	'T' or 'B'
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setOrientation(int orientation) 
	{
		Log.i(TAG, "++ setOrientation(" + orientation + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// orientation is an int compared against the chars 'T' and 'B', so a char argument
				// widens to its code. Character.toChars turns the code back into the letter,
				// giving SOT or SOB.
				if(orientation == 'T' || orientation == 'B')  
				{	
					StringBuffer cmd = new StringBuffer("SO");
										
					cmd.append(Character.toChars(orientation));
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Set the print offset.
	 * 
	 * @param offset 
	 * 	  	-100~100
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setOffset(int offset) 
	{
		Log.i(TAG, "++ setOffset(" + offset + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// The range is -100 to 100 inclusive, written with its sign. For example, -5
				// writes SA-5.
				if(offset >= -100 && offset <= 100)  
				{	
					StringBuffer cmd = new StringBuffer("SA");
										
					cmd.append(offset);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Set Position to cut.
	 * 
	 * @param position 
	 * 	  	-100~100
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setCutterPosition(int position) 
	{
		Log.i(TAG, "++ setCutterPosition(" + position + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// Same range and format as setOffset, under TA. For example, 20 writes TA20.
				if(position >= -100 && position <= 100)  
				{	
					StringBuffer cmd = new StringBuffer("TA");
										
					cmd.append(position);
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	
	/**
	 * Setting of automatic cutting.
	 * 
	 * @param Option 
	 * 	  	enable or disable auto cut
	 * @param quantity
	 * 		quantity for cutting, sent only when greater than 0.
	 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
	 */
	public long setAutoCutter(boolean Option, int quantity)
	{
		Log.i(TAG, "++ setAutoCutter(" + Option + "," + quantity + ") ++");
		nRet = 0L;
		if (mIsConnected) {
			if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
				
				// When enabled, writes CUTy, adding a delimiter and the quantity only when
				// quantity is positive, e.g. CUTy,3. When disabled, writes CUTn and ignores
				// quantity.
				if(Option)
				{					
					StringBuffer cmd = new StringBuffer("CUTy");
										
					if(quantity > 0)
					{					
						cmd.append(",");
						cmd.append(quantity);
					}
					
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
				else{
					StringBuffer cmd = new StringBuffer("CUTn");
					
					cmd.append(CommandPrinter.TERMINATER);
					
					mServiceManager.getConnectivityManager().write(cmd.toString().getBytes(), mLabelHandler);
				}
			} else {
				return 1000L;
			}
		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			
			nRet = 1006L;
		}

		return nRet;
	}
	  
	  public long checkPrinterStatus()
	  {
		  // Runs a two-stage query and returns a sum of flags. Stage one writes ^cu, waits 500 ms
		  // and polls up to 3 s. Bits 0x80, 0x40, 0x20, 0x10, 0x08 and 0x04 of the first reply
		  // byte add 1, 2, 4, 8, 16 and 32. Only when the sum is 0 does stage two ask ^cp. It
		  // returns 1006 when disconnected and 1000 when the service is not ready.
		  Log.i(TAG, "++ checkPrinterStatus() ++");
		  
		  nRet = 0L;
		  
		  if (mIsConnected) {		
		       
			  if (mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
				  return 1000L;
			  }

			  // A process code is set before each query write and reset to 1000 after the reads.
			  // Read mode 1 and transaction values 1 then 0 surround the single write.
			  mServiceManager.setProcess(202);
			  setReadMode(1);
			  setTransaction(1);
			  // This write targets mDevID directly and passes no handler, unlike the drawing and
			  // setup commands.
			  mServiceManager.getConnectivityManager().write(mDevID, "^cu".getBytes());
			  setTransaction(0);
			  
		      try {
		    	  Thread.sleep(500);
		      } catch (InterruptedException e) {
		    	  e.printStackTrace();
		      } 
			  
			  try {
				  // If no reply comes within 3 s, nRet stays 0, so the job-status stage below
				  // still runs and mPrinterStatus is set to 0.
				  byte[] data = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				  
				  if (data != null) {
					  Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data) );
					  // Example: a first byte of 0x48 has bits 0x40 and 0x08 set, so nRet becomes
					  // 2 + 16 = 18 and the job query is skipped. The (byte)0x80 mask compares
					  // correctly even though that high bit makes both operands negative after
					  // promotion.
					  if((data[0] & (byte)0x80) == (byte)0x80) {
						  
						  nRet += 1L;
						  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_PAPEREMPTY");
					  }

					  if((data[0] & 0x40) == 0x40) {

						  nRet += 2L;
						  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_COVEROPEN");
					  }
					  
					  if((data[0] & 0x20) == 0x20) {

						  nRet += 4L;
						  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_CUTTER_JAMMED");
					  }
					  
					  if((data[0] & 0x10) == 0x10) {
						  
						  nRet += 8L;
						  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_TPH_OVERHEAT");
					  }
					  
					  if((data[0] & 0x08) == 0x08) {

						  nRet += 16L;
						  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_GAP_ERROR");
					  }
					  
					  if((data[0] & 0x04) == 0x04) {
						  
						  nRet += 32L;
						  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_RIBBON_END");
					  }
				  }
				  if(nRet == 0L) 
				  {
					  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_IDLE");
					  mPrinterStatus = 0;
					  
					  // no error reported, query the job status
					  mServiceManager.setProcess(203);
					  setReadMode(1);
					  setTransaction(1);
					  mServiceManager.getConnectivityManager().write(mDevID, "^cp".getBytes());
					  setTransaction(0);
					  
				      try {
				    	  Thread.sleep(500);
				      } catch (InterruptedException e) {
				    	  e.printStackTrace();
				      }
				      
				      data = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				      
				      // The job reply is used only when exactly two bytes arrive, and only the
				      // second byte is examined. Each matching bit assigns nRet instead of adding
				      // to it, so the last true check wins. For example, 0xE0 ends as 256.
				      if(data != null && data.length == 2) {
				    	  Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));

				    	  if ((data[1] & (byte)0x80) == (byte)0x80) {
				    		  
				    		  nRet = 64L;
				    		  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_ON_BUILDING_LABEL_TO_BE_PRINTED");
				    	  }
				    	  
				    	  if ((data[1] & 0x40) == 0x40) {
				    		  
				    		  nRet = 128L;
				    		  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_ON_PRINTING_LABEL");
				    	  }
				    	  
				    	  if ((data[1] & 0x20) == 0x20) {
				    		  
				    		  nRet = 256L;
				    		  Log.e(TAG, "BixolonConst.MPOS_LABEL_STATUS_PRINTER_ISSUED_LABEL_ISPAUSED");
				    	  }
				      }
				  }
				  mServiceManager.setProcess(1000);
										
			  } catch (InterruptedException e) {
				  // An interrupt while polling jumps here, past the reset to process 1000, and
				  // returns whatever nRet held at that point.
				  e.printStackTrace();
			  }
			    
		  } else {
				Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");

				nRet = 1006L;
			}

		  return nRet;
	  }

		/**
		 * Draw an image specified by imagePath on Label Buffer.
		 * 
		 * @param imagePath
		 *            path of the image file.
		 * 
		 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
		 */
		public long drawImageFile(String imagePath, int x, int y, int width, int level, boolean bDithering) {
			Log.i(TAG, "drawImage(" + imagePath + ", " + x + ", " + y + ", " + width + ", " + level + ")");
			nRet = 0L;
			
			if (mIsConnected) {
				if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
			
					// Decodes at full size in RGB_565 first. If that runs out of memory, it
					// retries once with inSampleSize 2, which halves each side, so a 2000x1000
					// file decodes as 1000x500. A file that cannot be decoded yields null, which
					// drawImage ignores, and the call still returns 0.
					if (imagePath != null && imagePath.length() > 0) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inSampleSize = 1;
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						try {
							drawImage(BitmapFactory.decodeFile(imagePath, options), x, y, width, level, bDithering);
						} catch (OutOfMemoryError e) {
							options.inSampleSize = 2;
							drawImage(BitmapFactory.decodeFile(imagePath, options), x, y, width, level, bDithering);
						}
					}
					
				} else {
					return 1000L;
				}
			} else {
				Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");
				
				nRet = 1006L;
			}
			
			// Returns the shared nRet, which the nested drawImage call has just reset and possibly
			// changed.
			return nRet;
		}

		public long drawImage(Bitmap image, int x, int y, int width, int level, boolean bDithering) {
		
	    	byte[] pData = null;

			Log.i(TAG, "drawBitmap(" + image + ", " + x + ", " + y + ", " + width + ", " + level + ")");
			nRet = 0L;
			
			if (mIsConnected) {
				if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
					
					if (image != null) {
						int _width = width;
						// A width of -2, or any negative width, means the bitmap's own width is
						// used. The height is then derived by BitmapManager for that width.
						if(_width == -2 || _width < 0) _width = image.getWidth();
						
				        int _height = BitmapManager.getBitmapHeight (image, _width);
						
						int nOffset = 0;

						pData = BitmapManager.bitmap2printerData(image, _width, _height, level, nOffset, bDithering);
						
						// The bitmap becomes printer data at the given level and dithering, then
						// is run-length encoded. Only the encoded bytes are sent.
						byte[] rleData = RunLengthEncoding.encodeforLabel(pData, _width, _height);
					
						ByteBuffer byteBuffer;
						// The row width in bytes, rounded up. A 203-dot width gives 25 full bytes
						// plus 3 bits, so nLineWidth is 26.
						int nByte = _width % 8;
						int nLineWidth = _width / 8;
						if(nByte != 0) nLineWidth += 1;

						// The 12 header bytes are LC, R and a zero byte, then x, y, row bytes and
						// height, each as a two-byte pair. The total is the header plus the
						// encoded data plus the terminator.
						byteBuffer = ByteBuffer.allocate(12 + rleData.length + CommandPrinter.TERMINATER.getBytes().length);
						
						byteBuffer.put("LC".getBytes());
						byteBuffer.put("R".getBytes());
						byteBuffer.put((byte)0);
						
						// Each value is split low byte first. For example, x 300 is sent as 44
						// then 1, because 300 = 1*256 + 44. Values from 0 to 65535 fit these
						// two-byte fields.
						byteBuffer.put((byte)(x%256));
						byteBuffer.put((byte)(x/256));
						
						byteBuffer.put((byte)(y%256));
						byteBuffer.put((byte)(y/256));
						
						byteBuffer.put((byte)(nLineWidth%256));
						byteBuffer.put((byte)(nLineWidth/256));
						
						byteBuffer.put((byte)(_height%256));
						byteBuffer.put((byte)(_height/256));
									
						byteBuffer.put(rleData);
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);					
					}
					
				} else {
					return 1000L;
				}
			} else {
				Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");
				
				nRet = 1006L;
			}
			
			return nRet;
		}
		
		/**
		 * Draw an image specified by imagePath on Label Buffer.
		 * 
		 * @param imagePath
		 *            path of the image file.
		 * 
		 * @return 0 on success, 1000 if the service is not ready, 1006 if not connected.
		 */
		public long drawImageFile(String imagePath, int x, int y, int width) {
			Log.i(TAG, "drawImage(" + imagePath + ", " + x + ", " + y + ", " + width + ")");
			nRet = 0L;
			
			if (mIsConnected) {
				if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
			
					// Uses the same decode-and-retry steps as the six-argument overload, but draws
					// through the four-argument drawImage with its fixed level and dithering.
					if (imagePath != null && imagePath.length() > 0) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inSampleSize = 1;
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						try {
							drawImage(BitmapFactory.decodeFile(imagePath, options), x, y, width);
						} catch (OutOfMemoryError e) {
							options.inSampleSize = 2;
							drawImage(BitmapFactory.decodeFile(imagePath, options), x, y, width);
						}
					}
					
				} else {
					return 1000L;
				}
			} else {
				Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");
				
				nRet = 1006L;
			}
			
			return nRet;
		}

		public long drawImage(Bitmap image, int x, int y, int width) {
		
	    	byte[] pData = null;

			Log.i(TAG, "drawBitmap(" + image + ", " + x + ", " + y + ", " + width + ")");
			nRet = 0L;
			
			if (mIsConnected) {
				if (mServiceManager != null && mServiceManager.getConnectivityManager() != null) {
					
					if (image != null) {
					    // Unlike the six-argument overload, width is used as given, with no
					    // substitution for negative values. Level 10 and dithering on are fixed.
					    int _width = width;
				        int _height = BitmapManager.getBitmapHeight (image, _width);
						
						int nOffset = 0;

						pData = BitmapManager.bitmap2printerData(image, _width, _height, 10, nOffset, true);
						
						byte[] rleData = RunLengthEncoding.encodeforLabel(pData, _width, _height);
					
						ByteBuffer byteBuffer;
						int nByte = _width % 8;
						int nLineWidth = _width / 8;
						if(nByte != 0) nLineWidth += 1;

						// Uses the same 12-byte header layout and low-then-high pairs as the
						// six-argument drawImage.
						byteBuffer = ByteBuffer.allocate(12 + rleData.length + CommandPrinter.TERMINATER.getBytes().length);
						
						byteBuffer.put("LC".getBytes());
						byteBuffer.put("R".getBytes());
						byteBuffer.put((byte)0);
						
						byteBuffer.put((byte)(x%256));
						byteBuffer.put((byte)(x/256));
						
						byteBuffer.put((byte)(y%256));
						byteBuffer.put((byte)(y/256));
						
						byteBuffer.put((byte)(nLineWidth%256));
						byteBuffer.put((byte)(nLineWidth/256));
						
						byteBuffer.put((byte)(_height%256));
						byteBuffer.put((byte)(_height/256));
									
						byteBuffer.put(rleData);
						byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
						
						mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);					
					}
					
				} else {
					return 1000L;
				}
			} else {
				Log.i(TAG,"BixolonConst.MPOS_FAIL_NOT_CONNECT");
				
				nRet = 1006L;
			}
			
			return nRet;
		}
		
	public String getModelName() {
		Log.i(TAG, "++ getModelName() ++");
		Log.i(TAG, "mIsConnected : " + mIsConnected);

		if (mIsConnected) {

			if (mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
				return null;
			}
									
			// Collects a reply that arrives in pieces into a 20-byte array. A reply that arrives
			// whole, ending in LF as a single byte or in CR LF, is returned directly.
			byte[] readData = new byte[20];
			byte[] buffer = null;
			int byteOffset = 0;
				
			// Command mode 1 writes ^PI0 with no read mode, no transaction and no wait. Other
			// modes surround the write with read mode 1 and transaction values 1 then 0, then
			// sleep 500 ms before polling. Process code 1030 is set in both paths and, unlike in
			// checkPrinterStatus, is not reset afterwards.
			if(getSelectCommandMode() == 1) {
			
				mServiceManager.setProcess(1030);
				
				ByteBuffer byteBuffer = ByteBuffer.allocate( ("^PI0" + CommandPrinter.TERMINATER).length());
				
				byteBuffer.put("^PI0".getBytes());
				byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
				
				mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);

			} else {
				
				mServiceManager.setProcess(1030);
				setReadMode(1);
				setTransaction(1);
				ByteBuffer byteBuffer = ByteBuffer.allocate( ("^PI0" + CommandPrinter.TERMINATER).length());

				byteBuffer.put("^PI0".getBytes());
				byteBuffer.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
				setTransaction(0);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}

			try {
				buffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}

			if (buffer != null) {
				Log.d(TAG, "data [ " + buffer.length + "] : " + Utility.toHexString(buffer));
				
				// A single-byte reply that is a lone LF is returned as is. Any other single byte
				// is stored and one more chunk is polled. The result string is built from all 20
				// slots, so unused slots become NUL characters.
				if(buffer.length == 1) {

					if(buffer[(buffer.length - 1)] == 0x0A) {
						Log.d(TAG, "data [ " + buffer.length + "] : " + Utility.toHexString(buffer));
						return new String(buffer);
					}
					else 
					{
						for(int index = 0; index < buffer.length; index++) 
						{
							readData[byteOffset] = buffer[index];
							byteOffset++;
			
						}
						Log.d(TAG, "data [  [ " + readData.length + "] : " + Utility.toHexString(readData));
						
						try {
							buffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
							
						}
						
						if (buffer != null) {
							Log.d(TAG, "data [ " + buffer.length + "] : " + Utility.toHexString(buffer));
							
							for(int index = 0; index < buffer.length; index++) 
							{
								readData[byteOffset] = buffer[index];
								byteOffset++;
				
							}
							
							return new String(readData);
						}	
					}
				}
				else if(buffer.length >= 2) {

					if(buffer[(buffer.length - 2)] == 0x0D && buffer[(buffer.length - 1)] == 0x0A) {
						Log.d(TAG, "data [ " + buffer.length + "] : " + Utility.toHexString(buffer));
						return new String(buffer);
					}
					else 
					{
						for(int index = 0; index < buffer.length; index++) 
						{
							readData[byteOffset] = buffer[index];
							byteOffset++;
			
						}
						Log.d(TAG, "int [ " + readData.length + "] : " + Utility.toHexString(readData));
			
						// With fewer than 9 bytes collected, one more chunk is polled; with 9 or
						// more, the partial data is returned. Example: a 6-byte first chunk
						// without CR LF waits up to 3 s more. If nothing arrives, the method falls
						// through and returns null.
						if(byteOffset < 9) {
							try {
								buffer = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
								e.printStackTrace();
								
							}
							
							if (buffer != null) {
								Log.d(TAG, "data [ " + buffer.length + "] : " + Utility.toHexString(buffer));
								
								for(int index = 0; index < buffer.length; index++) 
								{
									readData[byteOffset] = buffer[index];
									byteOffset++;
					
								}
								
								return new String(readData);
							}
						}
						else
						{
							return new String(readData);
						}
							
					}
				}
				
			}

		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		}
		
		return null;
	}

	public String getFirmwareVersion() {
		Log.i(TAG, "++ getFirmwareVersion() ++");
		
		if (mIsConnected) {
			
			if (mServiceManager == null || mServiceManager.getConnectivityManager() == null) {
				return null;
			}
				
			// In mode 1 the method waits 2 s before writing and sets neither read mode nor
			// transaction. Other modes surround the write with both and wait 500 ms after it.
			// Process code 1031 is set in both paths.
			if(getSelectCommandMode() == 1) {
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				mServiceManager.setProcess(1031);
				
				ByteBuffer byteBuffer = ByteBuffer.allocate( ("^PI2" + CommandPrinter.TERMINATER).length());
				
				byteBuffer.put("^PI2".getBytes());
				byteBuffer.put(CommandPrinter.TERMINATER.getBytes());
				
				mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
				
			} else {
				
				mServiceManager.setProcess(1031);
				setReadMode(1);
				setTransaction(1);
				ByteBuffer byteBuffer = ByteBuffer.allocate( ("^PI2" + CommandPrinter.TERMINATER).length());

				byteBuffer.put("^PI2".getBytes());
				byteBuffer.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(byteBuffer.array(), mLabelHandler);
				setTransaction(0);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			
			byte[] data = null;
			
			try {
				data = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			
			// The reply is returned as a hex string of its raw bytes, not decoded as text. If no
			// reply comes within 3 s, the result is null.
			if (data != null) {
				Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
				return Utility.toHexString(data);

			} 

		} else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
		}
		
		return null;
	}
	
	@Override
	public void countDown() {
		// In async mode no latch is consumed. Otherwise take() blocks the caller until a latch is
		// queued, then releases exactly that one, so latches are released in the order they were
		// queued.
		if(isAsyncMode()) return;
		try {
			CountDownLatch latch = latchQueue.take();
			latch.countDown();
			Log.d(TAG, "counted down: " + latch);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void setOutputID(int outputID) {
		super.setOutputID(outputID);
	}

	@Override
	public int increateAndGetOutputID() {
		return super.increateAndGetOutputID();
	}
	

	/**
	 * Gets the transaction control.
	 *
	 * @return the transaction control
	 */
	public long getTransactionControl() {
		return transactionControl;
	}

	/**
	 * Sets the transaction control.
	 *
	 * @param transactionControl the new transaction control
	 */
	public void setTransactionControl(int transactionControl) {
		
		// Only a change from 1 to 0 does any work. The next output ID is queued before the
		// manufacturer ID command is written. Setting 0 twice, or going from 0 to 1, only stores
		// the value. An interrupted put is logged and the write still happens.
		if(this.transactionControl == 1
				&& transactionControl == 0) {
			
			try {
				outputIDQueue.put(increateAndGetOutputID());
			} catch (InterruptedException e) {
				Log.w(TAG, e.getMessage());
			}
			
			mServiceManager.getConnectivityManager().write(CommandPrinter.PRINTER_ID_MANUFACTURER, mLabelHandler);
		}
		
		this.transactionControl = transactionControl;
	}
	
	/**
	 * Starts the input, print and event runnables.
	 */
	public void executeRunnbles() {
		
		// The tasks of an earlier connection never end by themselves and would hold the pool.
		shutdownThreadPool();
		// The callbacks object is created on the first start and reused on later restarts.
		if(eventCallbacks == null) eventCallbacks = createEventCallbacks();
		
		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));

		// PrintRunnable is submitted only when a connectivity manager exists. Without one, the
		// input and event tasks still start, but nothing started here consumes printQueue.
		if(mServiceManager != null) {
			if(mServiceManager.getConnectivityManager() != null)
				getThreadPoolExecutor().execute(
						new PrintRunnable(this, printQueue, eventQueue, outputIDQueue, mServiceManager.getConnectivityManager()));
		}
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Synchronized so two callers cannot each build a pool. The pool is static, so all instances
	 * share it, and it is rebuilt lazily after shutdownThreadPool nulls it. workQueue is
	 * unbounded, so extra tasks queue instead of adding threads beyond MAXIMUN_POOL_SIZE.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if(threadPoolExecutor == null && this instanceof MPosControllerLabelPrinter)
		{
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
		}

		return threadPoolExecutor;
	}

	/**
	 * Shutdown thread pool.
	 */
	protected void shutdownThreadPool() {

		// shutdownNow interrupts the running tasks and drains pending ones. The loop then waits in
		// 100 ms steps, since timeout is 0, and returns only once every pool thread has ended.
		if(threadPoolExecutor != null) {
			threadPoolExecutor.shutdownNow();
			try {
				while(!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// The finally block nulls the field even if the wait was interrupted, so the next
				// getThreadPoolExecutor builds a fresh pool.
				threadPoolExecutor = null;
			}
		}

		// Only the event and work queues are cleared here. The input, print and output-ID queues
		// keep their contents for the next set of runnables.
		eventQueue.clear();
		workQueue.clear();
	}

	/** The event callbacks. */
	protected class MPosControllerLabelPrinterCallbacks implements EventCallbacks {

		/**
		 * Events delivered through these callbacks report the outer controller as their source.
		 */
		public MPosControllerDevices getEventSource() {
			return MPosControllerLabelPrinter.this;
		}


		@Override
		public void fireDataEvent(DataEvent evt) {

		}
		
		@Override
		public void fireDirectIOEvent(DirectIOEvent evt) {
			// Each fire method holds its listener Vector's lock while it calls listeners on the
			// caller's thread. Adding or removing a listener of that kind from another thread
			// therefore waits until delivery finishes.
			synchronized(directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(evt);
				}
			}
		}
		
		@Override
		public void fireErrorEvent(ErrorEvent evt) {
			synchronized(errorListeners) {
				for(int i = 0; i < errorListeners.size(); i++) {
					((ErrorListener)errorListeners.elementAt(i)).errorOccurred(evt);
				}
			}
		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent evt) {
			synchronized(outputCompleteListeners) {
				for(int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener)outputCompleteListeners.elementAt(i)).outputCompleteOccurred(evt);
				}
			}
		}
		
		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent evt) {
			synchronized(statusUpdateListeners) {
				for(int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener)statusUpdateListeners.elementAt(i)).statusUpdateOccurred(evt);
				}
			}
		}
	}

	/**
	 * Gets the event callbacks. 
	 */
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}
	
	/**
	 * Creates the event callbacks. 
	 *
	 * @return the event callbacks
	 */
	protected EventCallbacks createEventCallbacks() {
    	// Called once from executeRunnbles. Because the method is protected, a subclass can
    	// override it to supply different callbacks.
    	return new MPosControllerLabelPrinterCallbacks();
    }
	
	/** DirectIOListener objects */
	protected Vector directIOListeners = new Vector();
	/** ErrorListener objects */
	protected Vector errorListeners = new Vector();
	/** OutputCompleteListener objects */
	protected Vector outputCompleteListeners = new Vector();
	/** StatusUpdateListener objects */
	protected Vector statusUpdateListeners = new Vector();
	

	/**
	 * Adds the DirectIO listener. 
	 */
	public void addDirectIOListener(DirectIOListener listener) {
		// Shares the Vector's lock with fireDirectIOEvent. Duplicates are allowed, so adding the
		// same listener twice delivers each event to it twice.
		synchronized(directIOListeners) {
			directIOListeners.addElement(listener);
		}
	}
	
	/**
	 * Removes the DirectIO listener. 
	 */
	public void removeDirectIOListener(DirectIOListener listener) {
		synchronized(directIOListeners) {
			// removeElement drops only the first match, so a listener added twice needs two
			// removals.
			directIOListeners.removeElement(listener);
		}
	}
	/**
	 * Adds the StatusUpdateListener listener. 
	 */
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		// Shares the lock with fireStatusUpdateEvent. Like the DirectIO list, it accepts duplicate
		// registrations.
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.addElement(listener);
		}
	}
	
	/**
	 * Removes the StatusUpdateListener listener. 
	 */
	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		synchronized(statusUpdateListeners) {
			// Removes only the first matching registration of the listener.
			statusUpdateListeners.removeElement(listener);
		}
	}
			
	@Override
	public long getResult() {
		// Returns 0 without any device traffic.
		return 0L;
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int converter) {
		// Returns 0 without any device traffic; the converter argument is not used here.
		return 0L;
	}
	
}
