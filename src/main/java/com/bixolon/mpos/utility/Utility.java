package com.bixolon.mpos.utility;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utility {
    @SuppressWarnings("unused")
    private static final String TAG = Utility.class.getSimpleName();

    /**
     * Formats bytes as two-digit lowercase hex separated by single spaces, so {0x0A, 0xFF} gives
     * "0a ff". Null or empty input returns null, not "".
     */
    public static String toHexString(byte[] buffer) {
        if (buffer != null) {
            if (buffer.length > 0) {
                final StringBuffer sb = new StringBuffer();

                for (int i = 0; i < buffer.length; i++) {
                    // Masking with 0xFF stops negative bytes from sign-extending. Without it,
                    // (byte) 0xFF would print as "ffffffff".
                    String text = Integer.toHexString(buffer[i] & 0xFF);

                    if (text.length() == 1) {
                        sb.append('0');
                    }

                    if (i == buffer.length - 1) {
                        sb.append(text);
                    } else {
                        sb.append(text).append(' ');
                    }
                }

                return sb.toString();
            }
        }

        return null;
    }

    /**
     * Same format as toHexString without separators, so {0x0A, 0xFF} gives "0aff". Null or empty
     * input returns null.
     */
    public static String toHexStringNoSpace(byte[] buffer) {
        if (buffer != null) {
            if (buffer.length > 0) {
                final StringBuffer sb = new StringBuffer();

                for (int i = 0; i < buffer.length; i++) {
                    String text = Integer.toHexString(buffer[i] & 0xFF);

                    if (text.length() == 1) {
                        sb.append('0');
                    }

                    sb.append(text);
                }

                return sb.toString();
            }
        }

        return null;
    }

    /**
     * Each char becomes its UTF-16 code in at least two uppercase hex digits, so "A1" gives
     * "4131". Chars above 0xFF give more digits, so the output is not fixed width.
     */
    public static String stringToHex(String base) {
        String hex = "";
        for (int i = 0; i < base.length(); i++) {
            hex += String.format("%02X", (int) base.charAt(i));
        }
        return hex;
    }

    /**
     * @param fileID
     * @return byte[]
     */
    public static byte[] getBinary(final Context context, int fileID) {
        // The array size comes from available() and a single read() fills it. Null is returned
        // when nothing was read or an IOException occurred.
        final InputStream is = context.getResources().openRawResource(fileID);
        final BufferedInputStream bis = new BufferedInputStream(is);
        byte[] data = null;
        int size = 0;
        int length = 0;

        try {
            size = bis.available();

            data = new byte[size];

            length = bis.read(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (length > 0) {
            return data;
        }

        return null;
    }

    /**
     * @param path
     * @return byte[]
     */
    public static byte[] getBinary(final Context context, String path) {
        // Returns null if the asset cannot be opened or read, or if it is empty.
        final AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(path);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }

        final BufferedInputStream bis = new BufferedInputStream(is);
        byte[] data = null;
        int size = 0;
        int length = 0;

        try {
            size = bis.available();

            data = new byte[size];

            length = bis.read(data);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        } finally {
            // Both streams are closed on every path, including the early return from the catch
            // above.
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (length > 0) {
            return data;
        }

        return null;
    }

    /**
     * Copies the specified range of the specified {@code sourceArray} into a new {@code byte} array.
     * The initial index of the range, {@code start}, must lie between zero and the length of the
     * {@code sourceArray}. The final index of the range may be any integer between {@code start}
     * and the length of the {@code sourceArray}. The range must be valid when this method is
     * called, otherwise an exception is thrown.
     *
     * @param sourceArray the source {@code byte} array.
     * @param start       the initial index of the range.
     * @param end         the final index (exclusive) of the range.
     * @return the new byte array containing the specified range from the original array.
     * @throws ArrayIndexOutOfBoundsException if {@code start < 0} or {@code start > sourceArray.length}.
     * @throws IllegalArgumentException       if {@code start > end}.
     * @throws NullPointerException           if {@code sourceArray} is {@code null}.
     */
    public static byte[] copyOfRange(byte[] sourceArray, int start, int end) throws ArrayIndexOutOfBoundsException, IllegalArgumentException, NullPointerException {

        // Will throw a NullPointerException when appropriate
        sourceArray.getClass();

        // start may equal the length, which gives an empty copy when end equals start too. An end
        // past the length throws ArrayIndexOutOfBoundsException from the copy loop.
        if (start < 0 || start > sourceArray.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (start > end)
            throw new IllegalArgumentException();

        byte bs[] = new byte[end - start];
        for (int i = start; i < end; i++)
            bs[i - start] = sourceArray[i];
        return bs;
    }

    // Derives an 8-byte key from every third byte (starting at index 2), each offset by the first byte.
    public static byte[] decodeKey(final byte[] in) {
        if (in != null) {
            // Only indices 0 to 23 are read, hence the 24-byte minimum. Each difference wraps to a
            // byte, so 0x05 - 0x10 becomes 0xF5.
            if (in.length >= 24) {
                return new byte[]{(byte) (in[2] - in[0]), (byte) (in[5] - in[0]), (byte) (in[8] - in[0]), (byte) (in[11] - in[0]), (byte) (in[14] - in[0]), (byte) (in[17] - in[0]), (byte) (in[20] - in[0]), (byte) (in[23] - in[0])};
            }
        }

        return null;
    }
}
