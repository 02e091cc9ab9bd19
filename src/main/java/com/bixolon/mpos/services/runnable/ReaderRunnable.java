/*
 * Collects byte chunks from a read queue on its own thread into one 1024-byte buffer and, after
 * each chunk, logs the whole accumulated content as hex. The buffer is reset only on overflow, so
 * each log repeats earlier bytes: chunks of 3 then 2 bytes log 3 bytes and then 5 bytes.
 */
package com.bixolon.mpos.services.runnable;

import android.util.Log;

import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.utility.Utility;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class ReaderRunnable implements Runnable {
    private static final String TAG = ReaderRunnable.class.getSimpleName();

    // Member
    private final MPosControllerPrinter posPrinterService;

    // Job Queue
    private final BlockingQueue<byte[]> readQueue;

    private static final int BUFFER_CAPACITY = 1024;

    public ReaderRunnable(MPosControllerPrinter posPrinterService, BlockingQueue<byte[]> readQueue) {
        this.posPrinterService = posPrinterService;
        this.readQueue = readQueue;
    }

    @Override
    public void run() {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_CAPACITY);
            byte[] data;

            while (!(Thread.currentThread().isInterrupted())) {
                data = this.readQueue.take();

                if (data.length > 0) {
                    try {
                        buffer.put(data);

                        dispatch(buffer);
                    } catch (BufferOverflowException e) {
                        e.printStackTrace();
                        buffer.clear();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void dispatch(ByteBuffer buffer) throws InterruptedException {
        // Copies from index 0 up to the current position without flipping, so the buffer stays
        // ready for the next put.
        byte[] data = Utility.copyOfRange(buffer.array(), 0, buffer.position());

        Log.d(TAG, "dispatch(" + Utility.toHexString(data) + ")");
    }
}
