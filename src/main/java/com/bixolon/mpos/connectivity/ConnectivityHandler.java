/*
 * Keeps a table of 256 connection slots and uses it to frame outgoing commands and route incoming
 * data. Each slot holds an interface byte, an address, a device ID and an Android Handler. The
 * slot tables and the command mode are static, so every instance and the shared singleton see the
 * same values. makeMPosCommand wraps a payload in the header, target ID and two-byte length in
 * mode 0, and passes it through bare in other modes. getRealData is the receive path: in mode 0 it
 * rebuilds a frame across calls, then hands the payload to a slot's Handler as message 2 and/or to
 * the service reader queue, depending on the service process value; in other modes it forwards
 * each chunk unparsed.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ConnectivityHandler {
	private static final String TAG = ConnectivityHandler.class.getSimpleName();
	
	/**
	 * Shared by every instance; 0 selects framed commands and frame parsing, and any other value
	 * sends and forwards raw bytes.
	 */
	public static int commandMode;
	public static int connectListPos;
	public static int devID;
	/**
	 * Receive state for the frame being rebuilt: revBuf receives the finished payload, revIdPos is
	 * the slot ID read from the frame, tempRevBuf collects payload bytes across calls, and
	 * capacity is the payload length from the header.
	 */
	ByteBuffer revBuf= null;
	int revIdPos = 0;
	ByteBuffer tempRevBuf = null;
	int capacity = 0;
	protected Context mContext; 
	protected Handler mHandler;
	
	/**
	 * Parallel slot tables indexed by position 0 to 255. A position outside that range throws
	 * ArrayIndexOutOfBoundsException in every accessor below.
	 */
	public static byte[] connectListID = new byte[256];
	public static byte[] connectListInterface = new byte[256];
	public static String[] connectListAddress = new String[256];
	public static Object[] connectListHandlerObj = new Object[256];
	/**
	 * Set by the first getInstance call; the context and handler passed to later calls are
	 * ignored.
	 */
	public static ConnectivityHandler connectivityHandler;
	
	public ConnectivityHandler(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}
	
	public static ConnectivityHandler getInstance(Context context, Handler handler){
		if(connectivityHandler==null){
			connectivityHandler = new ConnectivityHandler(context, handler);
		}
		return connectivityHandler;
	}

	public int getSelectCommandMode() {
		Log.i(TAG, "++ getSelectCommandMode() ++");
		Log.i(TAG, "commandMode" + " : " + commandMode);
		
		return commandMode;
	} 
	
	/*
	 * selectCommandMode(int)  명령어 모드 지정 
	 */
	public void selectCommandMode(int mode) {
		Log.i(TAG, "++ selectCommandMode("+mode+") ++");
		commandMode = mode;
	}

	/**
	 * The ID is stored as a signed byte, so a slot set to 255 reads back as -1.
	 */
	public int getDeviceID(int position) {
		Log.i(TAG, "++ getDeviceID() ++");
		Log.i(TAG, "connectListID["+position+"]" + " : " + connectListID[position]);
		
		return connectListID[position];
	} 
	
	public void setDeviceID(int id, int position) {
		Log.i(TAG, "++ setDeviceID("+id+","+position+") ++");
		connectListID[position] = (byte)id;
	}
	
	public byte getInterface(int position) {
		Log.i(TAG, "++ getInterface() ++");
		Log.i(TAG, "connectListInterface["+position+"]" + " : " + connectListInterface[position]);
		
		return connectListInterface[position];
	}
	
	public void setInterface(int intf, int position) {
		Log.i(TAG, "++ setInterface("+intf+","+position+") ++");
		connectListInterface[position] = (byte)intf;
	}
	
	public String getInterfaceAddress(int position) {
		Log.i(TAG, "++ connectListAddress() ++");
		Log.i(TAG, "connectListAddress["+position+"]" + " : " + connectListAddress[position]);
		
		return connectListAddress[position];
	}
	
	public void setInterfaceAddress(String address, int position) {
		Log.i(TAG, "++ setInterfaceAddress("+address+","+position+") ++");
		connectListAddress[position] = address;
	}
	
	
	public Handler getHandler(int position) {
		if(connectListHandlerObj[position] != null)	{
			Log.i(TAG, "++ getHandler() ++");
			Log.i(TAG, "connectListHandlerObj["+position+"]" + " : " + connectListHandlerObj[position]);
		}
		
		// Returns null for an empty slot; callers that chain obtainMessage on the result must
		// check it first.
		return (Handler) connectListHandlerObj[position];
	}
	
	
	public void setHandler(Handler handler, int position) {
		Log.i(TAG, "++ setHandler("+handler+","+position+") ++");
		connectListHandlerObj[position] = handler;
	}
	
	public long checkInvalidHandler(int position, int intf, String address, Handler handler) {
		Log.i(TAG, "++ checkInvalidHandler("+position+","+intf+","+address+","+handler+") ++");
		// A zero interface byte marks a slot that has not been set up yet, which is the default
		// for each slot.
		if(getInterface(position) == 0) {
			if(getInterfaceAddress(position) != null
					|| getHandler(position)==handler || getDeviceID(position)==position) {
				return 1001L;
			}

			// set info
			setInterface(intf, position);
			setInterfaceAddress(address, position);
			setHandler(handler, position);
			setDeviceID(position, position);
			MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(position, position);
		}else if(position>=10 && position<20) {
			// set info
			setInterface(intf, position);
			setInterfaceAddress(address, position);
			setHandler(handler, position);
			setDeviceID(position, position);
			MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(position, position);
		}else if(position==0 || position==255) {
			// set info
			setInterface(intf, position);
			setInterfaceAddress(address, position);
			setHandler(handler, position);
			setDeviceID(position, position);
			MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(position, position);
		}else {
			// Any other slot that is already set is refused.
			return 1001L;
		}
		
		return 0L;
	}
	
	
	/**
	 * Example in mode 0: a 300-byte payload gives length bytes 1 and 44 (1*256+44), and the result
	 * is header, sndID, 1, 44, then the payload.
	 */
	public byte[] makeMPosCommand(int sndID, byte[] sndBuf, int mode) {
		Log.i(TAG, "++ makeMPosCommand("+sndID+",sendData["+Utility.toHexString(sndBuf)+"],"+mode+") ++");
		
		byte[] ab_dataSize = { (byte) (sndBuf.length / 256), 
				(byte) (sndBuf.length % 256) };

		ByteBuffer bb_Command;
		if (mode != 0) {
			// Outside mode 0 the result is a copy of sndBuf with no header, ID or length.
			bb_Command = ByteBuffer.allocate(sndBuf.length);
			bb_Command.put(sndBuf);
		} else {
			bb_Command = ByteBuffer.allocate(Command.HEADER.length + 1 + 2
					+ sndBuf.length);
			
			bb_Command.put(Command.HEADER);
			bb_Command.put((byte) sndID);
			bb_Command.put(ab_dataSize);
			bb_Command.put(sndBuf);
		}

		return bb_Command.array();
	}
	
	/**
	 * In mode 0 one frame may arrive over several calls: a chunk starting with the header opens a
	 * frame, and later chunks without it fill the pending frame. A chunk shorter than a full header
	 * only continues a pending frame.
	 */
	public void getRealData(byte[] revData, byte[] physicallyConnectedList) {
		Log.i(TAG, "++ getRealData(revData["+Utility.toHexString(revData)+"],"
						+ "physicallyConnectedList["+Utility.toHexString(physicallyConnectedList)+"]) ++");
		
		// Offset of the first payload byte, after the header, the one-byte ID and the two-byte
		// length.
		int fullDataPos = Command.HEADER.length + 1 + 2;
		
		if(getSelectCommandMode()== 0) {
			if (revData.length > 0) {
				// A chunk counts as a frame start only if it is at least fullDataPos long and its
				// first three bytes match the first three header bytes. Any other chunk goes to
				// the continuation branch.
				if(revData.length >= fullDataPos && revData[0]==Command.HEADER[0] && revData[1]==Command.HEADER[1] && revData[2]==Command.HEADER[2]) {  // 헤더정보 있을때
					
					// Big-endian payload length from offsets 4 and 5. For example, 0x01 0x2C gives
					// 256+44 = 300. Zero gives empty buffers, and the frame completes at once.
					capacity = (revData[4] & 0xff) * 256
						+ (revData[5] & 0xff);

					Log.d(TAG, "capacity : " + capacity);
					
					tempRevBuf = ByteBuffer.allocate(capacity); //tempRevBuf 크기 생성
					
					revBuf = ByteBuffer.allocate(capacity); //revBuf 크기 생성
					
					// Target slot from offset 3, read unsigned (0 to 255) so it can index the slot
					// tables.
					revIdPos = (revData[3] & 0xff);
	
					Log.d(TAG, "revIdPos: " + revIdPos);
	
					// 나머지 데이터는 다음 수신분으로 이어받는다
					for (int i = fullDataPos; i < capacity + fullDataPos && i < revData.length; i++) {
						tempRevBuf.put(revData[i]);
					}
					Log.d(TAG, "tempRevBuf: ["+tempRevBuf.capacity()+"]" + Utility.toHexString(tempRevBuf.array()));

					Log.d(TAG, "tempRevBuf.position() : " + tempRevBuf.position());

					// When the payload is still short, the buffers stay pending for the next call.
					if (tempRevBuf.position() == capacity) {
						// tempRevBuf 데이터 삽입이 끝난경우에
						revBuf.put(tempRevBuf.array());
						
						// Both the consumed temporary buffer and the caller's revData array are
						// overwritten here. A caller must not read revData again after a call that
						// completes a frame.
						if(tempRevBuf != null){
							for(int i=0;i<tempRevBuf.capacity();i++){
								tempRevBuf.put(i, (byte)0xFF);
							}
							for(int i=0;i<tempRevBuf.capacity();i++){
								tempRevBuf.put(i, (byte)0x00);
							}
							System.gc();
							Runtime.getRuntime().gc();
						}
						
						if(revData != null){
							Arrays.fill(revData, (byte) 0xFF);
							Arrays.fill(revData, (byte) 0x00);
							System.gc();
							Runtime.getRuntime().gc();
						}
						
						// Slots 0 and 255 take a separate route; unlike the other route, revBuf is
						// not cleared afterwards here.
						if (revIdPos == 255
										|| revIdPos == 0) {
							
							// Under process 1016, each payload byte is recorded as a physically
							// connected device number, and the whole payload is also queued for
							// the reader.
							if(MPosControllerDevices.mServiceManager != null && MPosControllerDevices.mServiceManager.getProcess() == 1016){
								for(int i=0; i<capacity; i++){
									MPosControllerDevices.mServiceManager.getConnectivityManager().addPhysicallyconnectedList(revBuf.array()[i] & 0xff);
								}
								ServiceManager mService = MPosControllerDevices.getServiceManager();
								try {
									// Clearing first drops any unread earlier frame, so the queue
									// holds only this payload.
									if(mService.getReaderQueue() != null){
										mService.getReaderQueue().clear();
										mService.getReaderQueue().put(revBuf.array());
										Log.e(TAG, "1");
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							// Message 2 carries the payload length in arg1, -1 in arg2 and the
							// payload array in obj.
							if(getHandler(revIdPos)!=null){
								getHandler(revIdPos)
								.obtainMessage(2, capacity, -1,revBuf.array())
								.sendToTarget();
							}
							
						} else {
							// The process is read once per frame: a query woken by the first put may set the
							// next query's process before this frame is handled to the end.
							int process = MPosControllerDevices.mServiceManager != null ? MPosControllerDevices.mServiceManager.getProcess() : 0;
							
							// Read Data
							if(process==1012){
								
								ServiceManager mService = MPosControllerDevices.getServiceManager();
								try {
									if(mService.getReaderQueue() != null){
										mService.getReaderQueue().clear();
										mService.getReaderQueue().put(revBuf.array());
										Log.e(TAG, "2");
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							if(process==102 || process==103){
								ServiceManager mService = MPosControllerDevices.getServiceManager();
								try {
									if(mService.getReaderQueue() != null){
										mService.getReaderQueue().clear();
										mService.getReaderQueue().put(revBuf.array());
										Log.e(TAG, "3");
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							if(process==202 || process==203){
								
								ServiceManager mService = MPosControllerDevices.getServiceManager();
								try {
									if(mService.getReaderQueue() != null){ 
										mService.getReaderQueue().clear();
										mService.getReaderQueue().put(revBuf.array());
										Log.e(TAG, "3-1");
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							
							if(getHandler(revIdPos) != null) {
								// 메시지 전달
								getHandler(revIdPos)
								.obtainMessage(2, capacity, -1,revBuf.array())
								.sendToTarget();
								
								// A frame for slot 10 is also copied to slot 19's handler.
								if(revIdPos==10) {
									if(getHandler(19) != null) {
										getHandler(19)
										.obtainMessage(2, capacity, -1,revBuf.array())
										.sendToTarget();
									}
								}
								
								ServiceManager mService = MPosControllerDevices.getServiceManager();
								try {
									// Under process 1012, 102, 103, 202 and 203 the frame was queued above
									// already; a second put left a stale copy for the next query when the first
									// was taken between.
									if(mService.getReaderQueue() != null && process != 1012 && process != 102 && process != 103
											&& process != 202 && process != 203){
										mService.getReaderQueue().clear();
										mService.getReaderQueue().put(revBuf.array());
										Log.e(TAG, "4");
									}
									
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Dropping revBuf ends the frame, so a later chunk without a header is
							// ignored until a new header arrives.
							revBuf.clear();
							revBuf = null;
							Log.e(TAG, "revBuf = null");
						}
					} else {
						Log.d(TAG, "revBuf.position() != capacity");
					}
				}else{ // 데이터는 수신했지만 데이터 앞부분에 헤더가 아닌 다른데이터가 들어왔을경우
					Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.....");
					// Continuation data is accepted only while a frame is open and still short of
					// its declared length.
					if (tempRevBuf == null || revBuf == null || !tempRevBuf.hasRemaining()) {
						Log.d(TAG, "no pending frame for received data");
						return;
					}
					// Takes at most the remaining length, so any extra bytes in this chunk are
					// discarded.
					for (int i = 0; i < revData.length && tempRevBuf.hasRemaining(); i++) {
						tempRevBuf.put(revData[i]);
					}
					if (tempRevBuf.position() == capacity) {
						// tempRevBuf 데이터 삽입이 끝난경우에
						revBuf.put(tempRevBuf.array());
						if(tempRevBuf != null){
							for(int i=0;i<tempRevBuf.capacity();i++){
								tempRevBuf.put(i, (byte)0xFF);
							}
							for(int i=0;i<tempRevBuf.capacity();i++){
								tempRevBuf.put(i, (byte)0x00);
							}
							System.gc();
							Runtime.getRuntime().gc();
						}
						
						if(revData != null){ 
							Arrays.fill(revData, (byte) 0xFF);
							Arrays.fill(revData, (byte) 0x00);
							System.gc();
							Runtime.getRuntime().gc();
						}
						
						// After a continuation completes, delivery goes only to slot 19's handler,
						// and only when slot revIdPos has a handler. The queue put happens under
						// the same condition whatever the process value.
						if(getHandler(revIdPos) != null) {
							// 메시지 전달
							
							if(getHandler(19)!=null){
								getHandler(19).obtainMessage(
										2, capacity, -1,revBuf.array())
										.sendToTarget();
							}
							
							ServiceManager mService = MPosControllerDevices.getServiceManager();
							try {
								if(mService.getReaderQueue() != null){
									mService.getReaderQueue().clear();
									mService.getReaderQueue().put(revBuf.array());
									Log.e(TAG, "5");
								}
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Closes the frame, as in the header branch.
						revBuf.clear();
						revBuf = null;
						Log.e(TAG, "revBuf = null");
					}
				}
				
			}
			
		}else {
			// Outside mode 0 nothing is parsed. Process 104 sends revData as it came.
			if(MPosControllerDevices.mServiceManager.getProcess() == 104){
				// Process 104 sends the chunk itself, not a copy, to the slot whose number is
				// parsed from the first entry of Devices.DEVICE_10.
				getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(
						2, revData.length, -1,
						revData).sendToTarget();
			}else if((MPosControllerDevices.mServiceManager.getProcess() == 102) || (MPosControllerDevices.mServiceManager.getProcess() == 103)){
				// The chunk is copied into a new array, so the queued data does not change if the
				// caller reuses revData.
				revBuf = ByteBuffer.allocate(revData.length); //revBuf 크기 생성
				revBuf.put(revData);
				
				ServiceManager mService = MPosControllerDevices.getServiceManager();
				try {  
					if(mService.getReaderQueue() != null){
						mService.getReaderQueue().clear();
						mService.getReaderQueue().put(revBuf.array());
						Log.e(TAG, "6");
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}else if(MPosControllerDevices.mServiceManager.getProcess() == 1012){
				revBuf = ByteBuffer.allocate(revData.length);
				revBuf.put(revData);

				ServiceManager mService = MPosControllerDevices.getServiceManager();
				try {
					if(mService.getReaderQueue() != null){
						mService.getReaderQueue().clear();
						mService.getReaderQueue().put(revBuf.array());
						Log.e(TAG, "7");
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Under process 1012 the same copy goes to both the reader queue and the DEVICE_10
				// slot's handler.
				getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(
						2, revData.length, -1,
						revBuf.array()).sendToTarget();

			}else if(MPosControllerDevices.mServiceManager.getProcess() == 1015){
							// Processes 1015, 202, 203 and 1030 only queue a copy; no handler is
							// messaged.
							revBuf = ByteBuffer.allocate(revData.length);
							revBuf.put(revData);
				
								ServiceManager mService = MPosControllerDevices.getServiceManager();
							try {
								if(mService.getReaderQueue() != null){
									mService.getReaderQueue().clear();
									mService.getReaderQueue().put(revBuf.array());
									Log.e(TAG, "7-1");
								}
				
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				
			
			}else if(MPosControllerDevices.mServiceManager.getProcess() == 202 || MPosControllerDevices.mServiceManager.getProcess() == 203){
				revBuf = ByteBuffer.allocate(revData.length);
				revBuf.put(revData);
				
				ServiceManager mService = MPosControllerDevices.getServiceManager();
				try {
					if(mService.getReaderQueue() != null){
						mService.getReaderQueue().clear();
						mService.getReaderQueue().put(revBuf.array());
						Log.e(TAG, "8");
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}else if(MPosControllerDevices.mServiceManager.getProcess() == 1030 ){
				revBuf = ByteBuffer.allocate(revData.length); //revBuf 크기 생성
				revBuf.put(revData);
				ServiceManager mService = MPosControllerDevices.getServiceManager();
				try {
					if(mService.getReaderQueue() != null){
						mService.getReaderQueue().clear();
						mService.getReaderQueue().put(revBuf.array());
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}else{
				// Any other process value sends the raw chunk to the DEVICE_10 slot's handler;
				// revIdPos logged here is left over from the last mode-0 frame.
				Log.e(TAG, "revIdPos" + revIdPos);
				getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(
						2, revData.length, -1, revData).sendToTarget();
			} 

		}
	}

}
