/*
 * Drives a display device over a connection owned by the superclass: each drawing method builds a
 * command packet from CommandDisplay bytes and writes it through the service's connectivity
 * manager. openService only starts the link. The device counts as connected only after mBCDHandler
 * receives a state message with arg1 1002. That same message starts the input and event runnables
 * on a shared static pool and queues a 2001 StatusUpdateEvent, while a later 1000 message queues
 * 2000. Events go through the static eventQueue. Listeners registered in the Vectors receive them
 * through MPosControllerBCDCallbacks, each list guarded by its own lock.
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
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.printer.property.CodePageManager;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.utility.CommandDisplay;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerBCD extends MPosControllerDevices {
	//static member variable
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

	private static final String TAG = "MPosControllerBCD";

	private EventCallbacks eventCallbacks;
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
	/**
	 * Static and shared by all instances; built lazily by getThreadPoolExecutor and set back to
	 * null by shutdownThreadPool so the next use builds a new pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Holds the result of the last openService call, which that call also returns.
	 */
	public long nRet = 0;
	protected static final int MAXIMUN_POOL_SIZE = 4;
	/**
	 * inputQueue and printQueue are handed to each InputRunnable, and workQueue backs the thread
	 * pool.
	 */
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	//member variable
	public int mDevID = 0;
	/**
	 * Set true only by mBCDHandler on a 1002 state message with a nonzero device ID, and set false
	 * by a 1000 message or closeService; every write method checks it and returns 1006 while it is
	 * false.
	 */
	public boolean isConnected = false;
	/**
	 * closeService passes it to the superclass, and shutdownThreadPool uses it as its wait slice
	 * when positive, otherwise 100 ms.
	 */
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;

	/**
	 * The only two line values displayStringAtLine accepts; any other value makes it return 0
	 * without sending.
	 */
	public final int UPPER_LINE = 0x31;
	public final int LOWER_LINE = 0x32;

	/**
	 * Each Vector is also the lock for its own add, remove and fire loops.
	 */
	protected Vector dataListeners;
	protected Vector directIOListeners;
	protected Vector errorListeners;
	protected Vector outputCompleteListeners;
	protected Vector statusUpdateListeners;

	public MPosControllerBCD() {
		dataListeners = new Vector();
		directIOListeners = new Vector();
		errorListeners = new Vector();
		outputCompleteListeners = new Vector();
		statusUpdateListeners = new Vector();
	}

	@Override
	public long selectInterface(int interfaceType, String address){
		return super.selectInterface(interfaceType, address);
	}

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	/**
	 * Returns 1 if already connected, 1000 if the superclass open throws, the superclass's code if
	 * nonzero, and otherwise the checkInvalidHandler result. A 0 here does not set isConnected;
	 * that waits for the handler's 1002 message.
	 */
	public long openService(final Context appContext) {	// appContext is application's context
		Log.i(TAG, "++ openService("+appContext+") ++");
		nRet = 0;
		if(this.isConnected) {
			nRet = 1; // already open
		}else {
			try {
				// Passing mBCDHandler makes connection state and read messages arrive at this
				// class's handler.
				nRet = super.openService(appContext, mBCDHandler);
			}catch(Exception e) {
				return 1000;
			}

			if(nRet != 0)
				return nRet;

			mServiceManager.setReaderQueue(readQueue);
			// A fixed ID, so this overload never leaves mDevID at 0, the value that makes the
			// handler close the service on connect.
			this.mDevID = 110;
			nRet = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mBCDHandler);
		}

		Log.i(TAG, "nRet = " + nRet);
		return nRet;
	}

	/**
	 * Same flow as the other overload with a caller-chosen ID; passing 0 means the handler calls
	 * closeService as soon as the link reports 1002.
	 */
	public long openService(final int deviceId, final Context appContext) {	// appContext is application's context
		Log.i(TAG, "++ openService("+deviceId+","+appContext+") ++");
		nRet = 0;
		if(this.isConnected) {
			nRet = 1; // already open
		}else {
			try {
				nRet = super.openService(appContext, mBCDHandler);
			}catch(Exception e) {
				return 1000;
			}

			if(nRet != 0)
				return nRet;

			mServiceManager.setReaderQueue(readQueue);
			this.mDevID = deviceId;
			nRet = mConnectivityHandler.checkInvalidHandler(this.mDevID, mInterfaceType, mAddress, mBCDHandler);
		}
		return nRet;
	}

	/**
	 * isConnected is cleared first so any write made during teardown returns 1006. Always returns
	 * 0.
	 */
	@Override
	public long closeService(int timeoutMillis) {
		Log.i(TAG, "++ closeService("+timeoutMillis+") ++");

		this.isConnected = false;

		if(mConnectivityManager != null) {
			// Drops this device from the connected list and breaks the link only when no other
			// device remains in it, then clears this device's interface, address, handler and ID
			// slots.
			mConnectivityManager.setConnectedList(0, mDevID);

			if(mConnectivityManager.getConnectedListCnt() == 0)
				mConnectivityManager.disconnect(mBCDHandler);
			mConnectivityHandler.setInterface(0, mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);

			mConnectivityManager.setDeviceID(0, mDevID);
		}

		super.closeService(this.timeout);

		return 0;
	}

	@Override
	public long setTimeout(int timeout) {
		super.setTimeout(timeout);
		return 0;
	}

	@Override
	public boolean isOpen() {
		return this.isConnected;
	}

	public long getDeviceId() {
		return Long.parseLong(Integer.toString(this.mDevID));
	}

	/**
	 * Sets the current device ID before delegating, so the superclass call targets this
	 * controller's device; returns 1006 while not connected.
	 */
	@Override
	public long directIO(byte[] data) {
		long result;
		if(this.isConnected) {
			setCurrentDeviceID(this.mDevID);
			result = super.directIO(data);
		}else{
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}
		return result;
	}

	@Override
	public long getResult() {
		return 0;
	}

	/**
	 * Method to set the attach mode
	 * @param attachMode : attach mode
	 * @return the result of the underlying setReadMode call
	 */
	@Override
	public long setReadMode(int attachMode) {
		Log.i(TAG, "++ setReadMode(" + attachMode + ") ++");
		// Sets the current device ID before delegating; unlike directIO, it does not check
		// isConnected.
		setCurrentDeviceID(this.mDevID);
		return super.setReadMode(attachMode);
	}

	/**
	 * Method to get the transaction control mode
	 * @return the result of the underlying getTransaction call
	 */
	@Override
	public long getTransaction() {
		Log.i(TAG, "++ getTransactionControl() ++");
		return super.getTransaction();
	}

	/**
	 * Method to set the transaction control mode
	 * @param transactionMode : transaction control mode
	 * @return the result of the underlying setTransaction call
	 */
	@Override
	public long setTransaction(int transactionMode) {
		Log.i(TAG, "++ setTransaction(" + transactionMode + ") ++");
		return super.setTransaction(transactionMode);
	}

	/**
	 * All drawing methods share this pattern: 1006 when not connected, 1000 when there is no
	 * service or connectivity manager, otherwise 0 once the write is issued. The outcome of the
	 * write itself is not reflected in the result.
	 */
	public long clearScreen(){
		Log.i(TAG, "++ clearScreen ++");

		long result = 0;

		if(this.isConnected) {
			if ((mServiceManager != null) && (mServiceManager.getConnectivityManager()) != null) {
				mServiceManager.getConnectivityManager().write(CommandDisplay.CLEAR_DISPLAY, mBCDHandler);
			} else {
				return 1000;
			}

		}else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	public long displayString(String text){
		Log.i(TAG, "++ displayText("+text+") ++");

		long result = 0;

		if(this.isConnected) {
			if ((mServiceManager != null) && (mServiceManager.getConnectivityManager()) != null) {
				// Encoded with the platform default charset, unlike displayStringAtLine, which
				// uses the service code page. A null text throws here.
				byte[] textBytes = text.getBytes();
				// Sized exactly: for "ABC" the buffer is 3 bytes plus the LINE_FEED length, so
				// array() holds no unused tail.
				ByteBuffer sendData = ByteBuffer.allocate(textBytes.length + CommandDisplay.LINE_FEED.length);
				sendData.put(textBytes);
				sendData.put(CommandDisplay.LINE_FEED);

				mServiceManager.getConnectivityManager().write(sendData.array(), mBCDHandler);
			} else {
				return 1000;
			}

		}else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	public long displayStringAtLine(int line, String text){
		Log.i(TAG, "++ displayStringAtLine("+line+", "+text+") ++");

		long result = 0;

		if(this.isConnected) {
			if ((mServiceManager != null) && (mServiceManager.getConnectivityManager()) != null) {
				// invalid text or line
				if( text == null || text.length() <= 0 || ( line != UPPER_LINE && line != LOWER_LINE ) ) {
					return result;
				}

				byte [] textToBytes = CodePageManager.getBytes(text, Locale.getDefault(), mServiceManager.getCodepage());

				// Sized from the upper-line command for both lines, so the lower-line command must
				// be the same length for the puts to fit.
				ByteBuffer sendData = ByteBuffer.allocate(CommandDisplay.WRITE_STRING_TO_UPPER_LINE.length + textToBytes.length
						+ CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST.length);

				if (line == UPPER_LINE) {
					sendData.put(CommandDisplay.WRITE_STRING_TO_UPPER_LINE);
				} else {
					sendData.put(CommandDisplay.WRITE_STRING_TO_LOWER_LINE);
				}

				sendData.put(textToBytes);
				sendData.put(CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST);
				mServiceManager.getConnectivityManager().write(sendData.array(), mBCDHandler);
			} else {
				return 1000;
			}

		}else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	public long storeImage(String bitmapPath, int alignment, int registerNumber){
		Log.i(TAG, "++ storeImage("+bitmapPath+", "+alignment+", "+registerNumber+") ++");

		long result = 0;

		if(this.isConnected) {
			if ((mServiceManager != null) && (mServiceManager.getConnectivityManager()) != null) {
				// alignment is checked against the maximum store width and then passed as the
				// width. Out-of-range values return 0 without sending anything.
				if (alignment > mServiceManager.getBCDStoreImageMaxWidth() || registerNumber > 5) {
					// error - invalid parameter
				} else {
					// Decodes at full size (inSampleSize 1) in RGB_565. The result comes from the
					// Bitmap overload, or is 1000 on an OutOfMemoryError.
					BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
					// Decodes at full size (sample size 1) as RGB_565; the result is that of the
					// bitmap call, and 1000 on an OutOfMemoryError.
					bitmapOption.inJustDecodeBounds = false;
					bitmapOption.inSampleSize = 1;
					bitmapOption.inPreferredConfig = Bitmap.Config.RGB_565;

					try {
						// BitmapFactory.decodeFile returns null for a file it cannot read or
						// decode, which the Bitmap overload turns into 1004.
						result = storeImage(BitmapFactory.decodeFile(bitmapPath, bitmapOption), alignment, registerNumber);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						result = 1000;
					}
				}
			} else {
				return 1000;
			}

		}else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	/**
	 * Packet layout: store command, register byte, width/8 and height, then the converted image
	 * data. For a width of 128 the second parameter byte is 16. Height is cast to one byte, so
	 * only its low 8 bits are sent.
	 */
	public long storeImage(final Bitmap bitmapImage, final int width, final int registerNumber){
		Log.i(TAG, "++ storeImage("+bitmapImage+", "+width+", "+registerNumber+") ++");

		long result = 0;

		if(this.isConnected) {
			if ((mServiceManager != null) && (mServiceManager.getConnectivityManager()) != null) {
				// invalid width size
				if( width > (mServiceManager.getBCDStoreImageMaxWidth()) || registerNumber > ( 5 ) ) {
					return result;
				}
				// a file that fails to decode gives no bitmap: 1004, as a failed conversion
				if (bitmapImage == null) {
					return 1004;
				}

				// Height is derived by BitmapManager from the bitmap and the target width, and the
				// conversion uses both.
				final int height = BitmapManager.getBitmapHeight(bitmapImage, width);

				byte [] imageData;
				try{
					// Any RuntimeException from the conversion is reported as 1004, the same code
					// as a null bitmap.
					imageData = BitmapManager.bitmap2printerData(bitmapImage, width, height, 20, 0, true);
				} catch (RuntimeException e){
					e.printStackTrace();
					Log.e(TAG, e.toString());
					return 1004;
				}

				// Command plus three parameter bytes plus the image data, so the buffer is filled
				// exactly.
				ByteBuffer sendData = ByteBuffer.allocate(CommandDisplay.BCD_IMAGE_STORE.length + 3/* three bytes */+ imageData.length);
				sendData.put(CommandDisplay.BCD_IMAGE_STORE);
				sendData.put((byte)registerNumber);
				sendData.put((byte)(width/8));
				sendData.put((byte)(height));
				sendData.put(imageData);

				mServiceManager.getConnectivityManager().write(sendData.array(), mBCDHandler);
			} else {
				return 1000;
			}

		}else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	public long clearImage(final boolean clearAll, final int registerNumber){
		Log.i(TAG, "++ clearImage("+clearAll+", "+registerNumber+") ++");

		long result = 0;

		if(this.isConnected) {
			if ((mServiceManager != null) && (mServiceManager.getConnectivityManager()) != null) {
				// Sized from BCD_IMAGE_REMOVE for both branches, so BCD_IMAGE_REMOVE_ALL must be
				// the same length. The remove-all branch sends the constant 5 in place of a
				// register number.
				ByteBuffer sendData = ByteBuffer.allocate(CommandDisplay.BCD_IMAGE_REMOVE.length + 1/*one bytes */);

				if (clearAll) {
					sendData.put(CommandDisplay.BCD_IMAGE_REMOVE_ALL);
					sendData.put((byte) 5);
				} else {
					sendData.put(CommandDisplay.BCD_IMAGE_REMOVE);
					sendData.put((byte) registerNumber);
				}
				mServiceManager.getConnectivityManager().write(sendData.array(), mBCDHandler);
			} else {
				return 1000;
			}

		}else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	public long displayImage(final int registerNumber, final int xPosition, final int yPosition){
		Log.i(TAG, "++ displayImage("+registerNumber+", "+xPosition+", "+yPosition+") ++");

		long result = 0;

		if(this.isConnected) {
			if ((mServiceManager != null) && (mServiceManager.getConnectivityManager()) != null) {
				// Register, x and y are each cast to one byte, so only their low 8 bits reach the
				// device.
				ByteBuffer sendData = ByteBuffer.allocate(CommandDisplay.BCD_IMAGE_DISPLAY.length + 3 /*Three bytes */);
				sendData.put(CommandDisplay.BCD_IMAGE_DISPLAY);
				sendData.put((byte) registerNumber);
				sendData.put((byte) xPosition);
				sendData.put((byte) yPosition);
				mServiceManager.getConnectivityManager().write(sendData.array(), mBCDHandler);
			} else {
				return 1000;
			}

		}else {
			Log.i(TAG, "BixolonConst.MPOS_FAIL_NOT_CONNECT");
			result = 1006;
		}

		return result;
	}

	/**
	 * Starts the input and event runnables on the thread pool.
	 */
	public void executeRunnbles(){
		// Callbacks are created once and kept, so getEventCallbacks stays non-null from the first
		// call on. Each call still submits one new InputRunnable and one new EventRunnable to the
		// shared pool.
		if (eventCallbacks == null){
			eventCallbacks = createEventCallbacks();
		}

		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	protected synchronized ThreadPoolExecutor getThreadPoolExecutor(){
		// A fixed pool of 4 threads with zero keep-alive; because workQueue is unbounded, tasks
		// queue once all four threads are busy.
		if (threadPoolExecutor == null && this instanceof MPosControllerBCD){
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,
					MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}

		return threadPoolExecutor;
	}

	protected void shutdownThreadPool(){
		if (threadPoolExecutor != null){
			// shutdownNow interrupts running tasks. The loop then waits in timeout-sized slices,
			// 100 ms when timeout is 0, until termination or until interrupted. The finally block
			// always nulls the pool.
			threadPoolExecutor.shutdownNow();
			try {
				while (!threadPoolExecutor.awaitTermination((this.timeout > 0 ? this.timeout : 100), TimeUnit.MILLISECONDS)) {
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				threadPoolExecutor = null;
			}
		}
		// Drops undelivered events and queued tasks so a later pool starts from empty queues.
		eventQueue.clear();
		workQueue.clear();

	}

	/**
	 * Null until executeRunnbles first runs.
	 */
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}


	/**
	 * Creates a new EventCallbacks object.
	 * @return a new EventCallbacks object.
	 */
	protected EventCallbacks createEventCallbacks()
	{
		// Subclasses can override this to supply different callbacks; executeRunnbles uses
		// whatever it returns.
		return new MPosControllerBCDCallbacks();
	}

	// concrete inner class
	protected class MPosControllerBCDCallbacks implements EventCallbacks
	{

		/**
		 * Returns the controller that is the source of this EventCallbacks object.
		 * @return the controller that is the source of this EventCallbacks object.
		 */
		public MPosControllerDevices getEventSource()		{	return MPosControllerBCD.this;	}

		/**
		 * Delivers the DataEvent to all registered data listeners
		 * @param e the DataEvent to be fired
		 */
		@Override
		public void fireDataEvent(final DataEvent e)
		{
			// Listeners run while the list's lock is held, so another thread adding or removing on
			// the same list waits until delivery ends. A listener removing itself mid-loop shifts
			// later entries down one index, so the next listener misses this event.
			synchronized (dataListeners)
			{
				for (int i = 0; i < dataListeners.size(); i++)
					((DataListener)dataListeners.elementAt(i)).dataOccurred(e);
			}
		}

		/**
		 * Delivers the DirectIOEvent to all registered direct I/O listeners
		 * @param e the DirectIOEvent to be fired
		 */
		@Override
		public void fireDirectIOEvent(final DirectIOEvent e)
		{
			synchronized (directIOListeners)
			{
				for (int i = 0; i < directIOListeners.size(); i++)
					((DirectIOListener)directIOListeners.elementAt(i)).directIOOccurred(e);
			}
		}

		/**
		 * Delivers the ErrorEvent to all registered error listeners
		 * @param e the ErrorEvent to be fired
		 */
		@Override
		public void fireErrorEvent(final ErrorEvent e)
		{
			synchronized (errorListeners)
			{
				for (int i = 0; i < errorListeners.size(); i++)
					((ErrorListener)errorListeners.elementAt(i)).errorOccurred(e);
			}
		}

		/**
		 * Delivers the OutputCompleteEvent to all registered output complete listeners
		 * @param e the OutputCompleteEvent to be fired
		 */
		@Override
		public void fireOutputCompleteEvent(final OutputCompleteEvent e)
		{
			synchronized (outputCompleteListeners)
			{
				for (int i = 0; i < outputCompleteListeners.size(); i++)
					((OutputCompleteListener)outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
			}
		}

		/**
		 * Delivers the StatusUpdateEvent to all registered status update listeners
		 * @param e the StatusUpdateEvent to be fired
		 */
		@Override
		public void fireStatusUpdateEvent(final StatusUpdateEvent e)
		{
			synchronized (statusUpdateListeners)
			{
				for (int i = 0; i < statusUpdateListeners.size(); i++)
					((StatusUpdateListener)statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
			}
		}

	}  // class

	public void addDataListener(DataListener listener)
	{
		synchronized (dataListeners)
		{
			// Duplicates are kept: a listener added twice is called twice per event. removeElement
			// drops only the first matching entry.
			dataListeners.addElement(listener);
		}
	}

	public void removeDataListener(DataListener listener)
	{
		synchronized (dataListeners)
		{
			dataListeners.removeElement(listener);
		}
	}

	public void addDirectIOListener(DirectIOListener listener)
	{
		synchronized (directIOListeners)
		{
			directIOListeners.addElement(listener);
		}
	}

	public void removeDirectIOListener(DirectIOListener listener)
	{
		synchronized (directIOListeners)
		{
			directIOListeners.removeElement(listener);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener listener)
	{
		synchronized (statusUpdateListeners)
		{
			statusUpdateListeners.addElement(listener);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener listener)
	{
		synchronized (statusUpdateListeners)
		{
			statusUpdateListeners.removeElement(listener);
		}
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int inputDevice) {
		// Always 0 and has no effect for this device.
		return 0;
	}

	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs the controller, so
	 * messages are handled on that thread. The thread needs a Looper, or construction throws.
	 */
	private final Handler mBCDHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mBCDHandler.handleMessage(" + msg + ")");

			switch (msg.what) {
				case 1: // state change
					Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					// Fires only on the transition from connected, so repeated 1000 messages queue
					// a single 2000 event.
					if((msg.arg1 == 1000) && (isConnected == true)) {
						isConnected = false;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerBCD.this, 2000));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if(msg.arg1 == 1002) {
						// With no device ID, closeService runs and the controller posts itself a
						// 1000 state message. Because closeService already cleared isConnected,
						// that message queues no event.
						if(mDevID == 0) {
							closeService(0);
							mBCDHandler.obtainMessage(1, 1000, 0).sendToTarget();
						}else {
							// Each 1002 with a device ID starts another pair of runnables before
							// marking the device connected and queuing 2001.
							executeRunnbles();
							isConnected = true;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosControllerBCD.this, 2001));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case 2: // data read
					byte[] readBuf = (byte[]) msg.obj;
					// arg1 is the number of valid bytes in the buffer. The data is decoded with
					// the default charset and is only logged here.
					String readMessage = new String(readBuf, 0, msg.arg1);
					Log.d(TAG, "["+msg.arg1+"] MESSAGE_READ: "+Utility.toHexString(Arrays.copyOfRange(readBuf,0,msg.arg1))+"\nreadMessage: "+readMessage);
					break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
}
