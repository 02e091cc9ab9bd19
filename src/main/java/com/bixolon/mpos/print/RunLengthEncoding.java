package com.bixolon.mpos.print;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RunLengthEncoding {
	private static int FIRST_HEIGHT  = 600;
	private static int HEIGHT  = 200;
	public static int BUFFER_CAPACITY = 172032;

	private static final String TAG = "RunLengthEncoding";

	private static boolean orgMode = false;

	private static byte[] RLE_COMMAND1 = new byte[] { 0x08, 0x43, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static byte[] RLE_COMMAND3 = new byte[] { 0x08, 0x43, 0x52, (byte)0xFF, 0x00 };
	
	/**
	 * Splits the 1-bit image into bands. Each band is sent as RLE_COMMAND1, then width and height
	 * as little-endian 16-bit values, then the compressed rows, then RLE_COMMAND3. The first band
	 * is at most 600 rows and later ones at most 200. With a caller buffer the output stays in
	 * bufObj and null is returned; otherwise a trimmed copy is returned. Output that does not fit
	 * the buffer throws BufferOverflowException.
	 */
	public static byte[] encode(byte[] inBuffers, int width, int height, ByteBuffer bufObj)
	{
		ByteBuffer buf = bufObj != null ? bufObj : ByteBuffer.allocate(BUFFER_CAPACITY);
		
		int remainder, widthPitch;
		
		int bandHeight = FIRST_HEIGHT;

		// Row pitch in bytes, rounded up: width 380 gives 48 bytes, and the header width becomes
		// 384 (low byte 128, high byte 1).
		remainder = width % 8;// convert from pixel to byte
		widthPitch = width / 8;
		if (remainder != 0)
		{
			widthPitch++;
		}
		
		boolean start = true;
		
		int startIndex = 0;
		int endIndex = 0;
		
		try 
		{
			while (height > 0)
			{
				if(height > bandHeight)
				{
					buf.put(RLE_COMMAND1);
					
					// Graphic Width
					buf.put((byte) ((widthPitch * 8) % 256));
					buf.put((byte) ((widthPitch * 8) / 256));

					if(orgMode)
					{
						// Graphic Height
						buf.put((byte) (bandHeight % 256));
						buf.put((byte) (bandHeight / 256));
					}
					else
					{
						// A band may be cut shorter so that it ends on blank rows. height only
						// shrinks by the rows actually emitted, so the remainder moves to the next
						// band.
						bandHeight = searchPositionForCuttingAvailable(inBuffers, buf, widthPitch, startIndex, bandHeight, 150);

						// Graphic Height
						buf.put((byte) (bandHeight % 256));
						buf.put((byte) (bandHeight / 256));
					}

					endIndex = endIndex + (widthPitch * bandHeight);
					startIndex += compress(inBuffers, buf, (widthPitch * bandHeight), startIndex, endIndex);

					buf.put(RLE_COMMAND3);

					height -= bandHeight;

					if(start)
					{
						bandHeight = HEIGHT;
						start = false;
					}
				}
				else
				{
					buf.put(RLE_COMMAND1);
					
					// Graphic Width
					buf.put((byte) ((widthPitch * 8) % 256));
					buf.put((byte) ((widthPitch * 8) / 256));
					
					// Graphic Height
					buf.put((byte) (height % 256));
					buf.put((byte) (height / 256));

					endIndex += (widthPitch * height);
					startIndex += compress(inBuffers, buf, (widthPitch * height), startIndex, endIndex);
					buf.put(RLE_COMMAND3);
					
					height = 0;
				}
			}
		} catch (Exception e) {
			// An exception such as a full buffer ends encoding and goes to the caller, since the
			// bands written so far are not the whole image.
			e.printStackTrace();
			throw e;
		}

		if (bufObj == null)
		{
			return Arrays.copyOfRange(buf.array(), 0, buf.position());
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Writes a run of 0x00 or 0xFF as that byte plus a count of 1 to 255; for example, 300 bytes
	 * of 0xFF become FF FF FF 2D. Other bytes are copied as they are. Runs stop at endIndex, so a
	 * band never takes bytes from the next one. Returns the number of input bytes consumed.
	 */
	private static int compress(byte[] image, ByteBuffer outBuffer, int length, int startIndex, int endIndex)
    {
        int i, count;

        for (i = 0; i < length; ++i) 
        {
        	if (image[i + startIndex] == 0) {
                count = getCodeCount(image, (byte) 0, i + startIndex, endIndex);
                outBuffer.put((byte)0); // the code repeat character
                outBuffer.put((byte) count);        // the code number

                // skip the bytes covered by the run
                i += (count - 1);
            }  
            else 
            {
                if ((image[i + startIndex] & 0xFF) == 0xFF) 
                {
                    count = getCodeCount(image, (byte) 0xFF, i + startIndex, endIndex);
                    outBuffer.put((byte) 0xFF); // the code repeat character
                    outBuffer.put((byte) count);        // the code number

                    // skip the bytes covered by the run
                    i += (count - 1);                                               
                } 
                else
                {
                    outBuffer.put(image[i + startIndex]);
                }
            }
        }
        
        return i;
    }

	/**
	 * Counts equal bytes from index i up to length, at most 255.
	 */
	private static int getCodeCount(byte[] image, byte data, int i, int length) {
		int count = 0;
		while (i < length) {
			if (data == image[i]) {
				count++;
				i++;
				if (count == 255) {
					break;
				}

			} else {
				break;
			}
		}
		return count;
	}
	
	private static int searchPositionForCuttingAvailable(byte[] image, ByteBuffer outBuffer, int widthPitch, int startIndex, int height, int position)
	{
		// Scans back from row height over up to position rows for blank rows to cut at; for
		// example, height 600 and position 150 check rows 600 down to 450. Three blank rows
		// suffice anywhere, and fewer once the scan is below row position + 100 or position + 50.
		// Returns height if no cut is found.
		if(height <= position) return height;
		
		int i, j;
		
		byte[] numberOfContinuousBytes = new byte[height + 1];
		boolean isRowEmpty;
		
		for(i = height; i >= height - position; --i)
		{
			isRowEmpty = true;
			// every byte of the line is read; the last one read decides
			for(j = widthPitch; j > 0; --j)
			{
				isRowEmpty = image[(i - 1) * widthPitch + startIndex + j] == 0;
			}
			
			if(i <= height)
			{
				if(isRowEmpty)
				{
					numberOfContinuousBytes[i - 1] = (byte) (numberOfContinuousBytes[i] + 1);
					if(numberOfContinuousBytes[i] >= 3)
					{
						return i;
					}
					else if(height > position + 100 && i < position + 100 && numberOfContinuousBytes[i] >= 2)
					{
						return i;
					}
					else if(height > position + 50 && i < position + 50 && numberOfContinuousBytes[i] >= 1)
					{
						return i;
					}
				}
				else
				{
					numberOfContinuousBytes[i] = -1;
				}
			}
		}
		
		return height;
	}

	
	/**
	 * Same banding as encode but emits only the compressed bytes, with no headers, using bands of
	 * 600 rows and then 300. Because runs end at band edges, the band size decides where long runs
	 * are split.
	 */
	public static byte[] encodeforLabel(byte[] inBuffers, int width, int height)
	{
		ByteBuffer buf = ByteBuffer.allocate(BUFFER_CAPACITY);

		int remainder = width % 8;// convert from pixel to byte
		int widthPitch = width / 8;
		if (remainder != 0)
		{
			widthPitch++;
		}
		
		int startIndex = 0;
		int endIndex = 0;
		
		int bandHeight = FIRST_HEIGHT;

		boolean start = true;
		
		while (height > 0)
		{
			if(height > bandHeight)
			{
				endIndex = endIndex + (widthPitch * bandHeight);
				startIndex += compress(inBuffers, buf, (widthPitch * bandHeight), startIndex, endIndex);
				height -= bandHeight;
				
				if(start)
				{
					bandHeight = 300;
					start = false;
				}
			}
			else
			{
				endIndex += (widthPitch * height);
				startIndex += compress(inBuffers, buf, (widthPitch * height), startIndex, endIndex);
				
				height = 0;
			}
		}
		
		byte[] newArray = Arrays.copyOfRange(buf.array(), 0, buf.position());
		Log.i(TAG, "New array lenght: " + newArray.length);
		
		return newArray;
	}
}
