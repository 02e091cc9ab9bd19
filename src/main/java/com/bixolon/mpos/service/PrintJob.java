package com.bixolon.mpos.service;

/**
 * One queued print job: the bytes to send, its output ID and whether sending it counts down the
 * controller's latch.
 */
public class PrintJob {
	private final byte[] output;
	private final int outputID;
	private final boolean countDown;

	public PrintJob(byte[] output, int outputID, boolean countDown) {
		this.output = output;
		this.outputID = outputID;
		this.countDown = countDown;
	}

	public byte[] getOutput() {
		return output;
	}

	public int getOutputID() {
		return outputID;
	}

	public boolean isCountDown() {
		return countDown;
	}
}
