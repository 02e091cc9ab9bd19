/*
 * Sends queued label print jobs to the printer connection on its own thread. Each loop turn takes
 * one PrintJob only when the label controller has no open transaction and EventRunnable reports
 * the printer not busy. It then writes the job's bytes, and in async mode follows them with an ID
 * request while putting the job's output ID on outputIDQueue.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.utility.CommandPrinter;

import java.util.concurrent.BlockingQueue;

public class PrintLabelRunnable implements Runnable {

	private final static String TAG = PrintLabelRunnable.class.getSimpleName();
	private final MPosControllerLabelPrinter mPosControllerLabelPrinter;
	private final BlockingQueue<PrintJob> printQueue;
	private final BlockingQueue<MPosEvent> eventQueue;
	private final BlockingQueue<Integer> outputIDQueue;
	private final ConnectivityManager connectivityManager;

	public PrintLabelRunnable(MPosControllerLabelPrinter mPosControllerLabelPrinter,
			BlockingQueue<PrintJob> printQueue, BlockingQueue<MPosEvent> eventQueue,
			BlockingQueue<Integer> outputIDQueue, ConnectivityManager connectivityManager) {
		this.mPosControllerLabelPrinter = mPosControllerLabelPrinter;
		this.printQueue = printQueue;
		this.eventQueue = eventQueue;
		this.outputIDQueue = outputIDQueue;
		this.connectivityManager = connectivityManager;
	}

	@Override
	public void run() {
		try {
			// While either hold applies, the loop re-checks at once without taking, so held jobs
			// stay in printQueue in their order.
			while (!Thread.currentThread().isInterrupted()) {
				// Hold jobs while a transaction is open or the printer is busy
				if (mPosControllerLabelPrinter.getTransactionControl() == 1) {
				} else if (EventRunnable.isBusy()) {
				} else {
					PrintJob printJob = printQueue.take();

					byte[] output = printJob.getOutput();

					// A job with null or empty output is discarded: nothing is written, no
					// countdown runs and no ID is queued.
					if (output != null && output.length > 0) {
						connectivityManager.write(output, false);

						if (printJob.isCountDown()) {
							mPosControllerLabelPrinter.countDown();
						}

						int outID = printJob.getOutputID();

						// An ID of 0 or less, or sync mode, skips both the request write and the
						// queue put; put blocks while outputIDQueue is full.
						if (mPosControllerLabelPrinter.isAsyncMode() && outID > 0) {

							connectivityManager.write(CommandPrinter.PRINTER_ID_MANUFACTURER, false);

							outputIDQueue.put(outID);
						}
					}

				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
