/*
 * Drains a shared queue of print jobs on its own thread and writes each job's output bytes to the
 * connectivity manager, but takes no new job while EventRunnable reports busy. The thread stops
 * when interrupted, either at the loop's flag check or inside the blocking take. Of the fields,
 * run uses only the print queue and the connectivity manager.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

public class PrintRunnable implements Runnable {
    private static final String TAG = "PrintRunnable";

    // Member
    private final MPosControllerDevices mPosControllerDevices;
    private final ConnectivityManager connectivityManager;

    // Job Queue
    private final BlockingQueue<PrintJob> printQueue;
    private final BlockingQueue<MPosEvent> eventQueue;
    private final BlockingQueue<Integer> outputIDQueue;

    public PrintRunnable(MPosControllerDevices mPosControllerDevices,
                         BlockingQueue<PrintJob> printQueue,
                         BlockingQueue<MPosEvent> eventQueue,
                         BlockingQueue<Integer> outputIDQueue,
                         ConnectivityManager connectivityManager) {
        this.mPosControllerDevices = mPosControllerDevices;
        this.printQueue = printQueue;
        this.eventQueue = eventQueue;
        this.outputIDQueue = outputIDQueue;
        this.connectivityManager = connectivityManager;
    }

    public void run() {
        try {
            while (!(Thread.currentThread().isInterrupted())) {

                    // The busy check comes before take, so a job returned after take has waited is
                    // written without checking again; while busy, the loop simply re-tests.
                    if (!EventRunnable.isBusy()) {
                        PrintJob printJob = printQueue.take();

                        byte[] buffer = printJob.getOutput();

                        // A job with null or empty output is still consumed, but nothing is sent
                        // for it.
                        if (buffer != null && buffer.length > 0) {
                            connectivityManager.write(buffer, false);
                        }
                    }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
