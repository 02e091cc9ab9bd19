package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

/**
 * Moves jobs from inputQueue to printQueue in arrival order. put blocks while printQueue is full
 * and holds the job already taken.
 */
public class InputRunnable implements Runnable {

	private final BlockingQueue<PrintJob> inputQueue;
	private final BlockingQueue<PrintJob> printQueue;

	public InputRunnable(BlockingQueue<PrintJob> inputQueue, BlockingQueue<PrintJob> printQueue) {
		this.inputQueue = inputQueue;
		this.printQueue = printQueue;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				PrintJob printJob = inputQueue.take();
				printQueue.put(printJob);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
