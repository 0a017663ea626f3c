package com.torvato.lib.core.util;

/**
 * Thread that can be asked to stop: requestCancelAndWait interrupts it and waits a short while for
 * it to end, so the UI thread that calls it is not held by a blocked read; subclasses then close
 * their connection.
 */
public class CancelableThread extends Thread {
	private static final long WAIT_MS = 1000;

	public void requestCancelAndWait() {
		interrupt();
		if (Thread.currentThread() != this) {
			try {
				join(WAIT_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
